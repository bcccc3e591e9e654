/*
 * Runs a foreground service that floats a capsule-shaped overlay at the top of the screen, showing
 * the current lyric line, song name, artist, cover art and a small animated visualizer.
 * onStartCommand checks the "Capsule" config flag and the overlay permission, then adds the
 * window, loads lyrics and song info from cache files on worker threads, and binds to
 * MusicService. Once bound, a runnable on the main handler polls the playback position every 50 ms
 * and picks the matching lyric line. Broadcasts trigger reloads of lyrics and song info and update
 * the playback dot, while gestures move the capsule between compact, expanded and lyric-only
 * states through the shared currentState and isExpanded fields.
 */
package com.music.Service;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.music.R;
import com.music.SongPlay;
import com.music.Tool.CacheData;
import com.music.Tool.ExternalCacheData;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopLrcService extends Service {

    private static final String CHANNEL_ID = "TopLrcServiceChannel";
    /**
     * Passed to startForeground; on API 26+ the notification is built on CHANNEL_ID, which
     * createNotificationChannel registers in onCreate before onStartCommand can run.
     */
    private static final int NOTIFICATION_ID = 3;
    private Vibrator vibrator;
    private WindowManager windowManager;
    private View topLrcView;
    private WindowManager.LayoutParams params;
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;
    private GestureDetector gestureDetector;
    /**
     * Parallel arrays: barAnimators[i] drives the height of visualizerBars[i], so both must keep
     * the same length for the loops in startVisualizerAnimation and onDestroy.
     */
    private View[] visualizerBars = new View[6];
    private ValueAnimator[] barAnimators = new ValueAnimator[6];
    private Random random = new Random();
    private View visualizerDot;
    private ValueAnimator dotBreathAnimator;
    /**
     * The single lyric polling loop; startLrcUpdate removes the previous instance before replacing
     * it, so rebinding never runs two loops at once.
     */
    private Runnable updateLrcRunnable;

    private MusicService musicService;
    /**
     * Guards both the unbind in onDestroy and the work inside the polling runnable.
     */
    private boolean isBound = false;

    // --- Data from Cache ---
    private CacheData cacheData = new CacheData();
    private ExternalCacheData externalCacheData = new ExternalCacheData();

    // --- UI Elements ---
    private FrameLayout capsuleContainer;   // FrameLayout
    private FrameLayout contentCompact;     // CompactState
    private LinearLayout contentExpanded;   // Expanded
    private FrameLayout contentLyricOnly;   // Lyric only
    private ImageView albumArtCapsule;
    private ImageView albumArtExpanded;
    private TextView topLrcTextCapsule;
    private TextView lrcTextOnly;
    private TextView songName;
    private TextView artistName;
    private LinearLayout visualizerBarsContainer;
    /**
     * 0 is compact, 1 is expanded, 2 is lyric-only; isExpanded is true in states 1 and 2, so a
     * single tap collapses from either of them.
     */
    private int currentState = 0;
    private boolean isExpanded = false;

    // --- 当前歌曲信息 ---
    private String currentPic = "";           // 当前歌曲封面URL
    /**
     * Written by the loadSongInfo worker thread and read on the main thread by
     * updateExpandedContent.
     */
    private String currentSongName = "";      // 当前歌名
    private String currentArtistName = "";    // 当前歌手

    /**
     * One lyric line with its start time in milliseconds, as converted from the seconds value in
     * songLyric.json.
     */
    static class LrcItem {
        String text;
        long time;

        LrcItem(String text, long time) {
            this.text = text;
            this.time = time;
        }
    }

    /**
     * The poller stops at the first line whose time is past the position, so this list must be in
     * ascending time order as stored in the file; no sort is done.
     */
    private List<LrcItem> lrcList = new ArrayList<>();
    /**
     * Guards the clear, the swap of the list reference and the copy the poller takes, which run on
     * different threads.
     */
    private final Object lrcListLock = new Object();
    /**
     * Bound to the main looper, so everything posted here may touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * On connect the polling loop starts and the dot is synced with the current play state,
     * because no broadcast may arrive until playback changes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();
            isBound = true;
            startLrcUpdate();
            updateVisualizerState(musicService.isPlaying());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; the polling runnable keeps rescheduling itself but
            // skips its work while isBound is false.
            isBound = false;
            musicService = null;
        }
    };

    private BroadcastReceiver lyricUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LYRIC_LOAD_COMPLETED".equals(intent.getAction())) {
                loadLrcData();
            }
        }
    };

    private BroadcastReceiver playbackStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as not playing.
            boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
            updateVisualizerState(isPlaying);
        }
    };

    private BroadcastReceiver songInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SONG_INFO_UPDATED".equals(intent.getAction())) {
                loadSongInfo();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // 加载布局
        topLrcView = LayoutInflater.from(this).inflate(R.layout.layout_top_lrc_capsule, null);

        capsuleContainer = topLrcView.findViewById(R.id.capsule_container);

        contentCompact = topLrcView.findViewById(R.id.content_compact);
        contentExpanded = topLrcView.findViewById(R.id.content_expanded);
        contentLyricOnly = topLrcView.findViewById(R.id.content_lyric_only);

        albumArtCapsule = topLrcView.findViewById(R.id.album_art_capsule);
        albumArtExpanded = topLrcView.findViewById(R.id.album_art_expanded);

        topLrcTextCapsule = topLrcView.findViewById(R.id.top_lrc_text_capsule);
        lrcTextOnly = topLrcView.findViewById(R.id.lrc_text_only);

        songName = topLrcView.findViewById(R.id.song_name);
        artistName = topLrcView.findViewById(R.id.artist_name);

        visualizerDot = topLrcView.findViewById(R.id.visualizer_dot);

        visualizerBarsContainer = topLrcView.findViewById(R.id.visualizer_bars_container);
        visualizerBars[0] = topLrcView.findViewById(R.id.visualizer_bar_1);
        visualizerBars[1] = topLrcView.findViewById(R.id.visualizer_bar_2);
        visualizerBars[2] = topLrcView.findViewById(R.id.visualizer_bar_3);
        visualizerBars[3] = topLrcView.findViewById(R.id.visualizer_bar_4);
        visualizerBars[4] = topLrcView.findViewById(R.id.visualizer_bar_5);
        visualizerBars[5] = topLrcView.findViewById(R.id.visualizer_bar_6);

        // 手势：单击展开/收起，双击打开播放页，长按切换歌词模式
        gestureDetector = new GestureDetector(this, new GestureListener());
        // Every event reaches the gesture detector first; returning true on ACTION_DOWN keeps the
        // rest of the stream coming to this listener, so taps and long presses are still detected
        // even though later events return false.
        capsuleContainer.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    performHapticFeedback();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // 禁用拖动
                    return false;
                case MotionEvent.ACTION_UP:
                    // 禁用拖动相关逻辑
                    return false;
            }
            return false;
        });

        // 注册广播接收器...
        IntentFilter lyricFilter = new IntentFilter("LYRIC_LOAD_COMPLETED");
        IntentFilter playbackFilter = new IntentFilter("PLAYBACK_STATE_CHANGED");
        IntentFilter songInfoFilter = new IntentFilter("SONG_INFO_UPDATED");
        // From API 34, receivers registered at runtime must state whether they are exported;
        // RECEIVER_NOT_EXPORTED limits these to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(lyricUpdateReceiver, lyricFilter, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(playbackStateReceiver, playbackFilter, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(songInfoReceiver, songInfoFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(lyricUpdateReceiver, lyricFilter);
            registerReceiver(playbackStateReceiver, playbackFilter);
            registerReceiver(songInfoReceiver, songInfoFilter);
        }
    }

    /**
     * Grows the capsule from 126x37 dp to 300x60 dp and cross-fades compact content to expanded
     * content. The animators run in dp and convert to px on every frame, so a density of 3.0 ends
     * at 900x180 px.
     */
    private void expandIsland() {
        if (isExpanded) return;
        isExpanded = true;
        currentState = 1;

        // Starts from the fixed compact width rather than the current one, so it assumes the
        // capsule is in state 0.
        ValueAnimator widthAnimator = ValueAnimator.ofInt(126, 300);
        ValueAnimator heightAnimator = ValueAnimator.ofInt(37, 60);

        widthAnimator.addUpdateListener(animation -> {
            int width = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams lp = capsuleContainer.getLayoutParams();
            lp.width = (int) (width * getResources().getDisplayMetrics().density);
            capsuleContainer.setLayoutParams(lp);
        });

        heightAnimator.addUpdateListener(animation -> {
            int height = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams lp = capsuleContainer.getLayoutParams();
            lp.height = (int) (height * getResources().getDisplayMetrics().density);
            capsuleContainer.setLayoutParams(lp);
        });

        AnimatorSet expandSet = new AnimatorSet();
        expandSet.playTogether(widthAnimator, heightAnimator);
        expandSet.setDuration(380);
        // With an anticipate-overshoot curve the capsule dips slightly below 126 dp, then passes
        // 300 dp before settling.
        expandSet.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
        expandSet.start();

        // The fade-out (180 ms) plus the fade-in (180 ms) takes 360 ms, which fits inside the 380
        // ms resize.
        contentCompact.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            contentCompact.setVisibility(View.INVISIBLE);
            contentExpanded.setVisibility(View.VISIBLE);
            contentExpanded.setAlpha(0f);
            contentExpanded.animate().alpha(1f).setDuration(180).start();
        }).start();

        updateExpandedContent();
        performHapticFeedback();
    }

    private void collapseIsland() {
        if (!isExpanded) return;
        isExpanded = false;
        currentState = 0;
        // startVisualizerAnimation cancels the running bars and builds new ones from their current
        // heights, so the bars keep moving after the resize.
        startVisualizerAnimationAlways(); // 确保缩起时可视化动画仍然继续

        contentExpanded.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            contentExpanded.setVisibility(View.INVISIBLE);
            contentCompact.setVisibility(View.VISIBLE);
            contentCompact.setAlpha(0f);
            contentCompact.animate().alpha(1f).setDuration(180).start();
        }).start();
        // Lyric-only content is faded as well, so the same method returns to compact from state 1
        // or state 2.
        contentLyricOnly.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            contentLyricOnly.setVisibility(View.INVISIBLE);
        }).start();

        // Shrinks from the size the capsule has now (300x60 dp expanded, 280x37 dp in lyric mode).
        float density = getResources().getDisplayMetrics().density;
        // Converts the current px size back to dp. Rounding matters: at density 2.625, 126 dp
        // becomes (int) 330.75 = 330 px, and 330 / 2.625 = 125.71, which rounds back to 126.
        ValueAnimator widthAnimator = ValueAnimator.ofInt(Math.round(capsuleContainer.getLayoutParams().width / density), 126);
        ValueAnimator heightAnimator = ValueAnimator.ofInt(Math.round(capsuleContainer.getLayoutParams().height / density), 37);

        widthAnimator.addUpdateListener(animation -> {
            int width = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams lp = capsuleContainer.getLayoutParams();
            lp.width = (int) (width * getResources().getDisplayMetrics().density);
            capsuleContainer.setLayoutParams(lp);
        });

        heightAnimator.addUpdateListener(animation -> {
            int height = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams lp = capsuleContainer.getLayoutParams();
            lp.height = (int) (height * getResources().getDisplayMetrics().density);
            capsuleContainer.setLayoutParams(lp);
        });

        AnimatorSet collapseSet = new AnimatorSet();
        collapseSet.playTogether(widthAnimator, heightAnimator);
        collapseSet.setDuration(320);
        collapseSet.setInterpolator(new OvershootInterpolator(1.2f));
        collapseSet.start();

        performHapticFeedback();
    }

    /**
     * Widens the capsule to 280 dp and swaps compact content for lyric-only content. Only the
     * width is animated, so the height stays at whatever it was.
     */
    private void toggleLyricMode() {
        if (currentState == 2) {
            collapseIsland();
            return;
        }
        currentState = 2;
        // Setting isExpanded makes the next single tap call collapseIsland, which resizes from the
        // current 280 dp width.
        isExpanded = true;
        ValueAnimator widthAnimator = ValueAnimator.ofInt(126, 280);
        widthAnimator.addUpdateListener(animation -> {
            int width = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams lp = capsuleContainer.getLayoutParams();
            lp.width = (int) (width * getResources().getDisplayMetrics().density);
            capsuleContainer.setLayoutParams(lp);
        });
        widthAnimator.setDuration(280);
        widthAnimator.setInterpolator(new AnticipateOvershootInterpolator(1.2f));
        widthAnimator.start();

        contentCompact.animate().alpha(0f).setDuration(150).withEndAction(() -> {
            contentCompact.setVisibility(View.INVISIBLE);
            contentLyricOnly.setVisibility(View.VISIBLE);
            contentLyricOnly.setAlpha(0f);
            contentLyricOnly.animate().alpha(1f).setDuration(150).start();
        }).start();
        performHapticFeedback();
    }

    private void performHapticFeedback() {
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // One-shot vibration of 1 ms at amplitude 1, the lowest value in the 1–255 range,
                // giving a faint tick on every touch-down and state change.
                vibrator.vibrate(VibrationEffect.createOneShot(1, 1));

            } else {
                vibrator.vibrate(1);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes into the foreground before the config is read, so each path that then
        // stops it has already called startForeground.
        Notification notification = createNotification();
        startForeground(NOTIFICATION_ID, notification);

        // 然后再进行其他操作
        try {
            // A missing "Capsule" key counts as "off", and any exception while reading or parsing
            // the config also stops the service.
            String configJson = externalCacheData.load("Config", "Config.json");
            JSONObject configObject = new JSONObject(configJson);
            String capsuleSwitch = configObject.optString("Capsule","off");
            if ("on".equals(capsuleSwitch) && Settings.canDrawOverlays(this)) {
                addTopLrcView();
                loadLrcData();
                loadSongInfo();
                // Prevents a second bind when onStartCommand runs again; addTopLrcView ignores
                // repeats itself through its parent check.
                if (!isBound) {
                    Intent serviceIntent = new Intent(this, MusicService.class);
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            } else {
                // 如果开关关闭或无权限，立即停止前台服务
                stopForeground(true);
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopForeground(true);
            stopSelf();
        }
        // The system will not recreate the service after killing it; it only runs again when it is
        // started explicitly.
        return START_NOT_STICKY;
    }

    // 创建 Notification Channel
    private void createNotificationChannel() {
        // Notification channels exist only from API 26; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "灵动胶囊服务",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("显示灵动胶囊");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    // 创建一个简单的通知
    private Notification createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("灵动胶囊")
                    .setContentText("正在显示灵动胶囊")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setPriority(Notification.PRIORITY_LOW)
                    .build();
        } else {
            // API < 26 的兼容处理
            return new Notification();
        }
    }

    /**
     * Adds the overlay window once, wrapped to its content and not focusable, so keyboard input
     * still goes to the app underneath. TYPE_APPLICATION_OVERLAY is the overlay type allowed from
     * API 26, and TYPE_PHONE is used on older versions.
     */
    private void addTopLrcView() {
        try {
            if (topLrcView.getParent() == null) {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT
                );
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                params.x = 0;
                // Keeps the capsule 12 dp below the top of the screen, for example 36 px at
                // density 3.
                params.y = (int) (12 * getResources().getDisplayMetrics().density); // 顶部安全距离
                windowManager.addView(topLrcView, params);

                // 禁用裁剪，防止出场动画被截断
                capsuleContainer.setClipChildren(false);
                capsuleContainer.setClipToPadding(false);

                capsuleContainer.setClipChildren(false);
                capsuleContainer.setClipToPadding(false);
                // 初始隐藏，准备入场
                capsuleContainer.setScaleX(0f);
                capsuleContainer.setScaleY(0f);

                // 执行弹性入场动画
                capsuleContainer.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(420)
                        .setInterpolator(new OvershootInterpolator(0.6f))
                        .withEndAction(() -> {
                            startVisualizerAnimationAlways();
                            // 启动呼吸动画
                            startDotBreathingAnimation();
                        })
                        .start();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The view stays attached until the 280 ms shrink animation ends, and only then is it removed
     * from the window manager.
     */
    private void removeTopLrcView() {
        try {
            if (topLrcView.getParent() != null) {
                // 执行弹性消失动画
                capsuleContainer.animate()
                        .scaleX(0f)
                        .scaleY(0f)
                        .setDuration(280)
                        .setInterpolator(new AnticipateOvershootInterpolator(1.2f)) // 先回弹一下再消失
                        .withEndAction(() -> {
                            windowManager.removeView(topLrcView);
                        })
                        .start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses songLyric.json on a worker thread into a new list and swaps it in under the lock.
     * Entries with blank text or a time that won't parse are skipped; "12.5" becomes 12500 ms.
     */
    private void loadLrcData() {
        new Thread(() -> {
            try {
                synchronized (lrcListLock) {
                    // Cleared first, so the poller shows the placeholder while loading; if the
                    // file is missing or empty the list stays empty.
                    lrcList.clear();
                }
                String lrcJson = cacheData.load(this, "songLyric.json");
                if (lrcJson != null && !lrcJson.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(lrcJson);
                    List<LrcItem> newList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        String lineLyric = item.optString("lineLyric", "");
                        String timeStr = item.optString("time", "0");
                        if (lineLyric.trim().isEmpty()) continue;
                        try {
                            float timeSec = Float.parseFloat(timeStr);
                            long timeMs = (long) (timeSec * 1000);
                            newList.add(new LrcItem(lineLyric, timeMs));
                        } catch (NumberFormatException e) { }
                    }
                    synchronized (lrcListLock) {
                        lrcList = newList;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Reads nowPlaying.json on a worker thread, falling back to placeholder names for missing
     * keys. View updates are posted to the main handler, where the same cover URL is loaded into
     * both image views with a circle crop and the err2 drawable as placeholder and error image.
     */
    private void loadSongInfo() {
        new Thread(() -> {
            try {
                String songJson = cacheData.load(this, "nowPlaying.json");
                if (songJson != null && !songJson.isEmpty()) {
                    JSONObject songObject = new JSONObject(songJson);
                    currentSongName = songObject.optString("name", "未知歌曲");
                    currentArtistName = songObject.optString("artist", "未知歌手");
                    String pic = songObject.optString("pic", "");
                    currentPic = pic; // 保存当前封面URL
                    handler.post(() -> {
                        songName.setText(currentSongName);
                        artistName.setText(currentArtistName);
                        Glide.with(this).load(pic).apply(RequestOptions.bitmapTransform(new CircleCrop())).placeholder(R.drawable.err2).error(R.drawable.err2).into(albumArtCapsule);
                        Glide.with(this).load(pic).apply(RequestOptions.bitmapTransform(new CircleCrop())).placeholder(R.drawable.err2).error(R.drawable.err2).into(albumArtExpanded);
                        updateExpandedContent();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Called when expanding and after new song info loads, so the expanded panel shows the latest
     * name and artist.
     */
    private void updateExpandedContent() {
        songName.setText(currentSongName);
        artistName.setText(currentArtistName);
    }

    private void startVisualizerAnimationAlways() {
        startVisualizerAnimation();
    }

    /**
     * Restarts every bar: each animates from its current height to a random 2–13 dp target and
     * back, forever, with a period of 200–399 ms. The target is picked once per restart, so a bar
     * keeps bouncing between the same two heights until this method runs again.
     */
    private void startVisualizerAnimation() {
        for (int i = 0; i < barAnimators.length; i++) {
            if (barAnimators[i] != null && barAnimators[i].isRunning()) barAnimators[i].cancel();
        }
        for (int i = 0; i < visualizerBars.length; i++) {
            final int index = i;
            // Nothing is still started after the cancel loop above, so in practice every bar gets
            // a new animator here.
            if (barAnimators[index] != null && barAnimators[index].isStarted()) continue;
            barAnimators[index] = ValueAnimator.ofInt(
                    visualizerBars[index].getHeight(),
                    (int) (getRandomBarHeightInDp() * getResources().getDisplayMetrics().density)
            );
            barAnimators[index].setDuration(200 + random.nextInt(200));
            barAnimators[index].setRepeatCount(ValueAnimator.INFINITE);
            barAnimators[index].setRepeatMode(ValueAnimator.REVERSE);
            barAnimators[index].addUpdateListener(animation -> {
                int height = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = visualizerBars[index].getLayoutParams();
                params.height = height;
                visualizerBars[index].setLayoutParams(params);
            });
            barAnimators[index].start();
        }
    }

    /**
     * nextInt(12) gives 0–11, so the result is 2–13 dp; at density 2 that is 4–26 px.
     */
    private int getRandomBarHeightInDp() {
        int baseHeight = 2; int maxRandomHeight = 12; return baseHeight + random.nextInt(maxRandomHeight);
    }

    /**
     * Tints the dot grey to green and back to grey over 1800 ms. Because the sequence ends on the
     * colour it starts with, restarting on each repeat causes no visible jump.
     */
    private void startDotBreathingAnimation() {
        if (dotBreathAnimator != null && dotBreathAnimator.isRunning()) dotBreathAnimator.cancel();
        int colorFrom = 0xFF666666; int colorTo = 0xFF34C759;
        dotBreathAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo, colorFrom);
        dotBreathAnimator.setDuration(1800); dotBreathAnimator.setRepeatCount(ValueAnimator.INFINITE);
        dotBreathAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animator) {
                visualizerDot.getBackground().setTint((int) animator.getAnimatedValue());
            }
        });
        dotBreathAnimator.start();
    }

    /**
     * Only sets the dot's activated state; no visualizer animator is started or stopped here.
     */
    private void updateVisualizerState(boolean isPlaying) { visualizerDot.setActivated(isPlaying); }

    /**
     * Each tick copies the lyric list under the lock and walks it to find the last line whose time
     * is at or before the playback position. With times 0, 5000 and 9000 ms and a position of 7000
     * ms, the index is 1. Before the first line's time it shows the first line; with an empty list
     * it shows the placeholder text.
     */
    private void startLrcUpdate() {
        handler.removeCallbacks(updateLrcRunnable);
        updateLrcRunnable = new Runnable() {
            @Override public void run() {
                if (isBound && musicService != null) {
                    long currentPosition = musicService.getCurrentPosition();
                    List<LrcItem> currentLrcList;
                    int currentIndex = -1;
                    synchronized (lrcListLock) { currentLrcList = new ArrayList<>(lrcList); }
                    for (int i = 0; i < currentLrcList.size(); i++) {
                        if (currentPosition >= currentLrcList.get(i).time) currentIndex = i;
                        else break;
                    }
                    final String lrcText = (currentIndex >= 0 && currentIndex < currentLrcList.size()) ? currentLrcList.get(currentIndex).text : (!currentLrcList.isEmpty() ? currentLrcList.get(0).text : "请欣赏音乐吧");
                    handler.post(() -> {
                        // 在更新文本前判断歌词是否切换
                        boolean lineChanged = !lrcText.equals(lrcTextOnly.getText().toString());
                        topLrcTextCapsule.setText(lrcText);
                        lrcTextOnly.setText(lrcText);
                        if (currentState == 2 && lineChanged) {
                            // A 5 px upward bounce over 180 ms, applied only in lyric-only mode.
                            ObjectAnimator bounce = ObjectAnimator.ofFloat(contentLyricOnly, "translationY", 0, -5, 0);
                            bounce.setDuration(180);
                            bounce.start();
                        }
                    });
                }
                // Rescheduled outside the bound check, so the loop keeps going until onDestroy
                // removes it.
                handler.postDelayed(this, 50);
            }
        };
        handler.post(updateLrcRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeTopLrcView();
        handler.removeCallbacks(updateLrcRunnable);
        for (int i = 0; i < barAnimators.length; i++) {
            if (barAnimators[i] != null && barAnimators[i].isRunning()) barAnimators[i].cancel();
            barAnimators[i] = null;
        }
        if (dotBreathAnimator != null && dotBreathAnimator.isRunning()) dotBreathAnimator.cancel();
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
        unregisterReceiver(lyricUpdateReceiver);
        unregisterReceiver(playbackStateReceiver);
        unregisterReceiver(songInfoReceiver);
        // 关闭服务时关闭前台
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // ====================== 手势监听 ======================
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // 单击：展开或收起
            if (isExpanded) {
                collapseIsland();
            } else {
                expandIsland();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // 双击：打开 SongPlay 页面
            Intent intent = new Intent(TopLrcService.this, SongPlay.class);
            // NEW_TASK is required to start an activity from a Service context, and CLEAR_TOP
            // reuses an existing SongPlay instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // 长按：切换到歌词模式
            if (currentState == 0) toggleLyricMode();
        }
    }

}
