package com.torralix.app.ui.common

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.torralix.app.R

private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/** The coin character that formatCoins puts in front of an amount. */
private const val COIN = "\uD83E\uDE99"

/** Vertical column; [gap] is its padding on every side, in dp. */
fun bzColumn(context: Context, gap: Int = 0): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    val pad = context.bzDp(gap)
    setPadding(pad, pad, pad, pad)
}

/** Horizontal row; children are centred vertically unless [centered] is false (then top-aligned). */
fun bzRow(context: Context, centered: Boolean = true): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL
    if (centered) gravity = Gravity.CENTER_VERTICAL
}

/**
 * Adds [child] at full width, [top] dp below the previous child. Margins and height the child
 * already has are kept.
 */
fun LinearLayout.addFull(child: View, top: Int = 0) {
    val params = (child.layoutParams as? ViewGroup.MarginLayoutParams)
        ?.let { LinearLayout.LayoutParams(it) }
        ?: LinearLayout.LayoutParams(MATCH, WRAP)
    params.width = MATCH
    if (top != 0) params.topMargin = context.bzDp(top)
    addView(child, params)
}

/** Width 0 and weight 1, so the child takes the row's free space; [height] is in px. */
fun weightParams(height: Int = WRAP): LinearLayout.LayoutParams = LinearLayout.LayoutParams(0, height, 1f)

private fun View.marginParams(): ViewGroup.MarginLayoutParams = when (val params = layoutParams) {
    is ViewGroup.MarginLayoutParams -> params
    null -> LinearLayout.LayoutParams(WRAP, WRAP)
    else -> LinearLayout.LayoutParams(params)
}

/** Margins in dp. A view without layout params gets wrap-content ones. */
fun View.setMargins(marginStart: Int = 0, top: Int = 0, marginEnd: Int = 0, bottom: Int = 0) {
    val params = marginParams()
    params.marginStart = context.bzDp(marginStart)
    params.topMargin = context.bzDp(top)
    params.marginEnd = context.bzDp(marginEnd)
    params.bottomMargin = context.bzDp(bottom)
    layoutParams = params
}

/** Start margin in px (callers pass bzDp values). */
fun View.setMarginStart(px: Int) {
    layoutParams = marginParams().apply { marginStart = px }
}

/** [maxLines] 0 means no limit; a limit ellipsizes the end. */
fun bzText(
    context: Context,
    message: CharSequence,
    sizeSp: Float = 14f,
    color: Int = BzColor.TEXT,
    bold: Boolean = false,
    gravity: Int = Gravity.START,
    maxLines: Int = 0
): TextView = TextView(context).apply {
    text = message
    textSize = sizeSp
    setTextColor(color)
    if (bold) setTypeface(typeface, Typeface.BOLD)
    this.gravity = gravity
    if (maxLines > 0) {
        this.maxLines = maxLines
        ellipsize = TextUtils.TruncateAt.END
    }
}

/** Eyebrow, title and body, with an optional [end] view beside the title. */
fun bzHeading(context: Context, eyebrow: String, title: String, body: String, end: View? = null): LinearLayout =
    bzColumn(context).apply {
        addView(bzRow(context).apply {
            addView(bzColumn(context).apply {
                addView(bzText(context, eyebrow, 9.5f, BzColor.PRIMARY, true).apply { letterSpacing = 0.12f })
                addView(bzText(context, title, 20f, BzColor.TEXT, true).apply { setPadding(0, context.bzDp(4), 0, 0) })
            }, weightParams())
            if (end != null) addView(end)
        })
        addView(bzText(context, body, 12f, BzColor.TEXT_MUTED).apply { setPadding(0, context.bzDp(6), 0, 0) })
    }

/** [top] is the space above the title, in dp. */
fun bzSectionTitle(context: Context, title: String, top: Int = 18): TextView =
    bzText(context, title, 15f, BzColor.TEXT, true).apply {
        setPadding(context.bzDp(2), context.bzDp(top), 0, context.bzDp(8))
    }

/** 1 dp line; [spacing] dp above and below it. */
fun bzDivider(context: Context, spacing: Int = 0): View = View(context).apply {
    setBackgroundColor(BzColor.OUTLINE)
    layoutParams = LinearLayout.LayoutParams(MATCH, context.bzDp(1)).apply {
        topMargin = context.bzDp(spacing)
        bottomMargin = context.bzDp(spacing)
    }
}

/** Square tinted icon, [sizeDp] on each side. */
fun bzIcon(context: Context, iconRes: Int, sizeDp: Int, tint: Int): ImageView = ImageView(context).apply {
    setImageResource(iconRes)
    imageTintList = ColorStateList.valueOf(tint)
    scaleType = ImageView.ScaleType.FIT_CENTER
    layoutParams = LinearLayout.LayoutParams(context.bzDp(sizeDp), context.bzDp(sizeDp))
}

/**
 * Vertical card: [padding] and [radius] in dp, [strokeColor] null for no border, [marginBottom]
 * in dp.
 */
fun bzCard(
    context: Context,
    padding: Int = 14,
    radius: Int = 16,
    fill: Int = BzColor.CARD,
    strokeColor: Int? = BzColor.OUTLINE,
    marginBottom: Int = 0
): LinearLayout = bzColumn(context, padding).apply {
    background = context.bzRounded(fill, radius, strokeColor)
    if (marginBottom != 0) {
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = context.bzDp(marginBottom) }
    }
}

/** Small pill label in [color]. */
fun bzChip(context: Context, label: String, color: Int): TextView =
    bzText(context, label, 9f, color, true, Gravity.CENTER, 1).apply {
        letterSpacing = 0.08f
        setPadding(context.bzDp(9), context.bzDp(4), context.bzDp(9), context.bzDp(4))
        background = context.bzRounded(BzColor.alpha(color, 0.12f), 100, BzColor.alpha(color, 0.40f))
    }

private fun matchStatus(status: String): BzStatus = when (status) {
    "live" -> BzStatus("LIVE", BzColor.DANGER, true)
    "registering" -> BzStatus("REGISTERING", BzColor.PRIMARY, true)
    "room_published" -> BzStatus("ROOM READY", BzColor.SECONDARY, true)
    "reviewing" -> BzStatus("REVIEWING", BzColor.WARNING, false)
    "finished", "completed" -> BzStatus("COMPLETED", BzColor.TEXT_MUTED, false)
    "cancelled", "closed" -> BzStatus(status.uppercase(), BzColor.TEXT_MUTED, false)
    else -> BzStatus("UPCOMING", BzColor.PRIMARY, false)
}

/** Chip for a match status ("live", "upcoming", …); live states get a pulsing dot. */
fun bzStatusChip(context: Context, status: String): LinearLayout {
    val state = matchStatus(status)
    val dot = View(context).apply { background = context.bzRounded(state.color, 100) }
    return bzRow(context).apply {
        setPadding(context.bzDp(9), context.bzDp(4), context.bzDp(9), context.bzDp(4))
        background = context.bzRounded(BzColor.alpha(state.color, 0.12f), 100, BzColor.alpha(state.color, 0.40f))
        addView(dot, LinearLayout.LayoutParams(context.bzDp(6), context.bzDp(6)))
        addView(bzText(context, state.label, 9f, state.color, true, maxLines = 1).apply {
            letterSpacing = 0.08f
            setPadding(context.bzDp(5), 0, 0, 0)
        })
        if (state.pulse) {
            // Runs only while attached, so a dropped chip does not keep an animator alive.
            val pulse = ObjectAnimator.ofFloat(dot, View.ALPHA, 1f, 0.3f, 1f).apply {
                duration = 1_500
                repeatCount = ObjectAnimator.INFINITE
            }
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = pulse.start()
                override fun onViewDetachedFromWindow(v: View) = pulse.cancel()
            })
        }
    }
}

private fun bzButton(context: Context, label: String, textColor: Int, fill: Drawable, onClick: () -> Unit): TextView =
    bzText(context, label, 13f, textColor, true, Gravity.CENTER, 1).apply {
        letterSpacing = 0.06f
        background = fill
        minHeight = context.bzDp(48)
        setPadding(context.bzDp(16), context.bzDp(12), context.bzDp(16), context.bzDp(12))
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }

fun bzPrimaryButton(context: Context, label: String, onClick: () -> Unit): TextView =
    bzButton(context, label, BzColor.ON_PRIMARY, context.bzGradient(intArrayOf(BzColor.PRIMARY, BzColor.PRIMARY_DIM), 12), onClick)

fun bzDangerButton(context: Context, label: String, onClick: () -> Unit): TextView =
    bzButton(context, label, Color.WHITE, context.bzRounded(BzColor.DANGER, 12), onClick)

fun bzOutlineButton(context: Context, label: String, color: Int = BzColor.PRIMARY, onClick: () -> Unit): TextView =
    bzButton(context, label, color, context.bzRounded(BzColor.alpha(color, 0.08f), 12, BzColor.alpha(color, 0.55f)), onClick)

fun bzLink(context: Context, label: String, color: Int = BzColor.PRIMARY, sizeSp: Float = 12f, onClick: () -> Unit): TextView =
    bzText(context, label, sizeSp, color, true).apply {
        setPadding(0, context.bzDp(8), 0, context.bzDp(8))
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }

/** Thin bar filled to [percent] (clamped to 0–100). */
fun Context.bzProgress(percent: Int, color: Int): LinearLayout = LinearLayout(this).apply {
    val filled = percent.coerceIn(0, 100)
    background = bzRounded(BzColor.alpha(color, 0.15f), 100)
    layoutParams = LinearLayout.LayoutParams(MATCH, bzDp(6))
    addView(View(context).apply { background = bzRounded(color, 100) }, LinearLayout.LayoutParams(0, MATCH, filled.toFloat()))
    addView(View(context), LinearLayout.LayoutParams(0, MATCH, (100 - filled).toFloat()))
}

/** Spinner with a message, centred. */
fun Context.bzLoading(message: String): LinearLayout = bzRow(this).apply {
    gravity = Gravity.CENTER
    setPadding(bzDp(16), bzDp(28), bzDp(16), bzDp(28))
    addView(ProgressBar(context).apply {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(BzColor.PRIMARY)
    }, LinearLayout.LayoutParams(bzDp(22), bzDp(22)))
    addView(bzText(context, message, 12f, BzColor.TEXT_MUTED).apply { setPadding(bzDp(10), 0, 0, 0) })
}

fun bzToast(context: Context, message: CharSequence) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/** Opens [url] in whatever app handles it; a toast says so when none does. */
fun openUrl(context: Context, url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        bzToast(context, "No app can open this link.")
    }
}

/** While busy the button is disabled and dimmed; [label] is the text it shows when not busy. */
fun TextView.setBusy(busy: Boolean, label: String) {
    isEnabled = !busy
    alpha = if (busy) 0.6f else 1f
    text = if (busy) "PLEASE WAIT…" else label
}

/** Shows each coin character of [text] as the coin icon, sized to this view's text. */
fun TextView.coinIconText(text: CharSequence): CharSequence {
    var index = text.indexOf(COIN)
    if (index < 0) return text
    val icon = ContextCompat.getDrawable(context, R.drawable.golden_star_coin) ?: return text
    val size = textSize.toInt().coerceAtLeast(1)
    icon.setBounds(0, 0, size, size)
    val spanned = SpannableString(text)
    while (index >= 0) {
        spanned.setSpan(ImageSpan(icon, ImageSpan.ALIGN_BASELINE), index, index + COIN.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        index = text.indexOf(COIN, index + COIN.length)
    }
    return spanned
}
