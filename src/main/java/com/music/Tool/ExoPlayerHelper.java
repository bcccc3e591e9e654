/*
 * Wraps one ExoPlayer that streams a URL and reports progress, state changes, completion and
 * errors to a single listener. Every command is posted to a main-looper Handler, so commands run
 * in the order they are queued, after the player is built by the constructor's own post. While
 * playing, a self-rescheduling runnable reports position and duration once a second. Pause, stop,
 * reaching the end and release cancel it. Getters read the player directly on the caller's thread
 * and turn missing or invalid values into 0 or STATE_IDLE.
 */
package com.music.Tool;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.concurrent.TimeUnit;

public class ExoPlayerHelper {
    /**
     * Null until the posted initialization runs and again after release, which is why every posted
     * command checks it first.
     */
    private ExoPlayer exoPlayer;
    private Context context;
    /**
     * Main-looper handler that runs all player commands, the initialization and the position
     * ticker.
     */
    private Handler mainHandler;
    private PlayerEventListener playerEventListener;
    private Runnable positionUpdater;

    
    public ExoPlayerHelper(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Initialization is itself posted, so commands posted right after construction queue
        // behind it and find the player built. Getters called before it runs see null and return
        // their defaults.
        initializePlayer();
    }
    
    private void initializePlayer() {
        mainHandler.post(() -> {
            exoPlayer = new ExoPlayer.Builder(context).build();
            
            // 初始化位置更新器
            positionUpdater = new Runnable() {
                @Override
                public void run() {
                    // Without a listener the tick reports nothing but still reschedules itself.
                    if (exoPlayer != null && playerEventListener != null) {
                        long position = getCurrentPosition();
                        long duration = getDuration();
                        playerEventListener.onPositionChanged(position, duration);
                    }
                    // Reposting itself keeps one chain of ticks 1000 ms apart until something
                    // calls removeCallbacks.
                    mainHandler.postDelayed(this, 1000); // 每秒更新一次
                }
            };
            
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (playerEventListener != null) {
                        playerEventListener.onPlaybackStateChanged(playbackState);
                    }
                    // On STATE_ENDED the listener first gets the state change, then
                    // onPlaybackCompleted, and then the ticker stops, so no position report
                    // follows completion.
                    if (playbackState == Player.STATE_ENDED) {
                        // 播放完成
                        if (playerEventListener != null) {
                            playerEventListener.onPlaybackCompleted();
                        }
                        mainHandler.removeCallbacks(positionUpdater);
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (playerEventListener != null) {
                        // Only the message text reaches the listener, and getMessage may return
                        // null.
                        playerEventListener.onPlayerError(error.getMessage());
                    }
                }
            });
        });
    }
    
    public void setDataSource(String url, String songId) {
        mainHandler.post(() -> {
            try {
                if (exoPlayer != null) {
                    // The previous item is stopped and cleared before the new one is set. prepare
                    // starts loading and seekTo(0) starts from the beginning. Playback waits until
                    // play() is called.
                    exoPlayer.stop();
                    exoPlayer.clearMediaItems();
                    
                    // 创建媒体项
                    MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
                    
                    exoPlayer.setMediaItem(mediaItem);
                    exoPlayer.prepare();
                    exoPlayer.seekTo(0);
                }
            } catch (Exception e) {
                // A failure while parsing the URL or preparing is reported through onPlayerError
                // with a prefixed message instead of being thrown to the caller.
                e.printStackTrace();
                if (playerEventListener != null) {
                    playerEventListener.onPlayerError("Failed to set data source: " + e.getMessage());
                }
            }
        });
    }
    
    public void setDataSource(String url) {
        // Delegates with a null songId.
        setDataSource(url, null);
    }
    
    public void play() {
        mainHandler.post(() -> {
            if (exoPlayer != null) {
                try {
                    // setPlayWhenReady(true) means a player that is still preparing starts as soon
                    // as it is ready.
                    exoPlayer.setPlayWhenReady(true);
                    exoPlayer.play();
                    // Starts the position ticks immediately instead of after the first second;
                    // a ticker already running is dropped first, so only one ever runs.
                    mainHandler.removeCallbacks(positionUpdater);
                    mainHandler.postDelayed(positionUpdater, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    public void pause() {
        mainHandler.post(() -> {
            if (exoPlayer != null) {
                try {
                    exoPlayer.setPlayWhenReady(false);
                    exoPlayer.pause();
                    // Stopping the ticker on pause leaves the last reported position in place.
                    mainHandler.removeCallbacks(positionUpdater);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    public void stop() {
        mainHandler.post(() -> {
            if (exoPlayer != null) {
                // The player instance is kept, so a later setDataSource can prepare new media on
                // it.
                exoPlayer.stop();
                mainHandler.removeCallbacks(positionUpdater);
            }
        });
    }
    
    public void seekTo(long position) {
        mainHandler.post(() -> {
            if (exoPlayer != null) {
                exoPlayer.seekTo(position);
            }
        });
    }
    
    public void setVolume(float volume) {
        mainHandler.post(() -> {
            if (exoPlayer != null) {
                exoPlayer.setVolume(volume);
            }
        });
    }
    
    public long getDuration() {
        if (exoPlayer != null) {
            try {
                long duration = exoPlayer.getDuration();
                // An unknown duration comes back from ExoPlayer as a negative marker, and that,
                // zero and Long.MAX_VALUE all map to 0; 215000 stays 215000.
                return duration > 0 && duration != Long.MAX_VALUE ? duration : 0;
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }
    
    public long getCurrentPosition() {
        if (exoPlayer != null) {
            try {
                long position = exoPlayer.getCurrentPosition();
                // A negative position is reported as 0.
                return position >= 0 ? position : 0;
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }
    
    public long getBufferedPosition() {
        if (exoPlayer != null) {
            try {
                // The buffered position is returned without filtering, unlike duration and
                // position.
                return exoPlayer.getBufferedPosition();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }
    
    public boolean isLoading() {
        // Not posted: this reads the player on the calling thread.
        return exoPlayer != null && exoPlayer.isLoading();
    }
    
    public boolean isPlaying() {
        return exoPlayer != null && exoPlayer.isPlaying();
    }
    
    public int getPlaybackState() {
        return exoPlayer != null ? exoPlayer.getPlaybackState() : Player.STATE_IDLE;
    }
    
    public void setPlayerEventListener(PlayerEventListener listener) {
        // Stored directly rather than posted; the player listener and the ticker read it when they
        // run on the main thread.
        this.playerEventListener = listener;
    }
    
    public void release() {
        mainHandler.post(() -> {
            if (exoPlayer != null) {
                exoPlayer.release();
                // Nulling the field turns every later posted command into a no-op. Nothing builds
                // the player again, so the helper cannot be used after release.
                exoPlayer = null;
                mainHandler.removeCallbacks(positionUpdater);
            }
        });
    }
    
    /**
     * 格式化时长为 mm:ss 格式
     */
    public static String formatDuration(long milliseconds) {
        // Seconds are what remain after whole minutes: 125000 ms gives 2 minutes and 125 - 120 = 5
        // seconds, so "02:05". Minutes are not wrapped into hours, so 3700000 ms gives "61:40".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - 
                      TimeUnit.MINUTES.toSeconds(minutes);
        return String.format("%02d:%02d", minutes, seconds);
    }
    
    /**
     * The player callbacks and the ticker call these methods on the main thread.
     */
    public interface PlayerEventListener {
        void onPositionChanged(long position, long duration);
        void onPlaybackStateChanged(int playbackState);
        void onPlayerError(String error);
        void onPlaybackCompleted();
    }
}
