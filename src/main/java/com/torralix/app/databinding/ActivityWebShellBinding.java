/*
 * Wraps the web shell layout, whose only exposed view is its FrameLayout root, so bind verifies
 * nothing but the root itself before casting it.
 */
package com.torralix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.torralix.app.R;

public final class ActivityWebShellBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ActivityWebShellBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebShellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebShellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only lends layout parameters during inflation. Attaching happens afterward and needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.activity_web_shell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebShellBinding bind(@NonNull View rootView) {
    // With no child ids to verify, the only check is that a root was passed. A null root fails
    // here with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActivityWebShellBinding((FrameLayout) rootView);
  }
}
