/*
 * Binds the songitem layout: a LinearLayout root with eight required children exposed as final
 * fields. The inflate overloads build the tree from R.layout.songitem and pass its root to bind.
 * bind searches the root's descendants for each ID in turn and throws NullPointerException with
 * the resource name of the first one missing. If none is missing, it builds the binding. Fields,
 * IDs and lookup order are the same as in Songitem2Binding, and only the inflated layout differs.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.music.R;

/**
 * Songitem 布局的 ViewBinding 类。
 * 包含歌曲名、艺术家信息、专辑封面、更多按钮、选择指示器和拖拽句柄。
 */
public final class SongitemBinding implements ViewBinding {
  /**
   * Root of the item; getRoot returns it and every public field refers to a view inside it.
   */
  @NonNull
  private final LinearLayout rootView;

  /** 项目背景容器 */
  @NonNull
  public final LinearLayout bj;

  /** 选择状态的勾选图标 */
  @NonNull
  public final ImageView checkIcon;

  /** 拖拽手柄 */
  @NonNull
  public final View dragHandle;

  /** 项目更多操作按钮 */
  @NonNull
  public final LinearLayout itemMore;

  /** 艺术家名称文本视图 */
  @NonNull
  public final TextView listArtist;

  /** 歌曲名称文本视图 */
  @NonNull
  public final TextView listName;

  /** 专辑封面图片视图 */
  @NonNull
  public final ImageView listPic;

  /** 选择状态指示器 */
  @NonNull
  public final View selectionIndicator;

  /**
   * Private; only bind creates instances, after checking every view.
   */
  private SongitemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bj,
      @NonNull ImageView checkIcon, @NonNull View dragHandle, @NonNull LinearLayout itemMore,
      @NonNull TextView listArtist, @NonNull TextView listName, @NonNull ImageView listPic,
      @NonNull View selectionIndicator) {
    this.rootView = rootView;
    this.bj = bj;
    this.checkIcon = checkIcon;
    this.dragHandle = dragHandle;
    this.itemMore = itemMore;
    this.listArtist = listArtist;
    this.listName = listName;
    this.listPic = listPic;
    this.selectionIndicator = selectionIndicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SongitemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no parent LayoutParams and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SongitemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the item root that bind needs; attaching, when
    // asked for, happens below and needs a non-null parent.
    View root = inflater.inflate(R.layout.songitem, parent, false);
    if (attachToParent) {
      // Added before bind runs, so a missing-view error can leave the root already attached to
      // parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SongitemBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its ID.
    int id;
    // Lookups run in a fixed order and each one sets id first, so the error reports the first ID
    // in that order that is absent, even if later ones are absent too.
    missingId: {
      id = R.id.bj;
      LinearLayout bj = ViewBindings.findChildViewById(rootView, id);
      if (bj == null) {
        break missingId;
      }

      id = R.id.check_icon;
      ImageView checkIcon = ViewBindings.findChildViewById(rootView, id);
      if (checkIcon == null) {
        break missingId;
      }

      id = R.id.drag_handle;
      View dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.item_more;
      LinearLayout itemMore = ViewBindings.findChildViewById(rootView, id);
      if (itemMore == null) {
        break missingId;
      }

      id = R.id.list_artist;
      TextView listArtist = ViewBindings.findChildViewById(rootView, id);
      if (listArtist == null) {
        break missingId;
      }

      id = R.id.list_name;
      TextView listName = ViewBindings.findChildViewById(rootView, id);
      if (listName == null) {
        break missingId;
      }

      id = R.id.list_pic;
      ImageView listPic = ViewBindings.findChildViewById(rootView, id);
      if (listPic == null) {
        break missingId;
      }

      id = R.id.selection_indicator;
      View selectionIndicator = ViewBindings.findChildViewById(rootView, id);
      if (selectionIndicator == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new SongitemBinding((LinearLayout) rootView, bj, checkIcon, dragHandle, itemMore,
          listArtist, listName, listPic, selectionIndicator);
    }
    // Converts the numeric ID into its resource name so the error message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
