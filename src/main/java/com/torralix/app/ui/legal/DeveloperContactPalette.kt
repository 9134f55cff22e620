package com.torralix.app.ui.legal

import com.torralix.app.ui.common.BzColor

/**
 * Developer page names mapped onto shared BzColor tokens. Every colour is a getter, so each read
 * follows the current light or dark mode.
 */
internal object DeveloperContactPalette {
    val CARD_START: Int get() = BzColor.SURFACE
    val CARD_END: Int get() = BzColor.SURFACE_ALT
    val COVER_BACKGROUND: Int get() = BzColor.SURFACE_ALT
    val COVER_TOP: Int get() = BzColor.alpha(BzColor.PRIMARY, 0.35f)
    val COVER_MID: Int get() = BzColor.alpha(BzColor.SECONDARY, 0.18f)
    val COVER_BOTTOM: Int get() = BzColor.BG
    val AVATAR_BACKGROUND: Int get() = BzColor.INPUT
    val AVATAR_STROKE: Int get() = BzColor.PRIMARY
    val TILE_BACKGROUND: Int get() = BzColor.INPUT
    val TILE_STROKE: Int get() = BzColor.OUTLINE
}
