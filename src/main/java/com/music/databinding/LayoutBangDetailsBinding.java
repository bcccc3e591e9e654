/*
 * Wraps a view tree inflated from R.layout.layout_bang__details, whose root is a
 * CoordinatorLayout, and holds direct references to thirteen of its descendant views. A caller
 * gets an instance in one of two ways: inflate builds the tree and hands its root to bind, or bind
 * is called directly on a root already inflated from this layout. bind looks up every required id
 * in a fixed order and throws on the first one it cannot find, so a returned binding never holds a
 * null view. Every field is final and is set once in the private constructor.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.music.R;

public final class LayoutBangDetailsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as CoordinatorLayout so
   * callers need no cast.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout actionContainer;

  @NonNull
  public final MaterialCardView bf;

  @NonNull
  public final MaterialCardView bottomActionBar;

  @NonNull
  public final RecyclerView detailsList;

  @NonNull
  public final TextView detailsNull;

  @NonNull
  public final TextView detailsTitle;

  @NonNull
  public final View dividerBatch;

  @NonNull
  public final View dividerNormal;

  @NonNull
  public final LinearLayout listNull;

  @NonNull
  public final MaterialCardView psc;

  @NonNull
  public final MaterialCardView quanxuan;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final MaterialCardView tuichu;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked that
   * each view argument is non-null.
   */
  private LayoutBangDetailsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout actionContainer, @NonNull MaterialCardView bf,
      @NonNull MaterialCardView bottomActionBar, @NonNull RecyclerView detailsList,
      @NonNull TextView detailsNull, @NonNull TextView detailsTitle, @NonNull View dividerBatch,
      @NonNull View dividerNormal, @NonNull LinearLayout listNull, @NonNull MaterialCardView psc,
      @NonNull MaterialCardView quanxuan, @NonNull Toolbar toolbar,
      @NonNull MaterialCardView tuichu) {
    this.rootView = rootView;
    this.actionContainer = actionContainer;
    this.bf = bf;
    this.bottomActionBar = bottomActionBar;
    this.detailsList = detailsList;
    this.detailsNull = detailsNull;
    this.detailsTitle = detailsTitle;
    this.dividerBatch = dividerBatch;
    this.dividerNormal = dividerNormal;
    this.listNull = listNull;
    this.psc = psc;
    this.quanxuan = quanxuan;
    this.toolbar = toolbar;
    this.tuichu = tuichu;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBangDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached to any hierarchy. The caller must add getRoot() to a parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBangDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here, even when attachToParent is true. The parent is given only so the
    // inflater can build layout params for the root, and attaching happens in the next step
    // instead. When attachToParent is true, parent must be non-null because addView is called on
    // it.
    View root = inflater.inflate(R.layout.layout_bang__details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any addView, so the returned object refers to the same views that now sit
    // in the parent.
    return bind(root);
  }

  @NonNull
  public static LayoutBangDetailsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported in the exception below.
    int id;
    // Each lookup reassigns id before searching, so when a break leaves the block, id names the
    // first missing view and later ids are never checked. For example, if details_list is absent,
    // the checks for action_container, bf and bottom_action_bar pass. id is then set to
    // R.id.details_list, that lookup returns null, and the exception reports that id.
    missingId: {
      id = R.id.action_container;
      LinearLayout actionContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionContainer == null) {
        break missingId;
      }

      id = R.id.bf;
      MaterialCardView bf = ViewBindings.findChildViewById(rootView, id);
      if (bf == null) {
        break missingId;
      }

      id = R.id.bottom_action_bar;
      MaterialCardView bottomActionBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomActionBar == null) {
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

      id = R.id.divider_batch;
      View dividerBatch = ViewBindings.findChildViewById(rootView, id);
      if (dividerBatch == null) {
        break missingId;
      }

      id = R.id.divider_normal;
      View dividerNormal = ViewBindings.findChildViewById(rootView, id);
      if (dividerNormal == null) {
        break missingId;
      }

      id = R.id.list_null;
      LinearLayout listNull = ViewBindings.findChildViewById(rootView, id);
      if (listNull == null) {
        break missingId;
      }

      id = R.id.psc;
      MaterialCardView psc = ViewBindings.findChildViewById(rootView, id);
      if (psc == null) {
        break missingId;
      }

      id = R.id.quanxuan;
      MaterialCardView quanxuan = ViewBindings.findChildViewById(rootView, id);
      if (quanxuan == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tuichu;
      MaterialCardView tuichu = ViewBindings.findChildViewById(rootView, id);
      if (tuichu == null) {
        break missingId;
      }

      // The cast assumes the root of this layout is a CoordinatorLayout. A view of another type
      // passed to bind throws ClassCastException here, only after all lookups have succeeded.
      return new LayoutBangDetailsBinding((CoordinatorLayout) rootView, actionContainer, bf,
          bottomActionBar, detailsList, detailsNull, detailsTitle, dividerBatch, dividerNormal,
          listNull, psc, quanxuan, toolbar, tuichu);
    }
    // getResourceName gives the full name in package:type/entry form, so for the example above the
    // message ends in id/details_list rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
