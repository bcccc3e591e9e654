/*
 * Drives the now-playing screen. onCreate reads the current song from the nowPlaying.json cache,
 * paints the title, artist, cover and a palette-tinted background, and starts and binds
 * MusicService. Once the service connects, a one-second loop polls its position and play state to
 * move the seek bar and the play button. Broadcast receivers redraw the screen when the service
 * reports a new song, timer, play mode or play state, and user actions go back either as direct
 * service calls or as in-app broadcasts. Playlist, favorites and download actions read and write
 * JSON through CacheData and ExternalCacheData.
 */
package com.music;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.music.Service.MusicService;
import com.music.Tool.CacheData;
import com.music.Tool.ExternalCacheData;
import com.music.Tool.LrcGet;
import com.music.Tool.MusicQualityHelper;
import com.music.Tool.PLGet;
import com.music.Tool.ParticleBackgroundView;
import com.music.Tool.Song;
import com.music.Utils.DownloadManager;
import com.music.databinding.LayoutSongPlayBinding;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared between lifecycle callbacks, receivers and listeners, and all of
 * them run on the main thread, except loadPlayList's worker, which hands its result back through
 * runOnUiThread.
 */
public class SongPlay extends AppCompatActivity {
    private LayoutSongPlayBinding binding;
    private BroadcastReceiver playModeReceiver;
    LrcGet lrcget = new LrcGet();
    PLGet plGet = new PLGet();
    CacheData cachedata = new CacheData();
    ExternalCacheData storageData = new ExternalCacheData();
    private ParticleBackgroundView particleView;
    /**
     * These are filled from nowPlaying.json in onCreate, and a missing key becomes the literal
     * text "null". Later, updateUIFromService overwrites only rid. The favorite button and
     * findCurrentSongIndex match against rid.
     */
    String url, rid, pic, name, artist, from;
    /**
     * The handler is created in onCreate before any service callback can run, because
     * onServiceConnected is delivered as a main-thread message after onCreate returns. That
     * ordering also means progressRunnable is already assigned when the callback posts it.
     */
    private Handler handler;
    private Runnable progressRunnable;

    private ObjectAnimator rotateAnimator;
    private ValueAnimator backgroundAnimator;
    /**
     * The minimum gap in milliseconds between two accepted previous/next button taps, checked in
     * getThrottledClickListener.
     */
    private static final long MIN_CLICK_INTERVAL = 1000;
    /**
     * Touch points saved on ACTION_DOWN and ACTION_UP in onTouchEvent, and compared to detect a
     * swipe.
     */
    private float x1, x2;
    private float y1, y2;
    /**
     * Static, so every instance of this activity shares it. onCreate sets it to 200 px when the
     * config's "slide" is "on", and to 9999999 otherwise, a distance no swipe on a phone screen
     * reaches. If the config cannot be read, it keeps whatever value it already had.
     */
    private static int MIN_DISTANCE;
    /**
     * A single timestamp is shared by both throttled buttons. A "previous" tap followed by a
     * "next" tap within one second therefore drops the second.
     */
    private long lastClickTime = 0;
    /**
     * Mirrors the service's shutdown timer. It is seeded on connect and updated by
     * TIMER_STATE_CHANGED, and updateTimerIcon reads it.
     */
    private boolean isTimerActive = false;
    /**
     * True while the play button spins. It blocks a second spin from starting, and makes
     * progressRunnable skip its whole update so the polled state cannot redraw the icon mid-spin.
     */
    private boolean isRotating = false;
    /**
     * The play state progressRunnable saw on its last tick. The button is redrawn only when the
     * polled state differs from it.
     */
    private boolean lastPlayingState = false;

    /**
     * These ints travel in the "play_mode" broadcast extra. Playback_Mode.json stores the
     * constant's name as text instead, for example "PLAY_MODE_SHUFFLE".
     */
    private static final int PLAY_MODE_NORMAL = 0;
    private static final int PLAY_MODE_LOOP_ONE = 1;
    private static final int PLAY_MODE_SHUFFLE = 2;

    /**
     * Filled from Collection.json by loadPlayList. currentIndex stays 0 when no entry's rid
     * matches the current song.
     */
    private List<Song> playList = new ArrayList<>();
    private int currentIndex = 0;

    /**
     * These are created only inside the runnable posted to songImg in onCreate, so they are null
     * until it runs, and onResume, onPause and onDestroy all null-check them.
     */
    private ObjectAnimator albumRotationAnimator;
    private ValueAnimator albumScaleAnimator;

    /**
     * Registered in that same posted runnable, so it may still be null when onDestroy runs.
     */
    private BroadcastReceiver playStateReceiver;
    private BroadcastReceiver timerStateReceiver;

    /**
     * isServiceBound takes bindService's return value in onCreate and is cleared only after
     * unbindService in onDestroy. musicService is set on connect and nulled on disconnect, so
     * callers check both.
     */
    private MusicService musicService;
    private boolean isServiceBound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            SongPlay.this.musicService = binder.getService();
            SongPlay.this.isServiceBound = true;

            // Starts the progress loop, which then reposts itself every second until onDestroy
            // removes it.
            handler.post(progressRunnable);

            // Seeds the timer icon and play button from the live service, because a timer or
            // playback may already be running from an earlier screen.
            if (SongPlay.this.musicService != null) {
                SongPlay.this.isTimerActive = SongPlay.this.musicService.isTimerActive();
                SongPlay.this.updateTimerIcon();
                SongPlay.this.updatePlayStateSmoothly(musicService.isPlaying(), false);
            }

            // setPackage keeps this broadcast inside the app. onResume sends the same signal on
            // every later return to the foreground.
            Intent intent = new Intent("APP_IN_FOREGROUND");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
             // The binding stays registered until unbindService, so isServiceBound stays set.
             SongPlay.this.musicService = null;
        }
    };

    /**
     * Both actions carry no song data. SONG_INFO_UPDATED makes the screen re-read nowPlaying.json,
     * while the timer action carries its new state in "timer_active", which defaults to off.
     */
    private BroadcastReceiver songUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SONG_INFO_UPDATED".equals(intent.getAction())) {
                updateUIFromService();
            } else if ("TIMER_STATE_CHANGED".equals(intent.getAction())) {
                isTimerActive = intent.getBooleanExtra("timer_active", false);
                updateTimerIcon();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = LayoutSongPlayBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        particleView = binding.particleView;

        // Reads the swipe setting before any touch can arrive. A missing file, bad JSON or a
        // missing "slide" key throws, and the exception is only printed.
        try {
            String configText = storageData.load("Config", "Config.json");
            JSONObject config = new JSONObject(configText);
            String slide = config.getString("slide");
            if (slide.equals("on")) {
                MIN_DISTANCE = 200;
            } else {
                MIN_DISTANCE = 9999999;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // Bound to the main looper so the progress loop and its removal in onDestroy and during
        // seek-bar drags all run on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction("SONG_INFO_UPDATED");
        filter.addAction("TIMER_STATE_CHANGED");
        // From API level UPSIDE_DOWN_CAKE the export flag is passed. RECEIVER_NOT_EXPORTED accepts
        // only broadcasts from this app, which matches the setPackage calls on the intents this
        // class sends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(songUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(songUpdateReceiver, filter);
        }

        if (playModeReceiver != null) {
            unregisterReceiver(playModeReceiver);
        }

        // Redraws the mode icon when another component announces a mode change, so the icon
        // follows changes made outside this screen's dialog.
        playModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("PLAY_MODE_CHANGED".equals(intent.getAction())) {
                    int playMode = intent.getIntExtra("play_mode", PLAY_MODE_NORMAL);
                    updatePlayModeIcon(playMode);
                }
            }
        };

        IntentFilter modeFilter = new IntentFilter("PLAY_MODE_CHANGED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(playModeReceiver, modeFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playModeReceiver, modeFilter);
        }

        // Sets the icon without animation. Any stored text other than the loop-one and shuffle
        // names, or a failed load, shows the normal-order icon.
        try{
            String modeStr = cachedata.load(this, "Playback_Mode.json");
            if(modeStr.equals("PLAY_MODE_LOOP_ONE")) {
                binding.bfsz.setImageResource(R.drawable.bfsz2);
            } else if (modeStr.equals("PLAY_MODE_SHUFFLE")) {
                binding.bfsz.setImageResource(R.drawable.bfsz3);
            } else{
                binding.bfsz.setImageResource(R.drawable.bfsz1);
            }
        }catch(Exception e){
            binding.bfsz.setImageResource(R.drawable.bfsz1);
        }

        // The service is started before it is bound, so it keeps running after onDestroy unbinds.
        Intent serviceIntent = new Intent(this, MusicService.class);
        startService(serviceIntent);
        isServiceBound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        // Called before rid is assigned below, but its index lookup is posted back to the main
        // thread and so cannot run until onCreate has returned with rid set.
        loadPlayList();

        // optString keeps a partly filled cache usable: a missing url, rid, pic or from becomes
        // "null", and the name and artist fall back to placeholder text.
        try {
            String data = cachedata.load(this,"nowPlaying.json");
            JSONObject jsonobject = new JSONObject(data);
            url = jsonobject.optString("url","null");
            rid = jsonobject.optString("rid","null");
            pic = jsonobject.optString("pic","null");
            name = jsonobject.optString("name","未知歌曲");
            artist = jsonobject.optString("artist", "未知歌手");
            from = jsonobject.optString("from", "null");

            binding.songName.setText(name);
            binding.songZuozhe.setText(artist);

            // The literal "null" is checked because optString's default above produces it when the
            // key is absent.
            if (pic != null && !pic.isEmpty() && !pic.equals("null")) {
                binding.songBj.setAlpha(0f);
                // songBj starts transparent and fades to full opacity over 800 ms.
                // loadGradientBackground swaps in the gradient once the cover's palette is ready.
                loadGradientBackground(pic);
                binding.songBj.animate().alpha(1f).setDuration(800).start();

                Glide.with(this)
                        .load(pic)
                        .placeholder(R.drawable.err2)
                        .into(binding.songImg);
            }else{
                binding.songImg.setImageResource(R.drawable.err2);
                binding.songBj.setAlpha(0f);
                binding.songBj.setImageResource(R.drawable.err);
                // With no usable pic, loadGradientBackground synchronously replaces the err image
                // with a flat dark gradient.
                loadGradientBackground(pic);
                binding.songBj.animate().alpha(1f).setDuration(800).start();
            }

            boolean isFav = checkIfFavorited(rid);
            updateFavoriteIcon(isFav);

        } catch (Exception err) {
            // The fields may still be null here if the load or parse failed, and
            // loadGradientBackground treats null as "no picture".
            err.printStackTrace();
            binding.songImg.setImageResource(R.drawable.err2);
            binding.songBj.setAlpha(0f);
            binding.songBj.setImageResource(R.drawable.err);
            loadGradientBackground(pic);
            binding.songBj.animate().alpha(1f).setDuration(800).start();
        }

        // Posting to the view defers the animator and receiver setup until the main thread is free
        // after onCreate, when songImg has been attached.
        binding.songImg.post(new Runnable() {
            @Override
            public void run() {
                // One full turn every 20 s, repeating forever. The linear interpolator keeps the
                // spin speed constant, with no easing at the ends of each turn.
                albumRotationAnimator = ObjectAnimator.ofFloat(binding.songImg, "rotation", 0f, 360f);
                albumRotationAnimator.setDuration(20000);
                albumRotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                albumRotationAnimator.setInterpolator(new LinearInterpolator());

                // Scale goes 1.0 to 1.05 and back to 1.0 over 3 s. REVERSE then replays that path
                // backwards, giving a steady pulse.
                albumScaleAnimator = ValueAnimator.ofFloat(1.0f, 1.05f, 1.0f);
                albumScaleAnimator.setDuration(3000);
                albumScaleAnimator.setRepeatCount(ValueAnimator.INFINITE);
                albumScaleAnimator.setRepeatMode(ValueAnimator.REVERSE);

                albumScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float scale = (float) animation.getAnimatedValue();
                        binding.songImg.setScaleX(scale);
                        binding.songImg.setScaleY(scale);
                    }
                });

                // If songImg is detached and attached again, both animators are cancelled on
                // detach and restarted on attach only when the service reports playback.
                binding.songImg.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        if (musicService != null && musicService.isPlaying()) {
                            albumRotationAnimator.start();
                            albumScaleAnimator.start();
                        }
                    }
                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        albumRotationAnimator.cancel();
                        albumScaleAnimator.cancel();
                    }
                });
                // This runs after the first attach, so a song already playing starts them here.
                if (musicService != null && musicService.isPlaying()) {
                    albumRotationAnimator.start();
                    albumScaleAnimator.start();
                }

                // Playing starts both animators and paused freezes them. Being registered only
                // inside this runnable, it cannot receive a broadcast before the animators exist.
                playStateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if ("PLAYBACK_STATE_CHANGED".equals(intent.getAction())) {
                            boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                            if (isPlaying) {
                                albumRotationAnimator.start();
                                albumScaleAnimator.start();
                            } else {
                                albumRotationAnimator.pause();
                                albumScaleAnimator.pause();
                            }
                        }
                    }
                };
                IntentFilter filter = new IntentFilter("PLAYBACK_STATE_CHANGED");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    registerReceiver(playStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playStateReceiver, filter);
                }
            }
        });

        // Each tick shows the service's position and length. A length outside (0, 24 h) is
        // ignored, so the (int) cast never overflows: 86,400,000 ms is far below
        // Integer.MAX_VALUE. For example, a duration of 215000 ms becomes "03:35".
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (isServiceBound && musicService != null && !isRotating) {
                    try {
                        long currentPos = musicService.getCurrentPosition();
                        long duration = musicService.getDuration();
                        if (duration > 0 && duration < 24 * 60 * 60 * 1000) {
                            if (binding.seekBar.getMax() != (int) duration) {
                                binding.seekBar.setMax((int) duration);
                            }
                            binding.zongTime.setText(formatDuration(duration));
                        }
                        // Position is applied only when it lies within 0 to the duration, so a
                        // stale or negative position from the player does not move the bar.
                        if (currentPos >= 0 && currentPos <= duration) {
                            binding.seekBar.setProgress((int) currentPos);
                            binding.newTime.setText(formatDuration(currentPos));
                        }
                        boolean playing = musicService.isPlaying();
                        if (playing != lastPlayingState) {
                            updatePlayStateSmoothly(playing, false);
                            lastPlayingState = playing;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reposting sits outside the bound check, so the loop keeps ticking while the
                // service is disconnected and resumes updating when it reconnects.
                handler.postDelayed(this, 1000);
            }
        };

        // Tapping the cover opens the lyrics screen with a fade.
        binding.songImg.setOnClickListener(v -> {
            vibrate();
            Intent intent = new Intent(SongPlay.this, SongLrc.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });

        // While the thumb is dragged, the polling loop is removed so it cannot pull the thumb
        // back. On release the player seeks to the thumb's position, and the loop restarts one
        // second later.
        binding.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    binding.newTime.setText(formatDuration(progress));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressRunnable);
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (isServiceBound && musicService != null) {
                    if (musicService.getPlayerHelper() != null) {
                        musicService.getPlayerHelper().seekTo(seekBar.getProgress());
                    }
                }
                handler.postDelayed(progressRunnable, 1000);
            }
        });

        // The toggle is issued only after the spin completes. A cancelled spin, for example in
        // onDestroy, never toggles playback.
        binding.playKz.setOnClickListener(v -> {
            vibrate();
            if (isServiceBound && musicService != null) {
                // 在旋转动画期间阻止用户点击
                startPlayPauseAnimation(() -> {
                    // 旋转动画结束后执行实际的播放/暂停操作
                    musicService.togglePlayback();
                });
            }
        });

        // Previous and next are requested by in-app broadcast rather than a direct service call.
        // The throttled listener vibrates before running the action.
        binding.left.setOnClickListener(getThrottledClickListener(() -> {
            // 广播请求上一首
            Intent intent = new Intent("PREVIOUS_SONG");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }));

        binding.right.setOnClickListener(getThrottledClickListener(() -> {
            // 广播请求下一首
            Intent intent = new Intent("NEXT_SONG");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }));
        // Adds the current song to a user playlist. getString throws when any of the seven keys is
        // missing from nowPlaying.json, which ends in the outer failure toast.
        binding.tiangd.setOnClickListener(v -> {
            vibrate();
            try {
                String data = cachedata.load(this, "nowPlaying.json");
                JSONObject jsonobject = new JSONObject(data);
                String rid = jsonobject.getString("rid");
                String name = jsonobject.getString("name");
                String artist = jsonobject.getString("artist");
                String pic = jsonobject.getString("pic");
                String lrc = jsonobject.getString("lrc");
                String url = jsonobject.getString("url");
                String from = jsonobject.getString("from");
                Song song = new Song(rid, name, artist, pic, lrc, url, from);

                // Only files ending in ".json" are offered, minus the favorites and download
                // lists. The shown name drops the five-character extension, so "Rock.json" becomes
                // "Rock".
                File songListDir = new File("/storage/emulated/0/MeloYou/SongList/");
                List<String> playlistNames = new ArrayList<>();

                if (songListDir.exists() && songListDir.isDirectory()) {
                    File[] files = songListDir.listFiles((dir, entryName) ->
                            entryName.endsWith(".json") && !entryName.equals("我的收藏.json") && !entryName.equals("下载管理.json"));

                    if (files != null) {
                        for (File file : files) {
                            String fileName = file.getName();
                            if (fileName.endsWith(".json")) {
                                String playlistName = fileName.substring(0, fileName.length() - 5);
                                playlistNames.add(playlistName);
                            }
                        }
                    }
                }

                // With no playlist files the dialog is skipped and a toast asks the user to create
                // one first.
                if (playlistNames.isEmpty()) {
                    Toast.makeText(this, "暂无可用歌单，请先创建歌单", Toast.LENGTH_SHORT).show();
                    return;
                }

                String[] playlistArray = playlistNames.toArray(new String[0]);

                new MaterialAlertDialogBuilder(this)
                        .setTitle("选择歌单")
                        .setItems(playlistArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String selectedPlaylist = playlistArray[which];

                                try {
                                    String existingJson = storageData.load("SongList", selectedPlaylist + ".json");
                                    JSONArray playlistArrayJson;

                                    // A missing or blank file starts a new empty list. Text that
                                    // is not a JSON array throws and shows the failure toast.
                                    if (existingJson == null || existingJson.trim().isEmpty()) {
                                        playlistArrayJson = new JSONArray();
                                    } else {
                                        playlistArrayJson = new JSONArray(existingJson);
                                    }

                                    // Duplicates are detected by rid alone. An entry without a
                                    // "rid" key throws here and aborts the add.
                                    boolean songExists = false;
                                    for (int i = 0; i < playlistArrayJson.length(); i++) {
                                        JSONObject existingSong = playlistArrayJson.getJSONObject(i);
                                        if (existingSong.getString("rid").equals(song.getRid())) {
                                            songExists = true;
                                            break;
                                        }
                                    }

                                    if (songExists) {
                                        Toast.makeText(SongPlay.this, "歌曲已在歌单中", Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    try {
                                        JSONObject songObj = new JSONObject();
                                        songObj.put("rid", song.getRid());
                                        songObj.put("name", song.getName());
                                        songObj.put("artist", song.getArtist());
                                        songObj.put("pic", song.getPic());
                                        songObj.put("lrc", song.getLrc());
                                        // The stored url is left empty, so the playlist entry does
                                        // not keep the current song's stream link.
                                        songObj.put("url", "");
                                        songObj.put("from", song.getFrom());

                                        // The new song is prepended: an existing [A, B] is saved
                                        // as [S, A, B], so the newest addition is listed first.
                                        JSONArray newArray = new JSONArray();
                                        newArray.put(songObj);

                                        for (int i = 0; i < playlistArrayJson.length(); i++) {
                                            newArray.put(playlistArrayJson.get(i));
                                        }

                                        String updatedJson = newArray.toString();

                                        // save reports success as a boolean, and each outcome gets
                                        // its own toast.
                                        if (storageData.save(updatedJson, "SongList", selectedPlaylist + ".json")) {
                                            Toast.makeText(SongPlay.this, "已添加到歌单: " + selectedPlaylist, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(SongPlay.this, "添加失败", Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(SongPlay.this, "添加失败", Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(SongPlay.this, "添加失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show();
            }
        });

        // Opens the queue screen with slide transitions.
        binding.list.setOnClickListener(v -> {
            vibrate();
            Intent intent = new Intent(SongPlay.this, PlayList.class);
            startActivity(intent);
            overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
        });

        // Hot comments are offered only for songs whose "from" is "wy" or "kw". When hotpl.json is
        // empty, the matching plGet fetch is started and only a loading toast is shown; the hot_pl
        // screen opens on a later tap once the cache has data.
        binding.rmpl.setOnClickListener(v -> {
            vibrate();
            try {
                String data = cachedata.load(this, "nowPlaying.json");
                JSONObject jsonobject = new JSONObject(data);
                String from = jsonobject.getString("from");
                if (from.equals("wy") || from.equals("kw")) {
                    String hotComments = cachedata.load(this, "hotpl.json");
                    if (hotComments.equals("") || hotComments == null) {
                        if(from.equals("wy")){
                            Toast.makeText(this, "数据加载中...", Toast.LENGTH_SHORT).show();
                            plGet.wy(this);
                        }else{
                            Toast.makeText(this, "数据加载中...", Toast.LENGTH_SHORT).show();
                            plGet.kw(this);
                        }
                    } else {
                        Intent intent = new Intent(SongPlay.this, hot_pl.class);
                        startActivity(intent);
                        overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
                    }
                } else {
                    Toast.makeText(this, "暂时只有网易云和酷我评论", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        });

        // The dialog preselects the stored mode, or 0 if it cannot be read. Choosing a mode saves
        // its name, animates the icon and broadcasts CHANGE_PLAY_MODE with the int value; the
        // dialog then closes.
        binding.bfsz.setOnClickListener(v -> {
            vibrate();
            String[] items = {"顺序播放", "单曲循环", "随机播放"};
            int currentMode = 0;
            try {
                String modeStr = cachedata.load(this, "Playback_Mode.json");
                if (modeStr.equals("PLAY_MODE_LOOP_ONE")) {
                    currentMode = 1;
                } else if (modeStr.equals("PLAY_MODE_SHUFFLE")) {
                    currentMode = 2;
                }
            } catch (Exception e) {
                currentMode = PLAY_MODE_NORMAL;
            }
            new MaterialAlertDialogBuilder(SongPlay.this)
                    .setTitle("播放模式")
                    .setSingleChoiceItems(items, currentMode, (dialog, which) -> {
                        int newMode;
                        String modeText;
                        switch (which) {
                            case 0: newMode = PLAY_MODE_NORMAL; modeText = "PLAY_MODE_NORMAL"; break;
                            case 1: newMode = PLAY_MODE_LOOP_ONE; modeText = "PLAY_MODE_LOOP_ONE"; break;
                            case 2: newMode = PLAY_MODE_SHUFFLE; modeText = "PLAY_MODE_SHUFFLE"; break;
                            // Unreachable for the three listed items, but it gives newMode and
                            // modeText a value on every path.
                            default: newMode = PLAY_MODE_NORMAL; modeText = "PLAY_MODE_NORMAL"; break;
                        }
                        cachedata.save(modeText, this, "Playback_Mode.json");
                        updatePlayModeIconSmoothly(newMode);
                        Intent intent = new Intent("CHANGE_PLAY_MODE");
                        intent.putExtra("play_mode", newMode);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                        dialog.dismiss();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });

        // The branch is chosen by the rid field, which follows the current song through
        // updateUIFromService. Removal keeps every entry whose rid differs, so it also drops any
        // duplicates of the song.
        binding.shoucang.setOnClickListener(v -> {
            vibrate();
            if (checkIfFavorited(rid)) {
                try {
                    String existingJson = storageData.load("SongList", "我的收藏.json");
                    JSONArray playlistArray = existingJson == null || existingJson.isEmpty()
                            ? new JSONArray()
                            : new JSONArray(existingJson);

                    JSONArray newArray = new JSONArray();
                    for (int i = 0; i < playlistArray.length(); i++) {
                        JSONObject obj = playlistArray.getJSONObject(i);
                        if (!obj.getString("rid").equals(rid)) {
                            newArray.put(obj);
                        }
                    }

                    storageData.save(newArray.toString(), "SongList", "我的收藏.json");
                    updateFavoriteIcon(false);
                    Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                // The add branch re-reads the full song from nowPlaying.json. These locals shadow
                // the fields of the same names.
                try {
                    String data = cachedata.load(this, "nowPlaying.json");
                    JSONObject jsonobject = new JSONObject(data);
                    String rid = jsonobject.getString("rid");
                    String name = jsonobject.getString("name");
                    String artist = jsonobject.getString("artist");
                    String pic = jsonobject.getString("pic");
                    String lrc = jsonobject.getString("lrc");
                    String url = jsonobject.getString("url");
                    String from = jsonobject.getString("from");
                    Song song = new Song(rid, name, artist, pic, lrc, url, from);

                    String existingJson = storageData.load("SongList", "我的收藏.json");
                    JSONArray playlistArray;

                    // Content that is empty or does not start with "[" is treated as an empty
                    // list, so the save below replaces it with a list holding only this song.
                    if (existingJson == null || existingJson.isEmpty()) {
                        playlistArray = new JSONArray();
                    } else if (!existingJson.trim().startsWith("[")) {
                        playlistArray = new JSONArray();
                    } else {
                        playlistArray = new JSONArray(existingJson);
                    }

                    JSONObject songObj = new JSONObject();
                    songObj.put("rid", song.getRid());
                    songObj.put("name", song.getName());
                    songObj.put("artist", song.getArtist());
                    songObj.put("pic", song.getPic());
                    songObj.put("lrc", song.getLrc());
                    songObj.put("url", "");
                    songObj.put("from", song.getFrom());

                    // The new favorite is prepended, as in the playlist add, with its url stored
                    // empty.
                    JSONArray newPlaylistArray = new JSONArray();
                    newPlaylistArray.put(songObj);

                    for (int i = 0; i < playlistArray.length(); i++) {
                        newPlaylistArray.put(playlistArray.get(i));
                    }

                    String updatedJson = newPlaylistArray.toString();

                    if (storageData.save(updatedJson, "SongList", "我的收藏.json")) {
                        updateFavoriteIcon(true);
                        Toast.makeText(this, "已添加到收藏", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Download. The app's source code maps to the quality helper's platform names: "wy" to
        // "wyy", "tx" and "kg" unchanged, and anything else to "kuwo".
        binding.xz.setOnClickListener(v -> {
            vibrate();
            try {
                String data = cachedata.load(this, "nowPlaying.json");
                JSONObject jsonobject = new JSONObject(data);
                Song song = new Song(
                        jsonobject.getString("rid"), jsonobject.getString("name"),
                        jsonobject.getString("artist"), jsonobject.getString("pic"),
                        jsonobject.getString("lrc"), jsonobject.getString("url"),
                        jsonobject.getString("from")
                );
                String appPlatform = song.getFrom();
                String apiPlatform;
                if ("wy".equals(appPlatform)) {
                    apiPlatform = "wyy";
                } else if ("tx".equals(appPlatform)) {
                    apiPlatform = "tx";
                } else if ("kg".equals(appPlatform)) {
                    apiPlatform = "kg";
                } else {
                    apiPlatform = "kuwo";
                }
                String currentProvider;
                try {
                    String configText = storageData.load("Config", "Config.json");
                    JSONObject config = new JSONObject(configText);
                    String keyname;
                    // Each platform reads its provider from its own config key, for example "kg"
                    // from "api1". A missing key or an unreadable config falls back to "ikun".
                    switch (apiPlatform) {
                        case "wyy":
                            keyname = "api2";
                            break;
                        case "tx":
                            keyname = "api3";
                            break;
                        case "kg":
                            keyname = "api1";
                            break;
                        default:
                            keyname = "api";
                            break;
                    }
                    currentProvider = config.optString(keyname, "ikun");
                } catch (Exception e) {
                    e.printStackTrace();
                    currentProvider = "ikun";
                }

                final MusicQualityHelper qualityHelper = new MusicQualityHelper();
                List<String> availableQualities = qualityHelper.getAvailableQualities(apiPlatform, currentProvider);
                // When the helper lists no quality for this platform and provider pair, the dialog
                // is not shown.
                if (availableQualities.isEmpty()) {
                    Toast.makeText(this, "该平台暂无可用音质", Toast.LENGTH_SHORT).show();
                    return;
                }
                final String[] qualityItems = availableQualities.toArray(new String[0]);
                new MaterialAlertDialogBuilder(this)
                        .setTitle("选择下载音质")
                        .setItems(qualityItems, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String selectedQuality = qualityItems[which];
                                // The callback may arrive off the main thread, so both outcomes
                                // hop to the UI thread before touching toasts or starting
                                // services.
                                qualityHelper.getMusicDownloadUrl(appPlatform, song.getRid(), selectedQuality,
                                        SongPlay.this, new MusicQualityHelper.MusicUrlCallback() {
                                            @Override
                                            public void onSuccess(final String resultUrl) {
                                                runOnUiThread(() -> {
                                                    try {
                                                        JSONObject songJson = new JSONObject();
                                                        songJson.put("rid", song.getRid());
                                                        songJson.put("name", song.getName());
                                                        songJson.put("artist", song.getArtist());
                                                        songJson.put("pic", song.getPic());
                                                        songJson.put("lrc", song.getLrc());
                                                        songJson.put("url", resultUrl);
                                                        songJson.put("from", song.getFrom());
                                                        // The lyric saved alongside the download is whatever
                                                        // songLyric.json holds at the time of success, keyed
                                                        // by the song's name.
                                                        String lrc = cachedata.load(SongPlay.this, "songLyric.json");
                                                        storageData.save(lrc, "DownloadLyric", song.getName()+".json");
                                                        Intent downloadIntent = new Intent(SongPlay.this, DownloadManager.class);
                                                        downloadIntent.setAction("START_DOWNLOAD");
                                                        downloadIntent.putExtra("song_data", songJson.toString());
                                                        // From API level O a background start must use
                                                        // startForegroundService. The song JSON, with the
                                                        // resolved url, is handed to the app's own
                                                        // DownloadManager service.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            startForegroundService(downloadIntent);
                                                        } else {
                                                            startService(downloadIntent);
                                                        }
                                                        Toast.makeText(SongPlay.this, "已开始下载(" + selectedQuality + ")", Toast.LENGTH_SHORT).show();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        Toast.makeText(SongPlay.this, "下载任务创建失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailure(final String errorMessage) {
                                                runOnUiThread(() -> Toast.makeText(SongPlay.this, "获取链接失败: " + errorMessage, Toast.LENGTH_SHORT).show());
                                            }
                                        });
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show();
            }
        });

        // The picker opens at 00:30 in 24-hour clock mode. Choosing 00:00 cancels the timer, while
        // any other value converts to milliseconds: 1 h 15 min is 75 minutes, which is 4,500,000
        // ms.
        binding.dimgshi.setOnClickListener(v -> {
            vibrate();
            MaterialTimePicker timePicker = new MaterialTimePicker.Builder()
                    .setTimeFormat(TimeFormat.CLOCK_24H)
                    .setHour(0)
                    .setMinute(30)
                    .setTitleText("请选择播放时长")
                    .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                    .build();
            timePicker.show(getSupportFragmentManager(), "time_picker");
            timePicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int hour = timePicker.getHour();
                    int minute = timePicker.getMinute();
                    long totalMinutes = hour * 60L + minute;
                    if (totalMinutes == 0) {
                        if (isServiceBound && musicService != null) {
                            musicService.cancelShutdownTimer();
                        }
                        Toast.makeText(SongPlay.this, "定时器已取消", Toast.LENGTH_SHORT).show();
                    } else {
                        long delayMillis = totalMinutes * 60 * 1000;
                        if (isServiceBound && musicService != null) {
                            musicService.setShutdownTimer(delayMillis);
                            String timeText = hour > 0
                                    ? String.format("%d小时%d分钟后关闭", hour, minute)
                                    : String.format("%d分钟后关闭", minute);
                            // The confirmation toast appears only when the service was available
                            // to take the timer.
                            Toast.makeText(SongPlay.this, timeText, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            timePicker.addOnNegativeButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(SongPlay.this, "取消设置", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
    /**
     * Scans 我的收藏.json linearly for a matching rid. An empty file, invalid JSON or an entry without
     * "rid" all end in false, the last through the caught exception.
     */
    private boolean checkIfFavorited(String songRid) {
        try {
            String existingJson = storageData.load("SongList", "我的收藏.json");
            if (existingJson == null || existingJson.isEmpty()) {
                return false;
            }
            JSONArray playlistArray = new JSONArray(existingJson);
            for (int i = 0; i < playlistArray.length(); i++) {
                JSONObject obj = playlistArray.getJSONObject(i);
                if (obj.getString("rid").equals(songRid)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Wrapped in runOnUiThread so it can be called from any thread.
     */
    private void updateFavoriteIcon(boolean isFavorited) {
        runOnUiThread(() -> {
            binding.shoucang.setImageResource(
                    isFavorited ? R.drawable.qsc : R.drawable.tsc
            );
        });
    }
    /**
     * The icon fades out over 100 ms, the icon and background are swapped, and then it fades back
     * in. As the fade-in starts, the button's scale runs 0.9, 1.1, 1.0 over 300 ms for a small
     * bounce.
     */
    private void updatePlayStateSmoothly(boolean playing, boolean isUserClick) {
        runOnUiThread(() -> {
            int targetIcon = playing ? R.drawable.xfpause : R.drawable.xfplay;
            int targetBg = playing ? R.drawable.bfzt2 : R.drawable.bfzt1;

            ValueAnimator scaleAnim = ValueAnimator.ofFloat(0.9f, 1.1f, 1.0f);
            scaleAnim.setDuration(300);

            scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    binding.playKz.setScaleX(value);
                    binding.playKz.setScaleY(value);
                }
            });

            binding.play.animate()
                    .alpha(0f)
                    .setDuration(100)
                    .withEndAction(() -> {
                        binding.play.setImageResource(targetIcon);
                        binding.playKz.setBackgroundResource(targetBg);

                        binding.play.animate()
                                .alpha(1f)
                                .setDuration(100)
                                .withStartAction(() -> scaleAnim.start())
                                .start();
                    })
                    .start();
        });
    }

    /**
     * Spins the play icon one full turn in 400 ms, starting from its current angle, and calls the
     * callback only on normal completion. Both completion and cancel reset the angle to 0 and
     * clear isRotating, so the next spin starts from 0.
     */
    private void startPlayPauseAnimation(Runnable onAnimationEnd) {
        if (isRotating) return;

        isRotating = true;

        float currentRotation = binding.play.getRotation();
        float targetRotation = currentRotation + 360f;

        rotateAnimator = ObjectAnimator.ofFloat(binding.play, "rotation", currentRotation, targetRotation);
        rotateAnimator.setDuration(400);
        rotateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        rotateAnimator.addUpdateListener(animation -> {
            float animatedValue = (float) animation.getAnimatedValue();
            // The icon is swapped near the half turn, between 170 and 190 degrees, where it is
            // edge-on. The swap shows the opposite of the current service state, anticipating the
            // toggle that runs after the spin. Several frames can land in that window; each sets
            // the same resources.
            if (Math.abs(animatedValue % 360) >= 170 && Math.abs(animatedValue % 360) <= 190) {
                if (isServiceBound && musicService != null) {
                    boolean isPlaying = musicService.isPlaying();
                    int targetIcon = isPlaying ? R.drawable.xfplay : R.drawable.xfpause;
                    int bgIcon = isPlaying ? R.drawable.bfzt1 : R.drawable.bfzt2;

                    binding.play.setImageResource(targetIcon);
                    binding.playKz.setBackgroundResource(bgIcon);
                }
            }
        });

        rotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                binding.play.setRotation(0);
                isRotating = false;
                if (onAnimationEnd != null) {
                    onAnimationEnd.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                binding.play.setRotation(0);
                isRotating = false;
            }
        });

        rotateAnimator.start();
    }

    /**
     * The icon shrinks to 0.8 over 100 ms, swaps, then grows back over 150 ms. Any unknown mode
     * value shows the normal-order icon.
     */
    private void updatePlayModeIconSmoothly(int playMode) {
        runOnUiThread(() -> {
            binding.bfsz.animate()
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setDuration(100)
                    .withEndAction(() -> {
                        switch (playMode) {
                            case PLAY_MODE_LOOP_ONE:
                                binding.bfsz.setImageResource(R.drawable.bfsz2);
                                break;
                            case PLAY_MODE_SHUFFLE:
                                binding.bfsz.setImageResource(R.drawable.bfsz3);
                                break;
                            default:
                                binding.bfsz.setImageResource(R.drawable.bfsz1);
                                break;
                        }
                        binding.bfsz.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(150)
                                .start();
                    })
                    .start();
        });
    }

    /**
     * On the first resume the service has usually not connected yet, so the album animators are
     * resumed only on later returns. resume() affects only paused animators.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (particleView != null) {
            particleView.startAnimation();
        }
        if (musicService != null && musicService.isPlaying()) {
            if (albumRotationAnimator != null) albumRotationAnimator.resume();
            if (albumScaleAnimator != null) albumScaleAnimator.resume();
        }
        Intent intent = new Intent("APP_IN_FOREGROUND");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Pauses only running animators, so onResume can resume them from the same angle and scale.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (particleView != null) {
            particleView.stopAnimation();
        }
        // 切换到后台时暂停专辑动画
        if (albumRotationAnimator != null && albumRotationAnimator.isRunning()) {
            albumRotationAnimator.pause();
        }
        if (albumScaleAnimator != null && albumScaleAnimator.isRunning()) {
            albumScaleAnimator.pause();
        }

        // Paired with APP_IN_FOREGROUND in onResume and onServiceConnected.
        Intent intent = new Intent("APP_IN_BACKGROUND");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Sets songBj to a vertical gradient ending in black. With no picture the gradient starts at a
     * dark grey. Otherwise Glide loads the cover as a bitmap, and Palette's dominant colour, or
     * 0xFF333333 when there is none, is used as the start colour after clamping.
     */
    private void loadGradientBackground(String imageUrl) {
        // The activity is checked first because this is also called from a broadcast receiver and
        // may run while the screen is closing.
        if (isDestroyed() || isFinishing()) return;

        if (imageUrl == null || imageUrl.isEmpty() || imageUrl.equals("null")) {
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF1A1A1A, 0xFF000000});
            binding.songBj.setImageDrawable(gradient);
            binding.songBj.animate().alpha(1f).setDuration(800).start();
            return;
        }

        Glide.with(this)
                .asBitmap()
                .load(imageUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        Palette.from(resource).generate(palette -> {
                            // Palette generates asynchronously, so the activity can be gone by the
                            // time its callback runs.
                            if (isDestroyed() || isFinishing()) return;

                            int dominantColor = 0xFF333333;
                            if (palette != null) {
                                Palette.Swatch dominantSwatch = palette.getDominantSwatch();
                                dominantColor = dominantSwatch != null ? dominantSwatch.getRgb() : dominantColor;
                            }

                            float[] hsv = new float[3];
                            Color.colorToHSV(dominantColor, hsv);
                            // Caps brightness at 0.3 and saturation at 0.6 so the top of the
                            // gradient stays dark and muted. Pure red (S 1, V 1) becomes S 0.6, V
                            // 0.3, a dim brick red, while already dark colours pass through
                            // unchanged.
                            hsv[2] = Math.min(hsv[2], 0.3f);
                            hsv[1] = Math.min(hsv[1], 0.6f);
                            int startColor = Color.HSVToColor(hsv);
                            int endColor = 0xFF000000;

                            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                    new int[]{startColor, endColor});
                            binding.songBj.setImageDrawable(gradient);
                            binding.songBj.animate().alpha(1f).setDuration(800).start();
                        });
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {}

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[]{0xFF1A1A1A, 0xFF000000});
                        binding.songBj.setImageDrawable(gradient);
                        binding.songBj.animate().alpha(1f).setDuration(800).start();
                    }
                });
    }

    /**
     * Called on SONG_INFO_UPDATED. It re-reads nowPlaying.json and updates rid so the favorite
     * button acts on the new song; the other song fields from onCreate are not refreshed.
     */
    private void updateUIFromService() {
        try {
            String data = cachedata.load(this, "nowPlaying.json");
            JSONObject jsonobject = new JSONObject(data);
            String songName = jsonobject.optString("name", "未知歌曲");
            String artist = jsonobject.optString("artist", "未知歌手");
            String songPic = jsonobject.optString("pic", "");
            String songRid = jsonobject.optString("rid", "null");
            rid = songRid;

            binding.songName.setText(songName);
            binding.songZuozhe.setText(artist);

            loadGradientBackground(songPic);

            if (songPic != null && !songPic.isEmpty() && !songPic.equals("null")) {
                Glide.with(this).load(songPic)
                        .placeholder(R.drawable.err2)
                        .error(R.drawable.err2)
                        .into(binding.songImg);
            } else {
                binding.songImg.setImageResource(R.drawable.err2);
            }
            boolean isFav = checkIfFavorited(rid);
            updateFavoriteIcon(isFav);
        } catch (Exception err) {
            err.printStackTrace();
            binding.songImg.setImageResource(R.drawable.err2);
            // An empty pic takes loadGradientBackground's no-picture path, giving the dark grey
            // gradient.
            loadGradientBackground("");
        }
    }

    /**
     * Shrinks the timer icon, picks the active or idle image from isTimerActive, then scales it
     * back. This runs on the UI thread because it is also reached from the service connection.
     */
    private void updateTimerIcon() {
        runOnUiThread(() -> {
            binding.dimgshi.animate()
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setDuration(100)
                    .withEndAction(() -> {
                        if (isTimerActive) {
                            binding.dimgshi.setImageResource(R.drawable.dingshi2);
                        } else {
                            binding.dimgshi.setImageResource(R.drawable.dingshi1);
                        }
                        binding.dimgshi.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(150)
                                .start();
                    })
                    .start();
        });
    }

    /**
     * Parses Collection.json on a worker thread, then swaps the list in on the UI thread so
     * playList is only touched there. One entry with a missing key aborts the whole load and
     * leaves the list unchanged.
     */
    private void loadPlayList() {
        new Thread(() -> {
            try {
                String listData = cachedata.load(this, "Collection.json");
                if (listData != null && !listData.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(listData);
                    List<Song> tempList = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Song song = new Song(
                                jsonObject.getString("rid"),
                                jsonObject.getString("name"),
                                jsonObject.getString("artist"),
                                jsonObject.getString("pic"),
                                jsonObject.getString("lrc"),
                                jsonObject.getString("url"),
                                jsonObject.getString("from")
                        );
                        tempList.add(song);
                    }

                    runOnUiThread(() -> {
                        playList.clear();
                        playList.addAll(tempList);
                        findCurrentSongIndex();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Takes the first entry whose rid matches. If none matches, currentIndex keeps its previous
     * value.
     */
    private void findCurrentSongIndex() {
        for (int i = 0; i < playList.size(); i++) {
            Song song = playList.get(i);
            if (song.getRid().equals(rid)) {
                currentIndex = i;
                break;
            }
        }
    }

    /**
     * Minutes are not wrapped into hours: 215000 ms gives 3 minutes and 215 − 180 = 35 seconds, so
     * "03:35", and 6,000,000 ms gives "100:00".
     */
    private String formatDuration(long milliseconds) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(minutes);
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Mode broadcasts use the same animated icon swap as a user's selection.
     */
    private void updatePlayModeIcon(int playMode) {
        updatePlayModeIconSmoothly(playMode);
    }

    /**
     * A 15 ms tap. From API level O it runs at amplitude 100 on the 1 to 255 scale, and older
     * devices get the plain duration call.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(15, 100));
            } else {
                vibrator.vibrate(15);
            }
        }
    }

    /**
     * Stops every loop and animator, then unregisters receivers. The two registered conditionally
     * are wrapped in try, while songUpdateReceiver is always registered in onCreate. The service
     * is unbound only if bindService reported success.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.cancel();
        }
        if (backgroundAnimator != null && backgroundAnimator.isRunning()) {
            backgroundAnimator.cancel();
        }
        if (handler != null && progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
        }
        // Resets the cover's scale so it is not left mid-pulse.
        binding.songImg.clearAnimation();
        binding.songImg.setScaleX(1.0f);
        binding.songImg.setScaleY(1.0f);
        if (albumRotationAnimator != null && albumRotationAnimator.isRunning()) {
            albumRotationAnimator.cancel();
        }
        if (albumScaleAnimator != null && albumScaleAnimator.isRunning()) {
            albumScaleAnimator.cancel();
        }
        if (playStateReceiver != null) {
            try {
                unregisterReceiver(playStateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (playModeReceiver != null) {
            try {
                unregisterReceiver(playModeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
        unregisterReceiver(songUpdateReceiver);
        if (particleView != null) {
            particleView.stopAnimation();
        }
    }

    /**
     * Applies the slide-out transition on every close path, including back navigation that calls
     * finish.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.drawable.slide_in_top, R.drawable.slide_out_bottom);
    }

    /**
     * Receives only touches not taken by child views. The larger axis decides the gesture, and it
     * must exceed MIN_DISTANCE. Right or down sends PREVIOUS_SONG, and left or up sends NEXT_SONG.
     * Example: down at (100, 500) and up at (400, 520) gives dx 300 against dy 20; 300 > 200, so
     * the result is previous. Swipes are not throttled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                y1 = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                x2 = event.getX();
                y2 = event.getY();
                float deltaX = x2 - x1;
                float deltaY = y2 - y1;
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    if (Math.abs(deltaX) > MIN_DISTANCE) {
                        if (deltaX > 0) {
                            vibrate();
                            Intent intent = new Intent("PREVIOUS_SONG");
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        } else {
                            vibrate();
                            Intent intent = new Intent("NEXT_SONG");
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        }
                    }
                } else {
                    if (Math.abs(deltaY) > MIN_DISTANCE) {
                        if (deltaY > 0) {
                            vibrate();
                            Intent intent = new Intent("PREVIOUS_SONG");
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        } else {
                            vibrate();
                            Intent intent = new Intent("NEXT_SONG");
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        }
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Accepts a tap only if at least MIN_CLICK_INTERVAL has passed since the last accepted one.
     * Taps at 0, 600 and 1000 ms run, drop and run, because 1000 − 0 is not below 1000. Dropped
     * taps do not move lastClickTime.
     */
    private View.OnClickListener getThrottledClickListener(final Runnable action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < MIN_CLICK_INTERVAL) {
                    return;
                }
                lastClickTime = currentTime;
                vibrate();
                action.run();
            }
        };
    }
}
