/*
 * Binds the item layout, a MaterialCardView root with a cover image, a more button and two text
 * views. The three-argument inflate takes an optional parent whose layout params the card then
 * receives; bind looks up the four children and returns the binding or throws naming the first
 * absent ID. getRoot returns the card itself, the view a caller adds to a container.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.music.R;

public final class ItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ShapeableImageView itemCover;

  @NonNull
  public final MaterialButton itemMore;

  @NonNull
  public final TextView listArtist;

  @NonNull
  public final TextView listName;

  private ItemBinding(@NonNull MaterialCardView rootView, @NonNull ShapeableImageView itemCover,
      @NonNull MaterialButton itemMore, @NonNull TextView listArtist, @NonNull TextView listName) {
    this.rootView = rootView;
    this.itemCover = itemCover;
    this.itemMore = itemMore;
    this.listArtist = listArtist;
    this.listName = listName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attach is always false in this call; attaching, when requested, is the separate addView
    // below and needs a non-null parent.
    View root = inflater.inflate(R.layout.item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBinding bind(@NonNull View rootView) {
    int id;
    // Children are checked in the order cover, more, artist, name; if item_more and list_name are
    // both missing, id is R.id.item_more at the break.
    missingId: {
      id = R.id.item_cover;
      ShapeableImageView itemCover = ViewBindings.findChildViewById(rootView, id);
      if (itemCover == null) {
        break missingId;
      }

      id = R.id.item_more;
      MaterialButton itemMore = ViewBindings.findChildViewById(rootView, id);
      if (itemMore == null) {
        break missingId;
      }

      id = R.id.list_artist;
      TextView listArtist = ViewBindings.findChildViewById(rootView, id);
      if (listArtist == null) {
        break missingId;
      }

      id = R.id.list_name;
      TextView listName = ViewBindings.findChildViewById(rootView, id);
      if (listName == null) {
        break missingId;
      }

      // The card cast holds only if the layout root is a MaterialCardView.
      return new ItemBinding((MaterialCardView) rootView, itemCover, itemMore, listArtist, listName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view throws here, so no ItemBinding is ever built with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
