/*
 * Shows the user's joined match rooms as a scrollable list of cards and refreshes them from the
 * server on create, resume, unhide, pull-to-refresh and each card's refresh button. onCreateView
 * builds fixed hosts for the header, hero, filter chips and list once. Each render function then
 * rebuilds only its own host. load fetches the matches, compares a fingerprint with the last
 * render and passes changed data to renderMatches, which filters by joined and active status and
 * the selected chip and builds one card per match through roomCard. Each card's countdown label
 * goes into countdownViews, and a main-thread Handler ticker rewrites those labels every second
 * until a render, pause or view teardown stops it.
 */
package com.torralix.app.ui.main

import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torralix.app.R
import com.torralix.app.ui.account.NotificationsActivity
import com.torralix.app.ui.account.SupportActivity
import com.torralix.app.ui.common.BzApi
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.BzRefreshButton
import com.torralix.app.ui.common.addFull
import com.torralix.app.ui.common.bzChip
import com.torralix.app.ui.common.bzCard
import com.torralix.app.ui.common.bzColumn
import com.torralix.app.ui.common.bzDivider
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzEmptyState
import com.torralix.app.ui.common.bzGradient
import com.torralix.app.ui.common.bzHeading
import com.torralix.app.ui.common.bzIcon
import com.torralix.app.ui.common.bzInfoRow
import com.torralix.app.ui.common.bzMainHeader
import com.torralix.app.ui.common.bzPrimaryButton
import com.torralix.app.ui.common.bzRefreshButton
import com.torralix.app.ui.common.bzRounded
import com.torralix.app.ui.common.bzRow
import com.torralix.app.ui.common.bzSkeletonList
import com.torralix.app.ui.common.bzTabPage
import com.torralix.app.ui.common.bzText
import com.torralix.app.ui.common.countdownText
import com.torralix.app.ui.common.fillFragmentContainer
import com.torralix.app.ui.common.optStringSafe
import com.torralix.app.ui.common.parseServerTime
import com.torralix.app.ui.common.weightParams
import com.torralix.app.ui.match.MatchDetailActivity
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * View references are nulled in onDestroyView, while the data fields (activeFilter, dataSignature,
 * latestMatches, focusedMatchId) are kept, so a recreated view can draw cached matches straight
 * away.
 */
class MatchesFragment : Fragment() {
    private companion object {
        /**
         * These strings also serve as the chip labels, and the empty-filter message lowercases
         * them, so FILTER_LIVE shows up as "No live rooms right now".
         */
        const val FILTER_ALL = "ALL"
        const val FILTER_LIVE = "LIVE"
        const val FILTER_UPCOMING = "UPCOMING"
        val FILTERS = listOf(FILTER_ALL, FILTER_LIVE, FILTER_UPCOMING)

        /**
         * A match must also have joined set to true to count. Any other status, including an empty
         * one, keeps the match out of the list and the count.
         */
        fun isActiveStatus(status: String): Boolean {
            return status == "upcoming" || status == "room_published" || status == "live"
        }
    }

    /**
     * onDestroyView does not reset this field, so the selected chip survives view recreation until
     * openMatchRoom forces it back to ALL.
     */
    private var activeFilter = FILTER_ALL
    private var headerHost: LinearLayout? = null
    private var refreshHost: SwipeRefreshLayout? = null
    private var heroHost: LinearLayout? = null
    private var filterHost: LinearLayout? = null
    private var listHost: LinearLayout? = null
    private var scrollHost: ScrollView? = null
    private var activeCountChip: TextView? = null
    /**
     * Fingerprint of the array last handed to renderMatches. It becomes null after a failed load,
     * so the next successful response can never match it and always rebuilds.
     */
    private var dataSignature: String? = null
    /**
     * Last array received from the server, or null before the first success and after any failure.
     * While it is null, load shows the skeleton instead of keeping the old cards on screen.
     */
    private var latestMatches: JSONArray? = null
    /**
     * Set only by openMatchRoom. It is cleared inside the scroll post, and only once a card with
     * this id was rendered, so every load rebuilds until that card appears.
     */
    private var focusedMatchId: Int? = null
    /**
     * Each entry pairs a label with the match start time in epoch milliseconds and the match
     * status as it was at render time.
     */
    private var countdownViews: List<Pair<TextView, Pair<Long, String>>> = emptyList()
    /**
     * Holds one button per rendered card, so load can spin them all and its callback can stop
     * them. It is emptied on every render because the cards are rebuilt.
     */
    private val roomRefreshButtons = mutableListOf<BzRefreshButton>()
    /**
     * Bound to the main looper, so the ticker updates the labels on the UI thread.
     */
    private val countdownHandler = Handler(Looper.getMainLooper())
    /**
     * Rewrites every collected label, then reposts itself one second later only while the list is
     * non-empty. Because callers remove it before posting, at most one chain runs at a time.
     */
    private val countdownTicker = object : Runnable {
        override fun run() {
            countdownViews.forEach { (label, meta) ->
                val (startAt, status) = meta
                // The same rule as the first draw in roomCard. For a match starting in 90 seconds,
                // countdownText gives the label for 90 seconds later; once that moment passes, the
                // label reads LIVE NOW even if the stored status is still upcoming.
                label.text = if (status == "live" || startAt <= System.currentTimeMillis()) "LIVE NOW" else countdownText(startAt)
            }
            if (countdownViews.isNotEmpty()) countdownHandler.postDelayed(this, 1_000)
        }
    }
    /**
     * Guards against overlapping requests. A call made while one is pending returns without
     * queueing anything, forced or not.
     */
    private var isLoading = false

    /**
     * The same instance is passed to observeUser and removeUserObserver, so the removal matches
     * the registration. The context check covers a notification that arrives after the fragment
     * has detached.
     */
    private val userObserver: (JSONObject?) -> Unit = {
        context?.let { renderHeader(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // The page supplies the refresh layout, header, scroll view, content column and root that
        // are stored below.
        val page = bzTabPage(
            context,
            horizontal = 12,
            leading = 8
        )
        refreshHost = page.refresh
        // Pull-to-refresh forces the load so that the fingerprint check cannot skip the rebuild.
        page.refresh.setOnRefreshListener { load(force = true) }

        headerHost = page.header
        renderHeader(context)

        scrollHost = page.scroll
        val content = page.content

        // Separate hosts let renderHero, renderFilters and renderMatches each clear and redraw
        // their own section without touching the others.
        heroHost = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        content.addFull(heroHost!!)
        renderHero(context)

        filterHost = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        content.addFull(filterHost!!, top = 4)
        renderFilters(context)

        listHost = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        content.addFull(listHost!!, top = 6)
        // When the view is recreated with cached data, the old cards appear at once and load then
        // refreshes them. Otherwise a three-row skeleton fills the list.
        if (latestMatches != null) {
            renderMatches(listHost!!, latestMatches)
        } else {
            listHost?.addFull(bzSkeletonList(context, rows = 3))
        }

        // onResume also calls load right after creation. That second call returns early while this
        // request is still pending.
        load()
        return page.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.fillFragmentContainer()
    }

    override fun onResume() {
        // The safe cast means that under any other activity no user updates reach the header.
        super.onResume()
        (activity as? MainActivity)?.observeUser(userObserver)
        load()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing a hidden fragment does not go through onResume, so reloading here covers tab
        // switches done with hide and show.
        if (!hidden) load()
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainActivity)?.removeUserObserver(userObserver)
        // The ticker is stopped while paused. It is reposted when renderMatches finds countdown
        // labels, or when a load finds the data unchanged.
        countdownHandler.removeCallbacks(countdownTicker)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the ticker and drops the label references so the Handler keeps no destroyed views.
        // The nulled hosts make later load calls and pending callbacks return early.
        countdownHandler.removeCallbacks(countdownTicker)
        countdownViews = emptyList()
        headerHost = null
        refreshHost = null
        roomRefreshButtons.clear()
        heroHost = null
        filterHost = null
        listHost = null
        scrollHost = null
        activeCountChip = null
    }

    private fun load(force: Boolean = false) {
        // Both guards stop a load before the view exists or after it is destroyed. The callback
        // checks isAdded, context and listHost again because the response can arrive after
        // teardown.
        val context = context ?: return
        val host = listHost ?: return
        if (isLoading) return
        isLoading = true
        roomRefreshButtons.forEach { it.setRefreshing(true) }
        // The ticker stays off until the response arrives. The unchanged-data branch or
        // renderMatches starts it again.
        countdownHandler.removeCallbacks(countdownTicker)
        // The skeleton replaces the list only when nothing is cached. Otherwise the current cards
        // stay visible during the request.
        if (latestMatches == null) {
            host.removeAllViews()
            host.addFull(bzSkeletonList(context, rows = 3))
        }
        // Asks only for joined matches. The callback clears isLoading and stops every spinner
        // before any early return, so a response that lands after teardown does not block later
        // loads.
        BzApi.get(context, "mobile_matches.php", mapOf("joined_only" to "1")) { data, error, code ->
            isLoading = false
            roomRefreshButtons.forEach { it.setRefreshing(false) }
            refreshHost?.isRefreshing = false
            if (!isAdded) return@get
            val safeContext = this@MatchesFragment.context ?: return@get
            // When the response code is an auth failure, handleAuthError takes over and the list
            // is left unchanged.
            if (BzApi.handleAuthError(safeContext, code)) return@get
            val safeHost = listHost ?: return@get
            // This is null when there is no data, when ok is false or when the matches key is
            // missing. renderMatches turns null into the error state.
            val matches = data?.takeIf { it.optBoolean("ok") }?.optJSONArray("matches")
            // An unchanged fingerprint skips the rebuild but still stores the fresh array, so
            // later filter taps render the newest objects, and restarts the ticker that load
            // stopped. A forced load, or a room that openMatchRoom is waiting for, always
            // rebuilds, so the focus scroll is reached even when its forced load was dropped.
            if (!force && focusedMatchId == null && matches != null && matches.signature() == dataSignature) {
                latestMatches = matches
                countdownHandler.post(countdownTicker)
                return@get
            }
            // On failure both this field and latestMatches become null, so the next load shows the
            // skeleton and is sure to rebuild.
            dataSignature = matches?.signature()
            latestMatches = matches
            renderMatches(safeHost, matches, error)
        }
    }

    // Fingerprint of the displayed fields, used to skip re-rendering unchanged data.
    private fun JSONArray.signature(): String = buildString {
        // Writes one segment per JSON object, with fields separated by ':' and each match ended by
        // ';'. Entries that are not objects are skipped. Order counts, so the same matches in a
        // new order produce a different string and a rebuild.
        for (index in 0 until length()) {
            val match = optJSONObject(index) ?: continue
            append(match.optInt("id"))
                .append(':').append(match.optStringSafe("title"))
                .append(':').append(match.optStringSafe("map_name"))
                .append(':').append(match.optStringSafe("game_type"))
                .append(':').append(match.optStringSafe("scheduled_at"))
                .append(':').append(match.optStringSafe("status"))
                .append(':').append(match.optStringSafe("room_id"))
                .append(':').append(match.optStringSafe("room_password"))
                .append(':').append(match.optInt("my_slot_number"))
                .append(':').append(match.optInt("slots_filled"))
                .append(':').append(match.optStringSafe("server_region"))
                .append(':').append(match.optJSONArray("registered_slots")?.toString().orEmpty())
                .append(':').append(match.optBoolean("room_unlocked"))
                .append(':').append(match.optBoolean("joined"))
                .append(';')
        }
    }

    /**
     * Does nothing once headerHost is null. Otherwise it rebuilds the header from MainActivity's
     * current user, with the support and notifications buttons opening their activities and the
     * profile button switching to the nav_me tab.
     */
    private fun renderHeader(context: Context) {
        headerHost?.let { container ->
            val main = activity as? MainActivity
            container.removeAllViews()
            container.addView(bzMainHeader(
                context,
                main?.user,
                onSupport = { startActivity(SupportActivity.intent(context)) },
                onNotifications = { startActivity(NotificationsActivity.intent(context)) },
                onProfile = { main?.openTab(R.id.nav_me) }
            ))
        }
    }

    /**
     * The chip is created with a zero count and kept in activeCountChip, so that renderMatches can
     * later set the real number without rebuilding the hero.
     */
    private fun renderHero(context: Context) {
        heroHost?.let { container ->
            container.removeAllViews()
            activeCountChip = bzText(context, "0 Active", 10f, BzColor.PRIMARY, true, Gravity.CENTER).apply {
                setPadding(context.bzDp(11), context.bzDp(6), context.bzDp(11), context.bzDp(6))
                background = context.bzRounded(
                    color = BzColor.alpha(BzColor.PRIMARY, 0.10f),
                    radiusDp = 100,
                    strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.42f)
                )
            }
            container.addView(
                bzHeading(
                    context,
                    eyebrow = "YOUR COMPETITIVE SCHEDULE",
                    title = "My match rooms",
                    body = "Room details unlock automatically 15 minutes before each match.",
                    end = activeCountChip
                )
            )
        }
    }

    private fun renderFilters(context: Context) {
        filterHost?.let { container ->
            container.removeAllViews()
            val row = bzRow(context)
            // Each chip has zero width and weight 1, so the three chips share the row equally.
            FILTERS.forEach { filter ->
                val selected = filter == activeFilter
                val chip = bzText(
                    context,
                    filter,
                    sizeSp = 11.5f,
                    color = if (selected) BzColor.ON_PRIMARY else BzColor.TEXT_MUTED,
                    bold = true,
                    gravity = Gravity.CENTER,
                    maxLines = 1
                ).apply {
                    // Only the selected chip gets the gradient and ON_PRIMARY text. The others use
                    // the muted surface style.
                    background = if (selected) {
                        context.bzGradient(intArrayOf(0xFFD4FF00.toInt(), 0xFF00FF66.toInt()), radiusDp = 12)
                    } else {
                        context.bzRounded(BzColor.SURFACE, 12, BzColor.alpha(BzColor.PRIMARY, 0.16f))
                    }
                    setPadding(context.bzDp(8), context.bzDp(9), context.bzDp(8), context.bzDp(9))
                    isClickable = true
                    isFocusable = true
                    setOnClickListener {
                        // Tapping the chip that is already selected does nothing.
                        if (activeFilter == filter) return@setOnClickListener
                        activeFilter = filter
                        // The whole chip row is rebuilt to move the selected styling. The list is
                        // then re-filtered from the cached array without a network call. If
                        // nothing is cached yet, only the chips change.
                        renderFilters(context)
                        latestMatches?.let { matches -> listHost?.let { host -> renderMatches(host, matches) } }
                    }
                }
                row.addView(chip, LinearLayout.LayoutParams(0, context.bzDp(38), 1f).apply {
                    setMargins(context.bzDp(3), 0, context.bzDp(3), 0)
                })
            }
            container.addView(row)
        }
    }

    private fun renderMatches(host: LinearLayout, matches: JSONArray?, error: String? = null) {
        val context = context ?: return
        // Every render starts from an empty host. The refresh buttons and countdown labels belong
        // to the cards being removed, so they are dropped and the ticker is stopped before any
        // early return.
        host.removeAllViews()
        roomRefreshButtons.clear()
        countdownViews = emptyList()
        countdownHandler.removeCallbacks(countdownTicker)
        // A null array means the load failed. The count resets to zero and TRY AGAIN forces a
        // fresh load.
        if (matches == null) {
            activeCountChip?.text = "0 Active"
            host.addFull(
                bzEmptyState(
                    context,
                    title = "Could not load your rooms",
                    body = error ?: "Please check your connection and try again.",
                    icon = R.drawable.ic_warning,
                    actionLabel = "TRY AGAIN"
                ) { load(force = true) }
            )
            return
        }
        // The count chip always reflects every joined, active match, whichever filter is selected.
        // Entries that are not JSON objects are skipped.
        val allActive = (0 until matches.length())
            .mapNotNull { matches.optJSONObject(it) }
            .filter { it.optBoolean("joined") && isActiveStatus(it.optStringSafe("status")) }
        activeCountChip?.text = "${allActive.size} Active"
        // With no active match at all, the empty card is shown whatever the filter.
        if (allActive.isEmpty()) {
            host.addFull(emptyRoomsCard(context))
            return
        }
        val visible = when (activeFilter) {
            FILTER_LIVE -> allActive.filter { it.optStringSafe("status") == "live" }
            // UPCOMING keeps every active status except live. For statuses live, upcoming and
            // room_published, ALL shows 3, LIVE shows 1 and UPCOMING shows 2.
            FILTER_UPCOMING -> allActive.filter { it.optStringSafe("status") != "live" }
            else -> allActive
        }
        // There are active matches, but none match the chip, so a hint replaces the cards.
        if (visible.isEmpty()) {
            host.addFull(bzText(
                context,
                message = "No ${activeFilter.lowercase()} rooms right now — switch the filter to see all of your registrations.",
                sizeSp = 11.5f,
                color = BzColor.TEXT_MUTED,
                gravity = Gravity.CENTER
            ).apply { setPadding(context.bzDp(10), context.bzDp(26), context.bzDp(10), context.bzDp(26)) })
            return
        }
        // roomCard returns null only when the context is gone. Each pair holds the card and, if it
        // has one, its countdown entry.
        val cards = visible.mapNotNull { roomCard(it) }
        countdownViews = cards.mapNotNull { it.second }
        cards.forEach { host.addFull(it.first, top = 12) }
        // roomCard sets each card's tag to its match id, so the focused card is found by tag. The
        // scroll is posted so that it runs after layout, when the positions are valid.
        focusedMatchId?.let { id ->
            cards.firstOrNull { pair -> pair.first.tag == id }?.first?.let { focusedCard ->
                scrollHost?.post {
                    // The card's top is measured inside the list host, so the host's own offset is
                    // added. A host at 300 px and a card at 520 px give a scroll to 820 px.
                    scrollHost?.smoothScrollTo(0, host.top + focusedCard.top)
                    focusedMatchId = null
                }
            }
        }
        // The ticker starts only when at least one card has a countdown.
        if (countdownViews.isNotEmpty()) countdownHandler.post(countdownTicker)
        // The footer appears only for two or more cards, for example "Showing 2 of 3
        // registrations" under UPCOMING.
        if (visible.size > 1) {
            host.addFull(bzText(
                context,
                message = "Showing ${visible.size} of ${allActive.size} registrations",
                sizeSp = 10f,
                color = BzColor.TEXT_DIM,
                gravity = Gravity.CENTER
            ).apply { setPadding(0, context.bzDp(14), 0, 0) })
        }
    }

    /**
     * Ids of zero or less are ignored. Switching to ALL keeps the target card from being filtered
     * out, and the redrawn chips show that switch before the forced load.
     */
    fun openMatchRoom(matchId: Int) {
        if (matchId <= 0) return
        focusedMatchId = matchId
        activeFilter = FILTER_ALL
        context?.let { renderFilters(it) }
        load(force = true)
    }

    /**
     * Built with a zero-padding card. The browse button switches MainActivity to the nav_home tab.
     */
    private fun emptyRoomsCard(context: Context): LinearLayout =
        bzCard(context, padding = 0, radius = 22, fill = BzColor.SURFACE, strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.18f)).apply {
            addView(bzColumn(context, gap = 22).apply {
                gravity = Gravity.CENTER
                addView(FrameLayout(context).apply {
                    layoutParams = LinearLayout.LayoutParams(context.bzDp(72), context.bzDp(72))
                    background = context.bzRounded(BzColor.alpha(BzColor.PRIMARY, 0.08f), 36, BzColor.alpha(BzColor.PRIMARY, 0.28f))
                    addView(bzIcon(context, R.drawable.ic_plays, 30, BzColor.alpha(BzColor.PRIMARY, 0.80f)).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            context.bzDp(34), context.bzDp(34), Gravity.CENTER
                        )
                    })
                })
                addView(bzText(
                    context,
                    "You Are Not In Any Active Matches",
                    sizeSp = 17f,
                    color = BzColor.TEXT,
                    bold = true,
                    gravity = Gravity.CENTER
                ).apply { setPadding(0, context.bzDp(18), 0, 0) })
                addView(bzText(
                    context,
                    "Join an upcoming tournament to see room credentials, squad slots, and live match updates here.",
                    sizeSp = 12.5f,
                    color = BzColor.TEXT_MUTED,
                    gravity = Gravity.CENTER
                ).apply { setPadding(context.bzDp(4), context.bzDp(8), context.bzDp(4), 0) })
                addView(
                    bzPrimaryButton(context, "BROWSE TOURNAMENTS") {
                        (activity as? MainActivity)?.openTab(R.id.nav_home)
                    }.apply {
                        layoutParams = LinearLayout.LayoutParams(context.bzDp(232), context.bzDp(48)).apply {
                            topMargin = context.bzDp(20)
                        }
                    }
                )
            })
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = context.bzDp(14)
            }
        }

    /**
     * Returns the card together with its countdown entry, or null if the fragment has no context.
     * The accent, badge text and credentials-badge colour are chosen from the status first and
     * from room_unlocked second. For example, room_published with room_unlocked true gives the
     * SECONDARY accent and "ROOMS OUT", while live gives the DANGER accent but a PRIMARY status
     * colour.
     */
    private fun roomCard(match: JSONObject): Pair<LinearLayout, Pair<TextView, Pair<Long, String>>?>? {
        val context = context ?: return null
        val unlocked = match.optBoolean("room_unlocked")
        val status = match.optStringSafe("status", "upcoming")
        val completed = status == "finished" || status == "reviewing"
        val accent = when {
            status == "live" -> BzColor.DANGER
            completed -> BzColor.TEXT_MUTED
            unlocked -> BzColor.SECONDARY
            else -> BzColor.PRIMARY
        }
        val statusText = when {
            status == "live" -> "LIVE NOW"
            completed -> "COMPLETED"
            unlocked -> "ROOMS OUT"
            else -> "UPCOMING"
        }
        val statusColor = when {
            status == "live" -> BzColor.PRIMARY
            unlocked -> BzColor.SECONDARY
            else -> BzColor.WARNING
        }
        val card = bzCard(context, padding = 10, radius = 20, fill = BzColor.SURFACE, strokeColor = BzColor.alpha(BzColor.TEXT_MUTED, 0.20f)).apply {
            // renderMatches reads this tag to find the card for focusedMatchId.
            tag = match.optInt("id")
            background = context.bzGradient(
                intArrayOf(BzColor.SURFACE_ALT, BzColor.SURFACE, BzColor.BG),
                radiusDp = 20,
                strokeColor = BzColor.alpha(BzColor.TEXT_MUTED, 0.20f)
            )
            isClickable = true
            isFocusable = true
            // Opens the detail screen for this match's id. The click captures the JSON object from
            // the time of render.
            setOnClickListener { startActivity(MatchDetailActivity.intent(context, match.optInt("id"))) }
        }
        val body = bzColumn(context, gap = 13).apply {
            background = context.bzGradient(intArrayOf(BzColor.SURFACE, BzColor.SURFACE_ALT), radiusDp = 16, strokeColor = BzColor.alpha(accent, 0.18f))
        }
        card.addView(body)
        body.addView(bzRow(context).apply {
            addView(context.pulsingStatusBadge(statusText, accent))
            addView(
                bzText(context, "${match.optStringSafe("map_name", "Bermuda")} · ${match.optStringSafe("game_type", "Match")}", sizeSp = 9.5f, color = BzColor.TEXT_MUTED, bold = true, gravity = Gravity.END, maxLines = 1),
                weightParams()
            )
        })
        body.addView(bzText(context, "MATCH #${match.optInt("id")}", sizeSp = 9f, color = BzColor.TEXT_MUTED, bold = true).apply {
            letterSpacing = 0.12f
            setPadding(0, context.bzDp(8), 0, 0)
        })
        body.addView(bzText(context, match.optStringSafe("title", "Tournament"), sizeSp = 16f, color = BzColor.TEXT, bold = true, maxLines = 2).apply {
            setPadding(0, context.bzDp(5), 0, 0)
        })
        body.addView(bzRow(context).apply {
            setPadding(0, context.bzDp(8), 0, 0)
            addView(bzIcon(context, R.drawable.ic_clock, 13, BzColor.TEXT_MUTED))
            addView(
                bzText(context, " ${formatMatchSchedule(match.optStringSafe("scheduled_at"))}", sizeSp = 10.5f, color = BzColor.TEXT_MUTED, maxLines = 1).apply {
                    setPadding(context.bzDp(2), 0, 0, 0)
                },
                weightParams()
            )
            // When slot numbers are shown, the number is padded to two digits, so slot 3 reads
            // "SLOT #03" and a missing value reads "SLOT #00".
            if (!match.optBoolean("hide_slot_numbers")) {
                addView(bzChip(context, "SLOT #${String.format(Locale.US, "%02d", match.optInt("my_slot_number"))}", BzColor.PRIMARY))
            }
        })

        // A non-positive time means the value could not be used. formatMatchSchedule treats that
        // case as "Schedule TBD", and here it, like a completed match, leaves out the countdown
        // section.
        val startAt = parseServerTime(match.optStringSafe("scheduled_at"))
        var countdown: Pair<TextView, Pair<Long, String>>? = null
        if (startAt > 0 && !completed) {
            body.addView(bzText(context, "COUNTDOWN", sizeSp = 9f, color = BzColor.TEXT_MUTED, bold = true).apply {
                letterSpacing = 0.12f
                setPadding(0, context.bzDp(12), 0, context.bzDp(6))
            })
            val timerRow = bzRow(context).apply {
                setPadding(context.bzDp(12), context.bzDp(11), context.bzDp(12), context.bzDp(11))
                background = context.bzGradient(
                    intArrayOf(0xFF1565C0.toInt(), 0xFF1976D2.toInt(), 0xFF1E88E5.toInt()),
                    radiusDp = 12,
                    strokeColor = BzColor.alpha(BzColor.INFO, 0.42f)
                )
            }
            timerRow.addView(bzIcon(context, R.drawable.ic_clock, 15, BzColor.TEXT))
            // The first text uses the ticker's rule, so the label is correct before the first
            // tick.
            val countdownLabel = bzText(
                context,
                if (status == "live" || startAt <= System.currentTimeMillis()) "LIVE NOW" else countdownText(startAt),
                sizeSp = 15f,
                color = BzColor.TEXT,
                bold = true,
                gravity = Gravity.END
            )
            timerRow.addView(countdownLabel)
            body.addView(timerRow)
            // The stored status is the one at render time. A later status change reaches the
            // ticker only after the cards are rebuilt.
            countdown = countdownLabel to (startAt to status)
        }

        val room = bzColumn(context, gap = 12).apply {
            background = context.bzRounded(BzColor.SURFACE, 13, BzColor.alpha(BzColor.TEXT_MUTED, 0.12f))
        }
        room.addView(bzRow(context).apply {
            addView(bzText(context, "ROOM CREDENTIALS", sizeSp = 12f, color = BzColor.TEXT, bold = true).apply { letterSpacing = 0.04f }, weightParams())
            // Each card's refresh forces a load. The button is registered so that load and its
            // callback can switch every card's spinner together.
            val refresh = bzRefreshButton(context) {
                load(force = true)
            }.also {
                it.view.background = null
                roomRefreshButtons.add(it)
            }
            addView(refresh.view)
            addView(bzText(context, if (status == "live") "Live" else if (unlocked) "Unlocked" else "Pending", sizeSp = 9f, color = statusColor, bold = true).apply {
                setPadding(context.bzDp(8), context.bzDp(4), context.bzDp(8), context.bzDp(4))
                background = context.bzRounded(BzColor.alpha(statusColor, 0.12f), 7, BzColor.alpha(statusColor, 0.35f))
            })
        })
        // Locked credentials use the WARNING colour whatever the match accent is.
        val credentialAccent = if (unlocked) accent else BzColor.WARNING
        room.addFull(credentialTile("ROOM ID", match.optStringSafe("room_id"), unlocked, password = false, credentialAccent), top = 8)
        room.addFull(credentialTile("PASSWORD", match.optStringSafe("room_password"), unlocked, password = true, credentialAccent), top = 8)
        val serverRegion = match.optStringSafe("server_region")
        // The server region row appears only for unlocked rooms with a non-blank region.
        if (unlocked && serverRegion.isNotBlank()) {
            room.addView(
                bzInfoRow(context, "Server Region", serverRegion, BzColor.TEXT, true),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = context.bzDp(6) }
            )
        }
        body.addFull(room, top = 12)

        // The slot list sits in a ScrollView with a fixed height of 256 dp, so long squads scroll
        // inside the card. Dividers go between rows, not after the last one.
        val slots = match.optJSONArray("registered_slots")
        if (slots != null && slots.length() > 0) {
            body.addView(bzText(
                context,
                if (match.optBoolean("hide_slot_numbers")) "REGISTERED PLAYERS · ${slots.length()}" else "SQUAD SLOTS · ${slots.length()} REGISTERED",
                sizeSp = 9.5f,
                color = BzColor.TEXT_MUTED,
                bold = true
            ).apply {
                letterSpacing = 0.12f
                setPadding(0, context.bzDp(14), 0, context.bzDp(7))
            })
            val slotList = bzColumn(context)
            for (index in 0 until slots.length()) {
                val slot = slots.optJSONObject(index) ?: continue
                slotList.addView(slotRow(slot, match.optBoolean("hide_slot_numbers")))
                if (index < slots.length() - 1) slotList.addView(bzDivider(context))
            }
            body.addView(ScrollView(context).apply {
                isFillViewport = false
                clipToPadding = false
                overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                background = context.bzRounded(BzColor.SURFACE, radiusDp = 10, strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.20f))
                addView(slotList, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.bzDp(256)))
        }

        // Only an unlocked room gets the enabled gradient button. Otherwise the text names the
        // status with its first letter capitalised, for example live becomes "MATCH STATUS: Live".
        body.addView(
            bzText(
                context,
                message = when {
                    unlocked -> "JOIN FREE FIRE ROOM"
                    status == "upcoming" -> "ROOM NOT PUBLISHED YET"
                    else -> "MATCH STATUS: ${status.replaceFirstChar { it.uppercase() }}"
                },
                sizeSp = 12.5f,
                color = if (unlocked) BzColor.ON_PRIMARY else BzColor.TEXT_MUTED,
                bold = true,
                gravity = Gravity.CENTER,
                maxLines = 1
            ).apply {
                letterSpacing = 0.06f
                background = if (unlocked) {
                    context.bzGradient(intArrayOf(0xFF1EE6A6.toInt(), 0xFF8EEA52.toInt()), radiusDp = 12)
                } else {
                    context.bzRounded(BzColor.alpha(BzColor.TEXT_MUTED, 0.10f), 12, BzColor.alpha(BzColor.TEXT_MUTED, 0.25f))
                }
                setPadding(context.bzDp(12), context.bzDp(13), context.bzDp(12), context.bzDp(13))
                // isEnabled only changes the look. The listener below checks unlocked again before
                // acting.
                isEnabled = unlocked
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    if (!unlocked) return@setOnClickListener
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("freefiremobile://room")))
                    } catch (_: ActivityNotFoundException) {
                        Toast.makeText(context, "Free Fire is not installed.", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = context.bzDp(12) }
        )
        return card to countdown
    }

    /**
     * A pill holding a dot and a label. The dot fades its alpha from 1 to 0.3 and back every 1.5
     * seconds, repeating without end, for every accent except TEXT_MUTED, which stays still.
     */
    private fun Context.pulsingStatusBadge(label: String, accent: Int): LinearLayout =
        bzRow(this).apply {
            setPadding(bzDp(10), bzDp(6), bzDp(10), bzDp(6))
            background = bzRounded(BzColor.alpha(BzColor.BG, 0.80f), 100, BzColor.alpha(accent, 0.30f))
            val dot = View(this@pulsingStatusBadge).apply {
                background = bzRounded(accent, 100)
                layoutParams = LinearLayout.LayoutParams(bzDp(8), bzDp(8))
            }
            if (accent != BzColor.TEXT_MUTED) {
                ObjectAnimator.ofFloat(dot, View.ALPHA, 1f, 0.30f, 1f).apply {
                    duration = 1_500
                    repeatCount = ObjectAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    start()
                }
            }
            addView(dot)
            addView(bzText(this@pulsingStatusBadge, label, sizeSp = 9f, color = accent, bold = true, maxLines = 1).apply {
                letterSpacing = 0.12f
                setPadding(bzDp(6), 0, 0, 0)
            })
        }

    /**
     * One row holding a label, a value and actions. Locked: a room id shows "🔒 Locked" and a
     * password shows dots. Unlocked with a blank value: "Awaiting admin publish…". Unlocked with a
     * value: the room id is shown and the password stays masked until the eye is tapped.
     */
    private fun credentialTile(
        label: String,
        value: String?,
        unlocked: Boolean,
        password: Boolean,
        accent: Int
    ): LinearLayout {
        val context = requireContext()
        // Each tile has its own reveal state captured by its click listener. A rebuild creates a
        // new tile, so the password is masked again.
        var visible = false
        return bzRow(context).apply {
            setPadding(context.bzDp(12), context.bzDp(11), context.bzDp(10), context.bzDp(11))
            background = context.bzRounded(BzColor.BG, 10, BzColor.alpha(accent, if (unlocked) 0.20f else 0.12f))
            val text = bzColumn(context)
            text.addView(bzText(context, label, sizeSp = 8.5f, color = BzColor.TEXT_MUTED, bold = true).apply { letterSpacing = 0.10f })
            val masked = "••••••••"
            val display = when {
                !unlocked && !password -> "🔒 Locked"
                !unlocked -> masked
                value.isNullOrBlank() -> "Awaiting admin publish…"
                password -> masked
                else -> value
            }
            val valueView = bzText(
                context,
                display,
                sizeSp = if (password) 16f else 14f,
                color = when {
                    !unlocked -> BzColor.WARNING
                    value.isNullOrBlank() -> BzColor.TEXT_DIM
                    else -> BzColor.TEXT
                },
                bold = true,
                maxLines = 1
            ).apply {
                letterSpacing = 0.06f
                setPadding(0, context.bzDp(4), 0, 0)
            }
            text.addView(valueView)
            addView(text, weightParams())

            val actions = bzRow(context)
            // Reveal and copy appear only when there is an unlocked, non-blank value. COPY puts
            // the real value on the clipboard even while the password is masked.
            if (unlocked && !value.isNullOrBlank()) {
                if (password) {
                    val revealToggle = bzIcon(context, R.drawable.ic_eye, 17, BzColor.TEXT_MUTED).apply {
                        background = context.bzRounded(BzColor.SURFACE, radiusDp = 8)
                        setPadding(context.bzDp(7), context.bzDp(7), context.bzDp(7), context.bzDp(7))
                        isClickable = true
                        isFocusable = true
                        setOnClickListener {
                            visible = !visible
                            valueView.text = if (visible) value else masked
                            setImageResource(if (visible) R.drawable.ic_eye_off else R.drawable.ic_eye)
                        }
                    }
                    actions.addView(revealToggle, LinearLayout.LayoutParams(context.bzDp(36), context.bzDp(36)))
                }
                actions.addView(
                    bzText(context, "COPY", sizeSp = 9f, color = BzColor.ON_PRIMARY, bold = true, gravity = Gravity.CENTER, maxLines = 1).apply {
                        setPadding(context.bzDp(10), context.bzDp(7), context.bzDp(10), context.bzDp(7))
                        background = context.bzRounded(BzColor.PRIMARY, 7)
                        isClickable = true
                        isFocusable = true
                        setOnClickListener {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
                            Toast.makeText(context, "$label copied.", Toast.LENGTH_SHORT).show()
                        }
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, context.bzDp(36)).apply {
                        // The gap is added only when the eye toggle sits before the copy button.
                        if (password) marginStart = context.bzDp(6)
                    }
                )
            } else {
                // Otherwise a lock icon is shown, dim when the room is unlocked but the value is
                // blank, and WARNING-coloured when the room is locked.
                actions.addView(
                    bzIcon(context, R.drawable.ic_lock, 15, if (unlocked) BzColor.TEXT_DIM else BzColor.WARNING),
                    LinearLayout.LayoutParams(context.bzDp(20), context.bzDp(20))
                )
            }
            addView(actions, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = context.bzDp(8)
            })
        }
    }

    /**
     * The player's own row gets a tinted background, an inverted slot badge and a YOU chip. When
     * slot numbers are hidden, the badge is left out and only the name remains.
     */
    private fun slotRow(player: JSONObject, hideSlotNumber: Boolean): LinearLayout {
        val context = requireContext()
        val mine = player.optBoolean("is_mine")
        return bzRow(context).apply {
            setPadding(context.bzDp(10), context.bzDp(8), context.bzDp(10), context.bzDp(8))
            if (mine) background = context.bzRounded(BzColor.alpha(BzColor.PRIMARY, 0.08f), 9)
            if (!hideSlotNumber) {
                addView(bzText(
                    context,
                    String.format(Locale.US, "%02d", player.optInt("slot_number")),
                    sizeSp = 10.5f,
                    color = if (mine) BzColor.ON_PRIMARY else BzColor.PRIMARY,
                    bold = true,
                    gravity = Gravity.CENTER,
                    maxLines = 1
                ).apply {
                    background = context.bzRounded(if (mine) BzColor.PRIMARY else BzColor.SURFACE_ALT, 6)
                    setPadding(context.bzDp(8), context.bzDp(4), context.bzDp(8), context.bzDp(4))
                })
            }
            addView(
                bzText(context, player.optStringSafe("game_name", "Player"), sizeSp = 11.5f, color = BzColor.TEXT, bold = true, maxLines = 1).apply {
                    setPadding(context.bzDp(10), 0, 0, 0)
                },
                weightParams()
            )
            if (mine) addView(bzChip(context, "YOU", BzColor.PRIMARY))
        }
    }

    /**
     * A new formatter is built on each call and uses the device's default time zone with US month
     * names, so a valid time reads like "Mar 5, 7:30 PM".
     */
    private fun formatMatchSchedule(raw: String): String {
        val time = parseServerTime(raw)
        if (time <= 0) return "Schedule TBD"
        return SimpleDateFormat("MMM d, h:mm a", Locale.US).format(Date(time))
    }
}
