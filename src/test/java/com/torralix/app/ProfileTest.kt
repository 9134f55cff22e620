/*
 * Robolectric tests that sign in to the local server and drive the Me tab and the profile,
 * referral, legal and theme screens by visible text or content description. Each test then checks
 * the server's admin state or wallet section, so an action must take effect there and not only on
 * screen. FcmTokenStandIn is a Robolectric shadow that only the log-out test installs, so
 * FirebaseMessaging hands the app a known token whose registration and removal can be looked up.
 */
package com.torralix.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.torralix.app.ui.account.NotificationsActivity
import com.torralix.app.ui.account.ProfileEditActivity
import com.torralix.app.ui.account.ReferralActivity
import com.torralix.app.ui.account.SupportActivity
import com.torralix.app.ui.auth.NativeAuthActivity
import com.torralix.app.ui.common.BzSession
import com.torralix.app.ui.common.BzTheme
import com.torralix.app.ui.legal.DeveloperContactActivity
import com.torralix.app.ui.legal.LegalActivity
import com.torralix.app.ui.main.MainActivity
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Stand-in for Firebase's token service, which this host cannot reach: it hands out one fixed device token. */
@Implements(FirebaseMessaging::class)
class FcmTokenStandIn {
    /**
     * The Task is already complete, so callers that add listeners get the constant token without
     * any Firebase service.
     */
    @Implementation fun getToken(): Task<String> = Tasks.forResult(TOKEN)
    companion object { const val TOKEN = "device-token-1" }
}

/** The Me tab, profile edit and referral screens, signed in against the stub. */
class ProfileTest : AppTest() {
    /**
     * Clicks the row and drains the main looper so the click's queued work runs, then returns what
     * nextStarted gives; the !! fails the test with a NullPointerException when that is null.
     */
    private fun opened(activity: Activity, text: String): Intent {
        click(activity, text)
        shadowOf(Looper.getMainLooper()).idle()
        return nextStarted()!!
    }

    /**
     * Clicks the first view whose contentDescription equals the given text, failing through !!
     * when none matches, then idles the looper so the click's queued work runs.
     */
    private fun tapDescribed(activity: Activity, description: String) {
        find(activity.window.decorView) { it.contentDescription == description }!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A form row is taken to be a ViewGroup with at least two children whose first child is a
     * TextView showing the label; the EditText is then searched inside that row, and the cast
     * throws if the row has none.
     */
    private fun field(activity: Activity, label: String): EditText {
        val block = find(activity.window.decorView) { it is ViewGroup && it.childCount > 1 && (it.getChildAt(0) as? TextView)?.text == label }!!
        return find(block) { it is EditText } as EditText
    }

    /**
     * The cast requires main_root to have a plain ColorDrawable background; the color comes back
     * as a signed ARGB int.
     */
    private fun background(main: MainActivity) = (main.findViewById<View>(R.id.main_root)!!.background as ColorDrawable).color

    private fun balance(token: String) = call("api/mobile_account.php?section=wallet", token = token).second.getJSONObject("wallet").getDouble("wallet_balance")

    private fun me(): MainActivity = mainSignedIn().also { tab(it, R.id.nav_me); waitFor("profile") { hasText(it, "PLAYER OVERVIEW") } }

    @Test
    fun meShowsProfileAndEachRowOpensItsScreen() {
        val main = me()
        assertTrue(texts(main.window.decorView).containsAll(listOf("@demo", "3", "PLAYED", "9", "KILLS", "🪙345.00", "42")))
        // Keys are the exact row texts, including the two leading spaces of the referral row; each
        // row is passed as the assertion message so a failure names it.
        mapOf("Notifications" to NotificationsActivity::class.java, "Support & Disputes" to SupportActivity::class.java,
            "Developer Profile" to DeveloperContactActivity::class.java, "  My Referral" to ReferralActivity::class.java,
            "EDIT PROFILE" to ProfileEditActivity::class.java).forEach { (row, screen) ->
            assertEquals(row, screen.name, opened(main, row).component?.className)
        }
        // The captured intent is launched by hand so the legal screen actually loads and its
        // privacy text can be checked.
        val legal = launch(LegalActivity::class.java, opened(main, "Privacy & Terms"))
        waitFor("privacy page") { hasText(legal, "This policy explains") }
        click(main, "Go to Wallet")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.supportFragmentManager.findFragmentByTag("main-tab-${R.id.nav_wallet}")!!.isHidden)
    }

    @Test
    fun appearanceSwitchesToLightAndRebuildsTheScreen() {
        signIn()
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The controller is kept instead of the activity, because after the theme switch
        // screen.get() returns a new instance, which assertNotSame then checks.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dark = screen.get()
        tab(dark, R.id.nav_me)
        waitFor("profile") { hasText(dark, "Dark mode is active") }
        // 0xFF0B0F19 exceeds Int.MAX_VALUE and so is a Long literal in Kotlin; toInt wraps it to
        // the signed int the drawable returns.
        assertEquals(0xFF0B0F19.toInt(), background(dark))
        click(dark, "Appearance")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(BzTheme.isLightMode())
        val light = screen.get()
        assertNotSame(dark, light)
        assertTrue(hasText(light, "Light mode is active"))
        assertEquals(0xFFF4F7F2.toInt(), background(light))
    }

    @Test
    @Config(shadows = [FcmTokenStandIn::class], instrumentedPackages = ["com.google.firebase.messaging"])
    fun logOutUnregistersTokenEndsServerSessionAndOpensSignIn() {
        val main = me()
        val token = BzSession.token(app)!!
        fun pushTokens() = call("__admin/state").second.getJSONArray("users").getJSONObject(0).getJSONObject("push_tokens")
        // Polled rather than asserted once, since the push token reaches the server some time
        // after the Me tab has loaded.
        waitFor("token registered") { pushTokens().has(FcmTokenStandIn.TOKEN) }
        click(main, "LOG OUT")
        waitFor("sign-in screen") { nextStarted()?.component?.className == NativeAuthActivity::class.java.name }
        assertEquals(0, pushTokens().length())
        // Asking for the user with the old token now gives 401, which shows that the server
        // session ended and not only the local one.
        assertEquals(401, call("api/mobile_auth.php", JSONObject().put("action", "me"), token).first)
        assertFalse(BzSession.isSignedIn(app))
    }

    @Test
    fun editRefusesBadInputAndSavesWhatTheNextLoadReads() {
        signIn()
        val edit = launch(ProfileEditActivity::class.java, ProfileEditActivity.intent(app))
        waitFor("form") { hasText(edit, "SAVE CHANGES") }
        assertEquals("demo", field(edit, "Username").text.toString())
        assertEquals("42", field(edit, "Game level").text.toString())
        // A single space is refused, so the username check applies to blank text and not only to
        // empty text.
        field(edit, "Username").setText(" ")
        click(edit, "SAVE CHANGES")
        assertEquals("Username must be 1-64 characters", field(edit, "Username").error.toString())
        field(edit, "Username").setText("demo")
        field(edit, "Game level").setText("1001")
        click(edit, "SAVE CHANGES")
        assertEquals("Enter a valid level (0-1000)", field(edit, "Game level").error.toString())
        field(edit, "Game level").setText("77")
        field(edit, "In-game name").setText("NewAce")
        click(edit, "SAVE CHANGES")
        waitFor("saved") { edit.isFinishing }
        assertEquals("Profile updated.", ShadowToast.getTextOfLatestToast())
        // A fresh screen must show 77 and NewAce, so the save reached the data the form loads
        // from.
        val next = launch(ProfileEditActivity::class.java, ProfileEditActivity.intent(app))
        waitFor("form") { hasText(next, "SAVE CHANGES") }
        assertEquals("NewAce", field(next, "In-game name").text.toString())
        assertEquals("77", field(next, "Game level").text.toString())
    }

    @Test
    fun referralCodeCopiesAndShares() {
        signIn()
        val screen = launch(ReferralActivity::class.java, ReferralActivity.intent(app))
        waitFor("code") { hasText(screen, "DEMO2024") }
        tapDescribed(screen, "Copy referral code")
        assertEquals("DEMO2024", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        tapDescribed(screen, "Share referral code")
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("DEMO2024"))
    }

    @Test
    fun friendWithTheCodeCountsAndClaimPaysEachTier() {
        val token = signIn()
        val hash = "friend-registration-1"
        // Hex SHA-256 of play-integrity-standin: plus the request hash, two lowercase digits per
        // byte for 64 in all, the same string StandardIntegrityManager's provider formats with
        // %064x.
        val digest = MessageDigest.getInstance("SHA-256").digest("play-integrity-standin:$hash".toByteArray()).joinToString("") { "%02x".format(it) }
        // Registers with demo's code DEMO2024 and an integrity token built the way the provider
        // builds it for this request hash; the friend's session token is kept for the join below.
        val friend = call("api/mobile_auth.php", JSONObject().put("action", "register").put("username", "friend_one")
            .put("email", "friend@arena.example").put("phone", "01900000001").put("password", "friend1234")
            .put("referral_code", "DEMO2024").put("request_hash", hash).put("integrity_token", "standin-integrity.$digest")).second.getString("token")
        admin("wallet", JSONObject().put("username", "friend_one").put("balance", 100))
        call("api/mobile_join.php", JSONObject().put("match_id", 101).put("team_size", 1)
            .put("players", JSONArray().put(JSONObject().put("game_uid", "699999999").put("game_name", "FriendOne"))), friend)
        val screen = launch(ReferralActivity::class.java, ReferralActivity.intent(app))
        waitFor("referrals") { hasText(screen, "3 total sign-ups") }
        assertTrue(hasText(screen, "3 / 5") && hasText(screen, "friend_one"))
        tapDescribed(screen, "Claim referral reward")
        waitFor("next tier ready") { hasText(screen, "Milestone unlocked · 3 referrals") }
        // The first claim lifts demo's balance to 855 and the second to 905, so the second tier
        // pays 905 - 855 = 50.
        assertEquals(855.0, balance(token), 0.001)
        tapDescribed(screen, "Claim referral reward")
        waitFor("all claimed") { !hasText(screen, "Milestone unlocked") && hasText(screen, "3 / 5") }
        assertEquals(905.0, balance(token), 0.001)
    }
}
