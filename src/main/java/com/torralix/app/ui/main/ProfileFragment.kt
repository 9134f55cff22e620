/*
 * Builds the profile tab. The settings, legal and session menus are built once in onCreateView,
 * and a header container above them is rebuilt each time player data arrives. Data reaches
 * renderHeader from two places: loadProfile, which fetches the account profile and stores it in
 * profile, and userObserver, which stores the user that MainActivity pushes into observerUser. The
 * observer is registered in onResume and removed in onPause, and the view-holder fields are
 * cleared in onDestroyView so that late callbacks find null hosts and stop. Logging out runs a
 * chain of calls: fetch the push token, unregister it if one exists, post the logout, then end the
 * session.
 */
package com.torralix.app.ui.main

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torralix.app.R
import com.torralix.app.ui.account.DeleteAccountActivity
import com.torralix.app.ui.account.NotificationsActivity
import com.torralix.app.ui.account.ProfileEditActivity
import com.torralix.app.ui.account.ReferralActivity
import com.torralix.app.ui.account.SupportActivity
import com.torralix.app.ui.common.BzApi
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.BzImages
import com.torralix.app.ui.common.BzSession
import com.torralix.app.ui.common.BzTheme
import com.torralix.app.ui.common.addFull
import com.torralix.app.ui.common.bzCard
import com.torralix.app.ui.common.bzColumn
import com.torralix.app.ui.common.bzDangerButton
import com.torralix.app.ui.common.bzEmptyState
import com.torralix.app.ui.common.bzGradient
import com.torralix.app.ui.common.bzIcon
import com.torralix.app.ui.common.bzMainHeader
import com.torralix.app.ui.common.bzMenuRow
import com.torralix.app.ui.common.bzRounded
import com.torralix.app.ui.common.bzRow
import com.torralix.app.ui.common.bzSectionTitle
import com.torralix.app.ui.common.bzTabPage
import com.torralix.app.ui.common.bzText
import com.torralix.app.ui.common.bzToast
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzCenterLoading
import com.torralix.app.ui.common.formatCoins
import com.torralix.app.ui.common.formatDate
import com.torralix.app.ui.common.optDoubleSafe
import com.torralix.app.ui.common.optStringSafe
import com.torralix.app.ui.common.setMarginStart
import com.torralix.app.ui.common.weightParams
import com.torralix.app.ui.legal.DeveloperContactActivity
import com.torralix.app.ui.legal.LegalActivity
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.util.Locale

/**
 * Renders from whichever data source is present, preferring the fetched profile. Every renderer
 * checks its host or isAdded first, so it can run after the view is gone without touching dead
 * views.
 */
class ProfileFragment : Fragment() {

    /**
     * Container that renderHeader and showProfileError clear and refill. It is null before
     * onCreateView and after onDestroyView.
     */
    private var headerHost: LinearLayout? = null
    /**
     * Host for the top bar from bzMainHeader. The bar is rebuilt on every header render so it
     * follows MainActivity.user.
     */
    private var appHeaderHost: LinearLayout? = null
    /**
     * Kept so the network callback can stop the pull-to-refresh spinner. It is nullable because
     * the response can arrive after the view is destroyed.
     */
    private var refreshHost: SwipeRefreshLayout? = null
    /**
     * Last profile object from a successful load. It takes precedence over observerUser and is
     * kept across view recreation.
     */
    private var profile: JSONObject? = null
    /**
     * Latest user pushed by MainActivity, possibly null. It is only displayed while profile is
     * still null.
     */
    private var observerUser: JSONObject? = null
    /**
     * Held as one instance so that onPause passes removeUserObserver the same object that onResume
     * registered. Each push stores the user and then re-renders the header.
     */
    private val userObserver: (JSONObject?) -> Unit = { user ->
        observerUser = user
        renderHeader()
    }

    /**
     * Builds only the static parts here. The player header stays empty until renderHeader fills
     * headerHost, and pulling to refresh just calls loadProfile again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val page = bzTabPage(context, 12, 8)
        val body = page.content
        refreshHost = page.refresh
        page.refresh.setOnRefreshListener { loadProfile() }
        appHeaderHost = page.header
        // Renders the top bar right away so it exists before any data arrives; at this point
        // MainActivity.user may still be null.
        renderAppHeader()

        // Added first so the player overview sits above the Settings & Legal section once it is
        // filled.
        headerHost = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        body.addFull(headerHost!!)
        body.addView(bzSectionTitle(context, "Settings & Legal"))
        // The Appearance row reads the mode only once, when it is built. Tapping it does not
        // update the row in place; the activity is recreated instead.
        body.addFull(bzMenuRow(context, R.drawable.ic_theme, "Appearance",
            if (BzTheme.isLightMode()) "Light mode is active" else "Dark mode is active",
            BzColor.PRIMARY, value = if (BzTheme.isLightMode()) "LIGHT" else "DARK") {
            BzTheme.toggle(context)
            // Recreating the activity makes this fragment build its views again, so the row's
            // subtitle and its LIGHT/DARK value show the toggled mode.
            requireActivity().recreate()
        }, top = 8)
        body.addFull(bzMenuRow(context, R.drawable.ic_notification, "Notifications", "Manage your alerts") {
            startActivity(NotificationsActivity.intent(requireContext()))
        }, top = 8)
        body.addFull(bzMenuRow(context, R.drawable.ic_help, "Support & Disputes", "Get help from our team", BzColor.INFO) {
            startActivity(SupportActivity.intent(requireContext()))
        }, top = 8)
        body.addFull(bzMenuRow(context, R.drawable.ic_shield, "Privacy & Terms", "Read our legal documents", BzColor.PRIMARY) {
            // The "privacy" argument selects which document LegalActivity opens.
            startActivity(LegalActivity.intent(requireContext(), "privacy"))
        }, top = 8)
        body.addFull(bzMenuRow(context, R.drawable.ic_person, "Developer Profile", "Meet the developer and get in touch",
            BzColor.PURPLE) {
            startActivity(DeveloperContactActivity.intent(requireContext()))
        }, top = 8)
        body.addView(bzSectionTitle(context, "Session"))
        // Log out and delete are the last two items on the page, in that order, with 12dp and 8dp
        // top margins.
        body.addFull(logoutButton(context), top = 12)
        body.addFull(deleteAccountCard(context), top = 8)
        return page.root
    }

    /**
     * Each return to the tab registers the observer and fetches the profile again. If the host is
     * not a MainActivity, the cast yields null, no observer is added and only fetched data is
     * shown.
     */
    override fun onResume() { super.onResume(); (activity as? MainActivity)?.observeUser(userObserver); loadProfile() }
    /**
     * Unregistering here keeps user pushes from re-rendering while the fragment is paused.
     */
    override fun onPause() { super.onPause(); (activity as? MainActivity)?.removeUserObserver(userObserver) }
    /**
     * Only view references are cleared. The profile and observerUser data survive, so a rebuilt
     * view can render them again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        refreshHost = null
        appHeaderHost = null
        headerHost = null
    }

    /**
     * GET mobile_account.php with section=profile. A usable result needs ok=true and a "profile"
     * object; a null response, ok false or a missing object all count as failure.
     */
    private fun loadProfile() {
        val context = requireContext()
        BzApi.get(context, "mobile_account.php", mapOf("section" to "profile")) { data, _, code ->
            refreshHost?.isRefreshing = false
            // The response can arrive after the fragment has been detached, and requireContext on
            // the next line would throw then.
            if (!isAdded) return@get
            // When handleAuthError returns true it has taken care of the response code, and
            // nothing here is rendered.
            if (BzApi.handleAuthError(requireContext(), code)) return@get
            val fresh = data?.takeIf { it.optBoolean("ok") }?.optJSONObject("profile")
            if (fresh == null) {
                // The error state appears only when there is nothing else to show. With earlier
                // profile or observer data, a failed refresh leaves the current header as it is.
                if (profile == null && observerUser == null) {
                    showProfileError("Your profile could not be loaded. Please try again.")
                }
                return@get
            }
            profile = fresh
            renderHeader()
        }
    }

    /**
     * Replaces the header with an empty state whose RETRY button calls loadProfile again. It does
     * nothing once the view is gone.
     */
    private fun showProfileError(message: String) {
        val host = headerHost ?: return
        host.removeAllViews()
        host.addFull(bzEmptyState(requireContext(), "Profile unavailable", message, R.drawable.ic_warning, "RETRY") { loadProfile() })
    }

    /**
     * Rebuilds the whole header from scratch on each call, both after a fetch and on each observer
     * push.
     */
    private fun renderHeader() {
        if (!isAdded) return
        // The top bar is redrawn too, so observer pushes also refresh it from MainActivity.user.
        renderAppHeader()
        val host = headerHost ?: return
        // The fetched profile wins. After a successful load, an observer push still triggers a
        // re-render, but it draws the fetched profile, not the pushed user.
        val p = profile ?: observerUser
        if (p == null) {
            // Neither source is available yet, so a loading indicator takes the header's place.
            host.removeAllViews(); host.addFull(bzCenterLoading(requireContext(), "Loading profile…")); return
        }
        host.removeAllViews()
        val context = requireContext()
        host.addView(bzSectionTitle(context, "PLAYER OVERVIEW"))
        host.addFull(headerCard(p))

        // Blank account fields show "—", while the game identity fields (UID and IGN) show "Not
        // set".
        val username = p.optStringSafe("username")
        val email = p.optStringSafe("email")
        val phone = p.optStringSafe("phone")
        val gameUid = p.optStringSafe("game_uid")
        val gameName = p.optStringSafe("game_name")
        host.addFull(profileSection(
            context,
            "Account Information",
            "Basic login & contact details",
            R.drawable.ic_person,
            BzColor.PRIMARY,
            listOf(
                "Username" to username.ifBlank { "—" },
                "Email" to email.ifBlank { "—" },
                "Phone" to phone.ifBlank { "—" },
                "Free Fire UID" to gameUid.ifBlank { "Not set" },
                "In-game name (IGN)" to gameName.ifBlank { "Not set" }
            )
        ), top = 8)

        // optInt gives 0 for a missing or non-numeric level, so 0 or less shows "—"; for example,
        // 42 shows "42".
        val level = p.optInt("game_level")
        val region = p.optStringSafe("region")
        val device = p.optStringSafe("device_type")
        val currentRank = p.optStringSafe("current_rank")
        val bestRank = p.optStringSafe("best_rank")
        host.addFull(profileSection(
            context,
            "Game Profile",
            "Your Free Fire identity & preferences",
            R.drawable.ic_gamepad,
            BzColor.INFO,
            listOf(
                "Level" to if (level > 0) "$level" else "—",
                "Region" to region.ifBlank { "—" },
                "Device" to device.ifBlank { "—" },
                "Current rank" to currentRank.ifBlank { "—" },
                "Best rank" to bestRank.ifBlank { "—" }
            )
        ), top = 8)

        // Switches to the wallet tab inside MainActivity instead of starting an activity. It does
        // nothing when the host is another activity.
        host.addFull(profileAction(
            context,
            R.drawable.ic_wallet,
            "Go to Wallet",
            BzColor.TEXT_MUTED
        ) {
            (activity as? MainActivity)?.openTab(R.id.nav_wallet)
        }, top = 8)

        host.addFull(profileAction(
            context,
            R.drawable.ic_support_agent,
            "Support Center",
            BzColor.TEXT_MUTED
        ) {
            startActivity(SupportActivity.intent(requireContext()))
        }, top = 8)

        host.addFull(profileAction(
            context,
            R.drawable.ic_edit,
            "Edit Profile",
            BzColor.PRIMARY
        ) {
            startActivity(ProfileEditActivity.intent(requireContext()))
        }, top = 8)
    }

    /**
     * Needs both the host and an attached context. The user comes from MainActivity's cached field
     * and is null when the host is another activity.
     */
    private fun renderAppHeader() {
        val host = appHeaderHost ?: return
        val context = context ?: return
        val main = activity as? MainActivity
        host.removeAllViews()
        val cachedUser = main?.user
        host.addView(bzMainHeader(
            context,
            cachedUser,
            { startActivity(SupportActivity.intent(context)) },
            { startActivity(NotificationsActivity.intent(context)) },
            { startActivity(ProfileEditActivity.intent(context)) }
        ))
    }

    /**
     * Builds the player card: a banner with the avatar, the name and status, handle and join date,
     * the UID, a referral button, stat tiles and an edit button. The gradient assigned next
     * replaces the background that bzCard set.
     */
    private fun headerCard(p: JSONObject): LinearLayout {
        val context = requireContext()
        val card = bzCard(context, 0, 22, BzColor.SURFACE, strokeColor = BzColor.alpha(BzColor.TEXT_MUTED, 0.14f))
        card.background = context.bzGradient(
            intArrayOf(BzColor.SURFACE_ALT, BzColor.SURFACE, BzColor.BG),
            22,
            strokeColor = BzColor.alpha(BzColor.INFO, 0.12f)
        )

        // The banner is 122dp tall, with an 82dp gradient strip at its top. The 80x104dp avatar is
        // anchored bottom-start, so it spans 18dp to 122dp and hangs 40dp below the strip.
        val banner = FrameLayout(context).apply {
            background = context.bzGradient(
                intArrayOf(
                    BzColor.alpha(BzColor.PRIMARY, 0.23f),
                    BzColor.alpha(BzColor.INFO, 0.14f),
                    BzColor.SURFACE
                ),
                22
            )
            // Clips the children to the banner's rounded background outline.
            clipToOutline = true
        }
        banner.addView(View(context).apply {
            background = context.bzGradient(
                intArrayOf(
                    BzColor.alpha(BzColor.PRIMARY, 0.27f),
                    BzColor.alpha(BzColor.INFO, 0.12f),
                    BzColor.SURFACE_ALT
                ),
                18
            )
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.bzDp(82)))

        val avatar = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = context.bzRounded(BzColor.SURFACE_ALT, 16, BzColor.alpha(BzColor.PRIMARY, 0.8f), 3)
            clipToOutline = true
            contentDescription = "Player avatar"
        }
        banner.addView(avatar, FrameLayout.LayoutParams(context.bzDp(80), context.bzDp(104), Gravity.BOTTOM or Gravity.START).apply {
            leftMargin = context.bzDp(16); bottomMargin = context.bzDp(0)
        })
        // Loads avatar_url into the avatar view, with ic_account_circle as the fallback drawable.
        BzImages.load(avatar, p.optStringSafe("avatar_url"), R.drawable.ic_account_circle, context.bzDp(180))
        card.addView(banner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.bzDp(122)))

        val content = bzColumn(context).apply {
            setPadding(context.bzDp(16), context.bzDp(14), context.bzDp(16), context.bzDp(16))
        }
        // The display name uses game_name, then username, then "Player". For example, game_name
        // blank and username "Ace" gives "Ace" and "@ace"; if both are blank it gives "Player" and
        // "@player".
        val username = p.optStringSafe("username").ifBlank { "Player" }
        val displayName = p.optStringSafe("game_name").ifBlank { username }
        val nameRow = bzRow(context).apply {
            addView(bzText(context, displayName, 19f, BzColor.TEXT, true, maxLines = 1), weightParams())
            // A blank status counts as "active", and matching ignores case. For example, "Banned"
            // gets the danger color and the label "BANNED"; any unknown value is muted.
            val status = p.optStringSafe("status").ifBlank { "active" }
            val statusColor = when (status.lowercase(Locale.ROOT)) {
                "active" -> BzColor.PRIMARY
                "suspended" -> BzColor.WARNING
                "pending" -> BzColor.WARNING
                "banned" -> BzColor.DANGER
                else -> BzColor.TEXT_MUTED
            }
            addView(bzText(context, status.uppercase(Locale.ROOT), 8.5f, statusColor, true).apply {
                setPadding(context.bzDp(8), context.bzDp(2), context.bzDp(8), context.bzDp(2))
                background = context.bzRounded(BzColor.alpha(statusColor, .15f), 5)
                setMarginStart(context.bzDp(8))
            })
        }
        content.addView(nameRow)

        content.addView(bzRow(context).apply {
            setPadding(0, context.bzDp(6), 0, 0)
            addView(bzIcon(context, R.drawable.ic_person, 12, BzColor.TEXT_MUTED))
            addView(bzText(context, "@${username.lowercase(Locale.ROOT)}", 11f, BzColor.TEXT_MUTED).apply {
                setPadding(context.bzDp(4), 0, 0, 0)
            })
            // When formatDate returns "—", the clock icon and the "Joined" text are left out.
            val joined = formatDate(p.optStringSafe("created_at"))
            if (joined != "—") {
                addView(bzIcon(context, R.drawable.ic_clock, 12, BzColor.TEXT_MUTED).apply { setMarginStart(context.bzDp(12)) })
                addView(bzText(context, "Joined $joined", 11f, BzColor.TEXT_MUTED).apply {
                    setPadding(context.bzDp(4), 0, 0, 0)
                })
            }
        })

        // The UID row appears only when a game UID is set.
        val gameUid = p.optStringSafe("game_uid")
        if (gameUid.isNotBlank()) {
            content.addView(bzRow(context).apply {
                setPadding(0, context.bzDp(4), 0, 0)
                addView(bzIcon(context, R.drawable.ic_gamepad, 12, BzColor.SECONDARY))
                addView(bzText(context, "UID: $gameUid", 11f, BzColor.SECONDARY, true).apply {
                    setPadding(context.bzDp(4), 0, 0, 0)
                })
            })
        }

        // A full-width, centered button with a top margin that opens ReferralActivity.
        val referral = bzRow(context).apply {
            gravity = Gravity.CENTER
            setPadding(0, context.bzDp(11), 0, context.bzDp(11))
            background = context.bzGradient(
                intArrayOf(
                    BzColor.alpha(BzColor.PRIMARY, 0.13f),
                    BzColor.alpha(BzColor.INFO, 0.08f)
                ),
                12,
                strokeColor = BzColor.alpha(BzColor.PRIMARY, 0.45f)
            )
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = context.bzDp(14)
            }
            isClickable = true
            isFocusable = true
            setOnClickListener { startActivity(ReferralActivity.intent(context)) }
            addView(bzIcon(context, R.drawable.ic_gift, 16, BzColor.PRIMARY))
            addView(bzText(context, "  My Referral", 13f, BzColor.PRIMARY, true))
            addView(bzIcon(context, R.drawable.ic_chevron_right, 14, BzColor.PRIMARY).apply { setMarginStart(context.bzDp(4)) })
        }
        content.addView(referral)

        val matchesPlayed = p.optInt("matches_played")
        val matchesWon = p.optInt("matches_won")
        val totalKills = p.optInt("total_kills")
        // The decimal check uses the remainder after division by 1. For example, 50.0 gives "50%"
        // and 66.666 gives "66.7%"; Locale.US keeps the decimal point a dot on every device
        // locale.
        val winRate = p.optDoubleSafe("win_rate")
        // Whole percentages are shown without decimals
        val winRateText = if (winRate % 1.0 == 0.0) "${winRate.toInt()}%" else "${String.format(Locale.US, "%.1f", winRate)}%"
        content.addView(bzRow(context).apply {
            setPadding(0, context.bzDp(16), 0, 0)
            addView(bzStatCard(context, "PLAYED", "$matchesPlayed", BzColor.PRIMARY), weightParams())
            addView(bzStatCard(context, "WON", "$matchesWon", BzColor.INFO), weightParams().apply { marginStart = context.bzDp(8) })
        })
        content.addView(bzRow(context).apply {
            setPadding(0, context.bzDp(8), 0, 0)
            addView(bzStatCard(context, "KILLS", "$totalKills", BzColor.GOLD), weightParams())
            addView(bzStatCard(context, "WIN %", winRateText, BzColor.INFO), weightParams().apply { marginStart = context.bzDp(8) })
        })
        content.addView(bzRow(context).apply {
            setPadding(0, context.bzDp(12), 0, 0)
            // Earnings and withdrawals are formatted with formatCoins from the double values in
            // the profile.
            addView(moneyStatCard(
                context,
                "EARNINGS",
                formatCoins(p.optDoubleSafe("total_earnings")),
                BzColor.PRIMARY
            ), weightParams())
            addView(moneyStatCard(
                context,
                "WITHDRAWN",
                formatCoins(p.optDoubleSafe("total_withdraw")),
                BzColor.TEXT_MUTED
            ), weightParams().apply { marginStart = context.bzDp(8) })
        })
        // A further way into ProfileEditActivity, shown inside the card below the stats.
        content.addFull(bzText(context, "EDIT PROFILE", 11f, BzColor.PRIMARY, true, Gravity.CENTER).apply {
            setPadding(context.bzDp(12), context.bzDp(11), context.bzDp(12), context.bzDp(11))
            background = context.bzRounded(
                BzColor.alpha(BzColor.PRIMARY, .07f),
                11,
                BzColor.alpha(BzColor.PRIMARY, .35f)
            )
            isClickable = true
            isFocusable = true
            setOnClickListener { startActivity(ProfileEditActivity.intent(context)) }
        }, top = 12)
        card.addView(content)
        return card
    }

    /**
     * A centered tile with the value above an uppercase label, each held to one line; the border
     * is the accent color at 16% alpha.
     */
    private fun bzStatCard(context: Context, label: String, value: String, accent: Int): LinearLayout {
        val col = bzColumn(context).apply {
            gravity = Gravity.CENTER
            setPadding(context.bzDp(3), context.bzDp(11), context.bzDp(3), context.bzDp(10))
            background = context.bzRounded(BzColor.SURFACE, 12, BzColor.alpha(accent, .16f))
        }
        col.addView(bzText(context, value, 18f, accent, true, Gravity.CENTER, 1))
        col.addView(bzText(context, label.uppercase(Locale.ROOT), 9f, BzColor.TEXT_MUTED, true, Gravity.CENTER, 1).apply {
            letterSpacing = 0.08f
            setPadding(0, context.bzDp(4), 0, 0)
        })
        return col
    }

    /**
     * A left-aligned tile with the label above a single-line value. Both the fill and the border
     * are tinted with the accent.
     */
    private fun moneyStatCard(context: Context, label: String, value: String, accent: Int): LinearLayout {
        val col = bzColumn(context).apply {
            setPadding(context.bzDp(12), context.bzDp(11), context.bzDp(12), context.bzDp(11))
            background = context.bzRounded(BzColor.alpha(accent, 0.06f), 12, BzColor.alpha(accent, 0.22f))
        }
        col.addView(bzText(context, label, 9.5f, BzColor.TEXT_MUTED, true).apply {
            letterSpacing = 0.09f
        })
        col.addView(bzText(context, value, 15f, accent, true, maxLines = 1).apply {
            setPadding(0, context.bzDp(5), 0, 0)
        })
        return col
    }

    /**
     * Builds a card with a header row (icon, title, subtitle) followed by one rounded tile per
     * label/value pair, in list order. Tile colors are chosen by exact label text, so a label
     * renamed in renderHeader loses its color.
     */
    private fun profileSection(
        context: Context,
        title: String,
        subtitle: String,
        iconRes: Int,
        accent: Int,
        fields: List<Pair<String, String>>
    ): LinearLayout {
        val card = bzCard(context, 0, 17, BzColor.SURFACE, strokeColor = BzColor.alpha(BzColor.TEXT_MUTED, 0.16f))
        card.addView(bzRow(context).apply {
            setPadding(context.bzDp(14), context.bzDp(13), context.bzDp(14), context.bzDp(13))
            background = context.bzGradient(
                intArrayOf(BzColor.SURFACE, BzColor.SURFACE_ALT),
                16
            )
            addView(bzIcon(context, iconRes, 20, accent).apply {
                background = context.bzRounded(BzColor.alpha(accent, .14f), 10)
                setPadding(context.bzDp(8), context.bzDp(8), context.bzDp(8), context.bzDp(8))
            })
            addView(bzColumn(context).apply {
                setPadding(context.bzDp(10), 0, 0, 0)
                addView(bzText(context, title, 14f, BzColor.TEXT, true))
                addView(bzText(context, subtitle, 10.5f, BzColor.TEXT_MUTED, maxLines = 2).apply {
                    setPadding(0, context.bzDp(3), 0, 0)
                })
            })
        })

        val box = bzColumn(context).apply {
            setPadding(context.bzDp(14), context.bzDp(13), context.bzDp(14), context.bzDp(14))
        }
        fields.forEachIndexed { index, (label, value) ->
            val field = bzColumn(context).apply {
                setPadding(context.bzDp(12), context.bzDp(9), context.bzDp(12), context.bzDp(9))
                background = context.bzRounded(BzColor.INPUT, 9, BzColor.alpha(BzColor.OUTLINE, .9f))
            }
            field.addView(bzText(context, label.uppercase(Locale.ROOT), 9f, BzColor.TEXT_MUTED, true).apply {
                letterSpacing = 0.08f
            })
            field.addView(bzText(
                context,
                value,
                12.5f,
                when (label) {
                    "Free Fire UID" -> BzColor.INFO
                    "Best rank" -> BzColor.GOLD
                    else -> BzColor.TEXT
                },
                true,
                maxLines = 2
            ).apply {
                setPadding(0, context.bzDp(5), 0, 0)
            })
            // The first tile has no top margin and each later tile gets 10dp.
            box.addFull(field, top = if (index == 0) 0 else 10)
        }
        card.addView(box)
        return card
    }

    private fun profileAction(
        context: Context,
        iconRes: Int,
        title: String,
        accent: Int,
        onClick: () -> Unit
    ): LinearLayout = bzRow(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(context.bzDp(14), context.bzDp(12), context.bzDp(14), context.bzDp(12))
        background = context.bzRounded(BzColor.SURFACE, 12, BzColor.alpha(accent, .24f))
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
        addView(bzIcon(context, iconRes, 18, accent))
        addView(bzText(context, title, 12f, accent, true).apply {
            setPadding(context.bzDp(10), 0, 0, 0)
        }, weightParams())
        addView(bzIcon(context, R.drawable.ic_chevron_right, 15, BzColor.TEXT_MUTED))
    }

    /**
     * Only opens DeleteAccountActivity; nothing is deleted from this card. The text warns that the
     * wallet balance is lost.
     */
    private fun deleteAccountCard(context: Context): LinearLayout {
        val card = bzCard(
            context,
            14,
            16,
            BzColor.alpha(BzColor.DANGER, 0.04f),
            strokeColor = BzColor.alpha(BzColor.DANGER, 0.35f)
        )
        card.addView(bzRow(context, false).apply {
            addView(bzIcon(context, R.drawable.ic_warning, 22, BzColor.DANGER))
            addView(bzColumn(context).apply {
                setPadding(context.bzDp(10), 0, 0, 0)
                addView(bzText(context, "Delete Account", 14f, BzColor.DANGER, true))
                addView(bzText(
                    context,
                    "This permanently deletes your account and linked profile, wallet balance and history, tournament, and notification data. Any remaining wallet balance will be lost.",
                    10.5f,
                    BzColor.TEXT_MUTED,
                    maxLines = 5
                ).apply {
                    setPadding(0, context.bzDp(4), 0, 0)
                })
            })
        })
        card.addFull(bzDangerButton(context, "PERMANENTLY DELETE ACCOUNT") {
            startActivity(DeleteAccountActivity.intent(requireContext()))
        }, top = 14)
        return card
    }

    /**
     * A full-width row 54dp tall that calls logout when tapped.
     */
    private fun logoutButton(context: Context): LinearLayout = bzRow(context).apply {
        gravity = Gravity.CENTER
        background = context.bzRounded(
            BzColor.alpha(BzColor.TEXT_MUTED, .08f),
            14,
            BzColor.alpha(BzColor.TEXT_MUTED, .28f)
        )
        addView(bzIcon(context, R.drawable.ic_logout, 18, BzColor.TEXT_MUTED))
        addView(bzText(context, "LOG OUT", 14f, BzColor.TEXT, true).apply {
            letterSpacing = 0.08f
            setPadding(context.bzDp(10), 0, 0, 0)
        })
        isClickable = true
        isFocusable = true
        contentDescription = "Log out of your account"
        setOnClickListener { logout() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.bzDp(54))
    }

    /**
     * A label stretched on the left and a single-line, end-aligned value on the right, with the
     * value colored TEXT by default.
     */
    private fun profileInfoRow(context: Context, label: String, value: String, valueColor: Int = BzColor.TEXT): LinearLayout = bzRow(context).apply {
        setPadding(context.bzDp(3), context.bzDp(9), context.bzDp(3), context.bzDp(9))
        addView(bzText(context, label, 11f, BzColor.TEXT_MUTED), weightParams())
        addView(bzText(context, value, 11f, valueColor, true, Gravity.END, 1))
    }

    /**
     * The context is taken once so the async callbacks do not call requireContext, which throws
     * after the fragment detaches.
     */
    private fun logout() {
        val context = requireContext()
        bzToast(context, "Signing out…")
        // Unregister this device's push token before ending the session
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result else null
            // A failed token fetch or a blank token skips unregistration and goes straight to the
            // server logout.
            if (token.isNullOrBlank()) {
                finishLogout(context)
            } else {
                // Asks the server to unregister this Android device's token. Whatever the
                // response, finishLogout runs next.
                val body = JSONObject().put("token", token).put("action", "unregister").put("platform", "android")
                BzApi.post(context, "fcm_register.php", body) { _, _, _ -> finishLogout(context) }
            }
        }
    }

    /**
     * Posts the logout action and ends the local session in the callback, whatever the server
     * answered.
     */
    private fun finishLogout(context: Context) {
        BzApi.post(context, "mobile_auth.php", JSONObject().put("action", "logout")) { _, _, _ ->
            BzSession.endSession(context, true)
        }
    }
}
