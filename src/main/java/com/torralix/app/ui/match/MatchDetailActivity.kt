/*
 * Shows one tournament match fetched from the server and lets the user register a team for it,
 * either in an inline form on the detail page or in a bottom sheet. onCreate reads the match id,
 * loadMatch fetches the match and keeps it in `match`, and showDetail then builds the page with
 * renderDetail and the bottom bar with renderActionBar. showJoinForm opens the sheet and points
 * the shared hosts (teamSizeOptionsHost, playerHost, teamNameField, joinSummaryHost, feedbackHost)
 * at its views, so renderTeamSizeOptions, renderPlayers and renderJoinSummary fill whichever form
 * was built last. `screen` records which view is in front. submitJoin posts the players and
 * re-renders.
 */
package com.torralix.app.ui.match

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.torralix.app.R
import com.torralix.app.ui.common.BzApi
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.BzField
import com.torralix.app.ui.common.BzImages
import com.torralix.app.ui.common.BzPage
import com.torralix.app.ui.common.BzRefreshButton
import com.torralix.app.ui.common.BzSession
import com.torralix.app.ui.common.addFull
import com.torralix.app.ui.common.applySystemBarInsets
import com.torralix.app.ui.common.bzCard
import com.torralix.app.ui.common.bzCenterLoading
import com.torralix.app.ui.common.bzChip
import com.torralix.app.ui.common.bzColumn
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzEmptyState
import com.torralix.app.ui.common.bzField
import com.torralix.app.ui.common.bzGradient
import com.torralix.app.ui.common.bzMessageCard
import com.torralix.app.ui.common.bzPage
import com.torralix.app.ui.common.bzPrimaryButton
import com.torralix.app.ui.common.bzProgress
import com.torralix.app.ui.common.bzRefreshButton
import com.torralix.app.ui.common.bzRounded
import com.torralix.app.ui.common.bzRow
import com.torralix.app.ui.common.bzSectionTitle
import com.torralix.app.ui.common.bzStatusChip
import com.torralix.app.ui.common.bzText
import com.torralix.app.ui.common.bzToast
import com.torralix.app.ui.common.bzTopBar
import com.torralix.app.ui.common.countdownText
import com.torralix.app.ui.common.formatCoins
import com.torralix.app.ui.common.formatDateTime
import com.torralix.app.ui.common.isMatchJoinable
import com.torralix.app.ui.common.joinableTeamSizes
import com.torralix.app.ui.common.optDoubleSafe
import com.torralix.app.ui.common.optStringSafe
import com.torralix.app.ui.common.parseServerTime
import com.torralix.app.ui.common.setBusy
import com.torralix.app.ui.common.setMargins
import com.torralix.app.ui.common.weightParams
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

// ════════════════════════════════════════════════════════════════════════════════
//  MatchDetailActivity — Edge-to-edge, keyboard-safe tournament details and join.
// ════════════════════════════════════════════════════════════════════════════════

class MatchDetailActivity : AppCompatActivity() {

    /**
     * Match id taken from the launching intent. onCreate finishes the activity for values of zero
     * or less, and submitJoin uses it as the fallback match_id when the match JSON has no "id".
     */
    private var matchId: Int = 0
    /**
     * Last match object received from the server, and null until the first successful load. Every
     * render and the join request read from it, and a successful join may replace it with the copy
     * the server returns.
     */
    private var match: JSONObject? = null
    /**
     * Stops loadMatch from starting a second request while one is running. It is set before the
     * request and cleared at the start of the callback, so refresh taps during a request are
     * ignored.
     */
    private var isLoadingMatch = false

    /**
     * Root column of the content view. Its visibility hides the detail page while the join sheet
     * is opened straight from the intent, and onDestroy clears the reference.
     */
    private var detailRoot: LinearLayout? = null
    private lateinit var page: BzPage
    /**
     * Bottom bar under the scrolling page. renderActionBar fills it with the detail screen's join
     * button or a status label.
     */
    private lateinit var actionHost: LinearLayout
    private var reloadButton: BzRefreshButton? = null

    /**
     * The join sheet currently shown, or null. The sheet's dismiss listener clears it, and so does
     * closeJoinSheet before dismissing, so a non-null value means a sheet is open.
     */
    private var joinSheet: BottomSheetDialog? = null
    /**
     * Sheet-only hosts, nulled when the sheet is dismissed. renderActionBar falls back to
     * actionHost when joinActionHost is null.
     */
    private var joinFormContent: LinearLayout? = null
    private var joinActionHost: LinearLayout? = null
    /**
     * Shared between the detail page and the sheet. renderDetail assigns these to its inline form,
     * and showJoinForm reassigns them to the sheet's views. The render helpers return early when
     * their host is null.
     */
    private var teamSizeOptionsHost: LinearLayout? = null
    private var teamSizeLabelView: TextView? = null
    private var teamNameField: BzField? = null
    private var playerHost: LinearLayout? = null
    private var joinSummaryHost: LinearLayout? = null
    private var feedbackHost: LinearLayout? = null
    private var submitButton: TextView? = null

    /**
     * Team sizes offered for the current match, taken from joinableTeamSizes. With fewer than two
     * entries the size picker is hidden.
     */
    private var teamSizes: List<Int> = emptyList()
    /**
     * Team size the form is built for. It sets the number of player cards, the fee from submitFee
     * and the team_size sent on join.
     */
    private var selectedTeamSize = 1
    /**
     * One (UID field, in-game-name field) pair per player card, in card order. renderPlayers reads
     * the old values before rebuilding, so typed input survives a rebuild. submitJoin reads it to
     * build the players array.
     */
    private val playerFields = mutableListOf<Pair<BzField, BzField>>()

    /**
     * SCREEN_DETAIL or SCREEN_JOIN. Back presses and the sheet's dismiss listener use it to decide
     * between returning to the details and leaving the activity.
     */
    private var screen = SCREEN_DETAIL

    /**
     * Countdown label and its target time in epoch millis. renderDetail resets both before each
     * render, so the ticker stops by itself when the rebuilt page has no countdown.
     */
    private var countdownView: TextView? = null
    private var countdownTarget = 0L
    private val tickerHandler = Handler(Looper.getMainLooper())
    /**
     * Updates the countdown once a second on the main thread. It posts itself again only while
     * both a label and a positive target exist. renderDetail and onDestroy remove pending posts,
     * so a stale chain does not keep running beside a new one.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val view = countdownView ?: return
            if (countdownTarget <= 0L) return
            view.text = countdownText(countdownTarget)
            tickerHandler.postDelayed(this, 1_000L)
        }
    }
    /**
     * Read from the intent and cleared once used. The first successful load then opens the join
     * sheet, and any later reload shows the detail page.
     */
    private var openJoinAfterLoad = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        matchId = intent.getIntExtra(ARG_MATCH_ID, 0)
        openJoinAfterLoad = intent.getBooleanExtra(ARG_OPEN_JOIN, false)
        // Without a positive id there is nothing to load, so the activity finishes before any
        // views are built.
        if (matchId <= 0) {
            finish()
            return
        }
        window.statusBarColor = BzColor.BG
        window.navigationBarColor = BzColor.SURFACE
        // Resizing the window for the soft keyboard keeps the bottom action bar visible above the
        // keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val root = bzColumn(this)
        root.setBackgroundColor(BzColor.BG)
        applySystemBarInsets(root)
        detailRoot = root

        // The top bar's back arrow uses the same rule as the system back key. The refresh button
        // calls loadMatch and shows progress while a request runs.
        root.addView(bzTopBar(this, "Match Details", "TorraLix") { handleBack() }.also { bar ->
            reloadButton = bzRefreshButton(this) { loadMatch() }.also { bar.addView(it.view) }
        })
        // The page gets height 0 with weight 1, so it fills the space left over and keeps
        // actionHost pinned at the bottom.
        page = bzPage(this, topPadding = 6, bottomPadding = 16).also { root.addView(it.root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)) }
        actionHost = bzColumn(this).apply {
            setPadding(bzDp(12), bzDp(8), bzDp(12), bzDp(10))
            setBackgroundColor(BzColor.BG)
            root.addView(this)
        }
        if (openJoinAfterLoad) {
            // The join sheet opens right after loading, so the detail screen stays hidden behind it.
            root.visibility = View.INVISIBLE
            // Together with the invisible root, a transparent window background means only the
            // sheet appears over the previous screen while the match loads.
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
        setContentView(root)

        // While the sheet is in front, back dismisses it, and its listener brings back the
        // details. Otherwise back finishes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (screen == SCREEN_JOIN) dismissJoinSheet() else finish()
            }
        })
        loadMatch()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing pending ticks stops the runnable from touching views after the activity is
        // destroyed.
        tickerHandler.removeCallbacks(ticker)
        // The join sheet's window must not outlive the activity.
        closeJoinSheet()
        detailRoot = null
    }

    /**
     * Same decision as the back callback, used by the top bar's back arrow.
     */
    private fun handleBack() {
        if (screen == SCREEN_JOIN) dismissJoinSheet() else finish()
    }

    private fun loadMatch() {
        if (isLoadingMatch) return
        isLoadingMatch = true
        reloadButton?.setRefreshing(true)
        // The full-page spinner replaces the content only on the first load. A refresh keeps the
        // current page visible and shows progress only on the refresh button.
        if (match == null) {
            page.content.removeAllViews()
            page.content.addFull(bzCenterLoading(this, "Loading match…"))
        }
        BzApi.get(this, "mobile_matches.php", mapOf("id" to matchId.toString())) { data, error, code ->
            isLoadingMatch = false
            reloadButton?.setRefreshing(false)
            // handleAuthError deals with an authentication failure, and this callback does nothing
            // further.
            if (BzApi.handleAuthError(this, code)) return@get
            val fresh = data?.optJSONObject("match")
            // A response without a "match" object counts as a failure. If a page is already
            // showing, only a toast appears. On the first load, the page becomes an empty state
            // whose RETRY button calls loadMatch again.
            if (fresh == null) {
                if (match != null) {
                    bzToast(this, error ?: "Could not refresh match details.")
                } else {
                    // The root may still be invisible from an open-join launch, so it is shown
                    // before the error state.
                    detailRoot?.visibility = View.VISIBLE
                    page.content.removeAllViews()
                    page.content.addFull(
                        bzEmptyState(
                            this,
                            "Match unavailable",
                            error ?: "This match could not be loaded.",
                            R.drawable.ic_info,
                            "RETRY"
                        ) { loadMatch() }
                    )
                    // Emptying the action bar leaves no join button for a match that could not be
                    // loaded.
                    actionHost.removeAllViews()
                }
                return@get
            }
            match = fresh
            // When opening straight into the sheet, the page content is cleared and the bottom bar
            // hidden. If showJoinForm refuses because the match is closed or has no sizes, screen
            // stays SCREEN_DETAIL and the normal page is built instead.
            if (openJoinAfterLoad) {
                openJoinAfterLoad = false
                page.content.removeAllViews()
                actionHost.visibility = View.GONE
                showJoinForm()
                // A match that can no longer be joined shows its details instead of an empty screen.
                if (screen != SCREEN_JOIN) showDetail()
            } else {
                showDetail()
            }
        }
    }

    private fun showDetail() {
        // closeJoinSheet removes the sheet without running its dismiss listener, which would
        // otherwise call showDetail again. When no match has loaded, the method stops after
        // restoring visibility and leaves the loading or error state in place.
        closeJoinSheet()
        detailRoot?.visibility = View.VISIBLE
        actionHost.visibility = View.VISIBLE
        val m = match ?: return
        screen = SCREEN_DETAIL
        renderDetail(m)
        renderActionBar()
    }

    private fun renderDetail(m: JSONObject) {
        // The whole page is rebuilt from the JSON on every call. Stopping the ticker and clearing
        // its target first keeps a countdown from an earlier render from updating a detached
        // label.
        val content = page.content.apply { removeAllViews() }
        tickerHandler.removeCallbacks(ticker)
        countdownView = null
        countdownTarget = 0L

        val banner = m.optStringSafe("banner_url")
        val map = m.optStringSafe("map_name")

        // Hero
        val hero = bzCard(this, padding = 16, radius = 18).apply {
            // With a banner, the hero card is transparent so the banner and its dark overlay,
            // added to the frame below, show through. Without one, the card carries its own
            // gradient.
            background = if (banner.isNotBlank()) {
                bzRounded(radiusDp = 18, color = Color.TRANSPARENT)
            } else {
                bzGradient(
                    colors = intArrayOf(BzColor.SURFACE_ALT, BzColor.SURFACE, BzColor.BG),
                    radiusDp = 18,
                    strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.20f)
                )
            }
        }
        bzRow(this).apply {
            addView(bzStatusChip(this@MatchDetailActivity, m.optStringSafe("status", "upcoming")))
            if (m.optBoolean("is_free")) {
                addView(bzChip(this@MatchDetailActivity, "FREE TOURNAMENT", BzColor.SECONDARY).apply {
                    setMargins(marginEnd = 6)
                })
            }
            // Tapping the player count opens the registered players list.
            addView(bzText(
                this@MatchDetailActivity,
                "PLAYERS ${m.optInt("slots_filled")}", 9.5f, BzColor.PRIMARY, bold = true,
                gravity = Gravity.CENTER
            ).apply {
                setPadding(bzDp(9), bzDp(7), bzDp(9), bzDp(7))
                background = bzRounded(radiusDp = 9, color = BzColor.alpha(BzColor.PRIMARY, 0.12f),
                    strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.40f))
                // Weight 1 with END gravity pushes the players chip to the far end of the row,
                // after the status chip and the optional FREE chip.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END; weight = 1f }
                isClickable = true
                isFocusable = true
                setOnClickListener { showRegisteredPlayers(m) }
            })
            hero.addView(this)
        }
        // Schedule / live status line
        val kickoff = m.optStringSafe("scheduled_at")
        val kickoffMillis = parseServerTime(kickoff)
        // The checks run in order: status "live" beats any time. Then comes a kickoff in the
        // future, then a positive kickoff that has passed. A kickoffMillis of zero or less gives
        // "Schedule TBA".
        val statusText = when {
            m.optStringSafe("status") == "live" -> "LIVE NOW"
            kickoffMillis > System.currentTimeMillis() -> "MATCH SCHEDULE"
            kickoffMillis > 0L -> "Match started"
            else -> "Schedule TBA"
        }
        bzRow(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, bzDp(11), 0, 0)
            addView(bzText(this@MatchDetailActivity, "◷", 16f, BzColor.INFO))
            addView(bzText(this@MatchDetailActivity, statusText, 10.5f, BzColor.INFO, bold = true).apply {
                setPadding(bzDp(5), 0, 0, 0)
            })
            hero.addView(this)
        }
        hero.addView(bzText(this, m.optStringSafe("title", "Tournament"), 21f, BzColor.TEXT, bold = true)
            .apply { setPadding(0, bzDp(10), 0, bzDp(3)) })
        // A blank map name shows as "TBD" in this line, and the map chip further down is left out
        // entirely.
        hero.addView(bzText(
            this,
            "${m.optStringSafe("game_type", "Match")} · Map: ${map.ifBlank { "TBD" }} · BD",
            10.5f, BzColor.TEXT_MUTED
        ))
        // The description is trimmed, left out when empty, and cut to three lines with an
        // ellipsis.
        m.optStringSafe("description").trim().takeIf { it.isNotEmpty() }?.let { description ->
            hero.addView(bzText(this, description, 11.5f, BzColor.TEXT_MUTED).apply {
                setPadding(0, bzDp(8), 0, 0)
                maxLines = 3
                ellipsize = TextUtils.TruncateAt.END
            })
        }
        if (map.isNotBlank()) {
            bzRow(this).apply {
                setPadding(0, bzDp(12), 0, 0)
                addView(bzChip(this@MatchDetailActivity, "⌖  $map", BzColor.PRIMARY))
                hero.addView(this)
            }
        }
        // Hero frame, with the banner image and a dark overlay when a banner is set
        val frame = FrameLayout(this).apply {
            background = bzRounded(
                radiusDp = 18,
                color = BzColor.SURFACE_ALT,
                strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.2f)
            )
            clipToOutline = true
        }
        if (banner.isNotBlank()) {
            val image = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            frame.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            BzImages.load(image, banner)
            frame.addView(View(this).apply {
                background = bzGradient(
                    intArrayOf(
                        BzColor.alpha(BzColor.BG, 0.68f),
                        BzColor.alpha(BzColor.BG, 0.86f)
                    ),
                    18
                )
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        frame.addView(hero, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        content.addFull(frame, top = 8)
        // Starting countdown
        if (kickoffMillis > System.currentTimeMillis()) {
            val countdown = bzRow(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(bzDp(14), bzDp(12), bzDp(14), bzDp(12))
                background = bzGradient(
                    intArrayOf(0xFF1565C0.toInt(), 0xFF1E88E5.toInt()),
                    13,
                    strokeColor = BzColor.alpha(BzColor.INFO, 0.38f)
                )
            }
            countdown.addView(bzColumn(this).apply {
                addView(bzText(this@MatchDetailActivity, "STARTS IN", 9f, BzColor.TEXT, bold = true).apply { letterSpacing = 0.10f })
                addView(bzText(this@MatchDetailActivity, formatDateTime(kickoff), 10f, BzColor.TEXT, bold = true).apply {
                    setPadding(0, bzDp(4), 0, 0)
                })
            }, weightParams())
            countdown.addView(bzText(this, countdownText(kickoffMillis), 17f, BzColor.TEXT, bold = true,
                gravity = Gravity.END))
            // The time label is the row's second child, after the column holding "STARTS IN" and
            // the date. The ticker updates only this view.
            countdownView = countdown.getChildAt(1) as TextView
            countdownTarget = kickoffMillis
            tickerHandler.postDelayed(ticker, 1_000L)
            content.addFull(countdown, top = 8)
        }

        val fee = m.optDoubleSafe("entry_fee")
        val slotsFilled = m.optInt("slots_filled")
        val matchCapacity = m.optInt("slots_total").coerceAtLeast(0)
        val openRegistration = m.optBoolean("open_registration")
        // registration_limit falls back to the room capacity. A match with 48 slots and no limit
        // therefore shows 48 in both places.
        val registrationLimit = m.optInt("registration_limit", matchCapacity)
        // Open-registration matches count sign-ups against the registration limit. Other matches
        // count them against the room capacity.
        val displayedSlotTotal = if (openRegistration) registrationLimit else matchCapacity
        bzRow(this, false).apply {
            addView(bzColumn(this@MatchDetailActivity).apply {
                setPadding(bzDp(12), bzDp(12), bzDp(10), bzDp(12))
                background = bzRounded(
                    radiusDp = 13,
                    color = BzColor.SURFACE,
                    strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.14f)
                )
                addView(bzText(this@MatchDetailActivity, "ENTRY FEE", 9f, BzColor.TEXT_MUTED, bold = true).apply { letterSpacing = 0.08f })
                addView(bzText(
                    this@MatchDetailActivity,
                    if (fee <= 0.0) "FREE" else formatCoins(fee),
                    18f, BzColor.PRIMARY, bold = true
                ).apply { setPadding(0, bzDp(5), 0, 0) })
                if (fee > 0.0) addView(bzText(this@MatchDetailActivity, "per player", 9f, BzColor.TEXT_MUTED))
            }, weightParams().apply { marginEnd = bzDp(5) })
            addView(bzColumn(this@MatchDetailActivity).apply {
                setPadding(bzDp(12), bzDp(12), bzDp(12), bzDp(12))
                background = bzRounded(
                    radiusDp = 13,
                    color = BzColor.SURFACE,
                    strokeColor = BzColor.alpha(BzColor.SECONDARY, 0.18f)
                )
                addView(bzText(
                    this@MatchDetailActivity,
                    if (openRegistration) "REGISTRATIONS" else "PLAYER SLOTS",
                    9f,
                    BzColor.TEXT_MUTED,
                    bold = true
                ).apply { letterSpacing = 0.08f })
                addView(
                    bzText(
                        this@MatchDetailActivity,
                        "$slotsFilled / $displayedSlotTotal ${if (openRegistration) "Joined" else "Filled"}",
                        16f,
                        BzColor.SECONDARY,
                        bold = true
                    ).apply { setPadding(0, bzDp(5), 0, 0) }
                )
                if (openRegistration) {
                    addView(
                        bzText(
                            this@MatchDetailActivity,
                            "Game room capacity: $matchCapacity players · first to enter the room play",
                            9.5f,
                            BzColor.TEXT_MUTED
                        ).apply { setPadding(0, bzDp(4), 0, 0) }
                    )
                }
                addView(bzProgress(
                    if (displayedSlotTotal > 0) (slotsFilled * 100 / displayedSlotTotal).coerceIn(0, 100) else 0,
                    BzColor.SECONDARY
                ).apply { setMargins(top = 7) })
            }, weightParams().apply { marginStart = bzDp(5) })
            content.addFull(this, top = 8)
        }

        // Prize breakdown — per-place values from the prize_1st…prize_5th fields.
        content.addFull(bzSectionTitle(this,
            if (m.optStringSafe("prize_type") == "gift") "Gift Prizes"
            else "Prize Pool Breakdown"))
        // prize_type "gift" switches the card to gift text. The section title above makes the same
        // test.
        val isGiftPrize = m.optStringSafe("prize_type") == "gift"
        val prizes = bzCard(this, padding = 14, radius = 16)
        val totalPrizePool = m.optDoubleSafe("prize_pool")
        // display_prize_amount, when present, replaces prize_pool in the Total Pool row. The split
        // below always uses prize_pool.
        val displayedPrizeValue = m.optDoubleSafe("display_prize_amount", totalPrizePool)
        if (isGiftPrize) {
            // Gift tournaments list gift prizes only.
            if (m.optBoolean("is_winner_only")) {
                // A winner-only gift match shows one row using the first-place gift, or a fixed
                // text when that gift is blank.
                val gift = m.optStringSafe("prize_1st_gift").ifBlank { "Winner takes all" }
                prizes.addFull(prizeRow("Champion Team Only", gift, BzColor.PRIMARY))
            } else {
                listOf("1st", "2nd", "3rd", "4th", "5th").forEachIndexed { index, rank ->
                    val gift = m.optStringSafe("prize_${rank}_gift")
                    // Places whose gift text is blank get no row, so a match with only 1st and 2nd
                    // gifts shows two rows.
                    if (gift.isBlank()) return@forEachIndexed
                    val place = when (index) {
                        0 -> "1st Place"
                        1 -> "2nd Place"
                        2 -> "3rd Place"
                        3 -> "4th Place"
                        else -> "5th Place"
                    }
                    prizes.addFull(
                        prizeRow(place, gift, if (index == 0) BzColor.PRIMARY else BzColor.TEXT),
                        top = if (index > 0) 5 else 0
                    )
                }
            }
        } else {
            // Winner-only matches show a single champion prize.
            if (m.optBoolean("is_winner_only")) {
                prizes.addFull(prizeRow("Champion Team Only", formatCoins(totalPrizePool), BzColor.PRIMARY))
            } else {
            // Builds the keys prize_1st through prize_5th from the rank and its suffix, reading
            // each as a double.
            val places = (1..5).map { rank ->
                val suffix = when (rank) {
                    1 -> "st"
                    2 -> "nd"
                    3 -> "rd"
                    else -> "th"
                }
                m.optDoubleSafe("prize_$rank$suffix")
            }
            // When no per-place prizes are set, the pool is split 55 % / 28 % / rest over the top three.
            val breakdown = places.toMutableList().also { ranks ->
                if (ranks.sum() <= 0.0 && totalPrizePool > 0.0) {
                    val first = round(totalPrizePool * 0.55)
                    val second = round(totalPrizePool * 0.28)
                    repeat(5) { index -> ranks[index] = 0.0 }
                    ranks[0] = first
                    ranks[1] = second
                    ranks[2] = totalPrizePool - first - second
                }
            }
            breakdown.forEachIndexed { index, amount ->
                if (index >= 3 && amount <= 0.0) return@forEachIndexed
                val suffix = when (index) {
                    0 -> "st"
                    1 -> "nd"
                    2 -> "rd"
                    else -> "th"
                }
                val label = "${index + 1}$suffix Place"
                prizes.addFull(prizeRow(
                    label,
                    formatCoins(amount),
                    if (index == 0) BzColor.PRIMARY else BzColor.TEXT
                ), top = if (index > 0) 5 else 0)
            }
            // The per-kill bonus row appears only for split prizes, not for winner-only matches.
            prizes.addFull(prizeRow(
                "Per Kill Bonus",
                formatCoins(m.optDoubleSafe("per_kill_reward")),
                BzColor.SECONDARY
            ), top = 5)
            }
            // Total pool badge
            prizes.addFull(
                prizeRow(
                    "Total Pool",
                    formatCoins(displayedPrizeValue),
                    BzColor.PRIMARY
                ),
                top = 5
            )
        }
        content.addFull(prizes, top = 8)

        // Rules & schedule — composed from match data; up to eight custom rule lines are appended.
        content.addFull(bzSectionTitle(this, "Rules & Schedule"))
        val rules = bzColumn(this)
        // The schedule rule always states the 15-minute credentials notice, followed by the
        // formatted scheduled time.
        rules.addFull(ruleRow(
            "Schedule",
            "Room credentials are shared 15 minutes before the match. " +
                formatDateTime(m.optStringSafe("scheduled_at")) + "."
        ))
        rules.addFull(ruleRow(
            "Fair Play",
            "Mobile only. Emulator, hacks or cheats may result in disqualification and forfeiture."
        ), top = 6)
        // The wording follows the registration mode. min_participants defaults to 2 when absent.
        rules.addFull(ruleRow(
            if (openRegistration) "Registration & Game Room" else "Player Slots",
            if (openRegistration) {
                "Up to $registrationLimit players can register. " +
                    "The game room holds $matchCapacity players; whoever enters the room first plays. No slot numbers are assigned."
            } else {
                "Total $matchCapacity player slots. Minimum ${m.optInt("min_participants", 2)} players required. " +
                    "First-come, first-served."
            }
        ), top = 6)
        // Custom rules come one per line: each is trimmed, blank lines are dropped and at most
        // eight are kept. For example, "No teaming\n\n  No bugs " gives Rule #1 "No teaming" and
        // Rule #2 "No bugs".
        m.optStringSafe("rules").lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(8)
            .forEachIndexed { index, line ->
                rules.addFull(ruleRow("Rule #${index + 1}", line), top = 6)
            }
        content.addFull(rules, top = 8)

        if (m.optBoolean("joined")) {
            content.addFull(bzSectionTitle(this, "Your registration"))
            // Only slots flagged is_mine are kept, ordered by slot_number. A missing array counts
            // as empty, which shows the "being updated" text.
            val slots = m.optJSONArray("registered_slots") ?: JSONArray()
            val ownSlots = (0 until slots.length())
                .mapNotNull { slots.optJSONObject(it) }
                .filter { it.optBoolean("is_mine") }
                .sortedBy { it.optInt("slot_number") }
            val registered = bzCard(
                this,
                padding = 12,
                radius = 14,
                fill = BzColor.alpha(BzColor.SUCCESS, 0.10f),
                strokeColor = BzColor.alpha(BzColor.SUCCESS, 0.42f)
            )
            registered.apply {
                if (ownSlots.isEmpty()) {
                    addView(bzText(this@MatchDetailActivity, "Your player slots are being updated.", 11f, BzColor.TEXT_MUTED))
                } else {
                    ownSlots.forEachIndexed { index, slot ->
                        bzRow(this@MatchDetailActivity).apply {
                            gravity = Gravity.CENTER_VERTICAL
                            setPadding(bzDp(10), bzDp(8), bzDp(10), bzDp(8))
                            background = bzRounded(
                                radiusDp = 10,
                                color = BzColor.alpha(BzColor.SUCCESS, 0.08f)
                            )
                            // The slot-number badge appears only when slot numbers are assigned,
                            // which is when registration is not open.
                            if (!openRegistration) {
                                addView(bzText(this@MatchDetailActivity, slot.optInt("slot_number").toString(), 12f, BzColor.SUCCESS,
                                    bold = true, gravity = Gravity.CENTER).apply {
                                    background = bzRounded(radiusDp = 9, color = BzColor.alpha(BzColor.SUCCESS, 0.16f))
                                    layoutParams = LinearLayout.LayoutParams(bzDp(36), bzDp(36)).apply {
                                        marginEnd = bzDp(10)
                                    }
                                })
                            }
                            addView(bzColumn(this@MatchDetailActivity).apply {
                                gravity = Gravity.CENTER_VERTICAL
                                addView(bzText(
                                    this@MatchDetailActivity,
                                    slot.optStringSafe("game_name").ifBlank { "Registered player" },
                                    12.5f,
                                    BzColor.TEXT,
                                    bold = true,
                                    maxLines = 1
                                ))
                                addView(bzText(
                                    this@MatchDetailActivity,
                                    if (openRegistration) "REGISTERED PLAYER" else "YOUR PLAYER SLOT",
                                    8.5f,
                                    BzColor.SUCCESS,
                                    bold = true
                                ).apply { setPadding(0, bzDp(3), 0, 0) })
                            }, weightParams())
                            registered.addFull(this, top = if (index == 0) 0 else 7)
                        }
                    }
                }
                content.addFull(this, top = 8)
            }
        }

        // Registration / join action area
        content.addFull(bzSectionTitle(this, "Register Now"))
        bzCard(this, padding = 13, radius = 14).apply {
            addView(bzText(
                this@MatchDetailActivity,
                "Entry fee: ${if (fee <= 0.0) "FREE" else formatCoins(fee) + " per player"}. " +
                    "Choose a team size and enter each player's game details to register.",
                11f, BzColor.TEXT_MUTED
            ).apply { setLineSpacing(bzDp(3).toFloat(), 1f) })
            // Team sizes and the preferred size are worked out here, before the action bar is
            // rendered. The join button's fee and the later sheet therefore start from the same
            // selection.
            teamSizes = joinableTeamSizes(m)
            selectedTeamSize = preferredTeamSize(m, teamSizes)
            // The inline form appears only for a joinable match the user has not joined yet.
            val joinable = isMatchJoinable(m) && !m.optBoolean("joined")
            // With a single size or none, a fixed chip names the size. renderTeamSizeOptions hides
            // the picker in that case.
            if (teamSizes.size < 2) {
                addFull(bzChip(this@MatchDetailActivity, teamSizeDescription(selectedTeamSize).uppercase(), BzColor.PRIMARY), top = 8)
            }
            if (joinable) {
                // The inline form fills the shared hosts in the same order as the sheet. Each host
                // is assigned before its render call, because the render helpers return early on a
                // null host.
                teamSizeOptionsHost = bzRow(this@MatchDetailActivity).apply {
                    setPadding(bzDp(4), bzDp(4), bzDp(4), bzDp(4))
                    background = bzRounded(radiusDp = 12, color = BzColor.SURFACE_ALT,
                        strokeColor = BzColor.alpha(BzColor.OUTLINE, 0.8f))
                }
                addFull(teamSizeOptionsHost!!, top = 10)
                renderTeamSizeOptions()
                playerHost = bzColumn(this@MatchDetailActivity).also { addFull(it, top = 8) }
                teamNameField = bzField(
                    this@MatchDetailActivity,
                    "Team Name (Optional)",
                    "e.g. Booyah Kings BD"
                ).also { field -> addFull(field.block, top = 3) }
                // The team name field is shown only for teams larger than one. submitJoin sends
                // the name only in that case.
                teamNameField?.block?.visibility = if (selectedTeamSize > 1) View.VISIBLE else View.GONE
                renderPlayers(selectedTeamSize)
                joinSummaryHost = bzColumn(this@MatchDetailActivity).also { addFull(it, top = 8) }
                renderJoinSummary()
                feedbackHost = bzColumn(this@MatchDetailActivity).also { addFull(it, top = 8) }
            } else {
                addFull(bzText(
                    this@MatchDetailActivity,
                    if (m.optBoolean("joined")) "You are already registered for this match."
                    else "Registration is currently closed.",
                    11f, BzColor.TEXT_MUTED
                ).apply { setPadding(0, bzDp(8), 0, 0) }, top = 8)
            }
            content.addFull(this, top = 8)
        }
    }

    /**
     * Label on the left taking the spare width, value on the right in the given color. The row's
     * border is a faint tint of that same color.
     */
    private fun prizeRow(label: String, value: String, color: Int): LinearLayout {
        return bzRow(this).apply {
            setPadding(bzDp(10), bzDp(11), bzDp(10), bzDp(11))
            background = bzRounded(radiusDp = 10, color = BzColor.SURFACE_ALT,
                strokeColor = BzColor.alpha(color, 0.18f))
            addView(bzText(this@MatchDetailActivity, label, 12f, BzColor.TEXT, bold = true),
                weightParams())
            addView(bzText(this@MatchDetailActivity, value, 13f, color, bold = true, gravity = Gravity.END))
        }
    }

    /**
     * Card with a bold title and a muted body with extra line spacing. It is used for the fixed
     * rules and for each custom rule.
     */
    private fun ruleRow(title: String, body: String): LinearLayout {
        return bzCard(this, padding = 11, radius = 11, fill = BzColor.SURFACE_ALT,
            strokeColor = BzColor.alpha(BzColor.OUTLINE, 0.55f)).apply {
            addView(bzText(this@MatchDetailActivity, title, 11.5f, BzColor.TEXT, bold = true))
            addView(bzText(this@MatchDetailActivity, body, 10.5f, BzColor.TEXT_MUTED).apply {
                setPadding(0, bzDp(5), 0, 0)
                setLineSpacing(bzDp(2).toFloat(), 1f)
            })
        }
    }

    /** Dialog listing the registered players; the user's own slots are highlighted. */
    private fun showRegisteredPlayers(m: JSONObject) {
        // A missing registered_slots array counts as empty and shows the "No players yet" state.
        // The header count uses the array length.
        val slots = m.optJSONArray("registered_slots") ?: JSONArray()
        val dialog = Dialog(this)
        val root = bzColumn(this).apply {
            background = bzRounded(radiusDp = 20, color = BzColor.SURFACE,
                strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.30f))
            clipToOutline = true
        }
        root.addView(bzRow(this).apply {
            setPadding(bzDp(16), bzDp(16), bzDp(12), bzDp(14))
            background = bzRounded(radiusDp = 0, color = BzColor.SURFACE_ALT,
                strokeColor = BzColor.alpha(BzColor.OUTLINE, 0.55f))
            addView(bzColumn(this@MatchDetailActivity).apply {
                addView(bzText(this@MatchDetailActivity, "Joined Players", 17f, BzColor.TEXT, bold = true))
                addView(bzText(
                    this@MatchDetailActivity,
                    if (m.optBoolean("hide_slot_numbers")) "${slots.length()} players registered"
                    else "${slots.length()} player slots registered",
                    10.5f, BzColor.TEXT_MUTED
                ).apply { setPadding(0, bzDp(4), 0, 0) })
            }, weightParams())
            addView(bzText(this@MatchDetailActivity, "×", 25f, BzColor.TEXT_MUTED, gravity = Gravity.CENTER).apply {
                background = bzRounded(radiusDp = 10, color = BzColor.SURFACE)
                isClickable = true
                isFocusable = true
                setOnClickListener { dialog.dismiss() }
                layoutParams = LinearLayout.LayoutParams(bzDp(38), bzDp(38))
            })
        })
        val list = bzColumn(this)
        if (slots.length() == 0) {
            list.addFull(bzEmptyState(this, "No players yet", "Player names will appear here after they join."))
        } else {
            for (i in 0 until slots.length()) {
                // Entries that are not objects are skipped. The index i still sets each row's top
                // margin.
                val item = slots.optJSONObject(i) ?: continue
                val mine = item.optBoolean("is_mine")
                bzRow(this).apply {
                    setPadding(bzDp(11), bzDp(10), bzDp(11), bzDp(10))
                    background = bzRounded(
                        radiusDp = 12,
                        color = if (mine) BzColor.alpha(BzColor.PRIMARY, 0.08f) else BzColor.SURFACE_ALT,
                        strokeColor = BzColor.alpha(if (mine) BzColor.PRIMARY else BzColor.OUTLINE, if (mine) 0.38f else 0.45f)
                    )
                    // When hide_slot_numbers is set, the number badge is left out and the header
                    // says players instead of player slots.
                    if (!m.optBoolean("hide_slot_numbers")) {
                        addView(bzText(
                            this@MatchDetailActivity,
                            item.optInt("slot_number").toString(), 12f,
                            if (mine) BzColor.ON_PRIMARY else BzColor.TEXT, bold = true,
                            gravity = Gravity.CENTER
                        ).apply {
                            background = bzRounded(radiusDp = 9, color = if (mine) BzColor.PRIMARY else BzColor.SURFACE)
                            layoutParams = LinearLayout.LayoutParams(bzDp(36), bzDp(36)).apply {
                                marginEnd = bzDp(10)
                            }
                        })
                    }
                    addView(bzColumn(this@MatchDetailActivity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(bzText(this@MatchDetailActivity, item.optStringSafe("game_name").ifBlank { "Player" },
                            12.5f, BzColor.TEXT, bold = true, maxLines = 1))
                        addView(bzText(
                            this@MatchDetailActivity,
                            if (mine) "YOUR PLAYER SLOT" else "REGISTERED PLAYER",
                            8.5f, if (mine) BzColor.PRIMARY else BzColor.TEXT_MUTED,
                            bold = true
                        ).apply { setPadding(0, bzDp(3), 0, 0) })
                    }, weightParams())
                    if (mine) {
                        addView(bzChip(this@MatchDetailActivity, "YOU", BzColor.PRIMARY))
                    }
                    list.addFull(this, top = if (i == 0) 0 else 7)
                }
            }
        }
        // The scroll view takes the height between the header and the close button (height 0,
        // weight 1), so long lists scroll inside the fixed-size dialog.
        root.addView(NestedScrollView(this).apply {
            isFillViewport = true
            isNestedScrollingEnabled = true
            overScrollMode = View.OVER_SCROLL_NEVER
            setPadding(bzDp(14), bzDp(12), bzDp(14), bzDp(12))
            addView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val close = bzText(this, "CLOSE", 12f, BzColor.ON_PRIMARY, bold = true, gravity = Gravity.CENTER).apply {
            background = bzRounded(radiusDp = 12, color = BzColor.PRIMARY)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bzDp(46))
            setOnClickListener { dialog.dismiss() }
        }
        root.addView(bzColumn(this, gap = 14).apply { addView(close) })
        dialog.setContentView(root)
        dialog.setCancelable(true)
        // The window gets 92% of the screen width and 72% of its height, set both before and after
        // show(). For example, 1080×2400 pixels gives 993×1728.
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(
                (resources.displayMetrics.widthPixels * 0.92f).toInt(),
                (resources.displayMetrics.heightPixels * 0.72f).toInt()
            )
        }
        dialog.show()
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.92f).toInt(),
            (resources.displayMetrics.heightPixels * 0.72f).toInt()
        )
    }

    /**
     * Joins the game type, map and round name with spaced dots, using the fallback texts for
     * missing values.
     */
    private fun metaLine(m: JSONObject): String {
        val parts = listOf(
            m.optStringSafe("game_type", "Match"),
            m.optStringSafe("map_name", "Bermuda"),
            m.optStringSafe("round_name", "Round 1")
        )
        return parts.joinToString("  ·  ")
    }

    private fun renderActionBar() {
        // In the join screen the sheet's own footer is used. If that is gone, the button goes to
        // the detail page's bar instead.
        val container = if (screen == SCREEN_JOIN) joinActionHost ?: actionHost else actionHost
        container.removeAllViews()
        val m = match ?: return
        if (screen == SCREEN_JOIN) {
            // The confirm button's amount comes from submitFee, so it follows the selected team
            // size. renderTeamSizeOptions calls this again after each size change.
            submitButton = bzPrimaryButton(this, "CONFIRM & PAY ${formatCoins(submitFee(m))}") {
                submitJoin()
            }.also { container.addFull(it) }
            return
        }
        when {
            m.optBoolean("joined") ->
                container.addFull(bzText(this, "VIEW YOUR SLOT · REGISTERED", 13f, BzColor.SUCCESS,
                    bold = true, gravity = Gravity.CENTER).apply {
                    background = bzRounded(radiusDp = 13, color = BzColor.alpha(BzColor.SUCCESS, 0.12f),
                        strokeColor = BzColor.alpha(BzColor.SUCCESS, 0.45f))
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bzDp(48))
                    isClickable = true
                    isFocusable = true
                    // The match is read at click time, so a refresh after rendering is reflected
                    // in the list.
                    setOnClickListener { match?.let { showRegisteredPlayers(it) } }
                })

            // The button opens the sheet. Its price uses selectedTeamSize, which renderDetail has
            // just set through preferredTeamSize.
            isMatchJoinable(m) ->
                container.addFull(
                    bzPrimaryButton(
                        this,
                        if (m.optDoubleSafe("entry_fee") <= 0.0) "PAY FREE & JOIN"
                        else "PAY ${formatCoins(submitFee(m))} & JOIN"
                    ) { showJoinForm() }.also { submitButton = it }
                )
            m.optStringSafe("status") == "live" ->
                container.addFull(bzText(this, "MATCH LIVE — REGISTRATION CLOSED", 12.5f, BzColor.DANGER,
                    bold = true, gravity = Gravity.CENTER).apply {
                    background = bzRounded(radiusDp = 13, color = BzColor.alpha(BzColor.DANGER, 0.12f),
                        strokeColor = BzColor.alpha(BzColor.DANGER, 0.42f))
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bzDp(48))
                })
            m.optStringSafe("status") == "completed" ->
                container.addFull(bzText(this, "MATCH COMPLETED", 12.5f, BzColor.TEXT_MUTED, bold = true,
                    gravity = Gravity.CENTER).apply {
                    background = bzRounded(radiusDp = 13, color = BzColor.SURFACE_ALT, strokeColor = BzColor.OUTLINE)
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bzDp(48))
                })
            // join_capacity falls back to slots_total. With 48 of 48 filled the bar reads full. A
            // capacity of 0 never counts as full and falls through to "REGISTRATION CLOSED".
            m.optInt("join_capacity", m.optInt("slots_total")) > 0 &&
                m.optInt("slots_filled") >= m.optInt("join_capacity", m.optInt("slots_total")) ->
                container.addFull(bzText(
                    this,
                    if (m.optBoolean("open_registration")) "REGISTRATION LIMIT REACHED" else "ALL PLAYER SLOTS FILLED",
                    12.5f, BzColor.TEXT_MUTED, bold = true, gravity = Gravity.CENTER
                ).apply {
                    background = bzRounded(radiusDp = 13, color = BzColor.SURFACE_ALT, strokeColor = BzColor.OUTLINE)
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bzDp(48))
                })
            else ->
                container.addFull(bzText(this, "REGISTRATION CLOSED", 12.5f, BzColor.TEXT_MUTED, bold = true,
                    gravity = Gravity.CENTER).apply {
                    background = bzRounded(radiusDp = 13, color = BzColor.SURFACE_ALT, strokeColor = BzColor.OUTLINE)
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bzDp(48))
                })
        }
    }

    private fun submitFee(m: JSONObject): Double {
        // Per-player fee times the team size. For example, 20 × 4 = 80, and a free match gives 0
        // at any size.
        return m.optDoubleSafe("entry_fee") * selectedTeamSize
    }

    private fun preferredTeamSize(m: JSONObject, sizes: List<Int>): Int {
        // Takes team_size_required, or the first offered size when that is missing, raised to at
        // least 1. It is kept only if it is offered. With sizes [1, 2, 4] and a required 3, the
        // result is 1. With no sizes and no requirement, it is 1.
        val defaultSize = m.optInt("team_size_required", sizes.firstOrNull() ?: 1).coerceAtLeast(1)
        return defaultSize.takeIf { it in sizes } ?: sizes.firstOrNull() ?: defaultSize
    }

    // ── Join bottom sheet ───────────────────────────────────────────────────
    private fun showJoinForm() {
        val m = match ?: return
        // A match that is not joinable gets no sheet. The details are made visible, since an
        // open-join launch hid them, and screen stays unchanged.
        if (!isMatchJoinable(m)) {
            detailRoot?.visibility = View.VISIBLE
            bzToast(this, "Registration for this match is closed.")
            return
        }
        // screen is set before the size check and reset when no sizes exist, so the caller in
        // loadMatch sees SCREEN_DETAIL and shows the page.
        screen = SCREEN_JOIN
        teamSizes = joinableTeamSizes(m)
        if (teamSizes.isEmpty()) {
            screen = SCREEN_DETAIL
            detailRoot?.visibility = View.VISIBLE
            bzToast(this, "No team sizes are available for this match.")
            return
        }
        selectedTeamSize = preferredTeamSize(m, teamSizes)

        val dialog = BottomSheetDialog(this)
        val root = bzColumn(this).apply {
            background = bzRounded(
                radiusDp = 20,
                color = BzColor.SURFACE,
                strokeColor = BzColor.alpha(BzColor.PRIMARY_DIM, 0.3f)
            )
            // The sheet takes half of the screen height.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (resources.displayMetrics.heightPixels * 0.50f).toInt()
            )
        }

        // Header: title, close button, selected team size and a link back to the details.
        val header = bzColumn(this).apply {
            setPadding(bzDp(16), bzDp(12), bzDp(12), bzDp(10))
        }
        header.addView(bzRow(this).apply {
            addView(bzColumn(this@MatchDetailActivity).apply {
                addView(bzText(this@MatchDetailActivity, "Confirm Registration", 18f, BzColor.TEXT, bold = true))
                addView(bzText(this@MatchDetailActivity, m.optStringSafe("title", "Tournament"), 11f, BzColor.TEXT_MUTED, maxLines = 1).apply {
                    setPadding(0, bzDp(3), 0, 0)
                })
            }, weightParams())
            addView(bzText(this@MatchDetailActivity, "×", 25f, BzColor.TEXT_MUTED, gravity = Gravity.CENTER).apply {
                background = bzRounded(radiusDp = 100, color = BzColor.SURFACE_ALT)
                setOnClickListener { dismissJoinSheet() }
                isClickable = true
                isFocusable = true
                layoutParams = LinearLayout.LayoutParams(bzDp(36), bzDp(36))
            })
        })
        header.addView(bzRow(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, bzDp(8), 0, 0)
            teamSizeLabelView = bzText(this@MatchDetailActivity, "", 10f, BzColor.PRIMARY, bold = true).apply {
                setPadding(bzDp(7), bzDp(4), bzDp(7), bzDp(4))
                background = bzRounded(
                    radiusDp = 6,
                    color = BzColor.alpha(BzColor.PRIMARY, 0.12f),
                    strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.30f)
                )
            }
            addView(teamSizeLabelView!!, weightParams())
            addView(bzText(this@MatchDetailActivity, "VIEW MATCH DETAILS", 10f, BzColor.INFO, bold = true, gravity = Gravity.END).apply {
                setPadding(bzDp(8), bzDp(8), 0, bzDp(8))
                isClickable = true
                isFocusable = true
                // Dismissing runs the sheet's listener, and because screen is still SCREEN_JOIN,
                // that listener returns to a freshly rendered detail page.
                setOnClickListener {
                    joinSheet?.dismiss()
                    detailRoot?.visibility = View.VISIBLE
                }
            })
        })
        root.addView(header)
        // The form scrolls in the space between the header and the footer (height 0, weight 1), so
        // the confirm button stays visible.
        root.addView(NestedScrollView(this).apply {
            isFillViewport = true
            clipToPadding = false
            overScrollMode = View.OVER_SCROLL_NEVER
            isNestedScrollingEnabled = true
            addView(bzColumn(this@MatchDetailActivity).apply {
                setPadding(bzDp(14), 0, bzDp(14), bzDp(16))
                joinFormContent = this
            }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Footer that renderActionBar fills with the confirm button.
        root.addView(bzColumn(this).apply {
            setPadding(bzDp(14), bzDp(10), bzDp(14), bzDp(14))
            background = bzRounded(
                radiusDp = 0,
                color = BzColor.SURFACE,
                strokeColor = BzColor.alpha(BzColor.OUTLINE, 0.80f)
            )
            joinActionHost = this
        })

        // joinSheet is set before show(), so dismissJoinSheet and closeJoinSheet can reach this
        // dialog from the moment it is visible.
        joinSheet = dialog
        dialog.setContentView(root)
        // The identity check keeps this listener from clearing a newer sheet's reference. The
        // sheet-only hosts are cleared, and the details come back only if the sheet was still the
        // front screen. closeJoinSheet removes this listener first, so it does not run then.
        dialog.setOnDismissListener {
            if (joinSheet === dialog) joinSheet = null
            joinFormContent = null
            joinActionHost = null
            teamSizeOptionsHost = null
            teamSizeLabelView = null
            joinSummaryHost = null
            if (screen == SCREEN_JOIN) {
                screen = SCREEN_DETAIL
                detailRoot?.visibility = View.VISIBLE
                showDetail()
            }
        }
        // Once shown, the sheet opens fully expanded and skips the collapsed state. The window
        // resizes for the keyboard and dims the screen behind it heavily.
        dialog.setOnShowListener {
            dialog.window?.apply {
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                setDimAmount(0.85f)
            }
            dialog.behavior.apply {
                state = BottomSheetBehavior.STATE_EXPANDED
                skipCollapsed = true
            }
        }
        dialog.show()

        // The form is filled after show(). joinFormContent was set while the root was being built.
        val content = joinFormContent ?: return
        bzText(
            this,
            "Entry fee ${formatCoins(m.optDoubleSafe("entry_fee"))} per player · " +
                "deducted from your wallet on confirmation.",
            12f, BzColor.TEXT_MUTED
        ).apply { setLineSpacing(bzDp(3).toFloat(), 1f) }.also { content.addFull(it, top = 10) }
        // A new picker host inside the sheet replaces the inline one, so size changes redraw the
        // sheet's picker.
        teamSizeOptionsHost = bzRow(this).apply {
            setPadding(bzDp(4), bzDp(4), bzDp(4), bzDp(4))
            background = bzRounded(radiusDp = 12, color = BzColor.SURFACE_ALT,
                strokeColor = BzColor.alpha(BzColor.OUTLINE, 0.8f))
        }
        content.addFull(teamSizeOptionsHost!!, top = 10)
        renderTeamSizeOptions()
        content.addFull(
            bzText(
                this,
                "You are registering for ${m.optStringSafe("title", "this tournament")}.",
                13f,
                BzColor.TEXT_MUTED
            ).apply { setLineSpacing(bzDp(2).toFloat(), 1f) },
            top = 8
        )
        // playerHost now points into the sheet. playerFields still holds the inline form's fields,
        // so renderPlayers carries their values into the sheet's cards.
        playerHost = bzColumn(this).also { content.addFull(it) }
        teamNameField = bzField(this, "Team Name (Optional)", "e.g. Booyah Kings BD")
            .also { content.addFull(it.block, top = 3) }
        teamNameField?.block?.visibility = if (selectedTeamSize > 1) View.VISIBLE else View.GONE
        renderPlayers(selectedTeamSize)
        joinSummaryHost = bzColumn(this).also { content.addFull(it, top = 4) }
        renderJoinSummary()
        feedbackHost = bzColumn(this).also { content.addFull(it, top = 8) }
        content.addFull(bzText(
            this,
            "Make sure every player's Free Fire UID and in-game name are correct. " +
                "Wrong details may lead to disqualification and no refund.",
            11f, BzColor.TEXT_MUTED
        ).apply { setLineSpacing(bzDp(3).toFloat(), 1f) })
        // screen is already SCREEN_JOIN, so the confirm button goes into the sheet's footer.
        renderActionBar()
    }

    private fun renderTeamSizeOptions() {
        val options = teamSizeOptionsHost ?: return
        options.removeAllViews()
        // With fewer than two sizes there is nothing to choose, so the picker is hidden and left
        // empty.
        if (teamSizes.size < 2) {
            options.visibility = View.GONE
            return
        }
        options.visibility = View.VISIBLE
        teamSizes.forEach { size ->
            val label = when (size) {
                1 -> "SOLO"
                2 -> "DUO"
                4 -> "SQUAD"
                else -> "$size PLAYERS"
            }
            bzText(this, label, 11f, if (size == selectedTeamSize) BzColor.ON_PRIMARY else BzColor.TEXT_MUTED,
                bold = true, gravity = Gravity.CENTER).apply {
                background = bzRounded(
                    radiusDp = 9,
                    color = if (size == selectedTeamSize) BzColor.PRIMARY_DIM else Color.TRANSPARENT,
                    strokeColor = if (size == selectedTeamSize) BzColor.PRIMARY else Color.TRANSPARENT
                )
                setPadding(bzDp(8), bzDp(10), bzDp(8), bzDp(10))
                isClickable = true
                isFocusable = true
                // A tap on the current size does nothing. Otherwise the picker, header label, team
                // name visibility, player cards, fee summary, error area and confirm button are
                // redrawn in turn for the new size. The player cards keep the values already
                // typed.
                setOnClickListener {
                    if (selectedTeamSize == size) return@setOnClickListener
                    selectedTeamSize = size
                    renderTeamSizeOptions()
                    teamSizeLabelView?.text = "${teamSizeDescription(size)} selected"
                    teamNameField?.block?.visibility = if (size > 1) View.VISIBLE else View.GONE
                    renderPlayers(size)
                    renderJoinSummary()
                    feedbackHost?.removeAllViews()
                    renderActionBar()
                }
                options.addView(this, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    // childCount is read before this chip is added, so every chip except the first
                    // gets a 4dp gap.
                    if (options.childCount > 0) marginStart = bzDp(4)
                })
            }
        }
        // The label exists only in the sheet. For the inline form teamSizeLabelView is null and
        // this does nothing.
        teamSizeLabelView?.text = "${teamSizeDescription(selectedTeamSize)} selected"
    }

    private fun teamSizeDescription(size: Int): String {
        // Size 1 reads "Solo (1 Player)". Any other size reads as a count, for example "4
        // Players".
        return if (size == 1) "Solo (1 Player)" else "$size Players"
    }

    /**
     * The wallet balance comes from the cached signed-in user, or 0 when there is none. "Balance
     * After" never goes below 0: a wallet of 50 with a fee of 20 × 4 = 80 shows 0.
     */
    private fun renderJoinSummary() {
        val host = joinSummaryHost ?: return
        val m = match ?: return
        host.removeAllViews()
        val perPlayerFee = m.optDoubleSafe("entry_fee")
        val totalFee = submitFee(m)
        val cachedUser = BzSession.cachedUser(this)
        val walletBalance = cachedUser?.optDoubleSafe("wallet_balance") ?: 0.0
        bzColumn(this).apply {
            setPadding(bzDp(12), bzDp(10), bzDp(12), bzDp(10))
            background = bzRounded(radiusDp = 10, color = BzColor.INPUT,
                strokeColor = BzColor.alpha(BzColor.OUTLINE, 0.8f))
            // The per-slot line appears only for teams with a positive fee, for example "× 4"
            // beside a fee of 20.
            if (selectedTeamSize > 1 && perPlayerFee > 0.0) {
                addView(summaryRow(
                    "Per Slot × $selectedTeamSize",
                    "${formatCoins(perPlayerFee)} × $selectedTeamSize",
                    BzColor.TEXT_MUTED
                ))
            }
            addView(summaryRow(
                "Total Entry Fee",
                if (totalFee > 0.0) formatCoins(totalFee) else "FREE",
                BzColor.PRIMARY
            ))
            addView(View(this@MatchDetailActivity).apply {
                setBackgroundColor(BzColor.alpha(BzColor.OUTLINE, 0.8f))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bzDp(1)).apply {
                    topMargin = bzDp(8)
                    bottomMargin = bzDp(7)
                }
            })
            addView(summaryRow(
                "Wallet Balance",
                formatCoins(walletBalance),
                BzColor.SECONDARY
            ))
            addView(summaryRow(
                "Balance After",
                formatCoins((walletBalance - totalFee).coerceAtLeast(0.0)),
                BzColor.SECONDARY
            ))
            host.addView(this)
        }
    }

    private fun summaryRow(label: String, value: String, color: Int): LinearLayout {
        return bzRow(this).apply {
            setPadding(0, bzDp(3), 0, bzDp(3))
            addView(bzText(this@MatchDetailActivity, label, 12f, BzColor.TEXT_MUTED),
                weightParams())
            addView(bzText(this@MatchDetailActivity, value, 13f, color, bold = true, gravity = Gravity.END))
        }
    }

    private fun dismissJoinSheet() {
        // With no sheet open, the details are restored directly. Otherwise dismissing the sheet
        // lets its listener restore them.
        val dialog = joinSheet
        if (dialog == null) {
            detailRoot?.visibility = View.VISIBLE
            showDetail()
        } else {
            dialog.dismiss()
        }
    }

    private fun closeJoinSheet() {
        // Clears joinSheet and removes the dismiss listener before dismissing. showDetail and
        // onDestroy can then close the sheet without it calling showDetail again.
        val dialog = joinSheet ?: return
        joinSheet = null
        dialog.setOnDismissListener(null)
        dialog.dismiss()
        joinFormContent = null
        joinActionHost = null
    }

    /**
     * Builds one UID / in-game-name card per player. Values already typed in are kept;
     * otherwise the first card is filled from the signed-in user's profile.
     */
    private fun renderPlayers(size: Int) {
        // Values are saved by position before the rebuild. Going from 4 players to 2 keeps players
        // 1 and 2. Going back to 4 leaves players 3 and 4 empty, because playerFields then holds
        // only two pairs.
        val host = playerHost ?: return
        val preservedPlayers = playerFields.map { it.first.value to it.second.value }
        host.removeAllViews()
        playerFields.clear()
        val user = BzSession.cachedUser(this)
        for (index in 1..size) {
            val card = bzCard(this, padding = 12, radius = 12, fill = BzColor.SURFACE,
                strokeColor = BzColor.alpha(BzColor.OUTLINE, 0.9f))
            card.apply {
                bzRow(this@MatchDetailActivity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(bzText(this@MatchDetailActivity, index.toString(), 11f, BzColor.TEXT, bold = true,
                        gravity = Gravity.CENTER).apply {
                        background = bzGradient(intArrayOf(BzColor.PRIMARY_DIM, BzColor.SECONDARY),
                            radiusDp = 100)
                        layoutParams = LinearLayout.LayoutParams(bzDp(25), bzDp(25))
                    })
                    addView(bzText(
                        this@MatchDetailActivity,
                        if (size == 1) "YOUR DETAILS" else "PLAYER $index",
                        10f, BzColor.TEXT_MUTED, bold = true
                    ).apply {
                        letterSpacing = 0.1f
                        setPadding(bzDp(7), 0, 0, 0)
                    })
                    if (index == 1) addView(bzText(this@MatchDetailActivity, "YOU", 8f, BzColor.PRIMARY,
                        bold = true).apply {
                        setPadding(bzDp(5), bzDp(3), bzDp(5), bzDp(3))
                        background = bzRounded(
                            radiusDp = 5,
                            color = BzColor.alpha(BzColor.PRIMARY, 0.12f),
                            strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.3f)
                        )
                    })
                    card.addView(this)
                }
                val uid = bzField(
                    this@MatchDetailActivity,
                    "Free Fire UID *",
                    "Enter 5-15 digit UID",
                    R.drawable.ic_gamepad,
                    InputType.TYPE_CLASS_NUMBER
                )
                val ign = bzField(
                    this@MatchDetailActivity,
                    "In-Game Name *",
                    if (index == 1) "Your exact IGN" else "Teammate $index IGN",
                    R.drawable.ic_person
                )
                val previous = preservedPlayers.getOrNull(index - 1)
                if (previous != null) {
                    uid.value = previous.first
                    ign.value = previous.second
                } else if (index == 1 && user != null) {
                    uid.value = user.optStringSafe("game_uid")
                    ign.value = user.optStringSafe("game_name")
                }
                addView(uid.block)
                addView(ign.block)
                host.addFull(this, top = 8)
                playerFields.add(uid to ign)
            }
        }
    }

    private fun submitJoin() {
        val m = match ?: return
        val button = submitButton ?: return
        val fee = submitFee(m)
        val buttonText = "CONFIRM & PAY ${formatCoins(fee)}"
        val players = JSONArray()
        // Stops at the first invalid field and marks only that field. A UID must be 5 to 15
        // digits: "12345" passes, while "1234", a 16-digit value or any letter fails. A name needs
        // at least two characters.
        for ((uidField, nameField) in playerFields) {
            val uid = uidField.value
            val name = nameField.value
            if (!uid.matches(Regex("^[0-9]{5,15}$"))) {
                uidField.error("Enter a valid 5–15 digit Free Fire UID"); return
            }
            if (name.length < 2) {
                nameField.error("Enter the player's in-game name"); return
            }
            players.put(JSONObject().put("game_uid", uid).put("game_name", name))
        }
        // Fails when the card count differs from the selected size, such as when no player cards
        // were built, so an empty or partial players list is never sent.
        if (players.length() != selectedTeamSize) {
            bzToast(this, "Add details for all $selectedTeamSize players.")
            return
        }

        // match_id comes from the loaded match's "id", falling back to the intent's id.
        val body = JSONObject()
            .put("match_id", m.optInt("id", matchId))
            .put("team_size", selectedTeamSize)
            .put("players", players)
        // The team name is sent only for teams and only when it is not empty.
        teamNameField?.value?.takeIf { selectedTeamSize > 1 && it.isNotEmpty() }?.let {
            body.put("team_name", it)
        }
        // The button stays busy on success, because showDetail rebuilds the action bar with a new
        // button. It is reset only on failure.
        button.setBusy(true, buttonText)
        feedbackHost?.removeAllViews()

        // handleAuthError deals with authentication failures and nothing else runs. Any other
        // response with data counts as success.
        BzApi.post(this, "mobile_join.php", body) { data, error, code ->
            if (BzApi.handleAuthError(this, code)) return@post
            if (data != null) {
                // The server's updated match replaces the local copy when one is returned;
                // without one the match is loaded again. showDetail() then closes the sheet
                // without its listener and re-renders.
                data.optJSONObject("match")?.let { match = it }
                bzToast(this, data.optString("message", "Successfully registered for the match."))
                showDetail()
                if (data.optJSONObject("match") == null) loadMatch()
            } else {
                // On failure the button is restored and the server's error, or a fixed text, is
                // shown in the feedback area. The sheet stays open with everything typed still in
                // place.
                button.setBusy(false, buttonText)
                feedbackHost?.addFull(
                    bzMessageCard(this, error ?: "Unable to join this match.", BzColor.DANGER),
                    top = 6
                )
            }
        }
    }

    companion object {
        private const val ARG_MATCH_ID = "match_id"
        private const val ARG_OPEN_JOIN = "open_join"
        private const val SCREEN_DETAIL = 0
        private const val SCREEN_JOIN = 1

        /**
         * Builds the launch intent. With openJoin true, the activity loads the match with its page
         * hidden and opens the join sheet straight away.
         */
        fun intent(context: Context, matchId: Int, openJoin: Boolean = false): Intent {
            return Intent(context, MatchDetailActivity::class.java)
                .putExtra(ARG_MATCH_ID, matchId)
                .putExtra(ARG_OPEN_JOIN, openJoin)
        }
    }
}
