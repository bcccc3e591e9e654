/*
 * Binds R.layout.layout_song_list_details, a CoordinatorLayout root that holds a Toolbar, a
 * RecyclerView, TextViews, MaterialCardViews, a LinearLayout and two plain Views. inflate creates
 * the hierarchy and passes the root to bind, which finds thirteen children by ID one after
 * another. bind constructs the binding only when every lookup succeeds, so each public field is
 * non-null on any instance. The first lookup that fails ends binding with an exception naming that
 * ID.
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

public final class LayoutSongListDetailsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout actionContainer;

  @NonNull
  public final MaterialCardView bf;

  @NonNull
  public final MaterialCardView bottomActionBar;

  @NonNull
  public final MaterialCardView delete;

  @NonNull
  public final RecyclerView detailsList;

  @NonNull
  public final TextView detailsNull;

  @NonNull
  public final TextView detailsTitle;

  /**
   * dividerBatch and dividerNormal are typed as plain View, so bind accepts a view of any class at
   * these IDs and checks only that it is present.
   */
  @NonNull
  public final View dividerBatch;

  @NonNull
  public final View dividerNormal;

  @NonNull
  public final MaterialCardView psc;

  @NonNull
  public final MaterialCardView quanxuan;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final MaterialCardView tuichu;

  /**
   * Private constructor; bind is the only caller, and it passes only views it has already checked
   * for null.
   */
  private LayoutSongListDetailsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout actionContainer, @NonNull MaterialCardView bf,
      @NonNull MaterialCardView bottomActionBar, @NonNull MaterialCardView delete,
      @NonNull RecyclerView detailsList, @NonNull TextView detailsNull,
      @NonNull TextView detailsTitle, @NonNull View dividerBatch, @NonNull View dividerNormal,
      @NonNull MaterialCardView psc, @NonNull MaterialCardView quanxuan, @NonNull Toolbar toolbar,
      @NonNull MaterialCardView tuichu) {
    this.rootView = rootView;
    this.actionContainer = actionContainer;
    this.bf = bf;
    this.bottomActionBar = bottomActionBar;
    this.delete = delete;
    this.detailsList = detailsList;
    this.detailsNull = detailsNull;
    this.detailsTitle = detailsTitle;
    this.dividerBatch = dividerBatch;
    this.dividerNormal = dividerNormal;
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
  public static LayoutSongListDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSongListDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params for the root while attaching is left to the explicit
    // addView; a null parent with attachToParent true throws a NullPointerException there.
    View root = inflater.inflate(R.layout.layout_song_list_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSongListDetailsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run from action_container through tuichu, each storing its ID in id first. If only
    // tuichu were missing, the twelve earlier lookups would succeed and the break after the last
    // one would leave id set to R.id.tuichu.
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

      id = R.id.delete;
      MaterialCardView delete = ViewBindings.findChildViewById(rootView, id);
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
      // findChildViewById returns its result with an unchecked generic type, so a view at this ID
      // that is not an androidx.appcompat Toolbar fails this assignment with ClassCastException
      // instead of reaching the null check.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tuichu;
      MaterialCardView tuichu = ViewBindings.findChildViewById(rootView, id);
      if (tuichu == null) {
        break missingId;
      }

      // The cast requires the root to be a CoordinatorLayout; binding any other root class throws
      // ClassCastException here after all lookups pass.
      return new LayoutSongListDetailsBinding((CoordinatorLayout) rootView, actionContainer, bf,
          bottomActionBar, delete, detailsList, detailsNull, detailsTitle, dividerBatch,
          dividerNormal, psc, quanxuan, toolbar, tuichu);
    }
    // id holds the ID of the lookup that broke out of the block, and getResourceName turns it into
    // the readable name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
