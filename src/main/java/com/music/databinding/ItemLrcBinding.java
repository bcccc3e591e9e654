/*
 * Binds the item_lrc layout, a LinearLayout root with one text view. inflate creates the tree and
 * bind finds lrc_text, returning the binding with root and text, or throwing a
 * NullPointerException named after lrc_text if it is absent.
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

public final class ItemLrcBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lrcText;

  private ItemLrcBinding(@NonNull LinearLayout rootView, @NonNull TextView lrcText) {
    this.rootView = rootView;
    this.lrcText = lrcText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLrcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLrcBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached; when attachToParent is true the root is added to parent, which must
    // then be non-null.
    View root = inflater.inflate(R.layout.item_lrc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLrcBinding bind(@NonNull View rootView) {
    int id;
    // With one lookup, the only ID a failure can report is R.id.lrc_text.
    missingId: {
      id = R.id.lrc_text;
      TextView lrcText = ViewBindings.findChildViewById(rootView, id);
      if (lrcText == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ItemLrcBinding((LinearLayout) rootView, lrcText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
