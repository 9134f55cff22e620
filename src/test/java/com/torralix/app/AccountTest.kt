/*
 * Each test sets up server state through admin hooks or direct calls, drives one screen, and then
 * checks both the UI and what the server recorded. Server-side results such as unread counts and
 * whether a login still works are read back with call(), because the screen alone cannot show
 * them. Intents are read from nextStarted() in the order the screens start them, so each read
 * consumes the next one. The push tests create the messaging service themselves and read what it
 * posted through the shadow notification manager.
 */
package com.torralix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.torralix.app.ui.account.DeleteAccountActivity
import com.torralix.app.ui.account.NotificationsActivity
import com.torralix.app.ui.auth.NativeAuthActivity
import com.torralix.app.ui.common.BzSession
import com.torralix.app.ui.legal.DeveloperContactActivity
import com.torralix.app.ui.main.MainActivity
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Notifications, account deletion, developer contact and push messages, run signed in against the stub. */
class AccountTest : AppTest() {
    /**
     * Asks the server, not the screen, for the unread count under this token, so each UI step can
     * be checked against what the server stored.
     */
    private fun unread(token: String) = call("api/mobile_account.php?section=notifications", token = token).second.getInt("unread_count")

    /**
     * The !! makes a missing SEE ALL control fail at once rather than later with a null.
     */
    private fun seeAll(screen: NotificationsActivity) = find(screen.window.decorView) { it is TextView && it.text == "SEE ALL" }!!

    /**
     * Counts exact matches only, so each unread row's "NEW" badge counts once, unlike hasText,
     * which matches substrings.
     */
    private fun countText(activity: NotificationsActivity, text: String) = texts(activity.window.decorView).count { it == text }

    @Test
    fun notificationsMarkReadOpenLinkSeeAllAndRoom() {
        val token = signIn()
        // Adds one linked notification for the demo user on top of the seeded ones; the unread
        // count of 4 checked below includes it.
        admin("notify", JSONObject().put("username", "demo").put("message", "Bonus credited").put("url", "https://arena.example/wallet.php"))
        val screen = launch(NotificationsActivity::class.java, NotificationsActivity.intent(app))
        waitFor("notifications") { hasText(screen, "Bonus credited") }
        assertEquals(4, unread(token))
        assertEquals(4, countText(screen, "NEW"))
        assertTrue(hasText(screen, "Weekend Cup registrations are open"))
        assertEquals(View.VISIBLE, seeAll(screen).visibility)

        // Tapping the linked row marks it read on the server and starts a view intent for its URL,
        // so both the badge count and unread_count drop from 4 to 3.
        click(screen, "Bonus credited")
        waitFor("marked read") { countText(screen, "NEW") == 3 }
        assertEquals(3, unread(token))
        val link = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW to "https://arena.example/wallet.php", link.action to link.dataString)

        // The wait also requires the tapped row to still be listed, so marking all read keeps the
        // rows and only clears their badges. The control is then hidden.
        click(screen, "SEE ALL")
        waitFor("all read") { countText(screen, "NEW") == 0 && hasText(screen, "Bonus credited") }
        assertEquals(0, unread(token))
        assertFalse(seeAll(screen).isShown)

        // Tapping the room notification starts MainActivity on its Plays tab for match 104 and
        // finishes this screen.
        click(screen, "Room for Bermuda Remastered Night is published. Open Plays for the room ID and password.")
        // Runs the work the click posted, so the started intent exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val room = nextStarted()!!
        assertEquals(MainActivity::class.java.name, room.component?.className)
        assertEquals("plays", room.getStringExtra(MainActivity.EXTRA_OPEN_TAB))
        assertEquals(104, room.getIntExtra(MainActivity.EXTRA_MATCH_ID, 0))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun deleteAccountChecksConfirmationAndPassword() {
        signIn()
        val screen = launch(DeleteAccountActivity::class.java, DeleteAccountActivity.intent(app))
        val password = find(screen.window.decorView) { it is EditText && it.hint == "Enter your password" } as EditText
        val confirmation = find(screen.window.decorView) { it is EditText && it.hint == "Type DELETE to confirm" } as EditText
        password.setText("demo1234")
        // Lowercase "delete" fails the exact-match check on the device: the error is asserted
        // straight after the click, without waiting for a reply.
        confirmation.setText("delete")
        click(screen, "DELETE MY ACCOUNT")
        assertEquals("Type DELETE exactly to confirm", confirmation.error?.toString())

        password.setText("wrong-password")
        confirmation.setText("DELETE")
        click(screen, "DELETE MY ACCOUNT")
        // The server refuses the wrong password, and a direct login with the right one still
        // returns 200, which shows the account survived the failed attempt.
        waitFor("server error") { hasText(screen, "The password is not correct.") }
        assertEquals(200, call("api/mobile_auth.php", JSONObject().put("action", "login").put("login", "demo").put("password", "demo1234")).first)

        password.setText("demo1234")
        click(screen, "DELETE MY ACCOUNT")
        // With both inputs right, the screen finishes, starts sign-in and clears the stored token.
        // The server then answers 403 to the same credentials.
        waitFor("sign-in") { screen.isFinishing }
        assertEquals(NativeAuthActivity::class.java.name, nextStarted()?.component?.className)
        assertNull(BzSession.token(app))
        assertEquals(403, call("api/mobile_auth.php", JSONObject().put("action", "login").put("login", "demo").put("password", "demo1234")).first)
    }

    @Test
    fun developerContactLoadsImagesCopiesNumberAndOpensWhatsApp() {
        signIn()
        val screen = launch(DeveloperContactActivity::class.java, DeveloperContactActivity.intent(app))
        // Each image counts as loaded only when the ImageView tagged with its URL holds a
        // BitmapDrawable, not merely when the tag is set.
        waitFor("page and images") {
            hasText(screen, "Arena Dev Team") && listOf("developer-avatar", "developer-cover").all { name ->
                find(screen.window.decorView) { it is ImageView && it.tag == "https://api.example/images/$name.png" && it.drawable is BitmapDrawable } != null
            }
        }
        // The number is copied to the clipboard exactly as displayed, spaces and dash included.
        click(screen, "COPY NUMBER")
        assertEquals("+880 1700-000000", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // The button label is matched exactly, padding spaces included. The started view intent
        // carries the same number reduced to digits, without the plus sign.
        click(screen, "  MESSAGE Arena Dev Team ON WHATSAPP  ")
        val whatsapp = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, whatsapp.action)
        assertEquals("https://wa.me/8801700000000", whatsapp.dataString)
    }

    /**
     * A getter, so the shadow notification manager is looked up again on each use.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)

    /** FCM's delivery of a data message, a second after the last; returns the tap intent of the notification showing its body. */
    private fun push(vararg data: Pair<String, String>): Intent? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A new service instance is built for each message, so nothing carries over between pushes
        // except what the notification manager holds.
        Robolectric.buildService(TorraLixFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        // For a message without a body entry the key is null, so this finds only a notification
        // with no text. The blank case is then settled by the isEmpty check.
        val posted = notifications.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == data.toMap()["body"] }
        return posted?.let { shadowOf(it.contentIntent).savedIntent }
    }

    @Test
    fun pushMatchRoomAppUpdateAndBlankMessage() {
        // A message whose only notification body is whitespace must post nothing at all.
        push("gcm.n.e" to "1", "gcm.n.body" to "  ")
        assertTrue(notifications.allNotifications.isEmpty())

        val update = push("type" to "app_update", "title" to "Update", "body" to "Version 2 is out")!!
        // The update's tap intent may be wrapped in a chooser. The inner view intent is unwrapped
        // either way, and only its path is checked.
        val view = if (update.action == Intent.ACTION_CHOOSER) update.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else update
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("/download_app.php", view.data?.path)

        // Match 104 is taken from the URL's query and placed on the tap intent as an integer
        // extra.
        val room = push("type" to "match_room", "body" to "Room published", "url" to "https://arena.example/my_matches.php?match_id=104")!!
        assertEquals(104, room.getIntExtra(MainActivity.EXTRA_MATCH_ID, 0))
        // Starting MainActivity with that tap intent must show the Plays tab with the card tagged
        // 104, whose texts include the value checked below.
        val main = mainSignedIn(room)
        waitFor("plays tab with room 104") {
            main.supportFragmentManager.findFragmentByTag("main-tab-${R.id.nav_plays}")?.isVisible == true && find(main.window.decorView) { it.tag == 104 } != null
        }
        assertTrue(texts(find(main.window.decorView) { it.tag == 104 }!!).contains("7391046"))
    }
}
