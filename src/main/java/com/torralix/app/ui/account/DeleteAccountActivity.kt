/*
 * Builds a screen that asks for the account password and a typed confirmation word, then sends an
 * account deletion request to the server. onCreate assembles the layout and keeps references to
 * both fields, the button and a feedback column, and confirmDelete reads those references, so it
 * relies on onCreate having run first. Both inputs are checked on the device before any request is
 * sent. While the request runs the button shows a busy state, which is reset on an auth error or a
 * failure; a non-null response ends the session instead.
 */
package com.torralix.app.ui.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.torralix.app.R
import com.torralix.app.ui.common.BzApi
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.BzField
import com.torralix.app.ui.common.BzSession
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.addFull
import com.torralix.app.ui.common.bzCard
import com.torralix.app.ui.common.bzColumn
import com.torralix.app.ui.common.bzDangerButton
import com.torralix.app.ui.common.bzField
import com.torralix.app.ui.common.bzIcon
import com.torralix.app.ui.common.bzMessageCard
import com.torralix.app.ui.common.bzPage
import com.torralix.app.ui.common.bzRow
import com.torralix.app.ui.common.bzText
import com.torralix.app.ui.common.bzTopBar
import com.torralix.app.ui.common.setBusy
import com.torralix.app.ui.common.weightParams

import org.json.JSONObject

/** Permanent account deletion. Irreversible — typing DELETE confirms intent. */
class DeleteAccountActivity : AppCompatActivity() {

    /**
     * Holds the error card from a failed attempt; confirmDelete empties it before each request so
     * messages never pile up.
     */
    private var feedbackHost: LinearLayout? = null
    /**
     * These views are created in onCreate, so they are nullable until the layout exists.
     */
    private var password: BzField? = null
    private var confirmation: BzField? = null
    private var button: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = BzColor.BG
        window.navigationBarColor = BzColor.BG

        val page = bzPage(this, scroll = true)
        page.content.addView(bzTopBar(this, "Delete Account", "This action cannot be undone") { finish() })
        page.content.addFull(warningCard(), top = 12)

        val card = bzCard(this, 14, 16)
        password = bzField(this, "Password", "Enter your password", R.drawable.ic_lock, password = true,
            imeAction = EditorInfo.IME_ACTION_NEXT)
        card.addView(password!!.block)
        confirmation = bzField(this, "Confirmation", "Type DELETE to confirm", R.drawable.ic_warning,
            imeAction = EditorInfo.IME_ACTION_DONE)
        card.addView(confirmation!!.block)
        page.content.addFull(card, top = 12)

        // Tapping the button only starts local validation; nothing reaches the server until both
        // checks pass.
        button = bzDangerButton(this, "DELETE MY ACCOUNT") { confirmDelete() }
        page.content.addFull(button!!, top = 12)

        // Added after the button, so an error message appears below it.
        feedbackHost = bzColumn(this)
        page.content.addFull(feedbackHost!!)
        setContentView(page.root)
    }

    private fun warningCard(): LinearLayout {
        val card = bzCard(this, 14, 16,
            fill = BzColor.alpha(BzColor.DANGER, 0.1f), strokeColor = BzColor.alpha(BzColor.DANGER, 0.4f))
        val head = bzRow(this)
        head.addView(bzIcon(this, R.drawable.ic_warning, 20, BzColor.DANGER))
        val t = bzText(this, "Delete your account?", 15f, BzColor.DANGER, bold = true, maxLines = 1)
        t.setPadding(t.context.bzDp(8), 0, 0, 0)
        head.addView(t, weightParams())
        card.addFull(head)
        val body = bzText(
            this,
            "This permanently removes your account, wallet balance, match history and statistics. This cannot be undone.",
            12f, BzColor.TEXT_MUTED,
        )
        body.setPadding(0, body.context.bzDp(8), 0, 0)
        card.addView(body)
        return card
    }

    private fun confirmDelete() {
        val pw = password?.value ?: ""
        // Only blank input is rejected here, so "   " stops, while any other text is sent on and
        // the server judges whether it is correct.
        if (pw.isBlank()) { password?.error("Enter your password"); return }
        val conf = confirmation?.value ?: ""
        // The comparison is exact and case-sensitive, so "delete" or "DELETE " with a trailing
        // space is rejected.
        if (conf != "DELETE") { confirmation?.error("Type DELETE exactly to confirm"); return }
        // With no button there is no way to show progress, so the request is skipped.
        val btn = button ?: return
        btn.setBusy(true, "DELETE MY ACCOUNT")
        feedbackHost?.removeAllViews()
        // The literal is sent rather than conf, and after the check above the two are equal
        // anyway.
        val body = JSONObject().put("action", "delete_account").put("password", pw).put("confirmation", "DELETE")
        // When handleAuthError returns true, the button is re-enabled and no further message is
        // added here.
        BzApi.post(this, "mobile_account.php", body) { data, error, code ->
            if (BzApi.handleAuthError(this, code)) { btn.setBusy(false, "DELETE MY ACCOUNT"); return@post }
            // A non-null payload is treated as success: the session ends and sign-in opens, then
            // the screen closes. The user cannot come back to it.
            if (data != null) {
                BzSession.endSession(this, redirect = true)
                finish()
            } else {
                // Re-enabling the button lets the user retry. The server's error text is shown
                // when present, otherwise a generic message.
                btn.setBusy(false, "DELETE MY ACCOUNT")
                feedbackHost?.addFull(bzMessageCard(this, error ?: "Your account could not be deleted.", BzColor.DANGER))
            }
        }
    }

    companion object {
        /**
         * Builds a plain intent with no extras, since the screen needs no input to start.
         */
        fun intent(context: Context) = Intent(context, DeleteAccountActivity::class.java)
    }
}
