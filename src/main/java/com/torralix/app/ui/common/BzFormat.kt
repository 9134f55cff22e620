/*
 * Top-level helpers that turn raw JSON fields and server timestamps into display strings. The JSON
 * getters return the fallback for missing or JSON-null keys. The date helpers replace "T" with a
 * space and drop fractional seconds before parsing with a fixed pattern, then fall back to raw
 * text on failure. parseServerTime and countdownText together turn a server start time into a live
 * label.
 */
package com.torralix.app.ui.common

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

fun JSONObject.optStringSafe(key: String, fallback: String = ""): String {
    // Plain optString would turn a JSON null into the text "null", but the isNull check returns
    // the fallback instead.
    return if (has(key) && !isNull(key)) optString(key, fallback) else fallback
}

fun JSONObject.optDoubleSafe(key: String, fallback: Double = 0.0): Double {
    return if (has(key) && !isNull(key)) optDouble(key, fallback) else fallback
}

fun formatCoins(amount: Double): String = "\uD83E\uDE99" + String.format(Locale.US, "%,.2f", amount)

fun compactNumber(value: Int): String = when {
    value >= 1_000_000 -> String.format(Locale.US, "%.1fM", value / 1_000_000.0)
    // Values under 10,000 stay exact; 12,345 gives "12.3K" and 2,500,000 gives "2.5M".
    value >= 10_000 -> String.format(Locale.US, "%.1fK", value / 1_000.0)
    else -> value.toString()
}

fun formatDateTime(raw: String): String {
    if (raw.isBlank()) return "TBA"
    return try {
        val source = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val date = source.parse(raw.replace("T", " ").substringBefore(".")) ?: return raw
        SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(date)
    } catch (e: Exception) {
        raw
    }
}

fun formatDate(raw: String): String {
    if (raw.isBlank()) return "—"
    return try {
        val source = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val date = source.parse(raw.replace("T", " ").substringBefore(".")) ?: return raw
        SimpleDateFormat("dd MMM yyyy", Locale.US).format(date)
    } catch (e: Exception) {
        // Unparseable input falls back to its first ten characters, which covers a bare yyyy-MM-dd
        // string with no time part.
        raw.take(10)
    }
}

fun countdownText(targetMillis: Long, nowMillis: Long = System.currentTimeMillis()): String {
    val diff = targetMillis - nowMillis
    if (diff <= 0) return "Starting now"
    val totalSeconds = diff / 1000
    // Example: 90,061 s is 1 day, 1 h, 1 min and 1 s and shows "1d 1h", while 3,725 s shows
    // "01:02:05".
    val days = totalSeconds / 86400
    val hours = (totalSeconds % 86400) / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return when {
        days > 0 -> "${days}d ${hours}h"
        hours > 0 -> String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
        else -> String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }
}

fun parseServerTime(raw: String): Long {
    if (raw.isBlank()) return 0L
    return try {
        val source = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Timestamps are read in the device's default zone. A blank or bad string yields 0, which
        // countdownText shows as "Starting now".
        source.timeZone = TimeZone.getDefault()
        source.parse(raw.replace("T", " ").substringBefore("."))?.time ?: 0L
    } catch (e: Exception) {
        0L
    }
}
