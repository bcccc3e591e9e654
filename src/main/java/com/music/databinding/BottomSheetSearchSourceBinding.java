/*
 * Binds the bottom_sheet_search_source layout: a LinearLayout root with a title text view and a
 * LinearLayout container. Both inflate overloads end in bind, which finds the two children, casts
 * the root, and stores all three in final fields that getRoot and the public fields expose.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.music.R;

public final class BottomSheetSearchSourceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sheetTitle;

  @NonNull
  public final LinearLayout sourceContainer;

  private BottomSheetSearchSourceBinding(@NonNull LinearLayout rootView,
      @NonNull TextView sheetTitle, @NonNull LinearLayout sourceContainer) {
    this.rootView = rootView;
    this.sheetTitle = sheetTitle;
    this.sourceContainer = sourceContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetSearchSourceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetSearchSourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so that attaching happens at most once, through the addView
    // below.
    View root = inflater.inflate(R.layout.bottom_sheet_search_source, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetSearchSourceBinding bind(@NonNull View rootView) {
    int id;
    // sheet_title is checked before source_container, so when both are absent the error names
    // sheet_title.
    missingId: {
      id = R.id.sheet_title;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      id = R.id.source_container;
      LinearLayout sourceContainer = ViewBindings.findChildViewById(rootView, id);
      if (sourceContainer == null) {
        break missingId;
      }

      // Reached only when both lookups returned non-null; a root that is not a LinearLayout fails
      // the cast here.
      return new BottomSheetSearchSourceBinding((LinearLayout) rootView, sheetTitle,
          sourceContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
