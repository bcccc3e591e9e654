/*
 * Binds the bottom_sheet_title layout, a NestedScrollView root with a title and a content text
 * view. inflate builds the tree and passes it to bind, which resolves both text views and wraps
 * them with the root; a missing one ends in a NullPointerException naming it.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.music.R;

public final class BottomSheetTitleBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView updateContent;

  @NonNull
  public final TextView updateTitle;

  private BottomSheetTitleBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView updateContent, @NonNull TextView updateTitle) {
    this.rootView = rootView;
    this.updateContent = updateContent;
    this.updateTitle = updateTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetTitleBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating without a container: no parent, nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bottom_sheet_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetTitleBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // update_content is looked up first, so it is the ID reported if both views are missing.
      id = R.id.update_content;
      TextView updateContent = ViewBindings.findChildViewById(rootView, id);
      if (updateContent == null) {
        break missingId;
      }

      id = R.id.update_title;
      TextView updateTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateTitle == null) {
        break missingId;
      }

      // The root must be a NestedScrollView, the type getRoot returns.
      return new BottomSheetTitleBinding((NestedScrollView) rootView, updateContent, updateTitle);
    }
    // Runs only after a break, when id names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
