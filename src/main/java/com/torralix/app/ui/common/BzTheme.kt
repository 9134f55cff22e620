/*
 * Keeps the app-wide light-mode flag in memory, backed by a SharedPreferences boolean, and
 * supplies Context helpers that convert dp to pixels and build rounded or gradient drawables.
 * initialize should run first; until then isLightMode reports false. applyBzSystemBars reads the
 * flag to pick the system bar icon style.
 */
package com.torralix.app.ui.common

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import androidx.core.view.WindowInsetsControllerCompat

object BzTheme {
    private const val PREFERENCES = "torralix_preferences"
    private const val LIGHT_MODE = "light_mode"

    /**
     * Volatile so that a value set by toggle on one thread is seen by readers on other threads.
     */
    @Volatile
    private var lightMode = false

    fun isLightMode(): Boolean = lightMode

    fun initialize(context: Context) {
        lightMode = context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(LIGHT_MODE, false)
    }

    /**
     * Writes the flipped value asynchronously, updates memory at once, and returns the new value,
     * so false means dark mode is now on.
     */
    fun toggle(context: Context): Boolean {
        val next = !lightMode
        context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(LIGHT_MODE, next)
            .apply()
        lightMode = next
        return next
    }
}

/**
 * Light-appearance bars draw dark icons, which stay readable while the light theme is active.
 */
fun Activity.applyBzSystemBars() {
    window.statusBarColor = BzColor.BG
    window.navigationBarColor = BzColor.SURFACE
    WindowInsetsControllerCompat(window, window.decorView).apply {
        isAppearanceLightStatusBars = BzTheme.isLightMode()
        isAppearanceLightNavigationBars = BzTheme.isLightMode()
    }
}

/** dp -> px */
fun Context.bzDp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
/**
 * Unlike bzDp, which truncates toward zero (3 dp at density 2.625 is 7.875, returned as 7 px),
 * this keeps the fractional pixels.
 */
fun Context.bzDpf(value: Float): Float = value * resources.displayMetrics.density

/** Rounded rect. */
fun Context.bzRounded(color: Int, radiusDp: Int, strokeColor: Int? = null, strokeWidthDp: Int = 1): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color)
        cornerRadius = bzDpf(radiusDp.toFloat())
        // The stroke is added only when a color is given, and its width is converted to whole
        // pixels.
        if (strokeColor != null) setStroke(bzDp(strokeWidthDp), strokeColor)
    }

/** Linear gradient (GradientDrawable angle in multiples of 45°). */
fun Context.bzGradient(
    colors: IntArray, radiusDp: Int,
    orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.TL_BR,
    strokeColor: Int? = null, strokeWidthDp: Int = 1
): GradientDrawable = GradientDrawable(orientation, colors).apply {
    shape = GradientDrawable.RECTANGLE
    cornerRadius = bzDpf(radiusDp.toFloat())
    if (strokeColor != null) setStroke(bzDp(strokeWidthDp), strokeColor)
}

/** Glow fading upward from a translucent tint of [color] to transparent. */
fun Context.bzRadialGlow(color: Int, radiusDp: Int): GradientDrawable =
    GradientDrawable(
        GradientDrawable.Orientation.BOTTOM_TOP,
        intArrayOf(BzColor.alpha(color, 0.22f), 0x00000000)
    ).apply { shape = GradientDrawable.RECTANGLE; cornerRadius = bzDpf(radiusDp.toFloat()) }
