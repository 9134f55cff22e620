package com.torralix.app.ui.main

import com.torralix.app.ui.common.BzColor

/**
 * Wallet names mapped onto shared BzColor tokens. Several names share one token, e.g. SURFACE_LOW
 * and SURFACE_HIGH.
 */
internal object WalletPalette {
    val BACKGROUND get() = BzColor.BG
    val SURFACE get() = BzColor.SURFACE
    val SURFACE_LOW get() = BzColor.SURFACE_ALT
    val SURFACE_HIGH get() = BzColor.SURFACE_ALT
    val SURFACE_LOWEST get() = BzColor.INPUT
    val OUTLINE get() = BzColor.OUTLINE
    val TEXT get() = BzColor.TEXT
    val TEXT_VARIANT get() = BzColor.TEXT_MUTED
    val PRIMARY get() = BzColor.PRIMARY
    /**
     * Same color as PRIMARY, paired with ON_PRIMARY for content drawn on it.
     */
    val PRIMARY_CONTAINER get() = BzColor.PRIMARY
    val ON_PRIMARY_CONTAINER get() = BzColor.ON_PRIMARY
    val SECONDARY get() = BzColor.SECONDARY
    val SUCCESS get() = BzColor.SUCCESS
    val WARNING get() = BzColor.WARNING
    val ERROR get() = BzColor.DANGER
}
