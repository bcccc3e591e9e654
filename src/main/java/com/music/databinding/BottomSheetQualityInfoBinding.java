/*
 * Binds the bottom_sheet_quality_info layout to typed fields. inflate builds the view tree and
 * passes it to bind, which finds the two required child views by ID and stores them with the root
 * LinearLayout. If a child is missing, bind throws a NullPointerException naming that ID, so a
 * binding is only returned complete.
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

public final class BottomSheetQualityInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout qualityGridContainer;

  @NonNull
  public final TextView sheetTitle;

  private BottomSheetQualityInfoBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout qualityGridContainer, @NonNull TextView sheetTitle) {
    this.rootView = rootView;
    this.qualityGridContainer = qualityGridContainer;
    this.sheetTitle = sheetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetQualityInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetQualityInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and then added by hand, so the root is the layout's own view
    // and not the parent; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.bottom_sheet_quality_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetQualityInfoBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so breaking out leaves it holding the first missing view's ID
    // for the error message.
    missingId: {
      id = R.id.quality_grid_container;
      LinearLayout qualityGridContainer = ViewBindings.findChildViewById(rootView, id);
      if (qualityGridContainer == null) {
        break missingId;
      }

      id = R.id.sheet_title;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      // The cast requires the root view to be a LinearLayout.
      return new BottomSheetQualityInfoBinding((LinearLayout) rootView, qualityGridContainer,
          sheetTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
