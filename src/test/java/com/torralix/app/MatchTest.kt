/*
 * Drives the Plays tab's filters, password reveal and copy, and its countdown after the user
 * returns to the tab. It also covers routing from a room notification, the detail screen's
 * sections, and a duo join that is checked on the device before the server charges and records it.
 * Room notifications come from running the messaging service and taking the posted notification's
 * tap intent. That intent is then given to a running MainActivity as a new intent or used to start
 * it. Looper time is advanced by hand wherever the screen waits on timers or animation frames.
 */
package com.torralix.app

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.messaging.RemoteMessage
import com.torralix.app.ui.main.MainActivity
import com.torralix.app.ui.match.MatchDetailActivity
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Plays tab (MatchesFragment) and the match detail / join screen, against the stub. */
class MatchTest : AppTest() {
    /**
     * Runs the click's posted work, so its effect is visible before the next check.
     */
    private fun tap(root: View, text: String) {
        click(root, text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Collects every EditText with the hint, in tree order, because the join sheet repeats the
     * same hint for each player.
     */
    private fun edits(root: View, hint: String): List<EditText> =
        mutableListOf<EditText>().also { out -> find(root) { if (it is EditText && it.hint == hint) out.add(it); false } }

    /**
     * The Plays fragment is found by the tag MainActivity gives each tab, and counts as loaded
     * once match 104's heading shows.
     */
    private fun playsLoaded(main: MainActivity): View {
        val view = main.supportFragmentManager.findFragmentByTag("main-tab-${R.id.nav_plays}")!!.requireView()
        waitFor("joined rooms") { "MATCH #104" in texts(view) }
        return view
    }

    @Test
    fun playsListsJoinedRoomsFiltersRevealsCopiesAndOpensDetail() {
        val main = mainSignedIn()
        tab(main, R.id.nav_plays)
        val plays = playsLoaded(main)
        assertTrue(texts(plays).containsAll(listOf("MATCH #105", "2 Active")))
        assertFalse("completed match listed", "MATCH #106" in texts(plays))
        // LIVE keeps only 105 and UPCOMING only 104, so the two open rooms fall under different
        // filters.
        tap(plays, "LIVE")
        assertEquals(listOf("MATCH #105"), texts(plays).filter { it.startsWith("MATCH #") })
        tap(plays, "UPCOMING")
        assertEquals(listOf("MATCH #104"), texts(plays).filter { it.startsWith("MATCH #") })

        val card = find(plays) { it.tag == 104 }!!
        // On the card, "tx2580" is hidden until revealed, while "7391046" is shown from the start.
        assertTrue("7391046" in texts(card) && "tx2580" !in texts(card))
        // The tile sits two levels above its PASSWORD label. Its clickable image reveals the
        // password, and its COPY button puts it on the clipboard.
        val passwordTile = find(card) { it is TextView && it.text == "PASSWORD" }!!.parent.parent as View
        find(passwordTile) { it is ImageView && it.hasOnClickListeners() }!!.performClick()
        assertTrue("tx2580" in texts(passwordTile))
        tap(passwordTile, "COPY")
        assertEquals("tx2580", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        card.performClick()
        val detail = launch(MatchDetailActivity::class.java, nextStarted()!!)
        waitFor("match 104 detail") { hasText(detail, "Bermuda Remastered Night") }
    }

    /** The intent of the notification that a "match_room" push for match 104 posts. */
    private fun roomPushIntent(): Intent {
        // The service is set up through its lifecycle and given a match_room message with no body.
        // The last posted notification is taken to be this one.
        Robolectric.setupService(TorraLixFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("push@fcm").addData("type", "match_room").addData("title", "Room out")
                .addData("url", "https://arena.example/my_matches.php?match_id=104").build()
        )
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        return shadowOf(notification.contentIntent).savedIntent
    }

    @Test
    fun returningToPlaysKeepsCountdownTickingAndRoomPushWhileAwayShowsAllRooms() {
        val main = mainSignedIn()
        tab(main, R.id.nav_plays)
        val plays = playsLoaded(main)
        // The countdown is the card text with digits, a colon and two digits, optionally followed
        // by another colon and two digits.
        val countdown = find(find(plays) { it.tag == 104 }!!) { it is TextView && Regex("\\d+:\\d\\d(:\\d\\d)?").matches(it.text) } as TextView
        tab(main, R.id.nav_home)
        tab(main, R.id.nav_plays)
        // The text is read after returning to the tab. The wait passes only if a second of clock
        // time changes the same view, so the reload must keep that view and its timer.
        val shown = countdown.text.toString()
        waitFor("countdown ticks after the same rooms reload") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            countdown.text.toString() != shown
        }

        // With LIVE selected, 104 is filtered out; the room intent delivered while on the home tab
        // must bring Plays back to ALL.
        tap(plays, "LIVE")
        tab(main, R.id.nav_home)
        // Delivered to the running activity as a new intent, as when the notification is tapped
        // while the app is open.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, roomPushIntent())
        waitFor("room 104 listed again under ALL") { "MATCH #104" in texts(plays) }
    }

    @Test
    fun matchRoomNotificationOpensPlaysAndScrollsToItsCard() {
        // Starting MainActivity with the room intent must open Plays and scroll to match 104's
        // card.
        val plays = playsLoaded(mainSignedIn(roomPushIntent()))
        val card = find(plays) { it.tag == 104 }!!
        val scroll = find(plays) { it is ScrollView } as ScrollView
        var top = 0
        var view: View = card
        // The card's offset within the scroll content is the sum of the tops of the card and its
        // ancestors, up to the scroll's direct child.
        while (view !== scroll.getChildAt(0)) { top += view.top; view = view.parent as View }
        // A smooth scroll moves on drawn frames: the clock runs and each frame's scroll step is taken.
        waitFor("scroll to room 104") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            scroll.computeScroll()
            // top > 0 keeps a card already at the very top from passing without any scroll.
            top > 0 && scroll.scrollY == top
        }
    }

    @Test
    fun detailShowsPrizesRulesSlotsAndPlayersDialog() {
        signIn()
        val detail = launch(MatchDetailActivity::class.java, MatchDetailActivity.intent(app, 101))
        waitFor("match 101") { hasText(detail, "Bermuda Solo Clash") }
        // Each label is matched as a substring anywhere on the screen; the escaped symbol before
        // 300.00 is part of the amount's text.
        for (text in listOf("Prize Pool Breakdown", "1st Place", "\uD83E\uDE99300.00", "Per Kill Bonus", "Rule #4", "4 / 48 Filled"))
            assertTrue("missing $text", hasText(detail, text))
        // The players button's label carries the count, and its dialog lists the registered slots.
        click(detail, "PLAYERS 4")
        val players = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(players.containsAll(listOf("Joined Players", "4 player slots registered", "ShadowKing", "ViperX")))
    }

    @Test
    fun duoJoinRefusesShortUidThenSendsBothPlayersAndCharges() {
        val token = signIn()
        val detail = launch(MatchDetailActivity::class.java, MatchDetailActivity.intent(app, 102))
        waitFor("match 102") { hasText(detail, "Kalahari Duo Rush") }
        click(detail, "PAY \uD83E\uDE9960.00 & JOIN")
        val sheet = (ShadowDialog.getLatestDialog() as BottomSheetDialog).window!!.decorView
        // Index 1 is the teammate's UID field. The first is left as the form fills it; the server
        // later records 512345678 for it, a value this test never types.
        val uid2 = edits(sheet, "Enter 5-15 digit UID")[1]
        uid2.setText("123")
        edits(sheet, "Teammate 2 IGN")[0].setText("MateTwo")
        edits(sheet, "e.g. Booyah Kings BD")[0].setText("Duo Kings")
        // A three-digit UID is refused on the device: the field shows an error and the pay button
        // stays enabled, so no request is pending.
        tap(sheet, "CONFIRM & PAY \uD83E\uDE9960.00")
        assertNotNull("short UID accepted", uid2.error)
        assertTrue("request sent", find(sheet) { it is TextView && it.text.startsWith("CONFIRM & PAY") }!!.isEnabled)

        uid2.setText("700000002")
        tap(sheet, "CONFIRM & PAY \uD83E\uDE9960.00")
        waitFor("joined") { hasText(detail, "Your registration") }
        assertTrue(hasText(detail, "PLAYERS 4") && hasText(detail, "MateTwo"))
        val me = call("api/mobile_auth.php", JSONObject().put("action", "me"), token).second
        // The balance must drop from 845.0 by exactly the 60.00 on the button, within 0.001.
        assertEquals(845.0 - 60.0, me.getJSONObject("user").getDouble("wallet_balance"), 0.001)
        val regs = call("__admin/state").second.getJSONArray("registrations")
        // Registrations for match 102 under this team name are read from the stub's full state;
        // both players' UIDs must be there.
        val mine = (0 until regs.length()).map { regs.getJSONObject(it) }.filter { it.getInt("match_id") == 102 && it.getString("team_name") == "Duo Kings" }
        assertEquals(setOf("512345678", "700000002"), mine.map { it.getString("game_uid") }.toSet())
    }

    @Test
    fun openJoinShowsSheetOverTranslucentTheme() {
        signIn()
        val detail = launch(MatchDetailActivity::class.java, MatchDetailActivity.intent(app, 101, openJoin = true))
        // Opening with openJoin, the detail theme must be translucent. The styled-attribute array
        // is recycled after it is read.
        val attrs = detail.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
        assertTrue("theme not translucent", attrs.getBoolean(0, false))
        attrs.recycle()
        waitFor("join sheet") { (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.isShowing == true }
        assertTrue("Confirm Registration" in texts(ShadowDialog.getLatestDialog().window!!.decorView))
    }
}
