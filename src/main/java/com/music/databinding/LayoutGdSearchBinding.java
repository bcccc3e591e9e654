/*
 * Binds R.layout.layout_gd_search, whose root is a CoordinatorLayout holding a RecyclerView, a
 * title TextView and a Toolbar, each exposed as a final field. inflate builds the tree and calls
 * bind. bind checks the three ids in order and throws on the first one missing, so a returned
 * binding never has a null field.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.music.R;

public final class LayoutGdSearchBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView gdList;

  @NonNull
  public final TextView searchTitle;

  @NonNull
  public final Toolbar toolbar;

  private LayoutGdSearchBinding(@NonNull CoordinatorLayout rootView, @NonNull RecyclerView gdList,
      @NonNull TextView searchTitle, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.gdList = gdList;
    this.searchTitle = searchTitle;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutGdSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching: the caller receives a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutGdSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is honoured by addView after inflating, so that bind receives the inflated
    // root. When it is true, parent must not be null.
    View root = inflater.inflate(R.layout.layout_gd_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutGdSearchBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported in the exception below.
    int id;
    // If gd_list is present but search_title is absent, id is R.id.search_title when the block
    // exits, and toolbar is never looked up.
    missingId: {
      id = R.id.gd_list;
      RecyclerView gdList = ViewBindings.findChildViewById(rootView, id);
      if (gdList == null) {
        break missingId;
      }

      id = R.id.search_title;
      TextView searchTitle = ViewBindings.findChildViewById(rootView, id);
      if (searchTitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Requires the layout root to be a CoordinatorLayout, and the cast fails for a view of
      // another type.
      return new LayoutGdSearchBinding((CoordinatorLayout) rootView, gdList, searchTitle, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
