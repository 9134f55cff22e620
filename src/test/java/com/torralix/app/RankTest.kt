package com.torralix.app

import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Rank tab: leaderboard from the stub's results with the user marked, and the SUMMARY tab. */
class RankTest : AppTest() {
    private fun result(username: String, matchId: Int, rank: Int, kills: Int) =
        admin("result", JSONObject().put("username", username).put("match_id", matchId).put("rank_position", rank).put("kill_count", kills))

    @Test
    fun leaderboardMarksUserAndSummaryShowsLatestResultAndHistory() {
        // viper_x passes demo (9 + 1 kills), who then sits in the list below the podium.
        result("viper_x", 105, 2, 10)
        result("demo", 105, 1, 1)
        val main = mainSignedIn()
        tab(main, R.id.nav_rank)
        waitFor("leaderboard") { hasText(main, "CHAMPION") && hasText(main, "ViperX") }
        assertTrue(hasText(main, "DemoAce  ·  YOU"))
        assertTrue(texts(main.window.decorView).contains("04"))

        click(main, "SUMMARY")
        waitFor("summary") { hasText(main, "2 played") }
        assertTrue(hasText(main, "#1st Winner 🥇"))
        assertTrue(hasText(main, "Clash Squad Live"))
        assertTrue(hasText(main, "APPROVED"))
        assertTrue(hasText(main, "Sunday Finals") && hasText(main, "#3 🥉"))
    }
}
