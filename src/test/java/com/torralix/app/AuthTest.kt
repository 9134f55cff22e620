/*
 * The screen is reached as the app reaches it, by starting MainActivity without a session, and
 * fields are filled by their hints. One test registers, logs out and signs in again, checking that
 * a device that has registered is then offered sign-in only. The other checks that an empty login
 * is caught before any request and that a server refusal keeps the form open. Handovers are
 * followed through started intents, and each one is launched by hand.
 */
package com.torralix.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.torralix.app.ui.auth.NativeAuthActivity
import com.torralix.app.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 4: the sign-in and registration screen, reached as the app reaches it without a session. */
class AuthTest : AppTest() {
    /**
     * MainActivity with no stored session must start NativeAuthActivity at once; that intent is
     * then launched.
     */
    private fun authScreen(): NativeAuthActivity {
        launch(MainActivity::class.java)
        val next = nextStarted()
        assertEquals(NativeAuthActivity::class.java.name, next?.component?.className)
        return launch(NativeAuthActivity::class.java, next!!)
    }

    private fun field(screen: Activity, hint: String) =
        find(screen.window.decorView) { it is EditText && it.hint == hint } as EditText

    private fun fill(screen: Activity, vararg values: Pair<String, String>) =
        values.forEach { (hint, text) -> field(screen, hint).setText(text) }

    /** Taps the form's button; a mode tab may read the same label, and it comes first. */
    private fun press(screen: Activity, label: String) {
        val buttons = mutableListOf<TextView>()
        // The predicate records every match and returns false, so find walks the whole tree
        // instead of stopping at the first.
        find(screen.window.decorView) { if (it is TextView && it.text.toString() == label) buttons.add(it); false }
        // last() throws if no view reads the label, which fails the test.
        buttons.last().performClick()
    }

    /** Waits for [screen] to hand over to the next activity of [type] and runs that one. */
    private fun <T : Activity> next(type: Class<T>): T {
        var intent: Intent? = null
        // nextStarted() removes the intent it returns, so an intent seen on an earlier pass is
        // kept. The wait ends once the kept intent names the expected class.
        waitFor("${type.simpleName} started") { intent = nextStarted() ?: intent; intent?.component?.className == type.name }
        return launch(type, intent!!)
    }

    @Test
    fun registerThenSignOutAndSignInAgain() {
        // Notifications are allowed before MainActivity opens, as mainSignedIn also does.
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val screen = authScreen()
        click(screen, "REGISTER")
        fill(screen, "3-24 letters, digits, _ or ." to "rookie_one", "you@example.com" to "rookie@example.com",
            "01XXXXXXXXX" to "01911222333", "At least 6 characters" to "secret99", "Type the password again" to "secret99")
        (find(screen.window.decorView) { it is CheckBox } as CheckBox).isChecked = true
        press(screen, "CREATE ACCOUNT")
        val main = next(MainActivity::class.java)
        // The signed-in main screen is recognised by its bottom navigation holding six children.
        assertEquals(6, main.findViewById<ViewGroup>(R.id.bottom_navigation)!!.childCount)

        tab(main, R.id.nav_me)
        click(main, "LOG OUT")
        val again = next(NativeAuthActivity::class.java)
        // Registered on this device: only sign-in is offered now.
        assertFalse(hasText(again, "REGISTER"))
        assertFalse(hasText(again, "CREATE ACCOUNT"))
        assertTrue(hasText(again, "already registered on this device"))
        fill(again, "Username, email or phone" to "rookie_one", "Your password" to "secret99")
        press(again, "SIGN IN")
        val signedIn = next(MainActivity::class.java)
        // The user held by the new MainActivity must be the account just registered, not the
        // seeded demo player.
        assertEquals("rookie_one", signedIn.user?.optString("username"))
    }

    @Test
    fun signInErrorsKeepTheForm() {
        val screen = authScreen()
        // With the form empty, the login field gets an error and no request starts, which the
        // absent PLEASE WAIT label shows.
        press(screen, "SIGN IN")
        assertNotNull(field(screen, "Username, email or phone").error)
        assertFalse("no request without a login", hasText(screen, "PLEASE WAIT"))

        fill(screen, "Username, email or phone" to "demo", "Your password" to "wrong-password")
        press(screen, "SIGN IN")
        // A wrong password reaches the server. Its message is shown, the screen stays open and
        // nothing is started.
        waitFor("the server's error") { hasText(screen, "Invalid login or password.") }
        assertFalse(screen.isFinishing)
        assertNull(nextStarted())
    }
}
