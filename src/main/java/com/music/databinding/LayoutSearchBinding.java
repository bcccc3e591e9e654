/*
 * Wraps the layout_search view tree under a CoordinatorLayout root. It gives typed access to an
 * extended floating action button, four Chips, a ChipGroup, two ImageButtons, a plain View, two
 * LinearLayouts, two RecyclerViews and an EditText. inflate inflates the layout and passes the
 * root to bind, which looks up the fourteen children by ID in a fixed order. The binding is built
 * only when every lookup succeeds; otherwise a NullPointerException names the first missing ID, so
 * a returned binding never holds a null field.
 */
package com.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.music.R;

public final class LayoutSearchBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton batchActionFab;

  @NonNull
  public final Chip chipKg;

  @NonNull
  public final Chip chipKw;

  @NonNull
  public final Chip chipQq;

  @NonNull
  public final Chip chipWy;

  @NonNull
  public final ImageButton clearBtn;

  @NonNull
  public final ImageButton delete;

  /**
   * Typed as plain View, so its lookup accepts any view class under R.id.divider and cannot fail
   * on type.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final LinearLayout historyContainer;

  @NonNull
  public final LinearLayout listNull;

  @NonNull
  public final RecyclerView searchList;

  /**
   * searchList and searchLs are separate RecyclerViews found under search_list and search_ls.
   * Swapping them still compiles because both fields have the same type.
   */
  @NonNull
  public final RecyclerView searchLs;

  @NonNull
  public final EditText searchText;

  /**
   * Looked up independently of the four Chip fields. The binding does not check that the chips sit
   * inside this group.
   */
  @NonNull
  public final ChipGroup sourceChipGroup;

  /**
   * Private, so bind is the only producer and the non-null annotations hold for every instance.
   */
  private LayoutSearchBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ExtendedFloatingActionButton batchActionFab, @NonNull Chip chipKg,
      @NonNull Chip chipKw, @NonNull Chip chipQq, @NonNull Chip chipWy,
      @NonNull ImageButton clearBtn, @NonNull ImageButton delete, @NonNull View divider,
      @NonNull LinearLayout historyContainer, @NonNull LinearLayout listNull,
      @NonNull RecyclerView searchList, @NonNull RecyclerView searchLs,
      @NonNull EditText searchText, @NonNull ChipGroup sourceChipGroup) {
    this.rootView = rootView;
    this.batchActionFab = batchActionFab;
    this.chipKg = chipKg;
    this.chipKw = chipKw;
    this.chipQq = chipQq;
    this.chipWy = chipWy;
    this.clearBtn = clearBtn;
    this.delete = delete;
    this.divider = divider;
    this.historyContainer = historyContainer;
    this.listNull = listNull;
    this.searchList = searchList;
    this.searchLs = searchLs;
    this.searchText = searchText;
    this.sourceChipGroup = sourceChipGroup;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the result is the layout root that bind can search and cast.
    // Passing parent still lets that root receive LayoutParams for it.
    View root = inflater.inflate(R.layout.layout_search, parent, false);
    if (attachToParent) {
      // Adding the view after inflation requires a non-null parent whenever attachToParent is
      // true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSearchBinding bind(@NonNull View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    missingId: {
      // id is updated before each lookup so that after a break it names the view that failed. For
      // example, with chip_qq missing, chip_wy and every later ID are never tried, and the message
      // names chip_qq.
      id = R.id.batch_action_fab;
      // The assignment casts the found view to ExtendedFloatingActionButton. A view of another
      // class under this ID raises ClassCastException here rather than the missing-view error.
      ExtendedFloatingActionButton batchActionFab = ViewBindings.findChildViewById(rootView, id);
      if (batchActionFab == null) {
        break missingId;
      }

      id = R.id.chip_kg;
      Chip chipKg = ViewBindings.findChildViewById(rootView, id);
      if (chipKg == null) {
        break missingId;
      }

      id = R.id.chip_kw;
      Chip chipKw = ViewBindings.findChildViewById(rootView, id);
      if (chipKw == null) {
        break missingId;
      }

      id = R.id.chip_qq;
      Chip chipQq = ViewBindings.findChildViewById(rootView, id);
      if (chipQq == null) {
        break missingId;
      }

      id = R.id.chip_wy;
      Chip chipWy = ViewBindings.findChildViewById(rootView, id);
      if (chipWy == null) {
        break missingId;
      }

      id = R.id.clear_btn;
      ImageButton clearBtn = ViewBindings.findChildViewById(rootView, id);
      if (clearBtn == null) {
        break missingId;
      }

      id = R.id.delete;
      ImageButton delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.history_container;
      LinearLayout historyContainer = ViewBindings.findChildViewById(rootView, id);
      if (historyContainer == null) {
        break missingId;
      }

      id = R.id.list_null;
      LinearLayout listNull = ViewBindings.findChildViewById(rootView, id);
      if (listNull == null) {
        break missingId;
      }

      id = R.id.search_list;
      RecyclerView searchList = ViewBindings.findChildViewById(rootView, id);
      if (searchList == null) {
        break missingId;
      }

      id = R.id.search_ls;
      RecyclerView searchLs = ViewBindings.findChildViewById(rootView, id);
      if (searchLs == null) {
        break missingId;
      }

      id = R.id.search_text;
      EditText searchText = ViewBindings.findChildViewById(rootView, id);
      if (searchText == null) {
        break missingId;
      }

      id = R.id.source_chip_group;
      ChipGroup sourceChipGroup = ViewBindings.findChildViewById(rootView, id);
      if (sourceChipGroup == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeed. The CoordinatorLayout cast comes last, so
      // a wrong root type fails here.
      return new LayoutSearchBinding((CoordinatorLayout) rootView, batchActionFab, chipKg, chipKw,
          chipQq, chipWy, clearBtn, delete, divider, historyContainer, listNull, searchList,
          searchLs, searchText, sourceChipGroup);
    }
    // Reached only through a break, because the block otherwise returns. It converts the failing
    // int ID back to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
