package com.torralix.app

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.torralix.app.ui.common.BzSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The Shop tab: products, UID check, paying from the wallet, order check, the server's refusal. */
class ShopTest : AppTest() {
    private val uid = "512345678"

    private fun shows(main: Activity, text: String) = texts(main.window.decorView).contains(text)

    private fun buy(main: Activity) {
        click(main, "CONFIRM & PAY  •  ৳22")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun verifiedPurchaseMakesOrderThatCheckCompletesAndBeyondBalanceShowsServerError() {
        val main = mainSignedIn()
        tab(main, R.id.nav_shop)
        waitFor("products") { hasText(main, "25 Diamonds") && hasText(main, "Weekly Membership") }
        val player = call("api/mobile_account.php", JSONObject().put("action", "validate_shop_uid").put("player_uid", uid),
            BzSession.token(app)).second.getString("player_name")

        (find(main.window.decorView) { it is EditText && it.hint == "Enter Free Fire UID" } as EditText).setText(uid)
        click(main, "VERIFY UID")
        waitFor("player verified") { hasText(main, "✓  $player") }

        buy(main)
        waitFor("order placed") { shows(main, "PROCESSING") }
        assertEquals(823.0, main.user!!.getDouble("wallet_balance"), 0.001)
        assertEquals("Order placed: 25 Diamonds for $player.", ShadowToast.getTextOfLatestToast())

        // The order card's CHECK button (the buy button also offers CHECK / RETRY while the order is open).
        val checks = mutableListOf<View>()
        find(main.window.decorView) { if (it is TextView && it.text.toString() == "CHECK / RETRY ORDER") checks.add(it); false }
        checks.last().performClick()
        waitFor("order completed") { shows(main, "COMPLETED") }
        assertEquals("Order completed.", ShadowToast.getTextOfLatestToast())

        admin("wallet", JSONObject().put("username", "demo").put("balance", 10))
        buy(main)
        waitFor("server refusal") { ShadowToast.getTextOfLatestToast() == "Your wallet balance is not enough. Please add funds first." }
        assertFalse(shows(main, "PROCESSING"))
    }
}
