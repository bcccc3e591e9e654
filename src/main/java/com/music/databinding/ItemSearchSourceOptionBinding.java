/*
 * Binds the item_search_source_option layout, which has the same shape as the quality option row:
 * a LinearLayout root with a divider, a radio button, and label and description text views.
 * inflate builds the tree and bind resolves the four children by ID, returning the binding or
 * throwing with the name of the first missing one.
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

public final class ItemSearchSourceOptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a plain View, so callers get View methods only.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView sourceDesc;

  @NonNull
  public final TextView sourceLabel;

  @NonNull
  public final RadioButton sourceRadio;

  private ItemSearchSourceOptionBinding(@NonNull LinearLayout rootView, @NonNull View divider,
      @NonNull TextView sourceDesc, @NonNull TextView sourceLabel,
      @NonNull RadioButton sourceRadio) {
    this.rootView = rootView;
    this.divider = divider;
    this.sourceDesc = sourceDesc;
    this.sourceLabel = sourceLabel;
    this.sourceRadio = sourceRadio;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchSourceOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchSourceOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so that the addView below is the only place the root joins the
    // parent.
    View root = inflater.inflate(R.layout.item_search_source_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchSourceOptionBinding bind(@NonNull View rootView) {
    int id;
    // Checked in the order divider, source_desc, source_label, source_radio; if source_desc and
    // source_radio are both missing, id is R.id.source_desc when the block is left.
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.source_desc;
      TextView sourceDesc = ViewBindings.findChildViewById(rootView, id);
      if (sourceDesc == null) {
        break missingId;
      }

      id = R.id.source_label;
      TextView sourceLabel = ViewBindings.findChildViewById(rootView, id);
      if (sourceLabel == null) {
        break missingId;
      }

      id = R.id.source_radio;
      RadioButton sourceRadio = ViewBindings.findChildViewById(rootView, id);
      if (sourceRadio == null) {
        break missingId;
      }

      return new ItemSearchSourceOptionBinding((LinearLayout) rootView, divider, sourceDesc,
          sourceLabel, sourceRadio);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only after a break, so the message names exactly one missing view even when several
    // are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
