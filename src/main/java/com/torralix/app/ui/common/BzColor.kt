/*
 * Theme-aware ARGB color tokens. Each mode-dependent getter checks BzTheme.isLightMode on every
 * read, so a style built after a theme switch gets the new mode's colors. DANGER, WARNING, PURPLE,
 * GOLD, SILVER and BRONZE return the same value in both modes. alpha gives any token a new
 * transparency.
 */
package com.torralix.app.ui.common

import androidx.core.graphics.ColorUtils

/**
 * TorraLix color tokens that automatically follow the user's selected theme.
 * Use these functions when creating styles that may be reused after a theme switch.
 */
object BzColor {

    /**
     * These accents do not vary by mode, so they are plain constants rather than per-mode choices.
     */
    private const val DANGER_ARGB = 0xFFFF3B3B.toInt()
    private const val WARNING_ARGB = 0xFFFFD600.toInt()
    private const val PURPLE_ARGB = 0xFFA855F7.toInt()
    private const val GOLD_ARGB = 0xFFFFD700.toInt()
    private const val SILVER_ARGB = 0xFFE2E8F0.toInt()
    private const val BRONZE_ARGB = 0xFFCD7F32.toInt()

    /**
     * These are getters, not stored vals, because a cached Int would keep the old theme's color
     * after a switch.
     */
    val BG: Int get() = if (BzTheme.isLightMode()) 0xFFF4F7F2.toInt() else 0xFF0B0F19.toInt()
    val SURFACE: Int get() = if (BzTheme.isLightMode()) 0xFFFFFFFF.toInt() else 0xFF121826.toInt()
    val SURFACE_ALT: Int get() = if (BzTheme.isLightMode()) 0xFFE8EFE7.toInt() else 0xFF1A233A.toInt()
    val CARD: Int get() = if (BzTheme.isLightMode()) 0xFFFFFFFF.toInt() else 0xFF121826.toInt()
    val INPUT: Int get() = if (BzTheme.isLightMode()) 0xFFF0F4EF.toInt() else 0xFF0B0F19.toInt()
    val PRIMARY: Int get() = if (BzTheme.isLightMode()) 0xFF168447.toInt() else 0xFF00FF66.toInt()
    val PRIMARY_DIM: Int get() = if (BzTheme.isLightMode()) 0xFF126D3A.toInt() else 0xFF00CC52.toInt()
    val ON_PRIMARY: Int get() = if (BzTheme.isLightMode()) 0xFFFFFFFF.toInt() else 0xFF0B0F19.toInt()
    val SECONDARY: Int get() = if (BzTheme.isLightMode()) 0xFF087F8C.toInt() else 0xFF00E5FF.toInt()
    val TEXT: Int get() = if (BzTheme.isLightMode()) 0xFF18261D.toInt() else 0xFFFFFFFF.toInt()
    val TEXT_MUTED: Int get() = if (BzTheme.isLightMode()) 0xFF58685E.toInt() else 0xFF94A3B8.toInt()
    val TEXT_DIM: Int get() = if (BzTheme.isLightMode()) 0xFF738177.toInt() else 0xFF64748B.toInt()
    val OUTLINE: Int get() = if (BzTheme.isLightMode()) 0xFFD8E1D7.toInt() else 0xFF1E293B.toInt()
    val SUCCESS: Int get() = if (BzTheme.isLightMode()) 0xFF168447.toInt() else 0xFF00FF66.toInt()
    val DANGER: Int get() = DANGER_ARGB
    val WARNING: Int get() = WARNING_ARGB
    val INFO: Int get() = if (BzTheme.isLightMode()) 0xFF1676B8.toInt() else 0xFF00E5FF.toInt()
    val PURPLE: Int get() = PURPLE_ARGB
    val GOLD: Int get() = GOLD_ARGB
    val SILVER: Int get() = SILVER_ARGB
    val BRONZE: Int get() = BRONZE_ARGB

    /**
     * fraction is expected in 0..1 and the product is truncated, so 0.5 gives alpha 127, not 128.
     * Values outside that range produce an alpha outside 0..255, which setAlphaComponent rejects
     * with an exception.
     */
    fun alpha(color: Int, fraction: Float): Int = ColorUtils.setAlphaComponent(
        color,
        (255 * fraction).toInt(),
    )
}
