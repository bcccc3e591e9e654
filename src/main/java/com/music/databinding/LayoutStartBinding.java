/*
 * Gives typed access to the views of the start screen layout, whose root is a CoordinatorLayout.
 * inflate builds the tree from R.layout.layout_start and passes its root to bind. bind looks up
 * twenty-one descendants by id in declaration order, stops at the first that is missing and throws
 * with its resource name, and otherwise hands them with the root to the private constructor. The
 * coordinator field is not looked up: bind assigns the root itself to it, so coordinator and
 * getRoot() return the same object.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.music.R;

public final class LayoutStartBinding implements ViewBinding {
  /**
   * Same object as coordinator. getRoot returns it typed as CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * This field and the other fields typed as plain View, such as the gradient and the wave bars,
   * only need some view under their id. bind puts no type demand on them beyond View.
   */
  @NonNull
  public final View blurOrb1;

  @NonNull
  public final View blurOrb2;

  @NonNull
  public final FrameLayout bottomActions;

  /**
   * A Guideline is still a view that must exist under its id, or bind throws like it does for any
   * other missing view.
   */
  @NonNull
  public final Guideline centerGuideline;

  @NonNull
  public final ConstraintLayout contentContainer;

  /**
   * Not a separate child. bind assigns the root view here, so this always equals rootView.
   */
  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final View gradientBg;

  @NonNull
  public final FrameLayout logoGlassContainer;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final ProgressBar progressRing;

  @NonNull
  public final MaterialCardView skipButton;

  @NonNull
  public final TextView skipText;

  @NonNull
  public final TextView subtitleCn;

  @NonNull
  public final TextView subtitleEn;

  @NonNull
  public final TextView titleText;

  /**
   * Each of the five wave bars is a separate required view. Removing any one of them from the
   * layout makes bind throw with that bar's id.
   */
  @NonNull
  public final View waveBar1;

  @NonNull
  public final View waveBar2;

  @NonNull
  public final View waveBar3;

  @NonNull
  public final View waveBar4;

  @NonNull
  public final View waveBar5;

  @NonNull
  public final MaterialCardView waveCard;

  @NonNull
  public final MaterialCardView websiteButton;

  /**
   * Receives the root twice, as rootView and as coordinator. Both come from casts of the same view
   * in bind.
   */
  private LayoutStartBinding(@NonNull CoordinatorLayout rootView, @NonNull View blurOrb1,
      @NonNull View blurOrb2, @NonNull FrameLayout bottomActions,
      @NonNull Guideline centerGuideline, @NonNull ConstraintLayout contentContainer,
      @NonNull CoordinatorLayout coordinator, @NonNull View gradientBg,
      @NonNull FrameLayout logoGlassContainer, @NonNull ImageView logoImage,
      @NonNull ProgressBar progressRing, @NonNull MaterialCardView skipButton,
      @NonNull TextView skipText, @NonNull TextView subtitleCn, @NonNull TextView subtitleEn,
      @NonNull TextView titleText, @NonNull View waveBar1, @NonNull View waveBar2,
      @NonNull View waveBar3, @NonNull View waveBar4, @NonNull View waveBar5,
      @NonNull MaterialCardView waveCard, @NonNull MaterialCardView websiteButton) {
    this.rootView = rootView;
    this.blurOrb1 = blurOrb1;
    this.blurOrb2 = blurOrb2;
    this.bottomActions = bottomActions;
    this.centerGuideline = centerGuideline;
    this.contentContainer = contentContainer;
    this.coordinator = coordinator;
    this.gradientBg = gradientBg;
    this.logoGlassContainer = logoGlassContainer;
    this.logoImage = logoImage;
    this.progressRing = progressRing;
    this.skipButton = skipButton;
    this.skipText = skipText;
    this.subtitleCn = subtitleCn;
    this.subtitleEn = subtitleEn;
    this.titleText = titleText;
    this.waveBar1 = waveBar1;
    this.waveBar2 = waveBar2;
    this.waveBar3 = waveBar3;
    this.waveBar4 = waveBar4;
    this.waveBar5 = waveBar5;
    this.waveCard = waveCard;
    this.websiteButton = websiteButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is not attached and gets no layout params from a
   * container. The caller places getRoot() in a hierarchy.
   */
  @NonNull
  public static LayoutStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent only supplies layout params during inflation; attaching is done afterwards
   * by addView. Passing true for attachToParent therefore requires a non-null parent.
   */
  @NonNull
  public static LayoutStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_start, parent, false);
    if (attachToParent) {
      // Runs before bind, so the root is already inside parent if bind later throws for a missing
      // view.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves each required view under rootView in field order and builds the binding only when all
   * are found. Otherwise it throws, naming the first id that could not be found.
   */
  @NonNull
  public static LayoutStartBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.blur_orb_1;
      View blurOrb1 = ViewBindings.findChildViewById(rootView, id);
      if (blurOrb1 == null) {
        break missingId;
      }

      id = R.id.blur_orb_2;
      View blurOrb2 = ViewBindings.findChildViewById(rootView, id);
      if (blurOrb2 == null) {
        break missingId;
      }

      id = R.id.bottom_actions;
      FrameLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
      if (bottomActions == null) {
        break missingId;
      }

      id = R.id.center_guideline;
      Guideline centerGuideline = ViewBindings.findChildViewById(rootView, id);
      if (centerGuideline == null) {
        break missingId;
      }

      id = R.id.content_container;
      ConstraintLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      // The root itself serves as the coordinator and is not searched for. The cast runs
      // mid-sequence, so a root that is not a CoordinatorLayout throws ClassCastException before
      // gradient_bg and the later ids are checked.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      id = R.id.gradient_bg;
      View gradientBg = ViewBindings.findChildViewById(rootView, id);
      if (gradientBg == null) {
        break missingId;
      }

      id = R.id.logo_glass_container;
      FrameLayout logoGlassContainer = ViewBindings.findChildViewById(rootView, id);
      if (logoGlassContainer == null) {
        break missingId;
      }

      id = R.id.logo_image;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.progress_ring;
      ProgressBar progressRing = ViewBindings.findChildViewById(rootView, id);
      if (progressRing == null) {
        break missingId;
      }

      id = R.id.skip_button;
      MaterialCardView skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.skip_text;
      TextView skipText = ViewBindings.findChildViewById(rootView, id);
      if (skipText == null) {
        break missingId;
      }

      id = R.id.subtitle_cn;
      TextView subtitleCn = ViewBindings.findChildViewById(rootView, id);
      if (subtitleCn == null) {
        break missingId;
      }

      id = R.id.subtitle_en;
      TextView subtitleEn = ViewBindings.findChildViewById(rootView, id);
      if (subtitleEn == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.wave_bar_1;
      View waveBar1 = ViewBindings.findChildViewById(rootView, id);
      if (waveBar1 == null) {
        break missingId;
      }

      id = R.id.wave_bar_2;
      View waveBar2 = ViewBindings.findChildViewById(rootView, id);
      if (waveBar2 == null) {
        break missingId;
      }

      // Example: if wave_bar_3 is absent but every earlier id resolves, the block exits here, and
      // later ids such as wave_card and website_button are never searched.
      id = R.id.wave_bar_3;
      View waveBar3 = ViewBindings.findChildViewById(rootView, id);
      if (waveBar3 == null) {
        break missingId;
      }

      id = R.id.wave_bar_4;
      View waveBar4 = ViewBindings.findChildViewById(rootView, id);
      if (waveBar4 == null) {
        break missingId;
      }

      id = R.id.wave_bar_5;
      View waveBar5 = ViewBindings.findChildViewById(rootView, id);
      if (waveBar5 == null) {
        break missingId;
      }

      id = R.id.wave_card;
      MaterialCardView waveCard = ViewBindings.findChildViewById(rootView, id);
      if (waveCard == null) {
        break missingId;
      }

      id = R.id.website_button;
      MaterialCardView websiteButton = ViewBindings.findChildViewById(rootView, id);
      if (websiteButton == null) {
        break missingId;
      }

      // rootView already passed the same cast when coordinator was assigned, so this cast cannot
      // fail at this point.
      return new LayoutStartBinding((CoordinatorLayout) rootView, blurOrb1, blurOrb2, bottomActions,
          centerGuideline, contentContainer, coordinator, gradientBg, logoGlassContainer,
          logoImage, progressRing, skipButton, skipText, subtitleCn, subtitleEn, titleText,
          waveBar1, waveBar2, waveBar3, waveBar4, waveBar5, waveCard, websiteButton);
    }
    // Converts the id of the first missing view into its package:type/entry resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
