package com.torralix.app.ui.main

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

import com.torralix.app.R
import com.torralix.app.ui.common.BzColor
import com.torralix.app.ui.common.bzDp
import com.torralix.app.ui.common.bzRounded

class BzBottomNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    var selectedTabId: Int = R.id.nav_home
        set(value) {
            // Assigning the current id again does nothing; a change only triggers a redraw, with
            // no relayout or listener call.
            if (field != value) {
                field = value
                invalidate()
            }
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        // Children may draw beyond this view's bounds and padding.
        clipChildren = false
        clipToPadding = false
        setPadding(context.bzDp(5), context.bzDp(5), context.bzDp(5), context.bzDp(5))
        background = context.bzRounded(
            BzColor.alpha(BzColor.SURFACE, 0.94f),
            26,
            BzColor.alpha(BzColor.PRIMARY, 0.16f)
        )
    }
}
