/*
 * Binds the songitem_grid layout: a LinearLayout root with three required children, gridArtist,
 * gridName and gridPic. inflate creates the tree and passes its root to bind. bind looks up
 * grid_artist, grid_name and grid_pic in that order and throws NullPointerException with the
 * resource name of the first one missing, or otherwise returns a binding holding all four views.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.music.R;

public final class SongitemGridBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView gridArtist;

  @NonNull
  public final TextView gridName;

  @NonNull
  public final ImageView gridPic;

  /**
   * Private; only bind calls it, after all three views have been found.
   */
  private SongitemGridBinding(@NonNull LinearLayout rootView, @NonNull TextView gridArtist,
      @NonNull TextView gridName, @NonNull ImageView gridPic) {
    this.rootView = rootView;
    this.gridArtist = gridArtist;
    this.gridName = gridName;
    this.gridPic = gridPic;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SongitemGridBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached grid cell with no parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SongitemGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the cell root itself; parent only supplies
    // LayoutParams, and addView below needs it non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.songitem_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SongitemGridBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its ID.
    int id;
    // For example, with grid_name missing, grid_artist is found, id becomes R.id.grid_name, the
    // lookup returns null, and the break sends control to the error with that ID.
    missingId: {
      id = R.id.grid_artist;
      TextView gridArtist = ViewBindings.findChildViewById(rootView, id);
      if (gridArtist == null) {
        break missingId;
      }

      id = R.id.grid_name;
      TextView gridName = ViewBindings.findChildViewById(rootView, id);
      if (gridName == null) {
        break missingId;
      }

      id = R.id.grid_pic;
      ImageView gridPic = ViewBindings.findChildViewById(rootView, id);
      if (gridPic == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new SongitemGridBinding((LinearLayout) rootView, gridArtist, gridName, gridPic);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
