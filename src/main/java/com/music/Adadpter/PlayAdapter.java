/*
 * Shows the play queue as cards with cover, title and artist, and highlights the row whose rid
 * matches the current song. The current rid is read from the cached nowPlaying.json when the
 * adapter is built and on each updateData call, or it is set directly through
 * updateCurrentPlayingSong. Touching a row's drag handle asks the OnStartDragListener to start a
 * drag. onItemMove and onItemDismiss are the entry points for the caller's drag handling: the
 * first reorders the backing list in place and reports to OnItemMoveListener. Clicks and long
 * clicks are turned into a song and a position when they happen, then passed to the registered
 * listeners.
 */
package com.music.Adadpter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.music.R;
import com.music.Tool.CacheData;
import com.music.Tool.Song;

import java.util.List;

import org.json.JSONObject;

public class PlayAdapter extends RecyclerView.Adapter<PlayAdapter.SongViewHolder> {

    /**
     * Held by reference, not copied, so onItemMove reorders the caller's own list and getSongList
     * returns that same list.
     */
    private List<Song> songList;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnStartDragListener onStartDragListener;
    private OnItemMoveListener onItemMoveListener;
    /**
     * Rid of the song drawn as playing; it starts empty until a cached or supplied rid replaces
     * it.
     */
    private String currentPlayingRid = "";
    private boolean isDragging = false;

    public interface OnItemClickListener {
        void onItemClick(Song song, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(Song song, int position);
    }

    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    public interface OnItemMoveListener {
        void onItemMove(int fromPosition, int toPosition);
        void onItemDismiss(int position);
    }

    // 构造函数
    public PlayAdapter(List<Song> songList) {
        this.songList = songList;
        // The cache is read before the first bind so the playing row is highlighted right away.
        loadCurrentPlayingSong();
    }

    // 设置监听器
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    public void setOnStartDragListener(OnStartDragListener listener) {
        this.onStartDragListener = listener;
    }

    public void setOnItemMoveListener(OnItemMoveListener listener) {
        this.onItemMoveListener = listener;
    }

    // 加载当前播放歌曲
    private void loadCurrentPlayingSong() {
        // Reads nowPlaying.json through CacheData and takes its "rid" field. JSON without "rid"
        // sets the empty default. Null or empty cache content keeps the previous value, and a
        // parse failure is printed and also keeps it.
        try {
            CacheData cacheData = new CacheData();
            String currentSongData = cacheData.load(null, "nowPlaying.json");
            if (currentSongData != null && !currentSongData.isEmpty()) {
                JSONObject songData = new JSONObject(currentSongData);
                currentPlayingRid = songData.optString("rid", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 更新当前播放的歌曲
    public void updateCurrentPlayingSong(String rid) {
        // The cache is not read here, so the passed rid holds until the next updateData. A full
        // refresh is used because the positions of the old and new playing rows are not known.
        currentPlayingRid = rid;
        notifyDataSetChanged();
    }

    // 更新数据
    public void updateData(List<Song> newSongs) {
        // Accepts null, which getItemCount shows as an empty list. The playing rid is re-read from
        // the cache, so when the cache holds data it overrides a rid set earlier by
        // updateCurrentPlayingSong.
        this.songList = newSongs;
        loadCurrentPlayingSong();
        notifyDataSetChanged();
    }

    // 获取歌曲列表
    public List<Song> getSongList() {
        return songList;
    }

    // 处理拖拽移动
    public void onItemMove(int fromPosition, int toPosition) {
        // The list is changed before notifying, so rows rebound afterwards read the new order. The
        // item is moved as the view moves it: for 2 to 5 the ones between shift up. The list must
        // be mutable.
        songList.add(toPosition, songList.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        if (onItemMoveListener != null) {
            // The listener receives the positions after the move has already been applied.
            onItemMoveListener.onItemMove(fromPosition, toPosition);
        }
    }

    public void onItemDismiss(int position) {
        // The list itself is left unchanged; the position is only passed on to the move listener.
        if (onItemMoveListener != null) {
            onItemMoveListener.onItemDismiss(position);
        }
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing the parent
        // still lets the row's XML layout params apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.plstitem, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        Song song = songList.get(position);

        holder.songName.setText(song.getName());
        holder.songArtist.setText(song.getArtist());

        Glide.with(holder.itemView.getContext())
                .load(song.getPic())
                .placeholder(R.drawable.err2)
                .into(holder.songCover);

        // Matching is by rid, not by position, so the highlight stays on the right song after
        // reorders and list replacement.
        boolean isPlaying = song.getRid().equals(currentPlayingRid);

        // Both branches set all three colours and the indicator, because a recycled holder keeps
        // whatever styling its previous row had.
        if (isPlaying) {
            holder.cardContainer.setCardBackgroundColor(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.md_theme_primaryContainer));
            holder.songName.setTextColor(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.md_theme_onPrimaryContainer));
            holder.songArtist.setTextColor(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.md_theme_onPrimaryContainer));

            holder.playingIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.cardContainer.setCardBackgroundColor(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.md_theme_surfaceVariant));
            holder.songName.setTextColor(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.md_theme_onSurface));
            holder.songArtist.setTextColor(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.md_theme_onSurfaceVariant));

            holder.playingIndicator.setVisibility(View.GONE);
        }

        // 设置拖拽手柄
        holder.dragHandle.setOnTouchListener((v, event) -> {
            // Only the down event triggers the drag, so it begins the moment the handle is touched
            // rather than after a long press.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (onStartDragListener != null) {
                    onStartDragListener.onStartDrag(holder);
                }
            }
            // Returning false leaves the event unconsumed, so the handle's other touch handling
            // still receives it.
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return songList == null ? 0 : songList.size();
    }

    public class SongViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardContainer;
        ImageView songCover;
        TextView songName;
        TextView songArtist;
        ImageView playingIndicator;
        ImageView dragHandle;

        public SongViewHolder(View itemView) {
            super(itemView);
            cardContainer = itemView.findViewById(R.id.card_container);
            songCover = itemView.findViewById(R.id.list_pic);
            songName = itemView.findViewById(R.id.list_name);
            songArtist = itemView.findViewById(R.id.list_artist);
            playingIndicator = itemView.findViewById(R.id.ic_playing_indicator);
            dragHandle = itemView.findViewById(R.id.ic_drag_handle);

            // 点击事件
            itemView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    // The position is read at click time, not captured at bind, so it stays
                    // correct after moves. NO_POSITION appears while an item is being removed or
                    // before layout catches up, and such clicks are dropped.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(songList.get(position), position);
                    }
                }
            });

            // 长按事件
            itemView.setOnLongClickListener(v -> {
                if (onItemLongClickListener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        return onItemLongClickListener.onItemLongClick(songList.get(position), position);
                    }
                }
                // The long press is not consumed here, so the normal click also fires when the
                // finger lifts.
                return false;
            });
        }
    }
}
