/*
 * Binds the activity_main layout to typed fields: inflate builds the view tree and passes it to
 * bind, which finds the content frame and the bottom navigation view and stores them with the
 * root. getRoot returns that root FrameLayout, and because every field is final a binding stays
 * tied to the one tree it was built from.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.music.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final BottomNavigationView mainBottomNv;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout content,
      @NonNull BottomNavigationView mainBottomNv) {
    this.rootView = rootView;
    this.content = content;
    this.mainBottomNv = mainBottomNv;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false still lets the parent supply layout params, while
    // attaching is left to the flag, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last ID looked up, so a break names the first missing view, checking
    // content before main_bottom_nv.
    missingId: {
      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.main_bottom_nv;
      BottomNavigationView mainBottomNv = ViewBindings.findChildViewById(rootView, id);
      if (mainBottomNv == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, content, mainBottomNv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
