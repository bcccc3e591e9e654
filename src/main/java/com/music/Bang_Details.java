/*
 * Shows a ranked song list, cached in Bang_Details.json, in a RecyclerView screen and lets the
 * user play, reorder, queue and file its songs. onCreate wires the BatchOperationAdapter callbacks
 * and the buttons, then fills playList through LoadingData. playList is the one in-memory order
 * that the adapter displays, savePlaylistOrder writes back and every add or play action reads.
 * Playing goes through playSong, which writes nowPlaying.json, appends to the Collection.json
 * queue through addlist, starts source-specific loading on a background thread, sends
 * package-scoped broadcasts and opens SongPlay. Single and batch additions merge songs by rid into
 * JSON arrays that ExternalCacheData keeps under SongList, and they skip any rid already present.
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
import com.music.databinding.LayoutBangDetailsBinding;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity whose fields are shared by the many listeners set up in onCreate. Every listener is
 * registered before the first LoadingData call, so the adapter already has its callbacks when rows
 * first appear.
 */
public class Bang_Details extends AppCompatActivity {

    private LayoutBangDetailsBinding binding;
    // 初始化内置缓存和外部存储
    CacheData cachedata = new CacheData();
    /**
     * Stays null until onCreate assigns it. The click handlers and all add methods read it, so
     * none of them may run before that assignment.
     */
    ExternalCacheData storageData;
    RecyclerView recyclerView;
    /**
     * The adapter gets this exact list object. LoadingData clears and refills it in place instead
     * of reassigning it, so the adapter and this class always look at the same songs in the same
     * order.
     */
    List<Song> playList = new ArrayList<>();
    /**
     * Kept as a field so the adapter's start-drag listener can hand a ViewHolder to it.
     */
    private ItemTouchHelper itemTouchHelper;
    BatchOperationAdapter listAdapter;
    /**
     * A single shared instance, used from the background thread that playSong starts for each
     * play.
     */
    PLGet plGet = new PLGet();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = LayoutBangDetailsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // 允许窗口布局超出屏幕边界
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // 确保 storageData 在使用前被初始化
        storageData = new ExternalCacheData();
        // 设置标题栏返回按钮点击事件
        binding.toolbar.setNavigationOnClickListener(v -> {
            vibrate();
            finish();
        });

        recyclerView = binding.detailsList;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        // 初始化适配器
        listAdapter = new BatchOperationAdapter(playList);

        // 设置批量选择模式监听
        listAdapter.setOnSelectionChangeListener(selectedCount -> {
            // The listener is wrapped in runOnUiThread because it changes views. If the callback
            // already runs on the main thread, runOnUiThread runs it at once.
            runOnUiThread(() -> {
                if (selectedCount > 0) {
                    binding.detailsNull.setText("已选择 " + selectedCount + " 首歌曲");
                    // 显示批量操作按钮，隐藏普通按钮
                    showBatchModeButtons();
                } else {
                    // A count of zero puts the total back in the label, for example "12 首歌曲" for a
                    // 12-song list. It also swaps the buttons back and turns batch mode off, so
                    // clearing the last checked row leaves selection mode.
                    binding.detailsNull.setText(playList.size() + " 首歌曲");
                    // 显示普通按钮，隐藏批量操作按钮
                    showNormalModeButtons();
                    // 确保关闭批量模式
                    listAdapter.setBatchMode(false);
                }
            });
        });

        // 全选按钮
        binding.quanxuan.setOnClickListener(v -> {
            vibrate();
            listAdapter.selectAll();
        });

        // 批量收藏/添加歌单按钮
        binding.psc.setOnClickListener(v -> {
            vibrate();
            // Stops the batch dialog from opening with nothing selected, because every batch
            // action works only on the selected rids.
            if (listAdapter.getSelectedItems().isEmpty()) {
                Toast.makeText(this, "请先选择歌曲", Toast.LENGTH_SHORT).show();
                return;
            }
            showBatchCollectionOptions();
        });

        // 设置拖拽排序
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Drag directions are UP and DOWN and swipe directions are 0, so only vertical
                // reordering happens. The move is applied in the adapter, and returning true tells
                // ItemTouchHelper to accept it.
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                listAdapter.onItemMove(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // Swipe directions are 0, so ItemTouchHelper starts no swipe gestures and user
                // swipes do not reach this method.
                int position = viewHolder.getAdapterPosition();
                listAdapter.onItemDismiss(position);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false; // 禁用默认的拖拽，使用手动控制
            }
        };

        itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        listAdapter.setOnStartDragListener(viewHolder -> {
            // Long-press dragging is off, so a drag starts only when the adapter calls this
            // listener with a holder.
            itemTouchHelper.startDrag(viewHolder);
        });

        // 拖拽移动时保存排序
        listAdapter.setOnItemMoveListener(new BatchOperationAdapter.OnItemMoveListener() {
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                // Rewrites all of Bang_Details.json from playList each time a move is reported.
                // The file therefore follows every step of a drag, not just where the drag ends.
                savePlaylistOrder();
            }

            @Override
            public void onItemDismiss(int position) {
                // 不实现
            }
        });

        // 点击事件
        listAdapter.setOnItemClickListener((song, position) -> {
            runOnUiThread(() -> {
                try {
                    // Mistouch defaults to "on", which asks for confirmation before playing. Any
                    // other value plays at once. A missing or unreadable Config.json loads as ""
                    // and counts as the default; text that is not JSON throws, and nothing plays.
                    String configText = storageData.load("Config", "Config.json");
                    JSONObject config = new JSONObject(configText.isEmpty() ? "{}" : configText);
                    String mistouch = config.optString("Mistouch", "on");

                    // Any value other than "on" skips the dialog. With the dialog, playSong runs
                    // only from the positive button, and cancel closes it without changing
                    // anything.
                    if (mistouch.equals("on")) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                        builder.setTitle("播放歌单")
                                .setMessage("确定要将播放列表替换为榜单吗？")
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
            vibrate();
        });

        // 长按事件
        listAdapter.setOnItemLongClickListener((song, position) -> {
            // Returning true consumes the long press, so it only vibrates and does not also count
            // as a click.
            vibrate();
            return true; // 返回 true 表示事件已处理
        });

        // 更多操作菜单点击事件
        listAdapter.setOnMoreClickListener((song, position, view) -> {
            vibrate();
            runOnUiThread(() -> {
                String[] items = {"添加到收藏", "添加到歌单", "下一首播放"};
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle("请选择操作")
                        .setItems(items, (dialog, which) -> {
                            // which is the index into items, so the case numbers must stay in step
                            // with the order of that array.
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
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            });
        });

        recyclerView.setAdapter(listAdapter);

        // The cached list is loaded on the main thread before onCreate returns. Text that
        // LoadingData cannot parse leaves playList empty and the count label unset.
        String playlist = cachedata.load(this, "Bang_Details.json");
        LoadingData(playlist);

        // 播放列表按钮 - 替换当前歌单
        binding.bf.setOnClickListener(v -> {
            vibrate();
            runOnUiThread(() -> {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle("播放歌单")
                        .setMessage("确定要将播放列表替换为榜单吗？")
                        .setPositiveButton("确定", (dialog, which) -> {
                            // Replaces the queue with this ranked list and starts its first song;
                            // see playFirstSong.
                            playFirstSong();
                        })
                        .setNegativeButton("取消", null)
                        .show();
            });
        });

        // Goes through the overridden finish, so leaving by this button uses the same slide
        // animation as the toolbar arrow.
        binding.tuichu.setOnClickListener(v -> {
            vibrate();
            finish();
        });
    }

    // 显示普通模式按钮（播放列表、退出）
    private void showNormalModeButtons() {
        // 隐藏批量操作按钮
        binding.psc.setVisibility(View.GONE);
        // The batch controls and the two dividers are the only views switched here. bf and tuichu
        // are not touched in either mode.
        binding.quanxuan.setVisibility(View.GONE);
        binding.dividerBatch.setVisibility(View.GONE);

        // 显示普通模式按钮
        binding.dividerNormal.setVisibility(View.VISIBLE);
    }

    // 显示批量模式按钮（收藏/添加歌单、全选）
    private void showBatchModeButtons() {
        // 显示批量操作按钮
        binding.psc.setVisibility(View.VISIBLE);
        // Mirror of showNormalModeButtons. The selection listener calls one or the other on each
        // change, so the two sets never show together.
        binding.quanxuan.setVisibility(View.VISIBLE);
        binding.dividerBatch.setVisibility(View.VISIBLE);

        // 隐藏普通模式按钮
        binding.dividerNormal.setVisibility(View.GONE);
    }

    // 保存歌单顺序
    private void savePlaylistOrder() {
        // Unlike the other writers in this class, this one keeps each song's url. LoadingData
        // reads all seven keys with getString, so a missing key would make the next load fail.
        try {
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
            // 保存不格式化的JSON
            cachedata.save(jsonArray.toString(), this, "Bang_Details.json");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 播放歌曲的通用方法
    private void playSong(Song song) {
        // Runs in a fixed order: write the now-playing entry, add the song to the queue, reset
        // progress, start background loading, broadcast, then open SongPlay. The files are written
        // before the broadcasts go out, but the background thread may still be running when they
        // are sent.
        try {
            String jsonString;
            JSONObject songJson = new JSONObject();
            songJson.put("rid", song.getRid());
            songJson.put("name", song.getName());
            songJson.put("artist", song.getArtist());
            songJson.put("pic", song.getPic());
            songJson.put("lrc", song.getLrc());
            // The stored url is empty, so the player's state never carries over a url from the
            // list entry.
            songJson.put("url", "");
            songJson.put("from", song.getFrom());
            jsonString = songJson.toString();

            // 保存不格式化的JSON
            cachedata.save(jsonString, this, "nowPlaying.json");
            addlist(song);
            // Progress is set to "0" so the new song starts from the beginning.
            cachedata.save("0", this, "playbackProgress.json");

            // 在后台线程按来源加载歌词等数据
            new Thread(() -> {
                try {
                    LrcGet lrcGet = new LrcGet();
                    // Source codes "wy", "kg" and "tx" each pick their own LrcGet call. Any other
                    // value, null included, takes the kuwo branch. PLGet is called only in the
                    // "wy" branch and the default branch.
                    String from = song.getFrom();
                    if ("wy".equals(from)) {
                        lrcGet.wy(this);
                        plGet.wy(this);
                    } else if ("kg".equals(from)) {
                        lrcGet.kg(this);
                    } else if ("tx".equals(from)) {
                        lrcGet.tx(this);
                    } else {
                        lrcGet.kuwo(this);
                        plGet.kw(this);
                    }
                } catch (Exception e) {
                    // An error here is only printed. The broadcasts and screen change have already
                    // gone ahead on the main thread.
                    e.printStackTrace();
                }
            }).start();

            // 发送广播更新播放列表
            Intent reloadIntent = new Intent("RELOAD_PLAYLIST");
            // setPackage limits delivery to receivers inside this app.
            reloadIntent.setPackage(getPackageName());
            sendBroadcast(reloadIntent);

            // 发送播放指令
            Intent playIntent = new Intent("PLAY_NEW_SONG");
            playIntent.setPackage(getPackageName());
            sendBroadcast(playIntent);
            // Third broadcast, sent right after the play request, with the same package
            // restriction.
            Intent updateIntent = new Intent("SONG_INFO_UPDATED");
            updateIntent.setPackage(getPackageName());
            sendBroadcast(updateIntent);
            // 跳转到播放界面
            Intent intent = new Intent(this, SongPlay.class);
            startActivity(intent);
            // Slides the player in from the bottom. finish uses the matching reverse animation
            // when this screen closes.
            overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);

        } catch (Exception e) {
            e.printStackTrace();
            // This toast appears only for exceptions thrown on the main thread before the jump,
            // such as a failing put or save. Errors on the background thread never show it.
            Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
        }
    }

    // 播放第一首歌的方法
    private void playFirstSong() {
        // Copies the cached file rather than serialising playList. savePlaylistOrder keeps the
        // file in the same order as the list after any drag.
        String list = cachedata.load(this, "Bang_Details.json");
        // With an empty list nothing is copied, so the current queue is left as it was.
        if (playList.isEmpty()) {
            Toast.makeText(this, "歌单为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // 保存不格式化的JSON
        cachedata.save(list, this, "Collection.json");

        // The queue now matches this list, so addlist inside playSong finds the first song's rid
        // and does not add it a second time.
        Song firstSong = playList.get(0);
        playSong(firstSong);
    }

    // 显示批量收藏选项对话框
    private void showBatchCollectionOptions() {
        // Item 0 goes to the collection file. Item 1 first asks which playlist to use.
        String[] items = {"批量添加到收藏", "批量添加到歌单"};
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("批量操作")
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

    // 批量添加到收藏
    private void batchAddToCollection() {
        // Selection is a set of rids. A song counts as selected when its rid is in the set, and
        // the loop below follows playList order.
        Set<String> selectedRids = listAdapter.getSelectedItems();
        try {
            int successCount = 0;
            String existingJson = storageData.load("SongList", "我的收藏.json");
            JSONArray oldPlaylistArray;
            if (existingJson == null || existingJson.isEmpty()) {
                oldPlaylistArray = new JSONArray();
            } else {
                // Stored text that is not a JSON array is treated as empty. That text is then
                // dropped when the new array is saved.
                if (!existingJson.trim().startsWith("[")) {
                    oldPlaylistArray = new JSONArray();
                } else {
                    oldPlaylistArray = new JSONArray(existingJson);
                }
            }
            // New songs go first, in playList order, and the older entries follow. Example: stored
            // [X,Y], selected A then B, gives [A,B,X,Y] with successCount 2. A selected song
            // already stored is skipped and not counted.
            JSONArray newPlaylistArray = new JSONArray();

            // 添加选中的新歌曲
            for (Song song : playList) {
                if (selectedRids.contains(song.getRid())) {
                    // 检查是否已经在收藏中
                    boolean songExists = false;
                    for (int i = 0; i < oldPlaylistArray.length(); i++) {
                        JSONObject existingSong = oldPlaylistArray.getJSONObject(i);
                        // getString throws if a stored entry has no rid. That exits to the outer
                        // catch before anything is written.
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
                            songObj.put("url", "");
                            songObj.put("from", song.getFrom());
                            newPlaylistArray.put(songObj);
                            successCount++;
                        } catch (Exception e) {
                            // This inner catch lets one song that fails to serialise be skipped
                            // while the rest are still added.
                            e.printStackTrace();
                        }
                    }
                }
            }

            // 添加原有的歌曲
            for (int i = 0; i < oldPlaylistArray.length(); i++) {
                newPlaylistArray.put(oldPlaylistArray.getJSONObject(i));
            }
            String updatedJson = newPlaylistArray.toString();

            // The toast shows only songs actually added. If every selected song was already
            // stored, it reports 0, but the file is still rewritten.
            if (storageData.save(updatedJson, "SongList", "我的收藏.json")) {
                Toast.makeText(this, "成功添加 " + successCount + " 首歌曲到收藏", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show();
        }

        // Placed outside the try, so the selection is cleared after success and after failure
        // alike.
        listAdapter.clearSelection();
    }

    // 显示歌单选择对话框（批量）
    private void showPlaylistSelection() {
        // 获取所有歌单
        File songListDir = new File("/storage/emulated/0/MeloYou/SongList/");
        List<String> playlistNames = new ArrayList<>();

        // The candidates are the .json files in the fixed SongList directory, minus the collection
        // file and one other reserved name. If the directory is missing, the list stays empty.
        if (songListDir.exists() && songListDir.isDirectory()) {
            File[] files = songListDir.listFiles((dir, name) ->
                    name.endsWith(".json") && !name.equals("我的收藏.json") && !name.equals("下载管理.json"));

            // listFiles returns null when the directory cannot be read, and that case is treated
            // like an empty directory.
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    if (fileName.endsWith(".json")) {
                        // 5 is the length of ".json", so "Road.json" shows as "Road". The
                        // extension is added back when the file is loaded.
                        fileName = fileName.substring(0, fileName.length() - 5);
                        playlistNames.add(fileName);
                    }
                }
            }
        }

        // With no user playlists, the dialog is not shown.
        if (playlistNames.isEmpty()) {
            Toast.makeText(this, "暂无可用歌单，请先创建歌单", Toast.LENGTH_SHORT).show();
            return;
        }

        // 将列表转换为数组以便使用
        String[] playlistArray = playlistNames.toArray(new String[0]);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("选择歌单")
                .setItems(playlistArray, (dialog, which) -> {
                    // which indexes the same array the dialog showed, so the chosen name is
                    // exactly the one displayed.
                    String selectedPlaylist = playlistArray[which];
                    batchAddToPlaylist(selectedPlaylist);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // 批量添加到指定歌单
    private void batchAddToPlaylist(String playlistName) {
        // Unlike batchAddToCollection, new songs are appended after the existing entries. Example:
        // stored [X], selected A and B, gives [X,A,B].
        Set<String> selectedRids = listAdapter.getSelectedItems();
        try {
            int successCount = 0;
            String existingJson = storageData.load("SongList", playlistName + ".json");
            JSONArray playlistArray;

            if (existingJson == null || existingJson.trim().isEmpty()) {
                playlistArray = new JSONArray();
            } else {
                // Here the stored text is parsed directly. Content that is not an array throws,
                // shows "添加失败" and leaves the file unchanged.
                playlistArray = new JSONArray(existingJson);
            }

            // 添加歌曲
            for (Song song : playList) {
                if (selectedRids.contains(song.getRid())) {
                    // 检查是否已经在歌单中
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
                            songObj.put("url", "");
                            songObj.put("from", song.getFrom());
                            playlistArray.put(songObj);
                            successCount++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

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

        // Cleared after success and after failure, the same as the collection batch.
        listAdapter.clearSelection();
    }

    /**
     * Each entry must have all seven keys as strings. One bad entry throws before the UI runnable
     * is posted, so playList, the views and the label keep their old state.
     */
    public void LoadingData(String json) {
        try {
            JSONArray jsonarray = new JSONArray(json);
            List<Song> songs = new ArrayList<>();
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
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
            // 确保在主线程更新UI
            runOnUiThread(() -> {
                // Refilling in place keeps the adapter's list reference valid before
                // notifyDataSetChanged redraws every row.
                playList.clear();
                playList.addAll(songs);
                listAdapter.notifyDataSetChanged();

                // An empty list shows the listNull view instead of the RecyclerView.
                if (playList.isEmpty()) {
                    binding.listNull.setVisibility(View.VISIBLE);
                    binding.detailsList.setVisibility(View.GONE);
                } else {
                    binding.listNull.setVisibility(View.GONE);
                    binding.detailsList.setVisibility(View.VISIBLE);
                }
                // The same total-count text that the selection listener puts back when the
                // selection drops to zero.
                binding.detailsNull.setText(playList.size() + " 首歌曲");
            });
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including the toolbar arrow and tuichu, so each exit plays the
        // reverse slide.
        overridePendingTransition(R.drawable.slide_in_top, R.drawable.slide_out_bottom);
    }

    /**
     * Short tap feedback used by nearly every button and row action. When the device has no
     * vibrator, it does nothing.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            int duration = 15; // 按钮点击震动时长，单位ms
            int amplitude = 100; // 震动强度（仅API 26+支持）

            // VibrationEffect is available from API 26, where the amplitude of 100 sits within the
            // 1 to 255 range. Older versions fall back to a plain 15 ms vibrate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            } else {
                vibrator.vibrate(duration);
            }
        }
    }

    /**
     * Puts one song at the front of the collection. Example: stored [X,Y] with A added gives
     * [A,X,Y]. A rid already present shows a toast and returns without writing.
     */
    private void addToCollection(Song song) {
        try {
            // 读取现有歌单
            String existingJson = storageData.load("SongList", "我的收藏.json");
            JSONArray playlistArray;
            if (existingJson == null || existingJson.isEmpty()) {
                playlistArray = new JSONArray();
            } else {
                // Stored text is parsed directly, with no check for "[". Text that is not an array
                // goes to the catch, shows "添加失败" and writes nothing.
                playlistArray = new JSONArray(existingJson);
            }

            // 检查歌曲是否已在歌单中
            boolean songExists = false;
            for (int i = 0; i < playlistArray.length(); i++) {
                JSONObject existingSong = playlistArray.getJSONObject(i);
                if (existingSong.getString("rid").equals(song.getRid())) {
                    songExists = true;
                    break;
                }
            }

            if (songExists) {
                Toast.makeText(this, "歌曲已在收藏中", Toast.LENGTH_SHORT).show();
                return;
            }

            // 将新歌曲添加到最前面
            JSONObject songObj = new JSONObject();
            songObj.put("rid", song.getRid());
            songObj.put("name", song.getName());
            songObj.put("artist", song.getArtist());
            songObj.put("pic", song.getPic());
            songObj.put("lrc", song.getLrc());
            songObj.put("url", "");
            songObj.put("from", song.getFrom());

            JSONArray newPlaylistArray = new JSONArray();
            newPlaylistArray.put(songObj); // 新歌曲放在最前面
            for (int i = 0; i < playlistArray.length(); i++) {
                newPlaylistArray.put(playlistArray.get(i)); // 原有歌曲按原顺序放在后面
            }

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

    /**
     * Uses the same directory listing as showPlaylistSelection. Reading, the duplicate check and
     * putting the song first all happen inside the dialog's click handler on the main thread.
     */
    private void addToPlaylist(Song song) {
        // 获取所有歌单
        File songListDir = new File("/storage/emulated/0/MeloYou/SongList/");
        List<String> playlistNames = new ArrayList<>();

        if (songListDir.exists() && songListDir.isDirectory()) {
            File[] files = songListDir.listFiles((dir, name) ->
                    name.endsWith(".json") && !name.equals("我的收藏.json") && !name.equals("下载管理.json"));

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

        // 将列表转换为数组以便使用
        String[] playlistArray = playlistNames.toArray(new String[0]);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("选择歌单")
                .setItems(playlistArray, (dialog, which) -> {
                    String selectedPlaylist = playlistArray[which];
                    try {
                        // 读取选定歌单
                        String existingJson = storageData.load("SongList", selectedPlaylist + ".json");
                        JSONArray playlistArrayJson;
                        if (existingJson == null || existingJson.trim().isEmpty()) {
                            playlistArrayJson = new JSONArray();
                        } else {
                            // Content that is not an array throws into the catch below, so the
                            // chosen playlist is left unchanged.
                            playlistArrayJson = new JSONArray(existingJson);
                        }

                        // 检查歌曲是否已在歌单中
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
                            // This return leaves only the click lambda; the dialog has already
                            // handled the tap.
                            return;
                        }

                        // 将新歌曲添加到最前面
                        JSONObject songObj = new JSONObject();
                        songObj.put("rid", song.getRid());
                        songObj.put("name", song.getName());
                        songObj.put("artist", song.getArtist());
                        songObj.put("pic", song.getPic());
                        songObj.put("lrc", song.getLrc());
                        songObj.put("url", "");
                        songObj.put("from", song.getFrom());

                        JSONArray newArray = new JSONArray();
                        newArray.put(songObj); // 新歌曲放在最前面
                        for (int i = 0; i < playlistArrayJson.length(); i++) {
                            newArray.put(playlistArrayJson.get(i)); // 原有歌曲按原顺序放在后面
                        }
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
     * Adds the song to the end of the playback queue only if its rid is not there yet. The reload
     * broadcast is sent only when something was added and the save reports success.
     */
    private void addlist(Song song) {
        try {
            // 先同步读取现有播放列表
            String existingJson = cachedata.load(this, "Collection.json");
            JSONArray playlistArray;
            if (existingJson == null || existingJson.isEmpty()) {
                playlistArray = new JSONArray();
            } else {
                // Text that is not an array is treated as an empty queue and is replaced by a
                // queue holding just this song.
                if (!existingJson.trim().startsWith("[")) {
                    playlistArray = new JSONArray();
                } else {
                    playlistArray = new JSONArray(existingJson);
                }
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

            // 只有歌曲不存在时才添加
            if (!songExists) {
                try {
                    JSONObject songObj = new JSONObject();
                    songObj.put("rid", song.getRid());
                    songObj.put("name", song.getName());
                    songObj.put("artist", song.getArtist());
                    songObj.put("pic", song.getPic());
                    songObj.put("lrc", song.getLrc());
                    songObj.put("url", "");
                    songObj.put("from", song.getFrom());

                    // 在末尾添加新歌曲
                    JSONArray newPlaylistArray = new JSONArray();
                    for (int i = 0; i < playlistArray.length(); i++) {
                        newPlaylistArray.put(playlistArray.get(i));
                    }
                    newPlaylistArray.put(songObj);

                    String updatedJson = newPlaylistArray.toString();

                    if (cachedata.save(updatedJson, this, "Collection.json")) {
                        // 发送广播更新播放列表
                        Intent reloadIntent = new Intent("RELOAD_PLAYLIST");
                        reloadIntent.setPackage(getPackageName());
                        sendBroadcast(reloadIntent);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All file work runs on a new thread. Toasts and the broadcast are sent back through
     * runOnUiThread, because Toast and views need the main thread.
     */
    private void insertNextSongToPlayList(Song song) {
        // 在后台线程执行IO操作，避免阻塞主线程
        new Thread(() -> {
            try {
                // 读取当前播放的歌曲信息
                String currentSongData = cachedata.load(this, "nowPlaying.json");
                String playlistData = cachedata.load(this, "Collection.json");

                JSONArray playlistArray;
                if (playlistData == null || playlistData.trim().isEmpty()) {
                    playlistArray = new JSONArray();
                } else {
                    playlistArray = new JSONArray(playlistData);
                }

                // 找到当前播放歌曲的位置
                int currentSongIndex = -1;

                // currentSongIndex stays -1 when nothing is playing or the playing rid is not in
                // the queue.
                if (currentSongData != null && !currentSongData.isEmpty()) {
                    JSONObject currentSong = new JSONObject(currentSongData);
                    String currentRid = currentSong.optString("rid", "");

                    for (int i = 0; i < playlistArray.length(); i++) {
                        JSONObject playlistSong = playlistArray.getJSONObject(i);
                        if (playlistSong.getString("rid").equals(currentRid)) {
                            currentSongIndex = i;
                            break;
                        }
                    }
                }

                // 如果歌曲已存在于播放列表中，先移除它
                for (int i = 0; i < playlistArray.length(); i++) {
                    JSONObject existingSong = playlistArray.getJSONObject(i);
                    if (existingSong.getString("rid").equals(song.getRid())) {
                        // Removing an entry at or before the current position shifts the current
                        // song down by one. Example: [A,B,C] with C playing, inserting A, removes
                        // A and moves the index from 2 to 1.
                        playlistArray.remove(i);
                        if (i <= currentSongIndex) currentSongIndex--;
                        break;
                    }
                }

                JSONObject songObj = new JSONObject();
                songObj.put("rid", song.getRid());
                songObj.put("name", song.getName());
                songObj.put("artist", song.getArtist());
                songObj.put("pic", song.getPic());
                songObj.put("lrc", song.getLrc());
                songObj.put("url", "");
                songObj.put("from", song.getFrom());

                // 计算插入位置：当前播放歌曲的下一个位置
                int insertPosition = 0;
                // The new song goes right after the current one, or at index 0 when none was
                // found. Continuing the example, [B,C] with index 1 gives position 2, so the
                // result is [B,C,A].
                if (currentSongIndex >= 0 && currentSongIndex < playlistArray.length()) {
                    insertPosition = currentSongIndex + 1;
                }

                // 创建新的播放列表，保持原有顺序并插入新歌曲
                JSONArray newArray = new JSONArray();
                // 将当前播放歌曲及之前的歌曲放入新数组
                for (int i = 0; i < insertPosition; i++) {
                    // Copies entries before the insert point, which includes the current song when
                    // one was found.
                    newArray.put(playlistArray.get(i));
                }
                // 插入新歌曲
                newArray.put(songObj);
                // 将当前播放歌曲之后的歌曲放入新数组
                for (int i = insertPosition; i < playlistArray.length(); i++) {
                    // Copies the remaining entries after the inserted song, keeping their relative
                    // order.
                    newArray.put(playlistArray.get(i));
                }

                String updatedJson = newArray.toString();

                // The broadcast and success toast are sent only when the save reports success;
                // otherwise the failure toast is shown.
                if (cachedata.save(updatedJson, this, "Collection.json")) {
                    // 确保在主线程更新UI和发送广播
                    runOnUiThread(() -> {
                        Intent reloadIntent = new Intent("RELOAD_PLAYLIST");
                        reloadIntent.setPackage(getPackageName());
                        sendBroadcast(reloadIntent);
                        Toast.makeText(this, "已设置为下一首播放", Toast.LENGTH_SHORT).show();
                    });
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }
}
