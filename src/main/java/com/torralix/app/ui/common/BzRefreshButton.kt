/*
 * Shows a refresh control's busy state by disabling its container and spinning the icon endlessly
 * at one turn per 800 ms; passing false cancels the spin and resets the rotation.
 */
package com.torralix.app.ui.common

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

class BzRefreshButton(
  val view: FrameLayout,
  private val icon: ImageView,
) {
  private var animator: ObjectAnimator? = null

  fun setRefreshing(refreshing: Boolean) {
    view.isEnabled = !refreshing
    if (refreshing) {
      // Repeated true calls keep the running spin instead of restarting it.
      if (animator?.isRunning == true) return
      animator =
        ObjectAnimator.ofFloat(icon, View.ROTATION, 0f, 360f).apply {
          duration = 800
          repeatCount = ObjectAnimator.INFINITE
          interpolator = LinearInterpolator()
          start()
        }
    } else {
      animator?.cancel()
      animator = null
      icon.rotation = 0f
    }
  }
}
