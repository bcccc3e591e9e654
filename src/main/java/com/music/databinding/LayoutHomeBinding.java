/*
 * Turns the layout_home resource into a typed holder for fifteen child views under a
 * CoordinatorLayout root. Callers reach it through either inflate overload, which inflates the
 * layout and hands the root to bind, or they call bind directly on a view tree inflated elsewhere.
 * bind looks up every required view by id in a fixed order. It either builds the holder with all
 * of them or throws, naming the first id it could not find, so an instance never holds a null
 * field.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.search.SearchBar;
import com.google.android.material.tabs.TabLayout;
import com.music.R;

/**
 * Instances are immutable, and the only constructor is private, so an instance exists only after
 * every lookup in bind succeeded.
 */
public final class LayoutHomeBinding implements ViewBinding {
  /**
   * This is the view passed to bind, kept as the concrete CoordinatorLayout so getRoot can return
   * that type without a cast at the call site.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TabLayout dailyMixIndicator;

  @NonNull
  public final ViewPager2 dailyMixPager;

  @NonNull
  public final ImageButton dailyMixPlay;

  @NonNull
  public final TextView greetingText;

  @NonNull
  public final RecyclerView hotList;

  @NonNull
  public final MaterialButton left;

  @NonNull
  public final MaterialButton play;

  @NonNull
  public final MaterialCardView playerBar;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final MaterialButton right;

  @NonNull
  public final SearchBar search;

  @NonNull
  public final ImageView songImg;

  @NonNull
  public final TextView songName;

  @NonNull
  public final TextView songZuozhe;

  @NonNull
  public final MaterialButton switchPlaylistBtn;

  /**
   * The constructor stores the views exactly as bind found them and checks nothing itself, so the
   * non-null guarantee rests on bind.
   */
  private LayoutHomeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TabLayout dailyMixIndicator, @NonNull ViewPager2 dailyMixPager,
      @NonNull ImageButton dailyMixPlay, @NonNull TextView greetingText,
      @NonNull RecyclerView hotList, @NonNull MaterialButton left, @NonNull MaterialButton play,
      @NonNull MaterialCardView playerBar, @NonNull LinearProgressIndicator progress,
      @NonNull MaterialButton right, @NonNull SearchBar search, @NonNull ImageView songImg,
      @NonNull TextView songName, @NonNull TextView songZuozhe,
      @NonNull MaterialButton switchPlaylistBtn) {
    this.rootView = rootView;
    this.dailyMixIndicator = dailyMixIndicator;
    this.dailyMixPager = dailyMixPager;
    this.dailyMixPlay = dailyMixPlay;
    this.greetingText = greetingText;
    this.hotList = hotList;
    this.left = left;
    this.play = play;
    this.playerBar = playerBar;
    this.progress = progress;
    this.right = right;
    this.search = search;
    this.songImg = songImg;
    this.songName = songName;
    this.songZuozhe = songZuozhe;
    this.switchPlaylistBtn = switchPlaylistBtn;
  }

  /**
   * getRoot narrows the ViewBinding return type to CoordinatorLayout, so a caller can hand the
   * root to setContentView or add it to a container directly.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * This form inflates with no parent and without attaching, so the root's layout attributes from
   * the XML are not turned into layout parameters, since there is no container to generate them.
   */
  @NonNull
  public static LayoutHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root gets layout parameters that suit that container. Attachment
    // is always false here and done by hand below, which keeps the returned view equal to the
    // inflated root rather than the parent.
    View root = inflater.inflate(R.layout.layout_home, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a CoordinatorLayout containing every listed id, or the cast at the end throws
   * ClassCastException. Lookups run in field order. For example, if daily_mix_indicator is found
   * but daily_mix_pager is not, id still holds R.id.daily_mix_pager when the block is left. The
   * message then ends with a resource name of the form package:id/daily_mix_pager.
   */
  @NonNull
  public static LayoutHomeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.daily_mix_indicator;
      TabLayout dailyMixIndicator = ViewBindings.findChildViewById(rootView, id);
      if (dailyMixIndicator == null) {
        break missingId;
      }

      id = R.id.daily_mix_pager;
      ViewPager2 dailyMixPager = ViewBindings.findChildViewById(rootView, id);
      if (dailyMixPager == null) {
        break missingId;
      }

      id = R.id.daily_mix_play;
      ImageButton dailyMixPlay = ViewBindings.findChildViewById(rootView, id);
      if (dailyMixPlay == null) {
        break missingId;
      }

      id = R.id.greeting_text;
      TextView greetingText = ViewBindings.findChildViewById(rootView, id);
      if (greetingText == null) {
        break missingId;
      }

      id = R.id.hot_list;
      RecyclerView hotList = ViewBindings.findChildViewById(rootView, id);
      if (hotList == null) {
        break missingId;
      }

      id = R.id.left;
      MaterialButton left = ViewBindings.findChildViewById(rootView, id);
      if (left == null) {
        break missingId;
      }

      id = R.id.play;
      MaterialButton play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.player_bar;
      MaterialCardView playerBar = ViewBindings.findChildViewById(rootView, id);
      if (playerBar == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.right;
      MaterialButton right = ViewBindings.findChildViewById(rootView, id);
      if (right == null) {
        break missingId;
      }

      id = R.id.search;
      SearchBar search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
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

      id = R.id.switch_playlist_btn;
      MaterialButton switchPlaylistBtn = ViewBindings.findChildViewById(rootView, id);
      if (switchPlaylistBtn == null) {
        break missingId;
      }

      // This point is reached only when all fifteen lookups returned a view; the cast narrows the
      // root for the constructor.
      return new LayoutHomeBinding((CoordinatorLayout) rootView, dailyMixIndicator, dailyMixPager,
          dailyMixPlay, greetingText, hotList, left, play, playerBar, progress, right, search,
          songImg, songName, songZuozhe, switchPlaylistBtn);
    }
    // Only a break reaches this line, so id names the lookup that failed, and getResourceName
    // turns it into a readable package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
