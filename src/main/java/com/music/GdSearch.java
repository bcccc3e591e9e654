/*
 * Shows a list of entries read from the cached "GdList.json" and, on demand, fetches one entry's
 * songs over HTTP by its rid. Tapping an entry converts the fetched songs into flat song objects,
 * caches them as "Bang_Details.json" and opens Bang_Details. The more action runs the same fetch
 * and conversion but writes the result into the "SongList" folder under a name built from the
 * entry's name. Network and JSON work runs on worker threads. Anything that touches views or the
 * adapter is posted back with runOnUiThread, and gdlist is the list the adapter shows.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.music.Adadpter.SongListAdapter;
import com.music.Tool.CacheData;
import com.music.Tool.ExternalCacheData;
import com.music.Tool.Song;
import com.music.Utils.LoadingBottomSheet;
import com.music.databinding.LayoutGdSearchBinding;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GdSearch extends AppCompatActivity {
    private LayoutGdSearchBinding binding;
    SongListAdapter songListAdapter;
    /**
     * This is the same list instance handed to the adapter, so LoadingData refills it in place and
     * notifies the adapter instead of replacing it.
     */
    List<Song> gdlist=new ArrayList<>();
    RecyclerView recyclerView;
    ExternalCacheData storageData;
    /**
     * cachedata is given a Context and a file name. storageData is given a folder name and a file
     * name instead.
     */
    CacheData cachedata = new CacheData();
    OkHttpClient okhttp = new OkHttpClient();
    String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = LayoutGdSearchBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The flag is OR-ed into the existing attribute flags so other window flags are kept. It
        // lets the layout extend past the usual screen limits.
        getWindow().getAttributes().flags |=
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        // This is null when the intent carries no "name" extra.
        name=getIntent().getStringExtra("name");
        binding.searchTitle.setText(name);
        binding.toolbar.setNavigationOnClickListener(v -> finish());
        storageData = new ExternalCacheData();
        recyclerView=binding.gdList;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        songListAdapter = new SongListAdapter(gdlist);
        recyclerView.setAdapter(songListAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        // The loading sheet is shown on the UI thread before the worker starts, so it is already
        // visible while the request runs.
        songListAdapter.setOnItemClickListener((song, position) -> {
            vibrate();
            LoadingBottomSheet bottomSheet = LoadingBottomSheet.newInstance("正在寻找歌单中...");
            bottomSheet.show(getSupportFragmentManager(), "loading_home");

            new Thread(() -> {
                try {
                    // The entry's rid is used as the uid, and the limit of 9999 asks for the whole
                    // list in one request.
                    Request request = new Request.Builder()
                            .url("https://node.api.xfabe.com/api/wangyi/userSongs?uid=" + song.getRid() + "&limit=9999")
                            .build();

                    Response response = okhttp.newCall(request).execute();
                    // If the body is not JSON or has no "data" key, a JSONException jumps straight
                    // to the catch below.
                    String responseBody = response.body().string();
                    JSONObject json = new JSONObject(responseBody);

                    // "data" is either an object holding "songs" or the song array itself
                    Object dataField = json.get("data");
                    // If "data" is an object without a "songs" array, songs is null. The length()
                    // call below then throws, which ends in the failure toast.
                    JSONArray songs = dataField instanceof JSONObject ? ((JSONObject) dataField).optJSONArray("songs") : dataField instanceof JSONArray ? (JSONArray) dataField : new JSONArray();

                    JSONArray resultArray = new JSONArray();
                    for (int i = 0; i < songs.length(); i++) {
                        JSONObject songObj = songs.getJSONObject(i);
                        JSONObject songInfo = new JSONObject();
                        // The keys match the ones LoadingData reads into a Song, and missing
                        // fields become "". For example, id "123" gives lrc
                        // "123&lv=-1&kv=-1&tv=-1", and "from" is always "wy".
                        songInfo.put("rid", songObj.optString("id", ""));
                        songInfo.put("name", songObj.optString("name", ""));
                        songInfo.put("artist", songObj.optString("artistsname", ""));
                        songInfo.put("pic", songObj.optString("picurl", ""));
                        String musicId = songObj.optString("id", "");
                        String lrcUrl = musicId + "&lv=-1&kv=-1&tv=-1";
                        songInfo.put("lrc", lrcUrl);
                        String url = songObj.optString("url", "");
                        songInfo.put("url", url);
                        songInfo.put("from", "wy");
                        resultArray.put(songInfo);
                    }

                    // The file is written before the UI post that starts Bang_Details, so it
                    // already exists when the new screen is launched.
                    cachedata.save(resultArray.toString(), this, "Bang_Details.json");

                    runOnUiThread(() -> {
                        // dismissAllowingStateLoss avoids an exception if the activity state was
                        // already saved while the request ran.
                        bottomSheet.dismissAllowingStateLoss();
                        Intent intent = new Intent(this, Bang_Details.class);
                        startActivity(intent);
                        // The finish override below plays the reverse animation pair when this
                        // screen closes.
                        overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
                    });

                } catch (Exception err) {
                    // The sheet is always dismissed so it never stays on screen, and the user is
                    // told the playlist could not be loaded.
                    err.printStackTrace();
                    runOnUiThread(() -> {
                        bottomSheet.dismissAllowingStateLoss();
                        Toast.makeText(this, "歌单加载失败", Toast.LENGTH_SHORT).show();
                    });
                }
            }).start();
        });
        // The dialog offers a single option, so the click handler ignores which.
        songListAdapter.setOnMoreClickListener((song, position, view) -> {
            vibrate();
            // The listener already runs on the UI thread, and runOnUiThread runs the block at once
            // in that case.
            runOnUiThread(() -> {
                String[] items = {"移动到歌单"};
                new MaterialAlertDialogBuilder(this)
                        .setTitle("请选择操作")
                        .setItems(items, (dialog, which) -> {
                            LoadingBottomSheet bottomSheet = LoadingBottomSheet.newInstance("正在移动歌单...");
                            bottomSheet.show(getSupportFragmentManager(), "loading_home");

                            // The fetch and conversion repeat the item-click path, but the result
                            // goes to storageData instead of the cache, and no screen is opened.
                            new Thread(() -> {
                                try {
                                    Request request = new Request.Builder()
                                            .url("https://node.api.xfabe.com/api/wangyi/userSongs?uid=" + song.getRid() + "&limit=9999")
                                            .build();

                                    Response response = okhttp.newCall(request).execute();
                                    String responseBody = response.body().string();
                                    JSONObject json = new JSONObject(responseBody);

                                    Object dataField = json.get("data");
                                    JSONArray songs = dataField instanceof JSONObject ? ((JSONObject) dataField).optJSONArray("songs") : dataField instanceof JSONArray ? (JSONArray) dataField : new JSONArray();

                                    JSONArray resultArray = new JSONArray();
                                    for (int i = 0; i < songs.length(); i++) {
                                        JSONObject songObj = songs.getJSONObject(i);
                                        JSONObject songInfo = new JSONObject();
                                        songInfo.put("rid", songObj.optString("id", ""));
                                        songInfo.put("name", songObj.optString("name", ""));
                                        songInfo.put("artist", songObj.optString("artistsname", ""));
                                        songInfo.put("pic", songObj.optString("picurl", ""));
                                        String musicId = songObj.optString("id", "");
                                        String lrcUrl = musicId + "&lv=-1&kv=-1&tv=-1";
                                        songInfo.put("lrc", lrcUrl);
                                        String url = songObj.optString("url", "");
                                        songInfo.put("url", url);
                                        songInfo.put("from", "wy");
                                        resultArray.put(songInfo);
                                    }

                                    // The name is cleaned first, for example "A/B:C" becomes
                                    // "A_B_C.json", and a null or empty name becomes
                                    // "unnamed_playlist.json".
                                    String safeFileName = sanitizeFileName(song.getName()) + ".json";
                                    storageData.save(resultArray.toString(), "SongList", safeFileName);

                                    runOnUiThread(() -> {
                                        bottomSheet.dismissAllowingStateLoss();
                                        Toast.makeText(this, "歌单移动成功!", Toast.LENGTH_SHORT).show();
                                    });
                                } catch (Exception err) {
                                    err.printStackTrace();
                                    // Any exception, whether from the network, parsing or saving,
                                    // ends here with the same message.
                                    runOnUiThread(() -> {
                                        bottomSheet.dismissAllowingStateLoss();
                                        Toast.makeText(this, "歌单移动失败，文件名可能无效。", Toast.LENGTH_SHORT).show();
                                    });
                                }
                            }).start();
                        })
                        .setNegativeButton("取消", null)
                        .show();
            });
        });
        // The initial list comes from the cache. On a parse error LoadingData only logs, so the
        // list stays empty.
        String data = cachedata.load(this, "GdList.json");
        LoadingData(data);
    }
    /**
     * Parses a JSON array of song objects into Songs. getString throws on a missing key, so one
     * incomplete entry abandons the whole load. The new list is built locally first, and gdlist is
     * only swapped once parsing has fully succeeded.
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
            // The swap and the notify are posted to the UI thread, so this method can be called
            // from any thread without the adapter seeing a half-filled list.
            runOnUiThread(() -> {
                gdlist.clear();
                gdlist.addAll(songs);
                songListAdapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
            });
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Gives a 15 ms tap at amplitude 100 on a 1–255 scale. It uses VibrationEffect on API 26 and
     * up, and the duration-only call below that. It does nothing if the device has no vibrator.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            int duration = 15;
            int amplitude = 100;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            } else {
                vibrator.vibrate(duration);
            }
        }
    }
    private String sanitizeFileName(String name) {
        if (name == null || name.isEmpty()) {
            return "unnamed_playlist";
        }

        // Each of \ / : * ? " < > | is replaced by "_". The doubled backslashes in the literal
        // produce one escaped backslash inside the character class.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
    @Override
    public void finish() {
        // Because the animation is applied here, every way of closing the screen plays it,
        // including the toolbar's back arrow.
        super.finish();
        overridePendingTransition(R.drawable.slide_in_top, R.drawable.slide_out_bottom);
    }
}
