/*
 * Shows the account's notification list, fetched from mobile_account.php with
 * section=notifications, with an optional scrolling announcement banner above it and a button that
 * marks every notification read. onCreate builds the page once and keeps the two host layouts and
 * the button in fields; load then clears and refills them on first open, REFRESH, RETRY and after
 * a successful mark-all. Tapping a card goes through markReadThen, which posts a read mark for
 * unread rows and only then runs the card's navigation: room notifications can jump to
 * MainActivity's plays tab, and other non-welcome rows can open an https link. Each card keeps its
 * own JSONObject row and sets is_read on it after a successful post, so later taps skip the
 * request.
 */
package com.torralix.app.ui.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.torralix.app.R
import com.torralix.app.ui.common.BzApi
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.bzCenterLoading
import com.torralix.app.ui.common.bzChip
import com.torralix.app.ui.common.bzCard
import com.torralix.app.ui.common.bzColumn
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzEmptyState
import com.torralix.app.ui.common.bzIcon
import com.torralix.app.ui.common.bzMarquee
import com.torralix.app.ui.common.bzPage
import com.torralix.app.ui.common.bzRounded
import com.torralix.app.ui.common.bzRow
import com.torralix.app.ui.common.bzScreenHeader
import com.torralix.app.ui.common.bzText
import com.torralix.app.ui.common.bzToast
import com.torralix.app.ui.common.bzTopBar
import com.torralix.app.ui.common.addFull
import com.torralix.app.ui.common.formatDateTime
import com.torralix.app.ui.common.openUrl
import com.torralix.app.ui.common.optStringSafe
import com.torralix.app.ui.common.setMargins
import com.torralix.app.ui.common.weightParams
import com.torralix.app.ui.main.MainActivity
import org.json.JSONObject

class NotificationsActivity : AppCompatActivity() {
    companion object {
        fun intent(context: Context): Intent = Intent(context, NotificationsActivity::class.java)
    }

    /**
     * These three are nullable because they are only assigned in onCreate, and load and
     * renderAnnouncements return early while they are still null.
     */
    private var listHost: LinearLayout? = null
    private var announcementHost: LinearLayout? = null
    private var seeAllButton: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = BzColor.BG
        window.navigationBarColor = BzColor.BG
        val page = bzPage(this, scroll = true)
        page.content.addView(bzTopBar(this, "Notifications") { finish() })
        page.content.addView(bzScreenHeader(this, "Alerts", "Tap a card to open its link", "REFRESH", ::load))
        // Starts hidden; load shows it only when the response reports a positive unread_count.
        seeAllButton = bzText(this, "SEE ALL", 11f, BzColor.PRIMARY, true, Gravity.CENTER).apply {
            setPadding(this@NotificationsActivity.bzDp(12), this@NotificationsActivity.bzDp(9), this@NotificationsActivity.bzDp(12), this@NotificationsActivity.bzDp(9))
            background = this@NotificationsActivity.bzRounded(BzColor.alpha(BzColor.PRIMARY, .10f), 10, BzColor.alpha(BzColor.PRIMARY, .35f))
            isClickable = true
            isFocusable = true
            visibility = View.GONE
            setOnClickListener { markAllRead() }
        }
        page.content.addView(seeAllButton)
        // The announcement host is added before the list host, so the banner always sits above the
        // cards.
        announcementHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { page.content.addFull(it) }
        listHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { page.content.addFull(it) }
        setContentView(page.root)
        load()
    }

    private fun load() {
        // The list is cleared and a loading view is shown before the request, and the callback
        // clears it again before drawing the result.
        val host = listHost ?: return
        host.removeAllViews()
        host.addFull(bzCenterLoading(this, "Loading notifications…"))
        BzApi.get(this, "mobile_account.php", mapOf("section" to "notifications")) { data, error, statusCode ->
            if (BzApi.handleAuthError(this, statusCode)) return@get
            host.removeAllViews()
            renderAnnouncements(data)
            // A null response or a missing unread_count counts as 0 and hides the button.
            seeAllButton?.visibility = if ((data?.optInt("unread_count") ?: 0) > 0) View.VISIBLE else View.GONE
            val rows = data?.optJSONArray("notifications")
            // Announcements are already drawn at this point, so an empty or failed list still
            // keeps the banner; the empty state shows the server error if there is one, else the
            // default text, and RETRY calls load again.
            if (rows == null || rows.length() == 0) {
                host.addFull(bzEmptyState(this, "No notifications yet", error ?: "Updates about your matches, wallet and rewards will appear here.", 0, "RETRY", ::load))
                return@get
            }
            for (index in 0 until rows.length()) {
                // Entries that are not JSON objects are skipped without breaking the loop.
                val row = rows.optJSONObject(index) ?: continue
                host.addFull(notificationCard(row), top = 8)
            }
        }
    }

    /**
     * Clears the host first, so a reload without announcements removes the old banner. Blank or
     * missing messages are dropped: [{"message":"A"},{"message":" "},{}] gives one marquee reading
     * "A", and two messages "A" and "B" become "A     •     B".
     */
    private fun renderAnnouncements(data: JSONObject?) {
        val host = announcementHost ?: return
        host.removeAllViews()
        val announcements = data?.optJSONArray("announcements") ?: return
        if (announcements.length() == 0) return
        val messages = (0 until announcements.length()).mapNotNull { index ->
            announcements.optJSONObject(index)?.optStringSafe("message")?.takeIf { it.isNotBlank() }
        }
        if (messages.isEmpty()) return
        host.addFull(bzCard(this, 10, 12, BzColor.alpha(BzColor.SECONDARY, .10f), strokeColor = BzColor.alpha(BzColor.SECONDARY, .35f)).apply {
            addView(bzRow(this@NotificationsActivity).apply {
                addView(bzIcon(this@NotificationsActivity, R.drawable.ic_info, 14, BzColor.SECONDARY).apply {
                    layoutParams = LinearLayout.LayoutParams(this@NotificationsActivity.bzDp(18), this@NotificationsActivity.bzDp(18))
                })
                addView(bzMarquee(this@NotificationsActivity, messages.joinToString("     •     "), 11.5f, BzColor.SECONDARY), weightParams())
            })
        }, top = 8)
    }

    private fun notificationCard(row: JSONObject): LinearLayout {
        // A missing type defaults to "info", and lowercasing lets "WARNING" pick the warning icon
        // and accent.
        val type = row.optStringSafe("type", "info").lowercase()
        val isWelcomeNotification = row.optStringSafe("notification_key") == "welcome"
        val accent = notificationAccent(type)
        return bzCard(this, 12).apply {
            // The chip exists only for unread rows and is kept in a val so the click handler can
            // detach it later.
            val newChip = if (!row.optBoolean("is_read")) bzChip(this@NotificationsActivity, "NEW", BzColor.PRIMARY) else null
            addFull(bzRow(this@NotificationsActivity).apply {
                addView(bzIcon(this@NotificationsActivity, notificationIcon(type), 18, accent), LinearLayout.LayoutParams(this@NotificationsActivity.bzDp(30), this@NotificationsActivity.bzDp(30)))
                addView(bzColumn(this@NotificationsActivity).apply {
                    setPadding(this@NotificationsActivity.bzDp(9), 0, 0, 0)
                    addView(bzText(this@NotificationsActivity, row.optStringSafe("message"), 12.5f, BzColor.TEXT, maxLines = 3))
                    addView(bzRow(this@NotificationsActivity).apply {
                        setPadding(0, this@NotificationsActivity.bzDp(5), 0, 0)
                        addView(bzText(this@NotificationsActivity, formatDateTime(row.optStringSafe("created_at")), 10f, BzColor.TEXT_DIM))
                        newChip?.let { addView(it.apply { setMargins(0, 0, 8, 0) }) }
                    })
                }, weightParams())
            })
            isClickable = true
            isFocusable = true
            setOnClickListener {
                markReadThen(row) {
                    // On a second tap the chip has no parent, so this does nothing.
                    newChip?.parent?.let { (it as? ViewGroup)?.removeView(newChip) }
                    if (row.optBoolean("is_room_notification")) {
                        // Room notifications open the match on the plays tab while its room is published or live.
                        val matchId = row.optInt("match_id")
                        val matchStatus = row.optStringSafe("match_status").lowercase()
                        // With match_id 0 or a status such as "completed", canGoToPlays is false,
                        // the tap only marks the row read, and a room notification never falls
                        // through to the URL branch.
                        val canGoToPlays = matchId > 0 && matchStatus in setOf("room_published", "live")
                        if (canGoToPlays) {
                            startActivity(Intent(this@NotificationsActivity, MainActivity::class.java).apply {
                                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity
                                // forward instead of stacking a new one, and finish then closes
                                // this screen.
                                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                putExtra(MainActivity.EXTRA_OPEN_TAB, "plays")
                                putExtra(MainActivity.EXTRA_MATCH_ID, matchId)
                            })
                            finish()
                            return@markReadThen
                        }
                    } else if (!isWelcomeNotification) {
                        row.optStringSafe("url").takeIf { it.startsWith("https://") }?.let { openUrl(this@NotificationsActivity, it) }
                    }
                }
            }
        }
    }

    /**
     * Already-read rows run onComplete at once with no request. An unread row without a positive
     * id, for example a missing "id" that optInt reads as 0, only shows a toast and onComplete
     * never runs, so its navigation is blocked.
     */
    private fun markReadThen(row: JSONObject, onComplete: () -> Unit) {
        if (row.optBoolean("is_read")) {
            onComplete()
            return
        }
        val id = row.optInt("id")
        if (id <= 0) {
            bzToast(this, "This notification could not be marked as read.")
            return
        }
        BzApi.post(this, "mobile_account.php", JSONObject().put("action", "mark_notification_read").put("notification_id", id)) { data, error, statusCode ->
            if (BzApi.handleAuthError(this, statusCode)) return@post
            // A null data value counts as a failure even when no error text is present.
            if (data == null) {
                bzToast(this, error ?: "This notification could not be marked as read.")
                return@post
            }
            // Marking the shared row object lets the next tap on this card take the early path.
            row.put("is_read", true)
            onComplete()
        }
    }

    /**
     * Disabling the button blocks duplicate posts while one is pending. It is turned back on first
     * thing in the callback, before the auth check, so every response re-enables it. On success,
     * load fetches again so the chips, the list and the button's visibility match the new unread
     * count.
     */
    private fun markAllRead() {
        seeAllButton?.isEnabled = false
        BzApi.post(this, "mobile_account.php", JSONObject().put("action", "mark_all_notifications_read")) { data, error, statusCode ->
            seeAllButton?.isEnabled = true
            if (BzApi.handleAuthError(this, statusCode)) return@post
            if (data == null) {
                bzToast(this, error ?: "Notifications could not be marked as read.")
                return@post
            }
            load()
        }
    }

    /**
     * Types outside the listed ones get the muted colour; for example "promo" gets TEXT_MUTED here
     * and the info icon below, while "wallet_success" gets SUCCESS and the check-circle icon.
     */
    private fun notificationAccent(type: String): Int = when (type) {
        "success", "wallet_success" -> BzColor.SUCCESS
        "danger", "error" -> BzColor.DANGER
        "warning" -> BzColor.WARNING
        "info" -> BzColor.INFO
        else -> BzColor.TEXT_MUTED
    }

    private fun notificationIcon(type: String): Int = when (type) {
        "wallet_success", "success" -> R.drawable.ic_check_circle
        "danger", "error" -> R.drawable.ic_close
        "warning" -> R.drawable.ic_warning
        else -> R.drawable.ic_info
    }
}
