package com.music;

import static com.music.SettingsJobsTest.choose;
import static com.music.SettingsJobsTest.config;
import static com.music.SettingsJobsTest.later;
import static com.music.SettingsJobsTest.launch;
import static com.music.SettingsJobsTest.overlay;
import static com.music.SettingsJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.music.Service.LrcFloatingService;
import com.music.Service.MusicService;
import com.music.Service.TopLrcService;
import com.music.Tool.CacheData;
import com.music.Tool.LrcGet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/** Floating lyrics (LrcFloatingService) and the lyrics capsule (TopLrcService). */
@RunWith(RobolectricTestRunner.class)
public class LyricsOverlayJobsTest {
    static final String A = "308768246";
    static final String QUEUE = "[" + song(A, "夏夜晚风", "林间小溪") + "," + song("900001", "失效的歌", "佚名") + ","
            + song("900002", "下架的歌", "佚名") + "]";

    static String song(String rid, String name, String artist) {
        return "{\"rid\":\"" + rid + "\",\"name\":\"" + name + "\",\"artist\":\"" + artist
                + "\",\"pic\":\"https://img1.kwcdn.kuwo.cn/star/albumcover/" + rid + ".png\",\"lrc\":\"\",\"url\":\"\",\"from\":\"kw\"}";
    }

    /**
     * What a song list screen leaves behind when the user picks a song: the queue (the song, then two that its
     * source no longer has) with MusicService told to reload it, the song as now playing at 0 ms, its lyrics fetched.
     */
    static void pickSong() {
        Application app = RuntimeEnvironment.getApplication();
        CacheData c = new CacheData();
        c.save(song(A, "夏夜晚风", "林间小溪"), app, "nowPlaying.json");
        c.save(QUEUE, app, "Collection.json");
        c.save("0", app, "playbackProgress.json");
        app.sendBroadcast(new Intent("RELOAD_PLAYLIST").setPackage(app.getPackageName()));
        new LrcGet().kuwo(app);
        assertTrue(Host.until(() -> c.load(app, "songLyric.json").contains("蝉声落在你的肩上"), 15000));
    }

    /** Gives MusicService this queue, as a song list screen does. */
    static void queue(String songs) {
        Application app = RuntimeEnvironment.getApplication();
        new CacheData().save(songs, app, "Collection.json");
        app.sendBroadcast(new Intent("RELOAD_PLAYLIST").setPackage(app.getPackageName()));
        later(500);
    }

    static String playing() {
        return playing("rid");
    }

    static String playing(String key) {
        try {
            return new JSONObject(new CacheData().load(RuntimeEnvironment.getApplication(), "nowPlaying.json")).getString(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String lines(View w) {
        return text(w.findViewById(R.id.floating_lrc_text0)) + "|" + text(w.findViewById(R.id.floating_lrc_text1)) + "|"
                + text(w.findViewById(R.id.floating_lrc_text2));
    }

    static int icon(View w, int id) {
        return shadowOf(((ImageView) w.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static List<String> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) out.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        return out;
    }

    @Test
    public void floatingLyricsShowTheLineAndDriveThePlayer() {
        Host.wipe();
        Host.boot();
        config("LrcX", "on");
        ShadowSettings.setCanDrawOverlays(true);
        pickSong();
        launch();   // Home's resume starts the floating lyrics; Home also loads the song without playing it
        MusicService music = Host.service(MusicService.class);
        assertTrue(Host.until(() -> overlay(R.id.lyrics_container) != null && music.getDuration() > 0, 30000));
        View w = overlay(R.id.lyrics_container);
        assertEquals("正在显示悬浮歌词", shadowOf(Host.service(LrcFloatingService.class)).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the window follows the player's position (as the player screen's seek bar moves it)
        music.getPlayerHelper().seekTo(3500);
        assertTrue(Host.until(() -> lines(w).equals("夏夜的风吹过窗台|蝉声落在你的肩上|我们数着远处的灯"), 5000));
        music.getPlayerHelper().seekTo(9500);
        assertTrue(Host.until(() -> lines(w).equals("我们数着远处的灯|把今晚唱成一首歌|阿木：致谢各位对软件的支持"), 5000));

        // a tap shows the controls; next and previous go to MusicService
        assertEquals(View.GONE, w.findViewById(R.id.controls_container).getVisibility());
        w.performClick();
        assertEquals(View.VISIBLE, w.findViewById(R.id.controls_container).getVisibility());
        w.findViewById(R.id.right).performClick();
        assertTrue(Host.until(() -> playing().equals("900001"), 5000));
        later(1100);
        w.findViewById(R.id.left).performClick();
        assertTrue(Host.until(() -> playing().equals(A), 5000));
        later(1500);

        // play/pause turns the player and its icon over, and back; on a song played to its end with nothing queued,
        // so no end or advance changes the state between the presses
        queue("[]");
        new CacheData().save(song(A, "夏夜晚风", "林间小溪"), RuntimeEnvironment.getApplication(), "nowPlaying.json");
        PlaybackJobsTest.playedThrough(music);
        boolean was = music.isPlaying();
        w.findViewById(R.id.play).performClick();
        assertTrue(Host.until(() -> music.isPlaying() != was && icon(w, R.id.play) == (was ? R.drawable.xfplay : R.drawable.xfpause), 5000));
        w.findViewById(R.id.play).performClick();
        assertTrue(Host.until(() -> music.isPlaying() == was && icon(w, R.id.play) == (was ? R.drawable.xfpause : R.drawable.xfplay), 5000));

        w.findViewById(R.id.close).performClick();
        assertNull(overlay(R.id.lyrics_container));
        assertTrue(shadowOf(Host.service(LrcFloatingService.class)).isStoppedBySelf());
    }

    @Test
    public void overlaysWaitForThePermissionThenStartOnResume() {
        Host.wipe();
        Host.boot();
        config("LrcX", "on", "Capsule", "on");
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        later(1500);
        int asked = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View title = d.findViewById(androidx.appcompat.R.id.alertTitle);
            if (title != null && text(title).equals("悬浮窗权限申请") && d.isShowing()) asked++;
        }
        assertEquals(2, asked);
        assertNull(overlay(R.id.lyrics_container));
        assertNull(overlay(R.id.island_root));

        // started anyway (the permission taken back meanwhile), each one stops without a window
        Application ctx = RuntimeEnvironment.getApplication();
        ctx.startForegroundService(new Intent(ctx, LrcFloatingService.class));
        ctx.startForegroundService(new Intent(ctx, TopLrcService.class));
        later(300);
        assertTrue(shadowOf(Host.service(LrcFloatingService.class)).isStoppedBySelf());
        assertTrue(shadowOf(Host.service(TopLrcService.class)).isStoppedBySelf());
        assertNull(overlay(R.id.lyrics_container));
        assertNull(overlay(R.id.island_root));

        // the user grants it in the system settings and comes back: Home's resume starts both
        ShadowSettings.setCanDrawOverlays(true);
        app.pause().resume();
        assertTrue(Host.until(() -> overlay(R.id.lyrics_container) != null && overlay(R.id.island_root) != null, 10000));
    }

    static void touch(View v, int action, long down, long at) {
        MotionEvent e = MotionEvent.obtain(down, at, action, 10, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, t);
        touch(v, MotionEvent.ACTION_UP, t, t + 50);
        later(1000);
    }

    @Test
    public void capsuleFromSettingsShowsSongAndLineAndFollowsPlayback() {
        Host.wipe();
        Host.boot();
        config();
        ShadowSettings.setCanDrawOverlays(true);
        pickSong();
        MainActivity a = launch();
        MusicService music = Host.service(MusicService.class);
        // played to its end with nothing queued, the song stays the playing one: no end or advance undoes a press below
        queue("[]");
        PlaybackJobsTest.playedThrough(music);
        View set = SettingsJobsTest.settingsTab(a);
        set.findViewById(R.id.set7).performClick();
        choose(0);
        assertTrue(Host.until(() -> overlay(R.id.island_root) != null, 30000));
        View w = overlay(R.id.island_root);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) w.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, at.gravity);
        assertTrue(Host.until(() -> text(w.findViewById(R.id.song_name)).equals("夏夜晚风"), 5000));
        assertEquals("林间小溪", text(w.findViewById(R.id.artist_name)));

        // play state: opened while a song plays, the dot shows it; then it follows PLAYBACK_STATE_CHANGED as
        // MusicService sends it, with its "isPlaying" extra
        View dot = w.findViewById(R.id.visualizer_dot);
        assertTrue(Host.until(dot::isActivated, 5000));
        // the media notification and the capsule's are both kept
        assertTrue(Host.until(() -> notifications().contains("灵动胶囊") && notifications().size() == 2, 5000));
        music.togglePlayback();
        assertTrue(Host.until(() -> !dot.isActivated(), 5000));
        music.getPlayerHelper().seekTo(3500);
        assertTrue(Host.until(() -> text(w.findViewById(R.id.top_lrc_text_capsule)).equals("蝉声落在你的肩上"), 5000));
        music.togglePlayback();
        assertTrue(Host.until(dot::isActivated, 5000));

        // a song change shows the new song
        queue(QUEUE);
        later(1100);
        music.playNext();
        assertTrue(Host.until(() -> !playing().equals(A) && text(w.findViewById(R.id.song_name)).equals(playing("name")), 5000));

        // tap: expanded card; tap again: compact; long press: lyric line only; double tap: the player screen
        View capsule = w.findViewById(R.id.capsule_container);
        tap(capsule);
        assertEquals(View.VISIBLE, w.findViewById(R.id.content_expanded).getVisibility());
        assertEquals(View.INVISIBLE, w.findViewById(R.id.content_compact).getVisibility());
        tap(capsule);
        assertEquals(View.VISIBLE, w.findViewById(R.id.content_compact).getVisibility());
        assertEquals(View.INVISIBLE, w.findViewById(R.id.content_expanded).getVisibility());
        long t = SystemClock.uptimeMillis();
        touch(capsule, MotionEvent.ACTION_DOWN, t, t);
        later(800);
        touch(capsule, MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis());
        later(500);
        assertEquals(View.VISIBLE, w.findViewById(R.id.content_lyric_only).getVisibility());
        tap(capsule);
        assertEquals(View.INVISIBLE, w.findViewById(R.id.content_lyric_only).getVisibility());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        t = SystemClock.uptimeMillis();
        touch(capsule, MotionEvent.ACTION_DOWN, t, t);
        touch(capsule, MotionEvent.ACTION_UP, t, t + 30);
        touch(capsule, MotionEvent.ACTION_DOWN, t + 100, t + 100);
        touch(capsule, MotionEvent.ACTION_UP, t + 100, t + 130);
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SongPlay.class.getName(), player.getComponent().getClassName());

        // closing it from the settings tab removes it and leaves the media notification
        set.findViewById(R.id.set7).performClick();
        choose(1);
        assertTrue(Host.until(() -> overlay(R.id.island_root) == null, 5000));
        assertFalse(notifications().contains("灵动胶囊"));
        assertEquals(1, notifications().size());
    }
}
