/*
 * Wraps the view tree inflated from layout_music_set and gives callers typed references to its
 * twenty-one MaterialCardView children, a MaterialButton and a TextInputEditText. Callers either
 * use inflate, which inflates the layout and then delegates to bind, or call bind directly on a
 * view they already hold. bind looks up each required child by ID in a fixed order. It builds the
 * instance only when all twenty-three are found, so every public field of a returned binding is
 * non-null. A missing child aborts with a NullPointerException that names the first ID not found,
 * and a root that is not a CoordinatorLayout fails at the final cast.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.music.R;

public final class LayoutMusicSetBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it as a CoordinatorLayout rather
   * than a plain View.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Each card field from here down holds the child found under the ID of the same name. The fields
   * are final and assigned once in the constructor, so pointing one at a different view means
   * binding again.
   */
  @NonNull
  public final MaterialCardView cardKgCq;

  @NonNull
  public final MaterialCardView cardKgLl;

  @NonNull
  public final MaterialCardView cardKgNx;

  @NonNull
  public final MaterialCardView cardKwCq;

  @NonNull
  public final MaterialCardView cardKwIkun;

  @NonNull
  public final MaterialCardView cardKwNx;

  @NonNull
  public final MaterialCardView cardPaidIkun;

  @NonNull
  public final MaterialCardView cardPaidLl;

  @NonNull
  public final MaterialCardView cardQqCq;

  @NonNull
  public final MaterialCardView cardQqCy;

  @NonNull
  public final MaterialCardView cardQqNx;

  @NonNull
  public final MaterialCardView cardQuality128k;

  @NonNull
  public final MaterialCardView cardQuality320k;

  @NonNull
  public final MaterialCardView cardQualityAtmos;

  @NonNull
  public final MaterialCardView cardQualityAtmosPlus;

  @NonNull
  public final MaterialCardView cardQualityFlac;

  @NonNull
  public final MaterialCardView cardQualityFlac24bit;

  @NonNull
  public final MaterialCardView cardQualityMaster;

  @NonNull
  public final MaterialCardView cardWyIkun;

  @NonNull
  public final MaterialCardView cardWyLl;

  @NonNull
  public final MaterialCardView cardWyNx;

  @NonNull
  public final MaterialButton confirmButton;

  /**
   * Looked up last in bind, so it is only reached after all twenty-one cards and the button have
   * been found.
   */
  @NonNull
  public final TextInputEditText inputKey;

  /**
   * Private so that bind is the only way to build an instance, which keeps the non-null guarantee
   * on every field. The arguments arrive in the same order in which bind looks the views up.
   */
  private LayoutMusicSetBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialCardView cardKgCq, @NonNull MaterialCardView cardKgLl,
      @NonNull MaterialCardView cardKgNx, @NonNull MaterialCardView cardKwCq,
      @NonNull MaterialCardView cardKwIkun, @NonNull MaterialCardView cardKwNx,
      @NonNull MaterialCardView cardPaidIkun, @NonNull MaterialCardView cardPaidLl,
      @NonNull MaterialCardView cardQqCq, @NonNull MaterialCardView cardQqCy,
      @NonNull MaterialCardView cardQqNx, @NonNull MaterialCardView cardQuality128k,
      @NonNull MaterialCardView cardQuality320k, @NonNull MaterialCardView cardQualityAtmos,
      @NonNull MaterialCardView cardQualityAtmosPlus, @NonNull MaterialCardView cardQualityFlac,
      @NonNull MaterialCardView cardQualityFlac24bit, @NonNull MaterialCardView cardQualityMaster,
      @NonNull MaterialCardView cardWyIkun, @NonNull MaterialCardView cardWyLl,
      @NonNull MaterialCardView cardWyNx, @NonNull MaterialButton confirmButton,
      @NonNull TextInputEditText inputKey) {
    this.rootView = rootView;
    this.cardKgCq = cardKgCq;
    this.cardKgLl = cardKgLl;
    this.cardKgNx = cardKgNx;
    this.cardKwCq = cardKwCq;
    this.cardKwIkun = cardKwIkun;
    this.cardKwNx = cardKwNx;
    this.cardPaidIkun = cardPaidIkun;
    this.cardPaidLl = cardPaidLl;
    this.cardQqCq = cardQqCq;
    this.cardQqCy = cardQqCy;
    this.cardQqNx = cardQqNx;
    this.cardQuality128k = cardQuality128k;
    this.cardQuality320k = cardQuality320k;
    this.cardQualityAtmos = cardQualityAtmos;
    this.cardQualityAtmosPlus = cardQualityAtmosPlus;
    this.cardQualityFlac = cardQualityFlac;
    this.cardQualityFlac24bit = cardQualityFlac24bit;
    this.cardQualityMaster = cardQualityMaster;
    this.cardWyIkun = cardWyIkun;
    this.cardWyLl = cardWyLl;
    this.cardWyNx = cardWyNx;
    this.confirmButton = confirmButton;
    this.inputKey = inputKey;
  }

  /**
   * Satisfies ViewBinding with the narrower CoordinatorLayout return type, so callers can use
   * CoordinatorLayout API without casting.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for no parent and no attachment. The returned root belongs to no hierarchy, and
   * because no parent is passed, the layout_ attributes on the root element are not turned into
   * LayoutParams.
   */
  @NonNull
  public static LayoutMusicSetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. With true and a null parent, the addView
   * call throws a NullPointerException after inflation has already happened.
   */
  @NonNull
  public static LayoutMusicSetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false even when attaching is requested. Passing parent still turns
    // the root's layout_ attributes into LayoutParams for that parent, and the returned View is
    // the layout's own root rather than parent, which is what bind must search and cast.
    View root = inflater.inflate(R.layout.layout_music_set, parent, false);
    if (attachToParent) {
      // Attaching by hand after inflation reaches the same end state as attachToRoot true, while
      // root keeps pointing at the inflated layout.
      parent.addView(root);
    }
    // Hands the freshly inflated root to bind, so inflation and binding share one lookup path and
    // one failure mode.
    return bind(root);
  }

  /**
   * Works on any view whose tree came from layout_music_set. The lookups search rootView's
   * descendants, and rootView itself must be a CoordinatorLayout for the final cast to succeed.
   */
  @NonNull
  public static LayoutMusicSetBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    // id is declared outside the labelled block and reassigned before every lookup. After a break
    // it therefore still holds the ID that failed, which the code after the block turns into the
    // error message.
    missingId: {
      id = R.id.cardKgCq;
      // The generic lookup is cast to the declared type at this assignment, so a view with this ID
      // but a different class throws ClassCastException here instead of yielding null.
      MaterialCardView cardKgCq = ViewBindings.findChildViewById(rootView, id);
      if (cardKgCq == null) {
        break missingId;
      }

      // Order matters for reporting. If cardKgLl and cardWyNx are both absent, the break here
      // leaves id at R.id.cardKgLl, so cardWyNx is never checked or named.
      id = R.id.cardKgLl;
      MaterialCardView cardKgLl = ViewBindings.findChildViewById(rootView, id);
      if (cardKgLl == null) {
        break missingId;
      }

      id = R.id.cardKgNx;
      MaterialCardView cardKgNx = ViewBindings.findChildViewById(rootView, id);
      if (cardKgNx == null) {
        break missingId;
      }

      id = R.id.cardKwCq;
      MaterialCardView cardKwCq = ViewBindings.findChildViewById(rootView, id);
      if (cardKwCq == null) {
        break missingId;
      }

      id = R.id.cardKwIkun;
      MaterialCardView cardKwIkun = ViewBindings.findChildViewById(rootView, id);
      if (cardKwIkun == null) {
        break missingId;
      }

      id = R.id.cardKwNx;
      MaterialCardView cardKwNx = ViewBindings.findChildViewById(rootView, id);
      if (cardKwNx == null) {
        break missingId;
      }

      id = R.id.cardPaidIkun;
      MaterialCardView cardPaidIkun = ViewBindings.findChildViewById(rootView, id);
      if (cardPaidIkun == null) {
        break missingId;
      }

      id = R.id.cardPaidLl;
      MaterialCardView cardPaidLl = ViewBindings.findChildViewById(rootView, id);
      if (cardPaidLl == null) {
        break missingId;
      }

      id = R.id.cardQqCq;
      MaterialCardView cardQqCq = ViewBindings.findChildViewById(rootView, id);
      if (cardQqCq == null) {
        break missingId;
      }

      id = R.id.cardQqCy;
      MaterialCardView cardQqCy = ViewBindings.findChildViewById(rootView, id);
      if (cardQqCy == null) {
        break missingId;
      }

      id = R.id.cardQqNx;
      MaterialCardView cardQqNx = ViewBindings.findChildViewById(rootView, id);
      if (cardQqNx == null) {
        break missingId;
      }

      id = R.id.cardQuality128k;
      MaterialCardView cardQuality128k = ViewBindings.findChildViewById(rootView, id);
      if (cardQuality128k == null) {
        break missingId;
      }

      id = R.id.cardQuality320k;
      MaterialCardView cardQuality320k = ViewBindings.findChildViewById(rootView, id);
      if (cardQuality320k == null) {
        break missingId;
      }

      id = R.id.cardQualityAtmos;
      MaterialCardView cardQualityAtmos = ViewBindings.findChildViewById(rootView, id);
      if (cardQualityAtmos == null) {
        break missingId;
      }

      id = R.id.cardQualityAtmosPlus;
      MaterialCardView cardQualityAtmosPlus = ViewBindings.findChildViewById(rootView, id);
      if (cardQualityAtmosPlus == null) {
        break missingId;
      }

      id = R.id.cardQualityFlac;
      MaterialCardView cardQualityFlac = ViewBindings.findChildViewById(rootView, id);
      if (cardQualityFlac == null) {
        break missingId;
      }

      id = R.id.cardQualityFlac24bit;
      MaterialCardView cardQualityFlac24bit = ViewBindings.findChildViewById(rootView, id);
      if (cardQualityFlac24bit == null) {
        break missingId;
      }

      id = R.id.cardQualityMaster;
      MaterialCardView cardQualityMaster = ViewBindings.findChildViewById(rootView, id);
      if (cardQualityMaster == null) {
        break missingId;
      }

      id = R.id.cardWyIkun;
      MaterialCardView cardWyIkun = ViewBindings.findChildViewById(rootView, id);
      if (cardWyIkun == null) {
        break missingId;
      }

      id = R.id.cardWyLl;
      MaterialCardView cardWyLl = ViewBindings.findChildViewById(rootView, id);
      if (cardWyLl == null) {
        break missingId;
      }

      id = R.id.cardWyNx;
      MaterialCardView cardWyNx = ViewBindings.findChildViewById(rootView, id);
      if (cardWyNx == null) {
        break missingId;
      }

      id = R.id.confirmButton;
      MaterialButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.inputKey;
      TextInputEditText inputKey = ViewBindings.findChildViewById(rootView, id);
      if (inputKey == null) {
        break missingId;
      }

      // Reached only when all twenty-three lookups returned non-null. The CoordinatorLayout cast
      // runs last, so a layout with the right children but another root type fails here with
      // ClassCastException rather than the missing-view message.
      return new LayoutMusicSetBinding((CoordinatorLayout) rootView, cardKgCq, cardKgLl, cardKgNx,
          cardKwCq, cardKwIkun, cardKwNx, cardPaidIkun, cardPaidLl, cardQqCq, cardQqCy, cardQqNx,
          cardQuality128k, cardQuality320k, cardQualityAtmos, cardQualityAtmosPlus,
          cardQualityFlac, cardQualityFlac24bit, cardQualityMaster, cardWyIkun, cardWyLl, cardWyNx,
          confirmButton, inputKey);
    }
    // getResourceName turns the int ID back into its package:type/entry form, so the message names
    // the view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means bind, and both inflate methods through it, either
    // return a complete binding or do not return at all.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
