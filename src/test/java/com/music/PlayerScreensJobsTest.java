/*
 * Drives the app's player, lyrics, queue and comments screens under Robolectric against a
 * MusicService brought up by PlaybackJobsTest's start helper. Each test then checks views, toasts,
 * started activities and the JSON files the app writes. Small helpers read a TextView, a
 * RecyclerView row, an ImageView's source drawable resource, the next started activity, and the
 * latest toast or dialog. Others steer audio focus, advance both clocks, and synthesize taps and
 * swipes. Each test builds its activities only after start, so they read the seeded state, and
 * then polls with Host.until, because loading, playback and UI updates finish asynchronously.
 */
package com.music;

import static com.music.PlaybackJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.music.Service.MusicService;
import com.music.Tool.ExternalCacheData;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The player screen (SongPlay), lyrics (SongLrc), the queue (PlayList) and comments (hot_pl). */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensJobsTest {
    /**
     * A song record whose from field is tx, built with PlaybackJobsTest.song; the comments test
     * uses it as a source the comments button turns away.
     */
    static final String TX = song("002E3MtF0IAMMY", "City Lights", "Echo Lane", "tx", "");

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static String row(RecyclerView list, int i, int id) { return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString(); }
    /**
     * Resolves the resource id the ImageView's current drawable was created from, via
     * Robolectric's shadow, so icon states can be compared with R.drawable constants.
     */
    static int icon(Activity a, int id) { return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId(); }
    /**
     * Takes the next recorded started intent off the queue, so a second call sees the following
     * one; if nothing was started, getNextStartedActivity returns null and the call throws.
     */
    static String opened(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }
    static String toast() { return ShadowToast.getTextOfLatestToast(); }
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * Asks the adapter for the item's view and clicks it with position and id both set to item,
     * which runs the dialog's item listener as a tap would.
     */
    static void choose(int item) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    /** Another app holds the audio focus: songs load but do not play (here a song plays out at once, and moves on). */
    static void focusElsewhere() {
        shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    }

    static void focusBack() {
        shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /** Over a second on both clocks: the buttons' throttle counts the machine's time, the service's skip guard the app's. */
    static void gap() {
        // The wall-clock target is fixed before later(1100), so time spent inside later counts
        // toward it; Host.until then waits up to 60 s of real time for it to pass.
        long wall = System.currentTimeMillis() + 1100;
        later(1100);
        assertTrue(Host.until(() -> System.currentTimeMillis() >= wall, 60000));
    }

    static void touch(View v, long down, int ms, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + ms, action, x, y, 0));
    }

    static void swipe(Activity a, float dx) {
        View over = a.findViewById(R.id.song_name);
        int[] at = new int[2];
        over.getLocationInWindow(at);
        // Starts half the distance away from the title's centre, so for dx = -250 the stroke runs
        // from centre+125 to centre-125, symmetric over the song name.
        float x = at[0] + over.getWidth() / 2f - dx / 2, y = at[1] + over.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Only a down and an up 100 ms apart, with no move events, reach the activity as one short
        // horizontal stroke.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void playerScreenShowsTheSongAndItsProgressAndControlsPlayback() throws Exception {
        // The queue is empty and A is the song; PLAY_NEW_SONG must bring the service to playing
        // its 12 000 ms track before the screen is built.
        MusicService s = start("[]", A);
        send("PLAY_NEW_SONG");
        assertTrue(Host.until(() -> s.isPlaying() && s.getDuration() == 12000, 60000));
        SongPlay a = Robolectric.buildActivity(SongPlay.class).setup().get();
        SeekBar bar = a.findViewById(R.id.seek_bar);
        // The screen counts as ready when the total time reads 00:12, the seek bar's max equals
        // the 12 000 ms duration and the cover has been replaced by a decoded bitmap.
        assertTrue(Host.until(() -> text(a, R.id.zong_time).equals("00:12") && bar.getMax() == 12000
                && ((ImageView) a.findViewById(R.id.song_img)).getDrawable() instanceof BitmapDrawable, 40000));
        assertEquals("夏夜晚风", text(a, R.id.song_name));
        assertEquals("林间小溪", text(a, R.id.song_zuozhe));
        assertTrue("the cover turns", Host.until(() -> a.findViewById(R.id.song_img).getRotation() != 0f, 10000));

        a.findViewById(R.id.play_kz).performClick();
        assertTrue(Host.until(() -> !s.isPlaying() && icon(a, R.id.play) == R.drawable.xfplay, 10000));
        // Imitates a user drag: start tracking, set progress to 5000, stop tracking; the service
        // must land on 5000 ms and the elapsed label must read 00:05.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        bar.setProgress(5000);
        seek.onStopTrackingTouch(bar);
        assertTrue(Host.until(() -> s.getCurrentPosition() == 5000 && text(a, R.id.new_time).equals("00:05"), 40000));

        a.findViewById(R.id.play_kz).performClick();
        assertTrue(Host.until(() -> s.isPlaying() && icon(a, R.id.play) == R.drawable.xfpause, 10000));

        // A tap on the cover opens SongLrc and the list button opens PlayList; opened takes each
        // started intent off the queue in turn.
        a.findViewById(R.id.song_img).performClick();
        assertEquals(SongLrc.class.getName(), opened(a));
        a.findViewById(R.id.list).performClick();
        assertEquals(PlayList.class.getName(), opened(a));
    }

    /**
     * Waits until the title and PlaybackJobsTest.now agree on the song, then calls gap so the next
     * press or swipe is not swallowed by either throttle.
     */
    static void shows(SongPlay a, String name, String rid) {
        assertTrue(Host.until(() -> text(a, R.id.song_name).equals(name) && now(rid), 40000));
        gap();
    }

    @Test
    public void previousAndNextByButtonAndBySwipeWhenSlideIsOn() throws Exception {
        start(QUEUE, A);
        focusElsewhere();
        SongPlay a = Robolectric.buildActivity(SongPlay.class).setup().get();
        a.findViewById(R.id.right).performClick();
        shows(a, "海边的信", "228908");
        a.findViewById(R.id.left).performClick();
        shows(a, "夏夜晚风", "308768246");
        // With slide on, a 250 px leftward swipe over the title acts as next and lands on the same
        // song the right button reached.
        swipe(a, -250);
        shows(a, "海边的信", "228908");

        // Turns only the slide flag in Config.json off; the new SongPlay is built afterwards so it
        // reads the changed setting.
        new ExternalCacheData().save(CONFIG.replace("\"slide\":\"on\"", "\"slide\":\"off\""), "Config", "Config.json");
        SongPlay off = Robolectric.buildActivity(SongPlay.class).setup().get();
        swipe(off, -250);
        // After 1.5 s of app time the song must still be 228908: with slide off the swipe changes
        // nothing.
        later(1500);
        assertTrue(now("228908"));
    }

    @Test
    public void playModeFavouriteAndAddingToAPlaylist() throws Exception {
        MusicService s = start("[]", A);
        SongPlay a = Robolectric.buildActivity(SongPlay.class).setup().get();
        a.findViewById(R.id.bfsz).performClick();
        // The mode dialog's item at index 1 must give service mode 1, the bfsz2 icon and
        // PLAY_MODE_LOOP_ONE in Playback_Mode.json.
        choose(1);
        assertTrue(Host.until(() -> s.getPlayMode() == 1 && icon(a, R.id.bfsz) == R.drawable.bfsz2, 10000));
        assertEquals("PLAY_MODE_LOOP_ONE", load("Playback_Mode.json"));

        ExternalCacheData ext = new ExternalCacheData();
        // The favourite button toggles: the first press writes the current rid into 我的收藏.json and
        // shows qsc, and the second removes it, leaving an empty array and the tsc icon.
        a.findViewById(R.id.shoucang).performClick();
        assertTrue(ext.load("SongList", "我的收藏.json").contains("\"308768246\""));
        assertEquals("已添加到收藏", toast());
        assertEquals(R.drawable.qsc, icon(a, R.id.shoucang));
        a.findViewById(R.id.shoucang).performClick();
        assertEquals("[]", ext.load("SongList", "我的收藏.json"));
        assertEquals(R.drawable.tsc, icon(a, R.id.shoucang));

        // The favourites file already exists here, yet the button reports no playlist, so it does
        // not count; once 跑步.json is saved it is offered at index 0, a repeat add is refused, and
        // the file keeps a single entry.
        a.findViewById(R.id.tiangd).performClick();
        assertEquals("暂无可用歌单，请先创建歌单", toast());
        ext.save("[]", "SongList", "跑步.json");
        a.findViewById(R.id.tiangd).performClick();
        choose(0);
        assertEquals("已添加到歌单: 跑步", toast());
        a.findViewById(R.id.tiangd).performClick();
        choose(0);
        assertEquals("歌曲已在歌单中", toast());
        JSONArray list = new JSONArray(ext.load("SongList", "跑步.json"));
        assertEquals(1, list.length());
        assertEquals("308768246", list.getJSONObject(0).getString("rid"));
    }

    @Test
    public void sleepTimerIsSetCancelledAndPausesWhenDue() throws Exception {
        MusicService s = start("[]", A);
        send("PLAY_NEW_SONG");
        assertTrue(Host.until(() -> s.isPlaying(), 60000));
        SongPlay a = Robolectric.buildActivity(SongPlay.class).setup().get();
        // 30 minutes arms the service timer; 0 minutes cancels it and leaves shutdown_timer.json
        // empty.
        setTimer(a, 30);
        assertEquals("30分钟后关闭", toast());
        assertTrue(Host.until(() -> s.isTimerActive() && icon(a, R.id.dimgshi) == R.drawable.dingshi2, 10000));
        setTimer(a, 0);
        assertEquals("定时器已取消", toast());
        assertTrue(Host.until(() -> !s.isTimerActive() && icon(a, R.id.dimgshi) == R.drawable.dingshi1, 10000));
        assertEquals("", load("shutdown_timer.json"));

        // A one-minute timer, with the main looper idled 61 s past it, must pause playback and put
        // the timer icon back to dingshi1.
        setTimer(a, 1);
        assertTrue(s.isTimerActive() && s.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(Host.until(() -> !s.isPlaying() && icon(a, R.id.dimgshi) == R.drawable.dingshi1, 10000));
    }

    /**
     * Idles the main looper after the click so the picker fragment is committed and can be found
     * by tag, and again after OK so the listener's work and its toast are done before the caller
     * checks.
     */
    static void setTimer(SongPlay a, int minutes) {
        a.findViewById(R.id.dimgshi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialTimePicker picker = (MaterialTimePicker) a.getSupportFragmentManager().findFragmentByTag("time_picker");
        picker.setHour(0);
        picker.setMinute(minutes);
        picker.requireDialog().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commentsOfKuwoAndNetEaseSongsAreFetchedAndListedOtherSourcesGetTheMessage() throws Exception {
        start("[]", A);
        SongPlay a = Robolectric.buildActivity(SongPlay.class).setup().get();
        // The first press only starts a fetch, shows the loading toast and caches the result in
        // hotpl.json; the second press, with data cached, opens hot_pl.
        a.findViewById(R.id.rmpl).performClick();
        assertEquals("数据加载中...", toast());
        assertTrue(Host.until(() -> load("hotpl.json").contains("听风的人"), 40000));
        a.findViewById(R.id.rmpl).performClick();
        assertEquals(hot_pl.class.getName(), opened(a));
        // hot_pl is built by hand because Robolectric only records the started intent; it must
        // list the three cached comments and hide the empty view.
        hot_pl comments = Robolectric.buildActivity(hot_pl.class).setup().get();
        RecyclerView list = comments.findViewById(R.id.pl_list);
        assertTrue(Host.until(() -> list.getChildCount() == 3, 10000));
        assertEquals("听风的人", row(list, 0, R.id.name));
        assertEquals("每年夏天都会循环这首", row(list, 0, R.id.content));
        assertEquals(View.GONE, comments.findViewById(R.id.list_null).getVisibility());

        // Pointing nowPlaying.json at C and clearing hotpl.json makes the next press fetch C's
        // comments; TX's source then gets a toast and no activity.
        save("nowPlaying.json", C);
        save("hotpl.json", "");
        a.findViewById(R.id.rmpl).performClick();
        assertTrue(Host.until(() -> load("hotpl.json").contains("现场版比录音室版更有感觉"), 40000));
        save("nowPlaying.json", TX);
        a.findViewById(R.id.rmpl).performClick();
        assertEquals("暂时只有网易云和酷我评论", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void lyricsShowLineByLineFollowPlaybackAndATapSeeks() throws Exception {
        MusicService s = start("[" + A + "," + TX + "]", A);
        focusElsewhere();
        // Not made visible: its 16 ms refresh restarts a 400 ms row animation each time and under Robolectric each
        // frame moves the clock on, so the main looper would never come to rest. lit() lays the list out instead.
        SongLrc a = Robolectric.buildActivity(SongLrc.class).create().start().resume().get();
        RecyclerView lines = a.findViewById(R.id.lrc_list);
        // NEXT_SONG moves from A to TX, whose 10 000 ms track and three lyric lines must load,
        // with the first line (lit == 0) highlighted.
        send("NEXT_SONG");
        assertTrue(Host.until(() -> s.getDuration() == 10000 && lit(a, lines) == 0 && lines.getChildCount() == 3
                && text(a, R.id.song_name).equals("City Lights"), 60000));
        assertEquals("City lights are calling me", row(lines, 0, R.id.lrc_text));
        assertTrue(load("songLyric.json").contains("Home tonight"));

        // Seeking to 3600 ms must move the highlight to row 1; tapping row 2 seeks to that line's
        // time, 6500 ms, and highlights it.
        s.getPlayerHelper().seekTo(3600);
        assertTrue("the highlight follows playback", Host.until(() -> lit(a, lines) == 1, 40000));
        lines.getChildAt(2).performClick();
        assertTrue(Host.until(() -> s.getCurrentPosition() == 6500 && lit(a, lines) == 2, 40000));
    }

    /** The row shown in the highlight size, or -1. */
    static int lit(Activity a, RecyclerView lines) {
        // Measures the list at 320 × 400 px and lays it out on every call, because the activity is
        // never shown; only then do child rows exist with the sizes the adapter bound.
        lines.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        lines.layout(0, 0, 320, 400);
        float big = a.getResources().getDimension(R.dimen.lrc_text_size_highlight);
        for (int i = 0; i < lines.getChildCount(); i++) {
            // A row counts as lit only when its text size exactly equals the highlight dimension;
            // the adapter position is returned rather than the child index, which can differ once
            // rows scroll.
            if (((TextView) lines.getChildAt(i).findViewById(R.id.lrc_text)).getTextSize() == big) return lines.getChildAdapterPosition(lines.getChildAt(i));
        }
        return -1;
    }

    /** The rows' titles, the playing one marked with '*'. */
    static String rows(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            boolean mark = list.getChildAt(i).findViewById(R.id.ic_playing_indicator).getVisibility() == View.VISIBLE;
            b.append(row(list, i, R.id.list_name)).append(mark ? "*;" : ";");
        }
        return b.toString();
    }

    @Test
    public void queueListsMarksSortsKeepsOrderAndTapPlays() throws Exception {
        MusicService s = start(QUEUE, B);
        // B is the current song of QUEUE, so its row, the middle one, carries the marker; play
        // mode 1 is set before PlayList opens.
        send(new Intent("CHANGE_PLAY_MODE").putExtra("play_mode", 1));
        PlayList a = Robolectric.buildActivity(PlayList.class).setup().get();
        RecyclerView list = a.findViewById(R.id.play_list);
        assertTrue(Host.until(() -> rows(list).equals("夏夜晚风;海边的信*;夏夜晚风 (Live);"), 10000));
        assertEquals("3 首歌曲", text(a, R.id.tv_song_count));

        // The sort button reverses the shown order and relabels itself 倒序; a freshly built
        // PlayList must show the reversed order too, so the choice is stored.
        a.findViewById(R.id.btn_sort_order).performClick();
        assertTrue(Host.until(() -> rows(list).equals("夏夜晚风 (Live);海边的信*;夏夜晚风;"), 10000));
        assertEquals("倒序", text(a, R.id.btn_sort_order));
        PlayList again = Robolectric.buildActivity(PlayList.class).setup().get();
        RecyclerView list2 = again.findViewById(R.id.play_list);
        assertTrue("the order is kept", Host.until(() -> rows(list2).equals("夏夜晚风 (Live);海边的信*;夏夜晚风;"), 10000));

        // Tapping row 0 plays 30352891; the marker must move, the loading fragment must be gone
        // and that song's lyrics must be written to songLyric.json.
        list2.getChildAt(0).performClick();
        assertTrue(Host.until(() -> now("30352891") && s.isPlaying() && rows(list2).equals("夏夜晚风 (Live)*;海边的信;夏夜晚风;")
                && again.getSupportFragmentManager().findFragmentByTag("loading") == null
                && load("songLyric.json").contains("台下的灯一盏盏亮起"), 60000));
    }

    @Test
    public void queueDragReordersSwipeDeletesAndClearEmptiesIt() throws Exception {
        start(QUEUE, B);
        PlayList a = Robolectric.buildActivity(PlayList.class).setup().get();
        RecyclerView list = a.findViewById(R.id.play_list);
        assertTrue(Host.until(() -> list.getChildCount() == 3, 10000));
        later(500);

        // Drags the first row by its handle in one frame just past the third: a quick drag jumps the second.
        View handle = list.getChildAt(0).findViewById(R.id.ic_drag_handle);
        int[] at = new int[2], rv = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(rv);
        // The coordinates are taken relative to the RecyclerView because touches are sent to it
        // directly; h, the row height, is reused for the swipe below.
        float x = at[0] - rv[0] + handle.getWidth() / 2f, y = at[1] - rv[1] + handle.getHeight() / 2f, h = list.getChildAt(0).getHeight();
        // Puts the first row's bottom 4 px past the third row's bottom: with 100 px rows, for
        // example, dy = 300 - 100 + 4 = 204.
        float dy = list.getChildAt(2).getBottom() - list.getChildAt(0).getBottom() + 4;
        long t = SystemClock.uptimeMillis();
        touch(list, t, 0, MotionEvent.ACTION_DOWN, x, y);
        // Three move events 50 ms apart, all at the final offset and each followed by
        // Host.pass(100), give the drag handling frames in which to swap rows.
        for (int i = 1; i <= 3; i++) {
            touch(list, t, i * 50, MotionEvent.ACTION_MOVE, x, y + dy);
            Host.pass(100);
        }
        touch(list, t, 400, MotionEvent.ACTION_UP, x, y + dy);
        // The new order must appear both in the list and in Collection.json, checked through the
        // positions of the rids in the raw text.
        assertTrue("drag saves the order shown", Host.until(() -> rows(list).equals("海边的信*;夏夜晚风 (Live);夏夜晚风;")
                && load("Collection.json").indexOf("228908") < load("Collection.json").indexOf("30352891")
                && load("Collection.json").indexOf("30352891") < load("Collection.json").indexOf("308768246"), 10000));

        later(500);
        // The swipe crosses row 0's vertical centre (getY plus half its height) in 120 ms, moving
        // from 30 % to 105 % of the row width and lifting at 110 %.
        float w = list.getChildAt(0).getWidth(), sy = list.getChildAt(0).getY() + h / 2;
        t = SystemClock.uptimeMillis();
        touch(list, t, 0, MotionEvent.ACTION_DOWN, w * 0.3f, sy);
        for (int i = 1; i <= 5; i++) touch(list, t, i * 20, MotionEvent.ACTION_MOVE, w * (0.3f + i * 0.15f), sy);
        touch(list, t, 120, MotionEvent.ACTION_UP, w * 1.1f, sy);
        // Row 0 is 228908 after the drag, so the count drops to 2 and its rid disappears from
        // Collection.json.
        assertTrue("swipe deletes", Host.until(() -> text(a, R.id.tv_song_count).equals("2 首歌曲") && !load("Collection.json").contains("228908"), 10000));

        // Clear asks for confirmation first; the positive button empties Collection.json to [] and
        // shows the empty view.
        a.findViewById(R.id.btn_clear_all).performClick();
        assertEquals("确定要清空所有歌曲吗？", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> load("Collection.json").equals("[]"), 5000));
        assertEquals("播放列表已清空", toast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.list_null).getVisibility());
    }
}
