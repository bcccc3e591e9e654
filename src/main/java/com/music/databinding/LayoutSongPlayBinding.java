/*
 * Binds the views of the song-playing layout to typed fields so callers can reach them without
 * doing their own lookups. The inflate methods build the view tree from R.layout.layout_song_play
 * and hand its root to bind. bind looks up each of the nineteen child views by id, stops at the
 * first one that is missing, and otherwise passes them all with the root to the private
 * constructor. Every field is final and set once, so a binding always describes one fully resolved
 * view tree.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.music.R;
import com.music.Tool.ParticleBackgroundView;

public final class LayoutSongPlayBinding implements ViewBinding {
  /**
   * Root of the inflated tree. bind casts it to FrameLayout, so the layout's top element must be
   * one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView bfsz;

  @NonNull
  public final ImageView dimgshi;

  @NonNull
  public final ImageView left;

  @NonNull
  public final ImageView list;

  @NonNull
  public final TextView newTime;

  /**
   * The lookup result is assigned to this custom type without a check, so a view of another class
   * under particle_view would throw ClassCastException at its assignment in bind.
   */
  @NonNull
  public final ParticleBackgroundView particleView;

  @NonNull
  public final ImageView play;

  @NonNull
  public final LinearLayout playKz;

  @NonNull
  public final ImageView right;

  @NonNull
  public final ImageView rmpl;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final ImageView shoucang;

  @NonNull
  public final ImageView songBj;

  @NonNull
  public final ImageView songImg;

  @NonNull
  public final TextView songName;

  @NonNull
  public final TextView songZuozhe;

  @NonNull
  public final ImageView tiangd;

  @NonNull
  public final ImageView xz;

  @NonNull
  public final TextView zongTime;

  /**
   * Only bind calls this, and only after every lookup has returned non-null, so each field holds a
   * view from the same tree as rootView.
   */
  private LayoutSongPlayBinding(@NonNull FrameLayout rootView, @NonNull ImageView bfsz,
      @NonNull ImageView dimgshi, @NonNull ImageView left, @NonNull ImageView list,
      @NonNull TextView newTime, @NonNull ParticleBackgroundView particleView,
      @NonNull ImageView play, @NonNull LinearLayout playKz, @NonNull ImageView right,
      @NonNull ImageView rmpl, @NonNull SeekBar seekBar, @NonNull ImageView shoucang,
      @NonNull ImageView songBj, @NonNull ImageView songImg, @NonNull TextView songName,
      @NonNull TextView songZuozhe, @NonNull ImageView tiangd, @NonNull ImageView xz,
      @NonNull TextView zongTime) {
    this.rootView = rootView;
    this.bfsz = bfsz;
    this.dimgshi = dimgshi;
    this.left = left;
    this.list = list;
    this.newTime = newTime;
    this.particleView = particleView;
    this.play = play;
    this.playKz = playKz;
    this.right = right;
    this.rmpl = rmpl;
    this.seekBar = seekBar;
    this.shoucang = shoucang;
    this.songBj = songBj;
    this.songImg = songImg;
    this.songName = songName;
    this.songZuozhe = songZuozhe;
    this.tiangd = tiangd;
    this.xz = xz;
    this.zongTime = zongTime;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached. The caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static LayoutSongPlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When a parent is given, it is passed to inflate only so the root's layout params can be built;
   * attaching happens afterwards through addView. For that reason, attachToParent set to true
   * needs a non-null parent.
   */
  @NonNull
  public static LayoutSongPlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_song_play, parent, false);
    if (attachToParent) {
      // The root is added before bind runs, so if a required view is missing, bind throws while
      // the root is already inside parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves every required view by id under rootView, in the order the fields are declared, and
   * builds the binding only if all are found. Otherwise it throws, naming the first missing id.
   */
  @NonNull
  public static LayoutSongPlayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // For example, if both play and seek_bar are absent, the block exits at play, so only play's
      // id reaches the error message.
      id = R.id.bfsz;
      ImageView bfsz = ViewBindings.findChildViewById(rootView, id);
      if (bfsz == null) {
        break missingId;
      }

      id = R.id.dimgshi;
      ImageView dimgshi = ViewBindings.findChildViewById(rootView, id);
      if (dimgshi == null) {
        break missingId;
      }

      id = R.id.left;
      ImageView left = ViewBindings.findChildViewById(rootView, id);
      if (left == null) {
        break missingId;
      }

      id = R.id.list;
      ImageView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.new_time;
      TextView newTime = ViewBindings.findChildViewById(rootView, id);
      if (newTime == null) {
        break missingId;
      }

      id = R.id.particle_view;
      ParticleBackgroundView particleView = ViewBindings.findChildViewById(rootView, id);
      if (particleView == null) {
        break missingId;
      }

      id = R.id.play;
      ImageView play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.play_kz;
      LinearLayout playKz = ViewBindings.findChildViewById(rootView, id);
      if (playKz == null) {
        break missingId;
      }

      id = R.id.right;
      ImageView right = ViewBindings.findChildViewById(rootView, id);
      if (right == null) {
        break missingId;
      }

      id = R.id.rmpl;
      ImageView rmpl = ViewBindings.findChildViewById(rootView, id);
      if (rmpl == null) {
        break missingId;
      }

      id = R.id.seek_bar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.shoucang;
      ImageView shoucang = ViewBindings.findChildViewById(rootView, id);
      if (shoucang == null) {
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

      id = R.id.tiangd;
      ImageView tiangd = ViewBindings.findChildViewById(rootView, id);
      if (tiangd == null) {
        break missingId;
      }

      id = R.id.xz;
      ImageView xz = ViewBindings.findChildViewById(rootView, id);
      if (xz == null) {
        break missingId;
      }

      id = R.id.zong_time;
      TextView zongTime = ViewBindings.findChildViewById(rootView, id);
      if (zongTime == null) {
        break missingId;
      }

      // Every local is non-null at this point. The FrameLayout cast throws ClassCastException if
      // the given root is of another type.
      return new LayoutSongPlayBinding((FrameLayout) rootView, bfsz, dimgshi, left, list, newTime,
          particleView, play, playKz, right, rmpl, seekBar, shoucang, songBj, songImg, songName,
          songZuozhe, tiangd, xz, zongTime);
    }
    // Turns the numeric id into its full resource name, in package:type/entry form, so the error
    // says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing required view ends here with an exception, so bind never returns a partly filled
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
