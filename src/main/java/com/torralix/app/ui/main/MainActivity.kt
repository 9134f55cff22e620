/*
 * Hosts the signed-in main screen: a six-item custom bottom bar that switches between tab
 * fragments, and a shared user JSON snapshot that fragments follow through observers. onCreate
 * checks for validated internet and a session before inflating anything, then picks the first tab
 * from a notification extra, a deep link or saved state. onResume registers a non-exported
 * receiver for wallet and session broadcasts and refreshes the user, unread count and wallet, then
 * insists that notifications are enabled; onPause unregisters the receiver. Every user update
 * replaces the snapshot, caches it in BzSession and notifies every observer.
 */
package com.torralix.app.ui.main

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.torralix.app.MobilePushTokenRegistrar
import com.torralix.app.NetworkConnectivity
import com.torralix.app.R
import com.torralix.app.SplashActivity
import com.torralix.app.ui.auth.NativeAuthActivity
import com.torralix.app.ui.common.BzApi
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.BzPopupDialog
import com.torralix.app.ui.common.BzSession
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzRounded
import com.torralix.app.ui.common.applySystemBarInsets
import com.torralix.app.ui.common.bzToast
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Assigned only in onCreate after the connectivity and sign-in checks, so onResume and
     * refreshUser test isInitialized because onCreate can return before this is set.
     */
    private lateinit var bottomNav: BzBottomNavigationView
    /**
     * Fragments register here through observeUser, and each observer receives every replacement
     * user snapshot.
     */
    private val userObservers = mutableListOf<(JSONObject) -> Unit>()
    /**
     * Keeps home popups to one showing per activity instance; it is not saved, so a recreated
     * activity may show them again.
     */
    private var homePopupsShown = false
    /**
     * Written to the saved state and read back in onCreate; after selectTab it always holds one of
     * the six nav ids.
     */
    private var selectedTabId = R.id.nav_home
    /**
     * Pairs registration in onResume with removal in onPause, because unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    private var walletUpdateReceiverRegistered = false

    /**
     * Starts from the cached session user and is replaced with a new object on each update, so
     * code holding an earlier snapshot does not see later changes.
     */
    var user: JSONObject? = null
        private set

    /**
     * A wallet broadcast refreshes the balance. A session-revoked broadcast calls refreshUser,
     * whose failed request is passed to BzApi.handleAuthError.
     */
    private val walletUpdateReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_WALLET_BALANCE_CHANGED -> refreshWalletSnapshot()
                ACTION_SESSION_REVOKED -> refreshUser()
            }
        }
    }

    /**
     * Registered as a property initializer because the activity result API requires registration
     * before the activity is started.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            Log.i("BZFCM", "Notification permission was not granted.")
            showNotificationPermissionRequired()
        }
    }
    /**
     * Kept so that enforceNotificationPermission can dismiss it once notifications are on, and so
     * that a second copy is never stacked on top.
     */
    private var notificationPermissionDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a validated connection, control passes to the splash screen with the task
        // cleared, so Back cannot return to this half-built screen.
        if (!NetworkConnectivity.hasValidatedInternet(this)) {
            startActivity(Intent(this, SplashActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            })
            finish()
            return
        }
        window.statusBarColor = BzColor.BG
        window.navigationBarColor = BzColor.SURFACE
        // openAuth finishes this activity, and returning before setContentView leaves bottomNav
        // unset, which onResume checks.
        if (!BzSession.isSignedIn(this)) {
            openAuth()
            return
        }
        setContentView(R.layout.activity_main_native)
        findViewById<View>(R.id.main_root)!!.setBackgroundColor(BzColor.BG)
        applySystemBarInsets(findViewById(R.id.main_root))
        bottomNav = findViewById(R.id.bottom_navigation)!!
        createBottomNavigation()
        // The cached user is shown at once and replaced when the refresh in onResume comes back
        // from the server.
        user = BzSession.cachedUser(this)
        // On a fresh launch a notification tab takes precedence over a deep link, and home is the
        // fallback; for example, an OPEN_TAB extra of "Plays" lowercases to "plays" and selects
        // nav_plays. After recreation the saved tab is used and the intent does not pick the tab.
        val initialTabId = if (savedInstanceState == null) {
            tabFromNotification(intent) ?: tabForDeepLink(intent) ?: R.id.nav_home
        } else {
            savedInstanceState.getInt(STATE_SELECTED_TAB, R.id.nav_home)
        }
        selectTab(initialTabId)
        // Runs after selectTab, whose synchronous commit means the matches fragment already exists
        // when the plays tab is chosen.
        openRoomFromNotification(intent)
        registerPushToken()
    }

    override fun onResume() {
        super.onResume()
        // onCreate may have redirected without inflating the layout, and in that case there is
        // nothing to register or refresh.
        if (!::bottomNav.isInitialized) return
        if (!walletUpdateReceiverRegistered) {
            ContextCompat.registerReceiver(
                this,
                walletUpdateReceiver,
                IntentFilter().apply {
                    addAction(ACTION_WALLET_BALANCE_CHANGED)
                    addAction(ACTION_SESSION_REVOKED)
                },
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            walletUpdateReceiverRegistered = true
        }
        refreshUser()
        enforceNotificationPermission()
        refreshNotificationCount()
        refreshWalletSnapshot()
    }

    override fun onPause() {
        if (walletUpdateReceiverRegistered) {
            // Because the receiver is removed here, broadcasts are handled only while the activity
            // is resumed.
            unregisterReceiver(walletUpdateReceiver)
            walletUpdateReceiverRegistered = false
        }
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent, and the extra removal in
        // openRoomFromNotification, act on the new one.
        setIntent(intent)
        // The notification tab is tried first. If neither the extra nor the link matches, the
        // current tab stays.
        tabFromNotification(intent)?.let(::selectTab)
            ?: tabForDeepLink(intent)?.let(::selectTab)
        openRoomFromNotification(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_SELECTED_TAB, selectedTabId)
        super.onSaveInstanceState(outState)
    }

    /**
     * Each tab fragment carries the tag "main-tab-<id>". It is added once and afterwards only
     * hidden or shown, so its views and state survive tab switches.
     */
    private fun showTab(itemId: Int) {
        val tag = "main-tab-$itemId"
        val activeTabs = supportFragmentManager.fragments.filter { it.tag?.startsWith("main-tab-") == true }
        val target = supportFragmentManager.findFragmentByTag(tag)
        // Nothing changes when the target is already visible and every other tab fragment is
        // hidden.
        val alreadyShowing = target != null && !target.isHidden && activeTabs.all { it === target || it.isHidden }
        if (alreadyShowing) return

        // commitNow applies the change synchronously, so a findFragmentByTag call made right
        // afterwards can see a newly added tab.
        supportFragmentManager.beginTransaction().apply {
            setReorderingAllowed(true)
            // Hides every visible tab fragment except the target, leaving at most one tab showing.
            activeTabs.filterNot { it === target || it.isHidden }.forEach(::hide)
            if (target == null) {
                // Unknown ids fall back to HomeFragment, matching the normalisation in selectTab.
                val created = when (itemId) {
                    R.id.nav_plays -> MatchesFragment()
                    R.id.nav_shop -> ShopFragment()
                    R.id.nav_wallet -> WalletFragment()
                    R.id.nav_rank -> RankFragment()
                    R.id.nav_me -> ProfileFragment()
                    else -> HomeFragment()
                }
                add(R.id.fragment_container, created, tag)
            } else if (target.isHidden) {
                show(target)
            }
        }.commitNow()
    }

    fun openTab(itemId: Int) {
        selectTab(itemId)
    }

    /**
     * An empty array returns without setting the flag, so a later non-empty list can still show.
     */
    fun showHomePopupsOnce(popups: org.json.JSONArray) {
        if (homePopupsShown || popups.length() == 0) return
        homePopupsShown = true
        BzPopupDialog.show(this, popups)
    }

    /**
     * Builds one weighted item per tab. Each item's tag holds its nav id, which selectTab compares
     * to decide which item is active.
     */
    private fun createBottomNavigation() {
        val tabs = listOf(
            Triple(R.id.nav_home, R.drawable.ic_home, R.string.nav_home),
            Triple(R.id.nav_plays, R.drawable.ic_trophy, R.string.nav_plays),
            Triple(R.id.nav_shop, R.drawable.ic_shop, R.string.nav_shop),
            Triple(R.id.nav_wallet, R.drawable.ic_wallet, R.string.nav_wallet),
            Triple(R.id.nav_rank, R.drawable.ic_rank, R.string.nav_rank),
            Triple(R.id.nav_me, R.drawable.ic_profile, R.string.nav_me),
        )
        // Clearing first prevents a repeated build from duplicating the items.
        bottomNav.removeAllViews()
        tabs.forEach { (itemId, icon, title) ->
            val item = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                isClickable = true
                isFocusable = true
                contentDescription = getString(title)
                tag = itemId
                setPadding(bzDp(5), 0, bzDp(5), 0)
            }
            val iconView = ImageView(this).apply {
                setImageResource(icon)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                layoutParams = LinearLayout.LayoutParams(bzDp(22), bzDp(22))
            }
            val label = TextView(this).apply {
                text = getString(title)
                textSize = 12f
                gravity = Gravity.CENTER
                includeFontPadding = false
                maxLines = 1
                setPadding(bzDp(7), 0, 0, 0)
            }
            item.addView(iconView)
            item.addView(label)
            item.setOnClickListener { selectTab(itemId) }
            // Every item starts at zero width with weight 1, and selectTab then widens the active
            // one.
            bottomNav.addView(item, LinearLayout.LayoutParams(0, bzDp(50), 1f))
        }
    }

    /**
     * Any id outside the six tabs is normalised to home before restyling the bar and switching
     * fragments.
     */
    private fun selectTab(itemId: Int) {
        selectedTabId = when (itemId) {
            R.id.nav_home, R.id.nav_plays, R.id.nav_shop, R.id.nav_wallet,
            R.id.nav_rank, R.id.nav_me -> itemId
            else -> R.id.nav_home
        }
        bottomNav.selectedTabId = selectedTabId
        for (index in 0 until bottomNav.childCount) {
            val item = bottomNav.getChildAt(index) as? LinearLayout ?: continue
            // The tag is an Int set in createBottomNavigation, so this compares it with the boxed
            // selected id.
            val active = item.tag == selectedTabId
            val tint = if (active) BzColor.ON_PRIMARY else BzColor.TEXT_MUTED
            (item.getChildAt(0) as? ImageView)?.setColorFilter(tint)
            (item.getChildAt(1) as? TextView)?.apply {
                setTextColor(tint)
                setTypeface(typeface, Typeface.BOLD)
                // Inactive items hide their labels and show only the icon.
                visibility = if (active) View.VISIBLE else View.GONE
            }
            // The active item gets a rounded primary background with a translucent outline colour;
            // inactive items get none.
            item.background = if (active) bzRounded(BzColor.PRIMARY, 18, BzColor.alpha(BzColor.PRIMARY, 0.32f)) else null
            (item.layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                // With six items, the active one gets 1.65 / 6.65, about 25% of the bar width, and
                // each other item gets 1 / 6.65, about 15%.
                weight = if (active) 1.65f else 1.0f
            }
            // Reassigning the params mutated in place makes the item lay itself out again with the
            // new weight.
            item.layoutParams = item.layoutParams
            item.isSelected = active
            // Inactive items fade to 0.78 alpha over 160 ms.
            item.animate().alpha(if (active) 1.0f else 0.78f).setDuration(160).start()
        }
        showTab(selectedTabId)
    }

    private fun tabForDeepLink(intent: Intent?): Int? {
        val uri = deepLinkUri(intent) ?: return null
        // Only the lowercased path is matched exactly, and the query is ignored; for example,
        // "/Wallet.php?id=3" becomes "/wallet.php" and selects nav_wallet.
        val path = uri.path?.lowercase() ?: return null
        return when (path) {
            "/dashboard.php" -> R.id.nav_home
            "/matches.php", "/tournament_details.php" -> R.id.nav_plays
            "/wallet.php" -> R.id.nav_wallet
            "/leaderboard.php" -> R.id.nav_rank
            "/profile.php" -> R.id.nav_me
            else -> null
        }
    }

    private fun tabFromNotification(intent: Intent?): Int? {
        // Only "plays" maps to a tab. Any other value gives null, so the deep link or home is
        // used.
        return intent?.getStringExtra(EXTRA_OPEN_TAB)?.lowercase()?.let { value ->
            when (value) {
                "plays" -> R.id.nav_plays
                else -> null
            }
        }
    }

    private fun openRoomFromNotification(intent: Intent?) {
        // A missing extra reads as 0 and is rejected by the check below.
        val matchId = intent?.getIntExtra(EXTRA_MATCH_ID, 0) ?: 0
        // A room opens only when the plays tab is selected, because the room is opened through the
        // plays tab fragment.
        if (matchId <= 0 || selectedTabId != R.id.nav_plays) return
        (supportFragmentManager.findFragmentByTag("main-tab-${R.id.nav_plays}") as? MatchesFragment)
            ?.openMatchRoom(matchId)
        // Removing the extra stops the same intent from reopening the room when it is handled
        // again, for example in onCreate after recreation.
        intent?.removeExtra(EXTRA_MATCH_ID)
    }

    // Only plain https links to the site on the default port are treated as deep links.
    private fun deepLinkUri(intent: Intent?): Uri? {
        val uri = intent?.data ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        if (!uri.host.equals("arena.example", ignoreCase = true)) return null
        // A port of -1 means the link names no explicit port.
        if (uri.userInfo != null || (uri.port != -1 && uri.port != 443)) return null
        return uri
    }

    /**
     * The observer is called at once with the current user, which may be null before any user has
     * loaded.
     */
    fun observeUser(observer: (JSONObject?) -> Unit) {
        userObservers.add(observer)
        observer(user)
    }

    /**
     * Removal matches the stored function object, so callers must pass the same instance they
     * registered.
     */
    fun removeUserObserver(observer: (JSONObject) -> Unit) {
        userObservers.remove(observer)
    }

    /**
     * Asks the server for the current user. On success it replaces the snapshot, caches it and
     * notifies observers. onDone runs only when data came back, whether or not it included a user.
     */
    fun refreshUser(onDone: (() -> Unit)? = null) {
        BzApi.post(this, "mobile_auth.php", JSONObject().put("action", "me")) { data, error, status ->
            if (data != null) {
                val refreshed = data.optJSONObject("user")
                if (refreshed != null) {
                    // The first user to arrive triggers an unread-count fetch, since that fetch
                    // does nothing while user is null.
                    val shouldLoadState = user == null
                    user = refreshed
                    BzSession.cacheUser(this, refreshed)
                    userObservers.forEach { it(refreshed) }
                    if (shouldLoadState && ::bottomNav.isInitialized) refreshNotificationCount()
                }
                onDone?.invoke()
                return@post
            }
            // Auth failures are left to BzApi.handleAuthError, and other failures are shown as a
            // toast.
            if (BzApi.handleAuthError(this, status)) return@post
            bzToast(this, error ?: "Your account details could not be refreshed.")
        }
    }

    private fun refreshNotificationCount() {
        BzApi.get(this, "mobile_account.php", mapOf("section" to "notifications")) { data, error, status ->
            if (data == null) {
                if (!BzApi.handleAuthError(this, status)) {
                    Log.w("BZNotifications", error ?: "Unread notification count could not be refreshed.")
                }
                return@get
            }
            val current = user ?: return@get
            // A negative count is clamped to 0.
            val unread = data.optInt("unread_count").coerceAtLeast(0)
            // The default of -1 ensures the count is written when the key is missing; for example,
            // a cached 3 against a server value of 3 stops here without notifying.
            if (current.optInt("unread_notification_count", -1) == unread) return@get
            // Copies through toString so the snapshot observers already hold is not modified in
            // place.
            val updated = JSONObject(current.toString()).put("unread_notification_count", unread)
            user = updated
            BzSession.cacheUser(this, updated)
            // Iterates over a copy so an observer that adds or removes observers during dispatch
            // does not disturb the loop.
            userObservers.toList().forEach { it(updated) }
        }
    }

    private fun refreshWalletSnapshot() {
        // When the wallet fragment has a live view, it refreshes itself; otherwise the balance is
        // fetched here and merged into the cached user.
        val wallet = supportFragmentManager.findFragmentByTag("main-tab-${R.id.nav_wallet}") as? WalletFragment
        if (wallet?.isAdded == true && wallet.view != null) {
            wallet.refreshFromWalletUpdate()
            return
        }

        BzApi.get(this, "mobile_account.php", mapOf("section" to "wallet")) { data, error, status ->
            if (data == null) {
                if (!BzApi.handleAuthError(this, status)) {
                    Log.w("BZWallet", error ?: "Wallet balance could not be refreshed.")
                }
                return@get
            }
            data.optJSONObject("wallet")?.let(::updateCachedWallet)
        }
    }

    /**
     * Only the listed keys present in the wallet are copied, as doubles, and absent keys keep
     * their old values. With no user yet, the merge starts from an empty object.
     */
    fun updateCachedWallet(wallet: JSONObject) {
        val updated = user?.let { JSONObject(it.toString()) } ?: JSONObject()
        listOf(
            "wallet_balance",
            "wallet_held",
            "total_earnings",
            "total_deposit",
            "total_withdraw",
        ).forEach { key -> if (wallet.has(key)) updated.put(key, wallet.optDouble(key)) }
        user = updated
        BzSession.cacheUser(this, updated)
        userObservers.toList().forEach { it(updated) }
    }

    fun updateCachedBalance(balance: Double) {
        val updated = user?.let { JSONObject(it.toString()) } ?: JSONObject()
        // The existing balance is replaced and the other user fields are kept.
        updated.remove("wallet_balance")
        updated.put("wallet_balance", balance)
        user = updated
        BzSession.cacheUser(this, updated)
        userObservers.forEach { it(updated) }
    }

    /**
     * If notifications are already on, any open dialog is closed. On API 33 and later the runtime
     * permission is requested only once, tracked by a stored flag. After that, and on older
     * versions, a blocking dialog that leads to settings is shown instead.
     */
    private fun enforceNotificationPermission() {
        if (notificationsEnabled()) {
            notificationPermissionDialog?.dismiss()
            notificationPermissionDialog = null
            return
        }
        val preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !preferences.getBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, false)
        ) {
            // commit writes synchronously, so the flag is stored before the system permission
            // prompt appears.
            preferences.edit().putBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, true).commit()
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            showNotificationPermissionRequired()
        }
    }

    private fun notificationsEnabled(): Boolean {
        // Below API 33 there is no runtime permission, but the app-level notification switch is
        // still checked.
        val systemAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return systemAllowed && NotificationManagerCompat.from(this).areNotificationsEnabled()
    }

    private fun showNotificationPermissionRequired() {
        // Skips showing on a closing activity and avoids a second dialog while one is open.
        if (isFinishing || isDestroyed || notificationPermissionDialog?.isShowing == true) return
        // The dialog cannot be cancelled: it either opens settings or closes every activity in the
        // task with finishAffinity.
        notificationPermissionDialog = AlertDialog.Builder(this)
            .setTitle("Notifications are required")
            .setMessage("Allow TorraLix notifications in Android Settings to continue using the app.")
            .setCancelable(false)
            .setPositiveButton("Open notification settings") { dialog, _ ->
                dialog.dismiss()
                openNotificationSettings()
            }
            .setNegativeButton("Exit app") { _, _ -> finishAffinity() }
            .create()
        notificationPermissionDialog?.show()
    }

    private fun openNotificationSettings() {
        // The app-specific notification settings action exists from API 26; older versions open
        // the app details screen.
        val settingsIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                Settings.EXTRA_APP_PACKAGE,
                packageName,
            )
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                Uri.parse("package:$packageName"),
            )
        }
        try {
            startActivity(settingsIntent)
        } catch (error: ActivityNotFoundException) {
            // Falls back to the general app details screen when no activity handles the
            // notification settings action.
            Log.e("BZFCM", "Notification settings screen is unavailable.", error)
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:$packageName")),
            )
        }
    }

    private fun registerPushToken() {
        // Binding the listener to this activity means the callback is dropped once the activity
        // stops.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(this) { task ->
            if (!task.isSuccessful) {
                Log.w("BZFCM", "Could not fetch FCM registration token.", task.exception)
                return@addOnCompleteListener
            }
            // A null or blank token is not registered.
            val token = task.result?.takeIf(String::isNotBlank) ?: return@addOnCompleteListener
            MobilePushTokenRegistrar.register(this, token)
        }
    }

    private fun openAuth() {
        // Clearing the task leaves the sign-in screen as the only activity, so Back cannot reach
        // the main screen without a session.
        val intent = Intent(this, NativeAuthActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
        finish()
    }

    /**
     * The extras and actions are public so that notifications and other app code can build intents
     * for this screen; the receiver is not exported, so only the app's own broadcasts reach it.
     */
    companion object {
        private const val STATE_SELECTED_TAB = "selected_main_tab"
        private const val PREFERENCES_NAME = "notification_permissions"
        private const val KEY_NOTIFICATION_PERMISSION_REQUESTED = "post_notifications_requested"
        const val EXTRA_OPEN_TAB = "com.torralix.app.OPEN_TAB"
        const val EXTRA_MATCH_ID = "com.torralix.app.MATCH_ID"

        const val ACTION_WALLET_BALANCE_CHANGED = "com.torralix.app.WALLET_BALANCE_CHANGED"
        const val ACTION_SESSION_REVOKED = "com.torralix.app.SESSION_REVOKED"
    }
}
