package com.torralix.app.ui.common

import android.widget.EditText
import android.widget.LinearLayout

class BzField(val block: LinearLayout, val input: EditText) {
    /**
     * The value is trimmed and never null, so an empty field reads as "".
     */
    val value: String get() = input.text?.toString()?.trim().orEmpty()
    fun error(message: String) {
        input.error = coinIconText(input, message)
        // Focus moves to the field so its error is shown.
        input.requestFocus()
    }
    fun setValue(text: String) {
        input.setText(text)
        // This puts the cursor after the new text.
        input.setSelection(input.text?.length ?: 0)
    }
}
