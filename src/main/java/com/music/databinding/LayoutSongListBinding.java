/*
 * Binds R.layout.layout_song_list, a FrameLayout root holding an ExtendedFloatingActionButton and
 * a RecyclerView. inflate builds the hierarchy and passes its root to bind. bind looks up both
 * children by ID and either returns a binding that holds them or throws, naming the first ID it
 * could not find.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.music.R;

public final class LayoutSongListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton fabAddPlaylist;

  @NonNull
  public final RecyclerView gedanList;

  private LayoutSongListBinding(@NonNull FrameLayout rootView,
      @NonNull ExtendedFloatingActionButton fabAddPlaylist, @NonNull RecyclerView gedanList) {
    this.rootView = rootView;
    this.fabAddPlaylist = fabAddPlaylist;
    this.gedanList = gedanList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSongListBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent with no attaching: the root comes back detached, and the caller must add it to a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSongListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_song_list, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSongListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // fab_add_playlist is checked before gedan_list, so if both are missing the exception names
    // fab_add_playlist.
    missingId: {
      id = R.id.fab_add_playlist;
      ExtendedFloatingActionButton fabAddPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (fabAddPlaylist == null) {
        break missingId;
      }

      id = R.id.gedan_list;
      RecyclerView gedanList = ViewBindings.findChildViewById(rootView, id);
      if (gedanList == null) {
        break missingId;
      }

      // A root that is not a FrameLayout gets past both lookups and then fails this cast with
      // ClassCastException.
      return new LayoutSongListBinding((FrameLayout) rootView, fabAddPlaylist, gedanList);
    }
    // id still holds the ID whose lookup returned null, because each step assigns it before
    // searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
