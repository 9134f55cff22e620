package com.torralix.app.ui.common

import android.content.Context
import android.content.Intent
import com.torralix.app.MobileTokenStore
import com.torralix.app.ui.auth.NativeAuthActivity
import org.json.JSONObject

/**
 * Session helpers. The Bearer token lives in [MobileTokenStore]; the signed-in
 * user and the device registration flag are cached in SharedPreferences.
 */
object BzSession {
    private const val PREFS = "torralix_session_cache"
    /**
     * This is a separate file from the session cache, and endSession never touches it, so the flag
     * survives sign-out.
     */
    private const val REGISTRATION_PREFS = "torralix_registration_state"
    private const val KEY_DEVICE_REGISTERED = "device_has_registered_account"
    private const val KEY_USER = "cached_user_json"

    /** Reads the session token from [MobileTokenStore]. */
    fun token(context: Context): String? = try {
        MobileTokenStore.read(context)
    } catch (_: Exception) {
        // A corrupted stored token must fail closed to a "not signed in" state
        // rather than crashing every screen that reads it.
        MobileTokenStore.clear(context)
        null
    }

    /** Persists the session token into [MobileTokenStore]. */
    fun save(context: Context, token: String) = MobileTokenStore.save(context, token)

    fun cacheUser(context: Context, user: JSONObject?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .apply {
                if (user == null) remove(KEY_USER) else putString(KEY_USER, user.toString())
            }
            .apply()
    }

    /**
     * A missing or unparsable cached user yields null instead of throwing.
     */
    fun cachedUser(context: Context): JSONObject? = try {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_USER, null)
            ?.let { JSONObject(it) }
    } catch (_: Exception) {
        null
    }

    /**
     * An empty token counts as signed out, the same as a missing one.
     */
    fun isSignedIn(context: Context): Boolean = !token(context).isNullOrEmpty()

    fun hasRegisteredOnThisDevice(context: Context): Boolean =
        context.getSharedPreferences(REGISTRATION_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_DEVICE_REGISTERED, false)

    fun markDeviceRegistered(context: Context) {
        context.getSharedPreferences(REGISTRATION_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DEVICE_REGISTERED, true)
            .apply()
    }

    /** Removes the session and optionally opens the auth screen in a fresh task. */
    @JvmStatic
    fun endSession(context: Context, redirect: Boolean) {
        MobileTokenStore.clear(context)
        cacheUser(context, null)
        if (redirect) {
            // NEW_TASK allows starting from a non-Activity context; CLEAR_TASK drops every screen
            // left from the ended session.
            context.startActivity(
                Intent(context, NativeAuthActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
    }

    fun displayName(context: Context): String {
        val user = cachedUser(context) ?: return "Player"
        // A blank name falls back to username; "Player" appears only when that key is absent, so
        // an empty username gives an empty string.
        return user.optString("name").ifBlank { user.optString("username", "Player") }
    }
}
