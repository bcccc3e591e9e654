/*
 * Shows song lyrics in a draggable overlay window as a foreground service while a config switch is
 * on. Each start command reads the switch, adds the window, loads lyric lines on a worker thread
 * from a cached JSON file and binds to MusicService. Once bound, a main-thread loop polls the
 * playback position every 50 ms and fills three text rows with the previous, current and next
 * lines, sweeping a highlight across the current one. Tapping the lyrics expands playback
 * controls, which collapse after three seconds unless locked. Broadcasts trigger a lyric reload or
 * a play-icon refresh, and the lyric list is shared between the loader thread and the loop under
 * one lock.
 */
package com.music.Service;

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
import android.graphics.LinearGradient;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.music.R;
import com.music.SongPlay;
import com.music.Tool.CacheData;
import com.music.Tool.ExternalCacheData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs from a start command that finds the switch on until the switch is read as off, the close
 * button is tapped, overlay permission is missing or the config cannot be read.
 */
public class LrcFloatingService extends Service {

    /**
     * Channel id shared by createNotificationChannel and createNotification; on Android O and
     * later the notification is posted to this channel, so both must use the same value.
     */
    private static final String CHANNEL_ID = "LrcFloatingServiceChannel";
    private static final int NOTIFICATION_ID = 2;
    /**
     * Period of the lyric loop in milliseconds; every tick reposts itself after this delay,
     * including ticks made while unbound or with no lyrics.
     */
    private static final long UPDATE_INTERVAL_MS = 50;
    /**
     * Movement in raw screen pixels along either axis that turns a touch into a drag; a press that
     * moves 10 px or less still ends as a tap.
     */
    private static final int CLICK_THRESHOLD = 10;
    /**
     * Milliseconds the expanded controls stay up after the last interaction before
     * autoHideRunnable collapses them.
     */
    private static final long AUTO_HIDE_DELAY = 3000;

    private static final int COLOR_HIGHLIGHT = 0xFF40C4FF; // 亮蓝色高亮
    private static final int COLOR_NORMAL = 0xFFFFFFFF;    // 白色 (未播放歌词)
    private static final int COLOR_PASSED = 0xFFFFFFFF;    // 播放过的句子也应该是白色

    private WindowManager windowManager;
    private View floatingView;
    private LinearLayout lyricsContainer;
    private LinearLayout mainContentLayout;
    private LinearLayout controlsContainer;
    private LinearLayout headerContainer;

    private TextView floatingTextView0;
    private TextView floatingTextView1;
    private TextView floatingTextView2;

    private ImageView playButton;
    private ImageView closeButton;
    private ImageView lockButton;
    /**
     * Lines in the order of the JSON file, each with its start time in milliseconds; loadLrcData
     * swaps in a new list from a worker thread, so every read or write goes through lrcListLock.
     */
    private List<LrcItem> lrcList = new ArrayList<>();
    private final Object lrcListLock = new Object();
    /**
     * Main-looper handler that drives the lyric loop; views may only be touched on this thread,
     * which is why the worker thread hands its result over through the list and not through the
     * views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Handler autoHideHandler;
    private MusicService musicService;
    /**
     * Set only in onServiceConnected; the click handlers, the icon update and the loop all check
     * it together with musicService before calling the player.
     */
    private boolean isBound = false;
    private CacheData cacheData = new CacheData();
    private ExternalCacheData externalCacheData = new ExternalCacheData();
    private boolean isPlaying = false;
    private boolean isDragging = false;
    /**
     * True while the background, controls and header are shown; the first tap on the lyrics
     * expands the window, and a tap while expanded opens the player screen.
     */
    private boolean isExpanded = false;
    /**
     * While true, the window cannot be dragged, lyric taps neither expand it nor open anything,
     * and auto-hide leaves it as it is.
     */
    private boolean isLocked = false;
    private Runnable updateLrcRunnable;
    private Runnable autoHideRunnable;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Works only with the binder type that MusicService hands out; any other binder here
            // would throw ClassCastException.
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();
            isBound = true;
            updatePlayButtonIcon();
            // The loop starts here and not in onCreate because it needs the player position; on a
            // later connection startLrcUpdate replaces the old loop instead of adding a second
            // one.
            startLrcUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The loop keeps running after a disconnect, but it only reposts itself until a new
            // connection sets these fields again.
            isBound = false;
            musicService = null;
        }
    };

    private BroadcastReceiver lyricUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On this action the cached lyric file is reparsed on a worker thread, and the loop
            // picks up the new list on its next tick.
            if ("LYRIC_LOAD_COMPLETED".equals(intent.getAction())) {
                loadLrcData();
            }
        }
    };

    /**
     * Keeps the play icon in step with playback changes made outside this window.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("PLAYBACK_STATE_CHANGED".equals(intent.getAction())) {
                updatePlayButtonIcon();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        autoHideHandler = new Handler(Looper.getMainLooper());
        // Collapses the window back to bare lyrics; the state is checked again at run time because
        // the lock or the expansion may have changed after the task was posted.
        autoHideRunnable = new Runnable() {
            @Override
            public void run() {
                if (isExpanded && !isLocked) {
                    mainContentLayout.setBackgroundResource(0);
                    controlsContainer.setVisibility(View.GONE);
                    headerContainer.setVisibility(View.GONE);
                    isExpanded = false;
                }
            }
        };

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Inflated with a null parent because the view becomes the root of its own overlay window;
        // it is attached later by addFloatingView, not here.
        floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_lrc, null);

        lyricsContainer = floatingView.findViewById(R.id.lyrics_container);
        mainContentLayout = floatingView.findViewById(R.id.main_content);
        controlsContainer = floatingView.findViewById(R.id.controls_container);
        headerContainer = floatingView.findViewById(R.id.header_container);


        floatingTextView0 = floatingView.findViewById(R.id.floating_lrc_text0);
        floatingTextView1 = floatingView.findViewById(R.id.floating_lrc_text1);
        floatingTextView2 = floatingView.findViewById(R.id.floating_lrc_text2);

        ImageView playPreviousButton = floatingView.findViewById(R.id.left);
        playButton = floatingView.findViewById(R.id.play);
        ImageView playNextButton = floatingView.findViewById(R.id.right);
        closeButton = floatingView.findViewById(R.id.close);
        lockButton = floatingView.findViewById(R.id.lock);

        playPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBound && musicService != null) {
                    musicService.playPrevious();
                }
                // Every control tap restarts the three-second countdown, so the controls stay
                // visible while they are in use.
                resetAutoHideTimer();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBound && musicService != null) {
                    musicService.togglePlayback();
                    // The icon is refreshed at once from isPlaying, and again when a
                    // PLAYBACK_STATE_CHANGED broadcast arrives.
                    updatePlayButtonIcon();
                }
                resetAutoHideTimer();
            }
        });

        playNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBound && musicService != null) {
                    musicService.playNext();
                }
                resetAutoHideTimer();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is removed before stopSelf; onDestroy calls removeFloatingView again,
                // and its parent check turns that second call into a no-op.
                removeFloatingView();
                stopSelf();
            }
        });

        // Toggling the lock also decides whether a collapse stays pending: resetAutoHideTimer
        // cancels it when locking, and posts it again when unlocking while expanded.
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLocked = !isLocked;
                updateLockButtonIcon();
                resetAutoHideTimer();
            }
        });

        lyricsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While locked, a tap only restarts the timer; because resetAutoHideTimer posts
                // nothing while locked, a locked and expanded window stays open.
                if (isLocked) {
                    resetAutoHideTimer();
                    return;
                }

                if (!isExpanded) {
                    mainContentLayout.setBackgroundResource(R.drawable.background_floating_lyric);
                    controlsContainer.setVisibility(View.VISIBLE);
                    headerContainer.setVisibility(View.VISIBLE);
                    isExpanded = true;
                    resetAutoHideTimer();
                } else {
                    // A second tap while expanded opens the player screen; NEW_TASK is required
                    // because a Service has no activity task, and CLEAR_TOP brings an existing
                    // SongPlay forward by clearing the activities above it.
                    Intent intent = new Intent(LrcFloatingService.this, SongPlay.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });

        // Drag handling for the whole window; positions are taken in raw screen coordinates
        // because the view itself moves during a drag, so view-relative coordinates would shift
        // under the finger.
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // On press, the window's current offset and the finger's raw position are
                        // saved; every move then sets the offset to the saved one plus the
                        // finger's travel.
                        initialX = ((WindowManager.LayoutParams) v.getLayoutParams()).x;
                        initialY = ((WindowManager.LayoutParams) v.getLayoutParams()).y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        isDragging = false;
                        resetAutoHideTimer();
                        return true;
                    // A release or cancel without a drag is passed on as a click on the root view;
                    // after a drag, the gesture ends with no click.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (!isDragging) {
                            v.performClick();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // While locked, moves are consumed and ignored, and isDragging stays
                        // false, so the release still counts as a click.
                        if (isLocked) {
                            return true;
                        }
                        float xDiff = Math.abs(event.getRawX() - initialTouchX);
                        float yDiff = Math.abs(event.getRawY() - initialTouchY);

                        // Example: a press at (300, 500) followed by a move to (305, 512) gives
                        // diffs of 5 and 12; the 12 passes the threshold, so the window moves by
                        // (+5, +12) from its saved offset.
                        if (xDiff > CLICK_THRESHOLD || yDiff > CLICK_THRESHOLD) {
                            isDragging = true;
                            WindowManager.LayoutParams params = (WindowManager.LayoutParams) v.getLayoutParams();
                            int newX = initialX + (int) (event.getRawX() - initialTouchX);
                            int newY = initialY + (int) (event.getRawY() - initialTouchY);
                            params.x = newX;
                            params.y = newY;
                            windowManager.updateViewLayout(v, params);
                            resetAutoHideTimer();
                        }
                        return true;
                }
                return false;
            }
        });

        IntentFilter lyricFilter = new IntentFilter("LYRIC_LOAD_COMPLETED");
        IntentFilter playbackFilter = new IntentFilter("PLAYBACK_STATE_CHANGED");
        // On Android 14 and later, a receiver registered at runtime must declare whether it is
        // exported; NOT_EXPORTED limits it to broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(lyricUpdateReceiver, lyricFilter, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(playbackReceiver, playbackFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(lyricUpdateReceiver, lyricFilter);
            registerReceiver(playbackReceiver, playbackFilter);
        }

        // The window starts collapsed and unlocked, with no collapse pending.
        setInitialViewState();
    }

    private void updateLockButtonIcon() {
        if (isLocked) {
            lockButton.setImageResource(R.drawable.xflock2);
        } else {
            lockButton.setImageResource(R.drawable.xflock1);
        }
    }

    /**
     * Restarts the collapse countdown: any pending collapse is dropped, and a new one is posted
     * only while the window is expanded and unlocked, so a call while collapsed or locked simply
     * cancels.
     */
    private void resetAutoHideTimer() {
        autoHideHandler.removeCallbacks(autoHideRunnable);
        if (isExpanded && !isLocked) {
            autoHideHandler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY);
        }
    }

    /**
     * Resets the expansion and lock flags together with the views they control, so the flags and
     * the screen start out in agreement.
     */
    private void setInitialViewState() {
        mainContentLayout.setBackgroundResource(0);
        controlsContainer.setVisibility(View.GONE);
        headerContainer.setVisibility(View.GONE);
        isExpanded = false;
        isLocked = false;
        autoHideHandler.removeCallbacks(autoHideRunnable);
        updateLockButtonIcon();
    }

    /**
     * Reads the actual state from the player instead of flipping the icon; while unbound it does
     * nothing and leaves the icon as it was.
     */
    private void updatePlayButtonIcon() {
        if (isBound && musicService != null) {
            isPlaying = musicService.isPlaying();
            if (isPlaying) {
                playButton.setImageResource(R.drawable.xfpause);
            } else {
                playButton.setImageResource(R.drawable.xfplay);
            }
        }
    }

    /**
     * Reads the config on every start. "on" with overlay permission shows the window and binds
     * once; "off" tears everything down and stops. Without permission the service just stops. If
     * reading or parsing throws, the exception is printed and the service goes foreground and stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String jsonContent = externalCacheData.load("Config", "Config.json");
            JSONObject jsonObject = new JSONObject(jsonContent);
            // A missing LrcX key counts as off, so the service removes its window and stops.
            String lrcXSwitch = jsonObject.optString("LrcX", "off");

            if ("on".equals(lrcXSwitch)) {
                // Without permission to draw over other apps, adding the overlay window would
                // fail, so the service stops without going foreground.
                if (Settings.canDrawOverlays(this)) {
                    Notification notification = createNotification();
                    // Called on every start; repeated calls with the same id update a single
                    // notification instead of adding another.
                    startForeground(NOTIFICATION_ID, notification);
                    addFloatingView();
                    // Lyrics are reloaded on every start, so a repeated start command also picks
                    // up a newly cached lyric file.
                    loadLrcData();
                    // Skips binding again on a repeated start once a connection exists.
                    if (!isBound) {
                        Intent bindIntent = new Intent(this, MusicService.class);
                        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                } else {
                    stopSelf();
                }
            } else {
                // With the switch off, the window, the binding and the service are torn down;
                // clearing isBound here keeps onDestroy from unbinding a second time.
                removeFloatingView();
                if (isBound) {
                    unbindService(serviceConnection);
                    isBound = false;
                }
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Started with startForegroundService, it must go foreground before it stops.
            startForeground(NOTIFICATION_ID, createNotification());
            // Passing true also removes the notification that was just posted.
            stopForeground(true);
            stopSelf();
        }

        // The system does not restart the service after killing it; a new start command is needed
        // to show the window again.
        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O, so earlier versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "悬浮歌词服务",
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setDescription("显示悬浮歌词");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    private Notification createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("悬浮歌词")
                    .setContentText("正在显示悬浮歌词")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setPriority(Notification.PRIORITY_LOW)
                    .build();
        } else {
            // Before O no channel is used, and a bare Notification is posted instead.
            return new Notification();
        }
    }

    /**
     * Example: 200 dp at a density of 2.0 gives 400 px; the cast truncates any fractional pixels.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    private void addFloatingView() {
        try {
            // The view is added only when it is not already attached, so repeated start commands
            // do not add it twice; adding an attached view throws.
            if (floatingView.getParent() == null) {
                int fixedWidthPx = dpToPx(200);
                // NOT_FOCUSABLE leaves key input with the app underneath, NOT_TOUCH_MODAL passes
                // touches outside the window through to it, and LAYOUT_IN_SCREEN positions the
                // window against the whole screen.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        fixedWidthPx, // 宽度固定为200dp转换为像素
                        WindowManager.LayoutParams.WRAP_CONTENT, // 高度保持包裹内容
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);

                // With TOP|START gravity, x and y are offsets from the top-left corner, and the
                // drag code adds the finger's travel to these same values.
                params.gravity = Gravity.TOP | Gravity.START;
                params.x = 100;
                params.y = 200;

                windowManager.addView(floatingView, params);
            }
        } catch (Exception e) {
            // A failure here is only logged; the service keeps running without a window.
            e.printStackTrace();
        }
    }

    private void removeFloatingView() {
        try {
            // Removing a view that is not attached would throw, so the parent check lets this
            // method be called any number of times.
            if (floatingView.getParent() != null) {
                windowManager.removeView(floatingView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadLrcData() {
        // Parsing runs off the main thread; the loop sees the result only through lrcListLock.
        new Thread(() -> {
            try {
                synchronized (lrcListLock) {
                    // Because the list is cleared first, the loop shows the placeholder rows while
                    // the file is read, not the previous song's lines.
                    lrcList.clear();
                }

                String jsonContent = cacheData.load(this, "songLyric.json");
                if (jsonContent != null && !jsonContent.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(jsonContent);
                    List<LrcItem> newLrcList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String lineLyric = jsonObject.optString("lineLyric", "");
                        String timeStr = jsonObject.optString("time", "0");

                        // Blank lines are dropped, so they never become the current line; a line
                        // whose time does not parse as a number is skipped too.
                        if (!lineLyric.trim().isEmpty()) {
                            try {
                                float timeFloat = Float.parseFloat(timeStr);
                                // Seconds, which may be fractional, become milliseconds for
                                // comparison with getCurrentPosition; for example, "12.5" gives
                                // 12500, and the cast truncates anything finer.
                                long timeLong = (long) (timeFloat * 1000);
                                newLrcList.add(new LrcItem(lineLyric, timeLong));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }

                    synchronized (lrcListLock) {
                        // The new list is built privately and swapped in whole, so the loop never
                        // copies a half-filled list.
                        lrcList = newLrcList;
                    }
                } else {
                    synchronized (lrcListLock) {
                        lrcList.clear();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void startLrcUpdate() {
        // Drops the pending tick of any previous loop before creating a new one, so a second
        // connection does not leave two loops each posting every 50 ms.
        handler.removeCallbacks(updateLrcRunnable);
        updateLrcRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isBound || musicService == null) {
                    handler.postDelayed(this, UPDATE_INTERVAL_MS);
                    return;
                }

                long currentPosition = musicService.getCurrentPosition();
                int currentLineIndex = -1;
                List<LrcItem> currentLrcList;
                synchronized (lrcListLock) {
                    // The list is copied under the lock and scanned without it, so a reload on the
                    // worker thread cannot change it mid-scan.
                    currentLrcList = new ArrayList<>(lrcList);
                }

                // Finds the last line whose start time has been reached, assuming times ascend,
                // and stops at the first later line. With times 0, 5000 and 9000 and a position of
                // 6000, the index is 1; before the first line starts, it stays -1.
                for (int i = 0; i < currentLrcList.size(); i++) {
                    if (currentPosition >= currentLrcList.get(i).time) {
                        currentLineIndex = i;
                    } else {
                        break;
                    }
                }

                // With no lyrics, all three rows show fixed placeholder text.
                if (currentLrcList.isEmpty()) {
                    // 歌词列表为空时，补全三行
                    floatingTextView0.setText("暂未获取到歌词");
                    floatingTextView1.setText("请欣赏音乐吧");
                    floatingTextView2.setText("MeloYou");
                    handler.postDelayed(this, UPDATE_INTERVAL_MS);
                    return;
                }

                // With a non-empty list this holds once the position reaches the first line's
                // start; the else branch covers a position before the first line.
                if (currentLineIndex >= 0 && currentLineIndex < currentLrcList.size()) {

                    // 顶部行 (ID_0): 显示上一行歌词；如果不存在，显示欢迎语。
                    if (currentLineIndex > 0) {
                        floatingTextView0.setText(currentLrcList.get(currentLineIndex - 1).text);
                        floatingTextView0.getPaint().setShader(null);
                        floatingTextView0.setTextColor(COLOR_PASSED);
                    } else {
                        // 第一句歌词时，显示欢迎语
                        floatingTextView0.setText("欢迎使用 MeloYou");
                    }

                    // 第二行 (ID_1): 逐字高亮当前歌词
                    floatingTextView1.setText(currentLrcList.get(currentLineIndex).text);

                    long lineStart = currentLrcList.get(currentLineIndex).time;
                    // The current line lasts until the next line starts; on the last line the span
                    // is 1 ms, so progress reaches 1 almost at once and the line shows fully
                    // highlighted.
                    long lineEnd = (currentLineIndex < currentLrcList.size() - 1) ?
                            currentLrcList.get(currentLineIndex + 1).time :
                            (lineStart + 1); // 避免除以0

                    // The duration is kept at 1 or more so the division stays defined, even when
                    // two lines share a start time.
                    long duration = Math.max(lineEnd - lineStart, 1);
                    // Example: a line starting at 10000, a next line at 14000 and a position of
                    // 11000 give progress 0.25; the result is then clamped to the range 0 to 1.
                    float progress = (float) (currentPosition - lineStart) / duration;
                    progress = Math.max(0, Math.min(1, progress));

                    String fullLine = currentLrcList.get(currentLineIndex).text;
                    // The gradient spans the measured text width and not the view width, so the
                    // sweep follows the glyphs rather than the empty space beside them.
                    float textWidth = floatingTextView1.getPaint().measureText(fullLine);
                    float startX = 0f;
                    int textViewWidth = floatingTextView1.getWidth();

                    // Before the first layout getWidth returns 0, so the line is drawn in plain
                    // highlight color with no gradient.
                    if (textViewWidth > 0 && textWidth > 0) {
                        if (progress < 1f) {
                            int[] gradientColors = {COLOR_HIGHLIGHT, COLOR_HIGHLIGHT, COLOR_NORMAL};
                            // With progress 0.25 the stops are 0, 0.25 and 0.28: solid highlight
                            // up to a quarter of the text, a blend over the next 3%, then the
                            // normal color; CLAMP extends the end colors past the text edges.
                            float[] gradientPositions = {0f, progress, Math.min(progress + 0.03f, 1f)}; // 0.03f 是平滑过渡的宽度

                            LinearGradient gradient = new LinearGradient(
                                    startX, 0, startX + textWidth, 0, // 动态宽度
                                    gradientColors,
                                    gradientPositions,
                                    Shader.TileMode.CLAMP
                            );
                            floatingTextView1.getPaint().setShader(gradient);
                            // While the shader is set it replaces the paint color, so this color
                            // only shows once the shader is cleared.
                            floatingTextView1.setTextColor(COLOR_HIGHLIGHT);
                        } else {
                            // 播放完成，使用纯高亮色
                            floatingTextView1.getPaint().setShader(null);
                            floatingTextView1.setTextColor(COLOR_HIGHLIGHT);
                        }
                        // Changing the paint's shader does not redraw the view on its own, so
                        // invalidate forces the new sweep onto the screen.
                        floatingTextView1.invalidate();
                    } else {
                        floatingTextView1.getPaint().setShader(null);
                        floatingTextView1.setTextColor(COLOR_HIGHLIGHT); // 默认高亮色
                    }

                    // 底部行 (ID_2): 显示下一行歌词；如果不存在，显示鸣谢信息。
                    if (currentLineIndex + 1 < currentLrcList.size()) {
                        floatingTextView2.setText(currentLrcList.get(currentLineIndex + 1).text);
                        floatingTextView2.getPaint().setShader(null);
                        floatingTextView2.setTextColor(COLOR_NORMAL);
                    } else {
                        // 末尾，显示鸣谢信息
                        floatingTextView2.setText("阿木：致谢各位对软件的支持");
                    }

                } else if (!currentLrcList.isEmpty()) {
                    // 歌曲刚开始，显示软件名称和第一/第二句
                    floatingTextView0.setText("MeloYou");

                    // 中间行高亮第一句歌词
                    floatingTextView1.setText(currentLrcList.get(0).text);
                    // Before the first line starts, that line is fully highlighted with no sweep.
                    floatingTextView1.getPaint().setShader(null);
                    floatingTextView1.setTextColor(COLOR_HIGHLIGHT);

                    // 底部行显示第二句歌词或鸣谢
                    if (currentLrcList.size() > 1) {
                        floatingTextView2.setText(currentLrcList.get(1).text);
                        floatingTextView2.getPaint().setShader(null);
                        floatingTextView2.setTextColor(COLOR_NORMAL);
                    } else {
                        floatingTextView2.setText("阿木：致谢各位对软件的支持");
                    }
                }


                // The tick reposts itself on every path, so the loop runs until onDestroy or
                // startLrcUpdate removes it.
                handler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        };

        // The first tick runs on the next pass of the main loop, not inline.
        handler.post(updateLrcRunnable);
    }

    @Override
    public void onDestroy() {
        // Teardown undoes onCreate and onStartCommand: the window, both handler tasks, the
        // binding, both receivers and the foreground notification.
        super.onDestroy();
        removeFloatingView();
        handler.removeCallbacks(updateLrcRunnable);
        autoHideHandler.removeCallbacks(autoHideRunnable);
        if (isBound) {
            // Clearing isBound ensures that no later code path unbinds again.
            unbindService(serviceConnection);
            isBound = false;
        }
        // Both receivers are registered in onCreate, so they are unregistered on every destroy.
        unregisterReceiver(lyricUpdateReceiver);
        unregisterReceiver(playbackReceiver);
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means other components cannot bind to this service; it is driven only by
        // start commands.
        return null;
    }

    /**
     * One lyric line: its text and its start time in milliseconds from the start of the song.
     */
    static class LrcItem {
        String text;
        long time;

        LrcItem(String text, long time) {
            this.text = text;
            this.time = time;
        }
    }
}
