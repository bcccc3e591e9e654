/*
 * Shows the song list saved under name in a RecyclerView and lets the user reorder it, delete
 * songs one at a time or in a batch, share a song, and start playback from it. onCreateView builds
 * listAdapter around the shared playList, wires all its listeners, attaches it, then loads the
 * stored JSON through LoadingData. Each edit to playList is followed by an adapter notify and a
 * rewrite of the whole list into the "SongList" store, and local audio and lyric files are deleted
 * on a background thread. Starting playback writes the list, the chosen song and a zero progress
 * through cachedata, fetches lyrics on a thread, sends three app-only broadcasts, then opens
 * SongPlay.
 */
package com.music.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.music.Adadpter.BatchOperationAdapter;
import com.music.R;
import com.music.SongPlay;
import com.music.Tool.CacheData;
import com.music.Tool.ExternalCacheData;
import com.music.Tool.LrcGet;
import com.music.Tool.PLGet;
import com.music.Tool.Song;
import com.music.databinding.LayoutDownloadDetailsBinding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose state is the in-memory playList plus the "SongList" file named after name; the
 * two are kept in step because every path that edits playList also saves it.
 */
public class Download_Details extends Fragment {
    /**
     * Valid only from onCreateView until onDestroyView sets it to null; every UI callback below
     * reads it to update the count text and the buttons.
     */
    private LayoutDownloadDetailsBinding binding;
    RecyclerView recyclerView;
    BatchOperationAdapter listAdapter;
    /**
     * Used both as the shown title and as the storage file stem, so the list lives in "SongList"
     * as name + ".json"; setUserVisibleHint loads the same file by its literal name.
     */
    String name = "下载管理";
    /**
     * Created in onCreateView; its load and save take a folder and a file name, and it holds both
     * the song list and the Config file read on item click.
     */
    ExternalCacheData storageData;
    /**
     * Writes the playback state files Collection.json, nowPlaying.json and playbackProgress.json,
     * which the play paths fill in that order before broadcasting.
     */
    CacheData cachedata = new CacheData();
    /**
     * This list is changed in place (clear, addAll, remove) and then listAdapter is notified.
     * listAdapter was built from this same list.
     */
    List<Song> playList = new ArrayList<>();
    /**
     * Attached in onCreateView; long-press dragging is turned off, so a drag starts only when the
     * adapter calls the start-drag listener.
     */
    private ItemTouchHelper itemTouchHelper;
    /**
     * Shared by the playback threads; only the "wy" source and the fallback source call it, while
     * "kg" and "tx" fetch lyrics alone.
     */
    PLGet plGet = new PLGet();

    /**
     * Order matters here: the adapter is built on playList before any listener is set, it is
     * attached before data loads so notifyDataSetChanged reaches a bound view, and the count text
     * is set after the load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned root view to
        // container itself.
        binding = LayoutDownloadDetailsBinding.inflate(inflater, container, false);
        storageData = new ExternalCacheData();
        recyclerView = binding.detailsList;
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // 创建新适配器
        listAdapter = new BatchOperationAdapter(playList);

        // 设置选中状态变化监听器
        listAdapter.setOnSelectionChangeListener(selectedCount -> {
            // Activity.runOnUiThread runs the block at once when already on the UI thread and
            // posts it otherwise. With a selection the count text and the delete and select-all
            // buttons appear; at zero the full list count returns and batch mode is left, e.g.
            // selecting 3 shows "已选择3首歌", and clearing them on a 12-song list shows "12 首歌曲".
            getActivity().runOnUiThread(() -> {
                if (selectedCount > 0) {
                    binding.detailsNull.setText("已选择" + selectedCount + "首歌");
                    binding.delete.setVisibility(View.VISIBLE);
                    binding.quanxuan.setVisibility(View.VISIBLE);
                } else {
                    binding.detailsNull.setText(playList.size() + " 首歌曲");
                    binding.delete.setVisibility(View.GONE);
                    binding.quanxuan.setVisibility(View.GONE);
                    listAdapter.setBatchMode(false);
                }
            });
        });

        // Select-all is only visible while something is selected, since the listener above hides
        // it at zero.
        binding.quanxuan.setOnClickListener(v -> {
            vibrate();
            listAdapter.selectAll();
        });

        binding.delete.setOnClickListener(v -> {
            vibrate();
            // The adapter's selection is a set of rid strings; an empty set only shows a toast and
            // never opens the confirm dialog.
            if (listAdapter.getSelectedItems().isEmpty()) {
                Toast.makeText(getActivity(), "请先选择歌曲", Toast.LENGTH_SHORT).show();
            } else {
                batchDelete();
            }
        });


        // 创建拖拽回调
        ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, // 支持上下拖动
                0 // 禁用左右滑动
        ) {
            // The callback allows only UP and DOWN drag and passes 0 swipe directions. onMove
            // hands both adapter positions to the adapter and returns true so ItemTouchHelper
            // treats the move as done and keeps the drag going; saving happens in the adapter's
            // move listener.
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder viewHolder,
                                  @NonNull RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                listAdapter.onItemMove(fromPosition, toPosition);
                return true;
            }

            // Forwards the swiped row's position to the adapter, which reports back through
            // onItemDismiss below.
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                listAdapter.onItemDismiss(position);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // With this false, long press stays free for the long-click listener, which only
                // vibrates.
                return false; // 禁用长按拖拽
            }
        };

        itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

// 设置开始拖拽监听器
        listAdapter.setOnStartDragListener(viewHolder -> {
            // The only way a drag begins: the adapter passes in the ViewHolder to move.
            itemTouchHelper.startDrag(viewHolder);
        });

        // 设置适配器的拖拽监听器
        listAdapter.setOnItemMoveListener(new BatchOperationAdapter.OnItemMoveListener() {
            // savePlaylistOrder serializes playList, so the saved order is whatever order the
            // adapter has left in that shared list when it calls this.
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                // 拖拽完成后保存新的播放列表顺序
                savePlaylistOrder();
            }

            // Removes the row at position, updates the count, saves the shorter list, then deletes
            // the song's files off the UI thread and shows a toast.
            @Override
            public void onItemDismiss(int position) {
                // 滑动删除
                Song removedSong = playList.get(position);
                // The song is read before removal so the background thread below can still reach
                // its url and name after it leaves the list.
                playList.remove(position);
                // A single-row notify lets RecyclerView animate just this removal instead of
                // rebinding every row.
                listAdapter.notifyItemRemoved(position);
                binding.detailsNull.setText(playList.size() + " 首歌曲");

                // 更新本地存储
                JSONArray jsonArray = new JSONArray();
                // Each song becomes an object with seven keys; if any put throws, the error is
                // printed and the partly filled object is still appended, so the array length
                // always equals playList.size().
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
                // Overwrites the whole stored list with what remains; removing the last song
                // writes "[]".
                storageData.save(jsonArray.toString(), "SongList", name + ".json");

                // 删除音频和歌词文件
                new Thread(() -> {
                    // File work runs on a new thread so disk access never blocks the UI; any
                    // exception is printed and the thread ends.
                    try {
                        // 删除音频文件
                        if (removedSong.getUrl().startsWith("/storage") || removedSong.getUrl().startsWith("file://")) {
                            File audioFile = new File(removedSong.getUrl().startsWith("file://") ? Uri.parse(removedSong.getUrl()).getPath() : removedSong.getUrl());
                            if (audioFile.exists()) {
                                // The boolean result of delete is not checked on this path, so a
                                // failed delete is silent.
                                audioFile.delete();
                            }
                        }

                        // 删除歌词文件
                        File lrcFile = new File("/storage/emulated/0/MeloYou/DownloadLyric/" + removedSong.getName() + ".json");
                        // The lyric file is named only by the song name in a fixed folder, so it
                        // is tried for every removed song whatever its url, and songs sharing a
                        // name share one file.
                        if (lrcFile.exists()) {
                            lrcFile.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();

                // Runs right after the thread starts, so the toast appears before the files are
                // actually gone.
                Toast.makeText(getActivity(), "已删除：" + removedSong.getName(), Toast.LENGTH_SHORT).show();
            }
        });

        listAdapter.setOnItemClickListener(new BatchOperationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Song song, int position) {
                // Every step below is wrapped in the outer try, so an exception anywhere,
                // including reading Config, is only printed and nothing is played.
                getActivity().runOnUiThread(() -> {
                    try {
                        // If Config.json cannot be parsed, the outer catch swallows the error and
                        // neither branch runs; a missing "Mistouch" key counts as "on".
                        String configText = storageData.load("Config", "Config.json");
                        JSONObject jsonObject = new JSONObject(configText);
                        String mistouch = jsonObject.optString("Mistouch", "on");
                        // "on" asks for confirmation first; any other value runs the same steps at
                        // once in the else branch.
                        if (mistouch.equals("on")){
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setTitle("播放歌单")
                                    .setMessage("确定要将播放列表替换为" + name + "吗？")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The list saved to Collection.json is read back from
                                            // storage rather than built from playList; the two
                                            // match because every edit above saves.
                                            String list = storageData.load("SongList", name + ".json");
                                            // 1. 保存新播放列表数据
                                            cachedata.save(list, getActivity(), "Collection.json");
                                            try {
                                                // The current song is written with the same seven
                                                // keys used for list entries, so one reader can
                                                // parse both files.
                                                JSONObject obj = new JSONObject();
                                                obj.put("rid", song.getRid());
                                                obj.put("name", song.getName());
                                                obj.put("artist", song.getArtist());
                                                obj.put("pic", song.getPic());
                                                obj.put("lrc", song.getLrc());
                                                obj.put("url", song.getUrl());
                                                obj.put("from", song.getFrom());
                                                // 2. 保存当前播放的歌曲信息
                                                cachedata.save(obj.toString(), getActivity(), "nowPlaying.json");
                                                // 4. 重置播放进度
                                                cachedata.save("0", getActivity(), "playbackProgress.json");
                                                // 5. 加载该歌曲的歌词
                                                new Thread(() -> {
                                                    // The source code picks the fetchers: "wy" runs
                                                    // lrcGet.wy and plGet.wy, "kg" and "tx" run only
                                                    // their lyric fetch, and anything else, including
                                                    // null since equals is called on the literal, runs
                                                    // lrcGet.kuwo and plGet.kw.
                                                    try {
                                                        LrcGet lrcGet = new LrcGet();
                                                        String from = song.getFrom();
                                                        if ("wy".equals(from)) {
                                                            lrcGet.wy(getActivity());
                                                            plGet.wy(getActivity());
                                                        } else if ("kg".equals(from)) {
                                                            lrcGet.kg(getActivity());
                                                        } else if ("tx".equals(from)) {
                                                            lrcGet.tx(getActivity());
                                                        } else {
                                                            lrcGet.kuwo(getActivity());
                                                            plGet.kw(getActivity());
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }).start();
                                                // 6. 发送广播通知播放页面更新
                                                Intent intent = new Intent("RELOAD_PLAYLIST");
                                                // setPackage limits delivery to receivers inside
                                                // this app; the three broadcasts go out in a fixed
                                                // order and each is handled asynchronously.
                                                intent.setPackage(getActivity().getPackageName());
                                                getActivity().sendBroadcast(intent);
                                                // 发送播放请求广播给播放页面
                                                Intent playIntent = new Intent("PLAY_NEW_SONG");
                                                playIntent.setPackage(getActivity().getPackageName());
                                                getActivity().sendBroadcast(playIntent);
                                                // 发送广播通知歌曲已更新
                                                Intent updateIntent = new Intent("SONG_INFO_UPDATED");
                                                updateIntent.setPackage(getActivity().getPackageName());
                                                getActivity().sendBroadcast(updateIntent);
                                                // 7. 打开播放页面
                                                Intent intent2 = new Intent(getActivity(), SongPlay.class);
                                                // overridePendingTransition must come right after
                                                // startActivity to apply to that transition, sliding
                                                // the player in from the bottom.
                                                startActivity(intent2);
                                                getActivity().overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
                                            } catch (Exception e) {
                                                // Files saved before the exception stay written, so
                                                // a failure here can leave Collection and nowPlaying
                                                // already replaced.
                                                e.printStackTrace();
                                                Toast.makeText(getActivity(), "播放失败", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    })
                                    .setNegativeButton("取消", null)
                                    .show();
                        }else {
                            // Same steps as the dialog's confirm button, run with no confirmation
                            // because Mistouch is off.
                            String list = storageData.load("SongList", name + ".json");
                            // 1. 保存新播放列表数据
                            cachedata.save(list, getActivity(), "Collection.json");
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("rid", song.getRid());
                                obj.put("name", song.getName());
                                obj.put("artist", song.getArtist());
                                obj.put("pic", song.getPic());
                                obj.put("lrc", song.getLrc());
                                obj.put("url", song.getUrl());
                                obj.put("from", song.getFrom());
                                // 2. 保存当前播放的歌曲信息
                                cachedata.save(obj.toString(), getActivity(), "nowPlaying.json");
                                // 4. 重置播放进度
                                cachedata.save("0", getActivity(), "playbackProgress.json");
                                // 5. 加载该歌曲的歌词
                                new Thread(() -> {
                                    try {
                                        LrcGet lrcGet = new LrcGet();
                                        String from = song.getFrom();
                                        if ("wy".equals(from)) {
                                            lrcGet.wy(getActivity());
                                            plGet.wy(getActivity());
                                        } else if ("kg".equals(from)) {
                                            lrcGet.kg(getActivity());
                                        } else if ("tx".equals(from)) {
                                            lrcGet.tx(getActivity());
                                        } else {
                                            lrcGet.kuwo(getActivity());
                                            plGet.kw(getActivity());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }).start();
                                // 6. 发送广播通知播放页面更新
                                Intent intent = new Intent("RELOAD_PLAYLIST");
                                intent.setPackage(getActivity().getPackageName());
                                getActivity().sendBroadcast(intent);
                                // 发送播放请求广播给播放页面
                                Intent playIntent = new Intent("PLAY_NEW_SONG");
                                playIntent.setPackage(getActivity().getPackageName());
                                getActivity().sendBroadcast(playIntent);
                                // 发送广播通知歌曲已更新
                                Intent updateIntent = new Intent("SONG_INFO_UPDATED");
                                updateIntent.setPackage(getActivity().getPackageName());
                                getActivity().sendBroadcast(updateIntent);
                                // 7. 打开播放页面
                                Intent intent2 = new Intent(getActivity(), SongPlay.class);
                                startActivity(intent2);
                                getActivity().overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "播放失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }catch (Exception err){ err.printStackTrace();}
                });
                // Haptic feedback on every item click, whichever branch the Config setting picks.
                vibrate();
            }
        });

        listAdapter.setOnItemLongClickListener(new BatchOperationAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(Song song, int position) {
                // Returns true so the adapter treats the long press as handled; selection and drag
                // are not started here.
                vibrate();
                return true; // 消费长按事件
            }
        });

        listAdapter.setOnMoreClickListener(new BatchOperationAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(Song song, int position, View view) {
                // Menu item indexes map to the items array: 0 shares, 1 deletes after a second
                // confirmation.
                vibrate();
                getActivity().runOnUiThread(() -> {
                    String[] items = {"分享此歌曲", "删除此音乐"};

                    new MaterialAlertDialogBuilder(getActivity())
                            .setTitle("请选择操作")
                            .setItems(items, (dialog, which) -> {
                                switch (which) {
                                    case 0: // 分享此歌曲
                                        getActivity().runOnUiThread(() -> {
                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                            shareIntent.setType("text/plain");

                                            String shareText = "分享歌曲: " + song.getName() + " - " + song.getArtist();
                                            if (song.getUrl().startsWith("/storage") || song.getUrl().startsWith("file://")) {
                                                // 如果是本地文件，尝试分享文件
                                                File audioFile = new File(song.getUrl().startsWith("file://") ? Uri.parse(song.getUrl()).getPath() : song.getUrl());
                                                if (audioFile.exists()) {
                                                    shareIntent.setType("audio/*");
                                                    // FileProvider builds a content URI under the
                                                    // authority package name + ".provider"; the read
                                                    // grant below lets the app that receives the share
                                                    // open it.
                                                    Uri fileUri = FileProvider.getUriForFile(
                                                            getActivity(),
                                                            getActivity().getPackageName() + ".provider",
                                                            audioFile
                                                    );
                                                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    shareText += "\n音频文件已附加";
                                                }
                                            } else {
                                                // 如果是网络链接，分享链接
                                                shareText += "\n播放链接: " + song.getUrl();
                                            }

                                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "歌曲分享");

                                            try {
                                                // The chooser makes the user pick a target each
                                                // time; a failure to start it only shows a toast.
                                                startActivity(Intent.createChooser(shareIntent, "分享歌曲"));
                                            } catch (Exception e) {
                                                Toast.makeText(getActivity(), "分享失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        break;

                                    case 1: // 删除此音乐
                                        getActivity().runOnUiThread(() -> {
                                            // The position captured when the menu opened is the
                                            // one removed, so the row is taken out by index rather
                                            // than looked up by song.
                                            new MaterialAlertDialogBuilder(getActivity())
                                                    .setIcon(R.drawable.logo)
                                                    .setTitle("MeloYou")
                                                    .setMessage("确定删除" + song.getName() + "吗？")
                                                    .setPositiveButton("删除", (delDialog, delWhich) -> {
                                                        // 更新UI
                                                        playList.remove(position);
                                                        // Same single-row update and count refresh as the
                                                        // swipe path before the list is saved.
                                                        listAdapter.notifyItemRemoved(position);
                                                        binding.detailsNull.setText(playList.size() + " 首歌曲");
                                                        // 更新本地存储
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
                                                        // Saves the remaining list the same way as the swipe
                                                        // path, one seven-key object per song.
                                                        storageData.save(jsonArray.toString(), "SongList", name + ".json");

                                                        // 删除音频和歌词文件（仅本地文件）
                                                        new Thread(() -> {
                                                            try {
                                                                // Unlike the swipe and batch paths, every file step
                                                                // here, lyric deletion and the record purge
                                                                // included, runs only for a local url.
                                                                if (song.getUrl().startsWith("/storage") || song.getUrl().startsWith("file://")) {
                                                                    // 删除音频文件
                                                                    File audioFile = new File(song.getUrl().startsWith("file://") ? Uri.parse(song.getUrl()).getPath() : song.getUrl());
                                                                    if (audioFile.exists()) {
                                                                        // Here the result is checked, and a failed delete
                                                                        // posts a toast back to the UI thread because Toast
                                                                        // must be shown from there.
                                                                        boolean deleted = audioFile.delete();
                                                                        if (!deleted) {
                                                                            getActivity().runOnUiThread(() -> {
                                                                                Toast.makeText(getActivity(), "音频文件删除失败", Toast.LENGTH_SHORT).show();
                                                                            });
                                                                        }
                                                                    }

                                                                    // 删除歌词文件
                                                                    File lrcFile = new File("/storage/emulated/0/MeloYou/DownloadLyric/" + song.getName() + ".json");
                                                                    if (lrcFile.exists()) {
                                                                        boolean deleted = lrcFile.delete();
                                                                        if (!deleted) {
                                                                            getActivity().runOnUiThread(() -> {
                                                                                Toast.makeText(getActivity(), "歌词文件删除失败", Toast.LENGTH_SHORT).show();
                                                                            });
                                                                        }
                                                                    }

                                                                    // 从下载管理JSON中删除记录
                                                                    File songList = new File("/storage/emulated/0/MeloYou/SongList/下载管理.json");
                                                                    // A second filter over the JSON file at this fixed
                                                                    // path, applied after the save above, drops each
                                                                    // entry whose rid and from both equal this song's.
                                                                    if (songList.exists()) {
                                                                        String existingData = readFileContent(songList);
                                                                        // readFileContent returns "" on any read error, so
                                                                        // an unreadable file is left untouched; a missing
                                                                        // "rid" or "from" key makes getString throw into the
                                                                        // catch below.
                                                                        if (!existingData.isEmpty()) {
                                                                            JSONArray jsonArray2 = new JSONArray(existingData);
                                                                            JSONArray newArray = new JSONArray();
                                                                            for (int i = 0; i < jsonArray2.length(); i++) {
                                                                                JSONObject existingSong = jsonArray2.getJSONObject(i);
                                                                                // Both keys must match, e.g. an entry with rid "7"
                                                                                // and from "kg" is kept when the deleted song has
                                                                                // rid "7" and from "wy".
                                                                                if (!(existingSong.getString("rid").equals(song.getRid()) &&
                                                                                        existingSong.getString("from").equals(song.getFrom()))) {
                                                                                    newArray.put(existingSong);
                                                                                }
                                                                            }
                                                                            // Rewrites the file with the kept entries in their
                                                                            // original order.
                                                                            writeFileContent(songList, newArray.toString());
                                                                        }
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }).start();
                                                        // Shown once the thread starts, not when it
                                                        // finishes.
                                                        Toast.makeText(getActivity(), "已删除：" + song.getName(), Toast.LENGTH_SHORT).show();
                                                    })
                                                    .setNegativeButton("取消", (delDialog, delWhich) -> delDialog.dismiss())
                                                    .show();
                                        });
                                        break;
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                });
            }
        });

        // Set after all listeners are in place so the first bind already sees them.
        recyclerView.setAdapter(listAdapter);

        String playlists = storageData.load("SongList", name + ".json");
        // On the UI thread runOnUiThread runs at once, so playList is filled before the count text
        // below is set.
        LoadingData(playlists);

        binding.detailsTitle.setText(name);
        // Shows the loaded count, e.g. "12 首歌曲", or "0 首歌曲" when the load failed.
        binding.detailsNull.setText(playList.size() + " 首歌曲");

        // Plays the whole list from its first song and always asks first, ignoring the Mistouch
        // setting used by item clicks.
        binding.bfCard.setOnClickListener(v -> {
            vibrate();
            getActivity().runOnUiThread(() -> {
                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle("播放歌单")
                        .setMessage("确定要将播放列表替换为" + name + "吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 1. 保存新播放列表数据
                                String list = storageData.load("SongList", name + ".json");

                                // 2. 获取第一首歌曲并设置为当前播放
                                if (playList.isEmpty()) {
                                    // Checked before Collection.json is written, so an empty list
                                    // changes no playback state.
                                    Toast.makeText(getActivity(), "歌单为空", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                cachedata.save(list, getActivity(), "Collection.json");

                                // The first in-memory song becomes the current song while the list
                                // written to Collection comes from storage; every edit path saves,
                                // so the two start alike.
                                Song firstSong = playList.get(0);
                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.put("rid", firstSong.getRid());
                                    obj.put("name", firstSong.getName());
                                    obj.put("artist", firstSong.getArtist());
                                    obj.put("pic", firstSong.getPic());
                                    obj.put("lrc", firstSong.getLrc());
                                    obj.put("url", firstSong.getUrl());
                                    obj.put("from", firstSong.getFrom());

                                    // 3. 保存当前播放的歌曲信息
                                    cachedata.save(obj.toString(), getActivity(), "nowPlaying.json");

                                    // 4. 重置播放进度
                                    cachedata.save("0", getActivity(), "playbackProgress.json");

                                    // 5. 加载该歌曲的歌词
                                    new Thread(() -> {
                                        // Same source selection as item clicks, run for the first
                                        // song off the UI thread.
                                        try {
                                            LrcGet lrcGet = new LrcGet();
                                            String from = firstSong.getFrom();
                                            if ("wy".equals(from)) {
                                                lrcGet.wy(getActivity());
                                                plGet.wy(getActivity());
                                            } else if ("kg".equals(from)) {
                                                lrcGet.kg(getActivity());
                                            } else if ("tx".equals(from)) {
                                                lrcGet.tx(getActivity());
                                            } else {
                                                lrcGet.kuwo(getActivity());
                                                plGet.kw(getActivity());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }).start();

                                    // 6. 发送广播通知播放页面更新
                                    Intent intent = new Intent("RELOAD_PLAYLIST");
                                    // Restricted to this app's package, as on the item-click path.
                                    intent.setPackage(getActivity().getPackageName());
                                    getActivity().sendBroadcast(intent);

                                    // 7. 发送播放请求广播给播放页面
                                    Intent playIntent = new Intent("PLAY_NEW_SONG");
                                    playIntent.setPackage(getActivity().getPackageName());
                                    getActivity().sendBroadcast(playIntent);

                                    // 8. 发送广播通知歌曲已更新
                                    Intent updateIntent = new Intent("SONG_INFO_UPDATED");
                                    updateIntent.setPackage(getActivity().getPackageName());
                                    getActivity().sendBroadcast(updateIntent);

                                    // 9. 打开播放页面
                                    Intent intent2 = new Intent(getActivity(), SongPlay.class);
                                    // The slide-in animation is applied right after startActivity,
                                    // as required for it to take effect.
                                    startActivity(intent2);
                                    getActivity().overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), "播放失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            });
        });
        // The fragment manager attaches this root, and binding keeps the view references until
        // onDestroyView.
        return binding.getRoot();
    }
    /**
     * Rewrites the whole stored list in the current playList order. The try wraps the entire loop,
     * so an exception from any put aborts the save and leaves the old file in place, unlike the
     * other save loops, which append partial objects.
     */
    private void savePlaylistOrder() {
// 保存播放列表的新顺序到本地存储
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
            storageData.save(jsonArray.toString(), "SongList", name + ".json");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms, then removes every song whose rid is in the adapter's selected set, saves, deletes
     * files on a thread and clears the selection.
     */
    private void batchDelete() {
        // Selection is tracked by rid, so songs that share an rid are removed together: with
        // selected {"1","5"} and rids 1, 2, 5, songs 1 and 5 go and song 2 stays.
        Set<String> selectedRids = listAdapter.getSelectedItems();

        new MaterialAlertDialogBuilder(getActivity())
                .setIcon(R.drawable.logo)
                .setTitle("MeloYou")
                .setMessage("确定要删除选中的 " + selectedRids.size() + " 首歌曲吗？")
                .setPositiveButton("删除", (dialog, which) -> {
                    // 批量删除逻辑
                    List<Song> songsToRemove = new ArrayList<>();
                    // Matches are collected first and removed afterwards, because removing from
                    // playList while iterating it would throw ConcurrentModificationException.
                    for (Song song : playList) {
                        if (selectedRids.contains(song.getRid())) {
                            songsToRemove.add(song);
                        }
                    }

                    playList.removeAll(songsToRemove);
                    // A full refresh is used because the removed rows may be scattered through the
                    // list.
                    listAdapter.notifyDataSetChanged();
                    binding.detailsNull.setText(playList.size() + " 首歌曲");

                    // 更新本地存储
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
                    // Saves the shorter list in the same seven-key form as the other delete paths.
                    storageData.save(jsonArray.toString(), "SongList", name + ".json");

                    // 删除音频和歌词文件
                    new Thread(() -> {
                        // Works from songsToRemove, a separate list, so later changes to playList
                        // or the selection do not affect which files are deleted.
                        try {
                            for (Song song : songsToRemove) {
                                // 删除音频文件
                                if (song.getUrl().startsWith("/storage") || song.getUrl().startsWith("file://")) {
                                    File audioFile = new File(song.getUrl().startsWith("file://") ? Uri.parse(song.getUrl()).getPath() : song.getUrl());
                                    if (audioFile.exists()) {
                                        audioFile.delete();
                                    }
                                }

                                // 删除歌词文件
                                File lrcFile = new File("/storage/emulated/0/MeloYou/DownloadLyric/" + song.getName() + ".json");
                                if (lrcFile.exists()) {
                                    lrcFile.delete();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();

                    // Reports the size of the selected rid set, which can differ from
                    // songsToRemove.size() when rids repeat or a selected rid has no song.
                    Toast.makeText(getActivity(), "已删除 " + selectedRids.size() + " 首歌曲", Toast.LENGTH_SHORT).show();
                    // Called last so the toast above has already read the selection count.
                    listAdapter.clearSelection();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Parses into a local list and swaps it into playList only when every entry parses; a missing
     * key or bad JSON makes the method print the error and leave playList as it was.
     */
    public void LoadingData(String json){
        try {
            JSONArray jsonarray = new JSONArray(json);
            List<Song> songs = new ArrayList<>();
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                // All seven keys are required through getString, e.g. an entry without "lrc"
                // aborts the whole load, not just that song.
                Song song = new Song(
                        jsonobject.getString("rid"),
                        jsonobject.getString("name"),
                        jsonobject.getString("artist"),
                        jsonobject.getString("pic"),
                        jsonobject.getString("lrc"),
                        jsonobject.getString("url"),
                        jsonobject.getString("from"));
                songs.add(song);
            }
            // The swap happens on the UI thread because the adapter and views may only be touched
            // there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // clear and addAll keep the same list object, which the adapter was built on;
                    // replacing the field would leave the adapter showing the old list.
                    playList.clear();
                    playList.addAll(songs);
                    listAdapter.notifyDataSetChanged();
                    // The list is shown and the empty placeholder hidden even when the array was
                    // "[]", in which case the count reads "0 首歌曲".
                    recyclerView.setVisibility(View.VISIBLE);
                    binding.listNull.setVisibility(View.GONE);
                    binding.detailsNull.setText(playList.size() + " 首歌曲");
                }
            });
        } catch (Exception err){err.printStackTrace();}
    }

    /**
     * Short haptic tick used by most taps; requireActivity throws if the fragment is not attached,
     * and devices without a vibrator are skipped.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            int vibrationDuration = 15; // 震动时长（毫秒）
            int amplitude = 100; // 震动强度（0-255）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0及以上，使用新的震动 API
                VibrationEffect vibrationEffect = VibrationEffect.createOneShot(vibrationDuration, amplitude);
                // On API 26 and above the one-shot effect carries the amplitude; the older call
                // below accepts only a duration.
                vibrator.vibrate(vibrationEffect);
            } else {
                // Android 8.0以下，使用旧的震动 API
                vibrator.vibrate(vibrationDuration);
            }
        }
    }
    // 获取毫秒级时间标记
    private String getCurrentTime() {
        // Formats the current local time with milliseconds in brackets plus a trailing space, e.g.
        // "[14:03:07.042] ".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        return "[" + sdf.format(new Date()) + "] ";
    }
    /**
     * Sizes one buffer to the file length and reads it with a single read call, decoding as UTF-8;
     * any exception returns "", which callers treat as no data.
     */
    private String readFileContent(File file) {
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length()];
            fis.read(buffer);
            fis.close();
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * FileOutputStream without append truncates the file, so content fully replaces it; errors are
     * only printed.
     */
    private void writeFileContent(File file, String content) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content.getBytes(StandardCharsets.UTF_8));
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isResumed ensures the views and storageData from onCreateView exist before reloading
        // when a pager makes this page visible.
        if (isVisibleToUser && isResumed()) {
            playList.clear();
            listAdapter.notifyDataSetChanged();
            String playlists = storageData.load("SongList", "下载管理.json");
            // playList is cleared first (and the adapter told). If LoadingData fails to parse, the
            // list stays empty instead of keeping the old entries.
            LoadingData(playlists);
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references once the view is gone; callbacks that run after this see a
        // null binding.
        binding = null;
    }


}
