/*
 * Wraps the R.layout.layout_set hierarchy, a ScrollView root holding TextViews and
 * MaterialCardViews, and exposes each child as a public final field. Callers either call inflate,
 * which inflates the layout and passes the root to bind, or call bind on a view they already have.
 * bind finds every required child by ID in a fixed order and builds the binding only when all of
 * them are found. As a result, no field is ever null on a constructed instance. A missing ID stops
 * the binding with an exception that names that ID.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.music.R;

public final class LayoutSetBinding implements ViewBinding {
  /**
   * Private and handed out only through getRoot; it is typed as ScrollView because bind casts the
   * root to that class before construction.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view field is set once in the constructor from a view that bind has already
   * checked for null, so callers can use it without their own null checks.
   */
  @NonNull
  public final TextView dqyz;

  @NonNull
  public final MaterialCardView gdss;

  @NonNull
  public final TextView headerAppearance;

  @NonNull
  public final TextView headerOther;

  @NonNull
  public final TextView headerPlayback;

  @NonNull
  public final TextView headerSearch;

  @NonNull
  public final MaterialCardView set1;

  @NonNull
  public final MaterialCardView set10;

  @NonNull
  public final MaterialCardView set11;

  @NonNull
  public final MaterialCardView set2;

  @NonNull
  public final MaterialCardView set3;

  @NonNull
  public final MaterialCardView set4;

  @NonNull
  public final MaterialCardView set5;

  @NonNull
  public final MaterialCardView set6;

  @NonNull
  public final MaterialCardView set7;

  @NonNull
  public final MaterialCardView set8;

  @NonNull
  public final MaterialCardView set9;

  @NonNull
  public final MaterialCardView setJiekou;

  @NonNull
  public final TextView titleSettings;

  /**
   * Private, so the only way to get an instance is through bind, which passes in located, non-null
   * children.
   */
  private LayoutSetBinding(@NonNull ScrollView rootView, @NonNull TextView dqyz,
      @NonNull MaterialCardView gdss, @NonNull TextView headerAppearance,
      @NonNull TextView headerOther, @NonNull TextView headerPlayback, @NonNull TextView headerSearch,
      @NonNull MaterialCardView set1, @NonNull MaterialCardView set10,
      @NonNull MaterialCardView set11, @NonNull MaterialCardView set2,
      @NonNull MaterialCardView set3, @NonNull MaterialCardView set4,
      @NonNull MaterialCardView set5, @NonNull MaterialCardView set6,
      @NonNull MaterialCardView set7, @NonNull MaterialCardView set8,
      @NonNull MaterialCardView set9, @NonNull MaterialCardView setJiekou,
      @NonNull TextView titleSettings) {
    this.rootView = rootView;
    this.dqyz = dqyz;
    this.gdss = gdss;
    this.headerAppearance = headerAppearance;
    this.headerOther = headerOther;
    this.headerPlayback = headerPlayback;
    this.headerSearch = headerSearch;
    this.set1 = set1;
    this.set10 = set10;
    this.set11 = set11;
    this.set2 = set2;
    this.set3 = set3;
    this.set4 = set4;
    this.set5 = set5;
    this.set6 = set6;
    this.set7 = set7;
    this.set8 = set8;
    this.set9 = set9;
    this.setJiekou = setJiekou;
    this.titleSettings = titleSettings;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater derive layout params for the root. Passing false delays
    // attaching, so it happens only through the explicit addView below.
    View root = inflater.inflate(R.layout.layout_set, parent, false);
    if (attachToParent) {
      // If attachToParent is true while parent is null, this line throws a NullPointerException;
      // the one-argument inflate avoids this by passing null with false.
      parent.addView(root);
    }
    // bind runs the child lookups right away, so a layout that lacks any required ID fails at
    // inflation instead of on first use of a field.
    return bind(root);
  }

  @NonNull
  public static LayoutSetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in id before searching. When a null check breaks out of this
    // labeled block, id still holds the missing view's ID for the code after the block to report.
    missingId: {
      id = R.id.dqyz;
      // ViewBindings.findChildViewById searches the children of rootView rather than rootView
      // itself, and returns null when nothing matches.
      TextView dqyz = ViewBindings.findChildViewById(rootView, id);
      if (dqyz == null) {
        break missingId;
      }

      id = R.id.gdss;
      MaterialCardView gdss = ViewBindings.findChildViewById(rootView, id);
      if (gdss == null) {
        break missingId;
      }

      id = R.id.header_appearance;
      TextView headerAppearance = ViewBindings.findChildViewById(rootView, id);
      if (headerAppearance == null) {
        break missingId;
      }

      id = R.id.header_other;
      TextView headerOther = ViewBindings.findChildViewById(rootView, id);
      if (headerOther == null) {
        break missingId;
      }

      id = R.id.header_playback;
      TextView headerPlayback = ViewBindings.findChildViewById(rootView, id);
      if (headerPlayback == null) {
        break missingId;
      }

      id = R.id.header_search;
      TextView headerSearch = ViewBindings.findChildViewById(rootView, id);
      if (headerSearch == null) {
        break missingId;
      }

      id = R.id.set1;
      MaterialCardView set1 = ViewBindings.findChildViewById(rootView, id);
      if (set1 == null) {
        break missingId;
      }

      id = R.id.set10;
      MaterialCardView set10 = ViewBindings.findChildViewById(rootView, id);
      if (set10 == null) {
        break missingId;
      }

      // Lookups run in lexical order, so set10 and set11 are checked before set2. If both set10
      // and set2 were absent, the exception would name set10, because the first failure ends the
      // search.
      id = R.id.set11;
      MaterialCardView set11 = ViewBindings.findChildViewById(rootView, id);
      if (set11 == null) {
        break missingId;
      }

      id = R.id.set2;
      MaterialCardView set2 = ViewBindings.findChildViewById(rootView, id);
      if (set2 == null) {
        break missingId;
      }

      id = R.id.set3;
      MaterialCardView set3 = ViewBindings.findChildViewById(rootView, id);
      if (set3 == null) {
        break missingId;
      }

      id = R.id.set4;
      MaterialCardView set4 = ViewBindings.findChildViewById(rootView, id);
      if (set4 == null) {
        break missingId;
      }

      id = R.id.set5;
      MaterialCardView set5 = ViewBindings.findChildViewById(rootView, id);
      if (set5 == null) {
        break missingId;
      }

      id = R.id.set6;
      MaterialCardView set6 = ViewBindings.findChildViewById(rootView, id);
      if (set6 == null) {
        break missingId;
      }

      id = R.id.set7;
      MaterialCardView set7 = ViewBindings.findChildViewById(rootView, id);
      if (set7 == null) {
        break missingId;
      }

      id = R.id.set8;
      MaterialCardView set8 = ViewBindings.findChildViewById(rootView, id);
      if (set8 == null) {
        break missingId;
      }

      id = R.id.set9;
      MaterialCardView set9 = ViewBindings.findChildViewById(rootView, id);
      if (set9 == null) {
        break missingId;
      }

      id = R.id.set_jiekou;
      MaterialCardView setJiekou = ViewBindings.findChildViewById(rootView, id);
      if (setJiekou == null) {
        break missingId;
      }

      id = R.id.title_settings;
      TextView titleSettings = ViewBindings.findChildViewById(rootView, id);
      if (titleSettings == null) {
        break missingId;
      }

      // The cast assumes the root is a ScrollView; a root of any other class passes every lookup
      // and then throws ClassCastException here, not the missing-ID exception.
      return new LayoutSetBinding((ScrollView) rootView, dqyz, gdss, headerAppearance, headerOther,
          headerPlayback, headerSearch, set1, set10, set11, set2, set3, set4, set5, set6, set7,
          set8, set9, setJiekou, titleSettings);
    }
    // getResourceName turns the numeric ID into its full resource name in package:type/entry form;
    // for example, a missing gdss yields a name ending in id/gdss.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
