/*
 * Keeps the site logo URL in private shared preferences and supplies a bundled drawable for when
 * no URL is stored.
 */
package com.torralix.app.ui.common

import android.content.Context
import com.torralix.app.R

object BzBranding {
    private const val PREFS = "torralix_branding"
    private const val KEY_LOGO_URL = "site_logo_url"

    /**
     * A blank stored value reads back as null, so callers fall back to logoPlaceholder.
     */
    fun logoUrl(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LOGO_URL, null)
            ?.takeIf { it.isNotBlank() }

    fun saveLogoUrl(context: Context, url: String): Boolean {
        val normalized = url.trim()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val old = prefs.getString(KEY_LOGO_URL, null)
        // Returns false when the trimmed URL matches the stored one, so callers can skip reloading
        // the logo.
        if (old == normalized) return false
        prefs.edit().putString(KEY_LOGO_URL, normalized).apply()
        return true
    }

    fun logoPlaceholder(): Int = R.drawable.torralix_app_logo
}
