/*
 * Binds the layout_love_list resource to a holder of eight views under a LinearLayout root: a
 * card, three ImageViews, a RecyclerView, two TextViews and a nested LinearLayout. bind fetches
 * them in a fixed order and builds the holder only when all are present; otherwise it throws a
 * NullPointerException with the first missing id's resource name. Both inflate overloads end in
 * bind, so they share that check.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.music.R;

/**
 * There is no public constructor, so an instance can be obtained only from bind or inflate.
 */
public final class LayoutLoveListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView bfCard;

  @NonNull
  public final ImageView delete;

  @NonNull
  public final RecyclerView detailsList;

  @NonNull
  public final TextView detailsNull;

  @NonNull
  public final TextView detailsTitle;

  @NonNull
  public final LinearLayout listNull;

  @NonNull
  public final ImageView psc;

  @NonNull
  public final ImageView quanxuan;

  private LayoutLoveListBinding(@NonNull LinearLayout rootView, @NonNull MaterialCardView bfCard,
      @NonNull ImageView delete, @NonNull RecyclerView detailsList, @NonNull TextView detailsNull,
      @NonNull TextView detailsTitle, @NonNull LinearLayout listNull, @NonNull ImageView psc,
      @NonNull ImageView quanxuan) {
    this.rootView = rootView;
    this.bfCard = bfCard;
    this.delete = delete;
    this.detailsList = detailsList;
    this.detailsNull = detailsNull;
    this.detailsTitle = detailsTitle;
    this.listNull = listNull;
    this.psc = psc;
    this.quanxuan = quanxuan;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * This is equivalent to the three-argument form with a null parent and no attaching, so the
   * LinearLayout root's own layout attributes from the XML are not applied.
   */
  @NonNull
  public static LayoutLoveListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLoveListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachToRoot false gives the root matching layout parameters
    // and still returns the root itself. A true attachToParent with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.layout_love_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The given view must be a LinearLayout containing all eight ids. If bf_card and delete are
   * present but details_list is missing, the block is left at that check and the message names
   * details_list, and the later views are not looked up.
   */
  @NonNull
  public static LayoutLoveListBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.bf_card;
      MaterialCardView bfCard = ViewBindings.findChildViewById(rootView, id);
      if (bfCard == null) {
        break missingId;
      }

      id = R.id.delete;
      ImageView delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.details_list;
      RecyclerView detailsList = ViewBindings.findChildViewById(rootView, id);
      if (detailsList == null) {
        break missingId;
      }

      id = R.id.details_null;
      TextView detailsNull = ViewBindings.findChildViewById(rootView, id);
      if (detailsNull == null) {
        break missingId;
      }

      id = R.id.details_title;
      TextView detailsTitle = ViewBindings.findChildViewById(rootView, id);
      if (detailsTitle == null) {
        break missingId;
      }

      id = R.id.list_null;
      LinearLayout listNull = ViewBindings.findChildViewById(rootView, id);
      if (listNull == null) {
        break missingId;
      }

      id = R.id.psc;
      ImageView psc = ViewBindings.findChildViewById(rootView, id);
      if (psc == null) {
        break missingId;
      }

      id = R.id.quanxuan;
      ImageView quanxuan = ViewBindings.findChildViewById(rootView, id);
      if (quanxuan == null) {
        break missingId;
      }

      return new LayoutLoveListBinding((LinearLayout) rootView, bfCard, delete, detailsList,
          detailsNull, detailsTitle, listNull, psc, quanxuan);
    }
    // Only a break reaches this line, so id matches the first failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
