/*
 * Shows a modal carousel of announcement images parsed from a JSON array, with a title bar, a
 * close button, an image area and previous/next arrows, a counter and dots. `show` turns the
 * entries into PopupImage values and builds the whole view tree in code. The local `render`
 * function is the single place that updates the title, image, click target, counter and dots for
 * `currentIndex`. Every control calls `render`, and it runs once before the dialog appears.
 * `arrowButton` and `circleBackground` supply the shared button and dot styling.
 */
package com.torralix.app.ui.common

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.torralix.app.R
import org.json.JSONArray

object BzPopupDialog {
  /**
   * One usable payload entry; `linkUrl` may be empty, and then tapping the image does nothing.
   */
  private data class PopupImage(
    val title: String,
    val imageUrl: String,
    val linkUrl: String,
  )

  fun show(
    activity: Activity,
    payload: JSONArray,
  ) {
    /**
     * A finishing or destroyed activity cannot host a new dialog, so nothing is parsed or built.
     */
    if (activity.isFinishing || activity.isDestroyed) return

    val popupImages = ArrayList<PopupImage>()
    for (index in 0 until payload.length()) {
      // Non-object entries and entries with a blank image_url are dropped, e.g. [{"image_url":"
      // "},{"image_url":"a","title":""}] yields one image titled "Announcement".
      val item = payload.optJSONObject(index) ?: continue
      val imageUrl = item.optStringSafe("image_url").trim()
      if (imageUrl.isBlank()) continue
      val title = item.optStringSafe("title").trim().ifBlank { "Announcement" }
      val linkUrl = item.optStringSafe("link_url").trim()
      popupImages.add(PopupImage(title, imageUrl, linkUrl))
    }
    /**
     * With nothing to display no dialog is created, so any payload can be passed in.
     */
    if (popupImages.isEmpty()) return

    val dialog = Dialog(activity)
    val card = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(activity.bzDp(14), activity.bzDp(8), activity.bzDp(14), activity.bzDp(12))
      background = activity.bzRounded(
        Color.rgb(16, 24, 33),
        18,
        Color.argb(75, 87, 227, 220),
      )
    }

    val titleBar = FrameLayout(activity)
    val title = TextView(activity).apply {
      setTextColor(Color.rgb(237, 245, 247))
      textSize = 16f
      setTypeface(typeface, Typeface.BOLD)
      gravity = Gravity.CENTER_VERTICAL
      maxLines = 2
      // The 44-unit end padding keeps the title text clear of the 36-unit close button that
      // overlays the end of the same FrameLayout.
      setPadding(activity.bzDp(4), 0, activity.bzDp(44), 0)
    }
    titleBar.addView(
      title,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        activity.bzDp(44),
      ),
    )
    val close = TextView(activity).apply {
      text = "\u00d7"
      textSize = 25f
      gravity = Gravity.CENTER
      setTextColor(Color.rgb(237, 245, 247))
      background = circleBackground(Color.argb(210, 7, 12, 20), Color.argb(38, 255, 255, 255))
      contentDescription = "Close announcements"
      isClickable = true
      isFocusable = true
      setOnClickListener { dialog.dismiss() }
    }
    titleBar.addView(
      close,
      FrameLayout.LayoutParams(activity.bzDp(36), activity.bzDp(36), Gravity.CENTER_VERTICAL or Gravity.END),
    )
    card.addView(titleBar)

    val image = ImageView(activity).apply {
      scaleType = ImageView.ScaleType.FIT_CENTER
      contentDescription = popupImages.first().title
      setBackgroundColor(Color.rgb(7, 12, 20))
    }
    /**
     * The image area has a fixed height of 62% of the screen height, e.g. 1240 pixels on a
     * 2000-pixel display, and the same value bounds the image load in render.
     */
    val maxHeight = (activity.resources.displayMetrics.heightPixels * 0.62f).toInt()
    card.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxHeight))

    val controls = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      setPadding(0, activity.bzDp(8), 0, 0)
    }
    val previous = arrowButton(activity, "\u2039", "Previous image")
    val counter = TextView(activity).apply {
      setTextColor(Color.rgb(147, 166, 175))
      textSize = 12f
      gravity = Gravity.CENTER
      setPadding(activity.bzDp(8), 0, activity.bzDp(8), 0)
    }
    val dotBar = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
    }
    val next = arrowButton(activity, "\u203a", "Next image")
    controls.addView(previous)
    controls.addView(counter)
    controls.addView(dotBar)
    controls.addView(next)
    card.addView(controls)

    /**
     * One dot per image, attached to dotBar here and kept in `dots` so render can restyle it; the
     * starting widths already match index 0 being active.
     */
    val dots = popupImages.indices.map { index ->
      View(activity).apply {
        contentDescription = "Show image ${index + 1}"
        isClickable = true
        isFocusable = true
        dotBar.addView(
          this,
          LinearLayout.LayoutParams(
            activity.bzDp(if (index == 0) 18 else 7),
            activity.bzDp(7),
          ).apply {
            marginStart = activity.bzDp(3)
            marginEnd = activity.bzDp(3)
          },
        )
      }
    }

    /**
     * Shared by render and the arrow listeners, which step from it.
     */
    var currentIndex = 0
    fun render(index: Int) {
      // Wraps around so that previous/next cycle through the images
      currentIndex = (index + popupImages.size) % popupImages.size
      val popup = popupImages[currentIndex]
      title.text = popup.title
      image.contentDescription = popup.title
      BzImages.load(image, popup.imageUrl, R.drawable.torralix_shield_logo, maxHeight)
      // The listener is replaced on every render so it captures the current image; only http or
      // https links, in any case, are opened.
      image.setOnClickListener {
        val url = popup.linkUrl
        if (url.startsWith("https://", true) || url.startsWith("http://", true)) {
          openUrl(activity, url)
        }
      }
      counter.text = "${currentIndex + 1} / ${popupImages.size}"
      dots.forEachIndexed { dotIndex, dot ->
        val active = dotIndex == currentIndex
        // The active dot is a pill-shaped rounded rectangle (oval false); inactive dots are ovals.
        dot.background = circleBackground(
          if (active) Color.rgb(198, 255, 74) else Color.rgb(82, 97, 106),
          0,
          oval = !active,
        )
        // The cast holds because each dot was added with LinearLayout params; reassigning them
        // makes the new width take effect.
        val params = dot.layoutParams as LinearLayout.LayoutParams
        params.width = if (active) activity.bzDp(18) else activity.bzDp(7)
        dot.layoutParams = params
      }
      // A single image hides the arrows and dots, but the counter still shows "1 / 1".
      val multiple = popupImages.size > 1
      previous.visibility = if (multiple) View.VISIBLE else View.GONE
      next.visibility = if (multiple) View.VISIBLE else View.GONE
      dotBar.visibility = if (multiple) View.VISIBLE else View.GONE
    }

    dots.forEachIndexed { index, dot -> dot.setOnClickListener { render(index) } }
    previous.setOnClickListener { render(currentIndex - 1) }
    next.setOnClickListener { render(currentIndex + 1) }

    dialog.setContentView(card)
    dialog.setCancelable(true)
    dialog.setCanceledOnTouchOutside(true)
    /**
     * The transparent window background lets the card's rounded background show, and the area
     * behind is dimmed strongly.
     */
    dialog.window?.apply {
      setBackgroundDrawableResource(android.R.color.transparent)
      addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
      setDimAmount(0.82f)
      setLayout((activity.resources.displayMetrics.widthPixels - activity.bzDp(28)), WindowManager.LayoutParams.WRAP_CONTENT)
    }
    /**
     * Content is filled in before show so the first frame is complete.
     */
    render(0)
    dialog.show()
    /**
     * The width, 28 units narrower than the screen, is applied again once the dialog is showing.
     */
    dialog.window?.setLayout(
      (activity.resources.displayMetrics.widthPixels - activity.bzDp(28)),
      WindowManager.LayoutParams.WRAP_CONTENT,
    )
  }

  private fun arrowButton(activity: Activity, label: String, description: String): TextView {
    return TextView(activity).apply {
      text = label
      textSize = 27f
      gravity = Gravity.CENTER
      setTextColor(Color.rgb(198, 255, 74))
      background = circleBackground(Color.argb(20, 255, 255, 255), 0)
      contentDescription = description
      isClickable = true
      isFocusable = true
      layoutParams = LinearLayout.LayoutParams(activity.bzDp(34), activity.bzDp(34))
    }
  }

  /**
   * `stroke` is a border colour, not a width; any border is 1 pixel wide.
   */
  private fun circleBackground(color: Int, stroke: Int, oval: Boolean = true): GradientDrawable {
    return GradientDrawable().apply {
      // When not an oval, 100px corners make a pill at these sizes. Zero stroke means no border.
      if (oval) shape = GradientDrawable.OVAL else cornerRadius = 100f
      setColor(color)
      if (stroke != 0) setStroke(1, stroke)
    }
  }
}
