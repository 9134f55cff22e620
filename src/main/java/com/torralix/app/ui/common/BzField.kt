/*
 * Pairs a form row's container with its EditText and exposes the trimmed text and an inline error.
 */
package com.torralix.app.ui.common

import android.widget.EditText
import android.widget.LinearLayout

class BzField(val block: LinearLayout, val input: EditText) {
    var value: String
        get() = input.text?.toString()?.trim().orEmpty()
        set(text) {
            input.setText(text)
            // Moves the cursor to the end of the newly set text.
            input.setSelection(input.text?.length ?: 0)
        }
    fun error(message: String) {
        input.error = input.coinIconText(message)
        input.requestFocus()
    }
}
