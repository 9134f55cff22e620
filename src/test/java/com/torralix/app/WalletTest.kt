/*
 * Robolectric tests of the Wallet tab and the wallet action screen against the local server.
 * Deposits stay pending until checked, a withdrawal below the allowed range is refused on the
 * form, history pages and filters, and the action screen submits both modes. Fields are found by
 * hint text or filled in tree order.
 */
package com.torralix.app

import android.app.Activity
import android.widget.EditText
import com.torralix.app.ui.account.WalletActionActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The Wallet tab and the wallet action screen against the stub's wallet. */
class WalletTest : AppTest() {
    private fun edits(screen: Activity): List<EditText> {
        val all = mutableListOf<EditText>()
        // The predicate always returns false, so it serves only to collect every EditText in
        // view-tree order.
        find(screen.window.decorView) { if (it is EditText) all.add(it); false }
        return all
    }

    /**
     * Matches hints by substring and takes the first in tree order; first throws if none matches.
     */
    private fun field(screen: Activity, hint: String) = edits(screen).first { it.hint?.toString()?.contains(hint) == true }

    @Test
    fun depositIsPendingUntilCheckedAndWithdrawalBelowMinimumIsRefused() {
        val main = mainSignedIn()
        tab(main, R.id.nav_wallet)
        waitFor("balance and gateways") { hasText(main, "845.00") && hasText(main, "01711000111") && hasText(main, "Nagad") }

        field(main, "50.00").setText("100")
        field(main, "01XXXXXXXXX").setText("01712345678")
        field(main, "A1B2C3D4E5").setText("TRX77001")
        click(main, "SUBMIT DEPOSIT REQUEST")
        waitFor("pending deposit") { hasText(main, "1 PROCESSING") && hasText(main, "TrxID: TRX77001") }
        // A pending deposit leaves the balance at 845.00 until the check approves it, after which
        // 845 + 100 = 945.
        assertTrue(hasText(main, "845.00"))
        click(main, "CHECK STATUS")
        waitFor("deposit approved") { hasText(main, "945.00") && !hasText(main, "Pending Deposits") }
        assertEquals("Deposit approved: ৳100.00 credited to your wallet.", ShadowToast.getTextOfLatestToast())

        click(main, "WITHDRAW")
        waitFor("withdrawal form") { hasText(main, "WITHDRAWAL REQUEST") }
        val amount = field(main, "100.00")
        amount.setText("50")
        field(main, "01XXXXXXXXX").setText("01712345678")
        click(main, "REQUEST WITHDRAWAL")
        // 50 is below the minimum, so the form shows an error and no withdrawal row appears.
        assertTrue(amount.error.toString().startsWith("Amount must be between"))
        assertFalse(hasText(main, "Withdrawal to bKash"))
        amount.setText("150")
        click(main, "REQUEST WITHDRAWAL")
        // 150 passes, and the balance drops from 945 to 795.
        waitFor("withdrawal recorded") { hasText(main, "Withdrawal to bKash") && hasText(main, "795.00") }
    }

    @Test
    fun historyFiltersAndPagesThroughTransactions() {
        val token = signIn()
        // Eleven deposits of 60 are added through the API so the history needs a second page,
        // which then holds the older prize entry.
        repeat(11) {
            call("api/mobile_account.php", JSONObject().put("action", "deposit").put("gateway", "nagad").put("amount", 60)
                .put("sender_number", "01812345678").put("transaction_id", "NG000$it"), token)
        }
        val main = mainSignedIn()
        tab(main, R.id.nav_wallet)
        waitFor("first page") { hasText(main, "PAGE 1 OF 2") }
        assertFalse(hasText(main, "Prize: Sunday Finals"))
        click(main, "NEXT")
        waitFor("second page") { hasText(main, "PAGE 2 OF 2") && hasText(main, "Prize: Sunday Finals (#3)") }
        click(main, "PREVIOUS")
        waitFor("back to first page") { hasText(main, "PAGE 1 OF 2") }

        click(main, "REWARDS")
        // The REWARDS filter fits on one page and excludes the deposits.
        waitFor("rewards only") { hasText(main, "PAGE 1 OF 1") && hasText(main, "Prize: Sunday Finals (#3)") }
        assertFalse(hasText(main, "Deposit via Nagad"))
    }

    private fun submitOnActionScreen(mode: String, values: List<String>, button: String, reply: String) {
        val screen = launch(WalletActionActivity::class.java, WalletActionActivity.intent(app, mode))
        waitFor("$mode gateways") { hasText(screen, "Select") }
        click(screen, "Select")
        // Item 1 of the gateway dialog is the gateway with number 01811000222, checked on the next
        // line.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertTrue(hasText(screen, "01811000222"))
        // zip pairs values with fields in tree order and stops at the shorter list, so extra
        // fields keep their contents.
        edits(screen).zip(values).forEach { (edit, value) -> edit.setText(value) }
        click(screen, button)
        waitFor("$mode reply") { hasText(screen, reply) }
    }

    @Test
    fun walletActionScreenSubmitsEachMode() {
        signIn()
        submitOnActionScreen("deposit", listOf("200", "01812345678", "NGTX9001"), "SUBMIT DEPOSIT", "pending verification")
        submitOnActionScreen("withdraw", listOf("120", "01812345678"), "REQUEST WITHDRAWAL", "Withdrawal of ৳120.00 requested")
    }
}
