/*
 * Holds a page's scroll container together with its content column.
 */
package com.torralix.app.ui.common

import android.widget.LinearLayout
import android.widget.ScrollView

class BzPage(val root: ScrollView, val content: LinearLayout)
