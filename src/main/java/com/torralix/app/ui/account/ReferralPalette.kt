/*
 * Provides colour ints for a set of named roles, each holding one light-mode value and one
 * dark-mode value chosen by BzTheme.isLightMode(). Some light-mode branches reuse shared BzColor
 * entries, while the dark-mode branches here are all fixed literals. No value is stored: every
 * property is a getter, so the choice is made again on each read.
 */
package com.torralix.app.ui.account

import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.BzTheme

internal object ReferralPalette {
    /**
     * Because this is a custom getter, the theme is checked on every access, so a theme change
     * shows up on the next read; a caller that copies the value into a field keeps the old colour.
     * The .toInt() calls are needed because Kotlin types hex literals above Int.MAX_VALUE as Long.
     */
    val LIME: Int get() = if (BzTheme.isLightMode()) 0xFF237A42.toInt() else 0xFFC6FF4A.toInt()
    val TEAL: Int get() = if (BzTheme.isLightMode()) BzColor.SECONDARY else 0xFF57E3DC.toInt()
    val TEXT: Int get() = if (BzTheme.isLightMode()) BzColor.TEXT else 0xFFEDF5F7.toInt()
    val HEADING: Int get() = if (BzTheme.isLightMode()) BzColor.TEXT else 0xFFF6FBFF.toInt()
    val MUTED: Int get() = if (BzTheme.isLightMode()) BzColor.TEXT_MUTED else 0xFF9AAFB8.toInt()
    val DESCRIPTION: Int get() = if (BzTheme.isLightMode()) BzColor.TEXT_DIM else 0xFF93A6AF.toInt()
    val CARD_START: Int get() = if (BzTheme.isLightMode()) BzColor.SURFACE else 0xFF17222E.toInt()
    val CARD_END: Int get() = if (BzTheme.isLightMode()) 0xFFF0F5EF.toInt() else 0xFF0D141D.toInt()
    val CODE_BACKGROUND: Int get() = if (BzTheme.isLightMode()) BzColor.INPUT else 0xFF091119.toInt()

    val TIER_START: Int get() = if (BzTheme.isLightMode()) 0xFFF4F8F3.toInt() else 0xFF182531.toInt()
    val TIER_END: Int get() = if (BzTheme.isLightMode()) 0xFFE9F0E8.toInt() else 0xFF0F1721.toInt()

    val CLAIM_TEXT: Int get() = if (BzTheme.isLightMode()) 0xFF173321.toInt() else 0xFF19220B.toInt()

    val HERO_START: Int get() = if (BzTheme.isLightMode()) 0xFFE5F3E7.toInt() else 0xFF17252B.toInt()
    val HERO_MID: Int get() = if (BzTheme.isLightMode()) BzColor.SURFACE else 0xFF111923.toInt()
    val HERO_END: Int get() = if (BzTheme.isLightMode()) BzColor.SURFACE_ALT else 0xFF101722.toInt()
    val SUBTLE: Int get() = if (BzTheme.isLightMode()) BzColor.TEXT_MUTED else 0xFFA7BBC5.toInt()
    val PANEL: Int get() = if (BzTheme.isLightMode()) 0xFFE8EFE7.toInt() else 0xA3070E15.toInt()
    val CODE_TEXT: Int get() = if (BzTheme.isLightMode()) 0xFF237A42.toInt() else 0xFFD9FF87.toInt()

    val CLAIM_START: Int get() = if (BzTheme.isLightMode()) 0xFFBDE6C5.toInt() else 0xFFD4FF67.toInt()
    val CLAIM_END: Int get() = if (BzTheme.isLightMode()) 0xFF91D6A0.toInt() else 0xFFB5F433.toInt()
    val READY_START: Int get() = if (BzTheme.isLightMode()) 0xFFE4F2E6.toInt() else 0xFF183033.toInt()
    val READY_END: Int get() = if (BzTheme.isLightMode()) 0xFFD9EAE0.toInt() else 0xFF0F1C25.toInt()

    val REWARD_LABEL: Int get() = if (BzTheme.isLightMode()) BzColor.TEXT_MUTED else 0xFF92AEB7.toInt()
    val REWARD_VALUE: Int get() = if (BzTheme.isLightMode()) 0xFF087F8C.toInt() else 0xFF8AF1E8.toInt()
    /**
     * The light-mode literal fits in an Int, so it needs no .toInt() conversion.
     */
    val LOCKED_BG: Int get() = if (BzTheme.isLightMode()) 0x00000000 else 0x0010151D.toInt()
}
