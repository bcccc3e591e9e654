/*
 * Wraps the layout_play_list view tree, whose root is a LinearLayout, and exposes two
 * MaterialButtons, a LinearLayout, a RecyclerView and a TextView as final fields. inflate passes
 * the inflated root to bind. bind finds the five children by ID and either builds the binding with
 * all of them or throws a NullPointerException naming the first one absent.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.music.R;

public final class LayoutPlayListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClearAll;

  @NonNull
  public final MaterialButton btnSortOrder;

  /**
   * Uses R.id.list_null, the same ID the search binding uses. Each binding searches only its own
   * root, so the shared ID resolves to a different view in each.
   */
  @NonNull
  public final LinearLayout listNull;

  @NonNull
  public final RecyclerView playList;

  @NonNull
  public final TextView tvSongCount;

  private LayoutPlayListBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClearAll, @NonNull MaterialButton btnSortOrder,
      @NonNull LinearLayout listNull, @NonNull RecyclerView playList,
      @NonNull TextView tvSongCount) {
    this.rootView = rootView;
    this.btnClearAll = btnClearAll;
    this.btnSortOrder = btnSortOrder;
    this.listNull = listNull;
    this.playList = playList;
    this.tvSongCount = tvSongCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPlayListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPlayListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned View is the layout's LinearLayout root, not
    // parent. Passing parent still gives that root suitable LayoutParams.
    View root = inflater.inflate(R.layout.layout_play_list, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPlayListBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    // id keeps the last ID tried. For example, with btn_clear_all present and btn_sort_order
    // absent, the message reports btn_sort_order.
    missingId: {
      id = R.id.btn_clear_all;
      MaterialButton btnClearAll = ViewBindings.findChildViewById(rootView, id);
      if (btnClearAll == null) {
        break missingId;
      }

      id = R.id.btn_sort_order;
      MaterialButton btnSortOrder = ViewBindings.findChildViewById(rootView, id);
      if (btnSortOrder == null) {
        break missingId;
      }

      id = R.id.list_null;
      LinearLayout listNull = ViewBindings.findChildViewById(rootView, id);
      if (listNull == null) {
        break missingId;
      }

      id = R.id.play_list;
      RecyclerView playList = ViewBindings.findChildViewById(rootView, id);
      if (playList == null) {
        break missingId;
      }

      id = R.id.tv_song_count;
      TextView tvSongCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSongCount == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all five views are found, so a wrong root type
      // surfaces as a ClassCastException.
      return new LayoutPlayListBinding((LinearLayout) rootView, btnClearAll, btnSortOrder, listNull,
          playList, tvSongCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
