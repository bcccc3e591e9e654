/*
 * Shows one saved song list in a scrolling list and lets the user play, share or delete its songs.
 * The list is read from external storage under "SongList", using the list name passed in the
 * launching intent. Playing a song copies the whole list file into Collection.json and writes the
 * chosen song to nowPlaying.json, with playbackProgress.json reset to "0". It then starts a
 * background LrcGet/PLGet fetch chosen by the song's "from" value, sends three app-scoped
 * broadcasts and opens SongPlay. Deleting a song rewrites the list file and, for a local file,
 * deletes the audio and filters it out of a separate download-info JSON file. playList is the
 * shared state: the adapter shows it, LoadingData fills it, and the delete handler changes it in
 * place.
 */
package com.music;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.music.Adadpter.SongAdapter;
import com.music.Tool.CacheData;
import com.music.Tool.ExternalCacheData;
import com.music.Tool.LrcGet;
import com.music.Tool.PLGet;
import com.music.Tool.Song;
import com.music.databinding.LayoutDownloadDetailsBinding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The song-list detail screen; every handler below works on the same playList and name fields.
 */
public class Download_Details extends AppCompatActivity {

    /**
     * View binding inflated in onCreate; later code uses it for the title, the song-count text,
     * the empty-list view and the play card.
     */
    private LayoutDownloadDetailsBinding binding;
    RecyclerView recyclerView;
    /**
     * The adapter is given this same list object, and LoadingData and the delete handler change it
     * in place before notifying the adapter, so it is cleared and refilled rather than reassigned.
     */
    List<Song> playList;
    SongAdapter listAdapter;
    /**
     * The list name from the intent extra "name"; it is the title and the file stem, so the list
     * file is name + ".json", and a missing extra gives "null.json" by string concatenation.
     */
    String name;
    /**
     * Writes Collection.json, nowPlaying.json and playbackProgress.json through save(content,
     * context, fileName).
     */
    CacheData cachedata = new CacheData();
    /**
     * Created in onCreate; load and save take a folder, here always "SongList", and a file name.
     */
    ExternalCacheData storageData;
    /**
     * Shared by both play paths, which call wy or kw on it from a background thread.
     */
    PLGet plGet = new PLGet();

    /**
     * Creates playList before onCreate runs, so the adapter built there gets a non-null, initially
     * empty list.
     */
    public Download_Details(){
        playList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating and setting the binding first makes the views available to findViewById and to
        // the binding fields used below.
        binding = LayoutDownloadDetailsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        storageData = new ExternalCacheData();
        Intent intent = getIntent();
        name = intent.getStringExtra("name");

        // Looked up by id rather than through the binding; it is the same view tree set as content
        // above.
        recyclerView = findViewById(R.id.details_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty; rows appear only after LoadingData fills playList and calls
        // notifyDataSetChanged.
        listAdapter = new SongAdapter(playList);
        // Tapping any row plays that song, but the queue written to Collection.json is always the
        // whole list file.
        listAdapter.setOnItemClickListener(new SongAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Song song, int position) {
                runOnUiThread(() -> {
                    new MaterialAlertDialogBuilder(Download_Details.this)
                            .setTitle("播放歌单")
                            .setMessage("确定要将播放列表替换为"+ name +"吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reloads the list from storage rather than serializing
                                    // playList, so Collection.json gets the file exactly as last
                                    // saved; unlike the play card, this path has no empty-list
                                    // check.
                                    String playlist = storageData.load("SongList", name+".json");
                                    cachedata.save(playlist,Download_Details.this,"Collection.json");

                                    try {
                                        // 创建歌曲对象
                                        JSONObject songJson = new JSONObject();
                                        songJson.put("rid", song.getRid());
                                        songJson.put("name", song.getName());
                                        songJson.put("artist", song.getArtist());
                                        songJson.put("pic", song.getPic());
                                        songJson.put("lrc", song.getLrc());
                                        songJson.put("url", song.getUrl());
                                        songJson.put("from", song.getFrom());
                                        String jsonString = songJson.toString();
                                        cachedata.save(jsonString,Download_Details.this,"nowPlaying.json");

                                        // Resets stored progress to "0" so the new song starts
                                        // from its beginning rather than at the previous song's
                                        // position.
                                        cachedata.save("0", Download_Details.this, "playbackProgress.json");

                                        // 异步获取歌词和图片
                                        new Thread(() -> {
                                            try {
                                                LrcGet lrcGet = new LrcGet();
                                                String from = song.getFrom();

                                                // "wy" calls lrcGet.wy and plGet.wy, and "tx" calls
                                                // only lrcGet.tx with no plGet call. "cenguigui" and
                                                // any other value, null included since equals is
                                                // called on the constants, use lrcGet.kuwo and
                                                // plGet.kw. The thread is not awaited, so the
                                                // broadcasts and SongPlay start may run before it
                                                // ends.
                                                if ("wy".equals(from)) {
                                                    lrcGet.wy(Download_Details.this);
                                                    plGet.wy(Download_Details.this);
                                                } else if ("cenguigui".equals(from)) {
                                                    lrcGet.kuwo(Download_Details.this);
                                                    plGet.kw(Download_Details.this);
                                                } else if ("tx".equals(from)) {
                                                    lrcGet.tx(Download_Details.this);
                                                } else {
                                                    lrcGet.kuwo(Download_Details.this);
                                                    plGet.kw(Download_Details.this);
                                                }

                                            } catch (Exception e) {
                                                // Fetch failures are only printed; the user sees no
                                                // message and playback still goes ahead.
                                                e.printStackTrace();
                                            }
                                        }).start();

                                        // 发送广播通知各页面更新
                                        Intent reloadIntent = new Intent("RELOAD_PLAYLIST");
                                        // setPackage limits delivery to receivers in this app; the
                                        // three broadcasts go out in this order: reload list, play
                                        // new song, song info updated.
                                        reloadIntent.setPackage(getPackageName());
                                        sendBroadcast(reloadIntent);

                                        Intent playIntent = new Intent("PLAY_NEW_SONG");
                                        playIntent.setPackage(getPackageName());
                                        sendBroadcast(playIntent);

                                        Intent updateIntent = new Intent("SONG_INFO_UPDATED");
                                        updateIntent.setPackage(getPackageName());
                                        sendBroadcast(updateIntent);

                                        // 跳转到播放页面
                                        Intent intent = new Intent(Download_Details.this, SongPlay.class);
                                        // SongPlay opens right after the broadcasts, while the
                                        // lyric and picture fetch may still be running.
                                        startActivity(intent);
                                        // The animation ids come from R.drawable; finish() uses
                                        // the reverse pair.
                                        overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Reached if building the JSON or sending the broadcasts
                                        // throws; nothing is started in that case unless the throw
                                        // came after startActivity.
                                        Toast.makeText(Download_Details.this,"播放失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                });
                // Runs when the tap is handled, whatever the user later picks in the dialog.
                vibrate();
            }
        });

        // A long press only gives haptic feedback; returning true consumes it so nothing else
        // reacts.
        listAdapter.setOnItemLongClickListener(new SongAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(Song song, int position) {
                vibrate();
                return true;
            }
        });

        // The per-row menu; the index passed to the item callback matches the items array, so 0 is
        // share and 1 is delete.
        listAdapter.setOnMoreClickListener(new SongAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(Song song, int position, View view) {
                vibrate();
                runOnUiThread(() -> {
                    String[] items = {"分享此歌曲", "删除此音乐"};

                    new MaterialAlertDialogBuilder(Download_Details.this)
                            .setTitle("请选择操作")
                            .setItems(items, (dialog, which) -> {
                                switch (which) {
                                    case 0:
                                        // 分享此歌曲
                                        runOnUiThread(() -> {
                                            // The intent starts as plain text and is switched to
                                            // audio only when a local file is found and attached.
                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                            shareIntent.setType("text/plain");

                                            String shareText = "分享歌曲: " + song.getName() + " - " + song.getArtist();

                                            // 检查URL是否为本地文件路径
                                            if (song.getUrl().startsWith("/storage") || song.getUrl().startsWith("file://")) {
                                                // 如果是本地文件，使用FileProvider分享真正的音频文件
                                                File songFile = new File(song.getUrl().startsWith("file://") ? Uri.parse(song.getUrl()).getPath() : song.getUrl());
                                                if (songFile.exists()) {
                                                    shareIntent.setType("audio/*");
                                                    // The authority is the package name plus
                                                    // ".provider", which must match a FileProvider
                                                    // declared for this app with a path covering the
                                                    // file.
                                                    Uri fileUri = FileProvider.getUriForFile(
                                                            Download_Details.this,
                                                            getPackageName() + ".provider",
                                                            songFile
                                                    );

                                                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                                    // Gives the receiving app read access to the content
                                                    // URI, which it would otherwise lack.
                                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    shareText += "\n音频文件已附加";
                                                }
                                            } else {
                                                // 网络音乐
                                                shareText += "\n播放链接: " + song.getUrl();
                                            }

                                            // The text is added in every case, so a shared audio
                                            // file also carries the title, the artist and the note
                                            // that a file is attached.
                                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "歌曲分享");

                                            try {
                                                // The chooser lets the user pick the target; if
                                                // starting it throws, only a toast is shown.
                                                startActivity(Intent.createChooser(shareIntent, "分享歌曲"));
                                            } catch (Exception e) {
                                                Toast.makeText(Download_Details.this, "分享失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        break;

                                    case 1:
                                        // 删除此音乐
                                        runOnUiThread(() -> {
                                            // Deletion needs a second confirmation; cancelling
                                            // only closes this dialog.
                                            new MaterialAlertDialogBuilder(Download_Details.this)
                                                    .setIcon(R.drawable.logo)
                                                    .setTitle("MeloYou")
                                                    .setMessage("确定删除"+ song.getName() + "吗？")
                                                    .setPositiveButton("删除", (dialogInterface, whichButton) -> {
                                                        // 从列表中删除
                                                        playList.remove(position);
                                                        // Position is the adapter position passed in when
                                                        // the menu was opened; the count text is updated
                                                        // from the new list size.
                                                        listAdapter.notifyItemRemoved(position);
                                                        binding.detailsNull.setText(playList.size()+" 首歌曲");

                                                        // Rebuilds the whole list file from the remaining
                                                        // songs, with the same seven keys per entry; a song
                                                        // whose put throws is still added with whatever keys
                                                        // were set.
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

                                                        // Overwrites SongList/name.json, so the removal
                                                        // survives a reload of this screen.
                                                        storageData.save(jsonArray.toString(), "SongList", name+".json");

                                                        // The file work runs off the UI thread, and only for
                                                        // local URLs; for network songs only the list entry
                                                        // is removed.
                                                        new Thread(() -> {
                                                            try {
                                                                if (song.getUrl().startsWith("/storage") || song.getUrl().startsWith("file://")) {
                                                                    File audioFile = new File(song.getUrl().startsWith("file://") ? Uri.parse(song.getUrl()).getPath() : song.getUrl());
                                                                    if (audioFile.exists()) {
                                                                        // A failed delete is reported through runOnUiThread
                                                                        // because a Toast cannot be shown from this
                                                                        // background thread; the download-info file is
                                                                        // filtered either way.
                                                                        boolean deleted = audioFile.delete();
                                                                        if (!deleted) {
                                                                            runOnUiThread(() -> {
                                                                                Toast.makeText(Download_Details.this, "音频文件删除失败", Toast.LENGTH_SHORT).show();
                                                                            });
                                                                        }
                                                                    }

                                                                    // The download-info file sits at a fixed
                                                                    // external-storage path, apart from the per-list
                                                                    // files.
                                                                    File downloadInfoFile = new File("/storage/emulated/0/MeloYou/SongList/下载管理" + ".json");
                                                                    if (downloadInfoFile.exists()) {
                                                                        String existingContent = readFileContent(downloadInfoFile);
                                                                        // An empty string, which readFileContent also
                                                                        // returns on a read error, leaves the file
                                                                        // untouched.
                                                                        if (!existingContent.isEmpty()) {
                                                                            JSONArray downloadArray = new JSONArray(existingContent);
                                                                            JSONArray newArray = new JSONArray();
                                                                            for (int i = 0; i < downloadArray.length(); i++) {
                                                                                JSONObject existingSong = downloadArray.getJSONObject(i);
                                                                                // An entry is dropped only when both rid and from
                                                                                // match. Example: for the song rid "1" from "wy", an
                                                                                // entry rid "1" from "tx" is kept, and one with rid
                                                                                // "1" from "wy" is removed.
                                                                                if (!existingSong.getString("rid").equals(song.getRid()) ||
                                                                                        !existingSong.getString("from").equals(song.getFrom())) {
                                                                                    newArray.put(existingSong);
                                                                                }
                                                                            }
                                                                            // 保存更新后的下载信息
                                                                            writeFileContent(downloadInfoFile, newArray.toString());
                                                                        }
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }).start();

                                                        // Shown at once, before the background deletion
                                                        // finishes or reports a failure.
                                                        Toast.makeText(Download_Details.this, "已删除：" + song.getName(), Toast.LENGTH_SHORT).show();

                                                    })
                                                    .setNegativeButton("取消", (dialogInterface, i) -> {
                                                        // Closes only the confirmation; the list and the
                                                        // files are unchanged.
                                                        dialogInterface.dismiss();
                                                    })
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


        // The adapter is attached before the data load, so the notify call in LoadingData reaches
        // an attached adapter.
        recyclerView.setAdapter(listAdapter);
        // onCreate runs on the UI thread, so the runOnUiThread inside LoadingData runs at once and
        // playList is already filled when the lines below run.
        String playlist = storageData.load("SongList", name+".json");
        LoadingData(playlist);

        binding.detailsTitle.setText(name);
        // Sets the count again here, so a list that failed to parse shows "0" instead of leaving
        // the text unset.
        binding.detailsNull.setText(playList.size()+" 首歌曲");

        // The play card plays the list from its first song after the same confirmation as a row
        // tap.
        binding.bfCard.setOnClickListener(view -> {
            vibrate();
            runOnUiThread(() -> {
                new MaterialAlertDialogBuilder(Download_Details.this)
                        .setTitle("播放歌单")
                        .setMessage("确定要将播放列表替换为"+ name +"吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The file is read before the empty check, but only the in-memory
                                // playList decides whether playback goes ahead.
                                String playlist = storageData.load("SongList", name+".json");

                                // An empty list shows a toast and returns before Collection.json
                                // is touched, so the current queue is kept.
                                if (playList.isEmpty()) {
                                    Toast.makeText(Download_Details.this, "歌单为空", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                cachedata.save(playlist,Download_Details.this,"Collection.json");

                                // Always the first song; the rest of this handler does the same
                                // steps as the row-tap handler.
                                Song song = playList.get(0);
                                try {
                                    // 创建歌曲对象
                                    JSONObject songJson = new JSONObject();
                                    songJson.put("rid", song.getRid());
                                    songJson.put("name", song.getName());
                                    songJson.put("artist", song.getArtist());
                                    songJson.put("pic", song.getPic());
                                    songJson.put("lrc", song.getLrc());
                                    songJson.put("url", song.getUrl());
                                    songJson.put("from", song.getFrom());
                                    String jsonString = songJson.toString();
                                    cachedata.save(jsonString,Download_Details.this,"nowPlaying.json");

                                    cachedata.save("0", Download_Details.this, "playbackProgress.json");

                                    // 异步获取歌词和图片
                                    new Thread(() -> {
                                        try {
                                            LrcGet lrcGet = new LrcGet();
                                            String from = song.getFrom();

                                            // Same branching as the row-tap path: "tx" skips
                                            // plGet, and every source that is neither "wy" nor
                                            // "tx" uses kuwo/kw.
                                            if ("wy".equals(from)) {
                                                lrcGet.wy(Download_Details.this);
                                                plGet.wy(Download_Details.this);
                                            } else if ("cenguigui".equals(from)) {
                                                lrcGet.kuwo(Download_Details.this);
                                                plGet.kw(Download_Details.this);
                                            } else if ("tx".equals(from)) {
                                                lrcGet.tx(Download_Details.this);
                                            } else {
                                                lrcGet.kuwo(Download_Details.this);
                                                plGet.kw(Download_Details.this);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }).start();

                                    // 发送广播通知各页面更新
                                    Intent reloadIntent = new Intent("RELOAD_PLAYLIST");
                                    reloadIntent.setPackage(getPackageName());
                                    sendBroadcast(reloadIntent);

                                    Intent playIntent = new Intent("PLAY_NEW_SONG");
                                    playIntent.setPackage(getPackageName());
                                    sendBroadcast(playIntent);

                                    Intent updateIntent = new Intent("SONG_INFO_UPDATED");
                                    updateIntent.setPackage(getPackageName());
                                    sendBroadcast(updateIntent);

                                    // 跳转到播放页面
                                    Intent intent = new Intent(Download_Details.this, SongPlay.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(Download_Details.this,"播放失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            });
        });

    }

    /**
     * Parses the list JSON into a local list first, so a bad entry or missing key throws before
     * playList is touched, leaving the old contents and the empty view in place. On success it
     * swaps the contents in on the UI thread, shows the list, hides the empty view and updates the
     * count.
     */
    public void LoadingData(String json){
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
            // The list changes and view updates run on the UI thread, so they happen where the
            // adapter is read.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playList.clear();
                    playList.addAll(songs);
                    listAdapter.notifyDataSetChanged();
                    recyclerView.setVisibility(View.VISIBLE);
                    binding.listNull.setVisibility(View.GONE);
                    binding.detailsNull.setText(playList.size()+" 首歌曲");
                }
            });
        }catch (Exception err){
            err.printStackTrace();
        }
    }

    /**
     * Plays the reverse of the slide used when opening SongPlay whenever this screen closes.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.drawable.slide_in_top, R.drawable.slide_out_bottom);
    }

    /**
     * Gives a short tap of feedback: 15 ms at amplitude 100 on a 1 to 255 scale through
     * VibrationEffect on API 26 and up, and the duration-only call below that; it does nothing
     * without a vibrator.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            int duration = 15;
            int amplitude = 100;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            } else {vibrator.vibrate(duration);}
        }
    }

    /**
     * Formats the current local time as a bracketed prefix, for example "[14:03:07.250] ".
     */
    private String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        return "[" + sdf.format(new Date()) + "] ";
    }

    /**
     * Sizes the buffer to the file length, makes one read call and decodes the bytes as UTF-8; any
     * exception returns "", so callers treat a read error like an empty file.
     */
    private String readFileContent(File file) {
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            fis.close();
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * FileOutputStream truncates the file before writing, so the content replaces the old data;
     * errors are only printed.
     */
    private void writeFileContent(File file, String content) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content.getBytes("UTF-8"));
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
