/*
 * Gives typed access to the splash layout's ten child views under a FrameLayout root. Both inflate
 * methods hand the inflated root to bind, which checks for each child in a fixed order and stops
 * at the first one that is absent. SplashActivity looks up most of these ids itself with
 * findViewById rather than through this class.
 */
package com.torralix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torralix.app.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomRow;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final FrameLayout logoWrap;

  /**
   * Three plain views that the splash screen expands and fades as rings.
   */
  @NonNull
  public final View pulseRing1;

  @NonNull
  public final View pulseRing2;

  @NonNull
  public final View pulseRing3;

  /**
   * The only field here whose id SplashActivity does not look up itself.
   */
  @NonNull
  public final ProgressBar splashLoader;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView taglineText;

  @NonNull
  public final TextView titleText;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomRow,
      @NonNull ImageView logoImage, @NonNull FrameLayout logoWrap, @NonNull View pulseRing1,
      @NonNull View pulseRing2, @NonNull View pulseRing3, @NonNull ProgressBar splashLoader,
      @NonNull TextView subtitleText, @NonNull TextView taglineText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.bottomRow = bottomRow;
    this.logoImage = logoImage;
    this.logoWrap = logoWrap;
    this.pulseRing1 = pulseRing1;
    this.pulseRing2 = pulseRing2;
    this.pulseRing3 = pulseRing3;
    this.splashLoader = splashLoader;
    this.subtitleText = subtitleText;
    this.taglineText = taglineText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so parent only lends layout parameters. Attaching happens
    // afterward and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in alphabetical order of field name, and id is reassigned before each one, so a
    // break reports the first missing view. For example, if only logo_wrap is absent, the
    // exception names logo_wrap even though every later view exists.
    missingId: {
      id = R.id.bottom_row;
      LinearLayout bottomRow = ViewBindings.findChildViewById(rootView, id);
      if (bottomRow == null) {
        break missingId;
      }

      id = R.id.logo_image;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.logo_wrap;
      FrameLayout logoWrap = ViewBindings.findChildViewById(rootView, id);
      if (logoWrap == null) {
        break missingId;
      }

      id = R.id.pulse_ring_1;
      View pulseRing1 = ViewBindings.findChildViewById(rootView, id);
      if (pulseRing1 == null) {
        break missingId;
      }

      id = R.id.pulse_ring_2;
      View pulseRing2 = ViewBindings.findChildViewById(rootView, id);
      if (pulseRing2 == null) {
        break missingId;
      }

      id = R.id.pulse_ring_3;
      View pulseRing3 = ViewBindings.findChildViewById(rootView, id);
      if (pulseRing3 == null) {
        break missingId;
      }

      id = R.id.splash_loader;
      ProgressBar splashLoader = ViewBindings.findChildViewById(rootView, id);
      if (splashLoader == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.tagline_text;
      TextView taglineText = ViewBindings.findChildViewById(rootView, id);
      if (taglineText == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root cast requires the layout's root to be a FrameLayout; any other type throws
      // ClassCastException.
      return new ActivitySplashBinding((FrameLayout) rootView, bottomRow, logoImage, logoWrap,
          pulseRing1, pulseRing2, pulseRing3, splashLoader, subtitleText, taglineText, titleText);
    }
    // getResourceName gives the id's full package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
