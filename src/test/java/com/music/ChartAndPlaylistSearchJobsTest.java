/*
 * Robolectric tests drive Bang_Details and the playlist search with the helpers imported from
 * SearchJobsTest. They check the files the screens leave: the queue in Collection.json, the chart
 * in Bang_Details.json and own playlists under SongList on external storage. chart sets up each
 * case: start writes the config with the given mistouch setting and source, then the chart and
 * queue are saved before the activity is built. Assertions compare rid lists in order, so they
 * also check where songs are inserted.
 */
package com.music;

import static com.music.SearchJobsTest.array;
import static com.music.SearchJobsTest.assertPlays;
import static com.music.SearchJobsTest.confirm;
import static com.music.SearchJobsTest.dialog;
import static com.music.SearchJobsTest.pick;
import static com.music.SearchJobsTest.results;
import static com.music.SearchJobsTest.rids;
import static com.music.SearchJobsTest.row;
import static com.music.SearchJobsTest.song;
import static com.music.SearchJobsTest.start;
import static com.music.SearchJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.music.Tool.CacheData;
import com.music.Tool.ExternalCacheData;
import com.music.UI.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A chart's song list (Bang_Details) and the playlist search (Set's gdss, GdSearch). */
@RunWith(RobolectricTestRunner.class)
public class ChartAndPlaylistSearchJobsTest {
    /**
     * ext and cache read and write the same files the app uses.
     */
    final ExternalCacheData ext = new ExternalCacheData();
    final CacheData cache = new CacheData();
    /**
     * Robolectric's application, the Context that CacheData needs.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Bang_Details opened on a chart of three kw songs, as Home leaves Bang_Details.json, with the given queue. */
    Bang_Details chart(String mistouch, String queue) throws Exception {
        start(mistouch, "kw");
        cache.save("[" + song("308768246", "夏夜晚风", "kw") + "," + song("228908", "海边的信", "kw") + ","
                + song("94237", "Morning Light", "kw") + "]", app, "Bang_Details.json");
        cache.save(queue, app, "Collection.json");
        // Set up only after both files are written, so the screen opens on this chart and queue.
        return Robolectric.buildActivity(Bang_Details.class).setup().get();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void chartTapPlaysAfterMistouchConfirm() throws Exception {
        Bang_Details b = chart("on", "[" + song("9", "Z", "kw") + "]");
        RecyclerView list = results(b, R.id.details_list, "夏夜晚风");
        assertEquals("3 首歌曲", text(b.findViewById(R.id.details_null)));
        // With Mistouch on, a row tap starts nothing until the confirm dialog is accepted.
        row(list, 1).performClick();
        assertNull(shadowOf(b).getNextStartedActivity());
        confirm();
        assertPlays(b, "228908");
        // The tapped 228908 is appended after the 9 already queued.
        assertEquals("9,228908", rids(array(cache.load(app, "Collection.json"))));

        // Turns Mistouch off by editing the saved Config.json text; the replace works only while
        // the key and value appear exactly as "Mistouch":"on".
        ext.save(ext.load("Config", "Config.json").replace("\"Mistouch\":\"on\"", "\"Mistouch\":\"off\""), "Config", "Config.json");
        // Counting shown dialogs before and after shows that this tap opened no confirm dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        row(list, 2).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(SongPlay.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        // Each tapped song goes to the end of the queue, so it grows to 9,228908,94237.
        assertEquals("9,228908,94237", rids(array(cache.load(app, "Collection.json"))));
    }

    @Test
    public void playAllReplacesTheQueue() throws Exception {
        Bang_Details b = chart("on", "[" + song("9", "Z", "kw") + "]");
        results(b, R.id.details_list, "夏夜晚风");
        b.findViewById(R.id.bf).performClick();
        confirm();
        assertPlays(b, "308768246");
        // Play all writes the whole chart as the queue, so the two files match and the earlier 9
        // is gone.
        assertEquals(cache.load(app, "Bang_Details.json"), cache.load(app, "Collection.json"));
    }

    @Test
    public void menuAndBatchAddToFavouritesPlaylistAndAsNext() throws Exception {
        Bang_Details b = chart("on", "[" + song("308768246", "夏夜晚风", "kw") + "," + song("228908", "海边的信", "kw") + ","
                + song("9", "Z", "kw") + "]");
        // 228908 is playing, which sets where "play next" inserts; favourites and 跑步 start with
        // one song each.
        cache.save(song("228908", "海边的信", "kw"), app, "nowPlaying.json");
        ext.save("[" + song("1", "F", "wy") + "]", "SongList", "我的收藏.json");
        ext.save("[" + song("2", "P", "wy") + "]", "SongList", "跑步.json");
        RecyclerView list = results(b, R.id.details_list, "夏夜晚风");

        row(list, 0).findViewById(R.id.item_more).performClick();
        pick(0);
        assertTrue(toast("已添加到收藏"));
        row(list, 0).findViewById(R.id.item_more).performClick();
        pick(0);
        assertTrue(toast("歌曲已在收藏中"));
        // The first add puts 308768246 in front of 1; the repeated add is refused, so the file
        // keeps two songs.
        assertEquals("308768246,1", rids(array(ext.load("SongList", "我的收藏.json"))));
        row(list, 2).findViewById(R.id.item_more).performClick();
        pick(1);
        pick(0);
        assertTrue(toast("已添加到歌单: 跑步"));
        // pick(1) then pick(0) adds row 2 (94237) to 跑步, in front of the 2 already there.
        assertEquals("94237,2", rids(array(ext.load("SongList", "跑步.json"))));
        row(list, 0).findViewById(R.id.item_more).performClick();
        pick(2);
        assertTrue(toast("已设置为下一首播放"));
        // 308768246 moves right after the playing 228908 rather than being added twice:
        // 228908,308768246,9.
        assertEquals("228908,308768246,9", rids(array(cache.load(app, "Collection.json"))));

        // The long press starts selection with row 1, and the tap on row 2 adds it, so two songs
        // are selected.
        row(list, 1).performLongClick();
        row(list, 2).performClick();
        assertEquals("已选择 2 首歌曲", text(b.findViewById(R.id.details_null)));
        b.findViewById(R.id.psc).performClick();
        pick(0);
        assertTrue(toast("成功添加 2 首歌曲到收藏"));
        // The batch goes in front of favourites in row order: 228908 and 94237 ahead of 308768246
        // and 1.
        assertEquals("228908,94237,308768246,1", rids(array(ext.load("SongList", "我的收藏.json"))));
        assertEquals("3 首歌曲", text(b.findViewById(R.id.details_null)));
        // After the batch add, selection ends: the header shows the song count again and the batch
        // button is hidden.
        assertEquals(View.GONE, b.findViewById(R.id.psc).getVisibility());

        row(list, 0).performLongClick();
        b.findViewById(R.id.quanxuan).performClick();
        assertEquals("已选择 3 首歌曲", text(b.findViewById(R.id.details_null)));
        b.findViewById(R.id.psc).performClick();
        pick(1);
        pick(0);
        // Three songs are selected but the count is 2: 94237 is already in 跑步, and the two new
        // ones are appended after its songs.
        assertTrue(toast("成功添加 2 首歌曲到歌单: 跑步"));
        assertEquals("94237,2,308768246,228908", rids(array(ext.load("SongList", "跑步.json"))));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void dragByTheHandleReordersAndSaves() throws Exception {
        Bang_Details b = chart("on", "[]");
        RecyclerView list = results(b, R.id.details_list, "夏夜晚风");
        ListJobsTest.drag(list, 0, 2);
        // Moving row 0 to position 2 puts 308768246 last, and the new order is saved to
        // Bang_Details.json.
        assertEquals("228908,94237,308768246", rids(array(cache.load(app, "Bang_Details.json"))));
    }

    @Test
    public void playlistSearchOpensItsSongsAndMovesOneToAnOwnPlaylist() throws Exception {
        start("on", "kw");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Set is a fragment, so it is hosted in a bare activity and committed at once, so its
        // views exist before the clicks.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Set()).commitNow();
        gdss(host, "");
        assertTrue(toast("歌单名称不能为空"));
        gdss(host, "没有这个歌单");
        // An empty name is refused before any search; an unknown name ends with the empty-result
        // toast.
        assertTrue(toast("搜索结果为空"));
        gdss(host, "雨天");
        // The search runs off the main thread, so the test polls up to 20 s for the started
        // activity.
        assertTrue(Host.until(() -> shadowOf(host).peekNextStartedActivity() != null, 20000));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals("雨天", started.getStringExtra("name"));

        // Built from the captured intent so GdSearch gets the name extra.
        GdSearch g = Robolectric.buildActivity(GdSearch.class, started).setup().get();
        assertEquals("雨天", text(g.findViewById(R.id.search_title)));
        RecyclerView lists = results(g, R.id.gd_list, "雨天循环");
        row(lists, 0).performClick();
        assertTrue(Host.until(() -> shadowOf(g).peekNextStartedActivity() != null, 20000));
        assertEquals(Bang_Details.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
        // Opening a playlist writes its songs to Bang_Details.json before Bang_Details starts.
        assertEquals("186016,1901371647", rids(array(cache.load(app, "Bang_Details.json"))));
        Bang_Details b = Robolectric.buildActivity(Bang_Details.class).setup().get();
        results(b, R.id.details_list, "旧城雨季");

        row(lists, 0).findViewById(R.id.item_more).performClick();
        pick(0);
        assertTrue(toast("歌单移动成功!"));
        // The move saves the playlist's songs as an own playlist named after it, with the same
        // text as Bang_Details.json.
        assertEquals(cache.load(app, "Bang_Details.json"), ext.load("SongList", "雨天循环.json"));
    }

    /** Set's 歌单搜索 card: types the name into its dialog and confirms. */
    static void gdss(AppCompatActivity host, String name) {
        host.findViewById(R.id.gdss).performClick();
        // Gives the dialog time to show before its EditText is searched for.
        Host.pass(50);
        editText(dialog().getWindow().getDecorView()).setText(name);
        confirm();
    }

    /**
     * Depth-first search for the first EditText in the tree; gives null when there is none.
     */
    static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
