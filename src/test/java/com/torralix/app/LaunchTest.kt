/*
 * Starts SplashActivity with a launcher intent and follows the intents it starts. With internet,
 * it starts MainActivity within a second of looper time, and MainActivity, with no session, starts
 * the sign-in screen. Without internet, it starts nothing and shows a dialog. The dialog's
 * positive button checks the network again on each press, keeping the dialog open while offline.
 */
package com.torralix.app

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.torralix.app.ui.auth.NativeAuthActivity
import com.torralix.app.ui.main.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The app started from its launcher, as Android starts it. */
class LaunchTest : AppTest() {
    private fun launcher() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)

    @Test
    fun launcherReachesSignInWithoutSession() {
        Robolectric.buildActivity(SplashActivity::class.java, launcher()).setup()
        // A second of looper time lets any delayed start from the splash run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        val main = nextStarted()
        assertEquals(MainActivity::class.java.name, main?.component?.className)
        launch(MainActivity::class.java, main!!)
        val next = nextStarted()
        assertEquals(NativeAuthActivity::class.java.name, next?.component?.className)
        val screen = launch(NativeAuthActivity::class.java, next!!)
        println("Reached: ${screen.javaClass.simpleName}")
    }

    @Test
    fun offlineSplashShowsDialogAndRetryChecksAgain() {
        setInternet(false)
        Robolectric.buildActivity(SplashActivity::class.java, launcher()).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // Offline, nothing is started within that second; the dialog is shown instead.
        assertNull(nextStarted())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Pressing retry while still offline keeps the dialog open and shows a toast. Once the
        // network is validated again, the same button starts MainActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        assertNotNull(ShadowToast.getLatestToast())
        setInternet(true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
    }
}
