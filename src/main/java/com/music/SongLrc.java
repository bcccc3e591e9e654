/*
 * Shows a full-screen lyrics view for the current song, with a blurred-colour gradient backdrop
 * and cover art read from cached JSON. On creation it registers broadcast receivers, binds to
 * MusicService and parses cached lyrics on a worker thread into lrcList, which is only changed on
 * the main thread. Once the service connects, a 16 ms main-thread loop reads the playback
 * position, picks the matching line, and updates the adapter's highlight and sweep. The loop also
 * scrolls the list so the line is centred. Touching or dragging the list pauses auto-scroll until
 * 1.5 s of inactivity, and tapping a line seeks the player to that line's start.
 */
package com.music;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.music.Service.MusicService;
import com.music.Tool.CacheData;
import com.music.Tool.ExternalCacheData;
import com.music.Tool.ParticleBackgroundView;
import com.music.databinding.LayoutSongLrcBinding;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SongLrc extends AppCompatActivity {
    /**
     * View binding for the layout; every UI access in this class goes through it, so it must be
     * set before any receiver or loader callback touches views.
     */
    private LayoutSongLrcBinding binding;

    private CacheData cachedata=new CacheData();
    /**
     * Main-looper handler shared by the polling loop, the inactivity check and the seek timers, so
     * all of them run on the UI thread and can touch views and lrcList without locking.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Backing list shared with the adapter by reference; it is filled with lines that have
     * non-empty text, in JSON order, and is only cleared or refilled on the main thread.
     */
    private List<LrcItem> lrcList = new ArrayList<>();
    private LrcAdapter lrcAdapter;

    private boolean isUserScrolling = false;
    /**
     * Index into lrcList of the highlighted line, or -1 when none has been chosen yet, for example
     * right after lyrics are reloaded.
     */
    private int currentLrcPosition = -1;
    /**
     * Wall-clock millis of the last touch or user-driven scroll, read by checkUserInactiveRunnable
     * to decide whether 1.5 s of inactivity have passed.
     */
    private long lastTouchTime = 0;
    private Runnable checkUserInactiveRunnable;
    private Runnable autoScrollRunnable;
    private Runnable updateLrcRunnable;

    /**
     * Set for 300 ms after a tap-to-seek so the polling loop does not read the player position
     * while the seek settles and move the highlight back.
     */
    private boolean isSeeking = false;

    /**
     * True while a posted adapter update is pending; the polling loop skips ticks until that post
     * has run, so updates do not pile up in the queue.
     */
    private boolean isUpdatingLrc = false;

    /**
     * False until the first line is matched after lyrics load, so that first match jumps straight
     * to the line instead of animating a long scroll from the top.
     */
    private boolean isFirstPositionSet = false;

    private ParticleBackgroundView particleView;

    private ValueAnimator colorAnimator;
    /**
     * Colours for the sweeping highlight: the current line's sung part uses COLOR_HIGHLIGHT and
     * its unsung part COLOR_PASSED; other lines use COLOR_NORMAL.
     */
    private static final int COLOR_HIGHLIGHT = 0xFFFFFFFF;
    private static final int COLOR_PASSED = 0xFFC0C0C0;
    private static final int COLOR_NORMAL = 0xFFC0C0C0;

    ExternalCacheData storageData=new ExternalCacheData();

    private MusicService musicService;
    private boolean isServiceBound = false;

    /**
     * On connect, stores the service and starts the polling loop; the loop does nothing until this
     * has run, because updateLrcPosition checks musicService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();
            isServiceBound = true;
            startLrcUpdates();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays registered until unbindService, so isServiceBound stays set.
            musicService = null;
        }
    };



    /**
     * Handles the LYRIC_LOAD_COMPLETED broadcast. It resets to the empty state on the UI thread
     * and rereads songLyric.json. It also clears isFirstPositionSet so the new lyrics jump to the
     * current line. lrcAdapter is checked for null because this receiver is registered before
     * initLrcView creates it.
     */
    private BroadcastReceiver lyricLoadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lrcList.clear();
                    if (lrcAdapter != null) {
                        lrcAdapter.notifyDataSetChanged();
                    }
                    currentLrcPosition = -1;
                    isFirstPositionSet = false;
                    binding.lrcNull.setVisibility(View.VISIBLE);
                    binding.lrcList.setVisibility(View.GONE);

                    loadLrcData();
                }
            });
        }
    };

    /**
     * One lyric line: its text, its start time in milliseconds, and its index in the source JSON
     * array, which can differ from its list index when blank entries are skipped.
     */
    private static class LrcItem {
        String text;
        long time;
        int position;

        LrcItem(String text, long time, int position) {
            this.text = text;
            this.time = time;
            this.position = position;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = LayoutSongLrcBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        particleView = binding.particleView;

        // Both images start fully transparent so loadSongInfo and loadGradientBackground can fade
        // them in once their content arrives.
        binding.songBj.setAlpha(0f);
        binding.songImg.setAlpha(0f);

        loadSongInfo();

        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Lets the window draw into the system bar areas so the gradient background fills the
        // whole screen.
        attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        IntentFilter filter = new IntentFilter();
        filter.addAction("SONG_INFO_UPDATED");
        filter.addAction("LYRIC_UPDATED");

        // From API 34 a runtime-registered receiver must state whether it is exported; these
        // receivers only take broadcasts from inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(songUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(songUpdateReceiver, filter);
        }

        Intent serviceIntent = new Intent(this, MusicService.class);
        // isServiceBound only records that the bind request was accepted; musicService stays null,
        // and lyric polling stays off, until onServiceConnected runs.
        isServiceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter loadCompleteFilter = new IntentFilter("LYRIC_LOAD_COMPLETED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(lyricLoadCompleteReceiver, loadCompleteFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(lyricLoadCompleteReceiver, loadCompleteFilter);
        }
        // The list and adapter must exist before loadLrcData's worker posts its result, which
        // calls lrcAdapter.notifyDataSetChanged.
        initLrcView();
        loadLrcData();
    }


    /**
     * Starts the 16 ms polling loop (about one tick per frame at 60 Hz). Any earlier copy is
     * removed first, so a reconnect never leaves two loops running. The runnable reposts itself
     * even when it skips work, so it keeps running until onDestroy removes it.
     */
    private void startLrcUpdates() {
        handler.removeCallbacks(updateLrcRunnable);

        updateLrcRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isUserScrolling && !isSeeking && !isUpdatingLrc) {
                    updateLrcPosition();
                }
                handler.postDelayed(this, 16);
            }
        };

        handler.post(updateLrcRunnable);
    }

    /**
     * Handles SONG_INFO_UPDATED and LYRIC_UPDATED: it fades the background and cover out over 300
     * ms, then reloads song info. The reload fades them back in, so the old artwork never visibly
     * swaps for the new one.
     */
    private BroadcastReceiver songUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            binding.songBj.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(() -> loadSongInfo())
                    .start();

            binding.songImg.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .start();
        }
    };

    /**
     * Sets up the list with a centring layout manager and no item animator, so frequent
     * notifyItemChanged calls do not cross-fade rows. It also wires scroll and touch listeners
     * that pause auto-scroll while the user interacts.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initLrcView() {
        binding.lrcNull.setVisibility(View.VISIBLE);
        binding.lrcList.setVisibility(View.GONE);

        CenterLayoutManager layoutManager = new CenterLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        binding.lrcList.setLayoutManager(layoutManager);

        binding.lrcList.setItemAnimator(null);

        lrcAdapter = new LrcAdapter(lrcList);
        binding.lrcList.setAdapter(lrcAdapter);

        // A drag marks the user as scrolling and cancels pending resumes. Every scrolled frame
        // after that, including fling frames, pushes lastTouchTime forward, so auto-scroll resumes
        // only after motion has stopped for 1.5 s.
        binding.lrcList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isUserScrolling = true;
                    lastTouchTime = System.currentTimeMillis();
                    handler.removeCallbacks(checkUserInactiveRunnable);
                    handler.removeCallbacks(autoScrollRunnable);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (isUserScrolling) {
                        startUserInactiveCheck();
                    }
                }
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (isUserScrolling) {
                    lastTouchTime = System.currentTimeMillis();
                }
            }
        });

        // Returns false so the RecyclerView still gets the event and scrolls normally; this
        // listener only observes touches to pause and resume auto-scroll.
        binding.lrcList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_MOVE) {
                    isUserScrolling = true;
                    lastTouchTime = System.currentTimeMillis();
                    handler.removeCallbacks(checkUserInactiveRunnable);
                    handler.removeCallbacks(autoScrollRunnable);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    startUserInactiveCheck();
                }
                return false;
            }
        });

        // Polls every 100 ms until 1.5 s have passed since the last touch or scroll. For example,
        // a fling ending 400 ms after the finger lifts keeps deferring until 1.5 s after that last
        // scroll frame. Then it clears the flag and scrolls back to the playing line.
        checkUserInactiveRunnable = new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                if (isUserScrolling && (currentTime - lastTouchTime > 1500)) {
                    isUserScrolling = false;
                    smoothScrollToCurrentPosition();
                } else if (isUserScrolling) {
                    handler.postDelayed(this, 100);
                }
            }
        };

        // Resumes auto-scroll at once and returns the list to the playing line, without any
        // inactivity check.
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                isUserScrolling = false;
                smoothScrollToCurrentPosition();
            }
        };
    }


    /**
     * Restarts the inactivity countdown from zero; removing first keeps a single pending check
     * even if several touches end in quick succession.
     */
    private void startUserInactiveCheck() {
        handler.removeCallbacks(checkUserInactiveRunnable);
        handler.postDelayed(checkUserInactiveRunnable, 1500);
    }

    /**
     * Parses songLyric.json on a worker thread, retrying up to 3 times with 300 ms pauses. A
     * missing file, empty JSON, JSON with no non-blank lines, or a parse exception each count as
     * one failed attempt. The parsed list goes to the UI thread in one post, so lrcList is never
     * changed off the main thread while the polling loop reads it.
     */
    private void loadLrcData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int retryCount = 0;
                boolean success = false;

                while (retryCount < 3 && !success) {
                    try {
                        String lrcJson = cachedata.load(SongLrc.this, "songLyric.json");

                        if (lrcJson != null && !lrcJson.isEmpty()) {
                            JSONArray jsonArray = new JSONArray(lrcJson);

                            if (jsonArray.length() > 0) {
                                List<LrcItem> tempList = new ArrayList<>();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    // Blank lines are dropped, so list indexes can fall behind the
                                    // JSON indexes kept in LrcItem.position.
                                    String lineLyric = item.optString("lineLyric", "");

                                    if (!lineLyric.trim().isEmpty()) {
                                        // Times are in seconds as text; a missing or unparsable
                                        // value counts as 0. For example, "12.5" gives 12.5 × 1000
                                        // = 12500 ms.
                                        String timeText = item.optString("time", "0");
                                        float timeSeconds = 0f;

                                        try {
                                            timeSeconds = Float.parseFloat(timeText);
                                        } catch (NumberFormatException e) {
                                        }

                                        tempList.add(new LrcItem(lineLyric, (long)(timeSeconds * 1000), i));
                                    }
                                }

                                if (!tempList.isEmpty()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lrcList.clear();
                                            lrcList.addAll(tempList);
                                            // Cleared again here because a reload can finish after
                                            // the old lyrics had already been positioned.
                                            isFirstPositionSet = false;
                                            lrcAdapter.notifyDataSetChanged();

                                            binding.lrcNull.setVisibility(View.GONE);
                                            binding.lrcList.setVisibility(View.VISIBLE);
                                        }
                                    });

                                    success = true;
                                    break;
                                }
                            }
                        }

                        if (!success) {
                            retryCount++;
                            Thread.sleep(300);
                        }

                    } catch (Exception e) {
                        retryCount++;
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                }

                // After three failed attempts the empty placeholder is shown in place of the list.
                if (!success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            binding.lrcNull.setVisibility(View.VISIBLE);
                            binding.lrcList.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Reads the player position and hands it to scrollToCurrentTime; the value is compared with
     * LrcItem.time, which is in milliseconds.
     */
    private void updateLrcPosition() {
        if (isServiceBound && musicService != null) {
            long currentTime = musicService.getCurrentPosition();
            scrollToCurrentTime(currentTime);
        }
    }

    /**
     * Finds the line for the given time. If it changed, it posts the adapter update and scrolls: a
     * jump on first positioning, a smooth centring scroll after that, and no scroll while the user
     * is scrolling. If the same line is still playing, only the sweep progress is redrawn, once
     * per polling tick.
     */
    private void scrollToCurrentTime(long currentTime) {
        if (lrcList.isEmpty()) {
            return;
        }

        int targetPosition = findLrcPositionByTime(currentTime);

        if (targetPosition == -1) {
            return;
        }

        if (targetPosition != currentLrcPosition) {
            // Blocks further polling ticks until the posted adapter update below has run and
            // cleared this flag.
            isUpdatingLrc = true;
            int oldPosition = currentLrcPosition;
            currentLrcPosition = targetPosition;

            // oldPosition and currentTime are captured now, but currentLrcPosition is read when
            // the post runs, so it reflects any change made in between.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lrcAdapter.setCurrentPosition(currentLrcPosition, oldPosition, currentTime);
                    isUpdatingLrc = false;
                }
            });

            if (!isUserScrolling) {
                if (!isFirstPositionSet) {
                    instantScrollToCenter(targetPosition);
                    isFirstPositionSet = true;
                } else {
                    smoothScrollToPosition(targetPosition);
                }
            }
        } else {
            lrcAdapter.updateHighlightProgress(currentLrcPosition, currentTime);
        }
    }

    /**
     * Jumps without animation so the line's top edge sits at half the list's height. If the list
     * has not been laid out (height 0), the scroll waits until after layout via post, when the
     * real height is known.
     */
    private void instantScrollToCenter(final int position) {
        final CenterLayoutManager layoutManager =
                (CenterLayoutManager) binding.lrcList.getLayoutManager();
        if (layoutManager != null) {
            if (binding.lrcList.getHeight() > 0) {
                int offset = binding.lrcList.getHeight() / 2;
                layoutManager.scrollToPositionWithOffset(position, offset);
            } else {
                binding.lrcList.post(new Runnable() {
                    @Override
                    public void run() {
                        int offset = binding.lrcList.getHeight() / 2;
                        layoutManager.scrollToPositionWithOffset(position, offset);
                    }
                });
            }
        }
    }

    /**
     * Goes through CenterLayoutManager, whose scroller centres the target row instead of only
     * bringing it into view.
     */
    private void smoothScrollToPosition(int position) {
        CenterLayoutManager layoutManager =
                (CenterLayoutManager) binding.lrcList.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.smoothScrollToPosition(binding.lrcList, null, position);
        }
    }

    /**
     * Does nothing when no line is highlighted (-1) or when the index is beyond a list that has
     * since shrunk.
     */
    private void smoothScrollToCurrentPosition() {
        if (currentLrcPosition >= 0 && currentLrcPosition < lrcList.size()) {
            smoothScrollToPosition(currentLrcPosition);
        }
    }

    /**
     * Returns the last line whose start is at or before currentTime, scanning forward. With times
     * [0, 5000, 12000] and 7000 ms, it skips index 0 because the next line starts at 5000 and
     * returns 1 because 12000 is later. A time before the first line (first line at 2000, time
     * 500) returns 0. A time past every start returns the last index. An empty list returns 0. It
     * assumes times ascend; a line starting later than its successor makes it choose differently.
     */
    private int findLrcPositionByTime(long currentTime) {
        for (int i = 0; i < lrcList.size(); i++) {
            LrcItem currentItem = lrcList.get(i);
            LrcItem nextItem = (i < lrcList.size() - 1) ? lrcList.get(i + 1) : null;

            if (currentItem.time <= currentTime) {
                if (nextItem != null && nextItem.time <= currentTime) {
                    continue;
                }
                return i;
            } else {
                return (i == 0) ? 0 : i - 1;
            }
        }

        return 0;
    }

    /**
     * Seeks the player to a tapped line's start and moves the highlight and scroll there straight
     * away, without waiting for the polling loop. isSeeking pauses that loop for 300 ms so a
     * position read before the seek lands cannot pull the highlight back.
     */
    private void seekToLrcPosition(long time) {
        isSeeking = true;
        isUserScrolling = false;

        try {
            if (isServiceBound && musicService != null && musicService.getPlayerHelper() != null) {
                musicService.getPlayerHelper().seekTo(time);
            }

            int newPosition = findLrcPositionByTime(time);
            int oldPosition = currentLrcPosition;
            currentLrcPosition = newPosition;

            lrcAdapter.setCurrentPosition(currentLrcPosition, oldPosition, time);

            // A smooth scroll requested while a fling is still running would be dropped or fight
            // it, so a busy list gets a 100 ms delay first.
            if (binding.lrcList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                smoothScrollToPosition(currentLrcPosition);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        smoothScrollToPosition(currentLrcPosition);
                    }
                }, 100);
            }

            // Reschedules the inactivity check at 1 s; since isUserScrolling was just cleared, it
            // only acts if the user touches the list again before it fires.
            handler.removeCallbacks(checkUserInactiveRunnable);
            handler.postDelayed(checkUserInactiveRunnable, 1000);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isSeeking = false;
                }
            }, 300);

        } catch (Exception e) {
            e.printStackTrace();
            isSeeking = false;
        }
    }

    /**
     * Gives a short haptic tick for a lyric tap: 12 ms at amplitude 80 (out of 1–255) on API 26+,
     * or duration only on older devices, which have no amplitude control.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            int duration = 12;
            int amplitude = 80;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            } else {
                vibrator.vibrate(duration);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The particle animation runs only while the activity is in the foreground, paired with
        // stopAnimation in onPause.
        if (particleView != null) {
            particleView.startAnimation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (particleView != null) {
            particleView.stopAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The polling runnable reposts itself forever, so it must be removed here; otherwise it
        // would keep running after the activity is gone.
        handler.removeCallbacks(updateLrcRunnable);
        handler.removeCallbacks(autoScrollRunnable);
        handler.removeCallbacks(checkUserInactiveRunnable);

        // Only unbinds when the bind succeeded, and clears the flag so the unbind happens once.
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }

        unregisterReceiver(songUpdateReceiver);

        if (colorAnimator != null && colorAnimator.isRunning()) {
            colorAnimator.cancel();
        }

        // Wrapped so that a failed unregister cannot stop the particle view from being stopped
        // below.
        try {
            unregisterReceiver(lyricLoadCompleteReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (particleView != null) {
            particleView.stopAnimation();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the exit transition with a cross-fade; it must come right after finish to apply
        // to this close.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Builds a top-to-bottom gradient from a dark version of the cover's dominant colour down to
     * black, then fades the background in over 800 ms. If the URL is empty, the text "null", or
     * the image fails to load, a fixed dark-grey-to-black gradient is used. Palette runs
     * asynchronously, so the activity state is checked again in its callback.
     */
    private void loadGradientBackground(String imageUrl) {
        if (isDestroyed() || isFinishing()) {
            return;
        }

        if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null")) {
            Glide.with(SongLrc.this)
                    .asBitmap()
                    .load(imageUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource,
                                                    @Nullable Transition<? super Bitmap> transition) {
                            Palette.from(resource).generate(palette -> {
                                if (isDestroyed() || isFinishing()) {
                                    return;
                                }

                                int mainColor = 0xFF333333;

                                if (palette != null) {
                                    Palette.Swatch swatch = palette.getDominantSwatch();
                                    if (swatch != null) {
                                        mainColor = swatch.getRgb();
                                    }
                                }

                                // Caps brightness at 0.3 and saturation at 0.6 in HSV so any cover
                                // gives a dark, muted top colour that keeps white lyrics readable.
                                // For example, a pure red (s=1, v=1) becomes s=0.6, v=0.3, a deep
                                // brick red, while an already dark colour is left unchanged.
                                float[] hsv = new float[3];
                                Color.colorToHSV(mainColor, hsv);
                                hsv[2] = Math.min(hsv[2], 0.3f);
                                hsv[1] = Math.min(hsv[1], 0.6f);
                                int darkColor = Color.HSVToColor(hsv);

                                int[] colors = {darkColor, Color.BLACK};
                                GradientDrawable gradient = new GradientDrawable(
                                        GradientDrawable.Orientation.TOP_BOTTOM,
                                        colors
                                );
                                binding.songBj.setImageDrawable(gradient);

                                binding.songBj.animate()
                                        .alpha(1f)
                                        .setDuration(800)
                                        .start();
                            });
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {}

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            GradientDrawable defaultGradient = new GradientDrawable(
                                    GradientDrawable.Orientation.TOP_BOTTOM,
                                    new int[]{0xFF1a1a1a, Color.BLACK}
                            );
                            binding.songBj.setImageDrawable(defaultGradient);
                            binding.songBj.animate()
                                    .alpha(1f)
                                    .setDuration(800)
                                    .start();
                        }
                    });
        } else {
            GradientDrawable defaultGradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF1a1a1a, Color.BLACK}
            );
            binding.songBj.setImageDrawable(defaultGradient);
            binding.songBj.animate()
                    .alpha(1f)
                    .setDuration(800)
                    .start();
        }
    }

    /**
     * Reads nowPlaying.json to fill the title and artist, with fallback strings when fields are
     * missing. It then starts the background gradient and loads the cover into songImg. The cover
     * fades in whether Glide succeeds or fails, and the err2 drawable stands in on failure. If the
     * file is empty or absent, nothing is loaded and both images stay at alpha 0.
     */
    private void loadSongInfo() {
        if (isDestroyed() || isFinishing()) {
            return;
        }

        try {
            String data = cachedata.load(this, "nowPlaying.json");

            if (data != null && !data.isEmpty()) {
                JSONObject jsonObject = new JSONObject(data);

                String songName = jsonObject.optString("name", "未知歌曲");
                String artist = jsonObject.optString("artist", "未知歌手");
                String songPic = jsonObject.optString("pic", "");

                binding.songName.setText(songName);
                binding.songZuozhe.setText(artist);

                // The background is started before the cover request so both fade in together; it
                // does its own empty/"null" URL check.
                loadGradientBackground(songPic);

                if (!songPic.isEmpty() && !songPic.equals("null")) {
                    // Checked again because loadGradientBackground above may start Glide work, and
                    // Glide must not be started for a destroyed activity.
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }

                    RequestOptions options = new RequestOptions()
                            .placeholder(R.drawable.err2)
                            .error(R.drawable.err2);

                    Glide.with(this)
                            .load(songPic)
                            .apply(options)
                            .listener(new RequestListener<Drawable>() {
                                // Returning false in both callbacks lets Glide still set the error
                                // or loaded drawable on songImg; the listener only adds the
                                // fade-in.
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                            Target<Drawable> target, boolean isFirstResource) {
                                    if (!isDestroyed() && !isFinishing()) {
                                        binding.songImg.animate()
                                                .alpha(1f)
                                                .setDuration(800)
                                                .start();
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model,
                                                               Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    if (!isDestroyed() && !isFinishing()) {
                                        binding.songImg.animate()
                                                .alpha(1f)
                                                .setDuration(800)
                                                .start();
                                    }
                                    return false;
                                }
                            })
                            .into(binding.songImg);
                } else {
                    if (!isDestroyed() && !isFinishing()) {
                        // 使用默认图片
                        Glide.with(this)
                                .load(R.drawable.err2)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                                Target<Drawable> target, boolean isFirstResource) {
                                        if (!isDestroyed() && !isFinishing()) {
                                            binding.songImg.animate()
                                                    .alpha(1f)
                                                    .setDuration(800)
                                                    .start();
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model,
                                                                   Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        if (!isDestroyed() && !isFinishing()) {
                                            binding.songImg.animate()
                                                    .alpha(1f)
                                                    .setDuration(800)
                                                    .start();
                                        }
                                        return false;
                                    }
                                })
                                .into(binding.songImg);
                    }
                }
            }
        } catch (Exception e) {
            // On a parse or other error the default gradient and default cover are shown, so the
            // screen never stays blank after an exception.
            e.printStackTrace();
            loadGradientBackground("");
            if (!isDestroyed() && !isFinishing()) {
                Glide.with(this)
                        .load(R.drawable.err2)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                        Target<Drawable> target, boolean isFirstResource) {
                                if (!isDestroyed() && !isFinishing()) {
                                    binding.songImg.animate()
                                            .alpha(1f)
                                            .setDuration(800)
                                            .start();
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                                           Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (!isDestroyed() && !isFinishing()) {
                                    binding.songImg.animate()
                                            .alpha(1f)
                                            .setDuration(800)
                                            .start();
                                }
                                return false;
                            }
                        })
                        .into(binding.songImg);
            }
        }
    }

    /**
     * Draws lyric lines and tracks the highlighted index and play time used for the sweep. It
     * shares the activity's lrcList by reference, so callers must notify it after changing that
     * list. setCurrentPosition is for line changes and updateHighlightProgress for progress on the
     * same line.
     */
    private class LrcAdapter extends RecyclerView.Adapter<LrcAdapter.ViewHolder> {
        private List<LrcItem> items;
        private int currentPosition = -1;
        private int previousPosition = -1;
        private long currentPlayTime = 0;

        LrcAdapter(List<LrcItem> items) {
            this.items = items;
        }

        /**
         * Rebinds the old and new highlighted rows, then the rows from two before the lower index
         * to two after the higher one, so neighbours redraw their non-current style. For example,
         * moving from 3 to 4 rebinds 3 and 4, then 1, 2, 5 and 6. From -1 to 4 the range is
         * clamped to start at 0 and covers rows 0–6. Out-of-range positions are ignored without
         * any change.
         */
        void setCurrentPosition(int position, int oldPosition, long playTime) {
            if (position >= 0 && position < items.size()) {
                this.previousPosition = oldPosition;
                this.currentPosition = position;
                this.currentPlayTime = playTime;

                if (previousPosition != -1 && previousPosition < items.size()) {
                    notifyItemChanged(previousPosition);
                }
                if (currentPosition < items.size()) {
                    notifyItemChanged(currentPosition);
                }

                int updateStart = Math.max(0, Math.min(previousPosition, currentPosition) - 2);
                int updateEnd = Math.min(items.size(), Math.max(previousPosition, currentPosition) + 3);
                for (int i = updateStart; i < updateEnd; i++) {
                    if (i != previousPosition && i != currentPosition) {
                        notifyItemChanged(i);
                    }
                }
            }
        }

        /**
         * Removes the highlight and redraws only the row that had it.
         */
        void clearCurrentPosition() {
            if (currentPosition != -1 && currentPosition < items.size()) {
                int oldPosition = currentPosition;
                currentPosition = -1;
                notifyItemChanged(oldPosition);
            }
        }

        /**
         * Only applies to the row that is already current, so a late call for a line that has
         * since lost the highlight is ignored.
         */
        void updateHighlightProgress(int position, long playTime) {
            if (position == currentPosition && position >= 0 && position < items.size()) {
                this.currentPlayTime = playTime;
                notifyItemChanged(position);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_lrc, parent, false);
            // Clears any background and foreground from the inflated row so a tap shows no ripple
            // or fill behind the lyric.
            view.setBackground(null);
            view.setForeground(null);
            return new ViewHolder(view);
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (position < 0 || position >= items.size()) {
                return;
            }

            LrcItem item = items.get(position);
            boolean isCurrent = (position == currentPosition);
            boolean isPrevious = (position < currentPosition);

            holder.textView.setText(item.text);

            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                // Bottom margin is 4 dp converted to pixels with the screen density, for example
                // 12 px at density 3.0.
                layoutParams.bottomMargin = (int)(4 * holder.itemView.getResources().getDisplayMetrics().density);
                holder.itemView.setLayoutParams(layoutParams);
            }

            holder.textView.setPadding(0, 0, 0, 0);
            holder.textView.setGravity(Gravity.START);

            if (isCurrent) {
                holder.textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.lrc_text_size_highlight));

                // The line lasts until the next line starts. The last line has no successor, so it
                // gets 1 ms and its progress reaches 1 as soon as playback passes its start.
                long lineDuration = 1;
                if (position < items.size() - 1) {
                    LrcItem nextItem = items.get(position + 1);
                    lineDuration = nextItem.time - item.time;
                }
                long lineDurationMillis = Math.max(lineDuration, 1);

                // Fraction of the line already sung, clamped to 0..1. For example, a line starting
                // at 10000 ms, followed by one at 14000 ms, at play time 11000 ms gives 1000 /
                // 4000 = 0.25.
                long elapsedTime = currentPlayTime - item.time;
                float progress = (float) elapsedTime / lineDurationMillis;
                progress = Math.max(0, Math.min(1.0f, progress));

                if (progress < 1.0f) {
                    holder.textView.setTextColor(COLOR_HIGHLIGHT);

                    float textWidth = holder.textView.getPaint().measureText(item.text);

                    if (textWidth > 0) {
                        int[] colors = {
                                COLOR_HIGHLIGHT,
                                COLOR_HIGHLIGHT,
                                COLOR_PASSED
                        };

                        // Colour stops across the measured text width: solid highlight up to the
                        // progress fraction, then a blend to the passed colour over the next 5% of
                        // the width. At progress 0.25 the stops are 0, 0.25 and 0.30.
                        float[] positions = {
                                0f,
                                progress,
                                Math.min(progress + 0.05f, 1.0f)
                        };

                        LinearGradient gradient = new LinearGradient(
                                0, 0, textWidth, 0,
                                colors, positions,
                                Shader.TileMode.CLAMP
                        );

                        holder.textView.getPaint().setShader(gradient);
                    }
                } else {
                    // Once the line is fully sung the gradient shader is removed and the whole
                    // line is drawn in plain highlight colour.
                    holder.textView.getPaint().setShader(null);
                    holder.textView.setTextColor(COLOR_HIGHLIGHT);
                }

                holder.itemView.setAlpha(1.0f);
                holder.itemView.setScaleX(1.05f);
                holder.itemView.setScaleY(1.05f);

            } else {
                // The shader must be cleared here, because a recycled row that was the current
                // line would otherwise keep drawing its old gradient.
                holder.textView.getPaint().setShader(null);
                holder.textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.lrc_text_size_normal));

                if(isPrevious) {
                    holder.textView.setTextColor(COLOR_NORMAL);
                } else {
                    holder.textView.setTextColor(COLOR_NORMAL);
                }
                holder.itemView.setAlpha(0.7f);
                holder.itemView.setScaleX(1.0f);
                holder.itemView.setScaleY(1.0f);
            }

            // Cancels any unfinished animation from the previous bind before starting one to the
            // scale and alpha of this row's state.
            holder.itemView.animate().cancel();
            holder.itemView.animate()
                    .scaleX(isCurrent ? 1.05f : 1.0f)
                    .scaleY(isCurrent ? 1.05f : 1.0f)
                    .alpha(isCurrent ? 1.0f : 0.7f)
                    .setDuration(400)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();

            // Captures this line's start time, so a tap seeks to the line shown even if the list
            // has since scrolled.
            holder.itemView.setOnClickListener(v -> {
                vibrate();
                seekToLrcPosition(item.time);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the row's lyric TextView; gravity and padding are reset here and again on every
         * bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            ViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.lrc_text);
                textView.setGravity(Gravity.START);
                textView.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Linear layout manager whose smooth scrolls end with the target row centred in the list and
     * move more slowly than the default.
     */
    private class CenterLayoutManager extends LinearLayoutManager {
        public CenterLayoutManager(Context context) {
            super(context);
        }

        /**
         * Ignores the state argument, which callers pass as null, and starts a new centring
         * scroller for each request.
         */
        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            CenterSmoothScroller smoothScroller =
                    new CenterSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        private class CenterSmoothScroller extends LinearSmoothScroller {
            CenterSmoothScroller(Context context) {
                super(context);
            }

            // Scrolls so that the target view ends up centered in the list
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Returns the offset that moves the view's centre onto the box's centre. With a
                // box of 0–1000 and a view at 1400–1500 it returns 500 − 1450 = −950, so the view
                // moves up by 950 px. The snap preference is not used.
                return (boxStart + (boxEnd - boxStart) / 2) -
                        (viewStart + (viewEnd - viewStart) / 2);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel, scaled by screen density; at 480 dpi that is 0.375
                // ms/px, so the 950 px scroll above takes about 356 ms.
                return 180f / displayMetrics.densityDpi;
            }

            @Override
            protected int getVerticalSnapPreference() {
                // Not used for placement here, since calculateDtToFit above ignores the snap
                // preference and always centres.
                return SNAP_TO_START;
            }
        }
    }
}
