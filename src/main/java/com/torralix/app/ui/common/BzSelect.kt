/*
 * Holds the current choice for a select block and keeps its value label in step with that choice.
 */
package com.torralix.app.ui.common

import android.widget.LinearLayout
import android.widget.TextView

class BzSelect internal constructor(
    val block: LinearLayout,
    private val valueView: TextView
) {
    var value: String = ""
        private set

    fun setValueGravity(gravity: Int) {
        valueView.gravity = gravity
    }

    internal fun choose(selected: String, onSelect: (String) -> Unit) {
        this.value = selected
        // A blank choice shows dimmed "Select" placeholder text instead, and the callback still
        // fires with the blank value.
        valueView.text = selected.ifBlank { "Select" }
        valueView.setTextColor(if (selected.isBlank()) BzColor.TEXT_DIM else BzColor.TEXT)
        onSelect(selected)
    }
}
