/*
 * Binds the comment layout's two required views, a RecyclerView and an ImageView, to fields under
 * a LinearLayout root. inflate builds R.layout.layout_top_comment and hands the root to bind,
 * which looks up pl_list and then tuichu and throws with the resource name of the first one
 * missing.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.music.R;

public final class LayoutTopCommentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView plList;

  @NonNull
  public final ImageView tuichu;

  private LayoutTopCommentBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView plList,
      @NonNull ImageView tuichu) {
    this.rootView = rootView;
    this.plList = plList;
    this.tuichu = tuichu;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTopCommentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTopCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only supplies layout params here. With attachToParent true, parent must be
    // non-null because addView is then called on it.
    View root = inflater.inflate(R.layout.layout_top_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTopCommentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // pl_list is checked first, so when both views are missing the error names pl_list.
      id = R.id.pl_list;
      RecyclerView plList = ViewBindings.findChildViewById(rootView, id);
      if (plList == null) {
        break missingId;
      }

      id = R.id.tuichu;
      ImageView tuichu = ViewBindings.findChildViewById(rootView, id);
      if (tuichu == null) {
        break missingId;
      }

      // The LinearLayout cast throws ClassCastException if the root is of another type.
      return new LayoutTopCommentBinding((LinearLayout) rootView, plList, tuichu);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
