/*
 * Exercises MusicService playback under Robolectric, driving it the way the app does: action
 * broadcasts, notification actions, media button intents and audio focus callbacks. start writes
 * Config.json, the queue (Collection.json) and the current song (nowPlaying.json), then triggers a
 * reload and waits for PLAYLIST_UPDATED. The timing helpers differ in whose clock moves. settle
 * keeps the app's clock still while worker threads run, slowly advances it 1 ms per step, and
 * later waits for app time to pass. Two checks walk the main looper's message queue by reflection
 * to count pending tasks.
 */
package com.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.music.Service.MusicService;
import com.music.Tool.CacheData;
import com.music.Tool.ExoPlayerHelper;
import com.music.Tool.ExternalCacheData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Playback in MusicService: play, skip and play modes, queue reload, progress, notification, media buttons, focus. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    /**
     * MusicUrlTest swaps the api3 value by text replacement, so the exact "api3":"cy" text must
     * stay in this string.
     */
    static final String CONFIG = "{\"api\":\"ikun\",\"quality\":\"320k\",\"qualitys\":\"320k\",\"slide\":\"on\",\"api1\":\"lc\","
            + "\"api2\":\"ikun\",\"api3\":\"cy\",\"Mistouch\":\"on\",\"LrcX\":\"off\",\"Capsule\":\"off\"}";
    /**
     * A and B come from kw and C from wy. Each has an empty url, so its link has to be fetched.
     */
    static final String A = song("308768246", "夏夜晚风", "林间小溪", "kw", ""), B = song("228908", "海边的信", "蓝鲸乐队", "kw", ""),
            C = song("30352891", "夏夜晚风 (Live)", "林间小溪", "wy", ""), QUEUE = "[" + A + "," + B + "," + C + "]";

    /**
     * The rid is written first, so its value starts at index 8, right after {"rid":". songChanges
     * depends on this.
     */
    static String song(String rid, String name, String artist, String from, String url) {
        return "{\"rid\":\"" + rid + "\",\"name\":\"" + name + "\",\"artist\":\"" + artist + "\",\"pic\":\"http://img1.kwcdn.kuwo.cn/star/albumcover/120/"
                + rid + ".png\",\"lrc\":\"\",\"url\":\"" + url + "\",\"from\":\"" + from + "\"}";
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }
    static String load(String f) { return new CacheData().load(app(), f); }
    static void save(String f, String s) { new CacheData().save(s, app(), f); }
    static void send(String action) { send(new Intent(action)); }
    static void send(Intent i) { app().sendBroadcast(i.setPackage(app().getPackageName())); }
    /**
     * The rid is matched with its quotes, so a rid that merely appears inside a longer value does
     * not match.
     */
    static boolean now(String rid) { return load("nowPlaying.json").contains("\"" + rid + "\""); }

    /** A phone where Config.json is set, the queue holds {@code queue} and {@code playing} is the current song. */
    static MusicService start(String queue, String playing) {
        // Fresh storage and a booted app, then the files the service reads on reload.
        Host.wipe();
        Host.boot();
        new ExternalCacheData().save(CONFIG, "Config", "Config.json");
        save("Collection.json", queue);
        save("nowPlaying.json", playing);
        boolean[] loaded = new boolean[1];
        // The receiver is registered before the reload is sent, so the PLAYLIST_UPDATED answer
        // cannot be missed.
        app().registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { loaded[0] = true; }
        }, new IntentFilter("PLAYLIST_UPDATED"));
        send("RELOAD_PLAYLIST");
        send("SONG_INFO_UPDATED");
        assertTrue(Host.until(() -> loaded[0], 10000));
        return Host.service(MusicService.class);
    }

    /** Lets worker threads (network, files) run while the app's clock stands still, so nothing the app times fires. */
    static boolean settle(BooleanSupplier done, int millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Host.until is given an already-true condition and no time, so it returns at once
            // after one call's work.
            Host.until(() -> true, 0);
            // idle() runs only the main-looper messages already due; delayed ones wait because the
            // clock is not advanced.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            // The deadline is checked after the condition, so a condition met on the last pass
            // still counts.
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }

    /** Runs the app with its clock at a tenth of this machine's or less, so a song plays out well within a second of it. */
    static boolean slowly(BooleanSupplier done, int millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // Each pass sleeps 10 ms of real time and advances the app's clock by 1 ms, which is
            // where the tenth comes from.
            Host.until(() -> true, 0);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        return true;
    }

    /** Runs the app until its clock has moved on by {@code millis} (Host.pass counts the time of this machine). */
    static void later(int millis) {
        // SystemClock.uptimeMillis is the app's clock here, so this waits on app time, giving up
        // after 60 s of real time.
        long at = SystemClock.uptimeMillis() + millis;
        assertTrue(Host.until(() -> SystemClock.uptimeMillis() >= at, 60000));
    }

    /** The rid of nowPlaying.json each time the service announces a new song. */
    static List<String> songChanges() {
        List<String> seen = new ArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                String now = load("nowPlaying.json");
                // Takes the text from index 8 up to the next quote, which is the rid as long as
                // nowPlaying.json begins with the rid field.
                seen.add(now.substring(8, now.indexOf('"', 8)));
            }
        }, new IntentFilter("SONG_INFO_UPDATED"));
        return seen;
    }

    static String titles(Notification n) {
        StringBuilder b = new StringBuilder();
        // Titles are joined with single spaces, for example "上一首 暂停 下一首" for previous, pause and
        // next.
        for (Notification.Action a : n.actions) b.append(b.length() == 0 ? "" : " ").append(a.title);
        return b.toString();
    }

    /**
     * Plays the current song with an empty queue until it has ended: under Robolectric a song is played as fast as it
     * is written out, and with nothing to move on to the service keeps it as the playing song, so no later end or
     * replay can undo a press. Then the queue is loaded for the skips.
     */
    static void playedThrough(MusicService s) {
        send("PLAY_NEW_SONG");
        // The song lasts 12 s; this waits until it sits at its end while still reported as
        // playing.
        assertTrue(Host.until(() -> s.isPlaying() && s.getDuration() == 12000 && s.getCurrentPosition() >= 12000, 60000));
    }

    static void reload(String queue) {
        save("Collection.json", queue);
        // Mode 1 is repeat-one, as skipsAndAutoAdvance checks. It is set before the new queue is
        // loaded, and a second of app time then lets the reload be handled.
        send(new Intent("CHANGE_PLAY_MODE").putExtra("play_mode", 1));
        send("RELOAD_PLAYLIST");
        later(1000);
    }

    @Test
    public void playNewSongPlaysItAndTheNotificationControlsIt() throws Exception {
        MusicService s = start("[]", A);
        playedThrough(s);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("夏夜晚风", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("林间小溪", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("上一首 暂停 下一首", titles(n));

        // actions[1] toggles playback, and its title flips between 暂停 and 播放 to match.
        n.actions[1].actionIntent.send();
        assertTrue(Host.until(() -> !s.isPlaying() && titles(shadowOf(s).getLastForegroundNotification()).equals("上一首 播放 下一首"), 10000));
        n.actions[1].actionIntent.send();
        assertTrue(Host.until(() -> s.isPlaying() && titles(shadowOf(s).getLastForegroundNotification()).equals("上一首 暂停 下一首"), 10000));
        reload(QUEUE);
        // Recording starts after the reload, so only the announcements caused by the skips are
        // seen.
        List<String> seen = songChanges();
        n.actions[2].actionIntent.send();
        assertTrue(Host.until(() -> seen.contains("228908")
                && "海边的信".equals(shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE)), 30000));
        // A second of app time between skips keeps the previous press from falling inside the skip
        // guard's one-second window.
        later(1000);
        n.actions[0].actionIntent.send();
        assertTrue(Host.until(() -> seen.contains("308768246"), 30000));
        // Next from A gave B first; previous then brings A back.
        assertEquals("228908", seen.get(0));
    }

    @Test
    public void skipsAndAutoAdvanceFollowThePlayModeAndTheReloadedQueue() throws Exception {
        start(QUEUE, A);
        List<String> seen = songChanges();
        send("NEXT_SONG");
        // Next from A announces B. B then plays out under the slowed clock and C follows, although
        // the end comes within a second of the skip.
        assertTrue("order: the end of a song plays the next, even within a second of a skip", slowly(() -> seen.size() >= 2, 60000));
        assertEquals("228908 30352891", seen.get(0) + " " + seen.get(1));

        send(new Intent("CHANGE_PLAY_MODE").putExtra("play_mode", 1));
        later(1000);
        seen.clear();
        send("NEXT_SONG");
        // Under repeat-one, next replays the current song, so the last two announcements name the
        // same rid.
        assertTrue(Host.until(() -> seen.size() >= 3, 30000));
        assertEquals("repeat one: the song starts again", seen.get(seen.size() - 1), seen.get(seen.size() - 2));
        // The mode is persisted as the bare text "1".
        assertEquals("1", load("play_mode.json"));

        send(new Intent("CHANGE_PLAY_MODE").putExtra("play_mode", 2));
        seen.clear();
        // No skip is sent: songs end on their own, and shuffle must pick at least two different
        // rids, all from the queue.
        assertTrue("shuffle", Host.until(() -> new HashSet<>(seen).size() >= 2, 30000));
        for (String rid : seen) assertTrue(QUEUE.contains("\"" + rid + "\""));

        send(new Intent("CHANGE_PLAY_MODE").putExtra("play_mode", 0));
        // Back to in-order mode with a one-song queue. Previous can only land on 94237 if the
        // reload replaced the old queue.
        save("Collection.json", "[" + song("94237", "Morning Light", "Echo Lane", "kw", "") + "]");
        send("RELOAD_PLAYLIST");
        later(1000);
        send("PREVIOUS_SONG");
        assertTrue("the reloaded queue", Host.until(() -> now("94237"), 20000));
    }

    @Test
    public void aSkipWhileTheLinkIsFetchedKeepsTheNewSong() throws Exception {
        File file = new File("/storage/emulated/0/MeloYou/Download/夏夜晚风_308768246.wav");
        // The queue is C, B, then A with a local file as its url. C is current, so two skips go to
        // B and then to A.
        MusicService s = start("[" + C + "," + B + "," + song("308768246", "夏夜晚风", "林间小溪", "kw", file.getPath()) + "]", C);
        file.getParentFile().mkdirs();
        // Fetches the audio into the file path that A's url names.
        try (InputStream in = new URL("http://img1.kwcdn.kuwo.cn/audio/kw/308768246.wav").openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        // loaded, not played out, so the song loaded last stays loaded
        PlayerScreensJobsTest.focusElsewhere();
        s.playNext();
        // Runs the due tasks without moving the clock, so B's link fetch starts while the skip
        // guard is still active.
        shadowOf(Looper.getMainLooper()).idle();
        // the skip guard's second passes on the app's clock while B's link is still being fetched
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The second skip lands on A, the downloaded song, while B's link may still be on its way.
        s.playNext();
        // A's file lasts 12 s, which marks it. Two more seconds then show that B's late link never
        // replaces it.
        assertTrue(Host.until(() -> now("308768246") && s.getDuration() == 12000, 30000));
        Host.pass(2000);
        assertEquals("the downloaded song, not B's late link", 12000, s.getDuration());
    }

    @Test
    public void progressIsSavedAndRestoredOnTheNextStart() throws Exception {
        MusicService s = start("[]", A);
        playedThrough(s);
        // it stays playing at its end (12 s), so the saver (every 3 s while playing, once the position is over 2 s from
        // its last save) holds a position within 2 s of the end, wherever its ticks fell while the song played out
        assertTrue("saved while playing", Host.until(() -> {
            String at = load("playbackProgress.json");
            // Five digits means 10000 to 99999 ms; together with > 10000 this requires a saved
            // position between 10 and 12 s.
            return at.matches("\\d{5}") && Integer.parseInt(at) > 10000;
        }, 30000));
        // Pause, then seek to 5 s. Stopping the service must save 5000 as its last progress.
        s.togglePlayback();
        s.getPlayerHelper().seekTo(5000);
        assertTrue(Host.until(() -> s.getCurrentPosition() == 5000, 10000));
        app().stopService(new Intent(app(), MusicService.class));
        assertTrue(Host.until(() -> load("playbackProgress.json").equals("5000"), 10000));

        MusicService next = Host.service(MusicService.class);
        // A new service instance loads the current song without playing it and must restore the
        // 5000 position.
        next.getCurrentSongPlayUrlWithoutPlay();
        assertTrue(Host.until(() -> next.getDuration() == 12000 && next.getCurrentPosition() == 5000, 30000));
        Host.pass(500);
        // Both the service and its player must stay paused after the restore.
        assertFalse(next.isPlaying() || next.getPlayerHelper().isPlaying());
    }

    @Test
    public void mediaButtonsReachTheServiceThroughMediaButtonReceiver() throws Exception {
        MusicService s = start("[]", A);
        playedThrough(s);
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(Host.until(() -> !s.isPlaying(), 10000));
        Host.pass(1100);
        // The headset hook toggles playback, so from paused it resumes.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(Host.until(() -> s.isPlaying(), 10000));
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        Host.pass(500);
        // A play key while already playing must not post a second position ticker.
        assertEquals("play while playing keeps one position ticker", 1, positionTickers(s));
        reload(QUEUE);
        List<String> seen = songChanges();
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(Host.until(() -> !seen.isEmpty(), 30000));
        assertEquals("228908", seen.get(0));
    }

    /** The service player's once-a-second position ticks waiting on the main thread. */
    static int positionTickers(MusicService s) throws Exception {
        Field ticker = ExoPlayerHelper.class.getDeclaredField("positionUpdater");
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        ticker.setAccessible(true);
        head.setAccessible(true);
        next.setAccessible(true);
        int n = 0;
        // Walks the main MessageQueue's pending list from its private head mMessages along each
        // Message.next. It counts those whose callback is the very Runnable held in
        // ExoPlayerHelper.positionUpdater.
        for (Object m = head.get(Looper.getMainLooper().getQueue()); m != null; m = next.get(m)) {
            if (((Message) m).getCallback() == ticker.get(s.getPlayerHelper())) n++;
        }
        return n;
    }

    /** As the system delivers a key: a broadcast to the manifest's MediaButtonReceiver, which starts the service. */
    static void press(int key) {
        // A key press is a down event and an up event, each sent as its own broadcast aimed
        // explicitly at MediaButtonReceiver.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app(), MediaButtonReceiver.class))
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
        }
    }

    @Test
    public void audioFocusLossPausesAndItsReturnResumes() throws Exception {
        MusicService s = start("[]", A);
        send("PLAY_NEW_SONG");
        assertTrue(Host.until(() -> s.isPlaying() && s.getDuration() == 12000, 30000));
        // Takes the listener from the service's last focus request and calls it directly, as the
        // system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // settle keeps the app's clock still, so the pause must come from the focus loss itself.
        assertTrue(settle(() -> !s.isPlaying() && !s.getPlayerHelper().isPlaying(), 10000));
        Host.pass(1500);
        assertFalse(s.isPlaying() || s.getPlayerHelper().isPlaying());
        assertEquals("上一首 播放 下一首", titles(shadowOf(s).getLastForegroundNotification()));
        // Counts zero delayed MusicService tasks, so the notification's progress refresh has
        // stopped while paused.
        assertEquals("the notification's progress refresh stops with the music", 0, pendingServiceTasks());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(Host.until(() -> s.isPlaying() && titles(shadowOf(s).getLastForegroundNotification()).equals("上一首 暂停 下一首"), 10000));
    }

    /** Lambdas of MusicService timed to run later on the main thread (the notification's progress refresh is one). */
    static int pendingServiceTasks() throws Exception {
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int n = 0;
        for (Object m = head.get(Looper.getMainLooper().getQueue()); m != null; m = next.get(m)) {
            Runnable r = ((Message) m).getCallback();
            // Only MusicService lambdas, recognised by the $$Lambda part of their class name,
            // whose due time is still ahead count as delayed tasks.
            if (r != null && r.getClass().getName().startsWith(MusicService.class.getName() + "$$Lambda")
                    && ((Message) m).getWhen() > SystemClock.uptimeMillis()) n++;
        }
        return n;
    }

    @Test
    public void aDownloadedSongPlaysFromItsFileAndAMissingFileFromItsStream() throws Exception {
        File file = new File("/storage/emulated/0/MeloYou/Download/夏夜晚风_308768246.wav");
        MusicService s = start("[]", B);
        file.getParentFile().mkdirs();
        try (InputStream in = new URL("http://img1.kwcdn.kuwo.cn/audio/kw/308768246.wav").openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        String lyric = "[{\"lineLyric\":\"本地歌词\",\"time\":\"0.50\"}]";
        // A lyric saved under DownloadLyric by the song's name must become songLyric.json, so the
        // local song takes its lyric from that file.
        new ExternalCacheData().save(lyric, "DownloadLyric", "夏夜晚风.json");
        save("nowPlaying.json", song("308768246", "夏夜晚风", "林间小溪", "kw", file.getPath()));
        send("PLAY_NEW_SONG");
        assertTrue(Host.until(() -> s.getDuration() == 12000 && load("songLyric.json").equals(lyric), 30000));

        // B's url names a file that does not exist. The stream it falls back to is told apart by
        // its 10 s length against the file's 12 s.
        String gone = song("228908", "海边的信", "蓝鲸乐队", "kw", "/storage/emulated/0/MeloYou/Download/海边的信_228908.wav");
        save("Collection.json", "[" + gone + "]");
        save("nowPlaying.json", gone);
        send("RELOAD_PLAYLIST");
        send("SONG_INFO_UPDATED");
        send("PLAY_NEW_SONG");
        assertTrue("the player's error makes the service fetch the stream", Host.until(() -> s.getDuration() == 10000, 60000));
    }

    @Test
    public void nextFetchesTheLyricsAndCommentsFromTheNewSongsSourceOnly() throws Exception {
        start("[" + B + "," + C + "]", B);
        // Marks the request log, so asked covers only the requests made after the skip.
        long before = ListJobsTest.LOG.length();
        send("NEXT_SONG");
        assertTrue(settle(() -> now("30352891") && load("songLyric.json").contains("台下的灯一盏盏亮起")
                && load("hotpl.json").contains("现场版比录音室版更有感觉"), 30000));
        // Two more seconds with the clock still give any late answer time to overwrite the lyric
        // or comments.
        settle(() -> false, 2000);
        assertTrue(load("songLyric.json").contains("台下的灯一盏盏亮起"));
        assertTrue(load("hotpl.json").contains("现场版比录音室版更有感觉"));
        String asked = ListJobsTest.asked(before);
        // Neither of the two query forms for C's rid checked here may appear among the requests
        // made after the skip.
        assertFalse(asked, asked.contains("musicId=30352891") || asked.contains("kw-api.example/?id=30352891"));
    }
}
