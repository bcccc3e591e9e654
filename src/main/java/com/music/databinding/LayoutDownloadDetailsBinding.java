/*
 * Binds R.layout.layout_download__details, whose root is a LinearLayout, exposing as final fields
 * its RecyclerView, two text views, the list_null container and three other views. inflate creates
 * the views and delegates to bind. bind looks up each of the seven required ids under the root and
 * either returns a fully populated binding or throws naming the first missing id. The root is held
 * privately and returned from getRoot typed as LinearLayout.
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

public final class LayoutDownloadDetailsBinding implements ViewBinding {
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

  /**
   * In this layout quanxuan is an ImageView, while LayoutBangDetailsBinding types the view with
   * the same id as a MaterialCardView. Code shared by both bindings therefore cannot treat the two
   * fields as one type.
   */
  @NonNull
  public final ImageView quanxuan;

  private LayoutDownloadDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView bfCard, @NonNull ImageView delete, @NonNull RecyclerView detailsList,
      @NonNull TextView detailsNull, @NonNull TextView detailsTitle,
      @NonNull LinearLayout listNull, @NonNull ImageView quanxuan) {
    this.rootView = rootView;
    this.bfCard = bfCard;
    this.delete = delete;
    this.detailsList = detailsList;
    this.detailsNull = detailsNull;
    this.detailsTitle = detailsTitle;
    this.listNull = listNull;
    this.quanxuan = quanxuan;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDownloadDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false: the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDownloadDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params, and attaching happens afterwards, so the
    // returned root is the inflated LinearLayout. A true attachToParent with a null parent fails
    // at addView.
    View root = inflater.inflate(R.layout.layout_download__details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDownloadDetailsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported in the exception below.
    int id;
    // Lookups run in the order bf_card, delete, details_list, details_null, details_title,
    // list_null, quanxuan. id always holds the id of the lookup that just ran, so a break leaves
    // the missing one in it. For example, with delete absent the message names delete, even if
    // later views are missing too.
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

      id = R.id.quanxuan;
      ImageView quanxuan = ViewBindings.findChildViewById(rootView, id);
      if (quanxuan == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned non-null. The cast requires the layout's root
      // to be a LinearLayout.
      return new LayoutDownloadDetailsBinding((LinearLayout) rootView, bfCard, delete, detailsList,
          detailsNull, detailsTitle, listNull, quanxuan);
    }
    // The id is resolved to a name only on failure, so the success path does no resource-name
    // lookups.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
