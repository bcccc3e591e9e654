/*
 * Binds the layout_hot_pl resource by inflating it, then finding a LinearLayout, a RecyclerView
 * and a Toolbar beneath its CoordinatorLayout root and holding them in final fields. Construction
 * goes only through bind, which throws a NullPointerException naming the first id it cannot find,
 * so every field is set once an instance exists.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.music.R;

public final class LayoutHotPlBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout listNull;

  @NonNull
  public final RecyclerView plList;

  @NonNull
  public final Toolbar toolbar;

  private LayoutHotPlBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout listNull,
      @NonNull RecyclerView plList, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.listNull = listNull;
    this.plList = plList;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutHotPlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutHotPlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated against parent to get layout parameters but never attached here.
    // Attachment happens below and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_hot_pl, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookup order is list_null, pl_list, toolbar. If pl_list is absent, the message names pl_list
   * even when toolbar is also missing, because the block is left at the first failure. The root
   * must be a CoordinatorLayout for the final cast.
   */
  @NonNull
  public static LayoutHotPlBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.list_null;
      LinearLayout listNull = ViewBindings.findChildViewById(rootView, id);
      if (listNull == null) {
        break missingId;
      }

      id = R.id.pl_list;
      RecyclerView plList = ViewBindings.findChildViewById(rootView, id);
      if (plList == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new LayoutHotPlBinding((CoordinatorLayout) rootView, listNull, plList, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
