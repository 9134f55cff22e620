/*
 * Builds a scrollable referral screen and fills it from one account request. onCreate lays out a
 * fixed hero card with the code and the share, copy and rules buttons, then three empty containers
 * for progress, reward levels and the referral list. load() clears those containers, shows a
 * loading view, fetches the "referral" object and hands the same JSONObject to three render
 * methods, one per container. The code and rules strings fetched there are kept in fields so the
 * copy, share and rules actions can read them later. A successful claim calls load() again, which
 * rebuilds every data-driven card.
 */
package com.torralix.app.ui.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.torralix.app.R
import com.torralix.app.ui.common.BzApi
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.addFull
import com.torralix.app.ui.common.bzCenterLoading
import com.torralix.app.ui.common.bzColumn
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzEmptyState
import com.torralix.app.ui.common.bzGradient
import com.torralix.app.ui.common.bzIcon
import com.torralix.app.ui.common.bzPage
import com.torralix.app.ui.common.bzRounded
import com.torralix.app.ui.common.bzRow
import com.torralix.app.ui.common.bzText
import com.torralix.app.ui.common.bzToast
import com.torralix.app.ui.common.bzTopBar
import com.torralix.app.ui.common.formatCoins
import com.torralix.app.ui.common.formatDate
import com.torralix.app.ui.common.optDoubleSafe
import com.torralix.app.ui.common.optStringSafe
import com.torralix.app.ui.common.weightParams
import com.torralix.app.ui.main.MainActivity
import org.json.JSONObject

/**
 * The three host containers are created in onCreate and then rebuilt on each load; the hero card
 * and its code TextView are built only once.
 */
class ReferralActivity : AppCompatActivity() {
    /**
     * Receives the loading view, the empty or error state, and on success the progress card with
     * any claim row inside it.
     */
    private var progressHost: LinearLayout? = null
    private var tiersHost: LinearLayout? = null
    private var referralHost: LinearLayout? = null
    /**
     * Created inside heroCard and kept so load() can swap the "—" placeholder for the fetched
     * code.
     */
    private var codeValue: TextView? = null
    /**
     * Stays GONE until the first successful copy; after that it stays visible for the rest of the
     * activity's life.
     */
    private var copyStatus: TextView? = null
    /**
     * Empty until a load succeeds; copyCode and shareInvite refuse to act while it is blank. A
     * failed reload does not reset it, so a code from an earlier success stays usable.
     */
    private var referralCode = ""
    /**
     * Shown by showRules; if it is blank, a fixed fallback message is used instead.
     */
    private var referralRules = ""

    /**
     * The order matters: the three hosts must be attached and the content view set before load(),
     * because load() and its callback write straight into those hosts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = BzColor.BG
        window.navigationBarColor = BzColor.BG

        val page = bzPage(this, topPadding = 14, bottomPadding = 8, scroll = true)
        val content = page.content
        // The top bar's callback closes the activity.
        content.addView(bzTopBar(this, "Referral") { finish() })
        content.addFull(heroCard(), top = 10)

        // Each host starts empty. The `!!` is safe here because the field was assigned on the line
        // just before.
        progressHost = LinearLayout(this).also { it.orientation = LinearLayout.VERTICAL }
        content.addFull(progressHost!!, top = 16)
        tiersHost = LinearLayout(this).also { it.orientation = LinearLayout.VERTICAL }
        content.addFull(tiersHost!!, top = 16)
        referralHost = LinearLayout(this).also { it.orientation = LinearLayout.VERTICAL }
        content.addFull(referralHost!!, top = 16)

        setContentView(page.root)
        load()
    }
    /**
     * Builds the static header: icon, title, a Rules button, and a code panel with share and copy
     * buttons. The code starts as "—" and is filled in later by load().
     */
    private fun heroCard(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(bzDp(16), bzDp(16), bzDp(16), bzDp(16))
        background = bzGradient(
            intArrayOf(ReferralPalette.HERO_START, ReferralPalette.HERO_MID, ReferralPalette.HERO_END),
            20, strokeColor = BzColor.alpha(ReferralPalette.LIME, 0.28f))
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Header row. The title column takes the remaining width through weightParams, so the icon
        // and the Rules button keep their own sizes.
        addView(bzRow(this@ReferralActivity).apply {
            addView(
                bzIcon(this@ReferralActivity, R.drawable.ic_players, 28, ReferralPalette.LIME).apply {
                    layoutParams = LinearLayout.LayoutParams(bzDp(52), bzDp(52))
                    background = bzGradient(intArrayOf(
                        BzColor.alpha(ReferralPalette.LIME, 0.20f),
                        BzColor.alpha(ReferralPalette.TEAL, 0.10f)
                    ), 17, strokeColor = BzColor.alpha(ReferralPalette.LIME, 0.35f))
                    setPadding(bzDp(12), bzDp(12), bzDp(12), bzDp(12))
                }
            )
            addView(bzColumn(this@ReferralActivity).apply {
                setPadding(bzDp(10), 0, 0, 0)
                addView(bzText(this@ReferralActivity, "My Referral", 21f, ReferralPalette.HEADING, bold = true))
                addView(bzText(this@ReferralActivity, "Invite your squad. Earn rewards together.", 12f,
                    ReferralPalette.SUBTLE).apply {
                    setPadding(0, bzDp(5), 0, 0)
                })
            }, weightParams())
            // A row of icon and label acts as the Rules button. Being clickable and focusable,
            // with a content description, makes it usable by touch, keyboard and accessibility
            // services.
            addView(bzRow(this@ReferralActivity).apply {
                gravity = Gravity.CENTER
                background = bzGradient(intArrayOf(
                    BzColor.alpha(ReferralPalette.TEAL, 0.13f),
                    BzColor.alpha(ReferralPalette.TEAL, 0.05f)
                ), 12, strokeColor = BzColor.alpha(ReferralPalette.TEAL, 0.32f))
                setPadding(bzDp(9), bzDp(8), bzDp(9), bzDp(8))
                isClickable = true
                isFocusable = true
                contentDescription = "Referral rules"
                setOnClickListener { showRules() }
                addView(bzIcon(this@ReferralActivity, R.drawable.ic_info, 17, ReferralPalette.TEAL))
                addView(bzText(this@ReferralActivity, "Rules", 9f, ReferralPalette.TEAL, true).apply {
                    setPadding(bzDp(5), 0, 0, 0)
                })
            })
        })

        addView(bzColumn(this@ReferralActivity).apply {
            setPadding(bzDp(12), bzDp(11), bzDp(12), bzDp(11))
            background = bzRounded(ReferralPalette.PANEL, 16,
                strokeColor = BzColor.alpha(0xFFA8BECA.toInt(), 0.17f))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = bzDp(18) }
            addView(bzText(this@ReferralActivity, "YOUR REFERRAL CODE", 10f, ReferralPalette.MUTED, true).apply {
                letterSpacing = 0.15f
                setPadding(0, 0, 0, bzDp(8))
            })
            // Code row: the code field takes weight 1 with a fixed 52dp height, followed by a 44dp
            // share button and a 52dp copy button.
            addView(bzRow(this@ReferralActivity).apply {
                // MONOSPACE and maxLines 1 keep the code on one evenly spaced line; a long code is
                // clipped rather than wrapped.
                codeValue = bzText(this@ReferralActivity, "—", 16f, ReferralPalette.CODE_TEXT, true,
                    maxLines = 1).apply {
                    typeface = Typeface.MONOSPACE
                    gravity = Gravity.CENTER_VERTICAL
                    letterSpacing = 0.09f
                    setPadding(bzDp(14), 0, bzDp(10), 0)
                    background = bzRounded(ReferralPalette.CODE_BACKGROUND, 12,
                        strokeColor = BzColor.alpha(0xFFA8BECA.toInt(), 0.20f))
                }
                addView(codeValue, LinearLayout.LayoutParams(0, bzDp(52), 1f).apply {
                    marginEnd = bzDp(8)
                })
                addView(bzRow(this@ReferralActivity).apply {
                    gravity = Gravity.CENTER
                    background = bzGradient(intArrayOf(
                        BzColor.alpha(ReferralPalette.TEAL, 0.13f),
                        BzColor.alpha(ReferralPalette.TEAL, 0.05f)
                    ), 12, strokeColor = BzColor.alpha(ReferralPalette.TEAL, 0.32f))
                    layoutParams = LinearLayout.LayoutParams(bzDp(44), bzDp(52)).apply {
                        marginEnd = bzDp(7)
                    }
                    isClickable = true
                    isFocusable = true
                    contentDescription = "Share referral code"
                    setOnClickListener { shareInvite() }
                    addView(bzIcon(this@ReferralActivity, R.drawable.ic_share, 18, ReferralPalette.TEAL))
                })
                addView(bzRow(this@ReferralActivity).apply {
                    gravity = Gravity.CENTER
                    background = bzGradient(
                        intArrayOf(ReferralPalette.CLAIM_START, ReferralPalette.CLAIM_END), 12,
                        strokeColor = BzColor.alpha(ReferralPalette.LIME, 0.65f))
                    layoutParams = LinearLayout.LayoutParams(bzDp(52), bzDp(52))
                    isClickable = true
                    isFocusable = true
                    contentDescription = "Copy referral code"
                    setOnClickListener { copyCode() }
                    addView(bzIcon(this@ReferralActivity, R.drawable.ic_copy, 20, ReferralPalette.CLAIM_TEXT))
                })
            })
            // Created hidden so it takes no space until copyCode makes it visible.
            copyStatus = bzText(this@ReferralActivity, "", 11f, ReferralPalette.LIME).apply {
                setPadding(0, bzDp(6), 0, 0)
                visibility = View.GONE
            }
            addView(copyStatus)
            addView(bzText(this@ReferralActivity, "Share this code manually. No referral link needed.", 11.5f,
                ReferralPalette.DESCRIPTION).apply {
                setPadding(0, bzDp(2), 0, 0)
            })
        })
    }
    /**
     * Shared card shell. Each parameter can be overridden per card; renderReferrals passes padding
     * 0 so its rows and dividers can reach the card edges.
     */
    private fun referralCard(
        padding: Int = 18,
        stroke: Int = BzColor.alpha(0xFFA8BECA.toInt(), 0.15f),
        colors: IntArray = intArrayOf(ReferralPalette.CARD_START, ReferralPalette.CARD_END)
    ): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(bzDp(padding), bzDp(padding), bzDp(padding), bzDp(padding))
        background = bzGradient(colors, 20, strokeColor = stroke)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Guards on a blank code, which covers the time before load() succeeds. It then puts the code
     * on the clipboard as plain text and confirms through both the inline status line and a toast.
     */
    private fun copyCode() {
        if (referralCode.isBlank()) {
            bzToast(this, "Your referral code is not ready yet.")
            return
        }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Referral code", referralCode))
        copyStatus?.apply {
            text = "Referral code copied"
            visibility = View.VISIBLE
        }
        bzToast(this, "Referral code copied")
    }

    /**
     * Sends the code through the system share sheet. The same blank-code guard stops an invite
     * with an empty code from being sent.
     */
    private fun shareInvite() {
        if (referralCode.isBlank()) {
            bzToast(this, "Your referral code is not ready yet.")
            return
        }
        val message = "Join ArenaLeague and win rewards! Use my referral code: $referralCode"
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
        }
        // startActivity can throw when no activity handles the chooser intent. Catching the
        // exception turns that case into a toast instead of a crash.
        try {
            startActivity(Intent.createChooser(send, "Share invite link"))
        } catch (_: Exception) {
            bzToast(this, "No app can share this invite right now.")
        }
    }

    /**
     * Shows the rules in a dialog styled to match the cards. A null listener on "Got it" means the
     * button only dismisses the dialog.
     */
    private fun showRules() {
        val rules = referralRules.ifBlank { "Referral rules have not been published yet." }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Referral Rules")
            .setMessage(rules)
            .setPositiveButton("Got it", null)
            .create()
        // The styling runs in the show listener because the dialog's window content, title,
        // message view and buttons are only built once the dialog is shown. Before that,
        // findViewById and getButton would return null and the styling would be skipped.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(bzGradient(
                intArrayOf(ReferralPalette.CARD_START, ReferralPalette.CARD_END), 20,
                strokeColor = BzColor.alpha(ReferralPalette.TEAL, 0.30f)))
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
                ?.setTextColor(ReferralPalette.HEADING)
            dialog.findViewById<TextView>(android.R.id.message)?.apply {
                setTextColor(ReferralPalette.TEXT)
                textSize = 16f
                setLineSpacing(bzDp(5).toFloat(), 1f)
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ReferralPalette.LIME)
        }
        dialog.show()
    }

    /**
     * Clearing all three hosts first keeps repeated calls, such as a retry or a reload after a
     * claim, from stacking duplicate cards. The loading view goes only into the progress host.
     */
    private fun load() {
        progressHost?.removeAllViews()
        tiersHost?.removeAllViews()
        referralHost?.removeAllViews()
        progressHost?.addFull(bzCenterLoading(this, "Loading your referral program…"))
        // When handleAuthError returns true, the callback stops at once and the loading view is
        // left in place.
        BzApi.get(this, "mobile_account.php", mapOf("section" to "referral")) { data, error, code ->
            if (BzApi.handleAuthError(this, code)) return@get
            // A response with no "referral" object, whether data is null or the key is absent, is
            // treated as a failure. It shows the error text, or a default message, with a RETRY
            // action that calls load() again.
            progressHost?.removeAllViews()
            val referral = data?.optJSONObject("referral")
            if (referral == null) {
                progressHost?.addFull(bzEmptyState(
                    this,
                    "Referral unavailable",
                    error ?: "We could not load your referral details.",
                    actionLabel = "RETRY"
                ) { load() })
                return@get
            }
            // The fields are set before rendering so that the copy, share and rules actions see
            // the new values as soon as the cards appear.
            referralCode = referral.optStringSafe("code")
            referralRules = referral.optStringSafe("rules")
            codeValue?.text = referralCode.ifBlank { "—" }
            // All three renderers read the same JSONObject. Each one returns early if its host is
            // null.
            renderProgress(referral)
            renderTiers(referral)
            renderReferrals(referral)
        }
    }
    /**
     * Builds the progress card: level text, qualified count, a progress bar, a sign-up summary
     * and, when a reward can be claimed, the claim row.
     */
    private fun renderProgress(referral: JSONObject) {
        val host = progressHost ?: return
        val card = referralCard(stroke = BzColor.alpha(ReferralPalette.TEAL, 0.22f),
            colors = intArrayOf(ReferralPalette.CARD_START, ReferralPalette.CARD_END))
        // A negative or missing count becomes 0, so the remaining count and level computed later
        // never go below zero.
        val qualified = referral.optInt("qualified_count").coerceAtLeast(0)
        // A null next_tier is read as "all levels complete". It sets the bar to 100%, shows the
        // bare count, and drops the "more to next reward" note.
        val next = referral.optJSONObject("next_tier")
        val tiers = referral.optJSONArray("tiers")
        // The first tier not yet reached is the current level; past the last tier, the level is the tier count.
        val levelNumber = (0 until (tiers?.length() ?: 0)).firstNotNullOfOrNull { index ->
            tiers?.optJSONObject(index)?.let { tier ->
                if (qualified < tier.optInt("count")) index + 1 else null
            }
        } ?: (tiers?.length() ?: 0)
        card.addView(bzRow(this).apply {
            addView(bzColumn(this@ReferralActivity).apply {
                addView(bzText(this@ReferralActivity, "YOUR PROGRESS", 10f, ReferralPalette.MUTED, true).apply {
                    letterSpacing = 0.16f
                })
                val levelText = if (next != null) {
                    "Level $levelNumber · Next reward at ${next.optInt("count")}"
                } else {
                    "Level $levelNumber · All levels complete"
                }
                addView(bzText(this@ReferralActivity, levelText, 16f, ReferralPalette.HEADING, true,
                    maxLines = 2).apply {
                    setPadding(0, bzDp(6), 0, 0)
                })
            }, weightParams())
            addView(bzColumn(this@ReferralActivity).apply {
                gravity = Gravity.END
                // Shows "qualified / target" while a next tier exists, for example "4 / 5", and
                // only the count once every level is complete.
                val value = if (next != null) "$qualified / ${next.optInt("count")}" else "$qualified"
                addView(bzText(this@ReferralActivity, value, 27f, ReferralPalette.LIME, true, Gravity.END))
                addView(bzText(this@ReferralActivity, "QUALIFIED REFERRALS", 9f, ReferralPalette.MUTED, true,
                    Gravity.END).apply {
                    letterSpacing = 0.10f
                    setPadding(0, bzDp(5), 0, 0)
                })
            })
        })
        // The server's progress_percent is used only while a next tier exists and is clamped to
        // 0–100; otherwise the bar is full.
        val percent = if (next == null) 100 else referral.optInt("progress_percent").coerceIn(0, 100)
        // The bar is two weighted children in one row: a gradient fill weighted by percent and an
        // empty spacer weighted by 100 − percent. At 40 that is 40:60 of the width; at 100 the
        // spacer has weight 0 and takes no space.
        card.addView(bzRow(this).also { bar ->
            bar.background = bzRounded(ReferralPalette.CODE_BACKGROUND, 99,
                strokeColor = BzColor.alpha(0xFFA8BECA.toInt(), 0.10f))
            bar.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                bzDp(12)
            ).apply { topMargin = bzDp(16) }
            // clipToOutline trims the square ends of the fill to the track's rounded outline.
            bar.clipToOutline = true
            bar.addView(View(this).apply {
                background = bzGradient(
                    intArrayOf(ReferralPalette.LIME, ReferralPalette.TEAL), 99,
                    GradientDrawable.Orientation.LEFT_RIGHT)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, percent.toFloat()))
            bar.addView(View(this), LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                (100 - percent).toFloat()
            ))
        })
        card.addView(bzRow(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, bzDp(11), 0, 0)
            // The sign-up total is counted separately from qualified referrals. The plural "s" is
            // dropped only when the total is exactly 1.
            val total = referral.optInt("referral_count").coerceAtLeast(0)
            val plural = if (total == 1) "" else "s"
            addView(bzText(this@ReferralActivity, "$total total sign-up$plural", 11f, ReferralPalette.MUTED),
                weightParams())
            next?.let {
                // For example, a next count of 5 with qualified = 4 gives "1 more paid-match
                // participant", in the singular. The clamp stops a server count below qualified
                // from showing a negative number.
                val remaining = (it.optInt("count") - qualified).coerceAtLeast(0)
                addView(bzText(this@ReferralActivity,
                    "$remaining more paid-match participant${if (remaining == 1) "" else "s"} to next reward",
                    10f, ReferralPalette.TEAL, true, Gravity.END, 2))
            }
        })
        // The claim row is added to this card before the card is attached to the host, so it
        // appears under the progress summary.
        renderClaim(referral, card)
        host.addFull(card)
    }

    /**
     * Lists every tier with its status (Claimed, Ready or Locked), its level number and its
     * reward. When the tiers array is missing or empty, a placeholder line is shown instead.
     */
    private fun renderTiers(referral: JSONObject) {
        val host = tiersHost ?: return
        val card = referralCard()
        card.addView(bzText(this, "Reward Levels", 18f, ReferralPalette.HEADING, true))
        card.addView(bzText(this, "Milestone rewards are cumulative. Claim each level as you unlock it.",
            11.5f, ReferralPalette.DESCRIPTION).apply {
            setPadding(0, bzDp(5), 0, bzDp(14))
        })
        val tiers = referral.optJSONArray("tiers")
        if (tiers == null || tiers.length() == 0) {
            card.addView(bzText(this, "No reward levels configured yet.", 12f, ReferralPalette.MUTED).apply {
                setPadding(0, bzDp(8), 0, bzDp(4))
            })
        } else {
            val claims = referral.optJSONArray("claims")
            // Only the first claims entry is read. Its milestone_count is the claimed threshold,
            // and 0 is used when there are no claims.
            val claimedMilestone = claims?.optJSONObject(0)?.optInt("milestone_count") ?: 0
            val eligibleMilestone = referral.optJSONObject("eligible_reward")?.optInt("count")
            for (index in 0 until tiers.length()) {
                val tier = tiers.optJSONObject(index) ?: continue
                val count = tier.optInt("count")
                // Every tier at or below the claimed milestone counts as claimed. For example,
                // with claimed milestone 5 and tiers 3, 5 and 10, the 3 and 5 tiers are Claimed.
                // The 10 tier is Ready only if eligible_reward.count is 10, and Locked otherwise.
                val claimed = count <= claimedMilestone
                val ready = !claimed && eligibleMilestone == count
                // Claimed and Ready share the teal accent, and Ready also gets its own gradient.
                // Locked tiers use the muted colour and a fainter stroke.
                val accentColor = if (claimed || ready) ReferralPalette.TEAL else ReferralPalette.MUTED
                val status = if (claimed) "Claimed" else if (ready) "Ready" else "Locked"
                card.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(bzDp(12), bzDp(12), bzDp(12), bzDp(12))
                    background = bzGradient(
                        if (ready) intArrayOf(ReferralPalette.READY_START, ReferralPalette.READY_END)
                        else intArrayOf(ReferralPalette.TIER_START, ReferralPalette.TIER_END),
                        8, strokeColor = BzColor.alpha(accentColor, if (ready || claimed) 0.50f else 0.15f))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = if (index == 0) 0 else bzDp(10) }

                    addView(bzRow(this@ReferralActivity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        // The level number is the 1-based position in the array, zero-padded to
                        // two digits ("01", "02"), and is not taken from the tier's count.
                        addView(bzText(this@ReferralActivity, "%02d".format(index + 1), 15f, accentColor,
                            true, Gravity.CENTER).apply {
                            layoutParams = LinearLayout.LayoutParams(bzDp(38), bzDp(38))
                            background = bzRounded(
                                BzColor.alpha(ReferralPalette.TEAL, 0.10f), 7,
                                strokeColor = BzColor.alpha(ReferralPalette.TEAL, 0.24f))
                        })
                        addView(bzColumn(this@ReferralActivity).apply {
                            setPadding(bzDp(12), 0, bzDp(8), 0)
                            addView(bzText(this@ReferralActivity, "$count qualified referrals", 13f,
                                ReferralPalette.TEXT, true))
                            addView(statusPill(status, accentColor).apply {
                                layoutParams = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                ).apply { topMargin = bzDp(6) }
                            })
                        }, weightParams())
                        addView(bzColumn(this@ReferralActivity).apply {
                            gravity = Gravity.END or Gravity.CENTER_VERTICAL
                            setPadding(bzDp(10), bzDp(9), bzDp(10), bzDp(9))
                            background = bzGradient(intArrayOf(
                                BzColor.alpha(ReferralPalette.TEAL, if (ready || claimed) 0.17f else 0.08f),
                                BzColor.alpha(ReferralPalette.TEAL, 0.025f)
                            ), 7, strokeColor = BzColor.alpha(ReferralPalette.TEAL, if (ready || claimed) 0.50f else 0.20f))
                            addView(bzText(this@ReferralActivity, "TOTAL REWARD", 8f, ReferralPalette.REWARD_LABEL,
                                true, Gravity.END).apply { letterSpacing = 0.09f })
                            addView(bzText(this@ReferralActivity, formatCoins(tier.optDoubleSafe("reward")), 16f,
                                ReferralPalette.REWARD_VALUE, true, Gravity.END).apply {
                                setPadding(0, bzDp(4), 0, 0)
                            })
                        })
                    })
                })
            }
        }
        host.addFull(card)
    }

    /**
     * Small status badge. "Locked" is matched by its exact string and gets the locked background
     * and a neutral stroke; any other status uses the teal tint. The dot and the label take the
     * colour passed in.
     */
    private fun statusPill(status: String, color: Int): LinearLayout =
        bzRow(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(bzDp(7), bzDp(4), bzDp(7), bzDp(4))
            background = bzRounded(
                if (status == "Locked") ReferralPalette.LOCKED_BG else BzColor.alpha(ReferralPalette.TEAL, 0.06f), 5,
                strokeColor = BzColor.alpha(if (status == "Locked") 0xFFA8BECA.toInt() else ReferralPalette.TEAL, 0.20f))
            addView(View(this@ReferralActivity).apply {
                background = bzRounded(color, 99)
                layoutParams = LinearLayout.LayoutParams(bzDp(5), bzDp(5)).apply { marginEnd = bzDp(5) }
            })
            addView(bzText(this@ReferralActivity, status.uppercase(), 8.5f, color, true).apply {
                letterSpacing = 0.06f
            })
        }

    /**
     * Adds the claim row only when claim_amount is greater than zero. The milestone in the label
     * comes from eligible_reward, and without a positive count the text drops the number.
     */
    private fun renderClaim(referral: JSONObject, card: LinearLayout) {
        val claimAmount = referral.optDoubleSafe("claim_amount")
        if (claimAmount <= 0) return
        val eligible = referral.optJSONObject("eligible_reward")
        card.addView(bzRow(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(bzDp(16), bzDp(14), bzDp(14), bzDp(14))
            background = bzGradient(intArrayOf(
                BzColor.alpha(ReferralPalette.LIME, 0.11f),
                BzColor.alpha(ReferralPalette.TEAL, 0.06f)
            ), 15, strokeColor = BzColor.alpha(ReferralPalette.LIME, 0.30f))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = bzDp(18) }
            addView(bzColumn(this@ReferralActivity).apply {
                val milestone = eligible?.optInt("count") ?: 0
                val unlockText = if (milestone > 0) "Milestone unlocked · $milestone referrals" else "Milestone unlocked"
                addView(bzText(this@ReferralActivity, unlockText, 12f, ReferralPalette.TEXT, true))
                addView(bzText(this@ReferralActivity, "Ready to claim ${formatCoins(claimAmount)}", 11.5f,
                    ReferralPalette.SUBTLE).apply { setPadding(0, bzDp(5), 0, 0) })
            }, weightParams())
            addView(bzRow(this@ReferralActivity).apply {
                gravity = Gravity.CENTER
                setPadding(bzDp(16), bzDp(12), bzDp(16), bzDp(12))
                background = bzGradient(intArrayOf(ReferralPalette.CLAIM_START, ReferralPalette.CLAIM_END), 11)
                isClickable = true
                isFocusable = true
                contentDescription = "Claim referral reward"
                // Each tap sends a claim request; nothing here disables the button while a request
                // is still pending.
                setOnClickListener { claimReward() }
                addView(bzIcon(this@ReferralActivity, R.drawable.ic_gift, 16, ReferralPalette.CLAIM_TEXT))
                addView(bzText(this@ReferralActivity, "CLAIM", 11f, ReferralPalette.CLAIM_TEXT, true).apply {
                    setPadding(bzDp(5), 0, 0, 0)
                })
            })
        })
    }

    /**
     * Posts the claim action. On success it shows the server's message, or a default, and calls
     * load(), which rebuilds every card so the claim row and the tier statuses reflect the new
     * state.
     */
    private fun claimReward() {
        BzApi.post(this, "mobile_account.php", JSONObject().put("action", "claim_referral")) { data, error, code ->
            if (BzApi.handleAuthError(this, code)) return@post
            if (data != null) {
                bzToast(this, data.optStringSafe("message", "Reward claimed successfully."))
                (this as? MainActivity)?.refreshUser()
                load()
            } else {
                bzToast(this, error ?: "Reward could not be claimed right now.")
            }
        }
    }

    /**
     * Builds the referral list: a header with the qualified count, a full-width divider, and then
     * either an empty-state block or one row for each referral, with 1dp dividers between rows.
     */
    private fun renderReferrals(referral: JSONObject) {
        val host = referralHost ?: return
        val rows = referral.optJSONArray("referrals")
        // Unlike renderProgress, this count is shown as received, without clamping.
        val qualifiedCount = referral.optInt("qualified_count")
        val card = referralCard(padding = 0)
        card.addView(bzRow(this).apply {
            setPadding(bzDp(16), bzDp(16), bzDp(16), bzDp(16))
            addView(bzColumn(this@ReferralActivity).apply {
                addView(bzText(this@ReferralActivity, "Your Referrals", 18f, ReferralPalette.HEADING, true))
                addView(bzText(this@ReferralActivity,
                    "A paid match and admin-approved result are required. Free matches do not count.",
                    11.5f, ReferralPalette.DESCRIPTION, maxLines = 3).apply {
                    setPadding(0, bzDp(5), 0, 0)
                })
            }, weightParams())
            addView(bzText(this@ReferralActivity, "$qualifiedCount qualified", 10f, ReferralPalette.TEAL, true).apply {
                setPadding(bzDp(10), bzDp(7), bzDp(10), bzDp(7))
                background = bzRounded(
                    BzColor.alpha(ReferralPalette.TEAL, 0.08f), 99,
                    strokeColor = BzColor.alpha(ReferralPalette.TEAL, 0.25f))
            })
        })
        card.addView(View(this).apply {
            setBackgroundColor(BzColor.alpha(0xFFA8BECA.toInt(), 0.12f))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bzDp(1))
        })
        if (rows == null || rows.length() == 0) {
            card.addView(bzColumn(this).apply {
                gravity = Gravity.CENTER
                setPadding(bzDp(16), bzDp(28), bzDp(16), bzDp(28))
                addView(bzIcon(this@ReferralActivity, R.drawable.ic_players, 28, ReferralPalette.TEAL))
                addView(bzText(this@ReferralActivity,
                    "No referrals yet. Share your code to invite your first teammate.",
                    12f, ReferralPalette.MUTED, gravity = Gravity.CENTER).apply {
                    setPadding(0, bzDp(7), 0, 0)
                })
            })
        } else {
            for (index in 0 until rows.length()) {
                // Entries that are not JSON objects are skipped.
                val row = rows.optJSONObject(index) ?: continue
                // From the second index on, a divider comes before each row, so none appears above
                // the first row, which already follows the header divider.
                if (index > 0) card.addView(View(this).apply {
                    setBackgroundColor(BzColor.alpha(0xFFA8BECA.toInt(), 0.10f))
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bzDp(1))
                })
                card.addView(bzRow(this).apply {
                    setPadding(bzDp(16), bzDp(14), bzDp(16), bzDp(14))
                    addView(bzColumn(this@ReferralActivity).apply {
                        val displayName = row.optStringSafe("game_name").trim()
                        val username = row.optStringSafe("username").trim()
                        // The name shown is game_name, then username, then "Player", each trimmed.
                        // A blank game_name with username "sam" shows "sam" and no second line.
                        val primaryName = displayName.ifBlank { username.ifBlank { "Player" } }
                        addView(bzText(this@ReferralActivity, primaryName, 13f, ReferralPalette.TEXT, true,
                            maxLines = 1))
                        // The @username line appears only when both names are present and differ
                        // ignoring case. "Ace" with "ace" shows one line; "Ace" with "sam" adds
                        // "@sam".
                        if (displayName.isNotBlank() && username.isNotBlank()
                            && !displayName.equals(username, true)) {
                            addView(bzText(this@ReferralActivity, "@$username", 10f, ReferralPalette.MUTED,
                                maxLines = 1).apply {
                                setPadding(0, bzDp(3), 0, 0)
                            })
                        }
                        addView(bzText(this@ReferralActivity, "Joined ${formatDate(row.optStringSafe("created_at"))}",
                            10.5f, ReferralPalette.DESCRIPTION).apply { setPadding(0, bzDp(4), 0, 0) })
                    }, weightParams())
                    // is_qualified picks both the label and the styling of the badge. A missing
                    // flag reads as false and shows "Needs Verified Match".
                    val qualified = row.optBoolean("is_qualified")
                    addView(bzText(
                        this@ReferralActivity,
                        if (qualified) "Qualified" else "Needs Verified Match",
                        9.5f,
                        if (qualified) ReferralPalette.LIME else ReferralPalette.SUBTLE,
                        true,
                        Gravity.CENTER
                    ).apply {
                        // The 150dp cap makes the longer label wrap rather than squeeze the name
                        // column.
                        maxWidth = bzDp(150)
                        setPadding(bzDp(9), bzDp(7), bzDp(9), bzDp(7))
                        background = bzRounded(
                            if (qualified) BzColor.alpha(ReferralPalette.LIME, 0.08f) else ReferralPalette.LOCKED_BG,
                            99,
                            strokeColor = BzColor.alpha(if (qualified) ReferralPalette.LIME else 0xFFA8BECA.toInt(), 0.25f)
                        )
                    })
                })
            }
        }
        host.addFull(card)
    }

    companion object {
        /**
         * Builds the explicit intent that starts this screen; no extras are added.
         */
        fun intent(context: Context): Intent = Intent(context, ReferralActivity::class.java)
    }
}
