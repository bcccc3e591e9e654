/*
 * Shows songs as a list or a grid; the layout is fixed when the adapter is built, and only list
 * mode supports batch selection. Selection is a set of rids, so it follows a song rather than a
 * position. toggleSelection, selectAll, clearSelection and setBatchMode change the set or the
 * mode, refresh rows with PAYLOAD_SELECTION, and report the count to OnSelectionChangeListener.
 * The payload bind redraws only the selection visuals, while the full bind also sets text and
 * cover. In list mode a long click enters batch mode and selects the row; after that, plain clicks
 * toggle rows instead of reaching the click listener.
 */
package com.music.Adadpter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.music.R;
import com.music.Tool.Song;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.ItemViewHolder> {

    /**
     * Sent with change notifications so the partial bind updates only selection visuals, without
     * re-setting text or reloading the cover.
     */
    private static final String PAYLOAD_SELECTION = "payload_selection";

    private List<Song> itemList = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnMoreClickListener onMoreClickListener;
    private OnSelectionChangeListener onSelectionChangeListener;

    /**
     * Selected songs keyed by rid; songs sharing a rid count once and show as selected together.
     */
    private Set<String> selectedRids = new HashSet<>();
    private boolean isBatchMode = false;
    /**
     * Set only by the constructor. It decides the row layout, which views the holder looks up, and
     * whether selection is drawn or toggled by taps.
     */
    private boolean isGridMode = false;

    public interface OnItemClickListener {
        void onItemClick(Song song, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(Song song, int position);
    }

    public interface OnMoreClickListener {
        void onMoreClick(Song song, int position, View view);
    }

    public interface OnSelectionChangeListener {
        void onSelectionChanged(int selectedCount);
    }

    public SongListAdapter(List<Song> itemList) {
        // A null list becomes empty so getItemCount and the selection loops need no null checks.
        this.itemList = itemList != null ? itemList : new ArrayList<>();
    }

    public SongListAdapter(List<Song> itemList, boolean isGridMode) {
        this.itemList = itemList != null ? itemList : new ArrayList<>();
        this.isGridMode = isGridMode;
    }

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

    public void toggleSelection(String rid, int position) {
        // The set is keyed by rid; position is used only to refresh that one row. The listener
        // receives the count after the change.
        if (selectedRids.contains(rid)) {
            selectedRids.remove(rid);
        } else {
            selectedRids.add(rid);
        }
        notifyItemChanged(position, PAYLOAD_SELECTION);
        if (onSelectionChangeListener != null) {
            onSelectionChangeListener.onSelectionChanged(selectedRids.size());
        }
    }

    public void selectAll() {
        // The set is rebuilt from the current list, so rids no longer present are dropped. For
        // example, three songs where two share a rid give a count of 2, not 3.
        selectedRids.clear();
        for (Song song : itemList) {
            selectedRids.add(song.getRid());
        }
        notifyItemRangeChanged(0, itemList.size(), PAYLOAD_SELECTION);
        if (onSelectionChangeListener != null) {
            onSelectionChangeListener.onSelectionChanged(selectedRids.size());
        }
    }

    public void clearSelection() {
        selectedRids.clear();
        // The listener is told 0 directly, since the set was just emptied.
        notifyItemRangeChanged(0, itemList.size(), PAYLOAD_SELECTION);
        if (onSelectionChangeListener != null) {
            onSelectionChangeListener.onSelectionChanged(0);
        }
    }

    public Set<String> getSelectedItems() {
        // A copy, so callers can iterate or change it without touching the adapter, and it stays
        // fixed under later toggles.
        return new HashSet<>(selectedRids);
    }

    public void setBatchMode(boolean batchMode) {
        // An unchanged mode returns early, so no refresh and no listener call happen.
        if (this.isBatchMode == batchMode) return;

        this.isBatchMode = batchMode;
        // Leaving batch mode drops the selection. Entering keeps whatever the set holds and does
        // not call the listener.
        if (!batchMode) {
            selectedRids.clear();
        }
        // Every row is refreshed because the more button's visibility depends on batch mode even
        // for unselected rows.
        notifyItemRangeChanged(0, itemList.size(), PAYLOAD_SELECTION);
        if (!batchMode && onSelectionChangeListener != null) {
            onSelectionChangeListener.onSelectionChanged(0);
        }
    }

    public boolean isBatchMode() {
        return isBatchMode;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is ignored, so every holder uses the mode fixed at construction; the
        // holder needs the same flag to know which ids to look up.
        int layoutRes = isGridMode ? R.layout.songitem_grid : R.layout.songitem2;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new ItemViewHolder(view, this, isGridMode);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        // Several payloads can be merged when a row changes more than once before redraw, hence
        // the loop. An empty list means a full bind was requested.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                if (PAYLOAD_SELECTION.equals(payload)) {
                    updateSelectionState(holder, position);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Song currentItem = itemList.get(position);
        holder.itemNameTextView.setText(currentItem.getName());

        if (holder.itemArtistTextView != null) {
            holder.itemArtistTextView.setText(currentItem.getArtist());
        }

        Glide.with(holder.itemView.getContext())
                .load(currentItem.getPic())
                .placeholder(R.drawable.err2)
                .into(holder.itemCoverImageView);

        // The full bind ends with the selection state so a recycled row drops the previous row's
        // selection look.
        updateSelectionState(holder, position);
    }

    private void updateSelectionState(ItemViewHolder holder, int position) {
        // Guards against a position that no longer fits the list, for example a payload bind
        // arriving after updateData swapped in a shorter list.
        if (position < 0 || position >= itemList.size()) return;

        Song currentItem = itemList.get(position);
        boolean isSelected = selectedRids.contains(currentItem.getRid());

        // Grid rows have none of the selection views, so nothing is drawn for selection in grid
        // mode.
        if (isGridMode) {
            return;
        }

        if (isSelected) {
            // Each view is null-checked because a row layout may lack it, and grid holders never
            // look these up.
            if (holder.backgroundLayout != null) {
                holder.backgroundLayout.setBackgroundResource(R.drawable.selected_background);
            }
            if (holder.selectionIndicator != null) {
                holder.selectionIndicator.setVisibility(View.VISIBLE);
            }
            if (holder.checkIcon != null) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            }
            if (holder.itemMore != null) {
                // A selected row hides its more button, so the row shows only the selection marks.
                holder.itemMore.setVisibility(View.GONE);
            }
        } else {
            if (holder.backgroundLayout != null) {
                holder.backgroundLayout.setBackgroundResource(R.drawable.song_item_background);
            }
            if (holder.selectionIndicator != null) {
                holder.selectionIndicator.setVisibility(View.GONE);
            }
            if (holder.checkIcon != null) {
                holder.checkIcon.setVisibility(View.GONE);
            }
            if (holder.itemMore != null) {
                // Unselected rows show the more button only outside batch mode, so in batch mode
                // taps go to selection instead.
                holder.itemMore.setVisibility(isBatchMode ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public void updateData(List<Song> newItems) {
        // The old selection is cleared because its rids may not exist in the new list, and the
        // listener is told the count is 0.
        this.itemList = newItems != null ? newItems : new ArrayList<>();
        selectedRids.clear();
        notifyDataSetChanged();
        if (onSelectionChangeListener != null) {
            onSelectionChangeListener.onSelectionChanged(0);
        }
    }

    /**
     * Static, so the adapter is reached through an explicit reference, and the listeners, list and
     * batch flag are read through it at event time.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView itemNameTextView;
        TextView itemArtistTextView;
        ImageView itemCoverImageView;
        LinearLayout itemMore;
        LinearLayout backgroundLayout;
        View selectionIndicator;
        ImageView checkIcon;
        SongListAdapter adapter;
        boolean isGrid;

        public ItemViewHolder(View itemView, SongListAdapter adapter, boolean isGridMode) {
            super(itemView);
            this.adapter = adapter;
            this.isGrid = isGridMode;

            // Grid holders look up only name, artist and cover. The more button, background,
            // indicator and check stay null, which the null checks elsewhere rely on.
            if (isGridMode) {
                itemNameTextView = itemView.findViewById(R.id.grid_name);
                itemArtistTextView = itemView.findViewById(R.id.grid_artist);
                itemCoverImageView = itemView.findViewById(R.id.grid_pic);
            } else {
                itemNameTextView = itemView.findViewById(R.id.list_name);
                itemArtistTextView = itemView.findViewById(R.id.list_artist);
                itemCoverImageView = itemView.findViewById(R.id.list_pic);
                itemMore = itemView.findViewById(R.id.item_more);
                backgroundLayout = itemView.findViewById(R.id.bj);
                selectionIndicator = itemView.findViewById(R.id.selection_indicator);
                checkIcon = itemView.findViewById(R.id.check_icon);

                if (itemMore != null) {
                    itemMore.setOnClickListener(v -> {
                        // The position is read at tap time; NO_POSITION taps during removal or
                        // pending layout are dropped.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        if (adapter.onMoreClickListener != null) {
                            adapter.onMoreClickListener.onMoreClick(adapter.itemList.get(position), position, v);
                        }
                    });
                }
            }

            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;

                // In list batch mode a tap toggles the row instead of reaching the click listener.
                // Grid mode always forwards the tap.
                if (adapter.isBatchMode && !isGridMode) {
                    adapter.toggleSelection(adapter.itemList.get(position).getRid(), position);
                } else if (adapter.onItemClickListener != null) {
                    adapter.onItemClickListener.onItemClick(adapter.itemList.get(position), position);
                }
            });

            itemView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return false;

                // In list mode outside batch, batch mode is entered first, which refreshes all
                // rows and hides their more buttons. Then the pressed row is toggled, which
                // selects it when the set is empty.
                if (!adapter.isBatchMode && !isGridMode) {
                    adapter.setBatchMode(true);
                    adapter.toggleSelection(adapter.itemList.get(position).getRid(), position);
                }

                // The long-click listener is still called after entering batch mode, and its
                // result decides whether the press is consumed. With no listener the press is
                // consumed, so no click follows.
                if (adapter.onItemLongClickListener != null) {
                    return adapter.onItemLongClickListener.onItemLongClick(adapter.itemList.get(position), position);
                }
                return true;
            });
        }
    }
}
