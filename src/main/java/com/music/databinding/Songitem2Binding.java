/*
 * Binds the songitem2 layout: a LinearLayout root with eight required children, from a background
 * container to a selection indicator, each exposed as a final field. inflate builds the tree from
 * R.layout.songitem2 and hands the root to bind. bind looks the children up in the order bj,
 * check_icon, drag_handle, item_more, list_artist, list_name, list_pic, selection_indicator. It
 * stops at the first missing child by throwing NullPointerException with its resource name. The
 * fields and IDs match SongitemBinding, but this class inflates a different layout.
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
 * Songitem2 布局的 ViewBinding 类。
 * 包含歌曲名、艺术家信息、专辑封面、更多按钮、选择指示器和拖拽句柄。
 */
public final class Songitem2Binding implements ViewBinding {
  /**
   * The LinearLayout returned by getRoot; every public field refers to a view inside it.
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
   * Private; only bind calls it, once all eight lookups have returned a view.
   */
  private Songitem2Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout bj,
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
  public static Songitem2Binding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached item with no parent LayoutParams.
    return inflate(inflater, null, false);
  }

  /**
   * 从布局资源膨胀视图。
   * @param inflater 布局填充器
   * @param parent 父容器
   * @param attachToParent 是否添加到父容器
   * @return 膨胀后的视图绑定对象
   */
  @NonNull
  public static Songitem2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the item root rather than parent; parent is used
    // only for LayoutParams.
    View root = inflater.inflate(R.layout.songitem2, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, so parent must be non-null in that case.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * 将视图绑定到视图绑定对象。
   * @param rootView 要绑定的根视图
   * @return 绑定后的视图绑定对象
   * @throws NullPointerException 如果必需的视图ID未找到
   */
  @NonNull
  public static Songitem2Binding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its ID.
    int id;
    // If, say, list_name is missing, the five lookups before it succeed, id is left at
    // R.id.list_name, the break skips the constructor, and the message names that resource.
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
      // Typed as plain View, so any view class carrying this ID satisfies the lookup; the same
      // holds for selection_indicator.
      View dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.item_more;
      // The shared ID item_more is a LinearLayout in this layout but an ImageView in
      // PlitemBinding, so code must not assume one view type for that ID across layouts.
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
      return new Songitem2Binding((LinearLayout) rootView, bj, checkIcon, dragHandle, itemMore,
          listArtist, listName, listPic, selectionIndicator);
    }
    // Only reached through a break, with id holding the ID of the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
