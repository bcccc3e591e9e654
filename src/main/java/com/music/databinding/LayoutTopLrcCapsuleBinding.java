/*
 * Holds typed references to the views of the layout_top_lrc_capsule layout, so callers reach them
 * without repeated findViewById calls. The inflate overloads build the view tree from that layout
 * and hand its root to bind. bind looks up each required child by ID and stops at the first one
 * that is missing, throwing an error that names that ID's resource. If every child is found, bind
 * builds the binding through the private constructor. After that all fields are final and point
 * into the one tree returned by getRoot, and the root itself doubles as islandRoot.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.music.R;

public final class LayoutTopLrcCapsuleBinding implements ViewBinding {
  /**
   * Outermost view of the inflated tree; islandRoot holds this same object.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView albumArtCapsule;

  @NonNull
  public final ImageView albumArtExpanded;

  @NonNull
  public final TextView artistName;

  @NonNull
  public final FrameLayout capsuleContainer;

  @NonNull
  public final FrameLayout contentCompact;

  @NonNull
  public final LinearLayout contentExpanded;

  @NonNull
  public final FrameLayout contentLyricOnly;

  /**
   * Not looked up by ID: bind assigns the root view itself here, so it is the same object getRoot
   * returns.
   */
  @NonNull
  public final FrameLayout islandRoot;

  @NonNull
  public final TextView lrcTextOnly;

  @NonNull
  public final TextView songName;

  @NonNull
  public final TextView topLrcTextCapsule;

  /**
   * One of six bar views numbered 1 to 6, each looked up by its own ID; they are separate fields
   * rather than an array, so code that drives them has to address each one.
   */
  @NonNull
  public final View visualizerBar1;

  @NonNull
  public final View visualizerBar2;

  @NonNull
  public final View visualizerBar3;

  @NonNull
  public final View visualizerBar4;

  @NonNull
  public final View visualizerBar5;

  @NonNull
  public final View visualizerBar6;

  @NonNull
  public final LinearLayout visualizerBarsContainer;

  @NonNull
  public final View visualizerDot;

  /**
   * Private, so instances come only from bind, which has already checked that each argument is
   * non-null; the constructor only stores the references.
   */
  private LayoutTopLrcCapsuleBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView albumArtCapsule, @NonNull ImageView albumArtExpanded,
      @NonNull TextView artistName, @NonNull FrameLayout capsuleContainer,
      @NonNull FrameLayout contentCompact, @NonNull LinearLayout contentExpanded,
      @NonNull FrameLayout contentLyricOnly, @NonNull FrameLayout islandRoot,
      @NonNull TextView lrcTextOnly, @NonNull TextView songName,
      @NonNull TextView topLrcTextCapsule, @NonNull View visualizerBar1,
      @NonNull View visualizerBar2, @NonNull View visualizerBar3, @NonNull View visualizerBar4,
      @NonNull View visualizerBar5, @NonNull View visualizerBar6,
      @NonNull LinearLayout visualizerBarsContainer, @NonNull View visualizerDot) {
    this.rootView = rootView;
    this.albumArtCapsule = albumArtCapsule;
    this.albumArtExpanded = albumArtExpanded;
    this.artistName = artistName;
    this.capsuleContainer = capsuleContainer;
    this.contentCompact = contentCompact;
    this.contentExpanded = contentExpanded;
    this.contentLyricOnly = contentLyricOnly;
    this.islandRoot = islandRoot;
    this.lrcTextOnly = lrcTextOnly;
    this.songName = songName;
    this.topLrcTextCapsule = topLrcTextCapsule;
    this.visualizerBar1 = visualizerBar1;
    this.visualizerBar2 = visualizerBar2;
    this.visualizerBar3 = visualizerBar3;
    this.visualizerBar4 = visualizerBar4;
    this.visualizerBar5 = visualizerBar5;
    this.visualizerBar6 = visualizerBar6;
    this.visualizerBarsContainer = visualizerBarsContainer;
    this.visualizerDot = visualizerDot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTopLrcCapsuleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent-derived LayoutParams and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTopLrcCapsuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the parent's LayoutParams apply to the root
    // while inflate still returns the root itself rather than the parent, which is what bind
    // needs; attaching is done by hand below.
    View root = inflater.inflate(R.layout.layout_top_lrc_capsule, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and parent must then be non-null because addView
      // is called on it.
      parent.addView(root);
    }
    // bind runs after any attach, so if a child ID is missing the error is thrown after the root
    // may already have been added to parent.
    return bind(root);
  }

  @NonNull
  public static LayoutTopLrcCapsuleBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its ID.
    int id;
    // The labeled block lets each failed lookup jump straight to the error code after it, with id
    // still holding the ID that failed. For example, if song_name is absent, every earlier lookup
    // succeeds, id is left at R.id.song_name, and the message names that resource.
    missingId: {
      id = R.id.album_art_capsule;
      // findChildViewById searches the root's children and their descendants but not the root
      // itself, and returns null when the root is not a ViewGroup, in which case this first lookup
      // already fails.
      ImageView albumArtCapsule = ViewBindings.findChildViewById(rootView, id);
      if (albumArtCapsule == null) {
        break missingId;
      }

      id = R.id.album_art_expanded;
      ImageView albumArtExpanded = ViewBindings.findChildViewById(rootView, id);
      if (albumArtExpanded == null) {
        break missingId;
      }

      id = R.id.artist_name;
      TextView artistName = ViewBindings.findChildViewById(rootView, id);
      if (artistName == null) {
        break missingId;
      }

      id = R.id.capsule_container;
      FrameLayout capsuleContainer = ViewBindings.findChildViewById(rootView, id);
      if (capsuleContainer == null) {
        break missingId;
      }

      id = R.id.content_compact;
      FrameLayout contentCompact = ViewBindings.findChildViewById(rootView, id);
      if (contentCompact == null) {
        break missingId;
      }

      id = R.id.content_expanded;
      LinearLayout contentExpanded = ViewBindings.findChildViewById(rootView, id);
      if (contentExpanded == null) {
        break missingId;
      }

      id = R.id.content_lyric_only;
      FrameLayout contentLyricOnly = ViewBindings.findChildViewById(rootView, id);
      if (contentLyricOnly == null) {
        break missingId;
      }

      // Taken from the root by a cast instead of a search, since the child lookup would not find
      // the root; a root that is not a FrameLayout throws ClassCastException here instead of the
      // missing-view error.
      FrameLayout islandRoot = (FrameLayout) rootView;

      id = R.id.lrc_text_only;
      TextView lrcTextOnly = ViewBindings.findChildViewById(rootView, id);
      if (lrcTextOnly == null) {
        break missingId;
      }

      id = R.id.song_name;
      TextView songName = ViewBindings.findChildViewById(rootView, id);
      if (songName == null) {
        break missingId;
      }

      id = R.id.top_lrc_text_capsule;
      TextView topLrcTextCapsule = ViewBindings.findChildViewById(rootView, id);
      if (topLrcTextCapsule == null) {
        break missingId;
      }

      id = R.id.visualizer_bar_1;
      View visualizerBar1 = ViewBindings.findChildViewById(rootView, id);
      if (visualizerBar1 == null) {
        break missingId;
      }

      id = R.id.visualizer_bar_2;
      View visualizerBar2 = ViewBindings.findChildViewById(rootView, id);
      if (visualizerBar2 == null) {
        break missingId;
      }

      id = R.id.visualizer_bar_3;
      View visualizerBar3 = ViewBindings.findChildViewById(rootView, id);
      if (visualizerBar3 == null) {
        break missingId;
      }

      id = R.id.visualizer_bar_4;
      View visualizerBar4 = ViewBindings.findChildViewById(rootView, id);
      if (visualizerBar4 == null) {
        break missingId;
      }

      id = R.id.visualizer_bar_5;
      View visualizerBar5 = ViewBindings.findChildViewById(rootView, id);
      if (visualizerBar5 == null) {
        break missingId;
      }

      id = R.id.visualizer_bar_6;
      View visualizerBar6 = ViewBindings.findChildViewById(rootView, id);
      if (visualizerBar6 == null) {
        break missingId;
      }

      id = R.id.visualizer_bars_container;
      LinearLayout visualizerBarsContainer = ViewBindings.findChildViewById(rootView, id);
      if (visualizerBarsContainer == null) {
        break missingId;
      }

      id = R.id.visualizer_dot;
      View visualizerDot = ViewBindings.findChildViewById(rootView, id);
      if (visualizerDot == null) {
        break missingId;
      }

      // Reached only when all eighteen ID lookups returned a view; the root is passed twice, once
      // as rootView and once as islandRoot.
      return new LayoutTopLrcCapsuleBinding((FrameLayout) rootView, albumArtCapsule, albumArtExpanded,
          artistName, capsuleContainer, contentCompact, contentExpanded, contentLyricOnly,
          islandRoot, lrcTextOnly, songName, topLrcTextCapsule, visualizerBar1, visualizerBar2,
          visualizerBar3, visualizerBar4, visualizerBar5, visualizerBar6, visualizerBarsContainer,
          visualizerDot);
    }
    // getResourceName turns the numeric ID left in id into its full resource name, so the message
    // says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
