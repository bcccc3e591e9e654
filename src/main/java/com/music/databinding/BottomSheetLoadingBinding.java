/*
 * Binds the bottom_sheet_loading layout, whose root is a MaterialCardView, to a Lottie animation
 * view and two text views. Either inflate method reaches bind, which looks the three children up
 * in a fixed order and builds the binding only when all are found; otherwise it throws naming the
 * first absent ID.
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

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.card.MaterialCardView;
import com.music.R;

public final class BottomSheetLoadingBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LottieAnimationView lottieView;

  @NonNull
  public final TextView tvLoadingHint;

  @NonNull
  public final TextView updateContent;

  private BottomSheetLoadingBinding(@NonNull MaterialCardView rootView,
      @NonNull LottieAnimationView lottieView, @NonNull TextView tvLoadingHint,
      @NonNull TextView updateContent) {
    this.rootView = rootView;
    this.lottieView = lottieView;
    this.tvLoadingHint = tvLoadingHint;
    this.updateContent = updateContent;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bottom_sheet_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetLoadingBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run lottie_view, tv_loading_hint, update_content; if the last two are both absent,
    // id is still tv_loading_hint at the break, so that name is reported.
    missingId: {
      id = R.id.lottie_view;
      LottieAnimationView lottieView = ViewBindings.findChildViewById(rootView, id);
      if (lottieView == null) {
        break missingId;
      }

      id = R.id.tv_loading_hint;
      TextView tvLoadingHint = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingHint == null) {
        break missingId;
      }

      id = R.id.update_content;
      TextView updateContent = ViewBindings.findChildViewById(rootView, id);
      if (updateContent == null) {
        break missingId;
      }

      // The cast requires the layout root to be a MaterialCardView, or a ClassCastException is
      // thrown.
      return new BottomSheetLoadingBinding((MaterialCardView) rootView, lottieView, tvLoadingHint,
          updateContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces here as a NullPointerException carrying its resource name, rather
    // than as a null field used later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
