package com.torralix.app.ui.main

import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.BzTheme

/**
 * Shop-screen palette. Each color follows the current light/dark theme.
 */
internal object ShopPalette {
    /**
     * These are getters, so each read checks BzTheme.isLightMode(); an Int stored earlier keeps
     * the old theme's color after a mode switch.
     */
    val LIME: Int get() = if (BzTheme.isLightMode()) 0xFF237A42.toInt() else 0xFFC6FF4A.toInt()
    val TEAL: Int get() = if (BzTheme.isLightMode()) 0xFF087F8C.toInt() else 0xFF57E3DC.toInt()
    /**
     * In light mode HEADING and MUTED reuse the shared BzColor values.
     */
    val HEADING: Int get() = if (BzTheme.isLightMode()) BzColor.TEXT else 0xFFF6FBFF.toInt()
    val MUTED: Int get() = if (BzTheme.isLightMode()) BzColor.TEXT_MUTED else 0xFF9AAFB8.toInt()
    val CARD_START: Int get() = if (BzTheme.isLightMode()) 0xFFFFFFFF.toInt() else 0xFF17222E.toInt()
    val CARD_END: Int get() = if (BzTheme.isLightMode()) 0xFFF0F5EF.toInt() else 0xFF0D141D.toInt()
    val HERO_START: Int get() = if (BzTheme.isLightMode()) 0xFFE5F3E7.toInt() else 0xFF17252B.toInt()
    val SELECTED_START: Int get() = if (BzTheme.isLightMode()) 0xFFDCEFE0.toInt() else 0xFF24332D.toInt()
    val INSET: Int get() = if (BzTheme.isLightMode()) 0xFFE8EFE7.toInt() else 0xFF091119.toInt()
    val ON_ACCENT: Int get() = if (BzTheme.isLightMode()) 0xFFFFFFFF.toInt() else 0xFF101710.toInt()
}
