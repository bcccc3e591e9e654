/*
 * Exercises the Search screen under Robolectric: each test resets the app through Host, seeds
 * Config.json with a chosen source and Mistouch flag, builds Search, types a keyword and submits
 * it with the keyboard's search action, then waits for results. Helpers reach result rows by
 * adapter position, act on the latest dialog and toast, join the rids of stored JSON lists with
 * commas, and check that a tapped song opened SongPlay and left MusicService playing. State passes
 * through files: history and song lists through ExternalCacheData, the queue and the current song
 * through CacheData. Broadcasts are counted from the shadow application's record.
 */
package com.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.music.Service.MusicService;
import com.music.Tool.CacheData;
import com.music.Tool.ExternalCacheData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Song search (Search with MusicGet): sources, search, history, play, per-song menu and batch mode. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * A template with two %s slots, filled in start with Mistouch and then Msou; Msou decides
     * which source chip is checked when Search opens.
     */
    static final String CONFIG = "{\"api\":\"ikun\",\"quality\":\"320k\",\"qualitys\":\"320k\",\"slide\":\"on\",\"SongList\":\"kw\","
            + "\"ListName\":\"最热\",\"Mistouch\":\"%s\",\"Pic\":\"\",\"NewApp\":\"on\",\"api1\":\"lc\",\"api2\":\"ikun\",\"api3\":\"cy\","
            + "\"Msou\":\"%s\",\"LrcX\":\"off\",\"Msou1\":\"kw\"}";
    static final ExternalCacheData ext = new ExternalCacheData();
    static final CacheData cache = new CacheData();
    final Application app = RuntimeEnvironment.getApplication();

    /** Host.wipe(), Host.boot() and a complete Config.json with the given Mistouch and Msou. */
    static void start(String mistouch, String msou) {
        // The mode file is written after the wipe, which would erase it, and before boot;
        // Config.json is saved only after boot.
        Host.wipe();
        // repeat one: a song that plays out (here at once) starts again, so only NEXT_SONG moves the queue on
        cache.save("1", RuntimeEnvironment.getApplication(), "play_mode.json");
        Host.boot();
        ext.save(String.format(CONFIG, mistouch, msou), "Config", "Config.json");
    }

    static Search open(String msou) {
        start("on", msou);
        return Robolectric.buildActivity(Search.class).setup().get();
    }

    static void search(Search s, String keyword) {
        EditText box = s.findViewById(R.id.search_text);
        box.setText(keyword);
        // Calling onEditorAction with IME_ACTION_SEARCH runs the box's editor-action listener as
        // the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Waits for the list to show the named song in its first row. */
    static RecyclerView results(Activity a, int listId, String first) {
        RecyclerView list = a.findViewById(listId);
        // The first row must be bound, and the list visible and non-empty, before its title is
        // compared; on timeout the failure message is the expected title.
        assertTrue(first, Host.until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null && first.equals(name(list, 0)), 20000));
        return list;
    }

    static String name(RecyclerView list, int pos) {
        return ((TextView) row(list, pos).findViewById(R.id.list_name)).getText().toString();
    }

    static View row(RecyclerView list, int pos) {
        // The wait's result is ignored, so a row still unbound after 5 s makes the next line
        // throw.
        Host.until(() -> list.findViewHolderForAdapterPosition(pos) != null, 5000);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(int which) {
        // Clicks by position and id only, passing no view, then Host.pass(50) gives the resulting
        // work time to run.
        dialog().getListView().performItemClick(null, which, which);
        Host.pass(50);
    }

    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pass(50);
    }

    static boolean toast(String text) {
        // Polls up to 10 s and returns false instead of failing, so callers wrap it in assertTrue.
        return Host.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    static JSONArray array(String json) throws Exception {
        return new JSONArray(json);
    }

    static String rids(JSONArray a) throws Exception {
        StringBuilder b = new StringBuilder();
        // Joins the rids with commas, for example two records with rids 1 and 2 give "1,2"; an
        // empty array gives "".
        for (int i = 0; i < a.length(); i++) b.append(i == 0 ? "" : ",").append(a.getJSONObject(i).getString("rid"));
        return b.toString();
    }

    static String song(String rid, String name, String from) throws Exception {
        // A minimal record: artist "a", empty pic, lrc and url, with only rid, name and source
        // varying.
        return new JSONObject().put("rid", rid).put("name", name).put("artist", "a").put("pic", "").put("lrc", "")
                .put("url", "").put("from", from).toString();
    }

    /** The song started as a user starts one: SongPlay opened and the service playing nowPlaying.json's song. */
    static void assertPlays(Activity a, String rid) throws Exception {
        assertEquals(SongPlay.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(rid, new JSONObject(cache.load(a, "nowPlaying.json")).getString("rid"));
        MusicService music = Host.service(MusicService.class);
        // Looks up the running MusicService through Host and waits until it is playing and the
        // player reports STATE_READY.
        assertTrue(Host.until(() -> music.isPlaying() && music.getPlayerHelper().getPlaybackState() == Player.STATE_READY, 20000));
    }

    long count(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    @Test
    public void searchListsTheChosenSourceAndTappingPlays() throws Exception {
        Search s = open("qq");
        assertEquals(R.id.chip_qq, ((ChipGroup) s.findViewById(R.id.source_chip_group)).getCheckedChipId());
        // A blank keyword searches nothing: no history is written and the empty view shows.
        search(s, "   ");
        Host.pass(300);
        assertEquals("", ext.load("History", "历史搜索.json"));
        assertEquals(View.VISIBLE, s.findViewById(R.id.list_null).getVisibility());

        search(s, "夏夜");
        RecyclerView list = results(s, R.id.search_list, "夏夜晚风");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("[{\"ls\":\"夏夜\"}]", ext.load("History", "历史搜索.json"));

        row(list, 0).performClick();
        assertPlays(s, "0045YS522mDQH5");
        // The played result becomes the sole queue entry, with source tx in nowPlaying.json.
        assertEquals("0045YS522mDQH5", rids(array(cache.load(app, "Collection.json"))));
        assertEquals("tx", new JSONObject(cache.load(app, "nowPlaying.json")).getString("from"));
    }

    @Test
    public void eachSourceChipSearchesItsPlatformAgain() {
        Search s = open("kw");
        search(s, "Echo Lane");
        results(s, R.id.search_list, "Morning Light");
        // Each chip reruns the current keyword on its own source and must bring a different title
        // to the top.
        String[][] chips = {{"chip_wy", "Paper Planes"}, {"chip_kg", "Neon Rain"}, {"chip_qq", "City Lights"}};
        int[] ids = {R.id.chip_wy, R.id.chip_kg, R.id.chip_qq};
        for (int i = 0; i < ids.length; i++) {
            s.findViewById(ids[i]).performClick();
            results(s, R.id.search_list, chips[i][1]);
        }
    }

    @Test
    public void historyKeepsTwentyNewestFirstAndAChipSearchesAgain() throws Exception {
        Search s = open("kw");
        JSONArray old = new JSONArray();
        // Twenty entries k0 to k19 fill the history. 晚风 goes in front and k19 drops off; k5
        // already exists, so it is moved to the front rather than duplicated. The result reads k5,
        // 晚风, k0 … k18.
        for (int i = 0; i < 20; i++) old.put(new JSONObject().put("ls", "k" + i));
        ext.save(old.toString(), "History", "历史搜索.json");
        search(s, "晚风");
        results(s, R.id.search_list, "夏夜晚风");
        search(s, "k5");
        assertTrue(Host.until(() -> ext.load("History", "历史搜索.json").startsWith("[{\"ls\":\"k5\"}"), 10000));
        JSONArray h = array(ext.load("History", "历史搜索.json"));
        assertEquals(20, h.length());
        assertEquals("晚风", h.getJSONObject(1).getString("ls"));
        assertEquals("k0", h.getJSONObject(2).getString("ls"));
        assertEquals("k18", h.getJSONObject(19).getString("ls"));
        RecyclerView list = s.findViewById(R.id.search_list);
        // After the k5 search the result list is hidden.
        assertTrue(Host.until(() -> list.getVisibility() == View.GONE, 10000));

        RecyclerView chips = s.findViewById(R.id.search_ls);
        // The chip at row 1 is 晚风: tapping it fills the box, searches again and leaves the history
        // exactly as before.
        row(chips, 1).findViewById(R.id.ls_name).performClick();
        results(s, R.id.search_list, "夏夜晚风");
        assertEquals("晚风", ((EditText) s.findViewById(R.id.search_text)).getText().toString());
        assertEquals(h.toString(), ext.load("History", "历史搜索.json"));
    }

    @Test
    public void playingAQueuedResultKeepsItsPlaceForNext() throws Exception {
        start("on", "kw");
        // The queue is loaded by broadcast and PLAYLIST_UPDATED is awaited before Search opens, so
        // tapping 308768246 plays it where it sits: the queue stays at three and NEXT_SONG goes to
        // 228908, the song after it.
        cache.save("[" + song("94237", "Morning Light", "kw") + "," + song("308768246", "夏夜晚风", "kw") + ","
                + song("228908", "海边的信", "kw") + "]", app, "Collection.json");
        app.sendBroadcast(new Intent("RELOAD_PLAYLIST").setPackage(app.getPackageName()));
        assertTrue(Host.until(() -> count("PLAYLIST_UPDATED") > 0, 10000));
        Search s = Robolectric.buildActivity(Search.class).setup().get();
        search(s, "晚风");
        row(results(s, R.id.search_list, "夏夜晚风"), 0).performClick();
        assertPlays(s, "308768246");
        assertEquals(3, array(cache.load(app, "Collection.json")).length());

        app.sendBroadcast(new Intent("NEXT_SONG").setPackage(app.getPackageName()));
        assertTrue(Host.until(() -> cache.load(app, "nowPlaying.json").contains("\"228908\""), 10000));
    }

    @Test
    public void songMenuAddsToFavouritesPlaylistAndAsNext() throws Exception {
        Search s = open("kw");
        ext.save("[" + song("1", "收藏里的歌", "kw") + "]", "SongList", "我的收藏.json");
        ext.save("[" + song("2", "歌单里的歌", "wy") + "]", "SongList", "跑步.json");
        cache.save("[" + song("228908", "海边的信", "kw") + "," + song("94237", "Morning Light", "kw") + ","
                + song("3", "Z", "kw") + "]", app, "Collection.json");
        // 94237 is marked as playing, so play-next places the chosen song directly after it.
        cache.save(song("94237", "Morning Light", "kw"), app, "nowPlaying.json");
        search(s, "海边");
        RecyclerView list = results(s, R.id.search_list, "海边的信");

        row(list, 0).findViewById(R.id.item_more).performClick();
        pick(0);
        assertTrue(toast("已收藏"));
        // The menu's favourite adds to the front, ahead of the existing 1; a second try reports
        // that the song is already there.
        assertEquals("228908,1", rids(array(ext.load("SongList", "我的收藏.json"))));
        row(list, 0).findViewById(R.id.item_more).performClick();
        pick(0);
        assertTrue(toast("已存在"));

        row(list, 0).findViewById(R.id.item_more).performClick();
        // Menu item 1 opens the playlist picker, whose item 0 is 跑步; the song is appended after 2.
        pick(1);
        pick(0);
        assertTrue(toast("已添加"));
        assertEquals("2,228908", rids(array(ext.load("SongList", "跑步.json"))));

        row(list, 0).findViewById(R.id.item_more).performClick();
        pick(2);
        assertTrue(toast("已设置下一首"));
        // Play-next moves 228908 from its old place to just after 94237, turning 228908,94237,3
        // into 94237,228908,3.
        assertEquals("94237,228908,3", rids(array(cache.load(app, "Collection.json"))));
        cache.save(song("228908", "海边的信", "kw"), app, "nowPlaying.json");   // the playing song as next: it stays
        // Cleared so the toast check below cannot pass on the earlier toast.
        ShadowToast.reset();
        row(list, 0).findViewById(R.id.item_more).performClick();
        pick(2);
        assertTrue(toast("已设置下一首"));
        assertEquals("94237,228908,3", rids(array(cache.load(app, "Collection.json"))));
    }

    @Test
    public void batchModeAddsSelectedSongsThenTapsPlayAgain() throws Exception {
        Search s = open("wy");
        ext.save("[" + song("1", "收藏里的歌", "kw") + "]", "SongList", "我的收藏.json");
        // An empty 跑步.json still appears in the picker and is filled as though it held an empty
        // list.
        ext.save("", "SongList", "跑步.json");
        search(s, "e");
        RecyclerView list = results(s, R.id.search_list, "夏夜晚风 (Live)");
        assertEquals(2, list.getAdapter().getItemCount());

        // A long press enters batch mode with row 0 selected and a tap adds row 1, so the button
        // reads 已选 2 项.
        row(list, 0).performLongClick();
        row(list, 1).performClick();
        TextView fab = s.findViewById(R.id.batch_action_fab);
        assertEquals("已选 2 项", fab.getText().toString());
        fab.performClick();
        pick(0);
        assertTrue(toast("收藏 2 首"));
        // Batch favourites are appended after the existing 1 in list order, unlike the single-song
        // menu, which puts the song first; the batch button hides afterwards.
        assertEquals("1,30352891,1901371647", rids(array(ext.load("SongList", "我的收藏.json"))));
        assertEquals(View.GONE, fab.getVisibility());

        row(list, 1).performLongClick();
        fab.performClick();
        pick(1);
        pick(0);
        assertTrue(toast("添加 1 首"));
        assertEquals("1901371647", rids(array(ext.load("SongList", "跑步.json"))));

        // Batch mode has ended, so a plain tap plays the song again instead of selecting it.
        row(list, 0).performClick();
        assertFalse(fab.getVisibility() == View.VISIBLE);
        assertPlays(s, "30352891");
    }
}
