package com.torralix.app

import android.content.Context

/** Keeps the bearer token of the signed-in session in the app's private preferences. */
object MobileTokenStore {
    private const val PREFS = "torralix_session"
    private const val KEY_TOKEN = "bearer_token"

    /** Throws when the stored value is unreadable; callers catch it. */
    @JvmStatic
    fun read(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)

    @JvmStatic
    fun save(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply()
    }

    @JvmStatic
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply()
    }
}
