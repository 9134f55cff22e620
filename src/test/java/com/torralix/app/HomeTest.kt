/*
 * A signed-in MainActivity opens on this tab. The list counts as loaded once a view with id
 * bz_matches_loaded exists, and cards are found by their integer match-id tag. One test checks
 * that open matches are listed and a completed one is not, that the popup appears only once across
 * a reload, and that a card and its JOIN button both open the detail screen. The other makes the
 * stub fail, then retries against a state with no open matches.
 */
package com.torralix.app

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.torralix.app.ui.main.MainActivity
import com.torralix.app.ui.match.MatchDetailActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Job 5: the home tab, the default tab of MainActivity signed in. */
class HomeTest : AppTest() {
    private fun loaded(main: MainActivity) = main.findViewById<View>(R.id.bz_matches_loaded) != null

    private fun card(main: MainActivity, id: Int) = find(main.window.decorView) { it.tag == id }!!

    @Test
    fun listsOpensDetailJoinsAndShowsPopupsOnce() {
        val main = mainSignedIn()
        waitFor("the tournaments") { loaded(main) }
        listOf("Bermuda Solo Clash", "Kalahari Duo Rush", "Clash Squad Live").forEach { assertTrue(it, hasText(main, it)) }
        assertFalse("completed matches are not open", hasText(main, "Sunday Finals"))
        // The latest dialog right after the load is the popup.
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup.isShowing && texts(popup.window!!.decorView).contains("Weekend Cup"))
        popup.dismiss()

        // Shown again, the tab reloads; the popups stay shown once.
        val before = card(main, 101)
        tab(main, R.id.nav_plays)
        tab(main, R.id.nav_home)
        // The reload is detected by identity: a new view for match 101 replaces the one held
        // before.
        waitFor("the reload") { card(main, 101) !== before }
        // Only dialogs that are not bottom sheets and contain the popup text are counted, so
        // exactly one means the reload did not show the popup again.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it !is BottomSheetDialog && texts(it.window!!.decorView).contains("Weekend Cup") })

        card(main, 101).performClick()
        val detail = launch(MatchDetailActivity::class.java, nextStarted()!!)
        waitFor("the detail") { hasText(detail, "Bermuda Solo Clash") }

        // JOIN on the card also starts the detail screen, which then opens its join sheet without
        // a further tap.
        find(card(main, 101)) { it is TextView && it.text == "JOIN" }!!.performClick()
        launch(MatchDetailActivity::class.java, nextStarted()!!)
        waitFor("the join sheet") { ShadowDialog.getLatestDialog().let { it is BottomSheetDialog && it.isShowing } }
    }

    @Test
    fun failedLoadOffersRetryAndEmptyListSaysSo() {
        // Makes the stub fail the matches endpoint, so the first load shows the error state.
        admin("fail", JSONObject().put("endpoint", "mobile_matches.php"))
        val main = mainSignedIn()
        waitFor("the error state") { hasText(main, "Could not load tournaments") }
        assertTrue(hasText(main, "The server could not answer. Please try again."))

        // Clearing the failure and marking matches 101 to 105 completed leaves nothing open, so
        // the retry loads an empty list.
        admin("fail", JSONObject())
        (101..105).forEach { admin("match", JSONObject().put("match_id", it).put("status", "completed")) }
        click(main, "TRY AGAIN")
        waitFor("the empty list") { loaded(main) }
        assertTrue(hasText(main, "No open tournaments"))
    }
}
