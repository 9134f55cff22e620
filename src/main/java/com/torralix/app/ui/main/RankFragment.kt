/*
 * Builds a leaderboard screen with two tabs from JSON fetched with BzApi.get: a ranked player list
 * with a three-place podium, and a personal summary of the latest match result and match history.
 * Views are rebuilt imperatively into a few host layouts, so each render method clears its host
 * and adds fresh children. Fetched data and tab state live in fields that survive view
 * destruction, so a recreated view shows cached content at once and then refreshes. The list and
 * summary use the same endpoint with separate loading flags; pull-to-refresh reloads whichever tab
 * is showing. The header re-renders through a user observer registered only while the fragment is
 * resumed.
 */
package com.torralix.app.ui.main

import android.content.Context
import android.os.Bundle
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
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.addFull
import com.torralix.app.ui.common.bzAvatar
import com.torralix.app.ui.common.bzCard
import com.torralix.app.ui.common.bzChip
import com.torralix.app.ui.common.bzColumn
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzEmptyState
import com.torralix.app.ui.common.bzGradient
import com.torralix.app.ui.common.bzIcon
import com.torralix.app.ui.common.bzMainHeader
import com.torralix.app.ui.common.bzPrimaryButton
import com.torralix.app.ui.common.bzRounded
import com.torralix.app.ui.common.bzRow
import com.torralix.app.ui.common.bzSkeletonList
import com.torralix.app.ui.common.bzTabPage
import com.torralix.app.ui.common.bzText
import com.torralix.app.ui.common.compactNumber
import com.torralix.app.ui.common.fillFragmentContainer
import com.torralix.app.ui.common.formatCoins
import com.torralix.app.ui.common.formatDate
import com.torralix.app.ui.common.formatDateTime
import com.torralix.app.ui.common.optDoubleSafe
import com.torralix.app.ui.common.optStringSafe
import com.torralix.app.ui.common.bzCenterLoading
import com.torralix.app.ui.common.weightParams
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Every render method reads the host fields, which are null whenever no view exists, so a callback
 * that arrives after onDestroyView finds nothing to draw into and stops.
 */
class RankFragment : Fragment() {

    private var headerHost: LinearLayout? = null
    private var refreshHost: SwipeRefreshLayout? = null
    private var heroHost: LinearLayout? = null
    private var tabsHost: LinearLayout? = null
    private var listHost: LinearLayout? = null
    private var summaryHost: LinearLayout? = null
    /**
     * The last leaderboard array the server returned, or null after a failed or malformed
     * response; it is kept across view recreation so onCreateView can draw it without waiting.
     */
    private var latestList: JSONArray? = null
    /**
     * The summary data is filled only by a successful loadSummary response; it is read in
     * renderSummary and never cleared, so older data stays shown if a later refresh fails.
     */
    private var latestResult: JSONObject? = null
    private var latestHistory: JSONArray? = null
    private var latestHistoryTotals: JSONObject? = null
    /**
     * One guard per request type stops overlapping requests; a second call while a request is in
     * flight returns without queuing anything.
     */
    private var isLoading = false
    private var isSummaryLoading = false
    private var showingSummary = false
    /**
     * Set true after the first successful summary response and never reset, so later non-forced
     * loadSummary calls return at once.
     */
    private var summaryLoaded = false
    /**
     * Fingerprint of the last rendered leaderboard, built by signatureOf; null when the last
     * response had no list, so the next real list always differs.
     */
    private var dataSignature: String? = null

    private var rankTab: TextView? = null
    private var summaryTab: TextView? = null

    /**
     * Re-renders only the header when the activity reports a user change; nothing is drawn while
     * the fragment is detached because context is null then.
     */
    private val userObserver: (JSONObject?) -> Unit = {
        context?.let { renderHeader(it) }
    }

    /**
     * Builds the page skeleton once per view: header, hero, tab bar, then the list and summary
     * hosts stacked, with only one of the two visible according to showingSummary. Cached data is
     * drawn first, and a non-forced load follows so unchanged server data leaves the new views in
     * place.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val page = bzTabPage(context, 12, 8)
        val content = page.content

        refreshHost = page.refresh
        // Pull-to-refresh forces a reload of only the visible tab; both request callbacks clear
        // the spinner whether they succeed or not.
        page.refresh.setOnRefreshListener {
            if (showingSummary) loadSummary(force = true) else load(force = true)
        }

        headerHost = page.header
        renderHeader(context)

        heroHost = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        content.addFull(heroHost!!, 10)
        renderHero(context)

        tabsHost = createTabs(context)
        content.addFull(tabsHost!!, 12)

        listHost = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            visibility = if (showingSummary) View.GONE else View.VISIBLE
        }
        content.addFull(listHost!!, 8)

        summaryHost = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            visibility = if (showingSummary) View.VISIBLE else View.GONE
        }
        content.addFull(summaryHost!!, 8)

        // A cached list is drawn immediately; otherwise three skeleton rows hold the space until
        // load responds.
        latestList?.let { renderList(listHost!!, it) }
            ?: listHost?.addFull(bzSkeletonList(context, 3))
        renderSummary()
        // A summary tab reopened before any summary arrived asks for it again.
        if (showingSummary) loadSummary()
        updateTabStyles()
        // The load call after the cached render compares signatures, so a recreated view with
        // unchanged data is not rebuilt a second time.
        load(force = false)

        return page.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.fillFragmentContainer()
    }

    /**
     * The observer is attached here and removed in onPause, so header updates only arrive while
     * the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.observeUser(userObserver)
        // A hidden fragment skips the request; onHiddenChanged makes it when the fragment is
        // shown, since showing and hiding a fragment does not call onResume again.
        if (!isHidden) load(force = false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) load(force = false)
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainActivity)?.removeUserObserver(userObserver)
    }

    /**
     * Only view references are dropped; the fetched data, signature and tab selection stay in
     * fields so the next onCreateView can restore them.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        headerHost = null
        refreshHost = null
        heroHost = null
        tabsHost = null
        listHost = null
        summaryHost = null
        rankTab = null
        summaryTab = null
    }

    /**
     * Fetches the leaderboard and renders it into the list host. With force false, a response
     * whose signature matches dataSignature only updates latestList and leaves the views alone;
     * force true always rebuilds, which pull-to-refresh and the retry button rely on.
     */
    private fun load(force: Boolean = false) {
        val requestContext = context ?: return
        val host = listHost ?: return
        // The check must come after the context and host guards but before the flag is set, so an
        // early return never leaves isLoading stuck at true.
        if (isLoading) return
        isLoading = true
        // The skeleton appears only when nothing was loaded before, so a refresh keeps the
        // existing rows visible until the response arrives.
        if (latestList == null) {
            host.removeAllViews()
            host.addFull(bzSkeletonList(requestContext, 3))
        }
        BzApi.get(
            requestContext,
            "mobile_account.php",
            mapOf("section" to "leaderboard")
        ) { data, error, code ->
            isLoading = false
            // The loading flag and spinner are reset before the isAdded check, so a response that
            // lands after the fragment left the screen still allows future loads.
            refreshHost?.isRefreshing = false
            if (!isAdded) return@get
            val currentContext = context ?: return@get
            // When handleAuthError returns true, the response is left unrendered.
            if (BzApi.handleAuthError(currentContext, code)) return@get
            val currentHost = listHost ?: return@get
            // A list counts only when the response has ok set to true and a leaderboard array;
            // anything else becomes null, which renderList shows as the unavailable state with the
            // error text.
            val list = data?.takeIf { it.optBoolean("ok") }?.optJSONArray("leaderboard")
            // Unchanged data: keep the current views instead of re-rendering.
            if (!force && list != null && signatureOf(list) == dataSignature) {
                latestList = list
                return@get
            }
            // The signature is recorded before rendering, so the next unforced load with the same
            // data stops at the comparison above.
            dataSignature = list?.let { signatureOf(it) }
            latestList = list
            renderList(currentHost, list, error)
        }
    }

    /**
     * Fetches the personal summary with include_summary set to 1. Unless force is true it runs at
     * most until one response succeeds; forced calls come from pull-to-refresh and the retry
     * button.
     */
    private fun loadSummary(force: Boolean = false) {
        val requestContext = context ?: return
        if (isSummaryLoading || (summaryLoaded && !force)) return
        isSummaryLoading = true
        // On the first attempt the loading placeholder is drawn; isSummaryLoading is already true,
        // so renderSummary picks its loading branch. A forced refresh after a success draws
        // nothing here and keeps the old summary on screen until the response.
        if (!summaryLoaded) renderSummary()
        BzApi.get(
            requestContext,
            "mobile_account.php",
            mapOf("section" to "leaderboard", "include_summary" to "1")
        ) { data, error, code ->
            isSummaryLoading = false
            refreshHost?.isRefreshing = false
            if (!isAdded) return@get
            val currentContext = context ?: return@get
            if (BzApi.handleAuthError(currentContext, code)) return@get
            // Success is judged by the summary_loaded flag, not ok; each of the three fields may
            // still be absent, which leaves that field null.
            if (data != null && data.optBoolean("summary_loaded")) {
                latestResult = data.optJSONObject("latest_result")
                latestHistory = data.optJSONArray("match_history")
                latestHistoryTotals = data.optJSONObject("history_totals")
                summaryLoaded = true
                renderSummary()
            } else {
                // The message falls back from the transport error to the server's error field to a
                // fixed text; with summaryLoaded still true from an earlier success, renderSummary
                // shows the error card only when latestList is null.
                renderSummary(error ?: data?.optStringSafe("error") ?: "Unable to load your summary.")
            }
        }
    }

    /**
     * Joins five fields of each entry into one string, entries separated by ';' and fields by ':';
     * for example two entries give two ';'-terminated segments in list order. Changes to any other
     * field, or non-object entries, do not alter the signature, so such changes alone do not
     * re-render.
     */
    private fun signatureOf(list: JSONArray): String = buildString {
        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: continue
            append(item.optStringSafe("game_name")).append(':')
            append(item.optInt("total_kills")).append(':')
            append(item.optDoubleSafe("total_earnings")).append(':')
            append(item.optStringSafe("avatar_url")).append(':')
            append(item.optBoolean("is_self")).append(';')
        }
    }

    /**
     * Rebuilds the header from the activity's current user; outside a MainActivity the user is
     * null and the profile action does nothing.
     */
    private fun renderHeader(context: Context) {
        val host = headerHost ?: return
        val main = activity as? MainActivity
        val user = main?.user
        host.removeAllViews()
        host.addView(
            bzMainHeader(
                context,
                user,
                { startActivity(SupportActivity.intent(context)) },
                { startActivity(NotificationsActivity.intent(context)) },
                { main?.openTab(R.id.nav_me) }
            )
        )
    }

    /**
     * Draws a fixed banner with no server data: a text column taking the remaining width and a
     * trophy badge sized to its content on the other side.
     */
    private fun renderHero(context: Context) {
        val host = heroHost ?: return
        host.removeAllViews()
        host.addView(
            bzCard(context, 0, 16, BzColor.SURFACE_ALT, strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.24f)).apply {
                // This gradient replaces the background bzCard set, and repeats the same stroke so
                // the border stays.
                background = context.bzGradient(
                    intArrayOf(BzColor.SURFACE_ALT, BzColor.SURFACE, BzColor.BG),
                    16,
                    strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.24f)
                )
                addView(
                    bzRow(context, false).apply {
                        setPadding(context.bzDp(15), context.bzDp(16), context.bzDp(13), context.bzDp(16))
                        // Copy
                        addView(
                            bzColumn(context).apply {
                                addView(
                                    bzText(context, "THE ARENA'S ELITE", 9f, BzColor.INFO, true).apply {
                                        letterSpacing = 0.12f
                                    }
                                )
                                addView(
                                    bzText(context, "Champions are made here.", 19f, BzColor.TEXT, true, maxLines = 2).apply {
                                        setPadding(0, context.bzDp(5), 0, 0)
                                    }
                                )
                                addView(
                                    bzText(context, "Every kill counts. Every win moves you up.", 11f, BzColor.TEXT_MUTED, maxLines = 2).apply {
                                        setPadding(0, context.bzDp(5), 0, 0)
                                    }
                                )
                            }, weightParams()
                        )
                        // Badge
                        addView(
                            bzColumn(context).apply {
                                gravity = Gravity.CENTER
                                setPadding(context.bzDp(10), context.bzDp(9), context.bzDp(10), context.bzDp(9))
                                background = context.bzRounded(BzColor.alpha(BzColor.PRIMARY, 0.07f), 13, BzColor.alpha(BzColor.PRIMARY, 0.24f))
                                addView(
                                    bzIcon(context, R.drawable.ic_trophy, 22, BzColor.PRIMARY),
                                    LinearLayout.LayoutParams(context.bzDp(22), context.bzDp(22))
                                )
                                addView(
                                    bzText(context, "SEASON 4", 8f, BzColor.PRIMARY, true, Gravity.CENTER).apply {
                                        setPadding(0, context.bzDp(4), 0, 0)
                                    }
                                )
                                addView(
                                    bzText(context, "FINAL STANDINGS", 7f, BzColor.TEXT_MUTED, true, Gravity.CENTER).apply {
                                        setPadding(0, context.bzDp(2), 0, 0)
                                    }
                                )
                            },
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                marginStart = context.bzDp(8)
                            }
                        )
                    }
                )
            }
        )
    }

    /**
     * Creates the two-segment tab bar and stores both tab views in fields; their colours are
     * applied afterwards by updateTabStyles.
     */
    private fun createTabs(context: Context): LinearLayout = bzRow(context).apply {
        setPadding(context.bzDp(4), context.bzDp(4), context.bzDp(4), context.bzDp(4))
        background = context.bzRounded(BzColor.SURFACE, 12)
        rankTab = bzText(context, "RANK", 11f, BzColor.TEXT, true, Gravity.CENTER).apply {
            isClickable = true
            isFocusable = true
            setOnClickListener { showSummary(false) }
        }
        summaryTab = bzText(context, "SUMMARY", 11f, BzColor.TEXT_MUTED, true, Gravity.CENTER).apply {
            isClickable = true
            isFocusable = true
            setOnClickListener { showSummary(true) }
        }
        addView(rankTab, weightParams(height = context.bzDp(38)))
        addView(summaryTab, weightParams(height = context.bzDp(38)))
    }

    /**
     * Switches visibility between the two hosts and restyles the tabs. Showing the summary calls
     * loadSummary, which returns at once after a first success, while returning to the rank tab
     * does not reload the list.
     */
    private fun showSummary(show: Boolean) {
        showingSummary = show
        listHost?.visibility = if (show) View.GONE else View.VISIBLE
        summaryHost?.visibility = if (show) View.VISIBLE else View.GONE
        updateTabStyles()
        if (show) loadSummary()
    }

    /**
     * The selected tab gets a primary background with ON_PRIMARY text, the other a surface
     * background with muted text; both depend only on showingSummary.
     */
    private fun updateTabStyles() {
        val context = context ?: return
        rankTab?.background = context.bzRounded(if (showingSummary) BzColor.SURFACE else BzColor.PRIMARY, 9)
        rankTab?.setTextColor(if (showingSummary) BzColor.TEXT_MUTED else BzColor.ON_PRIMARY)
        summaryTab?.background = context.bzRounded(if (showingSummary) BzColor.PRIMARY else BzColor.SURFACE, 9)
        summaryTab?.setTextColor(if (showingSummary) BzColor.ON_PRIMARY else BzColor.TEXT_MUTED)
    }

    /**
     * Draws one of three states: unavailable with a retry when list is null, the empty card when
     * no entry is a JSON object, or the header, podium, rankings header and remaining rows.
     */
    private fun renderList(host: LinearLayout, list: JSONArray?, error: String? = null) {
        val context = context ?: return
        host.removeAllViews()
        if (list == null) {
            host.addFull(
                bzEmptyState(
                    context,
                    "Leaderboard unavailable",
                    error ?: "Please check your connection and try again.",
                    R.drawable.ic_warning,
                    "TRY AGAIN"
                ) { load(force = true) }
            )
            return
        }
        // Non-object entries are dropped before ranking, so displayed ranks come from positions in
        // this filtered list, not in the raw array.
        val items = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
        if (items.isEmpty()) {
            host.addFull(emptyBoardCard(context))
            return
        }

        host.addFull(
            bzRow(context).apply {
                setPadding(context.bzDp(1), context.bzDp(4), context.bzDp(1), context.bzDp(2))
                addView(
                    bzText(context, "TOP PLAYERS", 14f, BzColor.TEXT, true).apply {
                        letterSpacing = 0.08f
                    },
                    weightParams()
                )
                addView(bzChip(context, "S4 FINAL", BzColor.PRIMARY))
            }
        )

        // getOrNull lets the podium take fewer than three players; a missing place is simply not
        // drawn.
        host.addFull(podium(context, items.getOrNull(0), items.getOrNull(1), items.getOrNull(2)), 8)

        host.addFull(
            bzRow(context).apply {
                setPadding(context.bzDp(1), context.bzDp(18), context.bzDp(1), context.bzDp(8))
                addView(
                    bzText(context, "GLOBAL RANKINGS", 13f, BzColor.TEXT, true).apply {
                        letterSpacing = 0.08f
                    },
                    weightParams()
                )
                addView(bzText(context, "TOP 100", 10f, BzColor.TEXT_MUTED, true))
            }
        )

        // The first three are on the podium unless there are fewer than three entries.
        for (index in (if (items.size >= 3) 3 else 0) until items.size) {
            // Ranks are index + 1, so with five entries the rows are 4 and 5; with two entries,
            // both appear on the podium and again as rows 1 and 2.
            host.addFull(rankRow(context, items[index], index + 1), 8)
        }
    }

    /**
     * Chooses what the summary host shows from summaryLoaded, isSummaryLoading and the error.
     * Before a first success it shows only a spinner, an error card with a retry, or nothing;
     * after it, the latest result card or an empty state, always followed by the history card.
     */
    private fun renderSummary(error: String? = null) {
        val context = context ?: return
        val host = summaryHost ?: return
        host.removeAllViews()
        // When the summary has never loaded, no request is running and no error was given, the
        // host stays empty.
        if (!summaryLoaded) {
            when {
                isSummaryLoading -> host.addFull(bzCenterLoading(context, "Loading your leaderboard summary…"))
                error != null -> host.addFull(
                    bzEmptyState(
                        context,
                        "Summary unavailable",
                        error,
                        R.drawable.ic_warning,
                        "TRY AGAIN"
                    ) { loadSummary(force = true) }
                )
            }
            return
        }
        if (error != null && latestList == null) {
            host.addFull(
                bzEmptyState(
                    context,
                    "Summary unavailable",
                    error,
                    R.drawable.ic_warning,
                    "TRY AGAIN"
                ) { loadSummary(force = true) }
            )
            return
        }
        // A successful response without a latest result still counts as loaded and shows the
        // no-results state instead of the metric tiles.
        val result = latestResult
        if (result == null) {
            host.addFull(
                bzEmptyState(
                    context,
                    "No Match Results Yet",
                    "Play a match and finish it, then submit your scorecard for admin verification.",
                    R.drawable.ic_trophy
                )
            )
        } else {
            host.addFull(latestResultCard(context, result))
            // Seconds are split into minutes and seconds for the SURVIVED tile; 125 gives "02:05",
            // and 3725 gives "62:05" because minutes are not folded into hours.
            val survivalSec = result.optInt("survival_time_sec")
            host.addFull(
                bzRow(context, false).apply {
                    addView(
                        summaryMetric(
                            context,
                            "KILLS",
                            compactNumber(result.optInt("kill_count")),
                            BzColor.PRIMARY
                        ),
                        weightParams().apply { marginEnd = context.bzDp(4) }
                    )
                    addView(
                        summaryMetric(
                            context,
                            "SURVIVED",
                            String.format(Locale.US, "%02d:%02d", survivalSec / 60, survivalSec % 60),
                            BzColor.SECONDARY
                        ),
                        weightParams().apply { marginStart = context.bzDp(4) }
                    )
                },
                8
            )
            host.addFull(
                bzRow(context, false).apply {
                    addView(
                        summaryMetric(
                            context,
                            "DAMAGE",
                            compactNumber(result.optInt("damage_dealt")),
                            BzColor.TEXT
                        ),
                        weightParams().apply { marginEnd = context.bzDp(4) }
                    )
                    // Points are always shown with one decimal, using US locale so the separator
                    // is a dot; 12.345 becomes "12.3".
                    addView(
                        summaryMetric(
                            context,
                            "POINTS",
                            String.format(Locale.US, "%.1f", result.optDoubleSafe("total_points")),
                            BzColor.INFO
                        ),
                        weightParams().apply { marginStart = context.bzDp(4) }
                    )
                },
                8
            )
        }

        // The history card always appears once loaded; its count falls back to 0 when the totals
        // object or its matches field is absent.
        host.addFull(
            bzCard(context, 12, 16, BzColor.SURFACE, strokeColor = BzColor.alpha(BzColor.TEXT_MUTED, 0.18f)).apply {
                addView(
                    bzRow(context).apply {
                        addView(
                            bzIcon(context, R.drawable.ic_clock, 20, BzColor.PRIMARY)
                        )
                        addView(
                            bzText(context, "My Match History", 14f, BzColor.TEXT, true),
                            weightParams()
                        )
                        addView(bzText(context, "${latestHistoryTotals?.optInt("matches") ?: 0} played", 9.5f, BzColor.TEXT_MUTED, true))
                    }
                )
                // The totals tiles and per-match rows appear only when the totals report more than
                // zero matches; the history array is not consulted for this choice.
                if ((latestHistoryTotals?.optInt("matches") ?: 0) > 0) {
                    addView(
                        bzRow(context, false).apply {
                            setPadding(0, context.bzDp(12), 0, context.bzDp(6))
                            addView(
                                summaryMetric(context, "MATCHES", (latestHistoryTotals?.optInt("matches") ?: 0).toString(), BzColor.TEXT),
                                weightParams().apply { marginEnd = context.bzDp(4) }
                            )
                            addView(
                                summaryMetric(context, "WINS", (latestHistoryTotals?.optInt("wins") ?: 0).toString(), BzColor.PRIMARY),
                                weightParams().apply { marginStart = context.bzDp(4) }
                            )
                        }
                    )
                    addView(
                        bzRow(context, false).apply {
                            addView(
                                summaryMetric(
                                    context,
                                    "KILLS",
                                    compactNumber(latestHistoryTotals?.optInt("kills") ?: 0),
                                    BzColor.SECONDARY
                                ),
                                weightParams().apply { marginEnd = context.bzDp(4) }
                            )
                            addView(
                                summaryMetric(context, "WON", formatCoins(latestHistoryTotals?.optDoubleSafe("prize") ?: 0.0), BzColor.PRIMARY),
                                weightParams().apply { marginStart = context.bzDp(4) }
                            )
                        }
                    )
                    // Each object in the history becomes one row in server order; non-object
                    // entries are skipped.
                    latestHistory?.let { history ->
                        for (index in 0 until history.length()) {
                            val item = history.optJSONObject(index) ?: continue
                            addView(
                                historyRow(
                                    context,
                                    item
                                ),
                                LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                ).apply { topMargin = context.bzDp(6) }
                            )
                        }
                    }
                } else {
                    addView(
                        bzText(
                            context,
                            "Once your match results are verified, they will appear here with credited prizes.",
                            11f,
                            BzColor.TEXT_MUTED
                        ).apply { setPadding(0, context.bzDp(12), 0, 0) }
                    )
                }
            },
            12
        )
    }

    /**
     * Builds the card for the latest result: status chip and map, then title, placing and prize,
     * then submission and verification times.
     */
    private fun latestResultCard(context: Context, result: JSONObject): LinearLayout =
        bzCard(context, 12, 16, BzColor.SURFACE, strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.24f)).apply {
            // The status is upper-cased so case differences in the server value do not matter, and
            // a blank status is shown as PENDING. APPROVED is primary, REJECTED is danger, and
            // every other value, PENDING included, is warning.
            val status = result.optStringSafe("review_status").uppercase()
                .ifBlank { "PENDING" }
            val statusColor = when (status) {
                "APPROVED" -> BzColor.PRIMARY
                "REJECTED" -> BzColor.DANGER
                else -> BzColor.WARNING
            }
            addView(
                bzRow(context).apply {
                    addView(
                        bzChip(context, status, statusColor),
                        weightParams()
                    )
                    addView(
                        bzText(
                            context,
                            result.optStringSafe("map_name").ifBlank {
                                // When map_name is blank, the tournament_map field is shown
                                // instead, with the given literal passed to optStringSafe
                                // alongside it.
                                result.optStringSafe("tournament_map", "Bermuda")
                            },
                            10.5f,
                            BzColor.PRIMARY,
                            true,
                            Gravity.END
                        )
                    )
                }
            )
            addView(
                bzRow(context).apply {
                    setPadding(0, context.bzDp(12), 0, context.bzDp(10))
                }.apply {
                    addView(
                        bzColumn(context).apply {
                            addView(
                                bzText(
                                    context,
                                    result.optStringSafe("tournament_title").ifBlank {
                                        "Match #${result.optInt("match_id")}"
                                    },
                                    10f,
                                    BzColor.TEXT_MUTED,
                                    maxLines = 1
                                )
                            )
                            // A positive rank gets an ordinal suffix, and first place also a
                            // winner tag: 1 becomes "#1st Winner 🥇" and 22 becomes "#22nd"; zero
                            // or a missing rank shows a dash.
                            val rank = result.optInt("rank_position").takeIf { it > 0 }
                                ?.let { "#$it${it.ordinalSuffix()}${if (it == 1) " Winner 🥇" else ""}" }
                                ?: "—"
                            addView(
                                bzText(context, rank, 17f, BzColor.TEXT, true).apply {
                                    setPadding(0, context.bzDp(3), 0, 0)
                                }
                            )
                        },
                        weightParams()
                    )
                    addView(
                        bzColumn(context).apply {
                            gravity = Gravity.END
                            addView(bzText(context, "PRIZE", 9f, BzColor.TEXT_MUTED, gravity = Gravity.END))
                            addView(
                                bzText(
                                    context,
                                    formatCoins(result.optDoubleSafe("prize_amount")),
                                    16f,
                                    BzColor.PRIMARY,
                                    true,
                                    Gravity.END
                                ).apply {
                                    setPadding(0, context.bzDp(3), 0, 0)
                                }
                            )
                        }
                    )
                }
            )
            // The time line is drawn only when created_at is present; the verified part is added
            // only when the status is APPROVED and verified_at is present.
            val submitted = result.optStringSafe("created_at")
            if (submitted.isNotBlank()) {
                val verified = result.optStringSafe("verified_at")
                addView(
                    bzText(
                        context,
                        "Submitted: ${formatDateTime(submitted)}" +
                            if (verified.isNotBlank() && status == "APPROVED") " · Verified: ${formatDateTime(verified)}" else "",
                        9f,
                        BzColor.TEXT_MUTED
                    )
                )
            }
        }

    /**
     * A labelled tile; the accent colours the value text and, at low alpha, the tile border, so
     * each metric's colour appears twice.
     */
    private fun summaryMetric(context: Context, label: String, value: String, accent: Int): LinearLayout =
        bzColumn(context).apply {
            setPadding(context.bzDp(11), context.bzDp(11), context.bzDp(11), context.bzDp(11))
            background = context.bzRounded(
                BzColor.SURFACE_ALT,
                12,
                BzColor.alpha(accent, 0.18f)
            )
            addView(
                bzText(context, label, 9.5f, BzColor.TEXT_MUTED, true).apply {
                    letterSpacing = 0.08f
                }
            )
            addView(
                bzText(context, value, 18f, accent, true).apply {
                    setPadding(0, context.bzDp(5), 0, 0)
                }
            )
        }

    /**
     * One compact history row: title and map on the left, then rank, kills and prize, and a date
     * line when a timestamp exists.
     */
    private fun historyRow(context: Context, item: JSONObject): LinearLayout = bzColumn(context).apply {
        setPadding(context.bzDp(8), context.bzDp(8), context.bzDp(8), context.bzDp(8))
        background = context.bzRounded(BzColor.SURFACE_ALT, 10)
        addView(
            bzRow(context).apply {
                addView(
                    bzColumn(context).apply {
                        addView(
                            bzText(
                                context,
                                item.optStringSafe("tournament_title").ifBlank {
                                    "Match #${item.optInt("match_id")}"
                                },
                                10.5f,
                                BzColor.TEXT,
                                true,
                                maxLines = 1
                            )
                        )
                        addView(
                            bzText(
                                context,
                                item.optStringSafe("map_name").ifBlank {
                                    item.optStringSafe("tournament_map", "Bermuda")
                                },
                                9f,
                                BzColor.TEXT_MUTED,
                                maxLines = 1
                            ).apply { setPadding(0, context.bzDp(3), 0, 0) }
                        )
                    },
                    weightParams()
                )
                // A rank of 0 or below shows a dash; ranks 1 to 3 get a medal and their place
                // colour, and higher ranks use the muted colour.
                val rank = item.optInt("rank_position")
                val medal = when (rank) {
                    1 -> " 🥇"
                    2 -> " 🥈"
                    3 -> " 🥉"
                    else -> ""
                }
                addView(
                    bzText(
                        context,
                        if (rank > 0) "#$rank$medal" else "—",
                        10f,
                        rankColor(rank),
                        true,
                        Gravity.CENTER
                    )
                )
                addView(
                    bzText(context, "${item.optInt("kill_count")} K", 10f, BzColor.TEXT, true, Gravity.CENTER).apply {
                        setPadding(context.bzDp(8), 0, context.bzDp(4), 0)
                    }
                )
                // A prize of zero or less shows a dash instead of a formatted zero.
                addView(
                    bzText(
                        context,
                        item.optDoubleSafe("prize_amount").let { if (it > 0) formatCoins(it) else "—" },
                        10f,
                        BzColor.PRIMARY,
                        true,
                        Gravity.END
                    )
                )
            }
        )
        // The verification time is preferred; the scheduled time is used only when verified_at is
        // blank, and the date line is left out when both are blank.
        val timestamp = item.optStringSafe("verified_at").ifBlank { item.optStringSafe("scheduled_at") }
        if (timestamp.isNotBlank()) {
            addView(
                bzText(context, formatDate(timestamp), 8.5f, BzColor.TEXT_MUTED).apply {
                    setPadding(0, context.bzDp(5), 0, 0)
                }
            )
        }
    }

    /**
     * Returns the English ordinal suffix: the 11 to 13 check runs first on the last two digits, so
     * 11, 12, 112 get "th", while 21 gets "st", 102 "nd" and 23 "rd".
     */
    private fun Int.ordinalSuffix(): String = when {
        this % 100 in 11..13 -> "th"
        this % 10 == 1 -> "st"
        this % 10 == 2 -> "nd"
        this % 10 == 3 -> "rd"
        else -> "th"
    }

    /**
     * Shown when the leaderboard holds no object entries; its button switches the host activity to
     * the home tab when that activity is a MainActivity.
     */
    private fun emptyBoardCard(context: Context): LinearLayout =
        bzCard(context, 0, 22, BzColor.SURFACE, strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.18f)).apply {
            addView(
                bzColumn(context, 24).apply {
                    gravity = Gravity.CENTER
                    addView(
                        bzIcon(context, R.drawable.ic_leaderboard, 44, BzColor.PRIMARY).apply {
                            background = context.bzRounded(BzColor.alpha(BzColor.PRIMARY, 0.08f), 16, BzColor.alpha(BzColor.PRIMARY, 0.24f))
                            setPadding(context.bzDp(14), context.bzDp(14), context.bzDp(14), context.bzDp(14))
                        }
                    )
                    addView(bzText(context, "No Champions Yet", 18f, BzColor.TEXT, true, Gravity.CENTER).apply {
                        setPadding(0, context.bzDp(16), 0, 0)
                    })
                    addView(bzText(context, "Registered players will appear here once tournaments start. Be the first to claim the top spot!", 12.5f, BzColor.TEXT_MUTED, gravity = Gravity.CENTER).apply {
                        setPadding(context.bzDp(6), context.bzDp(8), context.bzDp(6), 0)
                    })
                    addView(
                        bzPrimaryButton(context, "BROWSE TOURNAMENTS") {
                            (activity as? MainActivity)?.openTab(R.id.nav_home)
                        }.apply {
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                context.bzDp(46)
                            ).apply { topMargin = context.bzDp(18) }
                        }
                    )
                }
            )
        }

    /**
     * Children are added in second, first, third order so the champion sits in the middle; bottom
     * gravity lines the cards' bottoms up while their different minimum heights make the middle
     * one tallest.
     */
    private fun podium(context: Context, first: JSONObject?, second: JSONObject?, third: JSONObject?): LinearLayout =
        bzRow(context, false).apply {
            gravity = Gravity.BOTTOM
            if (second != null) addView(
                podiumCard(context, second, 2),
                weightParams().apply { marginEnd = context.bzDp(5) }
            )
            if (first != null) addView(
                podiumCard(context, first, 1),
                weightParams().apply { marginStart = context.bzDp(5); marginEnd = context.bzDp(5) }
            )
            if (third != null) addView(
                podiumCard(context, third, 3),
                weightParams().apply { marginStart = context.bzDp(5) }
            )
        }

    /**
     * Styles a podium card by place: minimum heights of 194, 176 and 168 dp for places 1, 2 and 3,
     * with place 1 also getting a trophy, a stronger border, higher elevation and a 54 dp avatar
     * instead of 46.
     */
    private fun podiumCard(context: Context, item: JSONObject, rank: Int): LinearLayout {
        val accent = rankColor(rank)
        // Any rank other than 1 or 2 gets the third-place height and title, and rankColor gives
        // muted text for any rank above 3.
        val height = when (rank) { 1 -> 194; 2 -> 176; else -> 168 }
        val title = when (rank) { 1 -> "CHAMPION"; 2 -> "RUNNER-UP"; else -> "THIRD PLACE" }
        return bzCard(context, 10, 16, BzColor.SURFACE, strokeColor = BzColor.alpha(accent, 0.60f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            minimumHeight = context.bzDp(height)
            // The gradient replaces the background bzCard set, so the border alpha passed here
            // (0.90 for first, 0.62 otherwise) is what is drawn.
            background = context.bzGradient(
                intArrayOf(BzColor.alpha(accent, 0.16f), BzColor.SURFACE_ALT, BzColor.SURFACE),
                16,
                strokeColor = BzColor.alpha(accent, if (rank == 1) 0.90f else 0.62f)
            )
            elevation = context.bzDp(if (rank == 1) 8 else 3).toFloat()
            if (rank == 1) {
                addView(
                    bzIcon(context, R.drawable.ic_trophy, 23, accent),
                    LinearLayout.LayoutParams(context.bzDp(23), context.bzDp(23)).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                        bottomMargin = context.bzDp(5)
                    }
                )
            }
            addView(
                bzText(context, title, 8.5f, accent, true, Gravity.CENTER).apply {
                    letterSpacing = 0.12f
                    setPadding(0, context.bzDp(1), 0, context.bzDp(6))
                }
            )
            addView(bzAvatar(context, item.optStringSafe("avatar_url"), if (rank == 1) 54 else 46, accent))
            addView(
                bzText(
                    context,
                    item.optStringSafe("game_name").ifBlank { "IGN not set" },
                    11.5f,
                    BzColor.TEXT,
                    true,
                    Gravity.CENTER,
                    2
                ).apply { setPadding(0, context.bzDp(7), 0, 0) }
            )
            addView(
                bzText(context, "${compactNumber(item.optInt("total_kills"))} KILLS", 9.5f, accent, true, Gravity.CENTER, 1).apply {
                    setPadding(0, context.bzDp(5), 0, 0)
                }
            )
            addView(
                bzText(
                    context,
                    formatCoins(item.optDoubleSafe("total_earnings")),
                    9.5f,
                    BzColor.TEXT,
                    true,
                    Gravity.CENTER,
                    1
                ).apply { setPadding(0, context.bzDp(3), 0, 0) }
            )
        }
    }

    /**
     * A rank row for positions after the podium; an entry marked is_self gets a primary border,
     * primary avatar ring, primary name colour and a YOU tag.
     */
    private fun rankRow(context: Context, item: JSONObject, rank: Int): LinearLayout {
        val self = item.optBoolean("is_self")
        val accent = rankColor(rank)
        return bzColumn(context).apply {
            setPadding(context.bzDp(10), context.bzDp(10), context.bzDp(10), context.bzDp(10))
            background = if (self) {
                context.bzRounded(BzColor.SURFACE, 13, BzColor.alpha(BzColor.PRIMARY, 0.50f))
            } else {
                context.bzRounded(BzColor.SURFACE, 13)
            }
            addView(
                bzRow(context).apply {
                    // Ranks are zero-padded to two digits, so 4 shows as "04" while 100 stays
                    // "100", inside a fixed 24 dp wide slot.
                    addView(
                        bzText(context, rank.toString().padStart(2, '0'), 13f, BzColor.TEXT_MUTED, true, Gravity.CENTER),
                        LinearLayout.LayoutParams(context.bzDp(24), context.bzDp(30)).apply { marginEnd = context.bzDp(6) }
                    )
                    addView(bzAvatar(context, item.optStringSafe("avatar_url"), 36, if (self) BzColor.PRIMARY else accent))
                    addView(
                        bzColumn(context).apply {
                            setPadding(context.bzDp(9), 0, context.bzDp(6), 0)
                            addView(
                                bzText(
                                    context,
                                    item.optStringSafe("game_name").ifBlank { "IGN not set" } + if (self) "  ·  YOU" else "",
                                    12.5f,
                                    if (self) BzColor.PRIMARY else BzColor.TEXT,
                                    true,
                                    maxLines = 1
                                )
                            )
                        },
                        weightParams()
                    )
                    addView(
                        bzColumn(context).apply {
                            gravity = Gravity.END
                            addView(
                                bzText(
                                    context,
                                    "${compactNumber(item.optInt("total_kills"))} Kills",
                                    11.5f,
                                    BzColor.PRIMARY,
                                    true,
                                    Gravity.END,
                                    1
                                )
                            )
                            addView(
                                bzText(
                                    context,
                                    "${formatCoins(item.optDoubleSafe("total_earnings"))} Won",
                                    9f,
                                    BzColor.TEXT_MUTED,
                                    maxLines = 1,
                                    gravity = Gravity.END
                                ).apply { setPadding(0, context.bzDp(3), 0, 0) }
                            )
                        }
                    )
                }
            )
        }
    }

    /**
     * Maps the top three places to gold, silver and bronze; every other value, including zero and
     * negatives, falls back to the muted text colour.
     */
    private fun rankColor(rank: Int): Int = when (rank) {
        1 -> BzColor.GOLD
        2 -> BzColor.SILVER
        3 -> BzColor.BRONZE
        else -> BzColor.TEXT_MUTED
    }
}
