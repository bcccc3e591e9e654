/*
 * Shows a song list with cover, title and artist. The row whose rid equals the current song's rid
 * gets the selected background. The current rid comes from the cached nowPlaying.json when the
 * adapter is built and on updateData, or directly from updateCurrentPlayingSong. Row clicks, long
 * clicks and the per-row more button each resolve the song and position at event time and hand
 * them to the matching listener. The more listener also receives the tapped view.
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
import com.music.Tool.CacheData;
import com.music.Tool.Song;

import java.util.List;

import org.json.JSONObject;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

    private List<Song> songList;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnMoreClickListener onMoreClickListener;
    /**
     * Rid of the song marked as playing; it stays empty until the cache or
     * updateCurrentPlayingSong supplies one.
     */
    private String currentPlayingRid = "";

    public interface OnItemClickListener {
        void onItemClick(Song song, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(Song song, int position);
    }

    public interface OnMoreClickListener {
        void onMoreClick(Song song, int position, View view);
    }

    // 构造函数
    public SongAdapter(List<Song> songList) {
        this.songList = songList;
        loadCurrentPlayingSong();
    }

    // 设置点击监听器
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    // 设置长按监听器
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    // 设置更多按钮监听器
    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.onMoreClickListener = listener;
    }

    // 加载当前播放歌曲信息
    private void loadCurrentPlayingSong() {
        // Same rules as the read in PlayAdapter: null or empty content keeps the old rid, JSON
        // without "rid" sets the empty default, and a parse error is printed and keeps the old
        // rid.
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
        // The cache is not consulted; this rid holds until updateData reloads from the cache.
        // Every row is redrawn because the previously marked row's position is not tracked.
        currentPlayingRid = rid;
        notifyDataSetChanged();
    }

    // 创建新的ViewHolder
    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.songitem, parent, false);
        return new SongViewHolder(view);
    }

    // 绑定数据到ViewHolder
    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        // getItemCount keeps position below the list size as long as every list change goes
        // through updateData.
        Song currentSong = songList.get(position);
        holder.songNameTextView.setText(currentSong.getName());
        holder.songArtistTextView.setText(currentSong.getArtist());

        // 检查是否是当前播放的歌曲
        if (currentSong.getRid().equals(currentPlayingRid)) {
            holder.bj.setBackgroundResource(R.drawable.selected_background);
        } else {
            holder.bj.setBackgroundResource(R.drawable.song_item_background);
        }

        // 加载歌曲封面
        Glide.with(holder.itemView.getContext())
                .load(currentSong.getPic())
                .placeholder(R.drawable.err2)
                .into(holder.songCoverImageView);
    }

    // 返回数据项的数量
    @Override
    public int getItemCount() {
        // A null list passed to updateData shows as empty instead of throwing.
        return songList == null ? 0 : songList.size();
    }

    // 更新数据
    public void updateData(List<Song> newSongs) {
        // The playing rid is re-read from the cache before the full refresh, so the mark follows
        // the cached song when the cache holds one.
        this.songList = newSongs;
        loadCurrentPlayingSong();
        notifyDataSetChanged();
    }

    // 自定义ViewHolder
    public class SongViewHolder extends RecyclerView.ViewHolder {
        TextView songNameTextView;
        TextView songArtistTextView;
        ImageView songCoverImageView;
        LinearLayout itemMore;
        /**
         * Row container whose background marks the playing song.
         */
        LinearLayout bj;

        public SongViewHolder(View itemView) {
            super(itemView);
            songNameTextView = itemView.findViewById(R.id.list_name);
            songArtistTextView = itemView.findViewById(R.id.list_artist);
            songCoverImageView = itemView.findViewById(R.id.list_pic);
            itemMore = itemView.findViewById(R.id.item_more);
            bj = itemView.findViewById(R.id.bj);

            // 设置点击事件
            itemView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    // The position is read at click time so it matches the current list. Clicks
                    // during removal or before layout catches up give NO_POSITION and are ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(songList.get(position), position);
                    }
                }
            });

            // 设置长按事件
            itemView.setOnLongClickListener(v -> {
                if (onItemLongClickListener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        return onItemLongClickListener.onItemLongClick(songList.get(position), position);
                    }
                }
                // The long press is consumed even with no listener or a stale position, so no
                // click follows it. PlayAdapter does the opposite here.
                return true;
            });

            // 设置更多按钮点击事件
            itemMore.setOnClickListener(v -> {
                // The clicked more view is passed on along with the song and position.
                if (onMoreClickListener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onMoreClickListener.onMoreClick(songList.get(position), position, v);
                    }
                }
            });
        }
    }
}
