package com.torralix.app.ui.common

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torralix.app.R
import org.json.JSONObject

private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * Pads [view] by the system bar insets, on top of its own padding. The insets are consumed, so
 * views inside are not padded again. A null view (a findViewById miss) is ignored.
 */
fun applySystemBarInsets(view: View?) {
    if (view == null) return
    val left = view.paddingLeft
    val top = view.paddingTop
    val right = view.paddingRight
    val bottom = view.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom)
        WindowInsetsCompat.CONSUMED
    }
}

/** Makes a fragment's root view fill its container in both directions. */
fun View.fillFragmentContainer() {
    layoutParams = (layoutParams ?: ViewGroup.LayoutParams(MATCH, MATCH)).apply {
        width = MATCH
        height = MATCH
    }
}

/**
 * Full-screen scrolling page for an activity. Paddings are in dp; with [scroll] false the content
 * does not scroll by touch.
 */
fun bzPage(context: Context, scroll: Boolean = true, topPadding: Int = 8, bottomPadding: Int = 24): BzPage {
    val content = bzColumn(context).apply {
        setPadding(context.bzDp(14), context.bzDp(topPadding), context.bzDp(14), context.bzDp(bottomPadding))
    }
    val root = ScrollView(context).apply {
        isFillViewport = true
        setBackgroundColor(BzColor.BG)
        addView(content, ViewGroup.LayoutParams(MATCH, WRAP))
        if (!scroll) setOnTouchListener { _, _ -> true }
    }
    applySystemBarInsets(root)
    return BzPage(root, content)
}

/**
 * Tab page: the header on top, then pull-to-refresh around the scrolling content. [horizontal] is
 * the side padding and [leading] the space above the content, in dp.
 */
fun bzTabPage(context: Context, horizontal: Int = 12, leading: Int = 8): BzTabPage {
    val side = context.bzDp(horizontal)
    val header = bzColumn(context).apply { setPadding(side, context.bzDp(8), side, 0) }
    val content = bzColumn(context).apply { setPadding(side, context.bzDp(leading), side, context.bzDp(24)) }
    val scroll = ScrollView(context).apply {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        addView(content, ViewGroup.LayoutParams(MATCH, WRAP))
    }
    val scrollHost = FrameLayout(context).apply { addView(scroll, FrameLayout.LayoutParams(MATCH, MATCH)) }
    val refresh = SwipeRefreshLayout(context).apply {
        setColorSchemeColors(BzColor.PRIMARY)
        setProgressBackgroundColorSchemeColor(BzColor.SURFACE)
        // The direct child is the FrameLayout, so ask the ScrollView whether it can still scroll up.
        setOnChildScrollUpCallback { _, _ -> scroll.canScrollVertically(-1) }
        addView(scrollHost, ViewGroup.LayoutParams(MATCH, MATCH))
    }
    val root = FrameLayout(context).apply {
        setBackgroundColor(BzColor.BG)
        addView(bzColumn(context).apply {
            addView(header, LinearLayout.LayoutParams(MATCH, WRAP))
            addView(refresh, LinearLayout.LayoutParams(MATCH, 0, 1f))
        }, FrameLayout.LayoutParams(MATCH, MATCH))
    }
    return BzTabPage(root, header, refresh, scrollHost, scroll, content)
}

/** Rounded square button holding [icon] centred; [iconDp] and [sizeDp] are the icon's and the button's sides. */
private fun iconBox(context: Context, icon: ImageView, iconDp: Int, sizeDp: Int, description: String, onClick: () -> Unit): FrameLayout =
    FrameLayout(context).apply {
        background = context.bzRounded(BzColor.SURFACE, 12, BzColor.OUTLINE)
        contentDescription = description
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
        addView(icon, FrameLayout.LayoutParams(context.bzDp(iconDp), context.bzDp(iconDp), Gravity.CENTER))
        layoutParams = LinearLayout.LayoutParams(context.bzDp(sizeDp), context.bzDp(sizeDp))
    }

/** Icon button of the headers and bars. */
private fun iconButton(context: Context, iconRes: Int, description: String, onClick: () -> Unit): FrameLayout =
    iconBox(context, bzIcon(context, iconRes, 20, BzColor.TEXT), 20, 40, description, onClick)

/** Screen top bar with a back button; callers may add more views at its end. */
fun bzTopBar(context: Context, title: String, subtitle: String? = null, onBack: () -> Unit): LinearLayout =
    bzRow(context).apply {
        setPadding(context.bzDp(4), context.bzDp(6), context.bzDp(4), context.bzDp(10))
        addView(iconButton(context, R.drawable.ic_arrow_back, "Back", onBack))
        addView(bzColumn(context).apply {
            setPadding(context.bzDp(12), 0, context.bzDp(8), 0)
            addView(bzText(context, title, 18f, BzColor.TEXT, true, maxLines = 1))
            if (!subtitle.isNullOrBlank()) addView(bzText(context, subtitle, 11f, BzColor.TEXT_MUTED, maxLines = 1))
        }, weightParams())
    }

/** Title and subtitle, with an optional small action button at the end. */
fun bzScreenHeader(
    context: Context,
    title: String,
    subtitle: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
): LinearLayout = bzRow(context).apply {
    setPadding(0, context.bzDp(6), 0, context.bzDp(10))
    addView(bzColumn(context).apply {
        addView(bzText(context, title, 20f, BzColor.TEXT, true))
        addView(bzText(context, subtitle, 11.5f, BzColor.TEXT_MUTED).apply { setPadding(0, context.bzDp(3), 0, 0) })
    }, weightParams())
    if (actionLabel != null && onAction != null) {
        addView(bzText(context, actionLabel, 10.5f, BzColor.PRIMARY, true, Gravity.CENTER, 1).apply {
            setPadding(context.bzDp(12), context.bzDp(8), context.bzDp(12), context.bzDp(8))
            background = context.bzRounded(BzColor.alpha(BzColor.PRIMARY, 0.10f), 10, BzColor.alpha(BzColor.PRIMARY, 0.35f))
            isClickable = true
            isFocusable = true
            setOnClickListener { onAction() }
        })
    }
}

/**
 * Header shared by the main tabs: the user's avatar and name (tap: [onProfile]), support, and
 * notifications with the unread count kept in user.unread_notification_count.
 */
fun bzMainHeader(
    context: Context,
    user: JSONObject?,
    onSupport: () -> Unit,
    onNotifications: () -> Unit,
    onProfile: () -> Unit
): LinearLayout {
    val name = listOf("game_name", "name", "username")
        .map { user?.optStringSafe(it).orEmpty().trim() }
        .firstOrNull { it.isNotEmpty() } ?: "Player"
    val unread = user?.optInt("unread_notification_count")?.coerceAtLeast(0) ?: 0
    val bell = iconButton(context, R.drawable.ic_notifications, "Notifications", onNotifications).apply {
        if (unread > 0) {
            addView(bzText(context, if (unread > 9) "9+" else unread.toString(), 8.5f, BzColor.ON_PRIMARY, true, Gravity.CENTER, 1).apply {
                minWidth = context.bzDp(16)
                setPadding(context.bzDp(3), 0, context.bzDp(3), 0)
                background = context.bzRounded(BzColor.DANGER, 100)
            }, FrameLayout.LayoutParams(WRAP, context.bzDp(16), Gravity.TOP or Gravity.END))
        }
    }
    return bzRow(context).apply {
        setPadding(0, context.bzDp(4), 0, context.bzDp(8))
        addView(bzRow(context).apply {
            isClickable = true
            isFocusable = true
            setOnClickListener { onProfile() }
            addView(bzAvatar(context, user?.optStringSafe("avatar_url"), 40, BzColor.PRIMARY))
            addView(bzColumn(context).apply {
                setPadding(context.bzDp(10), 0, context.bzDp(8), 0)
                addView(bzText(context, "Welcome back", 10.5f, BzColor.TEXT_MUTED, maxLines = 1))
                addView(bzText(context, name, 16f, BzColor.TEXT, true, maxLines = 1))
            }, weightParams())
        }, weightParams())
        addView(iconButton(context, R.drawable.ic_support_agent, "Support", onSupport))
        addView(bell.apply { setMargins(marginStart = 8) })
    }
}

/** Icon, title and body, centred, with a button when [actionLabel] and [onAction] are given; [icon] 0 shows none. */
fun bzEmptyState(
    context: Context,
    title: String,
    body: String,
    icon: Int = R.drawable.ic_info,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
): LinearLayout = bzColumn(context).apply {
    gravity = Gravity.CENTER_HORIZONTAL
    setPadding(context.bzDp(20), context.bzDp(28), context.bzDp(20), context.bzDp(28))
    if (icon != 0) {
        addView(bzIcon(context, icon, 52, BzColor.PRIMARY).apply {
            background = context.bzRounded(BzColor.alpha(BzColor.PRIMARY, 0.10f), 100)
            setPadding(context.bzDp(13), context.bzDp(13), context.bzDp(13), context.bzDp(13))
        })
    }
    addView(bzText(context, title, 16f, BzColor.TEXT, true, Gravity.CENTER).apply { setPadding(0, context.bzDp(14), 0, 0) })
    addView(bzText(context, body, 12f, BzColor.TEXT_MUTED, gravity = Gravity.CENTER).apply { setPadding(0, context.bzDp(6), 0, 0) })
    if (actionLabel != null && onAction != null) {
        addView(bzOutlineButton(context, actionLabel) { onAction() }, LinearLayout.LayoutParams(WRAP, WRAP).apply {
            topMargin = context.bzDp(16)
        })
    }
}

/** Tinted note with an info icon, e.g. a form error in DANGER. */
fun bzMessageCard(context: Context, message: String, accent: Int): LinearLayout = bzRow(context, false).apply {
    setPadding(context.bzDp(12), context.bzDp(10), context.bzDp(12), context.bzDp(10))
    background = context.bzRounded(BzColor.alpha(accent, 0.10f), 12, BzColor.alpha(accent, 0.35f))
    addView(bzIcon(context, R.drawable.ic_info, 16, accent))
    addView(bzText(context, message, 12f, BzColor.TEXT).apply { setPadding(context.bzDp(8), 0, 0, 0) }, weightParams())
}

/** [rows] grey placeholder blocks shown while a list loads. */
fun bzSkeletonList(context: Context, rows: Int = 3): LinearLayout = bzColumn(context).apply {
    repeat(rows) { index ->
        addView(View(context).apply {
            background = context.bzRounded(BzColor.alpha(BzColor.SURFACE_ALT, 0.7f), 16)
        }, LinearLayout.LayoutParams(MATCH, context.bzDp(86)).apply {
            if (index > 0) topMargin = context.bzDp(10)
        })
    }
}

/** Tappable settings-style row: icon, title, subtitle, optional [value] tag, chevron. */
fun bzMenuRow(
    context: Context,
    iconRes: Int,
    title: String,
    subtitle: String,
    accent: Int = BzColor.PRIMARY,
    value: String? = null,
    onClick: () -> Unit
): LinearLayout = bzRow(context).apply {
    setPadding(context.bzDp(12), context.bzDp(12), context.bzDp(10), context.bzDp(12))
    background = context.bzRounded(BzColor.SURFACE, 14, BzColor.OUTLINE)
    isClickable = true
    isFocusable = true
    setOnClickListener { onClick() }
    addView(FrameLayout(context).apply {
        background = context.bzRounded(BzColor.alpha(accent, 0.12f), 10)
        addView(bzIcon(context, iconRes, 18, accent), FrameLayout.LayoutParams(context.bzDp(18), context.bzDp(18), Gravity.CENTER))
    }, LinearLayout.LayoutParams(context.bzDp(36), context.bzDp(36)))
    addView(bzColumn(context).apply {
        setPadding(context.bzDp(12), 0, context.bzDp(8), 0)
        addView(bzText(context, title, 14f, BzColor.TEXT, true, maxLines = 1))
        addView(bzText(context, subtitle, 11f, BzColor.TEXT_MUTED, maxLines = 2))
    }, weightParams())
    if (!value.isNullOrBlank()) addView(bzChip(context, value, accent))
    addView(bzIcon(context, R.drawable.ic_chevron_right, 16, BzColor.TEXT_MUTED).apply { setMargins(marginStart = 6) })
}

/** Label on the left, value on the right. */
fun bzInfoRow(context: Context, label: String, value: String, valueColor: Int = BzColor.TEXT, bold: Boolean = false): LinearLayout =
    bzRow(context).apply {
        setPadding(0, context.bzDp(6), 0, context.bzDp(6))
        addView(bzText(context, label, 11.5f, BzColor.TEXT_MUTED, maxLines = 1), weightParams())
        addView(bzText(context, value, 12.5f, valueColor, bold, Gravity.END).apply { setPadding(context.bzDp(10), 0, 0, 0) })
    }

/** Round photo from [url] inside a [ringColor] ring; a person icon until (or unless) it loads. */
fun bzAvatar(context: Context, url: String?, sizeDp: Int, ringColor: Int): FrameLayout {
    val size = context.bzDp(sizeDp)
    val ring = context.bzDp(2)
    val photo = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(BzColor.SURFACE_ALT) }
        clipToOutline = true
        // Tints the placeholder; BzImages clears the filter when the photo arrives.
        setColorFilter(BzColor.TEXT_MUTED)
        BzImages.load(this, url, R.drawable.ic_account_circle, size)
    }
    return FrameLayout(context).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setStroke(ring, ringColor) }
        setPadding(ring, ring, ring, ring)
        addView(photo, FrameLayout.LayoutParams(MATCH, MATCH))
        layoutParams = LinearLayout.LayoutParams(size, size)
    }
}

/** Single line that scrolls sideways when it does not fit. */
fun bzMarquee(context: Context, text: String, sizeSp: Float, color: Int): TextView =
    bzText(context, text, sizeSp, color).apply {
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = -1
        // Marquee only runs on a selected view.
        isSelected = true
    }

/** Refresh icon button; the caller's [onClick] starts the load and drives setRefreshing. */
fun bzRefreshButton(context: Context, onClick: () -> Unit): BzRefreshButton {
    val icon = bzIcon(context, R.drawable.ic_refresh, 18, BzColor.PRIMARY)
    return BzRefreshButton(iconBox(context, icon, 18, 38, "Refresh", onClick), icon)
}
