/*
 * Binds the item_quality_option layout, a LinearLayout root with a divider, a radio button, and
 * label and description text views. Both inflate overloads pass the new tree to bind, which finds
 * the four children in a fixed order. The constructor stores them in final public fields next to
 * the root returned by getRoot.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.music.R;

public final class ItemQualityOptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a plain View, so only View methods such as visibility changes are available without a
   * cast.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView qualityDesc;

  @NonNull
  public final TextView qualityLabel;

  @NonNull
  public final RadioButton qualityRadio;

  private ItemQualityOptionBinding(@NonNull LinearLayout rootView, @NonNull View divider,
      @NonNull TextView qualityDesc, @NonNull TextView qualityLabel,
      @NonNull RadioButton qualityRadio) {
    this.rootView = rootView;
    this.divider = divider;
    this.qualityDesc = qualityDesc;
    this.qualityLabel = qualityLabel;
    this.qualityRadio = qualityRadio;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQualityOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQualityOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, supplies layout params only; adding to it happens below and only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_quality_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQualityOptionBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go divider, quality_desc, quality_label, quality_radio; if only the radio is absent,
    // the three earlier finds pass and the message names quality_radio.
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.quality_desc;
      TextView qualityDesc = ViewBindings.findChildViewById(rootView, id);
      if (qualityDesc == null) {
        break missingId;
      }

      id = R.id.quality_label;
      TextView qualityLabel = ViewBindings.findChildViewById(rootView, id);
      if (qualityLabel == null) {
        break missingId;
      }

      id = R.id.quality_radio;
      RadioButton qualityRadio = ViewBindings.findChildViewById(rootView, id);
      if (qualityRadio == null) {
        break missingId;
      }

      // Every child is non-null here, and the root must be a LinearLayout for the cast.
      return new ItemQualityOptionBinding((LinearLayout) rootView, divider, qualityDesc,
          qualityLabel, qualityRadio);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
