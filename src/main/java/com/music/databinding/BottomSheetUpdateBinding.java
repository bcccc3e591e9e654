/*
 * Binds the bottom_sheet_update layout, a NestedScrollView root holding two MaterialButtons plus
 * title and content text views. inflate creates the tree, and bind looks up the four children one
 * by one and builds the binding only if none is missing. Callers reach the buttons and texts
 * through the final public fields.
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

import com.google.android.material.button.MaterialButton;
import com.music.R;

public final class BottomSheetUpdateBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnUpdate123;

  @NonNull
  public final MaterialButton btnUpdateNow;

  @NonNull
  public final TextView updateContent;

  @NonNull
  public final TextView updateTitle;

  private BottomSheetUpdateBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnUpdate123, @NonNull MaterialButton btnUpdateNow,
      @NonNull TextView updateContent, @NonNull TextView updateTitle) {
    this.rootView = rootView;
    this.btnUpdate123 = btnUpdate123;
    this.btnUpdateNow = btnUpdateNow;
    this.updateContent = updateContent;
    this.updateTitle = updateTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent with attach false still lets the parent's layout params apply; the flag
    // alone decides the addView call, which needs a non-null parent.
    View root = inflater.inflate(R.layout.bottom_sheet_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetUpdateBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run btn_update_123, btn_update_now, update_content, update_title; with only
    // update_title missing, the three earlier finds succeed and id ends as R.id.update_title.
    missingId: {
      id = R.id.btn_update_123;
      MaterialButton btnUpdate123 = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate123 == null) {
        break missingId;
      }

      id = R.id.btn_update_now;
      MaterialButton btnUpdateNow = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateNow == null) {
        break missingId;
      }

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

      // All four children are non-null here; the cast fails with ClassCastException if the root is
      // not a NestedScrollView.
      return new BottomSheetUpdateBinding((NestedScrollView) rootView, btnUpdate123, btnUpdateNow,
          updateContent, updateTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins the fixed prefix with the resource name of the missing ID.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
