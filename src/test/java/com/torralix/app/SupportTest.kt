/*
 * Robolectric tests of the support screen. A ticket is refused without a subject, then listed and
 * replied to in its thread, and a dispute is filed against a match picked from a dialog. Form
 * fields are located by the label text that heads each row.
 */
package com.torralix.app

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.torralix.app.ui.account.SupportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The support screen: tickets, their threads and match disputes, signed in against the stub. */
class SupportTest : AppTest() {
    /**
     * A row is a ViewGroup of two or more children whose first is a TextView with the label; the
     * cast throws if find returns null.
     */
    private fun block(activity: Activity, label: String) =
        find(activity.window.decorView) { it is ViewGroup && it.childCount > 1 && (it.getChildAt(0) as? TextView)?.text == label } as ViewGroup

    private fun field(activity: Activity, label: String) = find(block(activity, label)) { it is EditText } as EditText

    private fun support(): SupportActivity {
        signIn()
        return launch(SupportActivity::class.java, SupportActivity.intent(app)).also { screen ->
            waitFor("support list") { hasText(screen, "No disputes filed.") }
        }
    }

    @Test
    fun ticketNeedsSubjectThenIsListedAndItsThreadTakesReply() {
        val screen = support()
        click(screen, "NEW TICKET")
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so the URL field must be plain
        // text whatever variation flags it also carries.
        assertEquals(InputType.TYPE_CLASS_TEXT, field(screen, "Attachment URL (optional)").inputType and InputType.TYPE_MASK_CLASS)
        field(screen, "Description").setText("My bKash deposit is not in the wallet")
        click(screen, "SUBMIT TICKET")
        assertEquals("Enter a subject", field(screen, "Subject").error.toString())
        field(screen, "Subject").setText("Deposit missing")
        click(screen, "SUBMIT TICKET")
        // The list must show TKT-000001, the number the server gives this ticket.
        waitFor("ticket listed") { hasText(screen, "TKT-000001") }
        click(screen, "Deposit missing")
        waitFor("thread") { hasText(screen, "SEND REPLY") }
        assertTrue(hasText(screen, "My bKash deposit is not in the wallet"))
        field(screen, "Message").setText("Any news?")
        click(screen, "SEND REPLY")
        waitFor("reply in conversation") { hasText(screen, "Conversation") }
        // The message field must be cleared once the reply has been sent.
        assertTrue(hasText(screen, "Any news?") && field(screen, "Message").text.isEmpty())
    }

    @Test
    fun disputeNamesTheChosenMatchOfTheUser() {
        val screen = support()
        click(screen, "NEW DISPUTE")
        waitFor("dispute form") { hasText(screen, "SUBMIT DISPUTE") }
        // The second child of the Match row opens the match picker; item 1 of its list is the
        // M-105 match.
        block(screen, "Match").getChildAt(1).performClick()
        val matches = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Clash Squad Live · Round 1 · M-105", matches.listView.adapter.getItem(1))
        shadowOf(matches).clickOnItem(1)
        assertEquals(InputType.TYPE_CLASS_TEXT, field(screen, "Evidence URL (optional)").inputType and InputType.TYPE_MASK_CLASS)
        field(screen, "Subject").setText("Teaming in the final circle")
        field(screen, "Description").setText("Two squads played together")
        click(screen, "SUBMIT DISPUTE")
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("dispute listed") { hasText(screen, "DSP-000001 · Clash Squad Live · Round 1") }
        assertTrue(hasText(screen, "Teaming in the final circle"))
    }
}
