package com.torralix.app.ui.common

import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** The views that make up a tab page. */
class BzTabPage(
    val root: FrameLayout,
    val header: LinearLayout,
    val refresh: SwipeRefreshLayout,
    val scrollHost: FrameLayout,
    val scroll: ScrollView,
    val content: LinearLayout
)
