/*
 * Shows the member's support area on one scrolling page. The page is rebuilt for each of four
 * screens: the ticket and dispute lists, a new-ticket form, a new-dispute form and one ticket's
 * conversation. render clears the shared content container, redraws the top bar and quick-action
 * row, then hands the container to one screen builder; each builder shows a loading placeholder
 * and fills it in when its BzApi request answers. Each submit checks its fields, posts a JSON body
 * keyed by "action" and, when the reply carries data, shows a toast and re-renders. currentView
 * and selectedTicketId are the shared state: back navigation reads the first, and the thread
 * screen and reply post read the second, so openThread must set it before rendering.
 */
package com.torralix.app.ui.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.torralix.app.R
import com.torralix.app.ui.common.BzApi
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.BzField
import com.torralix.app.ui.common.BzPage
import com.torralix.app.ui.common.addFull
import com.torralix.app.ui.common.bzCard
import com.torralix.app.ui.common.bzCenterLoading
import com.torralix.app.ui.common.bzChip
import com.torralix.app.ui.common.bzColumn
import com.torralix.app.ui.common.bzDivider
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzEmptyState
import com.torralix.app.ui.common.bzField
import com.torralix.app.ui.common.bzIcon
import com.torralix.app.ui.common.bzLink
import com.torralix.app.ui.common.bzMenuRow
import com.torralix.app.ui.common.bzMessageCard
import com.torralix.app.ui.common.bzOutlineButton
import com.torralix.app.ui.common.bzPage
import com.torralix.app.ui.common.bzPrimaryButton
import com.torralix.app.ui.common.bzRounded
import com.torralix.app.ui.common.bzRow
import com.torralix.app.ui.common.bzSectionTitle
import com.torralix.app.ui.common.bzSelect
import com.torralix.app.ui.common.bzText
import com.torralix.app.ui.common.bzToast
import com.torralix.app.ui.common.bzTopBar
import com.torralix.app.ui.common.formatDateTime
import com.torralix.app.ui.common.optStringSafe
import com.torralix.app.ui.common.setMargins
import com.torralix.app.ui.common.weightParams

import java.util.Locale

import org.json.JSONObject

class SupportActivity : AppCompatActivity() {

    /**
     * Screen ids passed to render; in both of render's when blocks any value other than the three
     * non-list ids falls through to the list screen.
     */
    companion object {
        private const val VIEW_LIST = 0
        private const val VIEW_NEW_TICKET = 1
        private const val VIEW_NEW_DISPUTE = 2
        private const val VIEW_THREAD = 3
        /**
         * Carries no extras, so the activity always opens on the list screen.
         */
        fun intent(context: Context) = Intent(context, SupportActivity::class.java)
    }

    /**
     * Null until onCreate builds it; render returns early while it is null.
     */
    private var page: BzPage? = null
    /**
     * Read by the back callback to choose between leaving the activity and returning to the list.
     */
    private var currentView = VIEW_LIST
    /**
     * Stays 0 until openThread runs; later sent as the ticket_id query value and in the reply
     * body.
     */
    private var selectedTicketId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = BzColor.BG
        window.navigationBarColor = BzColor.BG
        // Resizes the window when the keyboard opens, so the lower form fields can still be
        // scrolled into view.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        page = bzPage(this, scroll = true)
        setContentView(page!!.root)

        // Enabled for the whole lifetime: from any sub-screen, back returns to the list, and only
        // on the list does it finish the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (currentView == VIEW_LIST) finish() else render(VIEW_LIST)
            }
        })
        render(VIEW_LIST)
    }

    // ------------------------------------------------------------------
    // Navigation
    // ------------------------------------------------------------------
    private fun render(view: Int) {
        // Set before the null check, so the back callback sees the requested screen.
        currentView = view
        val pg = page ?: return
        val container = pg.content
        // Every render starts from an empty container, so the previous screen's views, including
        // any typed form text, are discarded.
        container.removeAllViews()

        val subtitle = when (view) {
            VIEW_NEW_TICKET -> "Create a support ticket"
            VIEW_NEW_DISPUTE -> "File a match dispute"
            VIEW_THREAD -> "Ticket conversation"
            else -> "Tickets, disputes and replies"
        }
        // The top bar's back action mirrors the system back callback.
        container.addView(bzTopBar(this, "Support", subtitle) {
            if (view == VIEW_LIST) finish() else render(VIEW_LIST)
        })

        // The quick-action row appears on every screen, above the screen-specific content.
        container.addFull(quickActions(), 4)

        when (view) {
            VIEW_NEW_TICKET -> renderNewTicket(container)
            VIEW_NEW_DISPUTE -> renderNewDispute(container)
            VIEW_THREAD -> renderThread(container)
            else -> renderList(container)
        }
        // Jumps to the top so a new screen does not open at the previous screen's scroll offset.
        pg.root.scrollTo(0, 0)
    }

    /**
     * Three equally weighted buttons; REFRESH just re-renders the list, and that re-runs the
     * fetch.
     */
    private fun quickActions(): LinearLayout {
        val row = bzRow(this)
        row.addView(
            bzOutlineButton(this, "NEW TICKET", BzColor.PRIMARY) { render(VIEW_NEW_TICKET) },
            weightParams(height = bzDp(44))
        )
        row.addView(
            bzOutlineButton(this, "NEW DISPUTE", BzColor.WARNING) { render(VIEW_NEW_DISPUTE) },
            weightParams(height = bzDp(44)).apply {
                // Only the second and third buttons get a start margin, so gaps appear between the
                // buttons but not at the row's edge.
                marginStart = this@SupportActivity.bzDp(6)
            }
        )
        row.addView(
            bzOutlineButton(this, "REFRESH", BzColor.TEXT_MUTED) { render(VIEW_LIST) },
            weightParams(height = bzDp(44)).apply {
                marginStart = this@SupportActivity.bzDp(6)
            }
        )
        return row
    }

    // ------------------------------------------------------------------
    // List view
    // ------------------------------------------------------------------
    private fun renderList(container: LinearLayout) {
        // Both hosts are added before the request, so the two sections keep a fixed order while
        // the callback fills them later.
        val ticketsHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val disputesHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        container.addFull(bzSectionTitle(this, "Support tickets"))
        container.addFull(ticketsHost)
        container.addFull(bzSectionTitle(this, "Match disputes"))
        container.addFull(disputesHost)

        // Only the tickets section shows a spinner; the disputes section stays empty until the
        // answer arrives.
        ticketsHost.addFull(bzCenterLoading(this, "Loading support…"))

        // One GET returns both the tickets and disputes arrays; when handleAuthError returns true
        // the callback stops, and the loading placeholder stays.
        BzApi.get(this, "mobile_account.php", mapOf("section" to "support")) { data, error, code ->
            if (BzApi.handleAuthError(this@SupportActivity, code)) return@get
            ticketsHost.removeAllViews()
            disputesHost.removeAllViews()

            val tickets = data?.optJSONArray("tickets")
            // A missing array and an empty array are treated alike; if the request failed, its
            // error text replaces the default hint, and RETRY re-renders the list.
            if (tickets == null || tickets.length() == 0) {
                ticketsHost.addFull(bzEmptyState(
                    this@SupportActivity,
                    "No tickets yet",
                    error ?: "Create a ticket and our team will help you out.",
                    actionLabel = "RETRY"
                ) { render(VIEW_LIST) })
            } else {
                for (index in 0 until tickets.length()) {
                    // Entries that are not JSON objects are skipped.
                    val ticket = tickets.optJSONObject(index) ?: continue
                    // Captured per row for its click lambda; a missing id yields 0 from optInt.
                    val ticketId = ticket.optInt("id")
                    // Locale.ROOT keeps the uppercasing of the status independent of the device
                    // language; the subtitle joins the ticket number and the formatted update time
                    // with " · ".
                    val row = bzMenuRow(
                        this@SupportActivity,
                        R.drawable.ic_help,
                        ticket.optStringSafe("subject", "Support ticket"),
                        "${ticket.optStringSafe("ticket_no")} · ${formatDateTime(ticket.optStringSafe("updated_at"))}",
                        value = ticket.optStringSafe("status").uppercase(Locale.ROOT)
                    ) { openThread(ticketId) }
                    row.setMargins(top = 6)
                    ticketsHost.addFull(row)
                }
            }

            // Disputes are handled whatever happened to the tickets section.
            val disputes = data?.optJSONArray("disputes")
            if (disputes == null || disputes.length() == 0) {
                disputesHost.addFull(bzText(
                    this@SupportActivity, "No disputes filed.", 11.5f, color = BzColor.TEXT_MUTED
                ).apply {
                    setPadding(this@SupportActivity.bzDp(8), this@SupportActivity.bzDp(6), 0, this@SupportActivity.bzDp(6))
                })
            } else {
                for (index in 0 until disputes.length()) {
                    val dispute = disputes.optJSONObject(index) ?: continue
                    val row = disputeRow(dispute)
                    row.setMargins(top = 6)
                    disputesHost.addFull(row)
                }
            }
        }
    }

    /**
     * Builds a row with no click handler: an icon, a title-and-subtitle column and the status
     * text. Blank subtitle parts are dropped before joining, e.g. ticket_no "D1", tournament title
     * "" and round "Semis" give "D1 · Semis"; if all three are blank the subtitle is empty.
     */
    private fun disputeRow(dispute: JSONObject): LinearLayout {
        val subtitle = listOf(
            dispute.optStringSafe("ticket_no"),
            dispute.optStringSafe("tournament_title"),
            dispute.optStringSafe("round_name")
        ).filter { it.isNotBlank() }.joinToString(" · ")
        val row = bzRow(this).apply {
            setPadding(this@SupportActivity.bzDp(12), this@SupportActivity.bzDp(11), this@SupportActivity.bzDp(12), this@SupportActivity.bzDp(11))
            background = this@SupportActivity.bzRounded(BzColor.SURFACE, 13, BzColor.OUTLINE)
        }
        row.addView(bzIcon(this@SupportActivity, R.drawable.ic_shield, 18, BzColor.WARNING),
            LinearLayout.LayoutParams(this@SupportActivity.bzDp(32), this@SupportActivity.bzDp(32)))
        val texts = bzColumn(this)
        texts.setPadding(this@SupportActivity.bzDp(6), 0, this@SupportActivity.bzDp(6), 0)
        texts.addView(bzText(this@SupportActivity, dispute.optStringSafe("subject", "Match dispute"), 13f, color = BzColor.TEXT, bold = true, maxLines = 1))
        texts.addView(bzText(this@SupportActivity, subtitle, 10.5f, color = BzColor.TEXT_MUTED, maxLines = 2).apply {
            setPadding(0, this@SupportActivity.bzDp(2), 0, 0)
        })
        // The weighted text column takes the leftover width, which pushes the status text to the
        // row's end.
        row.addView(texts, weightParams())
        row.addView(bzText(this@SupportActivity, dispute.optStringSafe("status").uppercase(Locale.ROOT), 11f, BzColor.TEXT_MUTED, bold = true))
        return row
    }

    // ------------------------------------------------------------------
    // New ticket form
    // ------------------------------------------------------------------
    private fun renderNewTicket(container: LinearLayout) {
        // This form needs no server data, so it is built at once.
        val card = bzCard(this, marginBottom = 4)
        container.addFull(card)

        // A local captured by both the select callback and the submit lambda; it holds "account"
        // until the select reports a choice, and unlisted labels map to "other".
        var category = "account"
        val categoryField = bzSelect(
            this, "Category", listOf("Account", "Wallet", "Tournament", "Technical", "Suggestion", "Other")
        ) { value ->
            category = when (value) {
                "Account" -> "account"
                "Wallet" -> "wallet"
                "Tournament" -> "tournament"
                "Technical" -> "technical"
                "Suggestion" -> "suggestion"
                else -> "other"
            }
        }
        categoryField.setValueGravity(Gravity.CENTER)
        card.addView(categoryField.block)
        val subject = bzField(this, "Subject", "Short summary", R.drawable.ic_edit)
        card.addView(subject.block)
        val description = bzField(this, "Description", "Describe your issue in detail")
        // The description grows from 3 to 6 visible lines instead of staying a single line.
        description.input.setSingleLine(false)
        description.input.maxLines = 6
        description.input.minLines = 3
        description.input.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        card.addView(description.block)
        val attachment = bzField(this, "Attachment URL (optional)", "https://…", icon = R.drawable.ic_mail, inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        card.addView(attachment.block)
        // The lambda reads category when tapped, not when built, because Kotlin captures the var
        // itself, so the latest selection is sent.
        card.addView(bzPrimaryButton(this, "SUBMIT TICKET") { submitTicket(category, subject, description, attachment) })

        container.addFull(bzLink(this, "Cancel and go back") { render(VIEW_LIST) }.apply { gravity = Gravity.CENTER })
    }

    /**
     * The checks run in order and stop at the first failure, so at most one field error shows at a
     * time; the attachment is never checked and is sent as typed, even when empty.
     */
    private fun submitTicket(category: String, subject: BzField, description: BzField, attachment: BzField) {
        val subjectText = subject.value
        val descriptionText = description.value
        if (subjectText.isBlank()) { subject.error("Enter a subject"); return }
        if (subjectText.length > 200) { subject.error("Subject must be 200 characters or fewer"); return }
        // The 200 limit counts String.length, that is, UTF-16 code units.
        if (descriptionText.isBlank()) { description.error("Describe your issue"); return }

        val body = JSONObject()
            .put("action", "create_support")
            .put("subject", subjectText)
            .put("category", category)
            .put("description", descriptionText)
            .put("attachment_url", attachment.value)

        // On success a toast shows the server's message, or a default, and the list reloads; on
        // failure the form stays as it is, with its input kept.
        BzApi.post(this, "mobile_account.php", body) { data, error, code ->
            if (BzApi.handleAuthError(this@SupportActivity, code)) return@post
            if (data != null) {
                bzToast(this@SupportActivity, data.optStringSafe("message", "Ticket submitted."))
                render(VIEW_LIST)
            } else {
                bzToast(this@SupportActivity, error ?: "Ticket could not be submitted.")
            }
        }
    }

    // ------------------------------------------------------------------
    // New dispute form
    // ------------------------------------------------------------------
    private fun renderNewDispute(container: LinearLayout) {
        // The dispute form needs the member's matches, so it waits for the same support GET the
        // list uses.
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        container.addFull(form)
        form.addFull(bzCenterLoading(this, "Loading your matches…"))

        BzApi.get(this, "mobile_account.php", mapOf("section" to "support")) { data, error, code ->
            if (BzApi.handleAuthError(this@SupportActivity, code)) return@get
            form.removeAllViews()

            // Parallel lists: the label at index i belongs to matchIds[i], because both are
            // appended in the same loop pass.
            val matches = mutableListOf<String>()
            val matchIds = mutableListOf<Int>()
            data?.optJSONArray("matches")?.let { history ->
                for (index in 0 until history.length()) {
                    val match = history.optJSONObject(index) ?: continue
                    // Label example: title "Cup", round "" and match_no "3" give "Cup · 3".
                    matches.add(listOf(
                        match.optStringSafe("title", "Match"),
                        match.optStringSafe("round_name"),
                        match.optStringSafe("match_no")
                    ).filter { it.isNotBlank() }.joinToString(" · "))
                    matchIds.add(match.optInt("id"))
                }
            }

            val card = bzCard(this@SupportActivity, marginBottom = 4)
            form.addFull(card)
            // Stays 0 until the select reports a choice; indexOf maps the label back to a
            // position, so identical labels resolve to the first of them, and a -1 is clamped to
            // 0.
            var matchIndex = 0
            var category = "cheating"

            // With no matches the select is replaced by a notice, and the submit button below is
            // disabled and dimmed.
            if (matches.isEmpty()) {
                card.addFull(bzMessageCard(this@SupportActivity, "You have not joined any match yet.", BzColor.WARNING))
            } else {
                val matchField = bzSelect(this@SupportActivity, "Match", matches) { given ->
                    matchIndex = maxOf(matches.indexOf(given), 0)
                }
                card.addView(matchField.block)
            }

            val categoryField = bzSelect(
                this@SupportActivity, "Category",
                listOf("Cheating", "Result error", "Room issue", "Payment issue", "Other")
            ) { value ->
                category = when (value) {
                    "Cheating" -> "cheating"
                    "Result error" -> "result_error"
                    "Room issue" -> "room_issue"
                    "Payment issue" -> "payment_issue"
                    else -> "other"
                }
            }
            categoryField.setValueGravity(Gravity.CENTER)
            card.addView(categoryField.block)

            val subject = bzField(this@SupportActivity, "Subject", "Short summary", R.drawable.ic_edit)
            card.addView(subject.block)
            val accused = bzField(this@SupportActivity, "Accused game UID (optional)", "Free Fire UID", icon = R.drawable.ic_person, inputType = InputType.TYPE_CLASS_NUMBER)
            card.addView(accused.block)
            val description = bzField(this@SupportActivity, "Description", "Explain what happened")
            description.input.setSingleLine(false)
            description.input.maxLines = 6
            description.input.minLines = 3
            description.input.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            card.addView(description.block)
            val evidence = bzField(this@SupportActivity, "Evidence URL (optional)", "https://…", icon = R.drawable.ic_mail, inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
            card.addView(evidence.block)

            val submit = bzPrimaryButton(this@SupportActivity, "SUBMIT DISPUTE") {
                // getOrNull turns an index with no id into 0, and so does a match whose id was
                // missing; submitDispute rejects any id that is 0 or less.
                submitDispute(matchIds.getOrNull(matchIndex) ?: 0, subject, category, accused, description, evidence)
            }.apply {
                isEnabled = matches.isNotEmpty()
                alpha = if (matches.isNotEmpty()) 1f else 0.5f
            }
            card.addView(submit)

            form.addFull(bzLink(this@SupportActivity, "Cancel and go back") { render(VIEW_LIST) }.apply { gravity = Gravity.CENTER })
        }
    }

    /**
     * The match is checked first, through a toast, because no field exists to attach that error
     * to; the subject and description checks follow in the same order as for tickets.
     */
    private fun submitDispute(matchId: Int, subject: BzField, category: String, accused: BzField, description: BzField, evidence: BzField) {
        val subjectText = subject.value
        val descriptionText = description.value
        if (matchId <= 0) { bzToast(this, "Select the match you want to dispute."); return }
        if (subjectText.isBlank()) { subject.error("Enter a subject"); return }
        if (subjectText.length > 200) { subject.error("Subject must be 200 characters or fewer"); return }
        if (descriptionText.isBlank()) { description.error("Describe the issue"); return }

        // The optional UID and evidence fields are always included, even when empty.
        val body = JSONObject()
            .put("action", "create_dispute")
            .put("match_id", matchId)
            .put("subject", subjectText)
            .put("category", category)
            .put("description", descriptionText)
            .put("accused_game_uid", accused.value)
            .put("evidence_url", evidence.value)

        BzApi.post(this, "mobile_account.php", body) { data, error, code ->
            if (BzApi.handleAuthError(this@SupportActivity, code)) return@post
            if (data != null) {
                bzToast(this@SupportActivity, data.optStringSafe("message", "Dispute submitted."))
                render(VIEW_LIST)
            } else {
                bzToast(this@SupportActivity, error ?: "Dispute could not be submitted.")
            }
        }
    }

    // ------------------------------------------------------------------
    // Ticket thread
    // ------------------------------------------------------------------
    private fun openThread(ticketId: Int) {
        // Must come before render, because renderThread reads selectedTicketId while building its
        // request.
        selectedTicketId = ticketId
        render(VIEW_THREAD)
    }

    /**
     * The ticket_id query makes the server include selected_ticket and messages for that one
     * ticket.
     */
    private fun renderThread(container: LinearLayout) {
        val host = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        container.addFull(bzLink(this, "← Back to tickets") { render(VIEW_LIST) })
        container.addFull(host)
        host.addFull(bzCenterLoading(this, "Loading conversation…"))

        BzApi.get(
            this, "mobile_account.php",
            mapOf("section" to "support", "ticket_id" to selectedTicketId.toString())
        ) { data, error, code ->
            if (BzApi.handleAuthError(this@SupportActivity, code)) return@get
            host.removeAllViews()

            val ticket = data?.optJSONObject("selected_ticket")
            // Without selected_ticket, an empty state is shown whose RETRY reloads the same
            // selectedTicketId; the return skips the rest of the screen.
            if (ticket == null) {
                host.addFull(bzEmptyState(
                    this@SupportActivity,
                    "Ticket unavailable",
                    error ?: "This ticket could not be loaded.",
                    actionLabel = "RETRY"
                ) { render(VIEW_THREAD) })
                return@get
            }

            val head = bzCard(this@SupportActivity, marginBottom = 4)
            head.addFull(bzText(this@SupportActivity, ticket.optStringSafe("subject", "Support ticket"), 14f, color = BzColor.TEXT, bold = true))
            val meta = bzRow(this@SupportActivity).apply { setPadding(0, this@SupportActivity.bzDp(6), 0, 0) }
            // The chip shows the uppercased status, while its color comes from statusColor applied
            // to the raw status.
            meta.addView(bzChip(this@SupportActivity, ticket.optStringSafe("status").uppercase(Locale.ROOT),
                statusColor(ticket.optStringSafe("status"))))
            meta.addView(bzText(this@SupportActivity, ticket.optStringSafe("ticket_no"), 10.5f, color = BzColor.TEXT_DIM).apply {
                setPadding(this@SupportActivity.bzDp(8), 0, 0, 0)
            })
            head.addFull(meta)
            head.addFull(bzText(this@SupportActivity, formatDateTime(ticket.optStringSafe("created_at")), 10f, color = BzColor.TEXT_DIM).apply {
                setPadding(0, this@SupportActivity.bzDp(4), 0, 0)
            })
            val details = ticket.optStringSafe("description")
            // The divider and the description text appear only when the description is not blank.
            if (details.isNotBlank()) {
                head.addFull(bzDivider(this@SupportActivity, 10))
                head.addFull(bzText(this@SupportActivity, details, 12f, color = BzColor.TEXT_MUTED).apply { setLineSpacing(this@SupportActivity.bzDp(3).toFloat(), 1f) })
            }
            host.addFull(head, 4)

            val messages = data?.optJSONArray("messages")
            // The Conversation header appears only when there is at least one message; messages
            // keep their array order.
            if (messages != null && messages.length() > 0) {
                host.addFull(bzSectionTitle(this@SupportActivity, "Conversation"))
                for (index in 0 until messages.length()) {
                    val message = messages.optJSONObject(index) ?: continue
                    host.addFull(bubble(message), 6)
                }
            }

            // The status is compared in lower case, so e.g. "Closed" also hides the reply form.
            val status = ticket.optStringSafe("status").lowercase(Locale.ROOT)
            if (status == "resolved" || status == "closed") {
                host.addFull(bzMessageCard(this@SupportActivity, "This ticket is closed.", BzColor.TEXT_MUTED), 8)
            } else {
                host.addFull(bzSectionTitle(this@SupportActivity, "Send a reply"))
                val reply = bzField(this@SupportActivity, "Message", "Type your reply…")
                reply.input.setSingleLine(false)
                reply.input.maxLines = 5
                reply.input.minLines = 2
                reply.input.gravity = Gravity.TOP
                host.addFull(reply.block)
                // The reply text is read when the button is tapped.
                host.addFull(bzPrimaryButton(this@SupportActivity, "SEND REPLY") { sendReply(reply) })
            }
        }
    }

    /** A chat bubble: admin messages left (alt surface), member messages right (primary). */
    private fun bubble(message: JSONObject): LinearLayout {
        // Only the exact value "admin" counts as staff; any other value, or a missing one, is
        // drawn as a member message.
        val fromAdmin = message.optStringSafe("sender_type") == "admin"
        val row = bzRow(this)
        val bubble = bzColumn(this).apply {
            setPadding(this@SupportActivity.bzDp(12), this@SupportActivity.bzDp(10), this@SupportActivity.bzDp(12), this@SupportActivity.bzDp(10))
            background = this@SupportActivity.bzRounded(
                if (fromAdmin) BzColor.SURFACE_ALT else BzColor.alpha(BzColor.PRIMARY, 0.12f),
                13,
                if (fromAdmin) BzColor.OUTLINE else BzColor.alpha(BzColor.PRIMARY, 0.4f))
        }
        // Falls back to "Support" or "You" when the sender name is blank.
        val sender = message.optStringSafe("sender_name").ifBlank { if (fromAdmin) "Support" else "You" }
        bubble.addView(bzText(this@SupportActivity, sender, 10.5f, bold = true,
            color = if (fromAdmin) BzColor.SECONDARY else BzColor.PRIMARY))
        bubble.addView(bzText(this@SupportActivity, message.optStringSafe("message"), 12f, color = BzColor.TEXT).apply {
            setPadding(0, this@SupportActivity.bzDp(4), 0, this@SupportActivity.bzDp(4))
        })
        bubble.addView(bzText(this@SupportActivity, formatDateTime(message.optStringSafe("created_at")), 9.5f, color = BzColor.TEXT_DIM))

        // An empty weighted View fills the remaining width, so admin bubbles sit on the left and
        // member bubbles on the right.
        if (fromAdmin) {
            row.addView(bubble)
            row.addView(View(this@SupportActivity), weightParams())
        } else {
            row.addView(View(this@SupportActivity), weightParams())
            row.addView(bubble)
        }
        return row
    }

    /**
     * Posts to selectedTicketId; on success the thread re-renders and re-fetches, so the new
     * message comes from the server, while on failure the typed text stays in the field.
     */
    private fun sendReply(reply: BzField) {
        val message = reply.value
        if (message.isBlank()) { reply.error("Enter your reply"); return }

        val body = JSONObject()
            .put("action", "reply_support")
            .put("ticket_id", selectedTicketId)
            .put("message", message)

        BzApi.post(this, "mobile_account.php", body) { data, error, code ->
            if (BzApi.handleAuthError(this@SupportActivity, code)) return@post
            if (data != null) {
                bzToast(this@SupportActivity, data.optStringSafe("message", "Reply sent."))
                render(VIEW_THREAD)
            } else {
                bzToast(this@SupportActivity, error ?: "Reply could not be sent.")
            }
        }
    }

    /**
     * Lower-cases first, e.g. "In Progress" becomes "in progress" and is shown as a warning;
     * "closed" and unknown statuses both get the muted color.
     */
    private fun statusColor(status: String): Int = when (status.lowercase(Locale.ROOT)) {
        "open" -> BzColor.INFO
        "pending", "in_progress", "in progress" -> BzColor.WARNING
        "resolved" -> BzColor.SUCCESS
        "closed" -> BzColor.TEXT_MUTED
        else -> BzColor.TEXT_MUTED
    }
}
