/*
 * Helpers that read match JSON to decide whether a match can be joined and which team sizes it
 * allows, plus a loading-column builder.
 */
package com.torralix.app.ui.common

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

fun isMatchJoinable(match: JSONObject): Boolean {
    // An already joined match returns false whatever the joinable flag says.
    if (match.optBoolean("joined")) return false
    if (match.has("joinable")) return match.optBoolean("joinable")
    // Without an explicit flag, fall back to the match status.
    return match.optStringSafe("status", "") in setOf("upcoming", "registering", "room_published")
}

/**
 * Non-positive entries are dropped, so [0, 4, 2, 2] gives [2, 4]; an empty result falls back to
 * team_size_required, at least 1.
 */
fun joinableTeamSizes(match: JSONObject): List<Int> {
    val array = match.optJSONArray("team_sizes_allowed")
    val sizes = array?.let { values ->
        (0 until values.length()).mapNotNull { index -> values.optInt(index).takeIf { it > 0 } }
    }.orEmpty()
    return sizes.ifEmpty { listOf(match.optInt("team_size_required", 1).coerceAtLeast(1)) }
        .distinct()
        .sorted()
}

fun bzCenterLoading(context: Context, message: String = "Loading…"): LinearLayout =
    bzColumn(context).apply {
        addView(context.bzLoading(message), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
    }
