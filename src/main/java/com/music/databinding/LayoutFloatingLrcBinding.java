/*
 * Binds R.layout.layout_floating_lrc, whose root is a LinearLayout, holding three text views
 * floatingLrcText0 to floatingLrcText2, five image views and three nested LinearLayouts. inflate
 * produces the tree and passes its root to bind. bind resolves eleven required ids under the root
 * and uses the root itself as lyricsContainer. Every field is final and assigned once in the
 * private constructor. The same root object is returned both by getRoot and by the lyricsContainer
 * field.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.music.R;

public final class LayoutFloatingLrcBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView close;

  @NonNull
  public final LinearLayout controlsContainer;

  @NonNull
  public final TextView floatingLrcText0;

  @NonNull
  public final TextView floatingLrcText1;

  @NonNull
  public final TextView floatingLrcText2;

  @NonNull
  public final LinearLayout headerContainer;

  @NonNull
  public final ImageView left;

  @NonNull
  public final ImageView lock;

  /**
   * Refers to the same object as rootView, so changing this view changes the root.
   */
  @NonNull
  public final LinearLayout lyricsContainer;

  @NonNull
  public final LinearLayout mainContent;

  @NonNull
  public final ImageView play;

  @NonNull
  public final ImageView right;

  /**
   * bind passes the same reference for rootView and lyricsContainer.
   */
  private LayoutFloatingLrcBinding(@NonNull LinearLayout rootView, @NonNull ImageView close,
      @NonNull LinearLayout controlsContainer, @NonNull TextView floatingLrcText0,
      @NonNull TextView floatingLrcText1, @NonNull TextView floatingLrcText2,
      @NonNull LinearLayout headerContainer, @NonNull ImageView left, @NonNull ImageView lock,
      @NonNull LinearLayout lyricsContainer, @NonNull LinearLayout mainContent,
      @NonNull ImageView play, @NonNull ImageView right) {
    this.rootView = rootView;
    this.close = close;
    this.controlsContainer = controlsContainer;
    this.floatingLrcText0 = floatingLrcText0;
    this.floatingLrcText1 = floatingLrcText1;
    this.floatingLrcText2 = floatingLrcText2;
    this.headerContainer = headerContainer;
    this.left = left;
    this.lock = lock;
    this.lyricsContainer = lyricsContainer;
    this.mainContent = mainContent;
    this.play = play;
    this.right = right;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFloatingLrcBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root, and the caller must add getRoot() to a parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFloatingLrcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, and attaching is done separately so that bind always
    // gets the LinearLayout root. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.layout_floating_lrc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFloatingLrcBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported in the exception below.
    int id;
    // id is reassigned before each search, so on a break it names the lookup that failed. The
    // lyricsContainer step sets no id and cannot break.
    missingId: {
      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.controls_container;
      LinearLayout controlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (controlsContainer == null) {
        break missingId;
      }

      id = R.id.floating_lrc_text0;
      TextView floatingLrcText0 = ViewBindings.findChildViewById(rootView, id);
      if (floatingLrcText0 == null) {
        break missingId;
      }

      id = R.id.floating_lrc_text1;
      TextView floatingLrcText1 = ViewBindings.findChildViewById(rootView, id);
      if (floatingLrcText1 == null) {
        break missingId;
      }

      id = R.id.floating_lrc_text2;
      TextView floatingLrcText2 = ViewBindings.findChildViewById(rootView, id);
      if (floatingLrcText2 == null) {
        break missingId;
      }

      id = R.id.header_container;
      LinearLayout headerContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.left;
      ImageView left = ViewBindings.findChildViewById(rootView, id);
      if (left == null) {
        break missingId;
      }

      id = R.id.lock;
      ImageView lock = ViewBindings.findChildViewById(rootView, id);
      if (lock == null) {
        break missingId;
      }

      // The root is not found by id, because ViewBindings.findChildViewById searches only the
      // root's descendants, so it is taken by cast instead. This means bind needs the layout's top
      // view. A view that is not a LinearLayout throws ClassCastException here, before the
      // remaining lookups run.
      LinearLayout lyricsContainer = (LinearLayout) rootView;

      id = R.id.main_content;
      LinearLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.play;
      ImageView play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.right;
      ImageView right = ViewBindings.findChildViewById(rootView, id);
      if (right == null) {
        break missingId;
      }

      // rootView is passed both as the root and, through the earlier cast, as lyricsContainer, so
      // both fields point to one object.
      return new LayoutFloatingLrcBinding((LinearLayout) rootView, close, controlsContainer,
          floatingLrcText0, floatingLrcText1, floatingLrcText2, headerContainer, left, lock,
          lyricsContainer, mainContent, play, right);
    }
    // For a missing play view, for example, id is R.id.play when the block exits, and the message
    // ends in id/play.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
