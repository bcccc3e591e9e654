/*
 * Shows one saved playlist, read from the "SongList" store as a JSON array of song objects, and
 * lets the user play, reorder, delete and copy its songs. The file name is the "name" intent extra
 * plus ".json". The in-memory playList is the same list object the BatchOperationAdapter displays,
 * so each edit changes that list in place, notifies the adapter and then rewrites the whole file
 * from it. Playing copies the saved file into the app cache as Collection.json, writes the chosen
 * song to nowPlaying.json and a progress of "0", starts a background lyric and playlist fetch,
 * sends three package-scoped broadcasts and opens SongPlay. When the adapter reports a selection
 * count above zero, the buttons switch to batch mode, and each batch action works on the set of
 * selected rids.
 */
package com.music;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.music.Adadpter.BatchOperationAdapter;
import com.music.Tool.CacheData;
import com.music.Tool.ExternalCacheData;
import com.music.Tool.LrcGet;
import com.music.Tool.PLGet;
import com.music.Tool.Song;
import com.music.databinding.LayoutSongListDetailsBinding;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for a single named playlist. Every read and write of its songs goes through storageData
 * with the folder "SongList" and the file name built from the name field.
 */
public class SongList_Details extends AppCompatActivity {
    private LayoutSongListDetailsBinding binding;
    /**
     * App-cache store that holds the play-queue files Collection.json, nowPlaying.json and
     * playbackProgress.json, which are separate from the playlist files in storageData.
     */
    CacheData cachedata = new CacheData();
    /**
     * Passed by reference to the adapter at construction, so it must only be changed in place
     * (clear, add, remove) and never reassigned, or the list on screen would stop tracking it.
     */
    List<Song> playList = new ArrayList<>();
    /**
     * A single instance shared by the background fetch threads that playSong and playAll start.
     */
    PLGet plGet = new PLGet();
    BatchOperationAdapter listAdapter; // 歌单适配器
    RecyclerView recyclerView; // 歌单列表
    ExternalCacheData storageData; // 缓存数据管理对象
    /**
     * Both the title shown in the toolbar and the base name of the playlist file, for example
     * "Road" maps to "Road.json".
     */
    String name;
    /**
     * Kept as a field because the adapter's drag-handle callback must reach it to start a drag by
     * hand.
     */
    private ItemTouchHelper itemTouchHelper;
    /**
     * Builds the view, wires every listener, then loads the saved playlist. The adapter is
     * attached before LoadingData runs, so the notifyDataSetChanged call in LoadingData reaches a
     * bound RecyclerView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = LayoutSongListDetailsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
            // Changes the existing window attributes object in place to add FLAG_LAYOUT_NO_LIMITS,
            // so the window may lay out beyond the screen decorations.
            getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        storageData = new ExternalCacheData();

        // Read once here; every later load and save in this class builds its file name from this
        // value.
        name = getIntent().getStringExtra("name");

        // The toolbar's back arrow gives haptic feedback, then goes through the overridden finish
        // so the exit animation plays.
        binding.toolbar.setNavigationOnClickListener(v -> {
            vibrate();
            finish();
        });
        recyclerView = binding.detailsList;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Fixed size means item changes do not resize the RecyclerView itself, which skips a
        // layout pass on each notify call.
        recyclerView.setHasFixedSize(true);
        listAdapter = new BatchOperationAdapter(playList);
        // Called each time the selection changes. A count above zero shows it in the count label,
        // for example "已选择 3 首歌曲" for three songs, and reveals the batch buttons. A count of zero
        // restores the total song count, hides the batch buttons and turns batch mode off. The
        // work is posted with runOnUiThread so the views are touched on the UI thread.
        listAdapter.setOnSelectionChangeListener(selectedCount -> {
            runOnUiThread(() -> {
                if (selectedCount > 0) {
                    // 显示已选择数量
                    binding.detailsNull.setText("已选择 " + selectedCount + " 首歌曲");
                    showBatchModeButtons();
                } else {
                    // 恢复原始标题
                    binding.detailsNull.setText(playList.size() + " 首歌曲");
                    showNormalModeButtons();
                    listAdapter.setBatchMode(false);
                }
            });
        });
        // Calls selectAll on the adapter; the selection listener above then updates the count
        // label and the buttons.
        binding.quanxuan.setOnClickListener(v -> {
            vibrate();
            listAdapter.selectAll();
        });

        binding.psc.setOnClickListener(v -> {
            vibrate();
            // An empty selection stops the action here with a toast, so neither the batch dialogs
            // nor the save code ever runs with nothing selected.
            if (listAdapter.getSelectedItems().isEmpty()) {
                Toast.makeText(this, "请先选择歌曲", Toast.LENGTH_SHORT).show();
                return;
            }
            // 显示批量收藏选项
            showBatchCollectionOptions();
        });

        binding.delete.setOnClickListener(v -> {
            vibrate();
            // Same empty-selection guard as the other batch button, checked before any
            // confirmation dialog is shown.
            if (listAdapter.getSelectedItems().isEmpty()) {
                Toast.makeText(this, "请先选择歌曲", Toast.LENGTH_SHORT).show();
                return;
            }
            batchDelete();
        });
        // 初始化 ItemTouchHelper 用于拖动排序
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback =
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                    // The callback allows drags up and down only. Its swipe flags are 0, so
                    // ItemTouchHelper starts no swipe gesture on its own.
                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView,
                                          @NonNull RecyclerView.ViewHolder viewHolder,
                                          @NonNull RecyclerView.ViewHolder target) {
                        // Positions are read from the holders at the moment of the move. The
                        // adapter's onItemMove does the reordering, and returning true tells
                        // ItemTouchHelper the move was applied so the drag keeps following the
                        // finger.
                        int fromPosition = viewHolder.getAdapterPosition();
                        int toPosition = target.getAdapterPosition();
                        listAdapter.onItemMove(fromPosition, toPosition);
                        return true;
                    }

                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                        // Removal is handed to the adapter, which reports it back through the
                        // OnItemMoveListener set below.
                        int position = viewHolder.getAdapterPosition();
                        listAdapter.onItemDismiss(position);
                    }

                    // Long press does not start a drag. Drags begin only when the adapter calls
                    // the drag listener, which passes the holder to startDrag.
                    @Override
                    public boolean isLongPressDragEnabled() {
                        // 关闭默认的长按拖动，使用自定义的拖拽句柄
                        return false;
                    }
                };

        itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // 设置拖拽监听器
        listAdapter.setOnStartDragListener(viewHolder -> {
            // The adapter passes the touched row's holder, and ItemTouchHelper then drives the
            // drag through the callback above.
            itemTouchHelper.startDrag(viewHolder);
        });

        // 设置顺序变化监听
        listAdapter.setOnItemMoveListener(new BatchOperationAdapter.OnItemMoveListener() {
            // Rewrites the whole playlist file in its current order each time the adapter reports
            // a move.
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                // 拖动排序完成，保存新顺序
                savePlaylistOrder();
            }

            // Removes the song at the reported index from playList, updates the count label,
            // rewrites the file from the remaining songs and names the removed song in a toast.
            @Override
            public void onItemDismiss(int position) {
                // 移除条目
                Song removedSong = playList.get(position);
                // The song is read before removal so its name is still available for the toast at
                // the end.
                playList.remove(position);
                listAdapter.notifyItemRemoved(position);

                // 更新标题栏歌曲数量
                binding.detailsNull.setText(playList.size() + " 首歌曲");

                // 保存删除后的状态
                JSONArray jsonArray = new JSONArray();
                // The seven keys written here must match the ones LoadingData reads with
                // getString, because a missing key makes that whole load fail.
                for (Song s : playList) {
                    JSONObject songJson = new JSONObject();
                    try {
                        songJson.put("rid", s.getRid());
                        songJson.put("name", s.getName());
                        songJson.put("artist", s.getArtist());
                        songJson.put("pic", s.getPic());
                        songJson.put("lrc", s.getLrc());
                        songJson.put("url", s.getUrl());
                        songJson.put("from", s.getFrom());
                    } catch (Exception e) {
                        // A failure on one song is only logged; the object, with whatever keys
                        // were already put, is still added to the array.
                        e.printStackTrace();
                    }
                    jsonArray.put(songJson);
                }
                storageData.save(jsonArray.toString(), "SongList", name + ".json");

                Toast.makeText(SongList_Details.this, "已删除：" + removedSong.getName(), Toast.LENGTH_SHORT).show();
            }
        });
        // Starts playback from the tapped song. With the "Mistouch" setting at "on", which is also
        // the default when the key is absent, a confirmation dialog comes first; any other value
        // plays at once. If Config.json cannot be loaded or parsed as a JSON object, the exception
        // is caught and the tap neither asks nor plays.
        listAdapter.setOnItemClickListener((song, position) -> {
            //播放音乐
            runOnUiThread(() -> {
                try {
                    String configText = storageData.load("Config", "Config.json");
                    JSONObject config = new JSONObject(configText);
                    String mistouch = config.optString("Mistouch", "on");
                    if (mistouch.equals("on")) {
                        new MaterialAlertDialogBuilder(this)
                                .setTitle("播放歌单")
                                .setMessage("确定要将播放列表替换为" + name + "吗？")
                                .setPositiveButton("确定", (dialog, which) -> {
                                    playSong(song);
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    } else {
                        playSong(song);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            });
            // Vibrates right after the dialog or playback work is posted, so feedback does not
            // wait for the dialog.
            vibrate();
        });
        // Only gives haptic feedback and returns true to report the long click as handled.
        listAdapter.setOnItemLongClickListener((song, position) -> {
            vibrate();
            return true;
        });
        // Opens the per-song menu. Each position in the items array maps to the switch case with
        // the same index, so the array and the cases must be reordered together.
        listAdapter.setOnMoreClickListener((song, position, view) -> {
            vibrate();
            runOnUiThread(() -> {
                // 显示歌单选项对话框
                String[] items = {"添加到收藏", "添加到歌单", "下一首播放", "删除此音乐"};
                new MaterialAlertDialogBuilder(this)
                        .setTitle("请选择操作")
                        .setItems(items, (dialog, which) -> {
                            switch (which) {
                                case 0:
                                    addToCollection(song);
                                    break;
                                case 1:
                                    addToPlaylist(song);
                                    break;
                                case 2:
                                    insertNextSongToPlayList(song);
                                    break;
                                case 3:
                                    // The adapter position captured when the menu opened is passed
                                    // on, and the delete dialog removes the song at that index.
                                    showDeleteConfirmDialog(song, position);
                                    break;
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            });
        });
        recyclerView.setAdapter(listAdapter);
        // If the file is missing or not a JSON array, LoadingData catches the parse error and the
        // list stays empty with the count label unchanged.
        String playlist = storageData.load("SongList", name + ".json"); //获取本地存储里面的歌单
        LoadingData(playlist);
        binding.detailsTitle.setText(name);
        // This button always asks for confirmation before playAll, unlike a song tap, which
        // follows the Mistouch setting.
        binding.bf.setOnClickListener(v -> {
            vibrate();
            runOnUiThread(() -> {
                new MaterialAlertDialogBuilder(this)
                        .setTitle("播放歌单")
                        .setMessage("确定要将播放列表替换为" + name + "吗？")
                        .setPositiveButton("确定", (dialog, which) -> {
                            playAll();
                        })
                        .setNegativeButton("取消", null)
                        .show();
            });
        });
        // Same exit path as the toolbar arrow: vibrate, then the overridden finish with its
        // animation.
        binding.tuichu.setOnClickListener(v -> {
            vibrate();
            finish();
        });
    }
    /**
     * Used when the selection count drops to zero: hides the three batch buttons and swaps the
     * batch divider for the normal one.
     */
    private void showNormalModeButtons() {
        binding.psc.setVisibility(View.GONE);
        binding.quanxuan.setVisibility(View.GONE);
        binding.delete.setVisibility(View.GONE);
        binding.dividerBatch.setVisibility(View.GONE);
        binding.dividerNormal.setVisibility(View.VISIBLE);
    }
    /**
     * Mirror of showNormalModeButtons. The two methods must keep the divider swap opposite to each
     * other so only one divider shows at a time.
     */
    private void showBatchModeButtons() {
        binding.psc.setVisibility(View.VISIBLE);
        binding.quanxuan.setVisibility(View.VISIBLE);
        binding.delete.setVisibility(View.VISIBLE);

        // 显示分割线
        binding.dividerBatch.setVisibility(View.VISIBLE);
        binding.dividerNormal.setVisibility(View.GONE);
    }
    /**
     * Makes the stored playlist the play queue and the given song the current one, then tells the
     * rest of the app to reload and play, and opens the player screen.
     */
    private void playSong(Song song) {
        // The queue text is taken from the saved file as it is, not rebuilt from playList.
        String playlist = storageData.load("SongList", name + ".json"); //获取本地存储里面的歌单
        cachedata.save(playlist, SongList_Details.this, "Collection.json");
        try {
            JSONObject songJson = new JSONObject();
            songJson.put("rid", song.getRid());
            songJson.put("name", song.getName());
            songJson.put("artist", song.getArtist());
            songJson.put("pic", song.getPic());
            songJson.put("lrc", song.getLrc());
            songJson.put("url", song.getUrl());
            songJson.put("from", song.getFrom());
            String jsonString = songJson.toString();
            // nowPlaying.json and a progress of "0" are written before the broadcasts below, so a
            // receiver that reads these files on the broadcast finds the new song starting from
            // the beginning.
            cachedata.save(jsonString, SongList_Details.this, "nowPlaying.json");
            cachedata.save("0", SongList_Details.this, "playbackProgress.json");
            // The fetch runs on its own thread so the UI thread does not wait for it. The
            // broadcasts below are sent without waiting for this thread, so receivers can run
            // before it finishes.
            new Thread(() -> {
                try {
                    LrcGet lrcGet = new LrcGet();
                    String from = song.getFrom();
                    // The song's "from" value selects the fetch: "wy" calls wy on both helpers,
                    // "kg" calls lrcGet.kg and plGet.kw, "tx" calls lrcGet.tx only, and any other
                    // value, null included, calls kuwo and kw. Writing the literal first keeps a
                    // null "from" from throwing.
                    if ("wy".equals(from)) {
                        lrcGet.wy(SongList_Details.this);
                        plGet.wy(SongList_Details.this);
                    } else if ("kg".equals(from)) {
                        lrcGet.kg(SongList_Details.this);
                        plGet.kw(SongList_Details.this);
                    } else if ("tx".equals(from)) {
                        lrcGet.tx(SongList_Details.this);
                    } else {
                        lrcGet.kuwo(SongList_Details.this);
                        plGet.kw(SongList_Details.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            // setPackage limits each broadcast to receivers in this app. The three intents are
            // sent in a fixed order: reload the queue, play the new song, update the song info.
            Intent reloadIntent = new Intent("RELOAD_PLAYLIST");
            reloadIntent.setPackage(getPackageName());
            sendBroadcast(reloadIntent);
            Intent playIntent = new Intent("PLAY_NEW_SONG");
            playIntent.setPackage(getPackageName());
            sendBroadcast(playIntent);
            Intent updateIntent = new Intent("SONG_INFO_UPDATED");
            updateIntent.setPackage(getPackageName());
            sendBroadcast(updateIntent);
            Intent intent = new Intent(SongList_Details.this, SongPlay.class);
            startActivity(intent);
            // Replaces the default activity transition with the slide animations for the player
            // screen.
            overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when building the song JSON throws. The three cache files may already have
            // been written before the failure at that point.
            Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Same sequence as playSong, but starting from the first entry of playList. In this version
     * the "kg" branch fetches lyrics only.
     */
    private void playAll() {
        String playlist = storageData.load("SongList", name + ".json"); //获取本地存储里面的歌单
        // Checked before anything is written, so an empty playlist leaves all three cache files
        // untouched.
        if (playList.isEmpty()) {
            Toast.makeText(this, "歌单为空", Toast.LENGTH_SHORT).show();
            return;
        }
        cachedata.save(playlist, SongList_Details.this, "Collection.json");
        // Index 0 is the top of the list as currently shown, including any order saved by
        // dragging.
        Song firstSong = playList.get(0);
        try {
            JSONObject songJson = new JSONObject();
            songJson.put("rid", firstSong.getRid());
            songJson.put("name", firstSong.getName());
            songJson.put("artist", firstSong.getArtist());
            songJson.put("pic", firstSong.getPic());
            songJson.put("lrc", firstSong.getLrc());
            songJson.put("url", firstSong.getUrl());
            songJson.put("from", firstSong.getFrom());
            String jsonString = songJson.toString();
            cachedata.save(jsonString, SongList_Details.this, "nowPlaying.json");
            cachedata.save("0", SongList_Details.this, "playbackProgress.json");
            new Thread(() -> {
                try {
                    LrcGet lrcGet = new LrcGet();
                    String from = firstSong.getFrom();
                    if ("wy".equals(from)) {
                        lrcGet.wy(SongList_Details.this);
                        plGet.wy(SongList_Details.this);
                    } else if ("kg".equals(from)) {
                        lrcGet.kg(SongList_Details.this);
                    } else if ("tx".equals(from)) {
                        lrcGet.tx(SongList_Details.this);
                    } else {
                        lrcGet.kuwo(SongList_Details.this);
                        plGet.kw(SongList_Details.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            Intent reloadIntent = new Intent("RELOAD_PLAYLIST");
            reloadIntent.setPackage(getPackageName());
            sendBroadcast(reloadIntent);
            Intent playIntent = new Intent("PLAY_NEW_SONG");
            playIntent.setPackage(getPackageName());
            sendBroadcast(playIntent);
            Intent updateIntent = new Intent("SONG_INFO_UPDATED");
            updateIntent.setPackage(getPackageName());
            sendBroadcast(updateIntent);
            Intent intent = new Intent(SongList_Details.this, SongPlay.class);
            startActivity(intent);
            overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Asks before deleting one song, then removes it by the position captured when the menu was
     * opened, updates the count and rewrites the file from what remains.
     */
    private void showDeleteConfirmDialog(Song song, int position) {
        new MaterialAlertDialogBuilder(this)
                .setIcon(R.drawable.logo)
                .setTitle("MeloYou")
                .setMessage("确定删除" + song.getName() + "吗？")
                .setPositiveButton("删除", (dialog, which) -> {
                    playList.remove(position);
                    // Only the removed row is notified, so the other rows keep their views without
                    // a full rebind.
                    listAdapter.notifyItemRemoved(position);
                    binding.detailsNull.setText(playList.size() + " 首歌曲");
                    JSONArray jsonArray = new JSONArray();
                    for (Song s : playList) {
                        JSONObject songJson = new JSONObject();
                        try {
                            songJson.put("rid", s.getRid());
                            songJson.put("name", s.getName());
                            songJson.put("artist", s.getArtist());
                            songJson.put("pic", s.getPic());
                            songJson.put("lrc", s.getLrc());
                            songJson.put("url", s.getUrl());
                            songJson.put("from", s.getFrom());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        jsonArray.put(songJson);
                    }
                    // Writes the whole remaining list back, so the file on disk matches playList
                    // after the removal.
                    storageData.save(jsonArray.toString(), "SongList", name + ".json");
                    Toast.makeText(this, "已删除：" + song.getName(), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }
    /**
     * Serializes playList in its current order and overwrites the playlist file with it.
     */
    private void savePlaylistOrder() {
        try {
            // The whole loop is inside one try, so a failure on any song skips the save entirely,
            // unlike the delete paths, which catch per song and still save.
            JSONArray jsonArray = new JSONArray();
            for (Song song : playList) {
                JSONObject songJson = new JSONObject();
                songJson.put("rid", song.getRid());
                songJson.put("name", song.getName());
                songJson.put("artist", song.getArtist());
                songJson.put("pic", song.getPic());
                songJson.put("lrc", song.getLrc());
                songJson.put("url", song.getUrl());
                songJson.put("from", song.getFrom());
                jsonArray.put(songJson);
            }
            storageData.save(jsonArray.toString(), "SongList", name + ".json");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Index 0 adds the selection to the favourites file directly; index 1 first asks which
     * playlist to use.
     */
    private void showBatchCollectionOptions() {
        // 显示批量收藏选项对话框
        String[] items = {"批量添加到收藏", "批量添加到歌单"};
        new MaterialAlertDialogBuilder(this)
                .setTitle("批量操作")
                .setItems(items, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            batchAddToCollection();
                            break;
                        case 1:
                            showPlaylistSelection();
                            break;
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 批量添加到收藏
     */
    private void batchAddToCollection() {
        // Adds the selected songs to "我的收藏.json", placing new ones ahead of the existing entries,
        // then clears the selection.
        Set<String> selectedRids = listAdapter.getSelectedItems();

        try {
            int successCount = 0;

            // 读取现有收藏
            String existingJson = storageData.load("SongList", "我的收藏.json");
            JSONArray oldPlaylistArray;

            // Missing or empty text starts from an empty array.
            if (existingJson == null || existingJson.isEmpty()) {
                oldPlaylistArray = new JSONArray();
            } else {
                // 检查 JSON 格式
                if (!existingJson.trim().startsWith("[")) {
                    // Text that does not start with "[" is treated as an empty list, so the save
                    // below replaces that content with only the newly added songs.
                    oldPlaylistArray = new JSONArray();
                } else {
                    oldPlaylistArray = new JSONArray(existingJson);
                }
            }

            // 创建新的 JSONArray，将选中的歌曲放在第一个位置
            JSONArray newPlaylistArray = new JSONArray();

            // 先添加选中的歌曲到收藏
            for (Song song : playList) {
                // The loop walks playList rather than the selected set, so added songs keep this
                // playlist's order. Example: the file holds [A, B], and A and C are selected with
                // playList order [A, C]; A already exists and is skipped, C is added, and the
                // result is [C, A, B] with a count of 1.
                if (selectedRids.contains(song.getRid())) {
                    // 检查是否已存在
                    boolean songExists = false;
                    for (int i = 0; i < oldPlaylistArray.length(); i++) {
                        JSONObject existingSong = oldPlaylistArray.getJSONObject(i);
                        // An existing entry without a "rid" key makes getString throw. The outer
                        // catch then shows the failure toast, and nothing is saved.
                        if (existingSong.getString("rid").equals(song.getRid())) {
                            songExists = true;
                            break;
                        }
                    }

                    if (!songExists) {
                        try {
                            JSONObject songObj = new JSONObject();
                            songObj.put("rid", song.getRid());
                            songObj.put("name", song.getName());
                            songObj.put("artist", song.getArtist());
                            songObj.put("pic", song.getPic());
                            songObj.put("lrc", song.getLrc());
                            songObj.put("url", song.getUrl());
                            songObj.put("from", song.getFrom());

                            newPlaylistArray.put(songObj);
                            successCount++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // 再添加原有收藏
            for (int i = 0; i < oldPlaylistArray.length(); i++) {
                // The old entries follow the new ones unchanged, so the favourites file keeps its
                // newest-first order.
                newPlaylistArray.put(oldPlaylistArray.getJSONObject(i));
            }

            // 保存到文件
            String updatedJson = newPlaylistArray.toString();
            // save reports success as a boolean; the toast shows how many songs were actually new,
            // not how many were selected.
            if (storageData.save(updatedJson, "SongList", "我的收藏.json")) {
                Toast.makeText(this, "成功添加 " + successCount + " 首歌曲到收藏", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show();
        }

        // Runs after success, after a failed save and after an exception alike, so the selection
        // is always cleared when this method ends.
        listAdapter.clearSelection();
    }

    /**
     * 批量删除
     */
    private void batchDelete() {
        // Asks before deleting every song whose rid is in the selection, then rewrites the file.
        // The dialog message and the toast both use the size of the selection.
        Set<String> selectedRids = listAdapter.getSelectedItems();

        new MaterialAlertDialogBuilder(this)
                .setIcon(R.drawable.logo)
                .setTitle("MeloYou")
                .setMessage("确定要删除选中的 " + selectedRids.size() + " 首歌曲吗？")
                .setPositiveButton("删除", (dialog, which) -> {
                    // 过滤掉选中的项
                    List<Song> songsToRemove = new ArrayList<>();
                    // Matching is by rid, so each song in playList whose rid was selected is
                    // removed, and more than one entry with the same rid would all go. They are
                    // collected first and removed afterwards, because removing while iterating the
                    // same list would throw.
                    for (Song song : playList) {
                        if (selectedRids.contains(song.getRid())) {
                            songsToRemove.add(song);
                        }
                    }
                    playList.removeAll(songsToRemove);
                    // A full refresh is used because the removed rows need not be next to each
                    // other, so single-item notifications would not fit.
                    listAdapter.notifyDataSetChanged();
                    binding.detailsNull.setText(playList.size() + " 首歌曲");
                    JSONArray jsonArray = new JSONArray();
                    for (Song song : playList) {
                        JSONObject songJson = new JSONObject();
                        try {
                            songJson.put("rid", song.getRid());
                            songJson.put("name", song.getName());
                            songJson.put("artist", song.getArtist());
                            songJson.put("pic", song.getPic());
                            songJson.put("lrc", song.getLrc());
                            songJson.put("url", song.getUrl());
                            songJson.put("from", song.getFrom());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        jsonArray.put(songJson);
                    }
                    storageData.save(jsonArray.toString(), "SongList", name + ".json");

                    Toast.makeText(this, "已删除 " + selectedRids.size() + " 首歌曲", Toast.LENGTH_SHORT).show();
                    // Clearing the selection happens only after a confirmed delete. Cancelling
                    // keeps the selection and the batch buttons.
                    listAdapter.clearSelection();
                })
                .setNegativeButton("取消", null)
                .show();
    }


    /**
     * 显示歌单选择对话框
     */
    private void showPlaylistSelection() {
        // 从文件系统读取歌单列表
        File songListDir = new File("/storage/emulated/0/MeloYou/SongList/");
        // Lists playlist names from the fixed SongList directory for the batch add. The filter
        // leaves out the favourites and 下载管理.json files, and the playlist open on this screen is
        // not left out.
        List<String> playlistNames = new ArrayList<>();

        if (songListDir.exists() && songListDir.isDirectory()) {
            // listFiles returns names in no guaranteed order, so the dialog's order can differ
            // between runs.
            File[] files = songListDir.listFiles((dir, name) ->
                    name.endsWith(".json") &&
                            !name.equals("我的收藏.json") &&
                            !name.equals("下载管理.json"));

            // listFiles returns null when the directory cannot be read, which is the same outcome
            // as having no playlists.
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    if (fileName.endsWith(".json")) {
                        // Removes the five characters of ".json", so "Road.json" becomes "Road".
                        fileName = fileName.substring(0, fileName.length() - 5);
                        playlistNames.add(fileName);
                    }
                }
            }
        }

        // With no other playlist files, the user is told to create one and no dialog opens.
        if (playlistNames.isEmpty()) {
            Toast.makeText(this, "暂无可用歌单，请先创建歌单", Toast.LENGTH_SHORT).show();
            return;
        }

        String[] playlistArray = playlistNames.toArray(new String[0]);
        new MaterialAlertDialogBuilder(this)
                .setTitle("选择歌单")
                .setItems(playlistArray, (dialog, which) -> {
                    // The tapped index maps straight back into the same array that filled the
                    // dialog.
                    String selectedPlaylist = playlistArray[which];
                    batchAddToPlaylist(selectedPlaylist);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 批量添加到指定歌单
     */
    private void batchAddToPlaylist(String playlistName) {
        // Appends the selected songs to the end of the chosen playlist, skipping rids already
        // there, then clears the selection.
        Set<String> selectedRids = listAdapter.getSelectedItems();

        try {
            int successCount = 0;

            // 读取现有歌单
            String existingJson = storageData.load("SongList", playlistName + ".json");
            JSONArray playlistArray;

            if (existingJson == null || existingJson.trim().isEmpty()) {
                playlistArray = new JSONArray();
            } else {
                // Text that is not a JSON array makes this constructor throw, so the catch shows
                // the failure toast and the file is left as it was.
                playlistArray = new JSONArray(existingJson);
            }

            // 添加选中的歌曲
            for (Song song : playList) {
                // Songs are taken in playList order. Example: the target holds [X], and A and X
                // are selected; X is skipped and A is appended, giving [X, A] with a count of 1.
                if (selectedRids.contains(song.getRid())) {
                    // 检查是否已存在
                    boolean songExists = false;
                    for (int i = 0; i < playlistArray.length(); i++) {
                        JSONObject existingSong = playlistArray.getJSONObject(i);
                        if (existingSong.getString("rid").equals(song.getRid())) {
                            songExists = true;
                            break;
                        }
                    }

                    if (!songExists) {
                        try {
                            JSONObject songObj = new JSONObject();
                            songObj.put("rid", song.getRid());
                            songObj.put("name", song.getName());
                            songObj.put("artist", song.getArtist());
                            songObj.put("pic", song.getPic());
                            songObj.put("lrc", song.getLrc());
                            songObj.put("url", song.getUrl());
                            songObj.put("from", song.getFrom());

                            // Added to the end of the array, unlike the favourites paths, which
                            // prepend.
                            playlistArray.put(songObj);
                            successCount++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // 保存到文件
            String updatedJson = playlistArray.toString();
            if (storageData.save(updatedJson, "SongList", playlistName + ".json")) {
                Toast.makeText(this, "成功添加 " + successCount + " 首歌曲到歌单: " + playlistName, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show();
        }

        // Cleared in every outcome, as in batchAddToCollection.
        listAdapter.clearSelection();
    }

    /**
     * Parses the JSON text into Song objects and replaces the contents of playList with them. If
     * any entry fails to parse, the whole load is abandoned and playList keeps its previous
     * contents.
     */
    public void LoadingData(String json) {
        try {
            JSONArray jsonarray = new JSONArray(json);
            List<Song> songs = new ArrayList<>();
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                // getString throws when any of the seven keys is missing, so the song field order
                // here must match the Song constructor.
                Song song = new Song(
                        jsonobject.getString("rid"),
                        jsonobject.getString("name"),
                        jsonobject.getString("artist"),
                        jsonobject.getString("pic"),
                        jsonobject.getString("lrc"),
                        jsonobject.getString("url"),
                        jsonobject.getString("from")
                );
                songs.add(song);
            }
            // The list is swapped and the adapter notified together on the UI thread. When called
            // on the UI thread, as from onCreate, runOnUiThread runs this at once.
            runOnUiThread(() -> {
                // Cleared and refilled in place, because the adapter holds this same list object.
                playList.clear();
                playList.addAll(songs);
                listAdapter.notifyDataSetChanged();
                binding.detailsNull.setText(playList.size() + " 首歌曲");
            });
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Every exit path goes through this method, so the slide-down animation plays whichever button
     * closed the screen.
     */
    @Override
    public void finish() {
        super.finish();//结束当前活动
        //设置结束活动的动画
        overridePendingTransition(R.drawable.slide_in_top, R.drawable.slide_out_bottom);
    }

    /**
     * Short haptic tick of 15 ms. On API 26 and above it uses an explicit amplitude of 100 out of
     * 255; older devices get a duration-only vibration.
     */
    private void vibrate() {
        // 获取Vibrator服务
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // 检查设备是否支持振动
        if (vibrator != null && vibrator.hasVibrator()) {
            // 振动持续时间（毫秒）
            int duration = 15;
            // 振动强度（1-255，数值越大振动越强）
            int amplitude = 100;

            // 针对Android 8.0及以上版本的新API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            } else {
                // 旧版本使用传统方法
                vibrator.vibrate(duration);
            }
        }
    }
    /**
     * Adds one song to the front of "我的收藏.json" unless its rid is already there. In that case a
     * toast is shown and nothing is written.
     */
    private void addToCollection(Song song) {
        try {
            // 读取现有收藏 - 加载为 JSONArray
            String existingJson = storageData.load("SongList", "我的收藏.json");
            JSONArray playlistArray;

            if (existingJson == null || existingJson.isEmpty()) {
                // 如果文件不存在或为空，创建新的 JSONArray
                playlistArray = new JSONArray();
            } else {
                // Unlike the batch path, text that is not a JSON array is not replaced; it throws,
                // and the catch shows the failure toast.
                playlistArray = new JSONArray(existingJson);
            }

            // 检查歌曲是否已存在
            boolean songExists = false;
            for (int i = 0; i < playlistArray.length(); i++) {
                JSONObject existingSong = playlistArray.getJSONObject(i);
                if (existingSong.getString("rid").equals(song.getRid())) {
                    songExists = true;
                    break;
                }
            }

            // return only leaves this method. The duplicate check compares rid alone, so a song
            // with the same rid but other fields still counts as present.
            if (songExists) {
                Toast.makeText(this, "歌曲已在收藏中", Toast.LENGTH_SHORT).show();
                return;
            }

            // 将新歌曲对象转换为 JSONObject
            JSONObject songObj = new JSONObject();
            songObj.put("rid", song.getRid());
            songObj.put("name", song.getName());
            songObj.put("artist", song.getArtist());
            songObj.put("pic", song.getPic());
            songObj.put("lrc", song.getLrc());
            songObj.put("url", song.getUrl());
            songObj.put("from", song.getFrom());

            // 创建新的 JSONArray，将新歌曲放在第一个位置
            JSONArray newPlaylistArray = new JSONArray();
            // The new song goes first. Example: the file holds [A, B], adding C gives [C, A, B].
            newPlaylistArray.put(songObj);

            // 复制原有元素到新数组
            for (int i = 0; i < playlistArray.length(); i++) {
                // get copies each stored value as it is, without rebuilding it from a Song.
                newPlaylistArray.put(playlistArray.get(i));
            }

            // 保存到文件
            String updatedJson = newPlaylistArray.toString();
            if (storageData.save(updatedJson, "SongList", "我的收藏.json")) {
                Toast.makeText(this, "已添加到收藏", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show();
        }
    }

    // 添加到歌单
    private void addToPlaylist(Song song) {
        // 从文件系统读取歌单列表
        File songListDir = new File("/storage/emulated/0/MeloYou/SongList/");
        // Builds the same filtered playlist name list as showPlaylistSelection, then adds the one
        // song to the front of the chosen playlist, unlike the batch add, which appends.
        List<String> playlistNames = new ArrayList<>();

        if (songListDir.exists() && songListDir.isDirectory()) {
            File[] files = songListDir.listFiles((dir, name) ->
                    name.endsWith(".json") &&
                            !name.equals("我的收藏.json") &&
                            !name.equals("下载管理.json"));

            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    if (fileName.endsWith(".json")) {
                        fileName = fileName.substring(0, fileName.length() - 5);
                        playlistNames.add(fileName);
                    }
                }
            }
        }

        if (playlistNames.isEmpty()) {
            Toast.makeText(this, "暂无可用歌单，请先创建歌单", Toast.LENGTH_SHORT).show();
            return;
        }

        // 显示歌单选择对话框
        String[] playlistArray = playlistNames.toArray(new String[0]);
        new MaterialAlertDialogBuilder(this)
                .setTitle("选择歌单")
                .setItems(playlistArray, (dialog, which) -> {
                    String selectedPlaylist = playlistArray[which];
                    try {
                        // 读取现有歌单
                        String existingJson = storageData.load("SongList", selectedPlaylist + ".json");
                        JSONArray playlistArrayJson;

                        // Missing or blank text starts from an empty array; non-array text throws
                        // and reaches the catch below.
                        if (existingJson == null || existingJson.trim().isEmpty()) {
                            playlistArrayJson = new JSONArray();
                        } else {
                            playlistArrayJson = new JSONArray(existingJson);
                        }

                        // 检查歌曲是否已存在
                        boolean songExists = false;
                        for (int i = 0; i < playlistArrayJson.length(); i++) {
                            JSONObject existingSong = playlistArrayJson.getJSONObject(i);
                            if (existingSong.getString("rid").equals(song.getRid())) {
                                songExists = true;
                                break;
                            }
                        }

                        if (songExists) {
                            Toast.makeText(this, "歌曲已在歌单中", Toast.LENGTH_SHORT).show();
                            // Returns from the dialog click handler only, after telling the user
                            // the song is already in that playlist.
                            return;
                        }

                        // 将新歌曲对象转换为 JSONObject
                        JSONObject songObj = new JSONObject();
                        songObj.put("rid", song.getRid());
                        songObj.put("name", song.getName());
                        songObj.put("artist", song.getArtist());
                        songObj.put("pic", song.getPic());
                        songObj.put("lrc", song.getLrc());
                        songObj.put("url", song.getUrl());
                        songObj.put("from", song.getFrom());

                        // 创建新的 JSONArray，将新歌曲放在第一个位置
                        JSONArray newArray = new JSONArray();
                        // Prepends the song. Example: the target holds [X, Y], and adding A gives
                        // [A, X, Y].
                        newArray.put(songObj);

                        // 复制原有元素到新数组
                        for (int i = 0; i < playlistArrayJson.length(); i++) {
                            newArray.put(playlistArrayJson.get(i));
                        }

                        // 保存到文件
                        String updatedJson = newArray.toString();
                        if (storageData.save(updatedJson, "SongList", selectedPlaylist + ".json")) {
                            Toast.makeText(this, "已添加到歌单: " + selectedPlaylist, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * On a background thread, puts the song into the cached play queue right after the song now
     * playing, moving it there if it is already in the queue, then saves the queue and asks for a
     * reload.
     */
    private void insertNextSongToPlayList(Song song) {
        new Thread(() -> {
            try {
                // 读取当前正在播放的歌曲
                String currentSongData = cachedata.load(this, "nowPlaying.json");

                // 读取播放列表
                String playlistData = cachedata.load(this, "Collection.json");
                JSONArray playlistArray;

                // A missing or blank queue counts as empty, so the song becomes the only entry.
                if (playlistData == null || playlistData.trim().isEmpty()) {
                    playlistArray = new JSONArray();
                } else {
                    playlistArray = new JSONArray(playlistData);
                }

                // 找到当前播放歌曲的位置
                int currentSongIndex = -1;
                // With no current song, or a current rid not found in the queue, currentSongIndex
                // stays -1 and the song is inserted at index 0.
                if (currentSongData != null && !currentSongData.isEmpty()) {
                    JSONObject currentSong = new JSONObject(currentSongData);
                    // optString gives "" when the current song has no rid, so no queue entry
                    // matches and the index stays -1.
                    String currentRid = currentSong.optString("rid", "");

                    for (int i = 0; i < playlistArray.length(); i++) {
                        JSONObject playlistSong = playlistArray.getJSONObject(i);
                        if (playlistSong.getString("rid").equals(currentRid)) {
                            currentSongIndex = i;
                            break;
                        }
                    }
                }

                // 检查歌曲是否已存在，如果存在则从列表中移除
                for (int i = 0; i < playlistArray.length(); i++) {
                    // At most one earlier copy of the song is removed.
                    JSONObject existingSong = playlistArray.getJSONObject(i);
                    if (existingSong.getString("rid").equals(song.getRid())) {
                        playlistArray.remove(i);
                        // When the removed copy sat at or before the current song, everything
                        // after it shifted left by one, so the index is moved with it. If the
                        // current song itself was removed at index 0, the index becomes -1 and the
                        // insert goes to 0.
                        if (i <= currentSongIndex) currentSongIndex--;
                        break;
                    }
                }

                // 将新歌曲对象转换为 JSONObject
                JSONObject songObj = new JSONObject();
                songObj.put("rid", song.getRid());
                songObj.put("name", song.getName());
                songObj.put("artist", song.getArtist());
                songObj.put("pic", song.getPic());
                songObj.put("lrc", song.getLrc());
                songObj.put("url", song.getUrl());
                songObj.put("from", song.getFrom());

                // 计算插入位置（当前歌曲的下一个位置）
                int insertPosition = (currentSongIndex >= 0 && currentSongIndex < playlistArray.length()) ?
                        currentSongIndex + 1 : 0;

                // 创建新的 JSONArray
                JSONArray newArray = new JSONArray();

                // 插入歌曲到指定位置
                // 1. 先复制前面的元素
                for (int i = 0; i < insertPosition; i++) {
                    // The new array is built as the prefix up to the insert position, then the
                    // song, then the rest. The position is currentSongIndex + 1 when that index is
                    // inside the array, otherwise 0. Example: queue [A, B, C, D] with B playing
                    // and D inserted; D is removed from index 3, the index stays 1, the insert
                    // goes to 2, giving [A, B, D, C]. With C playing and A inserted, A is removed
                    // from 0, the index drops to 1, giving [B, C, A, D].
                    newArray.put(playlistArray.get(i));
                }

                // 2. 添加新歌曲
                newArray.put(songObj);

                // 3. 复制后面的元素
                for (int i = insertPosition; i < playlistArray.length(); i++) {
                    // Copies the remaining entries after the inserted song, so nothing from the
                    // queue is lost.
                    newArray.put(playlistArray.get(i));
                }

                // 保存到文件
                String updatedJson = newArray.toString();
                // Only RELOAD_PLAYLIST is sent, not PLAY_NEW_SONG, so the current song keeps
                // playing while the queue is reloaded.
                if (cachedata.save(updatedJson, this, "Collection.json")) {
                    // The toast and broadcast are posted to the UI thread because this code runs
                    // on the worker thread.
                    runOnUiThread(() -> {
                        // 发送重新加载播放列表的广播
                        Intent reloadIntent = new Intent("RELOAD_PLAYLIST");
                        reloadIntent.setPackage(getPackageName());
                        sendBroadcast(reloadIntent);

                        Toast.makeText(this, "已设置为下一首播放", Toast.LENGTH_SHORT).show();
                    });
                } else {
                    runOnUiThread(() -> Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show());
                }

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
}
