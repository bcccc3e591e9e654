/*
 * Runs background music playback as an Android Service that owns an ExoPlayerHelper, a
 * MediaSessionCompat and an ongoing media notification. Requests come in through the MusicBinder,
 * in-app broadcasts, notification PendingIntents and media-button intents, and end in play, pause,
 * skip or seek calls on the player; many of them are posted to a main-looper Handler so that
 * shared fields are changed on one thread. The current song is kept in nowPlaying.json and the
 * position in playbackProgress.json through CacheData, and the playlist is read from
 * Collection.json. A network song first needs a link from MYAPI, which urlCache holds for three
 * minutes, before setDataSource can run. Each change of state goes out as broadcasts, MediaSession
 * state and metadata, and a rebuilt foreground notification.
 */
package com.music.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.media3.common.Player;

import com.music.R;
import com.music.SongPlay;
import com.music.Tool.CacheData;
import com.music.Tool.ExoPlayerHelper;
import com.music.Tool.ExternalCacheData;
import com.music.Tool.LrcGet;
import com.music.Tool.MYAPI;
import com.music.Tool.PLGet;
import com.music.Tool.Song;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bound through MusicBinder and also started through onStartCommand, which returns START_STICKY.
 * All player, session, receiver, timer and wake-lock resources are created in onCreate and let go
 * in onDestroy.
 */
public class MusicService extends Service {
    private static final String CHANNEL_ID = "music_channel";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Two presses less than 1000 ms apart belong to the same burst in handleMediaButtonEvent,
     * which raises clickCount instead of starting again at 1.
     */
    private static final long MIN_CLICK_INTERVAL = 1000;
    /**
     * How long the media button must stay idle before doubleClickRunnable sets clickCount back to
     * 0. Each new press cancels and re-posts that reset.
     */
    private static final long DOUBLE_CLICK_INTERVAL = 1000;
    private MediaSessionCompat mediaSession;
    /**
     * Shared by the play, preload and refresh paths. Each getMusicUrl call is given the
     * apiPlatform value that setApiPlatformByFrom wrote just before it.
     */
    MYAPI myapi=new MYAPI();
    PLGet plget=new PLGet();
    private ExternalCacheData externalCacheData=new ExternalCacheData();
    // 播放模式常量
    private static final int PLAY_MODE_NORMAL = 0;      // 顺序播放
    /**
     * setPlayMode accepts any int. playNext and playPrevious send any value other than 1 or 2 to
     * their normal-order default branch, but handlePlaybackCompleted has no default case, so such
     * a value starts nothing when a track ends.
     */
    private static final int PLAY_MODE_LOOP_ONE = 1;    // 单曲循环

    private static final int PLAY_MODE_SHUFFLE = 2;     // 随机播放
    private int currentPlayMode = PLAY_MODE_NORMAL; // 默认顺序播放
    /**
     * The position last written by the foreground saver. A new save happens only when the player
     * has moved more than 2000 ms from this value.
     */
    private long lastSavedPosition = 0;

    // 后台进度保存相关
    private boolean isAppInForeground = true;

    //存储当前API来源
    String apiPlatform="kuwo";
    
    /**
     * 根据from参数设置API接口标识
     */
    private void setApiPlatformByFrom(String from) {
        // from must not be null, because equals is called on it. Mapping: "wy" gives "wyy", "tx"
        // gives "tx", "kg" gives "kg", and every other value, "cenguigui" included, gives "kuwo".
        // The result goes into the shared apiPlatform field, so this call must come directly
        // before the getMusicUrl call that reads it.
        if (from.equals("wy")) {
            //网易云
            apiPlatform="wyy";
        } else if (from.equals("tx")) {
            //QQ音乐
            apiPlatform="tx";
        } else if (from.equals("kg")) {
            apiPlatform="kg";
        } else if (from.equals("cenguigui")) {
            apiPlatform="kuwo";
        } else {
            apiPlatform="kuwo";
        }
    }

    /**
     * onBind returns this same instance each time, so every bound client reaches this one service
     * object through getService.
     */
    private final IBinder binder = new MusicBinder();
    private ExoPlayerHelper playerHelper;
    /**
     * Written by play, pause and setDataSource, and read by the focus listener, the progress
     * savers and the notification builder. volatile makes a write visible to readers on other
     * threads.
     */
    private volatile boolean isPlaying = false;
    private String currentSongName = "未知歌曲";
    private String currentArtist = "未知歌手";
    /**
     * For a network song this is emptied by playSongAtIndex and filled again only when a link
     * arrives or setDataSource runs. isPlayerReady depends on it.
     */
    private String currentSongUrl = "";
    /**
     * Read by the link fetch's callback thread to tell whether its song is still the current one.
     */
    private volatile String currentSongId = "";
    /**
     * Every piece of persisted state (current song, position, play mode, timer and lyrics) goes
     * through this single helper as small text files.
     */
    private CacheData cacheData=new CacheData();
    /**
     * Most state changes are posted here, so playList, currentIndex and isProcessing are touched
     * from the main thread. Worker-thread results are posted back through it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private List<Song> playList = new ArrayList<>();
    /**
     * The playlist position of the current song. It is changed by skips, by playSongAtIndex and by
     * the UPDATE_CURRENT_INDEX broadcast, and it is re-synced from nowPlaying.json by
     * updateCurrentIndex and findCurrentSongIndex.
     */
    private int currentIndex = 0;

    // 定时关闭功能相关变量
    private Handler timerHandler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable;
    /**
     * An absolute wall-clock time in epoch ms, not a delay, so that restoreShutdownTimer can work
     * out the time left after a restart.
     */
    private long shutdownTimeMillis = 0;
    private boolean isTimerActive = false;

    // 音频焦点管理相关变量
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Set only when focus is lost, whether for good or for a short time. The GAIN case reads it to
     * decide whether to resume, and abandonAudioFocus clears it.
     */
    private boolean wasPlayingBeforeFocusLoss = false;
    private boolean audioFocusGranted = false;

    // 耳机控制相关变量
    private BroadcastReceiver audioBecomingNoisyReceiver;
    /**
     * Counts presses in the current burst: 1 toggles, 2 skips forward, 3 skips back, and higher
     * counts do nothing.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;
    private Handler doubleClickHandler = new Handler(Looper.getMainLooper());
    private Runnable doubleClickRunnable;

    // 随机播放相关变量
    private List<Integer> playedIndices = new ArrayList<>();
    private Random random = new Random();

    // 防止重复操作的标志
    private boolean isProcessing = false;

    // 保存当前歌曲封面
    private Bitmap currentSongCover = null;

    /**
     * Maps a song rid to a fetched link and its fetch time. It is concurrent because preload and
     * fetch callbacks write to it from outside the main thread.
     */
    private ConcurrentHashMap<String, CacheItem> urlCache = new ConcurrentHashMap<>();

    /**
     * On API 33 and above this receiver is registered as not exported, so only broadcasts from
     * inside the app reach it. Actions without a case, MEDIA_BUTTON among them, do nothing.
     */
    private BroadcastReceiver songControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 使用Handler确保在主线程中处理广播，避免频繁操作
            handler.post(() -> {
                // The action is read on the receiving thread but handled in the posted block, so
                // every case runs in order on the main thread together with the skip guards.
                if (action == null) return;
                switch (action) {
                    case "PREVIOUS_SONG":
                        playPrevious();
                        break;
                    case "NEXT_SONG":
                        //收到下一曲广播
                        playNext();
                        break;
                    case "PLAY_NEW_SONG":
                        getCurrentSongPlayUrl();
                        break;
                    case "RELOAD_PLAYLIST":
                        loadPlayList();
                        break;
                    case "UPDATE_CURRENT_INDEX":
                        // Only moves the index and plays nothing. A missing extra gives 0, the
                        // first song.
                        currentIndex = intent.getIntExtra("current_index", 0);
                        break;
                    case "SONG_INFO_UPDATED":
                        loadCurrentSongInfo();
                        break;
                    case "CHANGE_PLAY_MODE":
                        setPlayMode(intent.getIntExtra("play_mode", 0));
                        break;
                    case "APP_IN_FOREGROUND":
                        // 应用进入前台
                        isAppInForeground = true;
                        startForegroundProgressSaving();
                        break;
                    case "APP_IN_BACKGROUND":
                        // 应用进入后台
                        isAppInForeground = false;
                        // 切换到后台进度保存
                        startBackgroundProgressSaving();
                        break;
                }
            });
        }
    };

    // 进度更新广播接收器
    private BroadcastReceiver seekReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SEEK_TO_POSITION".equals(intent.getAction())) {
                long position = intent.getLongExtra("position", 0);
                if (playerHelper != null) {
                    // The new position is also stored at once, so a restart or
                    // getCurrentSongPlayUrlWithoutPlay resumes from the place the user chose
                    // rather than from the last periodic save.
                    playerHelper.seekTo(position);
                    // 保存进度到缓存
                    cacheData.save(String.valueOf(position), MusicService.this,"playbackProgress.json");
                }
            }
        }
    };

    /**
     * The position at which the notification was last rebuilt. updateNotificationProgress rebuilds
     * only when playback has moved more than 1000 ms away from it.
     */
    private long lastNotificationUpdatePosition = 0;

    /**
     * Order matters here: audioManager and the focus listener must exist before any play call,
     * playerHelper before the session callbacks and listeners that use it, and the receivers
     * before loadPlayList, whose completion sends PLAYLIST_UPDATED.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // 初始化音频焦点监听器
        initAudioFocusListener();
        // The helper is created once here and released only in onDestroy. Other methods still
        // check it for null before use.
        playerHelper = new ExoPlayerHelper(this);
        createNotificationChannel();

        // 初始化 WakeLock
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. play acquires it with a
        // 10-minute timeout and pause and onDestroy release it.
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "MeloYou:MusicWakeLock"
        );

        // 创建 MediaSession
        ComponentName mediaButtonReceiver = new ComponentName(
                getPackageName(),
                MediaButtonReceiver.class.getName()
        );

        // Giving the MediaButtonReceiver component lets the platform route hardware media keys to
        // the app. onStartCommand then receives them as MEDIA_BUTTON intents.
        mediaSession = new MediaSessionCompat(this, "MusicService",
                mediaButtonReceiver, null);

        // 设置 MediaSession 回调
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onSkipToNext() {
                playNext();
            }

            @Override
            public void onSkipToPrevious() {
                playPrevious();
            }

            @Override
            public void onStop() {
                pause();
            }

            @Override
            public void onSeekTo(long pos) {
                // A seek from the lock screen or another controller is pushed back at once, so the
                // controller's progress bar jumps to the new position without waiting for the next
                // one-second tick.
                if (playerHelper != null) {
                    playerHelper.seekTo(pos);
                    updatePlaybackState();
                }
            }
        });
        mediaSession.setActive(true);
        // Player events arrive here. READY refreshes metadata because the duration is known only
        // from that point, a completed track moves on by play mode, and an error drops the cached
        // link and fetches a fresh one.
        playerHelper.setPlayerEventListener(new ExoPlayerHelper.PlayerEventListener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // 播放器就绪(3)时更新MediaMetadata
                if (playbackState == Player.STATE_READY) {
                    // The duration check in updateMediaMetadata fails before the player is ready,
                    // so this is the first point at which the lock screen can show the track
                    // length.
                    updateMediaMetadata();
                }
                updatePlaybackState();
            }

            @Override
            public void onPlaybackCompleted() {
                handlePlaybackCompleted();
            }

            @Override
            public void onPlayerError(String errorMessage) {
                // 播放出错，清理缓存并重新获取链接
                if (!currentSongId.isEmpty()) {
                    // The cached link is removed first, so the refetch goes to the network and is
                    // not served the same link that just failed. Each player error starts one
                    // refetch for the song whose rid matches currentSongId.
                    urlCache.remove(currentSongId);

                    // 找到当前歌曲并重新获取链接
                    for (int i = 0; i < playList.size(); i++) {
                        if (playList.get(i).getRid().equals(currentSongId)) {
                            getPlayUrlAndPlay(playList.get(i));
                            break;
                        }
                    }
                }
            }

            @Override
            public void onPositionChanged(long position, long duration) {
            }
            
        });

        // 初始化双击检测
        doubleClickRunnable = new Runnable() {
            // Runs only when DOUBLE_CLICK_INTERVAL (1000 ms) passes with no further press. That is
            // how a burst of media-button presses ends and the count starts again.
            @Override
            public void run() {
                handleClickEvent();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("PREVIOUS_SONG");
        filter.addAction("NEXT_SONG");
        filter.addAction("PLAY_NEW_SONG");
        filter.addAction("RELOAD_PLAYLIST");
        filter.addAction("UPDATE_CURRENT_INDEX");
        filter.addAction("SONG_INFO_UPDATED");
        filter.addAction("CHANGE_PLAY_MODE");
        filter.addAction("APP_IN_FOREGROUND");
        filter.addAction("APP_IN_BACKGROUND");

        // 添加MediaButton相关Action
        filter.addAction("android.intent.action.MEDIA_BUTTON");
        // The priority only matters for ordered broadcasts. The actions here are sent with
        // sendBroadcast and setPackage, so they reach this receiver as normal broadcasts.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU). Older versions use the two-argument
        // form, which has no export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(songControlReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(songControlReceiver, filter);
        }

        // 注册进度更新广播接收器
        IntentFilter seekFilter = new IntentFilter("SEEK_TO_POSITION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(seekReceiver, seekFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(seekReceiver, seekFilter);
        }
        // loadPlayList runs on a worker thread and fills playList later. loadCurrentSongInfo, on
        // the next line, reads nowPlaying.json directly and does not wait for it.
        loadPlayList();
        loadCurrentSongInfo();
        // 前台进度保存
        startForegroundProgressSaving();
        // 注册耳机拔出广播接收器
        registerAudioBecomingNoisyReceiver();
        // 加载保存的播放模式
        loadPlayMode();
        // 恢复定时关闭设置
        restoreShutdownTimer();
    }

    /**
     * 初始化音频焦点监听器
     */
    private void initAudioFocusListener() {
        // Only GAIN can resume playback. Full and short losses both pause and record whether music
        // was playing, and ducking only lowers the volume.
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // 重新获得焦点
                        audioFocusGranted = true;
                        // The resume waits 1000 ms and checks the flag again, so a loss that comes
                        // in that window stops the pending resume, and a user who already pressed
                        // play is not sent a second play.
                        if (wasPlayingBeforeFocusLoss) {
                            // 之前因为焦点丢失而暂停，现在恢复播放
                            handler.postDelayed(() -> {
                                if (wasPlayingBeforeFocusLoss && !isPlaying) {
                                    play();
                                }
                                wasPlayingBeforeFocusLoss = false;
                            }, 1000);
                        }
                        // 恢复音量
                        if (playerHelper != null) {
                            playerHelper.setVolume(1.0f);
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // 永久失去焦点
                        audioFocusGranted = false;
                        // isPlaying is recorded before pause clears it. Otherwise the GAIN branch
                        // would always see false and never resume.
                        wasPlayingBeforeFocusLoss = isPlaying;
                        pause();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // 暂时失去焦点
                        audioFocusGranted = false;
                        wasPlayingBeforeFocusLoss = isPlaying;
                        pause();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // 暂时失去焦点但可以降低音量
                        audioFocusGranted = true;
                        if (playerHelper != null) {
                            playerHelper.setVolume(0.8f);
                        }
                        break;
                }
            }
        };
    }

    /**
     * 请求音频焦点
     */
    private boolean requestAudioFocus() {
        // Asks for long-lived focus on the music stream. The result is also stored in
        // audioFocusGranted, and play and setDataSource stop early when it is not granted.
        int result = audioManager.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
        );
        audioFocusGranted = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        return audioFocusGranted;
    }

    /**
     * 放弃音频焦点
     */
    private void abandonAudioFocus() {
        // Clears wasPlayingBeforeFocusLoss, so a GAIN callback that comes after this point cannot
        // resume playback.
        audioManager.abandonAudioFocus(audioFocusListener);
        audioFocusGranted = false;
        wasPlayingBeforeFocusLoss = false;
    }


    /**
     * 加载保存的播放模式
     */
    private void loadPlayMode() {
        // An empty or missing file keeps the field's default of 0 (normal order). Text that does
        // not parse, such as "abc", also falls back to 0 through the catch.
        try {
            String modeStr = cacheData.load(this, "play_mode.json");
            if (modeStr != null && !modeStr.isEmpty()) {
                currentPlayMode = Integer.parseInt(modeStr);
            }
        } catch (Exception e) {
            currentPlayMode = PLAY_MODE_NORMAL;
        }
    }

    /**
     * 保存播放模式
     */
    private void savePlayMode() {
        // The mode is stored as plain decimal text, such as "2" for shuffle, which loadPlayMode
        // reads back with Integer.parseInt.
        cacheData.save(String.valueOf(currentPlayMode), this, "play_mode.json");
    }

    /**
     * 设置播放模式
     */
    public void setPlayMode(int mode) {
        // The mode is neither range-checked nor compared with the current one. Choosing shuffle
        // again still clears its history, and each call saves and sends PLAY_MODE_CHANGED.
        currentPlayMode = mode;
        if (mode == PLAY_MODE_SHUFFLE) {
            // 切换到随机播放时，清空已播放记录
            playedIndices.clear();
        }
        savePlayMode();

        // 发送播放模式改变广播
        Intent intent = new Intent("PLAY_MODE_CHANGED");
        // Listeners get back the mode now in force, which is the argument as passed.
        intent.putExtra("play_mode", currentPlayMode);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * 获取当前播放模式
     */
    public int getPlayMode() {
        return currentPlayMode;
    }

    /**
     * 处理播放结束事件
     */
    private void handlePlaybackCompleted() {
        // 获取实际的当前索引
        int actualCurrentIndex = findCurrentSongIndex();
        // Lines the index up with the rid stored in nowPlaying.json before moving on, in case
        // currentIndex has drifted from the song that actually played, for example after the
        // playlist reloaded.
        if (actualCurrentIndex != -1) {
            currentIndex = actualCurrentIndex;
        }
        // Each mode plays the next song directly except normal order, which goes through playNext.
        // For that reason only normal order has to clear the isProcessing guard first.
        switch (currentPlayMode) {
            case PLAY_MODE_NORMAL:
                // 顺序播放：播放下一首 (a song's end advances even within a skip's guard)
                isProcessing = false;
                playNext();
                break;
            case PLAY_MODE_LOOP_ONE:
                // 单曲循环：重新播放当前索引
                playSongAtIndex(currentIndex);
                // 确保hotpl.json被更新
                cacheData.save("", this, "hotpl.json");
                break;
            case PLAY_MODE_SHUFFLE:
                // 随机播放：随机播放一首未播放过的歌曲
                playRandomSong();
                break;
        }
    }

    /**
     * 查找当前播放歌曲在播放列表中的实际索引
     */
    private int findCurrentSongIndex() {
        // Looks up the rid from nowPlaying.json in playList. A missing file, an unknown rid or a
        // parse error all fall back to the current currentIndex, so callers get a usable index
        // rather than a marker value.
        try {
            String currentSongData = cacheData.load(this, "nowPlaying.json");
            if (currentSongData != null && !currentSongData.isEmpty()) {
                JSONObject jsonObject = new JSONObject(currentSongData);
                String currentRid = jsonObject.optString("rid", "");
                // 在播放列表中查找匹配的歌曲
                for (int i = 0; i < playList.size(); i++) {
                    if (playList.get(i).getRid().equals(currentRid)) {
                        return i;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached when the file is empty or missing, because the catch block only logs.
        return currentIndex;
    }

    /**
     * 随机播放一首未播放过的歌曲
     */
    private void playRandomSong() {
        // An empty playlist would make random.nextInt(0) throw, so the method returns before any
        // draw.
        if (playList.isEmpty()) return;

        // 如果已播放的歌曲数量达到总数，重置记录
        if (playedIndices.size() >= playList.size()) {
            // Once every index has been recorded, the history starts over. For a 3-song list with
            // indices 0, 1 and 2 all played, the next draw picks from all three again.
            playedIndices.clear();
        }

        // 随机选择一个未播放过的索引
        int newIndex;
        int attempts = 0;
        // Bounds the number of redraws: a 5-song list allows 10 draws, after which the last draw
        // is used even if it was already played.
        int maxAttempts = playList.size() * 2; // 防止无限循环

        do {
            // 如果已播放的歌曲数量接近总数，重置记录
            if (playedIndices.size() >= playList.size()) {
                // This runs on every draw and clears the history only once no index is still
                // unplayed, so the last unplayed song is drawn before the history resets.
                playedIndices.clear();
            }

            // A one-song list ends the loop on the first draw because of the size check, so index
            // 0 is played again each time.
            newIndex = random.nextInt(playList.size());
        } while (++attempts <= maxAttempts && playedIndices.contains(newIndex) && playList.size() > 1);

        // 记录已播放的索引
        playedIndices.add(newIndex);

        // playSongAtIndex sets currentIndex, so the following playNext or playPrevious in normal
        // mode moves on from the randomly chosen position.
        playSongAtIndex(newIndex);
        // 确保hotpl.json被更新
        cacheData.save("", this, "hotpl.json");
    }

    /**
     * 注册耳机拔出广播接收器
     */
    private void registerAudioBecomingNoisyReceiver() {
        // The platform sends ACTION_AUDIO_BECOMING_NOISY when output changes away from headphones.
        // Playback is paused only if it was running, so a paused player does not produce extra
        // broadcasts and notification rebuilds.
        audioBecomingNoisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    // 耳机拔出，暂停播放
                    if (isPlaying()) {
                        pause();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(audioBecomingNoisyReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(audioBecomingNoisyReceiver, filter);
        }
    }

    /**
     * 处理媒体按键事件
     */
    private void handleMediaButtonEvent(KeyEvent keyEvent) {
        // Each press acts at once and does not wait for the burst to finish. A double press
        // therefore first toggles playback on press one and then calls playNext on press two; a
        // third press within a second calls playPrevious.
        final int keyCode = keyEvent.getKeyCode();
        long currentTime = System.currentTimeMillis();

        // 移除之前的双击检测
        doubleClickHandler.removeCallbacks(doubleClickRunnable);

        // Example: presses at 0 ms, 600 ms and 1100 ms give counts of 1, 2 and 3, because each gap
        // is under 1000 ms. A press at 2500 ms starts again at 1.
        if (currentTime - lastClickTime < MIN_CLICK_INTERVAL) {
            // 双击或多击事件
            clickCount++;
        } else {
            // 新的点击事件
            clickCount = 1;
        }

        // The gap is measured from the last press, not from the first press of the burst, so a
        // steady series of quick presses keeps adding to the count.
        lastClickTime = currentTime;

        // 设置双击检测超时
        doubleClickHandler.postDelayed(doubleClickRunnable, DOUBLE_CLICK_INTERVAL);

        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Counts of 4 or more match no branch and are ignored until the reset runnable
                // fires.
                if (clickCount == 1) {
                    // 单击：播放/暂停
                    togglePlayback();
                } else if (clickCount == 2) {
                    // 双击：下一首
                    playNext();
                } else if (clickCount == 3) {
                    // 三击：上一首
                    playPrevious();
                }
                break;
            // The dedicated play, pause, next and previous keys do not depend on the press count,
            // although they still update it and re-arm the reset.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                play();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                playNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                playPrevious();
                break;
        }
    }

    /**
     * 处理点击事件
     */
    private void handleClickEvent() {
        // 重置点击计数
        clickCount = 0;
    }

    /**
     * 更新播放状态到MediaSession
     */
    private void updatePlaybackState() {
        // A null helper reports position 0. The speed is 1.0 while playing and 0.0 while paused,
        // which lets controllers move their progress display on their own between updates.
        long position = 0;
        if (playerHelper != null) {
            position = playerHelper.getCurrentPosition();
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_STOP |
                                PlaybackStateCompat.ACTION_SEEK_TO
                );

        // The state comes from the service flag, not from asking the player, so it is only as
        // current as the last play, pause or setDataSource call.
        if (isPlaying) {
            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, position, 1.0f);
        } else {
            stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, position, 0.0f);
        }

        // 添加缓冲位置
        if (playerHelper != null) {
            long bufferedPosition = playerHelper.getBufferedPosition();
            // A buffered position of 0 or less is left out, so controllers are not sent an empty
            // buffer bar before loading starts.
            if (bufferedPosition > 0) {
                stateBuilder.setBufferedPosition(bufferedPosition);
            }
        }

        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * 更新媒体元数据到MediaSession
     */
    private void updateMediaMetadata() {
        // Title and artist come from the service fields. Duration and artwork are added only when
        // they are known, so a call made before the player is ready sends title and artist alone.
        if (mediaSession == null || playerHelper == null) return;

        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

        // 设置基本元数据
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSongName);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist);

        // 设置时长（检查是否有效）
        long duration = playerHelper.getDuration();
        // 24 * 60 * 60 * 1000 is 86,400,000 ms (one day). Durations of 0, negative values and
        // anything of a day or longer are treated as unknown and left out.
        if (duration > 0 && duration < 24 * 60 * 60 * 1000) { // 确保是合理的时长
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }

        // 设置封面图片
        if (currentSongCover != null) {
            // The same bitmap fills both the album-art and the display-icon keys, because
            // different controllers read different keys.
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentSongCover);
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, currentSongCover);
        }

        mediaSession.setMetadata(metadataBuilder.build());
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 (O), and older versions need no setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Returning early when the channel already exists leaves its current settings in place
            // when the service is created again.
            if (manager.getNotificationChannel(CHANNEL_ID) != null) {
                return;
            }
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "音乐播放",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("音乐播放通知");
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Rebuilds the whole notification from the current fields each time and posts it through
     * startForeground with the same ID, which both keeps the service in the foreground and
     * replaces the previous notification. Any exception falls back to createBasicNotification.
     */
    private void updateNotification() {
        try {
            // 点击通知打开播放界面
            Intent notificationIntent = new Intent(this, SongPlay.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE);
            // 创建媒体按钮Intent
            Intent prevIntent = new Intent(this, MusicService.class);
            prevIntent.setAction("PREVIOUS");
            // All three service PendingIntents use request code 0, but their actions differ
            // ("PREVIOUS", "TOGGLE_PLAYBACK", "NEXT"). Intent matching compares actions, so they
            // stay separate, and each one arrives in onStartCommand.
            PendingIntent prevPendingIntent = PendingIntent.getService(
                    this, 0, prevIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent playPauseIntent = new Intent(this, MusicService.class);
            playPauseIntent.setAction("TOGGLE_PLAYBACK");
            PendingIntent playPausePendingIntent = PendingIntent.getService(
                    this, 0, playPauseIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent nextIntent = new Intent(this, MusicService.class);
            nextIntent.setAction("NEXT");
            PendingIntent nextPendingIntent = PendingIntent.getService(
                    this, 0, nextIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // 播放/暂停按钮
            int playPauseIcon = isPlaying ? R.drawable.notification_pause_small : R.drawable.notification_play_small;
            // The icon and label show the action the button will perform, so a playing track shows
            // pause.
            String playPauseText = isPlaying ? "暂停" : "播放";

            // 获取进度信息
            long currentPosition = 0;
            long duration = 0;
            boolean isValidDuration = false;

            if (playerHelper != null) {
                try {
                    currentPosition = playerHelper.getCurrentPosition();
                    duration = playerHelper.getDuration();
                    // The same one-day limit as updateMediaMetadata. Only a duration inside it
                    // adds the time text, the progress bar and a metadata refresh.
                    isValidDuration = duration > 0 && duration < 24 * 60 * 60 * 1000;
                    if(isValidDuration){
                        updateMediaMetadata();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 格式化时间显示
            String timeText = "";
            // Example: position 65,000 ms and duration 215,000 ms give "01:05 / 03:35". When the
            // duration is unknown, the subtext stays empty.
            if (isValidDuration) {
                timeText = formatDuration(currentPosition) + " / " + formatDuration(duration);
            }

            // 构建通知
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(currentSongName)
                    .setContentText(currentArtist)
                    .setSubText(timeText)
                    .setSmallIcon(R.drawable.err2)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setShowWhen(false)
                    .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                    .addAction(R.drawable.notification_left_small, "上一首", prevPendingIntent)
                    .addAction(playPauseIcon, playPauseText, playPausePendingIntent)
                    .addAction(R.drawable.notification_right_small, "下一首", nextPendingIntent);

            // Without a cover, the app's err2 drawable is decoded again on each rebuild and used
            // as the large icon.
            if (currentSongCover != null) {
                builder.setLargeIcon(currentSongCover);
            } else {
                Bitmap defaultIcon = BitmapFactory.decodeResource(
                        getResources(), R.drawable.err2);
                builder.setLargeIcon(defaultIcon);
            }

            if (isValidDuration && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The int casts cannot overflow, because a valid duration is below 86,400,000 ms,
                // far under the int maximum of 2,147,483,647.
                builder.setProgress((int) duration, (int) currentPosition, false);
            }

            // Linking the session token lets the system media controls use this session. Indices
            // 0, 1 and 2 are previous, play/pause and next, in the order the actions were added.
            builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowActionsInCompactView(0, 1, 2)
            );

            Notification notification = builder.build();
            // startForeground is called on each rebuild, not only the first time. That is how the
            // foreground state is reached from play and from cover loading without a separate
            // start step.
            startForeground(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            e.printStackTrace();
            // A plain notification with the same ID keeps the service in the foreground even when
            // building the media-style one fails.
            createBasicNotification();
        }
    }

    /**
     * 创建基本通知（防止崩溃）
     */
    private void createBasicNotification() {
        // Only the title, artist, icon and open-app intent are kept. It has no buttons, progress
        // or session link, so it depends on fewer resources than the full build.
        try {
            Intent notificationIntent = new Intent(this, SongPlay.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(currentSongName)
                    .setContentText(currentArtist)
                    .setSmallIcon(R.drawable.err2)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build();

            startForeground(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The pending progress refresh: one object, so that removeCallbacks finds it. */
    private final Runnable notificationProgressTask = this::updateNotificationProgress;

    /**
     * 更新通知中的进度
     */
    private void updateNotificationProgress() {

        // A null helper stops the ticker outright, without posting a later retry.
        if (playerHelper == null) return;

        // The work is posted rather than run directly, so a call from any thread reads the player
        // and rebuilds the notification on the main thread.
        handler.post(() -> {
            try {
                long currentPosition = playerHelper.getCurrentPosition();
                long duration = playerHelper.getDuration();
                boolean isValidDuration = duration > 0 && duration < 24 * 60 * 60 * 1000;

                // 每次更新都刷新MediaSession状态（确保锁屏进度条流畅）
                updatePlaybackState();

                // 每次更新都刷新MediaMetadata（确保时间显示准确）
                if (isValidDuration) {
                    updateMediaMetadata();
                }

                // 进度变化超过1秒时更新通知
                if (isValidDuration && Math.abs(currentPosition - lastNotificationUpdatePosition) > 1000) {
                    // Example: last rebuild at 5,000 ms, now at 6,020 ms, a gap of 1,020 ms, so
                    // the notification is rebuilt. A backward seek also counts, because the
                    // absolute difference is used.
                    lastNotificationUpdatePosition = currentPosition;
                    updateNotification();
                }

                // 每秒更新一次
                if (isPlaying|| isValidDuration) {
                    // Re-posting the same Runnable object is what lets play and pause remove the
                    // pending tick. The ticker stops only when playback has stopped and the
                    // duration is also invalid, or when pause removes it.
                    handler.postDelayed(notificationProgressTask, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (isPlaying) {
                    // After an error the ticker retries in 5 seconds, but only while playing. A
                    // paused player simply stops ticking.
                    handler.postDelayed(notificationProgressTask, 5000);
                }
            }
        });
    }

    /**
     * Reading Collection.json uses JSONObject.getString for each field, so one entry missing rid,
     * name, artist, pic, lrc, url or from throws, and the whole load stops with the old playlist
     * still in place.
     */
    private void loadPlayList() {
        // The playlist is parsed on a worker thread. playList is cleared and refilled in place on
        // the main thread, where it is read, so no reader sees it half-filled.
        new Thread(() -> {
            try {
                // An empty or missing file leaves playList as it is and sends no PLAYLIST_UPDATED
                // broadcast.
                String listData = cacheData.load(this, "Collection.json");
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
                    handler.post(() -> {
                        playList.clear();
                        playList.addAll(tempList);

                        // The index is looked up again after the swap because positions in the new
                        // list may differ. updateCurrentIndex runs on its own thread, so
                        // currentIndex settles a little after this broadcast.
                        updateCurrentIndex();

                        // 发送播放列表更新广播
                        Intent intent = new Intent("PLAYLIST_UPDATED");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);

                        // 播放列表更新后清空已播放记录
                        playedIndices.clear();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Restores the title, artist, link, rid and cover from nowPlaying.json without touching the
     * player. When the file is empty or missing, nothing changes and no notification is posted
     * from here.
     */
    private void loadCurrentSongInfo(){
        try {
            String data = cacheData.load(this, "nowPlaying.json");
            if (data != null && !data.isEmpty()) {
                JSONObject jsonObject = new JSONObject(data);
                currentSongName = jsonObject.optString("name", "未知歌曲");
                currentArtist = jsonObject.optString("artist", "未知歌手");
                currentSongUrl = jsonObject.optString("url", "");
                currentSongId = jsonObject.optString("rid", "");

                // 加载封面
                String picUrl = jsonObject.optString("pic", "");
                // The literal text "null" is treated as no cover, the same as an empty string. In
                // that case the notification is rebuilt at once, because no cover load will
                // rebuild it later.
                if (!picUrl.isEmpty() && !picUrl.equals("null")) {
                    loadCoverImage(picUrl);
                } else {
                    currentSongCover = null;
                    updateNotification();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 加载封面图片
     */
    private void loadCoverImage(String picUrl) {
        // The same empty or "null" test as the callers make, so a direct call with no cover clears
        // the old bitmap and still rebuilds the notification.
        if (picUrl == null || picUrl.isEmpty() || picUrl.equals("null")) {
            currentSongCover = null;
            handler.post(() -> updateNotification());
            return;
        }

        // The decode runs on a new thread so that network and disk reads stay off the main thread.
        // Each result, success or failure, reaches the notification through a post to handler.
        new Thread(() -> {
            try {
                Bitmap bitmap = null;

                // 检查是否是网络URL
                if (picUrl.startsWith("http://") || picUrl.startsWith("https://")) {
                    // 网络图片
                    URL url = new URL(picUrl);
                    // Both timeouts are 10,000 ms, so a stalled cover host holds this thread for
                    // at most about 10 seconds while connecting and 10 seconds per read.
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.connect();
                    // The stream is closed and the connection let go also when reading fails.
                    try (InputStream input = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(input);
                    } finally {
                        connection.disconnect();
                    }
                } else {
                    // 本地文件
                    bitmap = BitmapFactory.decodeFile(picUrl);
                }

                // BitmapFactory returns null for data it cannot decode. That case is handled like
                // a failure: the cover is cleared and the default icon is shown.
                if (bitmap != null) {
                    currentSongCover = bitmap;
                    // 在主线程更新通知
                    handler.post(() -> {
                        updateNotification();
                        updateMediaMetadata();
                    });
                } else {
                    currentSongCover = null;
                    handler.post(() -> updateNotification());
                }
            } catch (Exception e) {
                e.printStackTrace();
                currentSongCover = null;
                handler.post(() -> updateNotification());
            }
        }).start();
    }

    /**
     * A new thread does the lookup, and currentIndex is written from that thread. A rid that is
     * not in the list leaves currentIndex unchanged unless it now points past the end.
     */
    private void updateCurrentIndex() {
        // 这个方法可以在后台线程中执行
        new Thread(() -> {
            try {
                String currentSongData = cacheData.load(this, "nowPlaying.json");
                if (currentSongData != null && !currentSongData.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(currentSongData);
                    String currentRid = jsonObject.optString("rid", "");
                    for (int i = 0; i < playList.size(); i++) {
                        if (playList.get(i).getRid().equals(currentRid)) {
                            currentIndex = i;
                            break;
                        }
                    }
                    // Covers a list that got shorter: an index of 7 in a new 5-song list becomes
                    // 0.
                    if (currentIndex >= playList.size()) {
                        currentIndex = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                currentIndex = 0;
            }
        }).start();
    }

    /**
     * The work is posted so that it runs in order with the other main-thread actions. isProcessing
     * then ignores any further skip for 1000 ms, whatever its source.
     */
    public void playPrevious() {
        handler.post(() -> {
            // A skip that arrives during the guard window is dropped, not queued. Three quick
            // presses within a second therefore cause a single skip.
            if (isProcessing) return;
            if (playList.isEmpty()) return;
            isProcessing = true;

            // In loop-one mode a manual skip still moves to the neighbouring index; only the
            // natural end of a track repeats it. In shuffle mode "previous" draws another random
            // song instead of going back.
            switch (currentPlayMode) {
                case PLAY_MODE_LOOP_ONE:
                    // 上一首
                    currentIndex--;
                    if (currentIndex < 0) {
                        currentIndex = playList.size() - 1;
                    }
                    playSongAtIndex(currentIndex);
                    cacheData.save("", this, "hotpl.json");
                    break;
                case PLAY_MODE_SHUFFLE:
                    // 随机播放
                    playRandomSong();
                    break;
                case PLAY_MODE_NORMAL:
                default:
                    currentIndex--;
                    if (currentIndex < 0) {
                        currentIndex = playList.size() - 1;
                    }
                    playSongAtIndex(currentIndex);
                    cacheData.save("", this, "hotpl.json");
                    break;
            }
            // The guard is released by a delayed post, not when loading finishes. The window is
            // always 1000 ms, however long the song takes to start.
            handler.postDelayed(() -> isProcessing = false, 1000);
        });
    }

    /**
     * Mirrors playPrevious with the index moving forward, using the same isProcessing window.
     * Example: the last index of a 10-song list, 9, wraps to 0.
     */
    public void playNext() {
        handler.post(() -> {
            if (isProcessing) return;
            if (playList.isEmpty()) return;
            isProcessing = true;

            // The wrap to 0 makes normal order loop the whole playlist forever.
            switch (currentPlayMode) {
                case PLAY_MODE_LOOP_ONE:
                    // 下一首
                    currentIndex++;
                    if (currentIndex >= playList.size()) {
                        currentIndex = 0;
                    }
                    playSongAtIndex(currentIndex);
                    cacheData.save("", this, "hotpl.json");
                    break;
                case PLAY_MODE_SHUFFLE:
                    // 随机播放
                    playRandomSong();
                    break;
                case PLAY_MODE_NORMAL:
                default:
                    currentIndex++;
                    if (currentIndex >= playList.size()) {
                        currentIndex = 0;
                    }
                    playSongAtIndex(currentIndex);
                    cacheData.save("", this, "hotpl.json");
                    break;
            }
            // handlePlaybackCompleted clears isProcessing before calling here, so a track that
            // ends naturally is not blocked by the window a recent manual skip left behind.
            handler.postDelayed(() -> isProcessing = false, 1000);
        });
    }

    /**
     * Switches to playList[index]: it persists the song, resets the stored position, updates the
     * fields and cover, starts playback from a local file, a cached link or a fresh fetch, then
     * preloads the neighbours and loads lyrics. An index out of range does nothing.
     */
    private void playSongAtIndex(int index) {
        // The bounds check also covers an empty list, where any index is rejected.
        if (index < 0 || index >= playList.size()) return;

        currentIndex = index;
        Song song = playList.get(index);
        try {
            JSONObject songJson = new JSONObject();
            songJson.put("rid", song.getRid());
            songJson.put("name", song.getName());
            songJson.put("artist", song.getArtist());
            songJson.put("pic", song.getPic());
            songJson.put("lrc", song.getLrc());
            songJson.put("from", song.getFrom());

            // 检查是否为本地文件
            String songUrl = song.getUrl();
            // Whether the song is local decides everything below: the stored url, the lyric
            // source, direct playback and whether any network request is made.
            boolean isLocalFile = isLocalFilePath(songUrl);

            if (isLocalFile) {
                // 本地文件，直接使用本地路径
                songJson.put("url", songUrl);
                currentSongUrl = songUrl;

                // 处理本地歌词
                handleLocalLyric(song.getName());
            } else {
                // 网络文件，先保存占位符，后续获取真实链接
                songJson.put("url", "");
                // A network song's link is not known until its fetch returns, so nowPlaying.json
                // and currentSongUrl both keep an empty url here.
                currentSongUrl = "";
            }

            // Written before playback starts, so that findCurrentSongIndex, updateCurrentIndex and
            // the lyric and comment loaders, which read nowPlaying.json, already see the new song.
            cacheData.save(songJson.toString(), this, "nowPlaying.json");
            // The stored position is reset to "0", so a later restore by
            // getCurrentSongPlayUrlWithoutPlay starts the new song from its beginning and not at
            // the old song's offset.
            cacheData.save("0", this, "playbackProgress.json");

            currentSongName = song.getName();
            currentArtist = song.getArtist();
            // currentSongId must be set before getPlayUrlAndPlay runs further down. Its callback
            // compares the fetched song's rid with this field, and a late reply for a previous
            // song is then dropped.
            currentSongId = song.getRid();

            // 加载封面
            String picUrl = song.getPic();
            // Unlike loadCurrentSongInfo, a song without a cover only clears the bitmap here. The
            // notification is rebuilt later, when play runs.
            if (!picUrl.isEmpty() && !picUrl.equals("null")) {
                loadCoverImage(picUrl);
            } else {
                currentSongCover = null;
            }

            if (isLocalFile) {
                // 本地文件，直接播放
                playLocalFile(songUrl);
            } else {
                // 网络文件，检查缓存或获取播放链接
                CacheItem cachedItem = urlCache.get(song.getRid());
                // Example: a link fetched at t = 0 is reused for a replay at t = 2 min; at t = 4
                // min it is more than 180,000 ms old, so it is dropped and fetched again.
                if (cachedItem != null && cachedItem.isValid()) {
                    String cachedUrl = cachedItem.url;
                    if (playerHelper != null) {
                        playerHelper.setDataSource(cachedUrl, currentSongId);
                        play();
                    }
                } else {
                    // A stale entry is removed before the fetch, so preloadSongUrl, which skips
                    // songs that have a valid entry, does not reuse it in the meantime.
                    if (cachedItem != null) {
                        urlCache.remove(song.getRid());
                    }
                    getPlayUrlAndPlay(song);
                }
            }

            // Sent right after playback starts and before lyrics exist. Listeners get the new
            // title at once, and LYRIC_UPDATED follows separately.
            Intent intent = new Intent("SONG_INFO_UPDATED");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

            // 预加载相邻歌曲
            handler.post(() -> preloadAdjacentSongs(index));
            // 在新线程中加载歌词和热评
            if (!isLocalFile) {
                // Lyric and comment loaders read the song from nowPlaying.json, saved above. "wy"
                // loads both lyrics and comments, "kg" and "tx" load lyrics only, and any other
                // source uses the kuwo lyric and comment loaders.
                new Thread(() -> {
                    try {
                        String from = song.getFrom();
                        LrcGet lrcGet = new LrcGet();
                        if ("wy".equals(from)) {
                            lrcGet.wy(this);
                            plget.wy(this);
                        } else if ("kg".equals(from)) {
                            lrcGet.kg(this);
                        } else if ("tx".equals(from)) {
                            lrcGet.tx(this);
                        } else {
                            lrcGet.kuwo(this);
                            plget.kw(this);
                        }
                        // The 500 ms delay comes after the loaders return. The catch path
                        // broadcasts at once, so listeners are told even when loading failed.
                        handler.postDelayed(() -> {
                            Intent lyricIntent = new Intent("LYRIC_UPDATED");
                            lyricIntent.setPackage(getPackageName());
                            sendBroadcast(lyricIntent);
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.post(() -> {
                            Intent lyricIntent = new Intent("LYRIC_UPDATED");
                            lyricIntent.setPackage(getPackageName());
                            sendBroadcast(lyricIntent);
                        });
                    }
                }).start();
            } else {
                // 本地文件，只发送歌词更新广播
                handler.post(() -> {
                    Intent lyricIntent = new Intent("LYRIC_UPDATED");
                    lyricIntent.setPackage(getPackageName());
                    sendBroadcast(lyricIntent);
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 暂停当前播放（如果正在播放）
     */
    private void pauseCurrentIfNeeded() {
        // Only acts when the service believes it is playing. It sends PLAYBACK_STATE_CHANGED
        // without the isPlaying extra that pause adds.
        if (isPlaying && playerHelper != null) {
            playerHelper.pause();
            isPlaying = false;
            updatePlaybackState();
            updateNotification();

            Intent intent = new Intent("PLAYBACK_STATE_CHANGED");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    /**
     * Posted after the current song starts, so the link fetch for the current song is already on
     * its way before the neighbours are requested. The index is passed in rather than read from
     * the field.
     */
    private void preloadAdjacentSongs(int currentIndex) {
        // 预加载下一首
        int nextIndex = currentIndex + 1;
        // Wraps at both ends: in a 4-song list, index 3 preloads 0 and 2, and index 0 preloads 1
        // and 3. In a one-song list both neighbours are the song itself.
        if (nextIndex >= playList.size()) nextIndex = 0;
        preloadSongUrl(playList.get(nextIndex));

        // 预加载上一首
        int prevIndex = currentIndex - 1;
        if (prevIndex < 0) prevIndex = playList.size() - 1;
        preloadSongUrl(playList.get(prevIndex));
    }

    /**
     * Fills urlCache ahead of a skip without playing anything. Local songs need no link, and a
     * song whose entry is still valid is skipped, so repeated calls make no extra requests.
     */
    private void preloadSongUrl(Song song) {
        // 如果是本地文件，跳过预加载
        if (isLocalFilePath(song.getUrl())) {
            return;
        }
        CacheItem item = urlCache.get(song.getRid());
        if (item != null && item.isValid()) return;
        // Sets the shared apiPlatform field directly before it is read by the request below.
        setApiPlatformByFrom(song.getFrom());
        myapi.getMusicUrl(apiPlatform , song.getFrom(), song.getRid(), "hires",this,new MYAPI.MusicUrlCallback() {
            @Override
            public void onSuccess(String resultUrl) {
                urlCache.put(song.getRid(), new CacheItem(resultUrl));
            }
            // A failed preload is ignored. The later skip will find no entry and fetch the link
            // itself.
            @Override
            public void onFailure(String errorMessage) {

            }
        });
    }

    /**
     * Fetches a network song's link and plays it when the song is still current. It is used by
     * playSongAtIndex and the player-error path, and a failure is reported through a PLAY_ERROR
     * broadcast.
     */
    private void getPlayUrlAndPlay(Song song) {
        setApiPlatformByFrom(song.getFrom());
        myapi.getMusicUrl(apiPlatform , song.getFrom(), song.getRid(), "hires",this,new MYAPI.MusicUrlCallback() {
            @Override
            public void onSuccess(String resultUrl) {
                // A link that comes back after the user moved on to another song is dropped, so
                // the old song's audio is not loaded under the new song's id and title.
                if (!song.getRid().equals(currentSongId)) return;
                // Comments are fetched only once a link has been found, and only for "wy" and "kw"
                // sources.
                if(song.getFrom().equals("wy")){
                    //网易云音乐，获取热评
                    plget.wy(MusicService.this);
                } else if (song.getFrom().equals("kw")) {
                    //酷我音乐，获取热评
                    plget.kw(MusicService.this);
                }
                // Caching the link before playing lets a quick replay of this song, within three
                // minutes, skip the fetch.
                urlCache.put(song.getRid(), new CacheItem(resultUrl));
                currentSongUrl = resultUrl;
                if (playerHelper != null) {
                    playerHelper.setDataSource(resultUrl, currentSongId);
                    play();
                }
            }
            @Override
            public void onFailure(String errorMessage) {
                // The failure broadcast is posted to the main thread, so listeners get it in order
                // with the other playback broadcasts.
                handler.post(() -> {
                    Intent intent = new Intent("PLAY_ERROR");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                });
            }
        });
    }

    /**
     * Starts playback of the song stored in nowPlaying.json, used when a screen has chosen a song.
     * Local files play directly, and network songs use a valid cached link or a new fetch; in each
     * case play runs 300 ms after setDataSource.
     */
    public void getCurrentSongPlayUrl() {
        try {
            String currentSongData = cacheData.load(this, "nowPlaying.json");
            if (currentSongData != null && !currentSongData.isEmpty()) {
                JSONObject jsonObject = new JSONObject(currentSongData);
                String rid = jsonObject.optString("rid", "");
                String from = jsonObject.optString("from", "");
                String url = jsonObject.optString("url", "");
                // 加载封面
                String picUrl = jsonObject.optString("pic", "");
                // The cover starts loading in parallel with link resolution, so it can appear
                // before playback starts.
                if (!picUrl.isEmpty() && !picUrl.equals("null")) {
                    loadCoverImage(picUrl);
                } else {
                    currentSongCover = null;
                }

                // 检查是否为本地文件
                if (isLocalFilePath(url)) {
                    // 本地文件，直接使用本地路径
                    // 处理本地歌词
                    String songName = jsonObject.optString("name", "");
                    // Local lyrics are loaded from the song's name, so the lyric file must be
                    // named after the song exactly.
                    handleLocalLyric(songName);
                    // Posting to handler puts setDataSource on the main thread, and the extra 300
                    // ms gap lets the player prepare before play.
                    handler.post(() -> {
                        try {
                            if (playerHelper != null) {
                                playerHelper.setDataSource(url, rid);
                                // 延迟播放，确保准备完成
                                handler.postDelayed(() -> {
                                    play();
                                }, 300);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    });
                    return; // 本地文件不需要继续网络请求
                }

                // 网络歌曲
                if (!rid.isEmpty() && !from.isEmpty()) {
                    // A network song needs both rid and from. If either is empty, nothing is
                    // played and no error is reported.
                    CacheItem cachedItem = urlCache.get(rid);
                    if (cachedItem != null && cachedItem.isValid()) {
                        // 使用缓存链接
                        String cachedUrl = cachedItem.url;
                        handler.post(() -> {
                            try {
                                // The url in nowPlaying.json is written back as empty even when a
                                // link is known, matching playSongAtIndex, so links are held only
                                // in urlCache and in the player.
                                jsonObject.put("url", "");
                                cacheData.save(jsonObject.toString(), MusicService.this,"nowPlaying.json");
                                if (playerHelper != null) {
                                    playerHelper.setDataSource(cachedUrl, rid);
                                    // 延迟播放，确保准备完成
                                    handler.postDelayed(() -> {
                                        play();
                                    }, 300);
                                }
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        });
                    } else {
                        if (cachedItem != null) {
                            urlCache.remove(rid);
                        }
                        // Sets the shared apiPlatform just before the request that reads it.
                        setApiPlatformByFrom(from);
                        myapi.getMusicUrl(apiPlatform , from, rid, "hires",this,new MYAPI.MusicUrlCallback() {
                            @Override
                            public void onSuccess(String resultUrl) {
                                // Unlike getPlayUrlAndPlay, this reply is not checked against
                                // currentSongId. Its work runs in a block posted to the main
                                // thread.
                                handler.post(() -> {
                                    if(from.equals("wy")){
                                        //网易云音乐，获取热评
                                        plget.wy(MusicService.this);
                                    } else if (from.equals("kw")) {
                                        //酷我音乐，获取热评
                                        plget.kw(MusicService.this);
                                    }
                                    urlCache.put(rid, new CacheItem(resultUrl));
                                    try {
                                        jsonObject.put("url", "");
                                        cacheData.save(jsonObject.toString(), MusicService.this,"nowPlaying.json");
                                        if (playerHelper != null) {
                                            playerHelper.setDataSource(resultUrl, rid);
                                            // 延迟播放，确保准备完成
                                            handler.postDelayed(() -> {
                                                play();
                                            }, 300);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                            @Override
                            public void onFailure(String errorMessage) {
                                handler.post(() -> {
                                    // The user is told through a short toast, not through a
                                    // broadcast, so no PLAY_ERROR reaches listeners from this
                                    // path.
                                    Toast.makeText(MusicService.this, "获取播放链接失败", Toast.LENGTH_SHORT).show();
                                });
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 单纯获取当前歌曲的播放链接但不立即播放
     */
    public void getCurrentSongPlayUrlWithoutPlay() {
        // Loads the song from nowPlaying.json into the player and seeks to the position saved in
        // playbackProgress.json, but does not start playback. It follows the same local, cached
        // and fetched paths as getCurrentSongPlayUrl.
        try {
            String currentSongData = cacheData.load(this, "nowPlaying.json");
            if (currentSongData != null && !currentSongData.isEmpty()) {
                JSONObject jsonObject = new JSONObject(currentSongData);
                String rid = jsonObject.optString("rid", "");
                String from = jsonObject.optString("from", "");
                String url = jsonObject.optString("url", "");
                // 加载封面
                String picUrl = jsonObject.optString("pic", "");
                if (!picUrl.isEmpty() && !picUrl.equals("null")) {
                    loadCoverImage(picUrl);
                } else {
                    currentSongCover = null;
                }

                // 检查是否为本地文件
                if (isLocalFilePath(url)) {
                    // 本地文件，直接使用本地路径
                    // 处理本地歌词
                    String songName = jsonObject.optString("name", "");
                    handleLocalLyric(songName);
                    // On the local path the saved position is applied right after setDataSource,
                    // and isPlaying is set to false so the notification and session show a paused,
                    // ready track.
                    handler.post(() -> {
                        try {
                            if (playerHelper != null) {
                                // 设置数据源
                                playerHelper.setDataSource(url, rid);
                                // 加载保存的进度
                                try {
                                    String progressStr = cacheData.load(this, "playbackProgress.json");
                                    if (progressStr != null && !progressStr.isEmpty()) {
                                        long savedProgress = Long.parseLong(progressStr);
                                        if (savedProgress > 0) {
                                            playerHelper.seekTo(savedProgress);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // 暂停状态（准备播放但不立即播放）
                                isPlaying = false;
                                // Only the local path refreshes the session and notification here.
                                // The network paths load and seek without updating either.
                                updatePlaybackState();
                                updateNotification();
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    });
                    return; // 本地文件不需要继续网络请求
                }

                // 网络歌曲
                if (!rid.isEmpty() && !from.isEmpty()) {
                    CacheItem cachedItem = urlCache.get(rid);
                    // Cached link: set it as the source and seek. The saved position is applied
                    // only when it is above 0, so "0" and empty text both start from the
                    // beginning.
                    if (cachedItem != null && cachedItem.isValid()) {
                        // 使用缓存链接但不播放
                        String cachedUrl = cachedItem.url;
                        handler.post(() -> {
                            try {
                                jsonObject.put("url", "");
                                cacheData.save(jsonObject.toString(), MusicService.this,"nowPlaying.json");
                                if (playerHelper != null) {
                                    playerHelper.setDataSource(cachedUrl, rid);
                                    // 加载保存的进度
                                    try {
                                        String progressStr = cacheData.load(this, "playbackProgress.json");
                                        if (progressStr != null && !progressStr.isEmpty()) {
                                            long savedProgress = Long.parseLong(progressStr);
                                            if (savedProgress > 0) {
                                                playerHelper.seekTo(savedProgress);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        });
                    } else {
                        if (cachedItem != null) {
                            urlCache.remove(rid);
                        }
                        setApiPlatformByFrom(from);
                        myapi.getMusicUrl(apiPlatform , from, rid, "hires",this,new MYAPI.MusicUrlCallback() {
                            @Override
                            public void onSuccess(String resultUrl) {
                                // This reply runs on whatever thread MYAPI calls back on, because
                                // nothing is posted to handler here.
                                if(from.equals("wy")){
                                    //网易云音乐，获取热评
                                    plget.wy(MusicService.this);
                                } else if (from.equals("kw")) {
                                    //酷我音乐，获取热评
                                    plget.kw(MusicService.this);
                                }
                                try {
                                    urlCache.put(rid, new CacheItem(resultUrl));
                                    jsonObject.put("url", "");
                                    cacheData.save(jsonObject.toString(), MusicService.this,"nowPlaying.json");
                                    if (playerHelper != null) {
                                        playerHelper.setDataSource(resultUrl, rid);
                                        // 加载保存的进度
                                        try {
                                            String progressStr = cacheData.load(MusicService.this,"playbackProgress.json");
                                            if (progressStr != null && !progressStr.isEmpty()) {
                                                long savedProgress = Long.parseLong(progressStr);
                                                if (savedProgress > 0) {
                                                    playerHelper.seekTo(savedProgress);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // A failed fetch leaves the player and the notification as they were,
                            // with no toast or broadcast.
                            @Override
                            public void onFailure(String errorMessage) {
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理本地歌词 - 从外部缓存目录读取
     */
    private void handleLocalLyric(String songName) {
        // Runs on its own thread and always ends with both LYRIC_UPDATED and LYRIC_LOAD_COMPLETED
        // broadcasts, whether it found a downloaded lyric or wrote the two-line placeholder.
        new Thread(() -> {
            try {
                // 从外部缓存目录的DownloadLyric文件夹读取
                String lyricData = externalCacheData.load("DownloadLyric", songName + ".json");

                // The file DownloadLyric/<songName>.json in the external cache is copied as-is
                // into songLyric.json, the file the lyric view reads.
                if (lyricData != null && !lyricData.isEmpty()) {
                    // 保存歌词到songLyric.json
                    cacheData.save(lyricData, MusicService.this, "songLyric.json");
                } else {
                    // 创建默认歌词
                    cacheData.save("[{\"lineLyric\":\"歌曲暂无歌词\",\"time\":\"1.00\"},{\"lineLyric\":\"请欣赏音乐吧~\",\"time\":\"3.00\"}]",
                            this, "songLyric.json");
                }

                // The 100 ms delay comes after the save has finished, so listeners read the new
                // songLyric.json.
                handler.postDelayed(() -> {
                    Intent lyricIntent = new Intent("LYRIC_UPDATED");
                    lyricIntent.setPackage(getPackageName());
                    sendBroadcast(lyricIntent);

                    // 发送歌词加载完成广播
                    Intent intent = new Intent("LYRIC_LOAD_COMPLETED");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }, 100);
            } catch (Exception e) {
                e.printStackTrace();
                // 出错时也创建默认歌词
                cacheData.save("[{\"lineLyric\":\"歌曲暂无歌词\",\"time\":\"1.00\"},{\"lineLyric\":\"请欣赏音乐吧~\",\"time\":\"3.00\"}]",
                        this, "songLyric.json");

                // The error path writes the same placeholder lyric, so the view never keeps the
                // previous song's lyrics after a failed load.
                handler.postDelayed(() -> {
                    Intent lyricIntent = new Intent("LYRIC_UPDATED");
                    lyricIntent.setPackage(getPackageName());
                    sendBroadcast(lyricIntent);

                    // 发送歌词加载完成广播
                    Intent intent = new Intent("LYRIC_LOAD_COMPLETED");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }, 100);
            }
        }).start();
    }

    /**
     * Posted to the main thread, and it returns without any change when audio focus is denied, so
     * callers cannot tell from here whether playback started.
     */
    public void play() {
        handler.post(() -> {
            if (playerHelper != null) {
                try {
                    // Each play asks for focus again. The platform returns granted again for the
                    // current holder, so this is repeated harmlessly.
                    if (!requestAudioFocus()) {
                        return;
                    }
                    playerHelper.play();
                    isPlaying = true;
                    updateMediaMetadata();
                    updatePlaybackState();
                    // 发送播放状态改变广播
                    Intent intent = new Intent("PLAYBACK_STATE_CHANGED");
                    intent.putExtra("isPlaying", true);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    updateNotification();
                    // Any pending tick is removed before a new chain starts, so repeated play
                    // calls do not pile up several one-second notification loops.
                    handler.removeCallbacks(notificationProgressTask);
                    updateNotificationProgress();
                    // 获取 WakeLock
                    if (wakeLock != null && !wakeLock.isHeld()) {
                        // 10*60*1000L is 600,000 ms. The timeout releases the lock on its own
                        // after 10 minutes even without a pause, and a later play acquires it
                        // again only when it is no longer held.
                        wakeLock.acquire(10*60*1000L /*10 minutes*/);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike play, this runs at once on the calling thread without a post, so isPlaying is already
     * false when it returns.
     */
    public void pause() {
        if (playerHelper != null) {
            playerHelper.pause();
            isPlaying = false;
            updatePlaybackState();
            updateNotification();
            // 发送暂停状态广播
            Intent intent = new Intent("PLAYBACK_STATE_CHANGED");
            intent.putExtra("isPlaying", false);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            // Stops the one-second notification ticker. Otherwise its isValidDuration condition
            // would keep it running while paused.
            handler.removeCallbacks(notificationProgressTask);
            // 释放 WakeLock
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Chooses by the service flag, not by the player. With no helper it falls back to loading and
     * playing the stored song.
     */
    public void togglePlayback() {
        if (isPlaying) {
            pause();
        } else {
            if (playerHelper != null) {
                play();
            } else {
                getCurrentSongPlayUrl();
            }
        }
    }

    // ==================== 定时关闭功能 ====================
    /**
     * 设置定时关闭
     * @param delayMillis 延迟时间（毫秒）
     */
    public void setShutdownTimer(long delayMillis) {
        // 取消之前的定时器
        cancelShutdownTimer();
        // Example: a call at epoch 1,000,000 with 1,800,000 ms stores 2,800,000, which
        // restoreShutdownTimer can later turn back into the time left.
        shutdownTimeMillis = System.currentTimeMillis() + delayMillis;
        isTimerActive = true;

        // 保存到缓存
        cacheData.save(String.valueOf(shutdownTimeMillis), this, "shutdown_timer.json");

        // 发送定时状态更新广播
        Intent intent = new Intent("TIMER_STATE_CHANGED");
        intent.putExtra("timer_active", true);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        // When it fires, the timer pauses only a track that is playing, and sends
        // TIMER_SHUTDOWN_COMPLETED only in that case. The inactive-state broadcast and the cache
        // clear happen in either case.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (isPlaying) {
                    pause();
                    // 发送定时完成广播
                    Intent intent = new Intent("TIMER_SHUTDOWN_COMPLETED");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
                isTimerActive = false;

                // 发送定时状态更新广播
                Intent timerIntent = new Intent("TIMER_STATE_CHANGED");
                timerIntent.putExtra("timer_active", false);
                timerIntent.setPackage(getPackageName());
                sendBroadcast(timerIntent);

                // 清除缓存
                cacheData.save("", MusicService.this,"shutdown_timer.json");
            }
        };

        // timerHandler is separate from handler, so cancelShutdownTimer's removeCallbacks touches
        // only this runnable.
        timerHandler.postDelayed(timerRunnable, delayMillis);
    }

    /**
     * 取消定时关闭
     */
    public void cancelShutdownTimer() {
        // Also called at the start of setShutdownTimer, so listeners see a false state broadcast
        // and an empty cache value before the new timer's true broadcast.
        if (timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerRunnable = null;
        }
        isTimerActive = false;
        shutdownTimeMillis = 0;

        // 发送定时状态更新广播
        Intent intent = new Intent("TIMER_STATE_CHANGED");
        intent.putExtra("timer_active", false);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        // 清除缓存
        cacheData.save("", this, "shutdown_timer.json");
    }

    /**
     * 获取定时器是否活跃
     */
    public boolean isTimerActive() {
        return isTimerActive;
    }

    /**
     * 恢复定时关闭设置
     */
    private void restoreShutdownTimer() {
        // Runs at the end of onCreate. A saved time still in the future is rescheduled for the
        // time left; a past or empty value starts nothing.
        try {
            String timerData = cacheData.load(this, "shutdown_timer.json");
            if (timerData != null && !timerData.isEmpty()) {
                long savedTime = Long.parseLong(timerData);
                // Example: saved 5,000,000 and now 4,400,000 give a 600,000 ms timer.
                // setShutdownTimer then stores a new absolute time from that remainder.
                if (savedTime > System.currentTimeMillis()) {
                    // 计算剩余时间
                    long remainingTime = savedTime - System.currentTimeMillis();
                    setShutdownTimer(remainingTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 纯API方法：直接设置播放源
    public void setDataSource(String url, String songId) {
        // null and the literal "null" are both rejected, and so is a missing helper. In these
        // cases nothing changes and focus is not requested.
        if (playerHelper != null && url != null && !url.equals("null")) {
            if (!requestAudioFocus()) {
                return;
            }

            currentSongUrl = url;
            currentSongId = songId;
            playerHelper.setDataSource(url, songId);
            // isPlaying is set here without calling play(), so this path starts neither the wake
            // lock nor the progress ticker.
            isPlaying = true;
            updatePlaybackState();
            updateNotification();
        }
    }

    // 纯API方法：设置歌曲信息（不涉及缓存）
    public void setSongInfo(String songName, String artist) {
        // null values are replaced with the same defaults that loadCurrentSongInfo uses.
        currentSongName = songName != null ? songName : "未知歌曲";
        currentArtist = artist != null ? artist : "未知歌手";
        updateNotification();

        Intent intent = new Intent("SONG_INFO_UPDATED");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // 获取当前播放状态
    public boolean isPlaying() {
        // Needs both the flag and a helper, so a missing player always reports not playing.
        return isPlaying && playerHelper != null;
    }

    // 获取播放器引用
    public ExoPlayerHelper getPlayerHelper() {
        return playerHelper;
    }

    // 获取当前播放位置
    public long getCurrentPosition() {
        // Both getters return 0 when there is no helper, so callers need no null check.
        return playerHelper != null ? playerHelper.getCurrentPosition() : 0;
    }

    // 获取总时长
    public long getDuration() {
        return playerHelper != null ? playerHelper.getDuration() : 0;
    }

    private Runnable saveProgressRunnable;

    /**
     * 启动前台模式进度保存
     */
    private void startForegroundProgressSaving() {
        // Both savers share saveProgressRunnable. Removing the old chain first leaves exactly one
        // save loop running after a foreground or background switch.
        if (saveProgressRunnable != null) {
            handler.removeCallbacks(saveProgressRunnable);
        }

        saveProgressRunnable = new Runnable() {
            @Override
            public void run() {
                if (isPlaying && playerHelper != null) {
                    long currentPosition = playerHelper.getCurrentPosition();
                    // Example: last saved 10,000, now 12,500, a gap of 2,500 ms, which is over
                    // 2,000 and saved. At 11,800 the 1,800 ms gap is skipped, which limits writes
                    // to meaningful moves.
                    if (Math.abs(currentPosition - lastSavedPosition) > 2000) {
                        // 使用线程
                        new Thread(() -> {
                            cacheData.save(String.valueOf(currentPosition), MusicService.this, "playbackProgress.json");
                            lastSavedPosition = currentPosition;
                        }).start();
                    }
                }
                // The loop re-posts every 3000 ms even while paused, so it does not need
                // restarting when playback resumes.
                handler.postDelayed(this, 3000);
            }
        };

        handler.post(saveProgressRunnable);
    }

    /**
     * 启动后台模式进度保存
     */
    private void startBackgroundProgressSaving() {
        if (saveProgressRunnable != null) {
            handler.removeCallbacks(saveProgressRunnable);
        }

        saveProgressRunnable = new Runnable() {
            @Override
            public void run() {
                // The background loop saves the position on each 10-second tick while playing,
                // with no minimum-change check, and it never updates lastSavedPosition.
                if (isPlaying && playerHelper != null) {
                    long currentPosition = playerHelper.getCurrentPosition();
                    new Thread(() -> {
                        cacheData.save(String.valueOf(currentPosition), MusicService.this, "playbackProgress.json");
                    }).start();
                }

                // 后台模式下10秒保存一次进度
                handler.postDelayed(this, 10000);
            }
        };

        // Saving starts at once, not only after the first interval, so the position when the app
        // leaves the foreground is stored immediately.
        handler.post(saveProgressRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which is why null
        // is checked before the action is read.
        if (intent != null) {
            // 处理MediaButtonReceiver
            if ("android.intent.action.MEDIA_BUTTON".equals(intent.getAction())) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down events are handled. A press sends both down and up events, and
                // handling both would count every press twice.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    handleMediaButtonEvent(keyEvent);
                }
            } else if (intent.getAction() != null) {
                // These actions come from the notification buttons and other explicit startService
                // calls. SEEK_TO only moves the player and, unlike seekReceiver, does not save the
                // position.
                switch (intent.getAction()) {
                    case "PLAY":
                        play();
                        break;
                    case "PAUSE":
                        pause();
                        break;
                    case "TOGGLE_PLAYBACK":
                        togglePlayback();
                        break;
                    case "PREVIOUS":
                        playPrevious();
                        break;
                    case "NEXT":
                        playNext();
                        break;
                    case "SEEK_TO":
                        long position = intent.getLongExtra("position", 0);
                        if (playerHelper != null) {
                            playerHelper.seekTo(position);
                        }
                        break;
                }
            }
        }
        // Asks the system to recreate the service if it kills the process while started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returned by onBind. Clients call getService to reach the public methods on this instance
     * directly.
     */
    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer also clears shutdown_timer.json, so a destroyed service does not
        // get the timer back on the next onCreate.
        cancelShutdownTimer();
        super.onDestroy();
        // 注销耳机拔出广播接收器
        if (audioBecomingNoisyReceiver != null) {
            // Only the noisy receiver is checked for null here. The two receivers registered in
            // onCreate are unregistered below inside try blocks.
            unregisterReceiver(audioBecomingNoisyReceiver);
        }
        // 停止双击检测Handler
        if (doubleClickHandler != null) {
            doubleClickHandler.removeCallbacks(doubleClickRunnable);
        }
        // 放弃音频焦点
        abandonAudioFocus();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        // Stops the periodic save before the final write below, so a queued tick cannot run
        // against a released player.
        if (handler != null && saveProgressRunnable != null) {
            handler.removeCallbacks(saveProgressRunnable);
        }
        if (playerHelper != null) {
            // 保存最终进度
            long currentPosition = playerHelper.getCurrentPosition();
            // The position is read and saved before release, because the player cannot report it
            // afterwards.
            cacheData.save(String.valueOf(currentPosition), this, "playbackProgress.json");
            playerHelper.release();
        }
        try {
            // Each unregister has its own try block, so an exception for one receiver does not
            // stop the other or the steps after it.
            unregisterReceiver(songControlReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(seekReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 确保通知被清除
        stopForeground(true);

        // 清理缓存
        urlCache.clear();
    }

    /**
     * Values of 0 or less and of one day (86,400,000 ms) or more show as "00:00". Minutes are not
     * wrapped into hours, so 6,000,000 ms shows as "100:00".
     */
    public static String formatDuration(long milliseconds) {
        if (milliseconds <= 0 || milliseconds >= 24 * 60 * 60 * 1000) {
            return "00:00";
        }

        try {
            // Example: 125,000 ms is 2 whole minutes, and 125 s minus 120 s leaves 5 s, giving
            // "02:05".
            long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                    TimeUnit.MINUTES.toSeconds(minutes);
            return String.format("%02d:%02d", minutes, seconds);
        } catch (Exception e) {
            return "00:00";
        }
    }

    /**
     * A fetched link stamped with the time of creation. isValid keeps it usable for three minutes.
     */
    private static class CacheItem {
        String url;
        long timestamp;
        CacheItem(String url) {
            this.url = url;
            this.timestamp = System.currentTimeMillis();
        }
        boolean isValid() {
            // 3 * 60 * 1000 is 180,000 ms. A link stored at t and checked at t + 179,999 is valid,
            // and at t + 180,000 it is not.
            return System.currentTimeMillis() - timestamp < 3 * 60 * 1000;
        }
    }

    /**
     * 检查是否为本地文件路径
     */
    private boolean isLocalFilePath(String url) {
        // Empty text, null and the literal "null" count as not local, so an empty url sends a song
        // down the network path.
        if (url == null || url.isEmpty() || url.equals("null")) {
            return false;
        }

        return url.startsWith("/storage") || url.startsWith("/data") ||
                url.startsWith("file://") || url.startsWith("content://") ||
                url.contains("/MeloYou/Download/") ||
                (url.contains(".") && !url.startsWith("http"));
    }

    /**
     * 播放本地文件
     */
    private void playLocalFile(String filePath) {
        // Only a path for which java.io.File reports an existing file is loaded. Otherwise a short
        // toast is shown and the player keeps its previous source.
        if (playerHelper != null) {
            File file = new File(filePath);
            // The 100 ms delay before play gives setDataSource a short head start, the same idea
            // as the 300 ms delay in getCurrentSongPlayUrl.
            if (file.exists()) {
                playerHelper.setDataSource(filePath, currentSongId);
                handler.postDelayed(() -> {
                    play();
                }, 100);
            } else {
                Toast.makeText(this, "本地文件不存在", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 恢复播放进度
     */
    private void restorePlaybackProgress() {
        // Reads playbackProgress.json and seeks only for a value above 0. Text that does not parse
        // is logged and ignored, leaving the position as it is.
        try {
            String progressStr = cacheData.load(this, "playbackProgress.json");
            if (progressStr != null && !progressStr.isEmpty()) {
                long savedProgress = Long.parseLong(progressStr);
                if (savedProgress > 0) {
                    playerHelper.seekTo(savedProgress);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 检查播放器是否准备好
    public boolean isPlayerReady() {
        // Reports whether a source link is known, not whether the player has finished preparing
        // it.
        return playerHelper != null && currentSongUrl != null && !currentSongUrl.isEmpty();
    }
    /**
     * Created in onCreate. play acquires it, and pause and onDestroy release it when held.
     */
    private PowerManager.WakeLock wakeLock;
}
