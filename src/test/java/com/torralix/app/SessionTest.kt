/*
 * Robolectric tests of the Application's install report and activity heartbeat, of MainActivity
 * showing the cached user before the server's copy, and of the push service registering a token,
 * posting notifications and ending the session. Each test drives the app, then polls the server's
 * admin state or the app's own user snapshot until the expected change shows.
 */
package com.torralix.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.torralix.app.ui.auth.NativeAuthActivity
import com.torralix.app.ui.common.BzSession
import com.torralix.app.ui.main.MainActivity
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The Application's reports, MainActivity's session and the push service against the stub. */
class SessionTest : AppTest() {
    private fun state() = call("__admin/state").second
    /**
     * Looks the user up by username, so the order of the users array does not matter; first throws
     * if demo is absent.
     */
    private fun demo(): JSONObject = state().getJSONArray("users").let { users ->
        (0 until users.length()).map(users::getJSONObject).first { it.getString("username") == "demo" }
    }
    private fun signInWithNotifications() = signIn().also {
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    private fun push(type: String, title: String) = RemoteMessage(Bundle().apply {
        putString("title", title); putString("body", "Body of $title"); putString("type", type)
    })

    @Test
    fun applicationReportsStoredInstallIdAndActivityHeartbeat() {
        val installId = { app.getSharedPreferences("torralix_analytics", Context.MODE_PRIVATE).getString("install_id", null) }
        // The !! requires an install id to be stored already from the Application's start for this
        // test.
        val stored = installId()!!
        waitFor("first report answered") { ShadowLog.getLogsForTag("BZMobileApi").any { "app_first_open" in it.msg } }
        // Resetting the server state means the install id found below can only come from the
        // second start's report.
        admin("reset", JSONObject())
        // The next start (a new process: a new Application on the same storage) reports the stored id again.
        TorraLixApplication().also {
            // attachBaseContext is protected, so reflection gives the new Application the existing
            // base context and with it the same shared preferences.
            ReflectionHelpers.callInstanceMethod<Any>(ContextWrapper::class.java, it, "attachBaseContext",
                ClassParameter.from(Context::class.java, (app as ContextWrapper).baseContext))
        }.onCreate()
        waitFor("install id on the server") { state().getJSONObject("installs").has(stored) }
        assertEquals(stored, installId())

        val token = signInWithNotifications()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("active on the server") { demo().getBoolean("active") }
        call("api/mobile_auth.php", JSONObject().put("action", "activity").put("active", false), token)
        // The test marks demo inactive itself, then advances the main looper clock by 20 seconds
        // so a scheduled heartbeat can set it active again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitFor("heartbeat after 20 s") { demo().getBoolean("active") }
        // Pausing and stopping the only activity must leave demo reported inactive.
        controller.pause().stop()
        waitFor("inactive once the last activity stops") { !demo().getBoolean("active") }
    }

    @Test
    fun mainShowsCachedUserThenServerUserUnreadAndWallet() {
        signInWithNotifications()
        BzSession.cacheUser(app, BzSession.cachedUser(app)!!.put("game_name", "Cached Ace"))
        admin("wallet", JSONObject().put("username", "demo").put("balance", 999))
        admin("notify", JSONObject().put("username", "demo").put("message", "New"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        // Only create and start have run, so the cached name must show before the activity is
        // resumed.
        shadowOf(Looper.getMainLooper()).idle()
        val main = controller.get()
        assertTrue(hasText(main, "Cached Ace"))
        controller.postCreate(null).resume().visible()
        val unread = call("api/mobile_account.php?section=notifications", token = BzSession.token(app)).second.getInt("unread_count")
        waitFor("server user, unread count and wallet") {
            // The unread count is read from the server, so the comparison holds whatever count the
            // admin notify produced.
            hasText(main, "DemoAce") && main.user?.optInt("unread_notification_count") == unread && main.user?.optDouble("wallet_balance") == 999.0
        }
    }

    @Test
    fun pushRegistersTokenPostsNotificationAndReachesMain() {
        val token = signInWithNotifications()
        val service = Robolectric.buildService(TorraLixFirebaseMessagingService::class.java).create().get()
        service.onNewToken("device-token-1")
        waitFor("push token on the server") { demo().getJSONObject("push_tokens").has("device-token-1") }

        // The stale marker exists only in the local cache, so its absence shows MainActivity
        // replaced the user with the server's copy.
        BzSession.cacheUser(app, BzSession.cachedUser(app)!!.put("stale", true))
        val main = launch(MainActivity::class.java)
        waitFor("me refresh") { main.user?.has("stale") == false }
        admin("wallet", JSONObject().put("username", "demo").put("balance", 777))
        // A wallet_success push must make the open MainActivity reload the wallet, here set to 777
        // by the admin call above.
        service.onMessageReceived(push("wallet_success", "Deposit approved"))
        waitFor("wallet snapshot after wallet_success") { main.user?.optDouble("wallet_balance") == 777.0 }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("torralix_push", posted.channelId)
        assertEquals("Deposit approved", posted.extras.getString(Notification.EXTRA_TITLE))

        // A 401 from the server ends the session: the token is logged out elsewhere, then revoked by push.
        call("api/mobile_auth.php", JSONObject().put("action", "logout"), token)
        service.onMessageReceived(push("session_revoked", "Signed out"))
        waitFor("sign-in screen") { nextStarted()?.component?.className == NativeAuthActivity::class.java.name }
        assertNull(BzSession.token(app))
    }
}
