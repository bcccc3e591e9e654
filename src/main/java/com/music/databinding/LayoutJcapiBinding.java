/*
 * Binds the layout_jcapi resource, whose root is a ScrollView holding twelve MaterialButton views.
 * The inflate overloads inflate the layout and pass its root to bind. bind resolves the twelve ids
 * one after another and either returns an instance holding all of them or throws a
 * NullPointerException carrying the resource name of the first id not found.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.music.R;

/**
 * The fields are public and final, so callers read buttons straight off the instance, and each is
 * set once by the private constructor.
 */
public final class LayoutJcapiBinding implements ViewBinding {
  /**
   * This is kept as a ScrollView so getRoot returns that type; it is the view bind was given, not
   * a child found by id.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton kgChangqingBtn;

  @NonNull
  public final MaterialButton kgLinglanBtn;

  @NonNull
  public final MaterialButton kgNianxinBtn;

  @NonNull
  public final MaterialButton kwChangqingBtn;

  @NonNull
  public final MaterialButton kwIkunBtn;

  @NonNull
  public final MaterialButton kwNianxinBtn;

  @NonNull
  public final MaterialButton qqChangqingBtn;

  @NonNull
  public final MaterialButton qqChiyanBtn;

  @NonNull
  public final MaterialButton qqNianxinBtn;

  @NonNull
  public final MaterialButton wyIkunBtn;

  @NonNull
  public final MaterialButton wyLinglanBtn;

  @NonNull
  public final MaterialButton wyNianxinBtn;

  /**
   * Parameter order follows the lookup order in bind, and the values are copied without any
   * checks.
   */
  private LayoutJcapiBinding(@NonNull ScrollView rootView, @NonNull MaterialButton kgChangqingBtn,
      @NonNull MaterialButton kgLinglanBtn, @NonNull MaterialButton kgNianxinBtn,
      @NonNull MaterialButton kwChangqingBtn, @NonNull MaterialButton kwIkunBtn,
      @NonNull MaterialButton kwNianxinBtn, @NonNull MaterialButton qqChangqingBtn,
      @NonNull MaterialButton qqChiyanBtn, @NonNull MaterialButton qqNianxinBtn,
      @NonNull MaterialButton wyIkunBtn, @NonNull MaterialButton wyLinglanBtn,
      @NonNull MaterialButton wyNianxinBtn) {
    this.rootView = rootView;
    this.kgChangqingBtn = kgChangqingBtn;
    this.kgLinglanBtn = kgLinglanBtn;
    this.kgNianxinBtn = kgNianxinBtn;
    this.kwChangqingBtn = kwChangqingBtn;
    this.kwIkunBtn = kwIkunBtn;
    this.kwNianxinBtn = kwNianxinBtn;
    this.qqChangqingBtn = qqChangqingBtn;
    this.qqChiyanBtn = qqChiyanBtn;
    this.qqNianxinBtn = qqNianxinBtn;
    this.wyIkunBtn = wyIkunBtn;
    this.wyLinglanBtn = wyLinglanBtn;
    this.wyNianxinBtn = wyNianxinBtn;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the ScrollView root's own layout attributes from the XML are not applied until
   * a caller adds it to a container.
   */
  @NonNull
  public static LayoutJcapiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutJcapiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the ScrollView itself; attaching is a
    // separate addView call below.
    View root = inflater.inflate(R.layout.layout_jcapi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Buttons are found in field order: the kg group first, then kw, qq and wy. A view with a
   * matching id but another type throws ClassCastException at its assignment, because the generic
   * result of findChildViewById is cast to MaterialButton. Only an absent id takes the break path.
   */
  @NonNull
  public static LayoutJcapiBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.kg_changqing_btn;
      MaterialButton kgChangqingBtn = ViewBindings.findChildViewById(rootView, id);
      if (kgChangqingBtn == null) {
        break missingId;
      }

      id = R.id.kg_linglan_btn;
      MaterialButton kgLinglanBtn = ViewBindings.findChildViewById(rootView, id);
      if (kgLinglanBtn == null) {
        break missingId;
      }

      id = R.id.kg_nianxin_btn;
      MaterialButton kgNianxinBtn = ViewBindings.findChildViewById(rootView, id);
      if (kgNianxinBtn == null) {
        break missingId;
      }

      id = R.id.kw_changqing_btn;
      MaterialButton kwChangqingBtn = ViewBindings.findChildViewById(rootView, id);
      if (kwChangqingBtn == null) {
        break missingId;
      }

      id = R.id.kw_ikun_btn;
      MaterialButton kwIkunBtn = ViewBindings.findChildViewById(rootView, id);
      if (kwIkunBtn == null) {
        break missingId;
      }

      id = R.id.kw_nianxin_btn;
      MaterialButton kwNianxinBtn = ViewBindings.findChildViewById(rootView, id);
      if (kwNianxinBtn == null) {
        break missingId;
      }

      id = R.id.qq_changqing_btn;
      MaterialButton qqChangqingBtn = ViewBindings.findChildViewById(rootView, id);
      if (qqChangqingBtn == null) {
        break missingId;
      }

      id = R.id.qq_chiyan_btn;
      MaterialButton qqChiyanBtn = ViewBindings.findChildViewById(rootView, id);
      if (qqChiyanBtn == null) {
        break missingId;
      }

      id = R.id.qq_nianxin_btn;
      MaterialButton qqNianxinBtn = ViewBindings.findChildViewById(rootView, id);
      if (qqNianxinBtn == null) {
        break missingId;
      }

      id = R.id.wy_ikun_btn;
      MaterialButton wyIkunBtn = ViewBindings.findChildViewById(rootView, id);
      if (wyIkunBtn == null) {
        break missingId;
      }

      id = R.id.wy_linglan_btn;
      MaterialButton wyLinglanBtn = ViewBindings.findChildViewById(rootView, id);
      if (wyLinglanBtn == null) {
        break missingId;
      }

      id = R.id.wy_nianxin_btn;
      MaterialButton wyNianxinBtn = ViewBindings.findChildViewById(rootView, id);
      if (wyNianxinBtn == null) {
        break missingId;
      }

      // Every one of the twelve buttons is non-null here, and the root must also be a ScrollView
      // or this cast throws.
      return new LayoutJcapiBinding((ScrollView) rootView, kgChangqingBtn, kgLinglanBtn,
          kgNianxinBtn, kwChangqingBtn, kwIkunBtn, kwNianxinBtn, qqChangqingBtn, qqChiyanBtn,
          qqNianxinBtn, wyIkunBtn, wyLinglanBtn, wyNianxinBtn);
    }
    // id still holds the value set just before the failed lookup; for example, a missing
    // wy_ikun_btn yields a message ending in id/wy_ikun_btn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
