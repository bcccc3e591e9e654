/*
 * Holds the three child views of R.layout.layout_daily_mix_item, whose root is a MaterialCardView:
 * one image and two text views, each behind a final field. inflate builds the view tree and passes
 * its root to bind. bind can also be called on a card inflated from this layout elsewhere, and it
 * throws if any of the three ids is absent.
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

public final class LayoutDailyMixItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView dailyMixImage;

  @NonNull
  public final TextView dailyMixSubtitle;

  @NonNull
  public final TextView dailyMixTitle;

  private LayoutDailyMixItemBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView dailyMixImage, @NonNull TextView dailyMixSubtitle,
      @NonNull TextView dailyMixTitle) {
    this.rootView = rootView;
    this.dailyMixImage = dailyMixImage;
    this.dailyMixSubtitle = dailyMixSubtitle;
    this.dailyMixTitle = dailyMixTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDailyMixItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout attributes are not turned into layout params, so this
    // overload suits roots that the caller attaches later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDailyMixItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand after inflating, so bind always receives the inflated card
    // rather than the parent. When attachToParent is true, a non-null parent is required.
    View root = inflater.inflate(R.layout.layout_daily_mix_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDailyMixItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported in the exception below.
    int id;
    // Checks run in the order image, subtitle, title, and the first null breaks out with that id.
    // If both text views are missing, only daily_mix_subtitle is reported.
    missingId: {
      id = R.id.daily_mix_image;
      ImageView dailyMixImage = ViewBindings.findChildViewById(rootView, id);
      if (dailyMixImage == null) {
        break missingId;
      }

      id = R.id.daily_mix_subtitle;
      TextView dailyMixSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (dailyMixSubtitle == null) {
        break missingId;
      }

      id = R.id.daily_mix_title;
      TextView dailyMixTitle = ViewBindings.findChildViewById(rootView, id);
      if (dailyMixTitle == null) {
        break missingId;
      }

      // The root is cast to MaterialCardView, so bind must be given the card at the top of this
      // layout, not one of its children.
      return new LayoutDailyMixItemBinding((MaterialCardView) rootView, dailyMixImage,
          dailyMixSubtitle, dailyMixTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
