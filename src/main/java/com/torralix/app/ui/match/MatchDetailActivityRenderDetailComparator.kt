package com.torralix.app.ui.match

import org.json.JSONObject

private class MatchDetailActivityRenderDetailComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Ascending by slot_number; a missing or non-numeric value counts as 0.
        val score1 = (a as JSONObject).optInt("slot_number")
        val score2 = (b as JSONObject).optInt("slot_number")
        return compareValues(score1, score2)
    }
}
