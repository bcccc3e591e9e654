/*
 * Shows the saved song collection as a list the user can reorder by dragging, delete from by
 * swiping, clear, and play from. Songs live twice: baseList in stored order and playList in shown
 * order, which refreshDisplayOrder rebuilds as a copy or a reversed copy of baseList. Moves and
 * deletions are mirrored into baseList, which is written back to the cache and announced with a
 * RELOAD_PLAYLIST broadcast that this activity also receives. Tapping a song writes it as the
 * now-playing entry, broadcasts its stored index, and starts playback by broadcast, after a URL
 * request for songs that are not local files.
 */
package com.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.music.Adadpter.PlayAdapter;
import com.music.Tool.CacheData;
import com.music.Tool.LrcGet;
import com.music.Tool.MYAPI;
import com.music.Tool.PLGet;
import com.music.Tool.Song;
import com.music.Utils.LoadingBottomSheet;
import com.music.databinding.LayoutPlayListBinding;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayList extends AppCompatActivity {

    private List<Song> playList = new ArrayList<>();
    private List<Song> baseList = new ArrayList<>(); // 存储正序的原始列表
    private LayoutPlayListBinding binding;
    
    private MYAPI myapi;
    private CacheData cacheData = new CacheData();
    private PLGet plget = new PLGet();
    
    /**
     * Cache file holding a single {"reverse": bool} object.
     */
    private static final String ORDER_PREF_KEY = "playlist_order.json";
    private boolean isReverseOrder = false; // false=正序, true=倒序
    
    private PlayAdapter listAdapter;
    private ItemTouchHelper itemTouchHelper;
    private RecyclerView recyclerView;
    
    /**
     * Marks a drag in progress so the new order is saved once when it ends. Whichever of
     * onSelectedChanged or clearView sees the end first saves and clears the flag, and the other
     * then does nothing.
     */
    private boolean isDragging = false;
    
    /**
     * Both actions are restricted to this package where sent from here, and RELOAD_PLAYLIST also
     * arrives after this activity's own saves.
     */
    private BroadcastReceiver songUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SONG_INFO_UPDATED".equals(intent.getAction())) {
                updateCurrentPlayingHighlight();
            } else if ("RELOAD_PLAYLIST".equals(intent.getAction())) {
                reloadPlaylist();
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = LayoutPlayListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        WindowManager.LayoutParams winParams = getWindow().getAttributes();
        winParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        
        myapi = new MYAPI();
        plget = new PLGet();
        
        initViews();
        initRecyclerView();
        // Must run before loadPlaylist so the first refresh already uses the saved direction.
        loadOrderPreference();
        loadPlaylist();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("SONG_INFO_UPDATED");
        filter.addAction("RELOAD_PLAYLIST");
        // From Android 14 a receiver registered at runtime must say whether it is exported; not
        // exported keeps it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(songUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(songUpdateReceiver, filter);
        }
    }
    
    private void initViews() {
        MaterialButton btnSort = findViewById(R.id.btn_sort_order);
        MaterialButton btnClear = findViewById(R.id.btn_clear_all);
        
        btnSort.setOnClickListener(v -> {
            vibrate();
            toggleSortOrder();
        });
        
        btnClear.setOnClickListener(v -> {
            vibrate();
            showClearConfirmDialog();
        });
    }
    
    private void initRecyclerView() {
        recyclerView = binding.playList;
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        listAdapter = new PlayAdapter(playList);
        recyclerView.setAdapter(listAdapter);
        
        // Dragging works up and down; swiping either left or right deletes.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP | ItemTouchHelper.DOWN,
            ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            
            @Override
            public boolean onMove(RecyclerView recyclerView, 
                                RecyclerView.ViewHolder viewHolder,
                                RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                
                // getAdapterPosition returns -1 for a holder that is no longer bound, so both
                // indexes are checked against the shown list before moving.
                if (fromPosition >= 0 && toPosition >= 0 && 
                    fromPosition < playList.size() && toPosition < playList.size()) {
                    listAdapter.onItemMove(fromPosition, toPosition);
                    return true;
                }
                
                return false;
            }
            
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Swipes on a holder whose position is -1 or past the list end are ignored.
                int position = viewHolder.getAdapterPosition();
                if (position >= 0 && position < playList.size()) {
                    listAdapter.onItemDismiss(position);
                }
            }
            
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    isDragging = true;
                } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && isDragging) {
                    isDragging = false;
                    savePlaylistOrder();
                }
            }
            
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (isDragging) {
                    isDragging = false;
                    savePlaylistOrder();
                }
            }
        };
        
        itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        
        listAdapter.setOnStartDragListener(viewHolder -> {
            itemTouchHelper.startDrag(viewHolder);
        });
        
        listAdapter.setOnItemClickListener((song, position) -> {
            vibrate();
            playSongAtPosition(song, position);
        });
        
        listAdapter.setOnItemLongClickListener((song, position) -> {
            vibrate();
            return false;
        });
        
        listAdapter.setOnItemMoveListener(new PlayAdapter.OnItemMoveListener() {
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                // 移动已在adapter中处理
                // 同步更新基础列表
                if (isReverseOrder) {
                    // 倒序时显示位置与基础列表位置相反
                    int last = baseList.size() - 1;
                    // Display index i is base index last - i. With 5 songs reversed, a move from
                    // display 0 to 1 moves base 4 to 3.
                    baseList.add(last - toPosition, baseList.remove(last - fromPosition));
                } else {
                    // In normal order shown and stored indexes are the same, so the move is
                    // repeated as is.
                    baseList.add(toPosition, baseList.remove(fromPosition));
                }
            }
            
            @Override
            public void onItemDismiss(int position) {
                // The position is in shown order; deleteSongAtPosition maps it to baseList through
                // the Song object.
                deleteSongAtPosition(position);
            }
        });
    }
    
    /**
     * A missing or empty file leaves isReverseOrder false. Bad JSON is logged, and the button then
     * keeps its layout state.
     */
    private void loadOrderPreference() {
        try {
            String orderData = cacheData.load(this, ORDER_PREF_KEY);
            if (orderData != null && !orderData.isEmpty()) {
                JSONObject orderJson = new JSONObject(orderData);
                isReverseOrder = orderJson.optBoolean("reverse", false);
            }
            updateSortButtonUI();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void saveOrderPreference() {
        try {
            JSONObject orderJson = new JSONObject();
            orderJson.put("reverse", isReverseOrder);
            cacheData.save(orderJson.toString(), this, ORDER_PREF_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The flag is saved before the list is rebuilt, and other parts of the app learn the new
     * direction from PLAYLIST_ORDER_CHANGED.
     */
    private void toggleSortOrder() {
        isReverseOrder = !isReverseOrder;
        saveOrderPreference();
        updateSortButtonUI();
        refreshDisplayOrder();
        
        // 发送排序变更广播
        Intent intent = new Intent("PLAYLIST_ORDER_CHANGED");
        intent.putExtra("reverse", isReverseOrder);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
    
    private void updateSortButtonUI() {
        MaterialButton btnSort = findViewById(R.id.btn_sort_order);
        if (isReverseOrder) {
            btnSort.setText("倒序");
            btnSort.setIconResource(R.drawable.ic_arrow_up);
        } else {
            btnSort.setText("正序");
            btnSort.setIconResource(R.drawable.ic_arrow_down);
        }
    }
    
    /**
     * Stored [A, B, C] is shown as [C, B, A] when reversed. The highlight is looked up again
     * because the playing song's shown index changes.
     */
    private void refreshDisplayOrder() {
        playList.clear();
        if (isReverseOrder) {
            // 倒序：从后往前复制
            for (int i = baseList.size() - 1; i >= 0; i--) {
                playList.add(baseList.get(i));
            }
        } else {
            // 正序：直接复制
            playList.addAll(baseList);
        }
        // The whole list is rebound, since every shown position can change.
        listAdapter.notifyDataSetChanged();
        updateCurrentPlayingHighlight();
    }
    
    private void loadPlaylist() {
        String listData = cacheData.load(this, "Collection.json");
        
        // With nothing stored the empty view is shown and no parse is attempted.
        if (listData == null || listData.isEmpty()) {
            showEmptyView();
            return;
        }
        
        parsePlaylistData(listData);
    }
    
    /**
     * Unlike loadPlaylist, an empty or missing file leaves the shown list as it is.
     */
    private void reloadPlaylist() {
        String listData = cacheData.load(this, "Collection.json");
        if (listData != null && !listData.isEmpty()) {
            parsePlaylistData(listData);
        }
    }
    
    /**
     * Each entry must have all seven string fields: getString throws on any missing one, and the
     * catch then shows the empty view. An empty array gives an empty list and the empty view.
     */
    private void parsePlaylistData(String json) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            baseList.clear();
            
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Song song = new Song(
                    obj.getString("rid"),
                    obj.getString("name"),
                    obj.getString("artist"),
                    obj.getString("pic"),
                    obj.getString("lrc"),
                    obj.getString("url"),
                    obj.getString("from")
                );
                baseList.add(song);
            }
            
            refreshDisplayOrder();
            // Callers run on the main thread, so this block runs at once. The highlight is applied
            // again 100 ms later, once the list is visible.
            runOnUiThread(() -> {
                updateSongCount();
                if (playList.isEmpty()) {
                    showEmptyView();
                } else {
                    showListView();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        updateCurrentPlayingHighlight();
                    }, 100);
                }
            });
            
        } catch (Exception e) {
            e.printStackTrace();
            showEmptyView();
        }
    }
    
    /**
     * The file always gets stored order, so the reverse setting never changes what is persisted.
     * The RELOAD_PLAYLIST that follows makes this activity re-read the file and rebuild the shown
     * list.
     */
    private void savePlaylistOrder() {
        try {
            JSONArray jsonArray = new JSONArray();
            // 保存时总是按正序保存baseList
            for (Song song : baseList) {
                JSONObject obj = new JSONObject();
                obj.put("rid", song.getRid());
                obj.put("name", song.getName());
                obj.put("artist", song.getArtist());
                obj.put("pic", song.getPic());
                obj.put("lrc", song.getLrc());
                obj.put("url", song.getUrl());
                obj.put("from", song.getFrom());
                jsonArray.put(obj);
            }
            
            cacheData.save(jsonArray.toString(), this, "Collection.json");
            
            Intent intent = new Intent("RELOAD_PLAYLIST");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * position is in shown order and is not used. The index broadcast refers to baseList, so with
     * five songs reversed, tapping the top row sends index 4.
     */
    private void playSongAtPosition(Song song, int position) {
        try {
            JSONObject songJson = new JSONObject();
            songJson.put("rid", song.getRid());
            songJson.put("name", song.getName());
            songJson.put("artist", song.getArtist());
            songJson.put("pic", song.getPic());
            songJson.put("lrc", song.getLrc());
            songJson.put("from", song.getFrom());
            
            // Only a local path is stored as the URL; any other URL is stored empty and a new one
            // is requested from MYAPI below.
            String songUrl = song.getUrl();
            if (isLocalFilePath(songUrl)) {
                songJson.put("url", songUrl);
            } else {
                songJson.put("url", "");
            }
            
            cacheData.save(songJson.toString(), this, "nowPlaying.json");
            // Progress is reset so the new song starts from the beginning.
            cacheData.save("0", this, "playbackProgress.json");
            
            // 找到在baseList中的实际位置
            int actualIndex = baseList.indexOf(song);
            if (actualIndex == -1) {
                // 如果在baseList中找不到，尝试根据rid查找
                for (int i = 0; i < baseList.size(); i++) {
                    if (baseList.get(i).getRid().equals(song.getRid())) {
                        actualIndex = i;
                        break;
                    }
                }
            }
            
            Intent indexIntent = new Intent("UPDATE_CURRENT_INDEX");
            indexIntent.putExtra("current_index", actualIndex >= 0 ? actualIndex : 0);
            indexIntent.setPackage(getPackageName());
            sendBroadcast(indexIntent);
            
            Intent updateIntent = new Intent("SONG_INFO_UPDATED");
            updateIntent.setPackage(getPackageName());
            sendBroadcast(updateIntent);
            
            LoadingBottomSheet bottomSheet = LoadingBottomSheet.newInstance("加载中...");
            bottomSheet.show(getSupportFragmentManager(), "loading");
            
            // Local files need no lookup, so playback is started after a fixed 300 ms and the
            // loading sheet is closed.
            if (isLocalFilePath(songUrl)) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Intent playIntent = new Intent("PLAY_NEW_SONG");
                    playIntent.setPackage(getPackageName());
                    sendBroadcast(playIntent);
                    bottomSheet.dismiss();
                }, 300);
            } else {
                String apiPlatform = getApiType(song.getFrom());
                // Requests the "hires" quality for the song's platform. Both outcomes close the
                // loading sheet on the UI thread, but only success sends PLAY_NEW_SONG.
                myapi.getMusicUrl(apiPlatform, song.getFrom(), song.getRid(), "hires", this, new MYAPI.MusicUrlCallback() {
                    @Override
                    public void onSuccess(String resultUrl) {
                        runOnUiThread(() -> {
                            loadLyricsAndPlaylist(song.getFrom());
                            Intent playIntent = new Intent("PLAY_NEW_SONG");
                            playIntent.setPackage(getPackageName());
                            sendBroadcast(playIntent);
                            bottomSheet.dismiss();
                        });
                    }
                    
                    @Override
                    public void onFailure(String errorMessage) {
                        runOnUiThread(() -> {
                            bottomSheet.dismiss();
                            Toast.makeText(PlayList.this, "播放链接获取失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Maps a source code to the name MYAPI takes. For example, "wy" gives "wyy", and any unknown
     * code gives "kuwo". A null source throws NullPointerException in the switch, which
     * playSongAtPosition's catch reports with the failure toast.
     */
    private String getApiType(String from) {
        switch (from) {
            case "wy": return "wyy";
            case "tx": return "tx";
            case "kg": return "kg";
            default: return "kuwo";
        }
    }
    
    /**
     * Runs on a background thread, and errors there are only logged. Lyrics are fetched for every
     * source, but the extra PLGet fetch runs only for "wy" and for the default kuwo branch.
     */
    private void loadLyricsAndPlaylist(String from) {
        new Thread(() -> {
            try {
                LrcGet lrcGet = new LrcGet();
                if ("wy".equals(from)) {
                    lrcGet.wy(this);
                    plget.wy(this);
                } else if ("tx".equals(from)) {
                    lrcGet.tx(this);
                } else if ("kg".equals(from)) {
                    lrcGet.kg(this);
                } else {
                    lrcGet.kuwo(this);
                    plget.kw(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
    
    /**
     * The shown list is changed by index and baseList by object, so this works in either order.
     * The result is saved at once.
     */
    private void deleteSongAtPosition(int position) {
        if (position < 0 || position >= playList.size()) return;
        
        Song removedSong = playList.get(position);
        playList.remove(position);
        baseList.remove(removedSong);
        listAdapter.notifyItemRemoved(position);
        
        updateSongCount();
        savePlaylistOrder();
        
        if (playList.isEmpty()) {
            showEmptyView();
        }
        
        Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * With an empty list no dialog is shown.
     */
    private void showClearConfirmDialog() {
        if (playList.isEmpty()) {
            return;
        }
        
        new MaterialAlertDialogBuilder(this)
            .setTitle("清空播放列表")
            .setMessage("确定要清空所有歌曲吗？")
            .setPositiveButton("清空", (dialog, which) -> {
                clearAllSongs();
            })
            .setNegativeButton("取消", null)
            .show();
    }
    
    private void clearAllSongs() {
        playList.clear();
        baseList.clear();
        listAdapter.notifyDataSetChanged();
        
        // Stores an empty JSON array rather than nothing, so later loads parse it and show the
        // empty view.
        cacheData.save("[]", this, "Collection.json");
        
        updateSongCount();
        showEmptyView();
        
        Intent intent = new Intent("RELOAD_PLAYLIST");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        
        Toast.makeText(this, "播放列表已清空", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * A now-playing entry without a rid passes an empty string, which matches no row unless a song
     * has an empty rid. The list scrolls only when the song is in the shown list.
     */
    private void updateCurrentPlayingHighlight() {
        try {
            String currentSongData = cacheData.load(this, "nowPlaying.json");
            
            if (currentSongData != null && !currentSongData.isEmpty()) {
                JSONObject currentSong = new JSONObject(currentSongData);
                String currentRid = currentSong.optString("rid", "");
                
                listAdapter.updateCurrentPlayingSong(currentRid);
                
                int position = findCurrentSongPosition(currentRid);
                if (position != -1) {
                    scrollToPosition(position);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private int findCurrentSongPosition(String rid) {
        for (int i = 0; i < playList.size(); i++) {
            if (playList.get(i).getRid().equals(rid)) {
                return i;
            }
        }
        return -1;
    }
    
    private void scrollToPosition(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            // Puts the row a third of the list's height below the top.
            layoutManager.scrollToPositionWithOffset(position, recyclerView.getHeight() / 3);
        }
    }
    
    private void updateSongCount() {
        binding.tvSongCount.setText(playList.size() + " 首歌曲");
    }
    
    private void showEmptyView() {
        binding.playList.setVisibility(View.GONE);
        binding.listNull.setVisibility(View.VISIBLE);
        binding.tvSongCount.setText("0 首歌曲");
    }
    
    private void showListView() {
        binding.listNull.setVisibility(View.GONE);
        binding.playList.setVisibility(View.VISIBLE);
    }
    
    /**
     * The literal text "null" counts as no URL. A value starting with http is remote even though
     * it has a dot, while a bare name with a dot, such as song.mp3, counts as local.
     */
    private boolean isLocalFilePath(String url) {
        if (url == null || url.isEmpty() || url.equals("null")) {
            return false;
        }
        
        return url.startsWith("/storage") || 
               url.startsWith("/data") || 
               url.startsWith("file://") ||
               url.startsWith("content://") ||
               url.contains("/MeloYou/Download/") ||
               (url.contains(".") && !url.startsWith("http"));
    }
    
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A 15 ms pulse at amplitude 100 on the 1 to 255 scale; older versions take only
                // the duration.
                vibrator.vibrate(VibrationEffect.createOneShot(15, 100));
            } else {
                vibrator.vibrate(15);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The highlight is refreshed 200 ms after each resume, since the playing song may have
        // changed while this screen was hidden.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            updateCurrentPlayingHighlight();
        }, 200);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (songUpdateReceiver != null) {
            // Pairs with the registration in onCreate.
            unregisterReceiver(songUpdateReceiver);
        }
    }
    
    @Override
    public void finish() {
        super.finish();
        // Applies this screen's own exit and entry animations when it closes.
        overridePendingTransition(R.drawable.slide_in_top, R.drawable.slide_out_bottom);
    }
}
