/*
 * Backs a RecyclerView of songs that works in two modes: normally rows report taps, open a more
 * menu and can be dragged by their handle, while in batch mode taps toggle selection. Selection is
 * kept as a set of song rids rather than positions, so it survives reordering, and each change
 * redraws every row and reports the new count through OnSelectionChangeListener. A long press
 * outside batch mode enters it and selects the pressed song. The drag handle only asks
 * OnStartDragListener to begin; onItemMove and onItemDismiss are then called from outside and
 * forward to OnItemMoveListener.
 */
package com.music.Adadpter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.music.R;
import com.music.Tool.Song;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

//支持批量选择的歌曲列表适配器
public class BatchOperationAdapter extends RecyclerView.Adapter<BatchOperationAdapter.ItemViewHolder> {
    /**
     * Held by reference, so onItemMove reorders the caller's own list; updateData replaces it.
     */
    private List<Song> itemList;
    /**
     * Rows are matched by rid in onBindViewHolder, so songs sharing a rid are selected together
     * and counted once.
     */
    private Set<String> selectedRids = new HashSet<>();
    private boolean isBatchMode = false;
    /**
     * True only while clearSelection runs; meanwhile toggleSelection and selectAll skip the count
     * callback and setBatchMode(false) skips clearing, so a listener that reacts to the 0 count by
     * leaving batch mode or changing selection cannot re-enter clearSelection.
     */
    private boolean isClearing = false; // 防止递归调用

    // 设置列表项点击事件监听器
    public interface OnItemClickListener {
        void onItemClick(Song item, int position);
    }

    // 设置列表项长按事件监听器
    public interface OnItemLongClickListener {
        boolean onItemLongClick(Song item, int position);
    }

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    // 回调接口声明
    public interface OnMoreClickListener {
        /**
         * anchor is the more button view that was tapped.
         */
        void onMoreClick(Song song, int position, View anchor);
    }

    public interface OnSelectionChangeListener {
        /**
         * Receives the size of the selection set after each change, and 0 after clearSelection.
         */
        void onSelectionChanged(int selectedCount);
    }

    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    public interface OnItemMoveListener {
        /**
         * Both are called after the adapter has already handled the event; for a dismiss the
         * adapter neither removes the row nor notifies a change.
         */
        void onItemMove(int fromPosition, int toPosition);
        void onItemDismiss(int position);
    }

    private OnMoreClickListener onMoreClickListener;
    private OnSelectionChangeListener onSelectionChangeListener;
    private OnStartDragListener onStartDragListener;
    private OnItemMoveListener onItemMoveListener;

    // 构造函数
    public BatchOperationAdapter(List<Song> itemList) {
        this.itemList = itemList;
    }

    // Setter方法
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.onMoreClickListener = listener;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.onSelectionChangeListener = listener;
    }

    public void setOnStartDragListener(OnStartDragListener listener) {
        this.onStartDragListener = listener;
    }

    public void setOnItemMoveListener(OnItemMoveListener listener) {
        this.onItemMoveListener = listener;
    }

    // 切换选择状态
    public void toggleSelection(String rid) {
        if (selectedRids.contains(rid)) {
            selectedRids.remove(rid);
        } else {
            selectedRids.add(rid);
        }
        notifyDataSetChanged(); // 强制刷新所有项
        // Inside clearSelection the count is not reported here, leaving the single 0 report to
        // clearSelection.
        if (onSelectionChangeListener != null && !isClearing) {
            onSelectionChangeListener.onSelectionChanged(selectedRids.size());
        }
    }

    // 全选歌曲
    public void selectAll() {
        // Clearing first makes the set exactly the rids of the current list, dropping rids of
        // songs no longer shown; with 3 songs sharing 2 rids the reported count is 2.
        selectedRids.clear();
        for (Song song : itemList) {
            selectedRids.add(song.getRid());
        }
        notifyDataSetChanged(); // 强制刷新所有项
        if (onSelectionChangeListener != null && !isClearing) {
            onSelectionChangeListener.onSelectionChanged(selectedRids.size());
        }
    }

    // 清除选项
    public void clearSelection() {
        // A listener that calls back in from the callback below returns here at once.
        if (isClearing) return;
        isClearing = true;
        
        selectedRids.clear();
        notifyDataSetChanged(); // 强制刷新所有项
        if (onSelectionChangeListener != null) {
            // Reports 0 even when nothing was selected, so listeners hear of every clear.
            onSelectionChangeListener.onSelectionChanged(0);
        }
        
        isClearing = false;
    }

    // 获取选中的项
    public Set<String> getSelectedItems() {
        // Returns a copy, so callers can keep it while the selection goes on changing.
        return new HashSet<>(selectedRids);
    }

    // 设置批量模式
    public void setBatchMode(boolean isBatchMode) {
        if (this.isBatchMode == isBatchMode) return; // 状态没变化，直接返回
        
        this.isBatchMode = isBatchMode;
        // Leaving batch mode clears the selection and reports 0; entering it keeps any existing
        // selection.
        if (!isBatchMode && !isClearing) {
            clearSelection();
        }
        // Needed even after clearSelection's redraw, because entering batch mode hides the buttons
        // without touching the selection.
        notifyDataSetChanged(); // 强制刷新所有项
    }

    // 获取批量模式状态
    public boolean isBatchMode() {
        return isBatchMode;
    }

    // 拖拽移动列表项
    public void onItemMove(int fromPosition, int toPosition) {
        // The item is taken out and put back at toPosition, as notifyItemMoved shows it: moving 0
        // to 2 in A,B,C gives B,C,A.
        itemList.add(toPosition, itemList.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        if (onItemMoveListener != null) {
            // The listener sees the list already reordered.
            onItemMoveListener.onItemMove(fromPosition, toPosition);
        }
    }

    /**
     * 当用户左右滑动某一项时，会调用此方法
     * @param position 滑动项的位置
     */
    public void onItemDismiss(int position) {
        if (onItemMoveListener != null) {
            onItemMoveListener.onItemDismiss(position);
        }
    }

    // 适配器创建ViewHolder的方法
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建ViewHolder
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.songitem, parent, false);
        return new ItemViewHolder(itemView);
    }

    // 适配器绑定ViewHolder的方法
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // A selected row always hides the more button and drag handle and is raised; an unselected
        // row shows them only outside batch mode. Each branch sets every view, since a recycled
        // holder keeps the previous row's state.
        Song currentItem = itemList.get(position);
        holder.itemNameTextView.setText(currentItem.getName());
        holder.itemArtistTextView.setText(currentItem.getArtist());

        // 根据选中状态设置背景和可见性
        if (selectedRids.contains(currentItem.getRid())) {
            holder.backgroundLayout.setBackgroundResource(R.drawable.selected_background);
            holder.selectionIndicator.setVisibility(View.VISIBLE);
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.itemMore.setVisibility(View.GONE);
            holder.dragHandle.setVisibility(View.GONE);
            holder.itemView.setElevation(1f); // 添加高度提升选中项
        } else {
            holder.backgroundLayout.setBackgroundResource(R.drawable.song_item_background);
            holder.selectionIndicator.setVisibility(View.GONE);
            holder.checkIcon.setVisibility(View.GONE);
            if (isBatchMode) {
                holder.itemMore.setVisibility(View.GONE);
                holder.dragHandle.setVisibility(View.GONE);
            } else {
                holder.itemMore.setVisibility(View.VISIBLE);
                holder.dragHandle.setVisibility(View.VISIBLE);
            }
            holder.itemView.setElevation(0f);
        }

        // 使用Glide加载图片
        Glide.with(holder.itemView.getContext()).load(currentItem.getPic())
                .placeholder(R.drawable.err2)
                .into(holder.itemCoverImageView);
    }

    // 返回列表大小
    @Override
    public int getItemCount() {
        // A null list from the constructor or updateData shows as empty.
        return itemList == null ? 0 : itemList.size();
    }

    // 更新数据集合
    public void updateData(List<Song> newItemList) {
        // The selection is kept across the swap, so rids chosen in the old list stay selected and
        // counted.
        itemList = newItemList;
        notifyDataSetChanged();
    }

    // 列表项ViewHolder
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView itemNameTextView;
        TextView itemArtistTextView;
        ImageView itemCoverImageView;
        LinearLayout itemMore;
        LinearLayout backgroundLayout;
        View selectionIndicator;
        ImageView checkIcon;
        View dragHandle;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemNameTextView = itemView.findViewById(R.id.list_name);
            itemArtistTextView = itemView.findViewById(R.id.list_artist);
            itemCoverImageView = itemView.findViewById(R.id.list_pic);
            itemMore = itemView.findViewById(R.id.item_more);
            backgroundLayout = itemView.findViewById(R.id.bj);
            selectionIndicator = itemView.findViewById(R.id.selection_indicator);
            checkIcon = itemView.findViewById(R.id.check_icon);
            dragHandle = itemView.findViewById(R.id.drag_handle);

            // 设置点击事件
            itemView.setOnClickListener(v -> {
                // The position is read at click time rather than at bind, so a tap after a move
                // hits the right song; NO_POSITION appears while a layout update is pending.
                if (isBatchMode) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        toggleSelection(itemList.get(position).getRid());
                    }
                } else {
                    if (onItemClickListener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            onItemClickListener.onItemClick(itemList.get(position), position);
                        }
                    }
                }
            });

            // 设置长按事件
            itemView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // Outside batch mode the flag is set directly and the pressed song selected;
                    // toggleSelection's full redraw then hides the buttons and handles. In batch
                    // mode a long press selects nothing and only reaches the listener.
                    if (!isBatchMode) {
                        isBatchMode = true;
                        toggleSelection(itemList.get(position).getRid());
                    }
                    if (onItemLongClickListener != null) {
                        return onItemLongClickListener.onItemLongClick(itemList.get(position), position);
                    }
                }
                // With no listener or no position the press still counts as handled, so no click
                // follows it.
                return true;
            });

            // 设置更多按钮点击事件
            itemMore.setOnClickListener(v -> {
                if (onMoreClickListener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onMoreClickListener.onMoreClick(itemList.get(position), position, v);
                    }
                }
            });

            // 设置可以拖拽的手柄
            dragHandle.setOnTouchListener((v, event) -> {
                // Only the touch-down starts a drag, and never in batch mode; returning false lets
                // the touch go on to other handlers.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !isBatchMode) {
                    if (onStartDragListener != null) {
                        onStartDragListener.onStartDrag(this);
                    }
                }
                return false;
            });
        }
    }
}
