/*
 * Builds the home tab: a time-of-day greeting, a pager of up to three featured charts, a
 * two-column grid with the remaining chart entries, and a mini player bar tied to a bound
 * MusicService. Chart lists are fetched on worker threads from whichever source the "SongList" key
 * in Config.json names ("qq", "kw" or "kg"). Each source's entries are turned into the same
 * seven-key JSON shape, saved to rankingList.json, and then read back into both the pager and the
 * grid. onCreateView first prepares the storage folders and config, then binds the service and
 * wires the buttons. A one-second main-thread poll keeps the play icon and progress bar current;
 * onPause and onDestroy stop it.
 */
package com.music.UI;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.search.SearchBar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.kongzue.dialogx.DialogX;
import com.kongzue.dialogxmaterialyou.style.MaterialYouStyle;
import com.music.Adadpter.SongListAdapter;
import com.music.Bang_Details;
import com.music.R;
import com.music.Search;
import com.music.Service.LrcFloatingService;
import com.music.Service.MusicService;
import com.music.Service.TopLrcService;
import com.music.SongPlay;
import com.music.Tool.CacheData;
import com.music.Tool.CrashHandler;
import com.music.Tool.ExternalCacheData;
import com.music.Tool.MYAPI;
import com.music.Tool.Song;
import com.music.Utils.LoadingBottomSheet;
import com.music.Utils.TitleBottomSheet;
import com.music.Utils.UpdateBottomSheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose fields are shared between the main thread and many short-lived worker threads;
 * list contents and views are only changed inside runOnUiThread blocks.
 */
public class Home extends Fragment {
    /**
     * Grid adapter; it is built around songList, so the grid only changes when songList is edited
     * and then notified.
     */
    SongListAdapter songListAdapter;
    RecyclerView recyclerView;
    /**
     * Backing list for the grid, cleared and refilled on the UI thread by LoadingData and the
     * source-switch handlers.
     */
    List<Song> songList = new ArrayList<>();
    /**
     * Raw ranking JSON read from the cache in onCreateView; a non-empty value other than "[]"
     * skips the network fetch on that pass.
     */
    String hotsong;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so every use is
     * guarded by isServiceBound and a null check.
     */
    private MusicService musicService;
    MYAPI  myapi;
    /**
     * One client shared by every background request in this fragment; each call uses blocking
     * execute(), so each call is made off the main thread.
     */
    OkHttpClient okhttp = new OkHttpClient();
    /**
     * Accessor for named files under named subfolders; calls pass content first, then subfolder,
     * then file name (for example Config/Config.json).
     */
    ExternalCacheData storageData;
    private View view;
    TabLayout dailyMixIndicator;
    ViewPager2 dailyMixPager;
    ImageButton dailyMixPlay;
    DailyMixAdapter dailyMixAdapter;
    AlertDialog loadingDialog;
    SearchBar search;
    String latestVersion;
    String updateLog;
    String noticeText;
    /**
     * Accessor for named files such as rankingList.json, nowPlaying.json, err.json and
     * Bang_Details.json; save takes content, context and name, load takes context and name.
     */
    CacheData cachedata = new CacheData();  
    TextView greetingText;
    /**
     * Compared as an exact string with the fetched latest version in NewApp; any difference at all
     * brings up the update sheet.
     */
    String appVersion="1.5.2";
    MaterialButton playBtn;
    MaterialButton leftBtn;
    MaterialButton rightBtn;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onDestroy; the button handlers
     * read it before touching musicService.
     */
    private boolean isServiceBound = false;
    /**
     * Self-rescheduling poll created near the end of onCreateView; posted on connect and on
     * resume, removed in onPause and onDestroy.
     */
    private Runnable updatePlayButtonRunnable;
    /**
     * Bound to the main looper, so everything posted here, including the poll and the delayed icon
     * refreshes, runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last accepted click on any of the three throttled player buttons; they share
     * this one value.
     */
    private long lastClickTime = 0;
    /**
     * Minimum gap in milliseconds between accepted throttled clicks.
     */
    private static final long MIN_CLICK_INTERVAL = 1000;
    /**
     * Connection callbacks arrive on the main thread after bindService returns, so
     * updatePlayButtonRunnable has been assigned by the time it is posted here.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();
            isServiceBound = true;
            // The service reference is stored before this check, so it is kept even if the
            // fragment has detached; only the UI work is skipped.
            if (getActivity() == null || !isAdded()) return;
            
            updatePlayButtonState();
            // Starts the once-a-second poll that refreshes the play icon and progress bar.
            handler.post(updatePlayButtonRunnable);
            updateNowPlayingInfo();
            try {
                // An existing non-empty nowPlaying.json means a song was restored, so the service
                // is asked to prepare its play URL without starting playback.
                String nowPlayingData = cachedata.load(getActivity(),"nowPlaying.json");
                if (nowPlayingData != null && !nowPlayingData.isEmpty() && isServiceBound && musicService != null) {
                    musicService.getCurrentSongPlayUrlWithoutPlay();
                    // The icon is refreshed again after 500 ms, giving the service time to change
                    // state after the request above.
                    handler.postDelayed(() -> updatePlayButtonState(), 500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isServiceBound = false;
            musicService = null;
        }
    };
    /**
     * Listens for the in-app "SONG_INFO_UPDATED" broadcast; it is registered at the end of
     * onCreateView and unregistered in onDestroy.
     */
    private BroadcastReceiver songUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNowPlayingInfo();
            updatePlayButtonState();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept in the view field because later methods such as
        // updateNowPlayingInfo and the poll look up child views through it.
        view = inflater.inflate(R.layout.layout_home, container, false);
        // Initialises the DialogX library and sets its global style before any of its dialogs can
        // be shown.
        DialogX.init(getActivity());
        DialogX.globalStyle=new MaterialYouStyle();
        search = view.findViewById(R.id.search);
        playBtn = view.findViewById(R.id.play);
        leftBtn = view.findViewById(R.id.left);
        rightBtn = view.findViewById(R.id.right);
        greetingText = view.findViewById(R.id.greeting_text);
        dailyMixPager = view.findViewById(R.id.daily_mix_pager);
        dailyMixIndicator = view.findViewById(R.id.daily_mix_indicator);
        dailyMixPlay = view.findViewById(R.id.daily_mix_play);
        myapi = new MYAPI();
        storageData = new ExternalCacheData();

        // Two plain-text fetches on a worker thread: a flag that controls the group prompt and the
        // link that the prompt opens.
        new Thread(() -> {
            try {
                Request request = new Request.Builder().url("http://music-app.example/app/show.txt").build();
                Response response = okhttp.newCall(request).execute();
                String showGroupFlag = response.body().string();
                Request request2 = new Request.Builder().url("http://music-app.example/app/pd.txt").build();
                Response response2 = okhttp.newCall(request2).execute();
                String groupLink = response2.body().string();
                
                // Only the exact text "true" enables the prompt; whitespace or any other value
                // leaves it off.
                if (showGroupFlag.equals("true")) {
                    // 检查是否需要显示（3天间隔）
                    SharedPreferences prefs = getActivity().getSharedPreferences("dialog_config", Context.MODE_PRIVATE);
                    long lastShowTime = prefs.getLong("last_show_time", 0);
                    long currentTime = System.currentTimeMillis();
                    // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, which fits in an int. On first run
                    // the stored time is 0, so the gap is always large enough and the prompt
                    // shows.
                    long threeDaysMillis = 3 * 24 * 60 * 60 * 1000; // 3天的毫秒数

                    if (currentTime - lastShowTime >= threeDaysMillis) {
                        // The show time is written inside this UI block as soon as the dialog is
                        // shown, whichever button the user picks later.
                        getActivity().runOnUiThread(() -> {
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setTitle("MeloYou")
                                    .setMessage("欢迎加入官方交流群！")
                                    .setPositiveButton("确定", (dialog1, which) -> {
                                        vibrate();
                                        // The fetched link is trimmed, and only an http or https
                                        // scheme opens a browser intent; any other scheme does
                                        // nothing on confirm.
                                        Uri groupUri = Uri.parse(groupLink.trim());
                                        String scheme = groupUri.getScheme();
                                        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, groupUri);
                                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton("取消",null)
                                    .show();
                            // 更新显示时间
                            prefs.edit().putLong("last_show_time", currentTime).apply();
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        
        // Runs before anything below reads Config.json: it creates the folders and either starts
        // the config download prompt or the update check.
        checkAndCreateFolder();
        setupGreeting();
        setupDailyMix();

        // Installs the crash handler for this activity's context before the crash-report flag
        // below is read.
        CrashHandler.getInstance().init(getActivity());
        // Seeds an empty Collection.json on first run so later loads find the file.
        File collectionFile = new File(getActivity().getFilesDir(), "Collection.json");
        if (!collectionFile.exists()){
            cachedata.save("",getActivity(),"Collection.json");
        }
        // err.json holds "true" when no crash report is pending; it is created with "true" so a
        // fresh install shows no dialog.
        File errFile = new File(getActivity().getFilesDir(), "err.json");
        if (!errFile.exists()){
            cachedata.save("true",getActivity(),"err.json");
        }
        String crashHandled=cachedata.load(getActivity(),"err.json");
        // Any value other than "true" shows the crash dialog once. Both buttons write "true" back,
        // and the dialog cannot be dismissed by back or an outside tap, so one of them must be
        // pressed.
        if (!crashHandled.equals("true")){
            getActivity().runOnUiThread(()->{
                AlertDialog dialogs = new MaterialAlertDialogBuilder(getActivity())
                        .setTitle("MeloYou")
                        .setMessage("刚刚软件发生了崩溃，为了软件能修复此bug，崩溃日志已自动复制至剪切板，希望前往交流群反馈")
                        .setPositiveButton("确定",(dialog1, which)->{
                            cachedata.save("true",getActivity(),"err.json");
                            Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://qm.qq.com/q/PLACEHOLDER"));
                            startActivity(intent);
                        })
                        .setNegativeButton("取消",(dialog1, which)->{
                            cachedata.save("true",getActivity(),"err.json");
                        })
                        .setCancelable(false)
                        .create();
                dialogs.setCanceledOnTouchOutside(false);
                dialogs.show();
            });
        }
        // Seeds empty key, search-history, favourites and download-list files in the external
        // folders when they are missing.
        File keys = new File("/storage/emulated/0/MeloYou/KEYS/", "XLMUSIC.txt");
        if (!keys.exists()){
            storageData.save("","KEYS","XLMUSIC.txt");
        }
        File searchHistoryFile = new File("/storage/emulated/0/MeloYou/History/", "历史搜索.json");
        if (!searchHistoryFile.exists()){
            storageData.save("","History","历史搜索.json");
        }
        File favoritesFile = new File("/storage/emulated/0/MeloYou/SongList/", "我的收藏.json");
        if (!favoritesFile.exists()){
            storageData.save("","SongList","我的收藏.json");
        }
        File downloadListFile = new File("/storage/emulated/0/MeloYou/SongList/", "下载管理.json");
        if (!downloadListFile.exists()){
            storageData.save("","SongList","下载管理.json");
        }

        // 优先使用缓存数据
        hotsong = cachedata.load(getActivity(),"rankingList.json");

        // Cache first: a saved ranking that is neither empty nor "[]" is shown right away with no
        // network call.
        if (hotsong != null && !hotsong.isEmpty() && !hotsong.equals("[]")) {
            LoadingData(hotsong);
        } else {
            // 如果缓存为空，才进行网络请求
            try {
                    // "qq" and "kg" fetch their default charts; any other value falls through to
                    // the "kw" list named by ListName. If Config.json is missing or cannot be
                    // parsed yet, the exception is caught and nothing is fetched on this pass.
                    String data = storageData.load("Config","Config.json");
                    JSONObject jsonobject = new JSONObject(data);
                    String listname=jsonobject.getString("ListName");
                    if (jsonobject.getString("SongList").equals("qq")){
                        qqlist();
                    }else if (jsonobject.getString("SongList").equals("kg")){
                        kglist();
                    }else {
                        kwlist(listname);
                    }
            }catch (Exception err){
                err.printStackTrace();
            }
        }

        // Two-column grid; nested scrolling is turned off so the grid scrolls with its parent
        // instead of on its own.
        recyclerView = view.findViewById(R.id.hot_list);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        songListAdapter = new SongListAdapter(songList,true);
        // Opening a chart: show a loading sheet, fetch that chart's tracks for the current source
        // on a worker thread, turn them into the shared seven-key shape, save them to
        // Bang_Details.json, and only then start Bang_Details.
        songListAdapter.setOnItemClickListener((song, position) -> {
            vibrate();
            LoadingBottomSheet bottomSheet = LoadingBottomSheet.newInstance("正在寻找歌单中...");
            bottomSheet.show(getActivity().getSupportFragmentManager(), "loading_home");
            
            new Thread(()->{
                try{
                    String data = storageData.load("Config","Config.json");
                    // The source is read from Config.json at click time, so a source switch made
                    // earlier in the session takes effect here.
                    String chartSource=new JSONObject(data).getString("SongList");
                    if (chartSource.equals("qq")){
                        Request request = new Request.Builder().url("https://cyapi.top/API/music_hot.php?apikey=YOUR_API_KEY&id="+song.getRid()).build();
                        Response response = okhttp.newCall(request).execute();
                        String responseBody = response.body().string();
                        JSONArray MusicList = new JSONArray(responseBody);
                        JSONArray result = new JSONArray();
                        for (int i = 0; i < MusicList.length(); i++){
                            JSONObject data1 = MusicList.getJSONObject(i);
                            // This source's track id ("song_mid") becomes rid and is also used to
                            // build the lyric URL below.
                            String rid = data1.getString("song_mid");
                            JSONObject Result = new JSONObject();
                            Result.put("rid",rid);
                            Result.put("name",data1.getString("song_name"));
                            Result.put("pic",data1.getString("cover"));
                            Result.put("artist",data1.getString("songer_name"));
                            Result.put("lrc","https://api.xingzhige.com/API/lyrc/?type=qq&mid="+rid);
                            // Every branch leaves url empty; it is never filled in here.
                            Result.put("url","");
                            Result.put("from","tx");
                            result.put(Result);
                        }
                        // The file is written before the activity is started, so Bang_Details.json
                        // already holds this chart when the new screen opens.
                        cachedata.save(result.toString(),getActivity(),"Bang_Details.json");
                        getActivity().runOnUiThread(()->{
                            bottomSheet.dismissAllowingStateLoss();
                            Intent intent =new Intent(getActivity(), Bang_Details.class);
                            startActivity(intent);
                            // The slide animations are applied right after startActivity.
                            getActivity().overridePendingTransition(R.drawable.slide_in_bottom,R.drawable.slide_out_top);
                        });
                    } else if (chartSource.equals("kw")){
                        // Asks for up to 100 tracks of the chosen list, using the entry's rid as
                        // the list id.
                        Request request = new Request.Builder().url("http://kw-api.cenguigui.cn?id="+song.getRid()+"&limit=100&type=list").build();
                        Response response = okhttp.newCall(request).execute();
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        JSONObject Data = jsonResponse.getJSONObject("data");
                        JSONArray Musiclist = Data.getJSONArray("musicList");
                        JSONArray result = new JSONArray();
                        for (int i = 0; i < Musiclist.length(); i++) {
                            JSONObject data1 = Musiclist.getJSONObject(i);
                            String rid = data1.getString("rid");
                            JSONObject Result = new JSONObject();
                            Result.put("rid",rid);
                            Result.put("name",data1.getString("name"));
                            Result.put("pic",data1.getString("pic"));
                            Result.put("artist",data1.getString("artist"));
                            // This source's lyric URL is built from the track rid.
                            Result.put("lrc","http://www.kuwo.cn/openapi/v1/www/lyric/getlyric?musicId="+rid);
                            Result.put("url","");
                            Result.put("from","kw");
                            result.put(Result);
                        }
                        cachedata.save(result.toString(),getActivity(),"Bang_Details.json");
                        getActivity().runOnUiThread(()->{
                            bottomSheet.dismissAllowingStateLoss();
                            Intent intent =new Intent(getActivity(), Bang_Details.class);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.drawable.slide_in_bottom,R.drawable.slide_out_top);
                        });
                    } else if (chartSource.equals("kg")) {
                        // Asks for page 1 with up to 100 tracks of the chart whose rankid equals
                        // the entry's rid.
                        Request request = new Request.Builder().url("http://mobilecdnbj.kugou.com/api/v3/rank/song?version=9108&ranktype=0&plat=0&pagesize=100&area_code=1&page=1&volid=35050&rankid="+song.getRid()+"&with_res_tag=0").build();
                        Response response = okhttp.newCall(request).execute();
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        JSONObject Data = jsonResponse.getJSONObject("data");
                        JSONArray dataArray = Data.getJSONArray("info");
                        JSONArray result = new JSONArray();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject data1 = dataArray.getJSONObject(i);
                            JSONObject Result = new JSONObject();
                            // This branch uses optString, so a missing hash or songname becomes ""
                            // instead of throwing as getString would in the other branches.
                            Result.put("rid",data1.optString("hash", ""));
                            Result.put("name",data1.optString("songname", ""));
                            // 从 authors 数组中获取封面和歌手名（取第一个作者）
                            String pic = "";
                            String artist = "";
                            JSONArray authors = data1.optJSONArray("authors");
                            // Only the first author is used. With no authors, pic and artist stay
                            // "".
                            if (authors != null && authors.length() > 0) {
                                JSONObject firstAuthor = authors.getJSONObject(0);
                                String avatar = firstAuthor.optString("sizable_avatar", "");
                                artist = firstAuthor.optString("author_name", "");
                                // 替换 {size} 为实际尺寸 1200
                                if (!avatar.isEmpty()) {
                                    // A size placeholder becomes 1200; for example a path ending
                                    // "{size}/a.jpg" becomes "1200/a.jpg". An empty avatar leaves
                                    // pic as "".
                                    pic = avatar.replace("{size}", "1200");
                                }
                            }
                            Result.put("pic",pic);
                            Result.put("artist",artist);
                            // No lyric URL is built for this source.
                            Result.put("lrc","");
                            Result.put("url","");
                            Result.put("from","kg");
                            result.put(Result);
                        }
                        cachedata.save(result.toString(),getActivity(),"Bang_Details.json");
                        getActivity().runOnUiThread(()->{
                            bottomSheet.dismissAllowingStateLoss();
                            Intent intent =new Intent(getActivity(), Bang_Details.class);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.drawable.slide_in_bottom,R.drawable.slide_out_top);
                        });
                    }
                }catch (Exception err){
                    err.printStackTrace();
                    // Any network or JSON failure is caught here, and the loading sheet is
                    // dismissed if the fragment still has an activity.
                    if (getActivity() != null) getActivity().runOnUiThread(bottomSheet::dismissAllowingStateLoss);
                }
            }).start();
        });
        recyclerView.setAdapter(songListAdapter);

        // 加载正在播放的信息
        updateNowPlayingInfo();

        // Starting the service as well as binding it keeps it running after unbindService in
        // onDestroy, as Android does for started services.
        Intent serviceIntent = new Intent(getActivity(), MusicService.class);
        getActivity().startService(serviceIntent);
        getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Each tick refreshes the play icon and, when bound, the progress bar, then posts itself
        // again one second later.
        updatePlayButtonRunnable = new Runnable() {
            @Override
            public void run() {
                updatePlayButtonState();
                if (isServiceBound && musicService != null) {
                    try {
                        long currentPos = musicService.getCurrentPosition();
                        long duration = musicService.getDuration();
                        // Only durations strictly between 0 and 86,400,000 ms (one day) are
                        // applied, so the int casts cannot overflow. For example, a 215,000 ms
                        // track sets max to 215000 and progress to the current position.
                        if (duration > 0 && duration < 86400000 && view.findViewById(R.id.progress) != null) {
                            ((LinearProgressIndicator) view.findViewById(R.id.progress)).setMax((int) duration);
                            ((LinearProgressIndicator) view.findViewById(R.id.progress)).setProgress((int) currentPos);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The runnable re-posts itself on every tick, so the poll only stops when
                // removeCallbacks is called for it.
                handler.postDelayed(this, 1000);
            }
        };


        // Opens the search screen with a right-to-left slide.
        search.setOnClickListener(v->{
            // 添加震动反馈
            vibrate();
            // 直接跳转到搜索页面
            Intent intent = new Intent(getActivity(), Search.class);
            startActivity(intent);
            // 添加从右到左的动画
            getActivity().overridePendingTransition(R.drawable.slide_in_right, R.drawable.slide_out_left);
        });
        
        // 切歌单按钮点击事件
            view.findViewById(R.id.switch_playlist_btn).setOnClickListener(v -> {
                vibrate();
                // 弹出选择歌单的对话框
                new MaterialAlertDialogBuilder(getActivity())
                    .setTitle("选择音乐源")
                    .setItems(new String[]{"QQ音乐", "酷我音乐", "酷狗音乐"}, (dialog, which) -> {
                        if (which == 0) {
                            // 选择QQ音乐
                            try {
                                String configJson = storageData.load("Config", "Config.json");
                                JSONObject configObj = new JSONObject(configJson);
                                // The new source is saved before the fetch starts, so the config
                                // is switched even if the request below fails.
                                configObj.put("SongList", "qq");
                                storageData.save(configObj.toString(), "Config", "Config.json");
                                LoadingBottomSheet bottomSheet = LoadingBottomSheet.newInstance("正在寻找歌单中...");
                                bottomSheet.show(getParentFragmentManager(), "loading_home");
                                new Thread(()->{
                                    try {
                                        Request request = new Request.Builder().url("https://cyapi.top/API/music_hot.php?apikey=YOUR_API_KEY").build();
                                        Response response = okhttp.newCall(request).execute();
                                        String responseBody = response.body().string();
                                        JSONArray musicList = new JSONArray(responseBody);
                                        JSONArray result = new JSONArray();
                                        for (int i = 0; i < musicList.length(); i++){
                                            JSONObject music = musicList.getJSONObject(i);
                                            JSONObject Result = new JSONObject();
                                            Result.put("rid",music.getString("list_id"));
                                            Result.put("name",music.getString("list_name"));
                                            Result.put("pic",music.getString("list_cover"));
                                            Result.put("artist","QQ音乐");
                                            Result.put("lrc","");
                                            Result.put("url","");
                                            Result.put("from","tx");
                                            result.put(Result);
                                        }
                                        // The result is saved and then read back from the file on
                                        // the UI thread, so the grid and pager both come from the
                                        // same rankingList.json.
                                        cachedata.save(result.toString(),getActivity(),"rankingList.json");
                                        getActivity().runOnUiThread(()->{
                                            bottomSheet.dismissAllowingStateLoss();
                                            // Clearing first means the old source's entries
                                            // disappear even if LoadingData then fails to parse
                                            // the new data.
                                            songList.clear();
                                            String data = cachedata.load(getActivity(),"rankingList.json");
                                            LoadingData(data);
                                            loadDailyMixFromFile();
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (getActivity() != null) getActivity().runOnUiThread(bottomSheet::dismissAllowingStateLoss);
                                    }
                                }).start();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        } else if (which == 1) {
                            // 选择酷我音乐
                            String[] items2 = {"翻唱", "网络", "伤感", "欧美", "精选", "最热"};
                            new MaterialAlertDialogBuilder(getActivity())
                                .setTitle("请选择分类")
                                .setItems(items2, (dialog2, which2) -> {
                                    // Same six labels as items2, so which2 maps straight to a
                                    // name; for example, tapping the third row passes names[2].
                                    String[] names = {"翻唱", "网络", "伤感", "欧美", "精选", "最热"};
                                    szlist(names[which2]);
                                }).show();
                        } else if (which == 2) {
                            // 选择酷狗音乐
                            try {
                                String configJson = storageData.load("Config", "Config.json");
                                JSONObject configObj = new JSONObject(configJson);
                                configObj.put("SongList", "kg");
                                storageData.save(configObj.toString(), "Config", "Config.json");
                                LoadingBottomSheet bottomSheet = LoadingBottomSheet.newInstance("正在寻找歌单中...");
                                bottomSheet.show(getParentFragmentManager(), "loading_home");
                                new Thread(()->{
                                    try {
                                        // Fetches, saves and returns the chart list; an exception
                                        // here reaches the catch below, which dismisses the sheet.
                                        saveKgRankList();
                                        getActivity().runOnUiThread(()->{
                                            bottomSheet.dismissAllowingStateLoss();
                                            songList.clear();
                                            String data = cachedata.load(getActivity(),"rankingList.json");
                                            LoadingData(data);
                                            loadDailyMixFromFile();
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (getActivity() != null) getActivity().runOnUiThread(bottomSheet::dismissAllowingStateLoss);
                                    }
                                }).start();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        }
                    }).show();
            });
        // 播放控制按钮
        View playerBar = view.findViewById(R.id.player_bar);
        // When the service reports playback, the bar only opens the player. Otherwise it first
        // sends "PLAY_NEW_SONG", limited to this app's package, and then opens the player.
        playerBar.setOnClickListener(v -> {
            vibrate();
            // 检查是否有正在播放的歌曲
            if (isServiceBound && musicService != null && musicService.isPlaying()) {
                // 如果有正在播放的歌曲，跳转到SongPlay
                Intent intent = new Intent(getActivity(), SongPlay.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.drawable.slide_in_bottom,R.drawable.slide_out_top);
            } else {
                // 如果没有正在播放的歌曲，发送播放广播
                Intent recv = new Intent("PLAY_NEW_SONG");
                recv.setPackage(getActivity().getPackageName());
                getActivity().sendBroadcast(recv);
                
                // 然后跳转到SongPlay
                Intent intent = new Intent(getActivity(), SongPlay.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.drawable.slide_in_bottom,R.drawable.slide_out_top);
            }
        });
        
        // Toggles playback through the bound service. The icon is refreshed 200 ms later so the
        // new state can show, and the one-second poll corrects it after that.
        playBtn.setOnClickListener(getThrottledClickListener(new Runnable() {
            @Override
            public void run() {
                vibrate();
                if (isServiceBound && musicService != null) {
                    musicService.togglePlayback();
                    // 延迟更新按钮状态
                    handler.postDelayed(() -> updatePlayButtonState(), 200);
                } else {
                    Toast.makeText(getActivity(), "服务未连接", Toast.LENGTH_SHORT).show();
                }
            }
        }));
        // Previous track is requested by an in-app broadcast instead of a direct service call, but
        // only while bound; otherwise a toast is shown.
        leftBtn.setOnClickListener(getThrottledClickListener(new Runnable() {
            @Override
            public void run() {
                vibrate();
                if (isServiceBound && musicService != null) {
                    Intent recv = new Intent("PREVIOUS_SONG");
                    recv.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(recv);
                } else {
                    Toast.makeText(getActivity(), "服务未连接", Toast.LENGTH_SHORT).show();
                }
            }
        }));
        // Next track works the same way as previous, with the "NEXT_SONG" action.
        rightBtn.setOnClickListener(getThrottledClickListener(new Runnable() {
            @Override
            public void run() {
                vibrate();
                if (isServiceBound && musicService != null) {
                    Intent recv = new Intent("NEXT_SONG");
                    recv.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(recv);
                } else {
                    Toast.makeText(getActivity(), "服务未连接", Toast.LENGTH_SHORT).show();
                }
            }
        }));

        // From UPSIDE_DOWN_CAKE on, the receiver is registered as not exported, so only broadcasts
        // from this app reach it.
        IntentFilter filter = new IntentFilter("SONG_INFO_UPDATED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getActivity().registerReceiver(songUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(songUpdateReceiver, filter);
        }
        return view;
    }

    /**
     * Picks a greeting from the device's local hour: 5–11, 12–16, 17–21, and everything else
     * (22–4). For example, hour 13 takes the second branch and hour 3 the last.
     */
    private void setupGreeting() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String greeting;
        
        if (hour >= 5 && hour < 12) {
            greeting = "早上好";
        } else if (hour >= 12 && hour < 17) {
            greeting = "下午好";
        } else if (hour >= 17 && hour < 22) {
            greeting = "晚上好";
        } else {
            greeting = "深夜好";
        }
        greetingText.setText(greeting);
    }

    /**
     * Sets up the featured pager, its page indicator and its play button, then fills it from the
     * cached ranking.
     */
    private void setupDailyMix() {
        dailyMixAdapter = new DailyMixAdapter();
        dailyMixPager.setAdapter(dailyMixAdapter);
        
        // The tab callback is empty, so the tabs act only as page dots, one per pager item.
        new TabLayoutMediator(dailyMixIndicator, dailyMixPager, (tab, position) -> {}).attach();
        
        dailyMixPlay.setOnClickListener(v -> {
            vibrate();
            // With an empty pager the current item is 0 and the count is 0, so the check fails and
            // nothing happens.
            int currentItem = dailyMixPager.getCurrentItem();
            if (dailyMixAdapter.getItemCount() > currentItem) {
                Song song = dailyMixAdapter.getItem(currentItem);
                playDailyMixSong(song);
            }
        });
        
        // Load data from file
        loadDailyMixFromFile();
    }

    /**
     * Same flow as a grid click: fetch the chosen chart's tracks for the current source, save them
     * to Bang_Details.json, then open Bang_Details.
     */
    private void playDailyMixSong(Song song) {
        vibrate();
        LoadingBottomSheet bottomSheet = LoadingBottomSheet.newInstance("正在寻找歌单中...");
        bottomSheet.show(getActivity().getSupportFragmentManager(), "loading_home");

        new Thread(() -> {
            try {
                String data = storageData.load("Config", "Config.json");
                // An unknown source value matches none of the branches below.
                String chartSource = new JSONObject(data).getString("SongList");
                if (chartSource.equals("qq")) {
                    Request request = new Request.Builder().url("https://cyapi.top/API/music_hot.php?apikey=YOUR_API_KEY&id=" + song.getRid()).build();
                    Response response = okhttp.newCall(request).execute();
                    String responseBody = response.body().string();
                    JSONArray MusicList = new JSONArray(responseBody);
                    JSONArray result = new JSONArray();
                    for (int i = 0; i < MusicList.length(); i++) {
                        JSONObject data1 = MusicList.getJSONObject(i);
                        String rid = data1.getString("song_mid");
                        JSONObject Result = new JSONObject();
                        Result.put("rid", rid);
                        Result.put("name", data1.getString("song_name"));
                        Result.put("pic", data1.getString("cover"));
                        Result.put("artist", data1.getString("songer_name"));
                        Result.put("lrc", "https://api.xingzhige.com/API/lyrc/?type=qq&mid=" + rid);
                        Result.put("url", "");
                        Result.put("from", "tx");
                        result.put(Result);
                    }
                    cachedata.save(result.toString(), getActivity(), "Bang_Details.json");
                    getActivity().runOnUiThread(() -> {
                        bottomSheet.dismissAllowingStateLoss();
                        Intent intent = new Intent(getActivity(), Bang_Details.class);
                            startActivity(intent);
                        getActivity().overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
                    });
                } else if (chartSource.equals("kw")) {
                    // Up to 100 tracks of the list whose id is the song's rid.
                    Request request = new Request.Builder().url("http://kw-api.cenguigui.cn?id=" + song.getRid() + "&limit=100&type=list").build();
                        Response response = okhttp.newCall(request).execute();
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        JSONObject Data = jsonResponse.getJSONObject("data");
                        JSONArray Musiclist = Data.getJSONArray("musicList");
                        JSONArray result = new JSONArray();
                        for (int i = 0; i < Musiclist.length(); i++) {
                            JSONObject data1 = Musiclist.getJSONObject(i);
                            String rid = data1.getString("rid");
                            JSONObject Result = new JSONObject();
                            Result.put("rid", rid);
                            Result.put("name", data1.getString("name"));
                            Result.put("pic", data1.getString("pic"));
                            Result.put("artist", data1.getString("artist"));
                            Result.put("lrc", "http://www.kuwo.cn/openapi/v1/www/lyric/getlyric?musicId=" + rid);
                            Result.put("url", "");
                            Result.put("from", "kw");
                            result.put(Result);
                        }
                        cachedata.save(result.toString(), getActivity(), "Bang_Details.json");
                        getActivity().runOnUiThread(() -> {
                        bottomSheet.dismissAllowingStateLoss();
                        Intent intent = new Intent(getActivity(), Bang_Details.class);
                            startActivity(intent);
                        getActivity().overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
                    });
                } else if (chartSource.equals("kg")) {
                    // Page 1, up to 100 tracks, of the chart with this rankid.
                    Request request = new Request.Builder().url("http://mobilecdnbj.kugou.com/api/v3/rank/song?version=9108&ranktype=0&plat=0&pagesize=100&area_code=1&page=1&volid=35050&rankid=" + song.getRid() + "&with_res_tag=0").build();
                        Response response = okhttp.newCall(request).execute();
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        JSONObject Data = jsonResponse.getJSONObject("data");
                        JSONArray dataArray = Data.getJSONArray("info");
                        JSONArray result = new JSONArray();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject data1 = dataArray.getJSONObject(i);
                            JSONObject Result = new JSONObject();
                            // Missing fields fall back to "" here, as in the grid-click version.
                            Result.put("rid", data1.optString("hash", ""));
                            Result.put("name", data1.optString("songname", ""));
                            // 从 authors 数组中获取封面和歌手名（取第一个作者）
                            String pic = "";
                            String artist = "";
                            JSONArray authors = data1.optJSONArray("authors");
                            // Cover and artist come from the first author only; "{size}" in the
                            // avatar becomes 1200.
                            if (authors != null && authors.length() > 0) {
                                JSONObject firstAuthor = authors.getJSONObject(0);
                                String avatar = firstAuthor.optString("sizable_avatar", "");
                                artist = firstAuthor.optString("author_name", "");
                                // 替换 {size} 为实际尺寸 1200
                                if (!avatar.isEmpty()) {
                                    pic = avatar.replace("{size}", "1200");
                                }
                            }
                            Result.put("pic", pic);
                            Result.put("artist", artist);
                            Result.put("lrc", "");
                            Result.put("url", "");
                            Result.put("from", "kg");
                            result.put(Result);
                        }
                        cachedata.save(result.toString(), getActivity(), "Bang_Details.json");
                        getActivity().runOnUiThread(() -> {
                        bottomSheet.dismissAllowingStateLoss();
                        Intent intent = new Intent(getActivity(), Bang_Details.class);
                            startActivity(intent);
                        getActivity().overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
                    });
                }
            } catch (Exception err) {
                err.printStackTrace();
                // On failure the loading sheet is dismissed if an activity is still attached.
                if (getActivity() != null) getActivity().runOnUiThread(bottomSheet::dismissAllowingStateLoss);
            }
        }).start();
    }

    /**
     * The pager shows the first three entries of rankingList.json, the same entries that
     * LoadingData skips for the grid.
     */
    private void loadDailyMixFromFile() {
        new Thread(() -> {
            try {
                String jsonData = cachedata.load(getActivity(), "rankingList.json");
                if (jsonData != null && !jsonData.isEmpty()) {
                    JSONArray jsonarray = new JSONArray(jsonData);
                    List<Song> dailySongs = new ArrayList<>();
                    // Caps the pager at three; for example, 10 entries give 3 pages, 2 entries
                    // give 2, and "[]" gives none.
                    int maxItems = Math.min(3, jsonarray.length());
                    
                    for (int i = 0; i < maxItems; i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        // getString throws if any of the seven keys is missing, and the catch
                        // below then drops the whole pager update.
                        Song song = new Song(jsonobject.getString("rid"), jsonobject.getString("name"), jsonobject.getString("artist"), jsonobject.getString("pic"), jsonobject.getString("lrc"), jsonobject.getString("url"), jsonobject.getString("from"));
                        dailySongs.add(song);
                    }
                    
                    // The list is only handed to the adapter if an activity is still attached when
                    // parsing ends.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            updateDailyMixData(dailySongs);
                        });
                    }
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }).start();
    }

    /**
     * Replaces the pager contents; tapping a page card opens its chart just like the play button.
     */
    private void updateDailyMixData(List<Song> dailySongs) {
        dailyMixAdapter.setData(dailySongs, new DailyMixAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Song song) {
                playDailyMixSong(song);
            }
        });
    }

    /**
     * Pager adapter for the featured charts; its list starts empty and is replaced as a whole by
     * setData.
     */
    private class DailyMixAdapter extends RecyclerView.Adapter<DailyMixAdapter.ViewHolder> {
        private List<Song> dailySongs = new ArrayList<>();
        private OnItemClickListener itemClickListener;

        public void setData(List<Song> songs, OnItemClickListener listener) {
            // Stores the given list itself rather than a copy, then redraws every page.
            this.dailySongs = songs;
            this.itemClickListener = listener;
            notifyDataSetChanged();
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the list; the play button checks
         * the count first.
         */
        public Song getItem(int position) {
            return dailySongs.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_daily_mix_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each page shows name, artist and cover; the cover uses err2 as its placeholder while
            // Glide loads it.
            Song song = dailySongs.get(position);
            holder.title.setText(song.getName());
            holder.subtitle.setText(song.getArtist());

            // 加载歌曲图片
            Glide.with(holder.itemView.getContext()).load(song.getPic()).placeholder(R.drawable.err2).into(holder.image);

            // The listener is read when the click happens, so a later setData with a new listener
            // also applies to pages already bound.
            holder.itemView.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(song);
                }
            });
        }

        @Override
        public int getItemCount() {
            return dailySongs.size();
        }

        /**
         * Caches the three child views of a page so binding does not look them up again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView title;
            TextView subtitle;

            ViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.daily_mix_image);
                title = itemView.findViewById(R.id.daily_mix_title);
                subtitle = itemView.findViewById(R.id.daily_mix_subtitle);
            }
        }

        /**
         * Callback used by the pager when a page card is tapped.
         */
        interface OnItemClickListener {
            void onItemClick(Song song);
        }
    }

    /**
     * Fills the player bar from nowPlaying.json; missing keys fall back to default labels and an
     * empty cover. If the file is empty or not valid JSON, the exception is caught and the bar
     * keeps what it showed before.
     */
    private void updateNowPlayingInfo() {
            try {
            String nowPlayingData = cachedata.load(getActivity(),"nowPlaying.json");
            JSONObject jsonobject = new JSONObject(nowPlayingData);
            String name = jsonobject.optString("name", "未知歌曲");
            String artist = jsonobject.optString("artist", "未知歌手");
            String pic = jsonobject.optString("pic", "");
            ((TextView)view.findViewById(R.id.song_name)).setText(name);
            ((TextView)view.findViewById(R.id.song_zuozhe)).setText(artist);
            Glide.with(getActivity()).load(pic).placeholder(R.drawable.err2).into((ImageView) view.findViewById(R.id.song_img));
        } catch (Exception err) {
                err.printStackTrace();
            }
    }

    /**
     * Does nothing while unbound; otherwise shows a pause icon while playing and a play icon when
     * not.
     */
    private void updatePlayButtonState() {
        if (isServiceBound && musicService != null) {
            boolean isPlaying = musicService.isPlaying();
            playBtn.setIconResource(isPlaying ? R.drawable.homepause : R.drawable.homeplay);
        }
    }

    /**
     * Gives a 15 ms tap; from API O on, it uses a one-shot effect at amplitude 100 on the 1–255
     * scale.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(15, 100));
            } else {
                vibrator.vibrate(15);
            }
        }
    }

    // 从第4项起加载热歌数据（前3项用于每日推荐）
    public void LoadingData(String json){
        // Parses the whole array first and posts the list swap to the UI thread, so it can be
        // called from worker threads. For example, 10 entries give grid cards for indices 3
        // through 9, which is 7 cards. Any malformed entry aborts the whole update.
        try {
            JSONArray jsonarray = new JSONArray(json);
            List<Song> songs = new ArrayList<>();
            for (int i = 3; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                    Song song = new Song(jsonobject.getString("rid"),
                            jsonobject.getString("name"),
                            jsonobject.getString("artist"),
                            jsonobject.getString("pic"),
                            jsonobject.getString("lrc"),
                            jsonobject.getString("url"),
                            jsonobject.getString("from"));
                songs.add(song);
            }
            getActivity().runOnUiThread(()->{
                songList.clear();
                songList.addAll(songs);
                songListAdapter.notifyDataSetChanged();
            });
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
    // 检查Config配置有效性
    private boolean isConfigValid(String configData) {
        // Checks only that each of the 15 keys is present, not its value; null, empty or
        // unparseable text counts as invalid.
        try {
            if (configData == null || configData.isEmpty()) {
                return false;
            }
            JSONObject json = new JSONObject(configData);
            // 检查必要字段是否存在
            String[] requiredKeys = {"api", "quality", "qualitys", "slide", 
                                  "SongList", "ListName", "Mistouch", "Pic", 
                                  "NewApp", "api1", "api2", "api3", "Msou","LrcX","Msou1"};
            
            for (String key : requiredKeys) {
                if (!json.has(key)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    // 下载并应用配置
    private void downloadAndApplyConfig(File configFile) {
        // Asks before replacing the config. On confirm, the fetched text is written unchanged over
        // configFile, and the app is then restarted so the new config is read from the start.
        new MaterialAlertDialogBuilder(getActivity())
            .setTitle("MeloYou")
            .setMessage("版本相对应配置文件需要更新哦")
            .setPositiveButton("确定", (dialog, which) -> {
                new Thread(() -> {
                    try {
                        Request request = new Request.Builder()
                            .url("https://music-app.example/app/settingjson.txt")
                            .build();
                        Response response = okhttp.newCall(request).execute();
                        String responsedata = response.body().string();
                        
                        // try-with-resources closes both the writer and the stream; writing as
                        // UTF-8 keeps the Chinese text in the config intact.
                        try (FileOutputStream fos = new FileOutputStream(configFile);
                             OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                            osw.write(responsedata);
                            osw.flush();
                            getActivity().runOnUiThread(() -> {
                                AlertDialog dialogs = new MaterialAlertDialogBuilder(getActivity())
                                        .setTitle("MeloYou")
                                        .setMessage("下载完成，需要重启哦")
                                        .setPositiveButton("确定",(dialog1, which1)->{
                                           // finishAffinity closes the task's activities and
                                           // System.exit ends the process, so the next launch
                                           // starts fresh with the new file.
                                           getActivity().finishAffinity();
                                           System.exit(0);
                                        })
                                        .setCancelable(false)
                                        .create();
                                dialogs.setCanceledOnTouchOutside(false);
                                dialogs.show();
                                // The toast is shown alongside the restart dialog, not after it.
                                Toast.makeText(getActivity(), "新版配置更新成功", Toast.LENGTH_SHORT).show();
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            getActivity().runOnUiThread(() -> 
                                Toast.makeText(getActivity(), "新版配置更新失败", Toast.LENGTH_SHORT).show()
                            );
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                        // Network or read failures land here, apart from write errors, which are
                        // reported by the inner catch.
                        getActivity().runOnUiThread(() -> 
                            Toast.makeText(getActivity(), "下载失败", Toast.LENGTH_SHORT).show()
                        );
                    }
                }).start();
            })
            .show();
    }

    // 目录拓展
    private void checkAndCreateFolder() {
        // Builds the MeloYou tree under external storage, then decides between downloading a new
        // config and running the update check.
        File folder = new File(Environment.getExternalStorageDirectory(), "MeloYou");
        File configFolder = new File(folder, "Config");
        File configFile = new File(configFolder, "Config.json");
        
            // 创建主文件夹
            if (!folder.exists()) {
                folder.mkdirs();
            }
            
            // 创建子文件夹
            String[] subFolders = {"Config", "SongList", "Download", "KEYS","DownloadLyric"};
            for (String subFolder : subFolders) {
                File subDir = new File(folder, subFolder);
                if (!subDir.exists()) {
                    subDir.mkdirs();
                }
            }
            // 检查Config.json
            boolean needDownload = false;
            String configData = null;
            if (!configFile.exists()) {
                needDownload = true;
            } else {
                configData = storageData.load("Config","Config.json");
                if (!isConfigValid(configData)) {
                    needDownload = true;
                }
            }

            if (needDownload) {
                downloadAndApplyConfig(configFile);
            } else {
                try {
                    // 这里需要检查 NewApp 字段
                    if (!new JSONObject(configData).optString("NewApp", "on").equals("off")) {
                        NewApp();
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }

    /**
     * Fetches latest version, change log and notice text on a worker thread. It then shows either
     * the update sheet or, when the version matches, the notice sheet if it has not been marked
     * read.
     */
    public void NewApp(){
        new Thread(()->{
            try {
                Request request = new Request.Builder().url("http://music-app.example/app/appversion.txt").build();
                Response response = okhttp.newCall(request).execute();
                latestVersion = response.body().string();

                Request request2 = new Request.Builder().url("http://music-app.example/app/updatelog.txt").build();
                Response response2 = okhttp.newCall(request2).execute();
                updateLog = response2.body().string();

                Request request3 = new Request.Builder().url("http://music-app.example/app/notice.txt").build();
                Response response3 = okhttp.newCall(request3).execute();
                noticeText = response3.body().string();
            }catch (Exception err){
                err.printStackTrace();
                // If any of the three requests fails, no sheet is shown for this launch.
                return;
            }
            // Checked once before posting and again inside the UI block, because the fragment can
            // detach between the two.
            if (getActivity() != null && ! isDetached() && isAdded()){
                getActivity().runOnUiThread(()->{
                    if (getActivity() != null && !isDetached() && isAdded()){
                        // Exact string comparison; for example, "1.5.2" against "1.5.3" shows the
                        // update sheet.
                        if (!appVersion.equals(latestVersion)){
                            UpdateBottomSheet bottomSheet = UpdateBottomSheet.newInstance("发现更新哦",updateLog);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), bottomSheet.getTag());
                        }else {
                            // The notice sheet is shown unless title.json holds exactly "true".
                            String noticeRead =cachedata.load(getActivity(),"title.json");
                            if (!noticeRead.equals("true")){
                                TitleBottomSheet bottomSheet = TitleBottomSheet.newInstance(noticeText);
                                bottomSheet.show(getActivity().getSupportFragmentManager(), bottomSheet.getTag());
                            }
                        }
                    }
                });
            }
        }).start();
    }

    // QQ默认的歌单
    public void qqlist(){
        // Fetches this source's default chart list on a worker thread, saves it, then hands it to
        // LoadingData, which posts the grid change to the UI thread.
        new Thread(()->{
            try {
                Request request = new Request.Builder().url("https://cyapi.top/API/music_hot.php?apikey=YOUR_API_KEY").build();
                Response response = okhttp.newCall(request).execute();
                String responseBody = response.body().string();
                JSONArray musicList = new JSONArray(responseBody);
                JSONArray result = new JSONArray();
                for (int i = 0; i < musicList.length(); i++){
                    JSONObject music = musicList.getJSONObject(i);
                    JSONObject Result = new JSONObject();
                    // Each chart becomes one entry whose rid is the chart's list id, which a click
                    // later sends to the detail fetch.
                    Result.put("rid",music.getString("list_id"));
                    Result.put("name",music.getString("list_name"));
                    Result.put("pic",music.getString("list_cover"));
                    Result.put("artist","QQ音乐");
                    Result.put("lrc","");
                    Result.put("url","");
                    Result.put("from","tx");
                    result.put(Result);
                }
                cachedata.save(result.toString(),getActivity(),"rankingList.json");
                LoadingData(result.toString());
                loadDailyMixFromFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
    // 酷狗默认的歌单
    public void kglist(){
        // Runs the shared chart fetch on a worker thread and shows its result; failures are only
        // logged.
        new Thread(()->{
            try {
                LoadingData(saveKgRankList());
                loadDailyMixFromFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
    // 酷狗的排行榜，存入 rankingList.json 并返回（首次加载和切换到酷狗共用）
    private String saveKgRankList() throws Exception {
        // Throws to the caller on any network or JSON error, so each caller chooses how to
        // recover.
        Request request = new Request.Builder().url("http://mobilecdnbj.kugou.com/api/v3/rank/list?version=9108&plat=0&showtype=2&parentid=0&apiver=6&area_code=1&withsong=0&with_res_tag=0").build();
        Response response = okhttp.newCall(request).execute();
        String responseBody = response.body().string();
        JSONArray musicList = new JSONObject(responseBody).getJSONObject("data").getJSONArray("info");
        JSONArray result = new JSONArray();
        for (int i = 0; i < musicList.length(); i++){
            JSONObject music = musicList.getJSONObject(i);
            JSONObject Result = new JSONObject();
            Result.put("rid",music.getString("rankid"));
            Result.put("name",music.getString("rankname"));
            String img = music.getString("img_cover");
            // When the cover is empty the img_9 image is used instead; in either case "{size}"
            // becomes 1200.
            if (img.isEmpty()){
                img = music.getString("img_9");
            }
            Result.put("pic",img.replace("{size}","1200"));
            Result.put("artist","酷狗音乐");
            Result.put("lrc","");
            Result.put("url","");
            Result.put("from","kg");
            result.put(Result);
        }
        // Saves to rankingList.json before returning, so callers may read either the returned text
        // or the file.
        cachedata.save(result.toString(),getActivity(),"rankingList.json");
        return result.toString();
    }
    // 酷我默认的歌单
    public void kwlist(String name){
        // Fetches one page of up to 30 lists for the category name on a worker thread, then saves,
        // shows and reloads the pager.
        new Thread(()->{
            JSONArray result = new JSONArray();
            // The loop runs once, for page 1 only.
            for (int page = 1; page <= 1; page++) {
                try {
                    Request request = new Request.Builder().url("http://kw-api.cenguigui.cn/?name="+name+"&page="+page+"&limit=30&type=rcmlist").build();
                    Response response = okhttp.newCall(request).execute();
                    String responseBody = response.body().string();
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    JSONObject data = jsonResponse.getJSONObject("data");
                    JSONArray musicList = data.getJSONArray("musicList");
                    for (int i = 0; i < musicList.length(); i++){
                        JSONObject music = musicList.getJSONObject(i);
                        JSONObject Result = new JSONObject();
                        Result.put("rid",music.getString("rid"));
                        Result.put("name",music.getString("name"));
                        Result.put("pic",music.getString("pic"));
                        Result.put("artist","酷我音乐");
                        Result.put("lrc","");
                        Result.put("url","");
                        Result.put("from","kw");
                        result.put(Result);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
            cachedata.save(result.toString(),getActivity(),"rankingList.json");
            // The grid is filled from the saved file instead of from result directly.
            String songlist = cachedata.load(getActivity(),"rankingList.json");
            LoadingData(songlist);
            loadDailyMixFromFile();
        }).start();
    }

    // 酷我分类歌单
    public void szlist(String name){
        // Saves the "kw" source and the chosen category before fetching, so the next cold start
        // with no cache uses kwlist with this name.
        try {
            String configJson = storageData.load("Config", "Config.json");
            JSONObject configObj = new JSONObject(configJson);
            configObj.put("SongList", "kw");
            configObj.put("ListName", name);
            storageData.save(configObj.toString(), "Config", "Config.json");
        }catch (Exception err){
            err.printStackTrace();
        }
        new Thread(()->{
            JSONArray result = new JSONArray();
            // Two pages of up to 30, so at most 60 entries; the first three go to the pager and
            // the rest to the grid.
            for (int page = 1; page <= 2; page++) {
                try {
                    Request request = new Request.Builder().url("http://kw-api.cenguigui.cn/?name="+name+"&page="+page+"&limit=30&type=rcmlist").build();
                    Response response = okhttp.newCall(request).execute();
                    String responseBody = response.body().string();
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    JSONObject data = jsonResponse.getJSONObject("data");
                    JSONArray musicList = data.getJSONArray("musicList");
                    for (int i = 0; i < musicList.length(); i++){
                        JSONObject music = musicList.getJSONObject(i);
                        JSONObject Result = new JSONObject();
                        Result.put("rid",music.getString("rid"));
                        Result.put("name",music.getString("name"));
                        Result.put("pic",music.getString("pic"));
                        Result.put("artist","酷我音乐");
                        Result.put("lrc","");
                        Result.put("url","");
                        Result.put("from","kw");
                        result.put(Result);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
            cachedata.save(result.toString(),getActivity(),"rankingList.json");
            // The UI update is only posted if an activity is still attached when the fetches
            // finish.
            if (getActivity() != null) getActivity().runOnUiThread(()->{
                songList.clear();
                String data = cachedata.load(getActivity(),"rankingList.json");
                LoadingData(data);
                loadDailyMixFromFile();
            });
        }).start();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Restarts the poll paused in onPause and refreshes the bar, but only while the service is
        // bound.
        if (isServiceBound && musicService != null) {
            updateNowPlayingInfo();
            updatePlayButtonState();
            if (handler != null && updatePlayButtonRunnable != null) {
                handler.post(updatePlayButtonRunnable);
            }
        }
        try {
            String configJson = storageData.load("Config","Config.json");
            // The floating-lyrics service starts only when LrcX is "on" and overlay permission has
            // been granted; without permission a dialog offers the system settings page.
            String lrcXSwitch = new JSONObject(configJson).optString("LrcX","off");
            if (lrcXSwitch.equals("on")){
                if (Settings.canDrawOverlays(getActivity())) {
                    Intent intent = new Intent(getActivity(), LrcFloatingService.class);
                    // From API O on, a service started from here must be started as a foreground
                    // service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getActivity().startForegroundService(intent);
                    } else {
                        getActivity().startService(intent);
                    }
                } else {
                    new MaterialAlertDialogBuilder(getActivity())
                            .setTitle("悬浮窗权限申请")
                            .setMessage("悬浮歌词功能需要悬浮窗权限，请允许应用在其他应用上层显示")
                            .setPositiveButton("去设置", (dialog1, which) -> {
                                // The package: URI opens the overlay settings page for this app
                                // directly.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getActivity().getPackageName()));
                                startActivity(intent);
                            })
                            .setNegativeButton("取消",null)
                            .show();
                }
            }
        }catch (Exception err){
            err.printStackTrace();
        }

        try {
            String configJson = storageData.load("Config","Config.json");
            // Capsule is not among the keys checked by isConfigValid, so a missing value defaults
            // to "off" and the top-lyrics service is not started.
            String capsuleSwitch = new JSONObject(configJson).optString("Capsule","off");
            if (capsuleSwitch.equals("on")){
                if (Settings.canDrawOverlays(getActivity())) {
                    Intent intent = new Intent(getActivity(), TopLrcService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getActivity().startForegroundService(intent);
                    } else {
                        getActivity().startService(intent);
                    }
                } else {
                    new MaterialAlertDialogBuilder(getActivity())
                            .setTitle("悬浮窗权限申请")
                            .setMessage("悬浮歌词功能需要悬浮窗权限，请允许应用在其他应用上层显示")
                            .setPositiveButton("去设置", (dialog1, which) -> {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getActivity().getPackageName()));
                                startActivity(intent);
                            })
                            .setNegativeButton("取消",null)
                            .show();
                }
            }
        }catch (Exception err){
            err.printStackTrace();
        }
    }

    /**
     * Stops the poll while the fragment is not visible; onResume posts it again if bound.
     */
    @Override
    public void onPause() {
        super.onPause();
        // 移除状态更新任务
        if (handler != null && updatePlayButtonRunnable != null) {
            handler.removeCallbacks(updatePlayButtonRunnable);
        }
    }

    /**
     * Stops the poll, then unbinds and unregisters in one try block.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 移除状态更新任务
        if (handler != null && updatePlayButtonRunnable != null) {
            handler.removeCallbacks(updatePlayButtonRunnable);
        }
        if (getActivity() != null && songUpdateReceiver != null) {
            try {
                // Bound in onCreateView, which runs again when Home is added back after the downloads tab.
                getActivity().unbindService(serviceConnection);
                isServiceBound = false;
                getActivity().unregisterReceiver(songUpdateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps an action with a one-second gate shared by every listener it makes. For example, with
     * play at t=0 ms, next at 400 ms and play again at 1200 ms, the second click is ignored and
     * the third runs because 1200 − 0 ≥ 1000.
     */
    private View.OnClickListener getThrottledClickListener(Runnable action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < MIN_CLICK_INTERVAL) {
                    return; // 如果点击间隔小于阈值，忽略此次点击
                }
                // The time is stored only for accepted clicks, so ignored taps do not extend the
                // wait.
                lastClickTime = currentTime;
                vibrate(); // 添加震动反馈
                action.run();
            }
        };
    }

    /**
     * Replaces every backslash, slash, colon, asterisk, question mark, double quote, angle bracket
     * and pipe with an underscore, then trims. For example, "a:b?" becomes "a_b_". Null, empty or
     * all-blank input gives "unnamed".
     */
    private String sanitizeFileName(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return "unnamed";
        }
        
        // 移除不允许的字符：\\/:*?"<>|
        String illegalChars = "\\\\/:*?\\\"<>|";
        StringBuilder sanitized = new StringBuilder();
        
        for (char c : fileName.toCharArray()) {
            if (illegalChars.indexOf(c) >= 0) {
                sanitized.append('_'); // 将非法字符替换为下划线
            } else {
                sanitized.append(c);
            }
        }
        
        // 移除首尾空白
        String result = sanitized.toString().trim();
        
        // 确保文件名不为空
        if (result.isEmpty()) {
            result = "unnamed";
        }
        
        return result;
    }

    private boolean isLocalFilePath(String url) {
        if (url == null || url.isEmpty() || url.equals("null")) {
            return false;
        }
        // 检查是否是本地文件路径
        return url.startsWith("/storage") || 
               url.startsWith("/data") ||
               url.startsWith("file://") ||
               url.startsWith("content://") ||
               url.contains("/MeloYou/Download/") ||
               // 检查文件扩展名
               (url.contains(".") && !url.startsWith("http"));
    }
}
