/*
 * Builds the home tab from a page with a header, a heading carrying an open-count chip and a list
 * host, then fills the list from mobile_matches.php. load() sends the request, and its callback
 * stores the result in latestMatches, saves the site logo, passes popups to MainActivity and hands
 * the array to renderMatches(). renderMatches() keeps only open matches and builds one card per
 * match, collecting each card's countdown label. A main-looper Runnable rewrites those labels
 * every second. It is started after rendering and on resume, and removed on pause and when the
 * view is destroyed. The view references are nulled in onDestroyView, so every callback and helper
 * checks them before touching views.
 */
package com.torralix.app.ui.main

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torralix.app.R
import com.torralix.app.ui.account.NotificationsActivity
import com.torralix.app.ui.account.SupportActivity
import com.torralix.app.ui.common.BzApi
import com.torralix.app.ui.common.BzBranding
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.addFull
import com.torralix.app.ui.common.bzChip
import com.torralix.app.ui.common.bzColumn
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzEmptyState
import com.torralix.app.ui.common.bzGradient
import com.torralix.app.ui.common.bzHeading
import com.torralix.app.ui.common.bzIcon
import com.torralix.app.ui.common.bzMainHeader
import com.torralix.app.ui.common.bzPrimaryButton
import com.torralix.app.ui.common.bzRounded
import com.torralix.app.ui.common.bzRow
import com.torralix.app.ui.common.bzSkeletonList
import com.torralix.app.ui.common.bzStatusChip
import com.torralix.app.ui.common.bzTabPage
import com.torralix.app.ui.common.bzText
import com.torralix.app.ui.common.countdownText
import com.torralix.app.ui.common.fillFragmentContainer
import com.torralix.app.ui.common.formatCoins
import com.torralix.app.ui.common.isMatchJoinable
import com.torralix.app.ui.common.optDoubleSafe
import com.torralix.app.ui.common.optStringSafe
import com.torralix.app.ui.common.parseServerTime
import com.torralix.app.ui.common.weightParams
import com.torralix.app.ui.match.MatchDetailActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * The home tab: the tournaments open to browse and join. Like the other tabs it reloads when the
 * view is created, on resume and whenever it is shown again, with isLoading folding overlapping
 * requests into one. The same reply carries the home popups and the site logo.
 */
class HomeFragment : Fragment() {
    private companion object {
        /** The browse list also returns finished and cancelled matches; only these are shown. */
        val OPEN_STATUSES = setOf("upcoming", "registering", "room_published", "live")
    }

    /**
     * These four hold views of the current view hierarchy and are nulled in onDestroyView, so a
     * late network reply finds null and stops instead of touching detached views.
     */
    private var headerHost: LinearLayout? = null
    private var refreshHost: SwipeRefreshLayout? = null
    private var listHost: LinearLayout? = null
    private var openCountChip: TextView? = null
    /**
     * Survives onDestroyView, so a recreated view shows the last list at once instead of a
     * skeleton.
     */
    private var latestMatches: JSONArray? = null
    /**
     * The callback clears this before its isAdded check, so a reply that arrives after the view is
     * gone still lets the next load() run.
     */
    private var isLoading = false
    /** Each countdown label with its match start in epoch millis and the status it was built with. */
    private var countdownViews: List<Pair<TextView, Pair<Long, String>>> = emptyList()
    /**
     * Bound to the main looper, so the ticker runs on the UI thread where the labels may be
     * changed.
     */
    private val countdownHandler = Handler(Looper.getMainLooper())
    /**
     * The ticker reschedules itself only while countdownViews is non-empty, so renderMatches or
     * onDestroyView emptying the list ends the loop after at most one more run.
     */
    private val countdownTicker = object : Runnable {
        override fun run() {
            countdownViews.forEach { (label, meta) -> label.text = startText(meta.first, meta.second) }
            if (countdownViews.isNotEmpty()) countdownHandler.postDelayed(this, 1_000)
        }
    }

    /**
     * Typed with a nullable parameter so the one stored instance fits both observeUser and
     * removeUserObserver, which removes by identity.
     */
    private val userObserver: (JSONObject?) -> Unit = {
        context?.let { renderHeader(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // The page's refresh layout, header and content containers are kept or filled below, and
        // its root is returned as the fragment's view.
        val page = bzTabPage(context, 12, 8)
        refreshHost = page.refresh
        // The spinner that pull-to-refresh shows is cleared in load()'s callback, including when
        // this pull joins a request already in flight.
        page.refresh.setOnRefreshListener { load() }

        headerHost = page.header
        // Draws the header once now; userObserver redraws it while the fragment is resumed.
        renderHeader(context)

        // Starts at "0 OPEN"; renderMatches rewrites it with the open count or resets it on
        // failure.
        openCountChip = bzChip(context, "0 OPEN", BzColor.PRIMARY)
        page.content.addFull(
            bzHeading(
                context,
                "BROWSE TOURNAMENTS",
                "Open tournaments",
                "Join a match here; its room details appear under Plays before it starts.",
                openCountChip
            ),
            4
        )

        listHost = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        page.content.addFull(listHost!!, 6)
        // With a cached list, the cards from the last reply appear at once and load() refreshes
        // them in place.
        val cached = latestMatches
        if (cached != null) {
            renderMatches(listHost!!, cached)
        } else {
            listHost?.addFull(bzSkeletonList(context, 3))
        }
        load()
        return page.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.fillFragmentContainer()
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.observeUser(userObserver)
        // A hidden home tab is not reloaded on resume, so its popups never appear over another tab.
        if (!isHidden) load()
        // Restarts the ticker that onPause removed, so countdowns resume from the current time
        // rather than stale text.
        if (countdownViews.isNotEmpty()) countdownHandler.post(countdownTicker)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Tabs switched by hide and show are not resumed again, so showing one reloads it.
        if (!hidden) load()
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainActivity)?.removeUserObserver(userObserver)
        countdownHandler.removeCallbacks(countdownTicker)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        countdownHandler.removeCallbacks(countdownTicker)
        // Drops the labels so the ticker holds no views from the destroyed hierarchy;
        // latestMatches is kept for the next view.
        countdownViews = emptyList()
        headerHost = null
        refreshHost = null
        listHost = null
        openCountChip = null
    }

    private fun load() {
        // Without a context or list host no request is sent; a load that overlaps one in flight is
        // dropped here.
        val context = context ?: return
        val host = listHost ?: return
        if (isLoading) return
        isLoading = true
        // Cached cards stay on screen while reloading; the skeleton only fills an empty list.
        if (latestMatches == null) {
            host.removeAllViews()
            // Clearing the id removes the loaded marker while the skeleton is shown.
            host.id = View.NO_ID
            host.addFull(bzSkeletonList(context, 3))
        }
        BzApi.get(context, "mobile_matches.php") { data, error, code ->
            isLoading = false
            refreshHost?.isRefreshing = false
            // Runs after the loading flags are reset, so a detached fragment still leaves
            // isLoading false.
            if (!isAdded) return@get
            val safeContext = this@HomeFragment.context ?: return@get
            if (BzApi.handleAuthError(safeContext, code)) return@get
            // matches is null unless the reply has "ok" true and a "matches" array; null leads to
            // the error state below.
            val matches = data?.takeIf { it.optBoolean("ok") }?.optJSONArray("matches")
            if (data != null && matches != null) {
                // An empty or blank logo URL leaves the saved logo unchanged.
                data.optStringSafe("site_logo_url").takeIf { it.isNotBlank() }
                    ?.let { BzBranding.saveLogoUrl(safeContext, it) }
                data.optJSONArray("popups")?.let { (activity as? MainActivity)?.showHomePopupsOnce(it) }
            }
            // A failure clears the cache, so the error state with its retry replaces stale cards.
            latestMatches = matches
            val safeHost = listHost ?: return@get
            // The error text is the transport error first, else a non-blank backend "error" field,
            // else null, which makes renderMatches show its default connection message.
            renderMatches(safeHost, matches, error ?: data?.optStringSafe("error")?.takeIf { it.isNotBlank() })
        }
    }

    private fun renderHeader(context: Context) {
        // Rebuilds the header from scratch; when MainActivity has no user yet, null is passed and
        // its later updates arrive through userObserver.
        val host = headerHost ?: return
        val main = activity as? MainActivity
        host.removeAllViews()
        host.addView(
            bzMainHeader(
                context,
                main?.user,
                { startActivity(SupportActivity.intent(context)) },
                { startActivity(NotificationsActivity.intent(context)) },
                { main?.openTab(R.id.nav_me) }
            )
        )
    }

    private fun renderMatches(host: LinearLayout, matches: JSONArray?, error: String? = null) {
        val context = context ?: return
        host.removeAllViews()
        // The ticker is stopped and the label list emptied before the old cards are removed, so it
        // never writes into discarded labels.
        countdownViews = emptyList()
        countdownHandler.removeCallbacks(countdownTicker)
        if (matches == null) {
            host.id = View.NO_ID
            openCountChip?.text = "0 OPEN"
            host.addFull(
                bzEmptyState(
                    context,
                    "Could not load tournaments",
                    error ?: "Please check your connection and try again.",
                    R.drawable.ic_warning,
                    "TRY AGAIN"
                ) { load() }
            )
            return
        }
        // Tests look for this id to know the list has arrived, empty or not.
        host.id = R.id.bz_matches_loaded
        // A missing status defaults to "upcoming" and counts as open; for statuses live, finished
        // and none, the chip reads "2 OPEN".
        val open = (0 until matches.length())
            .mapNotNull { matches.optJSONObject(it) }
            .filter { it.optStringSafe("status", "upcoming") in OPEN_STATUSES }
        openCountChip?.text = "${open.size} OPEN"
        if (open.isEmpty()) {
            host.addFull(
                bzEmptyState(
                    context,
                    "No open tournaments",
                    "New tournaments are announced here. Pull down to check again.",
                    R.drawable.ic_trophy,
                    "REFRESH"
                ) { load() }
            )
            return
        }
        val countdowns = mutableListOf<Pair<TextView, Pair<Long, String>>>()
        // matchCard appends each countdown label it builds to this shared list, which then
        // replaces countdownViews.
        open.forEach { match -> host.addFull(matchCard(context, match, countdowns), 12) }
        countdownViews = countdowns
        if (countdowns.isNotEmpty()) countdownHandler.post(countdownTicker)
    }

    private fun matchCard(
        context: Context,
        match: JSONObject,
        countdowns: MutableList<Pair<TextView, Pair<Long, String>>>
    ): LinearLayout {
        // optInt gives 0 when "id" is absent, and that 0 is what the tag and both detail intents
        // carry.
        val id = match.optInt("id")
        val status = match.optStringSafe("status", "upcoming")
        val card = bzColumn(context, 16).apply {
            tag = id
            background = context.bzGradient(
                intArrayOf(BzColor.SURFACE_ALT, BzColor.SURFACE, BzColor.BG),
                18,
                strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.18f)
            )
            isClickable = true
            isFocusable = true
            // Tapping anywhere on the card opens the detail screen; the JOIN button below opens it
            // with openJoin set.
            setOnClickListener { startActivity(MatchDetailActivity.intent(context, id)) }
        }
        card.addView(bzRow(context).apply {
            addView(bzStatusChip(context, status))
            addView(
                bzText(
                    context,
                    "${match.optStringSafe("map_name", "Bermuda")} · ${match.optStringSafe("game_type", "Match")}",
                    9.5f, BzColor.TEXT_MUTED, true, Gravity.END, 1
                ),
                weightParams()
            )
        })
        card.addView(bzText(context, match.optStringSafe("title", "Tournament"), 16f, BzColor.TEXT, true, Gravity.START, 2).apply {
            setPadding(0, context.bzDp(10), 0, 0)
        })

        // A missing or unparseable time builds no countdown row.
        val startAt = parseServerTime(match.optStringSafe("scheduled_at"))
        // A live match gets the row even without a parseable time, since startText shows LIVE NOW
        // for it whatever startAt is.
        if (startAt > 0 || status == "live") {
            val label = bzText(context, startText(startAt, status), 13f, BzColor.TEXT, true, Gravity.START, 1)
            card.addFull(bzRow(context).apply {
                setPadding(context.bzDp(10), context.bzDp(8), context.bzDp(10), context.bzDp(8))
                background = context.bzRounded(BzColor.alpha(BzColor.INFO, 0.10f), 10, BzColor.alpha(BzColor.INFO, 0.35f))
                addView(bzIcon(context, R.drawable.ic_clock, 14, BzColor.INFO))
                addView(label.apply { setPadding(context.bzDp(8), 0, 0, 0) }, weightParams())
            }, 10)
            // The status is fixed when the card is built, so a match turning live on the server
            // changes its label only after the next load.
            countdowns.add(label to (startAt to status))
        }

        val fee = match.optDoubleSafe("entry_fee")
        val total = match.optInt("slots_total")
        card.addFull(bzRow(context).apply {
            // Either is_free or a fee of 0 or less shows FREE, so a fee of 0.0 reads FREE and 25.0
            // goes through formatCoins.
            addView(stat(context, "ENTRY FEE", if (match.optBoolean("is_free") || fee <= 0.0) "FREE" else formatCoins(fee), BzColor.PRIMARY), weightParams())
            addView(stat(context, "PRIZE POOL", formatCoins(match.optDoubleSafe("prize_pool")), BzColor.GOLD), weightParams())
            // With 7 filled of 16 the value reads "7/16"; a total of 0 or less reads "7/—".
            addView(stat(context, "SLOTS", "${match.optInt("slots_filled")}/${if (total > 0) total.toString() else "—"}", BzColor.SECONDARY), weightParams())
        }, 12)

        // Only matches that isMatchJoinable accepts get a JOIN button; the others can still be
        // opened by tapping the card.
        if (isMatchJoinable(match)) {
            card.addFull(bzPrimaryButton(context, "JOIN") {
                startActivity(MatchDetailActivity.intent(context, id, openJoin = true))
            }, 12)
        }
        return card
    }

    /**
     * A small muted label over a coloured value, each cut to one line, used for the three
     * equal-width stats in a row.
     */
    private fun stat(context: Context, label: String, value: String, color: Int): LinearLayout =
        bzColumn(context).apply {
            addView(bzText(context, label, 8.5f, BzColor.TEXT_MUTED, true, Gravity.START, 1).apply { letterSpacing = 0.10f })
            addView(bzText(context, value, 13.5f, color, true, Gravity.START, 1).apply {
                setPadding(0, context.bzDp(3), 0, 0)
            })
        }

    /** A live match, or one whose start has passed, reads LIVE NOW instead of a countdown. */
    private fun startText(startAt: Long, status: String): String =
        if (status == "live" || startAt <= System.currentTimeMillis()) "LIVE NOW" else "Starts in ${countdownText(startAt)}"
}
