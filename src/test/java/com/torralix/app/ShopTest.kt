/*
 * Robolectric test of the Shop tab against the local server. It verifies a player UID, pays for
 * two packages from the wallet, completes both orders through their CHECK buttons and finally sees
 * a purchase refused for lack of funds. Wallet figures are read from MainActivity's user object
 * after each step.
 */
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

    /**
     * The price is part of the button text, so it must match the selected package; the confirm
     * dialog's positive button then submits the order.
     */
    private fun buy(main: Activity, price: String = "৳22") {
        click(main, "CONFIRM & PAY  •  $price")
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
        // The expected player name comes from the server's own UID check, so the on-screen match
        // does not depend on a fixed name.
        val player = call("api/mobile_account.php", JSONObject().put("action", "validate_shop_uid").put("player_uid", uid),
            BzSession.token(app)).second.getString("player_name")

        (find(main.window.decorView) { it is EditText && it.hint == "Enter Free Fire UID" } as EditText).setText(uid)
        click(main, "VERIFY UID")
        waitFor("player verified") { hasText(main, "✓  $player") }

        buy(main)
        waitFor("order placed") { shows(main, "PROCESSING") }
        // The ৳22 package leaves 823; after both checks the balance is 778, which is 823 - 45 for
        // the second package.
        assertEquals(823.0, main.user!!.getDouble("wallet_balance"), 0.001)
        assertEquals("Order placed: 25 Diamonds for $player.", ShadowToast.getTextOfLatestToast())

        // A second package for the same UID, while the first order is still open.
        click(main, "50 Diamonds")
        click(main, "VERIFY UID")
        waitFor("player verified again") { hasText(main, "✓  $player") }
        buy(main, "৳45")
        waitFor("second order placed") { ShadowToast.getTextOfLatestToast() == "Order placed: 50 Diamonds for $player." }

        // The order cards' CHECK buttons, newest first (the buy button also offers CHECK / RETRY while its order is open).
        fun checks() = mutableListOf<View>().also { out ->
            find(main.window.decorView) { if (it is TextView && it.text.toString() == "CHECK / RETRY ORDER") out.add(it); false }
        }
        // Cards are listed newest first, so last() is the older, 25 Diamonds order.
        checks().last().performClick()
        waitFor("older order completed") { shows(main, "COMPLETED") }
        assertEquals("Order completed.", ShadowToast.getTextOfLatestToast())
        assertFalse("the open order's key was dropped", shows(main, "CONFIRM & PAY  •  ৳45"))
        checks().last().performClick()
        waitFor("order completed") { !shows(main, "PROCESSING") }
        assertEquals(778.0, main.user!!.getDouble("wallet_balance"), 0.001)

        // 10 is below the ৳45 price, so the server refuses and no new PROCESSING order appears.
        admin("wallet", JSONObject().put("username", "demo").put("balance", 10))
        buy(main, "৳45")
        waitFor("server refusal") { ShadowToast.getTextOfLatestToast() == "Your wallet balance is not enough. Please add funds first." }
        assertFalse(shows(main, "PROCESSING"))
    }
}
