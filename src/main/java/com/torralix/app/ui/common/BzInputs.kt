/*
 * Builds labelled form controls, a text field and a tap-to-choose select, which share one layout.
 * fieldBlock makes a column with the label as its first child, and each builder adds its input
 * beneath it with boxParams. Each builder returns a wrapper holding the whole block for layout
 * together with the inner view it reads or updates.
 */
package com.torralix.app.ui.common

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout

private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * Vertical padding of 6dp separates consecutive fields. The label is child 0, so the input added
 * by the caller becomes child 1.
 */
private fun fieldBlock(context: Context, label: String): LinearLayout = bzColumn(context).apply {
    setPadding(0, context.bzDp(6), 0, context.bzDp(6))
    addView(bzText(context, label, 11f, BzColor.TEXT_MUTED, true))
}

/**
 * The input fills the width and sits 6dp below its label.
 */
private fun boxParams(context: Context): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = context.bzDp(6) }

/**
 * Labelled text input. The block holds the label (child 0) and the input box (child 1): a row with
 * the optional [icon] and the EditText. [password] masks the input.
 */
fun bzField(
    context: Context,
    label: String,
    hint: String,
    icon: Int? = null,
    inputType: Int = InputType.TYPE_CLASS_TEXT,
    password: Boolean = false,
    imeAction: Int = EditorInfo.IME_ACTION_NEXT
): BzField {
    val input = EditText(context).apply {
        this.hint = hint
        textSize = 14f
        setTextColor(BzColor.TEXT)
        setHintTextColor(BzColor.TEXT_DIM)
        background = null
        setPadding(context.bzDp(4), 0, context.bzDp(4), 0)
        // With password set, the given inputType is ignored entirely, so a masked field is always
        // plain text with the password variation.
        this.inputType = when {
            password -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else -> inputType
        }
        imeOptions = imeAction
    }
    val box = bzRow(context).apply {
        background = context.bzRounded(BzColor.INPUT, 12, BzColor.OUTLINE)
        setPadding(context.bzDp(12), 0, context.bzDp(8), 0)
        // A null or 0 icon adds nothing, and the input then starts at the row's padding.
        if (icon != null && icon != 0) addView(bzIcon(context, icon, 18, BzColor.TEXT_MUTED).apply { setMargins(marginEnd = 6) })
        // A width of 0 with weight 1 lets the input take whatever room the icon leaves, at a fixed
        // height of 48dp.
        addView(input, LinearLayout.LayoutParams(0, context.bzDp(48), 1f))
    }
    val block = fieldBlock(context, label).apply { addView(box, boxParams(context)) }
    return BzField(block, input)
}

/**
 * Labelled select: a tap opens a list of [options]; picking one shows it and calls [onSelect].
 * It starts at [selected] (or the "Select" placeholder) without calling [onSelect].
 */
fun bzSelect(
    context: Context,
    label: String,
    options: List<String>,
    selected: String? = null,
    onSelect: (String) -> Unit = {}
): BzSelect {
    val valueView = bzText(context, "", 14f, BzColor.TEXT, gravity = Gravity.CENTER_VERTICAL, maxLines = 1).apply {
        background = context.bzRounded(BzColor.INPUT, 12, BzColor.OUTLINE)
        minHeight = context.bzDp(48)
        setPadding(context.bzDp(14), 0, context.bzDp(12), 0)
        isClickable = true
        isFocusable = true
    }
    val block = fieldBlock(context, label).apply { addView(valueView, boxParams(context)) }
    val select = BzSelect(block, valueView)
    // An empty lambda sets the starting value without firing onSelect. A null selected becomes an
    // empty string here.
    select.choose(selected.orEmpty()) {}
    valueView.setOnClickListener {
        // The dialog pre-checks the current value's index in options. When the value is not among
        // them, indexOf gives -1 and no item is checked.
        AlertDialog.Builder(context)
            .setTitle(label)
            .setSingleChoiceItems(options.toTypedArray(), options.indexOf(select.value)) { dialog, which ->
                dialog.dismiss()
                // The dialog is dismissed first, then the picked text is shown and passed to
                // onSelect.
                select.choose(options[which], onSelect)
            }
            .show()
    }
    return select
}
