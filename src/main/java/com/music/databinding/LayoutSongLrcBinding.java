/*
 * Binds R.layout.layout_song_lrc, a FrameLayout root holding a RecyclerView, a LinearLayout, two
 * ImageViews, two TextViews and a ParticleBackgroundView from com.music.Tool. inflate builds the
 * hierarchy and passes its root to bind. bind finds the seven children by ID in a fixed order and
 * returns a binding only if all are present. Otherwise it throws, naming the first missing ID.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.music.R;
import com.music.Tool.ParticleBackgroundView;

public final class LayoutSongLrcBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView lrcList;

  @NonNull
  public final LinearLayout lrcNull;

  /**
   * The only field whose type comes from this app; bind needs a ParticleBackgroundView at
   * particle_view, and a view of another class there fails with ClassCastException when assigned.
   */
  @NonNull
  public final ParticleBackgroundView particleView;

  @NonNull
  public final ImageView songBj;

  @NonNull
  public final ImageView songImg;

  @NonNull
  public final TextView songName;

  @NonNull
  public final TextView songZuozhe;

  /**
   * Private, so instances come only from bind, which has null-checked every argument.
   */
  private LayoutSongLrcBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView lrcList,
      @NonNull LinearLayout lrcNull, @NonNull ParticleBackgroundView particleView,
      @NonNull ImageView songBj, @NonNull ImageView songImg, @NonNull TextView songName,
      @NonNull TextView songZuozhe) {
    this.rootView = rootView;
    this.lrcList = lrcList;
    this.lrcNull = lrcNull;
    this.particleView = particleView;
    this.songBj = songBj;
    this.songImg = songImg;
    this.songName = songName;
    this.songZuozhe = songZuozhe;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSongLrcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSongLrcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent gives the root layout params, and passing false defers attaching to the
    // addView below; attachToParent true with a null parent throws a NullPointerException there.
    View root = inflater.inflate(R.layout.layout_song_lrc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSongLrcBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes its ID into id before searching. When a check breaks out of the block,
    // the code after it reports exactly that ID; if lrc_list is missing, the search stops there
    // without checking the other six.
    missingId: {
      id = R.id.lrc_list;
      RecyclerView lrcList = ViewBindings.findChildViewById(rootView, id);
      if (lrcList == null) {
        break missingId;
      }

      id = R.id.lrc_null;
      LinearLayout lrcNull = ViewBindings.findChildViewById(rootView, id);
      if (lrcNull == null) {
        break missingId;
      }

      id = R.id.particle_view;
      ParticleBackgroundView particleView = ViewBindings.findChildViewById(rootView, id);
      if (particleView == null) {
        break missingId;
      }

      id = R.id.song_bj;
      ImageView songBj = ViewBindings.findChildViewById(rootView, id);
      if (songBj == null) {
        break missingId;
      }

      id = R.id.song_img;
      ImageView songImg = ViewBindings.findChildViewById(rootView, id);
      if (songImg == null) {
        break missingId;
      }

      id = R.id.song_name;
      TextView songName = ViewBindings.findChildViewById(rootView, id);
      if (songName == null) {
        break missingId;
      }

      id = R.id.song_zuozhe;
      TextView songZuozhe = ViewBindings.findChildViewById(rootView, id);
      if (songZuozhe == null) {
        break missingId;
      }

      // A root that is not a FrameLayout gets through all seven lookups and then throws
      // ClassCastException on this cast.
      return new LayoutSongLrcBinding((FrameLayout) rootView, lrcList, lrcNull, particleView,
          songBj, songImg, songName, songZuozhe);
    }
    // getResourceName gives the package:type/entry name for the failed ID, for example a name
    // ending in id/song_img when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
