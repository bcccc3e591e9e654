/*
 * Binds the plstitem layout, whose root is a MaterialCardView with five required children: a drag
 * handle, a playing indicator, two TextViews and an image. inflate builds the tree and passes the
 * root to bind. bind takes cardContainer straight from the root and looks up the rest in order,
 * throwing NullPointerException with the resource name of the first missing view. Otherwise it
 * returns a binding whose final fields all point into that one tree.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.music.R;

public final class PlstitemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Same object as the root returned by getRoot; bind assigns it from the root instead of
   * searching by ID.
   */
  @NonNull
  public final MaterialCardView cardContainer;

  @NonNull
  public final ImageView icDragHandle;

  @NonNull
  public final ImageView icPlayingIndicator;

  @NonNull
  public final TextView listArtist;

  @NonNull
  public final TextView listName;

  @NonNull
  public final ImageView listPic;

  private PlstitemBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardContainer, @NonNull ImageView icDragHandle,
      @NonNull ImageView icPlayingIndicator, @NonNull TextView listArtist,
      @NonNull TextView listName, @NonNull ImageView listPic) {
    this.rootView = rootView;
    this.cardContainer = cardContainer;
    this.icDragHandle = icDragHandle;
    this.icPlayingIndicator = icPlayingIndicator;
    this.listArtist = listArtist;
    this.listName = listName;
    this.listPic = listPic;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static PlstitemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlstitemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is returned unattached so bind receives the card itself; parent supplies only
    // LayoutParams, and the addView below needs it non-null.
    View root = inflater.inflate(R.layout.plstitem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlstitemBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its ID.
    int id;
    missingId: {
      // Assigned before any lookup and without setting id, because the child search does not look
      // at the root; a root that is not a MaterialCardView throws ClassCastException here instead
      // of the missing-view error.
      MaterialCardView cardContainer = (MaterialCardView) rootView;

      // Every break follows an assignment to id, so the message below always has a real ID to name
      // even though cardContainer set none.
      id = R.id.ic_drag_handle;
      ImageView icDragHandle = ViewBindings.findChildViewById(rootView, id);
      if (icDragHandle == null) {
        break missingId;
      }

      id = R.id.ic_playing_indicator;
      ImageView icPlayingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (icPlayingIndicator == null) {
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

      id = R.id.list_pic;
      ImageView listPic = ViewBindings.findChildViewById(rootView, id);
      if (listPic == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as cardContainer.
      return new PlstitemBinding((MaterialCardView) rootView, cardContainer, icDragHandle,
          icPlayingIndicator, listArtist, listName, listPic);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
