/*
 * Binds the ls_item layout, a LinearLayout root with one required Chip child, lsName. inflate
 * builds the tree and passes the root to bind, which looks for the chip among the root's
 * descendants. If it is found, both are wrapped in a new binding; if not, bind throws
 * NullPointerException naming the missing ID.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.music.R;

public final class LsItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Chip lsName;

  private LsItemBinding(@NonNull LinearLayout rootView, @NonNull Chip lsName) {
    this.rootView = rootView;
    this.lsName = lsName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LsItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LsItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so inflate returns the LinearLayout root for bind; parent only
    // supplies LayoutParams, and attaching happens below only on request, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.ls_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LsItemBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its ID.
    int id;
    missingId: {
      id = R.id.ls_name;
      Chip lsName = ViewBindings.findChildViewById(rootView, id);
      if (lsName == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new LsItemBinding((LinearLayout) rootView, lsName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
