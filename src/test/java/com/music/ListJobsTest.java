/*
 * Drives the app's favourites, playlist, playlist-detail, download and downloads-tab screens under
 * Robolectric the way a user taps them, then checks what lands in storage, the play queue,
 * dialogs, toasts, notifications and the StandIn server's request log. Each test calls start
 * first, which wipes the app's folder, sets repeat-one, boots Host and writes a config. It then
 * seeds JSON song lists through ExternalCacheData (SongList, Download, DownloadLyric folders) or
 * CacheData (nowPlaying.json, Collection.json, the current song and the queue), and opens a
 * screen. Time moves only through Host.pass and Host.until, which pump the main looper and deliver
 * started services, so helpers such as row, item and ok pass a little time after each action to
 * let handlers and adapters settle. Network effects are checked by reading the log from a byte
 * offset taken before the action.
 */
package com.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.music.Service.MusicService;
import com.music.Tool.CacheData;
import com.music.Tool.ExternalCacheData;
import com.music.Utils.DownloadManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Favourites, playlists, playlist details, downloading a song and the downloads tab, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ListJobsTest {
    /**
     * DIR ends in a slash so file names append directly; TX1 is only ever used with from set to
     * "tx", making the player take the tx path.
     */
    static final String DIR = "/storage/emulated/0/MeloYou/", TX1 = "0045YS522mDQH5";
    /**
     * song() tags the first three ids "kw" and only WY "wy", so a WY song is the case where
     * lookups must stay on its own source.
     */
    static final String KW1 = "308768246", KW2 = "228908", KW3 = "94237", WY = "30352891";
    /**
     * Each row is id, name, artist and one lyric line, indexed by song(i) and downloaded(i); rows
     * 0 and 3 share artist and name prefix, so tests tell them apart only by id.
     */
    static final String[][] SONGS = {{KW1, "夏夜晚风", "林间小溪", "夏夜的风吹过窗台"}, {KW2, "海边的信", "蓝鲸乐队", "潮水带走了昨天"},
            {KW3, "Morning Light", "Echo Lane", "Wake up to the morning light"}, {WY, "夏夜晚风 (Live)", "林间小溪", "台下的灯一盏盏亮起"}};
    /**
     * The log grows as requests arrive; taking its length before an action and passing it to asked
     * gives just the requests that action caused. Its folder comes from the standin.dir property,
     * else target/standin.
     */
    static final File LOG = new File(System.getProperty("standin.dir", "target/standin"), "requests.log");
    final ExternalCacheData ext = new ExternalCacheData();
    final CacheData cache = new CacheData();
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The tapped row is row 1; after confirming, the queue holds the whole favourites list in its
     * order, not just the tapped song, and the tapped WY song is the current one.
     */
    @Test
    public void favouritesTapPlaysFromThatSong() throws Exception {
        start("on");
        ext.save(songs(song(0), song(3)), "SongList", "我的收藏.json");
        MainActivity main = tab(R.id.lovelist);
        // The count line is read before any tap, so it shows what was loaded from the seeded file.
        assertEquals("2 首歌曲", shown(main, R.id.details_null));
        long before = LOG.length();
        row(main.findViewById(R.id.details_list), 1).performClick();
        assertEquals("确定要将播放列表替换为我的收藏吗？", message());
        ok();
        assertEquals(WY, now());
        assertEquals(KW1 + " " + WY, rids(cache.load(app, "Collection.json")));
        assertEquals(SongPlay.class.getName(), started(main));
        // Playback starts on worker threads, so it is polled with a 20 s limit rather than
        // asserted at once.
        assertTrue(Host.until(Host.service(MusicService.class)::isPlaying, 20000));
        assertFetchedFromItsOwnSourceOnly(before);
    }

    @Test
    public void favouritesPlayAllStartsTheFirstSong() throws Exception {
        // With the mis-touch setting off, ok() still asserts that a dialog is showing, so play-all
        // is expected to ask for confirmation either way.
        start("off");
        ext.save(songs(song(0), song(1)), "SongList", "我的收藏.json");
        MainActivity main = tab(R.id.lovelist);
        main.findViewById(R.id.bf_card).performClick();
        ok();
        assertEquals(KW1, now());
        assertEquals(SongPlay.class.getName(), started(main));
        assertTrue(Host.until(Host.service(MusicService.class)::isPlaying, 20000));
    }

    /**
     * Long-press starts selection with that row, quanxuan selects every row, psc opens the batch
     * menu.
     */
    @Test
    public void favouritesBatchSelectAllAddToPlaylistAndDelete() throws Exception {
        start("on");
        ext.save(songs(song(0), song(1), song(2)), "SongList", "我的收藏.json");
        ext.save(songs(song(2)), "SongList", "跑步.json");
        MainActivity main = tab(R.id.lovelist);
        RecyclerView list = main.findViewById(R.id.details_list);
        row(list, 0).performLongClick();
        assertEquals("已选择1首歌", shown(main, R.id.details_null));
        main.findViewById(R.id.quanxuan).performClick();
        assertEquals("已选择3首歌", shown(main, R.id.details_null));
        main.findViewById(R.id.psc).performClick();
        item("批量添加到歌单");
        item("跑步");
        // The playlist already holds song 2, so only two of the three selected are added, and they
        // go after the existing entry: KW3 then KW1 KW2.
        assertEquals("成功添加 2 首歌曲到歌单: 跑步", toast());
        assertEquals(KW3 + " " + KW1 + " " + KW2, rids(ext.load("SongList", "跑步.json")));
        // Ending the batch add leaves selection mode, so the delete button is hidden and the next
        // long-press selects row 1 (KW2) alone.
        assertEquals(View.GONE, main.findViewById(R.id.delete).getVisibility());
        row(list, 1).performLongClick();
        main.findViewById(R.id.delete).performClick();
        ok();
        assertEquals("2 首歌曲", shown(main, R.id.details_null));
        assertEquals(KW1 + " " + KW3, rids(ext.load("SongList", "我的收藏.json")));
    }

    @Test
    public void favouritesMenuAddsOneToPlaylistDeletesOneAndDragSavesOrder() throws Exception {
        start("on");
        ext.save(songs(song(0), song(1), song(2)), "SongList", "我的收藏.json");
        // An empty file, not "[]": adding to it must still give a one-song list.
        ext.save("", "SongList", "跑步.json");
        MainActivity main = tab(R.id.lovelist);
        RecyclerView list = main.findViewById(R.id.details_list);
        // Moving row 0 to 2 takes KW1 from the front to the end, and the new order is already
        // saved when the drag ends.
        drag(list, 0, 2);
        assertEquals(KW2 + " " + KW3 + " " + KW1, rids(ext.load("SongList", "我的收藏.json")));
        // After the drag, row 0 is KW2, which is the song added to the playlist.
        row(list, 0).findViewById(R.id.item_more).performClick();
        item("添加到歌单");
        item("跑步");
        assertEquals("已添加到歌单: 跑步", toast());
        assertEquals(KW2, rids(ext.load("SongList", "跑步.json")));
        // Row 1 is now KW3, Morning Light, whose name the delete toast carries.
        row(list, 1).findViewById(R.id.item_more).performClick();
        item("删除此音乐");
        ok();
        assertEquals("已删除：Morning Light", toast());
        assertEquals(KW2 + " " + KW1, rids(ext.load("SongList", "我的收藏.json")));
    }

    /**
     * Play-all on an empty list is tried in four places: favourites with no file at all, the
     * downloads tab with no file, the details of a "[]" playlist and Bang_Details with an empty
     * cached list. Each must toast the same message, and the queue saved first must be unchanged
     * at the end.
     */
    @Test
    public void playAllOfAnEmptyListSaysSoAndKeepsTheQueue() throws Exception {
        start("on");
        String queue = songs(song(2));
        cache.save(queue, app, "Collection.json");
        ext.save("[]", "SongList", "空.json");
        MainActivity main = tab(R.id.lovelist);
        main.findViewById(R.id.bf_card).performClick();
        ok();
        assertEquals("歌单为空", toast());
        // Switching to the downloads tab; the half second lets its fragment load its list before
        // the tap.
        main.findViewById(R.id.download).performClick();
        Host.pass(500);
        // Clearing the last toast so the next assert cannot pass on the previous one.
        ShadowToast.reset();
        main.findViewById(R.id.bf_card).performClick();
        ok();
        assertEquals("歌单为空", toast());
        ShadowToast.reset();
        details("空").findViewById(R.id.bf).performClick();
        ok();
        assertEquals("歌单为空", toast());
        ShadowToast.reset();
        // Bang_Details reads its songs from Bang_Details.json in app storage; "[]" makes it empty.
        cache.save("[]", app, "Bang_Details.json");
        Robolectric.buildActivity(Bang_Details.class).setup().get().findViewById(R.id.bf).performClick();
        ok();
        assertEquals("歌单为空", toast());
        assertEquals(queue, cache.load(app, "Collection.json"));
    }

    @Test
    public void playlistsListWithCoversOpenRenameAndDelete() throws Exception {
        start("on");
        // Only 跑步's song carries a pic link; the empty playlist has none, so its row must keep the
        // logo.
        ext.save(songs(song(0).put("pic", "http://img1.kwcdn.kuwo.cn/star/albumcover/120/run.png")), "SongList", "跑步.json");
        ext.save("", "SongList", "空歌单.json");
        MainActivity main = tab(R.id.songlist);
        RecyclerView list = main.findViewById(R.id.gedan_list);
        assertEquals("空歌单 跑步", names(list));
        ImageView cover = rowOf(list, "跑步").findViewById(R.id.item_cover);
        // Comparing ConstantState tells the resource logo from a loaded picture; the cover arrives
        // over the network, hence the poll.
        Drawable.ConstantState logo = app.getDrawable(R.drawable.logo).getConstantState();
        assertTrue(Host.until(() -> cover.getDrawable().getConstantState() != logo, 10000));
        assertEquals(logo, ((ImageView) rowOf(list, "空歌单").findViewById(R.id.item_cover)).getDrawable().getConstantState());
        rowOf(list, "跑步").performClick();
        // Tapping a row starts SongList_Details with the playlist name in the "name" extra.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SongList_Details.class.getName() + " 跑步", open.getComponent().getClassName() + " " + open.getStringExtra("name"));
        rowOf(list, "空歌单").findViewById(R.id.item_more).performClick();
        item("重命名");
        // The rename dialog's first EditText takes the new name before OK.
        first(dialog().getWindow().getDecorView(), EditText.class).setText("晨跑");
        ok();
        assertEquals("重命名成功", toast());
        // names sorts the row titles, so these strings say nothing about the adapter's order.
        assertEquals("晨跑 跑步", names(list));
        rowOf(list, "晨跑").performLongClick();
        item("删除");
        ok();
        assertEquals("删除成功", toast());
        assertEquals("跑步", names(list));
        // Deleting a playlist removes its file under SongList, not only its row.
        assertFalse(new File(DIR + "SongList/晨跑.json").exists());
    }

    @Test
    public void playlistsCreateRefusesEmptyReservedAndExistingNames() throws Exception {
        start("on");
        ext.save("", "SongList", "Rock.json");
        MainActivity main = tab(R.id.songlist);
        main.findViewById(R.id.fab_add_playlist).performClick();
        item("创建歌单");
        // The create sheet is taken through ShadowDialog because dialog() would cast it to
        // AlertDialog.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Tried in order on one sheet: blank after trimming, the favourites name, a name matching
        // Rock ignoring case, then two valid names; the sheet's fields and button must still work
        // after each refusal and each success.
        String[][] tries = {{"  ", "歌单名称不能为空"}, {"我的收藏", "不能使用系统保留名称"}, {"rock", "歌单名称已存在，请使用其他名称"},
                {"夜跑", "歌单创建成功"}, {"AC/DC", "歌单创建成功"}};
        for (String[] t : tries) {
            first(sheet, EditText.class).setText(t[0]);
            text(sheet, "创建").performClick();
            assertEquals(t[1], toast());
        }
        // The slash of AC/DC becomes an underscore in the file name; names sorts by code unit, so
        // Latin names come before 夜跑.
        assertEquals("AC_DC Rock 夜跑", names(main.findViewById(R.id.gedan_list)));
        // A new playlist is written as an empty file, not "[]".
        assertEquals("", ext.load("SongList", "夜跑.json"));
    }

    @Test
    public void playlistsImportFromEachPlatformAndTheAppsOwnLink() throws Exception {
        start("on");
        MainActivity main = tab(R.id.songlist);
        // Each row gives the platform button's text, the playlist name, the link and the expected
        // "count from" of the saved list. The fourth link is a bare id; the last is the app's own
        // JSON link, whose songs keep their kw tag.
        String[][] imports = {
                {"酷我音乐", "酷我", "https://www.kuwo.cn/playlist_detail/3712345", "3 kw"},
                {"网易云音乐", "网易", "https://music.163.com/#/playlist?id=2468101", "2 wy"},
                {"QQ音乐", "QQ", "https://i.y.qq.com/n2/m/share/details/taoge.html?platform=11&hosteuin=oKoAoKcz&id=7256912501&ADTAG=qfshare", "3 tx"},
                {"酷狗音乐", "酷狗", "8888", "3 kg"},
                {"MeloYou", "自有", "http://music-app.example/app/list/3712346.json", "2 kw"}};
        for (String[] i : imports) {
            importSheet(main, i[0], i[1], i[2]);
            // The new row appears once the background import finishes; the playlist name is the
            // failure message.
            assertTrue(i[1], Host.until(() -> names(main.findViewById(R.id.gedan_list)).contains(i[1]), 10000));
            JSONArray got = new JSONArray(ext.load("SongList", i[1] + ".json"));
            // Length and the first song's from tag are enough to tell which parser filled the
            // list.
            assertEquals(i[3], got.length() + " " + got.getJSONObject(0).getString("from"));
        }
        // A link of the wrong kind is refused by a toast read right after sending, with no
        // waiting.
        importSheet(main, "酷我音乐", "错的", "https://www.kuwo.cn/album/1234");
        assertEquals("链接格式错误，请检查酷我音乐歌单链接", toast());
        // A playlist the server does not know fails only after the request, so the toast is
        // polled, and no file may be left behind.
        importSheet(main, "QQ音乐", "没有", "https://y.qq.com/n/ryqq/playlist/1");
        assertTrue(Host.until(() -> "歌单导入失败".equals(toast()), 10000));
        assertFalse(new File(DIR + "SongList/没有.json").exists());
    }

    @Test
    public void leavingPlaylistsWhileAnImportLoadsDoesNotCrash() throws Exception {
        start("on");
        MainActivity main = tab(R.id.songlist);
        Fragment playlists = main.getSupportFragmentManager().findFragmentById(R.id.content);
        // err.json is read first so any write to it during the test shows up as a difference at
        // the end.
        String err = cache.load(app, "err.json");
        // Port 0 lets the system pick a free port; the socket accepts but never answers.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // With http.proxyPort set to this port, the import's request is expected to land here
            // and wait for an answer that never comes.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            importSheet(main, "酷我音乐", "酷我", "https://www.kuwo.cn/playlist_detail/3712345");
            // accept gives up after 10 s with a SocketTimeoutException, failing the test if the
            // request never arrives.
            silent.setSoTimeout(10000);
            try (Socket hung = silent.accept()) {   // the import hangs while the user goes to Downloads
                main.findViewById(R.id.download).performClick();
                // The playlists fragment must lose its activity while its import is still pending
                // on the hung socket.
                assertTrue(Host.until(() -> playlists.getActivity() == null, 10000));
            } finally {
                // Reset in finally so later requests in this run reach the server again even when
                // an assert failed.
                System.setProperty("http.proxyPort", "80");
            }
        }
        // assertFalse on until means err.json must stay the same for the whole 5 s, including
        // after the hung socket closes and the import fails.
        assertFalse(Host.until(() -> !err.equals(cache.load(app, "err.json")), 5000));
    }

    @Test
    public void playlistDetailsPlayAllAndTap() throws Exception {
        start("off");
        ext.save(songs(song(0), song(1)), "SongList", "跑步.json");
        SongList_Details d = details("跑步");
        // Title and count are joined so one assert checks both views.
        assertEquals("跑步 2 首歌曲", shown(d, R.id.details_title) + " " + shown(d, R.id.details_null));
        d.findViewById(R.id.bf).performClick();
        ok();
        assertEquals(KW1, now());
        assertTrue(Host.until(Host.service(MusicService.class)::isPlaying, 20000));
        // Tapping row 1 while KW1 plays makes KW2 current; the queue becomes the whole playlist.
        row(d.findViewById(R.id.details_list), 1).performClick();
        assertEquals(KW2, now());
        assertEquals(KW1 + " " + KW2, rids(cache.load(app, "Collection.json")));
        assertEquals(SongPlay.class.getName(), started(d));
    }

    @Test
    public void playlistDetailsBatchFavouritesAddToPlaylistAndDelete() throws Exception {
        start("on");
        ext.save(songs(song(0), song(1)), "SongList", "跑步.json");
        ext.save(songs(song(2)), "SongList", "我的收藏.json");
        ext.save("", "SongList", "夜跑.json");
        SongList_Details d = details("跑步");
        RecyclerView list = d.findViewById(R.id.details_list);
        row(list, 0).performLongClick();
        d.findViewById(R.id.quanxuan).performClick();
        // The details screen spaces its count text, unlike the favourites tab.
        assertEquals("已选择 2 首歌曲", shown(d, R.id.details_null));
        d.findViewById(R.id.psc).performClick();
        item("批量添加到收藏");
        assertEquals("成功添加 2 首歌曲到收藏", toast());
        // Favourites held KW3; the batch add appends KW1 and KW2 after it.
        assertEquals(KW1 + " " + KW2 + " " + KW3, rids(ext.load("SongList", "我的收藏.json")));
        // The batch add ended selection mode, so this long-press selects KW2 alone.
        row(list, 1).performLongClick();
        d.findViewById(R.id.psc).performClick();
        item("批量添加到歌单");
        item("夜跑");
        assertEquals("成功添加 1 首歌曲到歌单: 夜跑", toast());
        // Row 0 is KW1; deleting it leaves KW2 and a count of one.
        row(list, 0).performLongClick();
        d.findViewById(R.id.delete).performClick();
        ok();
        assertEquals("已删除 1 首歌曲", toast());
        assertEquals(KW2, rids(ext.load("SongList", "跑步.json")));
        assertEquals("1 首歌曲", shown(d, R.id.details_null));
    }

    @Test
    public void playlistDetailsMenuAndDrag() throws Exception {
        start("on");
        ext.save(songs(song(0), song(1), song(2)), "SongList", "跑步.json");
        ext.save("", "SongList", "夜跑.json");
        // The queue is KW1 KW2 KW3 with KW3 playing, so "next" means after index 2.
        cache.save(songs(song(0), song(1), song(2)), app, "Collection.json");
        cache.save(song(2).toString(), app, "nowPlaying.json");
        SongList_Details d = details("跑步");
        RecyclerView list = d.findViewById(R.id.details_list);
        row(list, 0).findViewById(R.id.item_more).performClick();
        item("添加到收藏");
        assertEquals("已添加到收藏", toast());
        row(list, 0).findViewById(R.id.item_more).performClick();
        item("添加到歌单");
        item("夜跑");
        assertEquals("已添加到歌单: 夜跑", toast());
        row(list, 1).findViewById(R.id.item_more).performClick();
        // Row 1 is KW2: taken out of the queue it leaves KW1 KW3, then goes in after the playing
        // KW3, giving KW1 KW3 KW2.
        item("下一首播放");
        // The toast follows background work, so it is polled.
        assertTrue(Host.until(() -> "已设置为下一首播放".equals(toast()), 5000));
        assertEquals(KW1 + " " + KW3 + " " + KW2, rids(cache.load(app, "Collection.json")));
        drag(list, 0, 2);
        assertEquals(KW2 + " " + KW3 + " " + KW1, rids(ext.load("SongList", "跑步.json")));
        // Row 2 is KW1 after the drag; deleting it from this playlist must leave the favourites
        // and 夜跑, where earlier steps added it, untouched.
        row(list, 2).findViewById(R.id.item_more).performClick();
        item("删除此音乐");
        ok();
        assertEquals("已删除：夏夜晚风", toast());
        assertEquals(KW2 + " " + KW3, rids(ext.load("SongList", "跑步.json")));
        assertEquals(KW1, rids(ext.load("SongList", "我的收藏.json")));
        assertEquals(KW1, rids(ext.load("SongList", "夜跑.json")));
    }

    @Test
    public void downloadFromThePlayerSavesFileLyricsAndEntry() throws Exception {
        start("on");
        // The current song and its lyrics are put in app storage before SongPlay opens, so it
        // shows them without a search.
        cache.save(song(0).toString(), app, "nowPlaying.json");
        cache.save("[{\"lineLyric\":\"夏夜的风吹过窗台\",\"time\":\"0.50\"}]", app, "songLyric.json");
        SongPlay play = Robolectric.buildActivity(SongPlay.class).setup().get();
        Host.pass(300);
        play.findViewById(R.id.xz).performClick();
        // The quality choices the sheet offers for a kw song under this config.
        assertEquals("hires flac24bit flac 320k 128k", items());
        item("flac");
        assertTrue(Host.until(() -> ext.load("SongList", "下载管理.json").contains(KW1), 20000));
        // The file is named name_rid.wav in Download whatever quality was chosen, and the entry's
        // url is that local path.
        File file = new File(DIR + "Download/夏夜晚风_" + KW1 + ".wav");
        assertEquals(file.getPath(), new JSONArray(ext.load("SongList", "下载管理.json")).getJSONObject(0).getString("url"));
        assertTrue(file.length() > 1000);
        // The lyrics are copied as they are to DownloadLyric/<name>.json.
        assertEquals(cache.load(app, "songLyric.json"), ext.load("DownloadLyric", "夏夜晚风.json"));
        assertTrue(Host.until(() -> notes().contains("夏夜晚风 下载完成"), 5000));
        // Downloading the same song again at another quality must report it as already downloaded.
        play.findViewById(R.id.xz).performClick();
        item("320k");
        assertTrue(Host.until(() -> notes().contains("夏夜晚风 已下载"), 20000));
        Host.pass(500);
        // Once idle, no notification mentioning 下载服务 may remain; the message lists what was still
        // shown.
        assertFalse(notes(), notes().contains("下载服务"));
    }

    @Test
    public void downloadTakesTheAudioAQqBackendRedirectsTo() throws Exception {
        start("on");
        // Only api3 changes from the config start wrote; it selects the backend used for tx songs.
        ext.save(new JSONObject(ext.load("Config", "Config.json")).put("api3", "nx").toString(), "Config", "Config.json");
        cache.save(song(0).put("rid", TX1).put("from", "tx").toString(), app, "nowPlaying.json");
        SongPlay play = Robolectric.buildActivity(SongPlay.class).setup().get();
        Host.pass(300);
        play.findViewById(R.id.xz).performClick();
        // A tx song is offered fewer qualities than a kw one.
        assertEquals("flac 320k 128k", items());
        item("320k");
        assertTrue(Host.until(() -> ext.load("SongList", "下载管理.json").contains(TX1), 20000));
        assertTrue(new File(DIR + "Download/夏夜晚风_" + TX1 + ".wav").length() > 1000);
        // An id the backend answers without a link: the download must fail with a toast instead of
        // writing a file.
        cache.save(song(0).put("rid", "001AbsentSong0").put("from", "tx").toString(), app, "nowPlaying.json");
        play.findViewById(R.id.xz).performClick();
        item("320k");
        assertTrue("a song the backend answers without a link", Host.until(() -> "获取链接失败: 无法获取指定音质及更低音质的链接".equals(toast()), 20000));
    }

    @Test
    public void downloadQueuesASecondSongAndCancelAllDropsTheQueue() throws Exception {
        start("on");
        DownloadManager service = Host.service(DownloadManager.class);
        // onStartCommand is called directly, so both downloads are queued before the looper runs
        // anything.
        service.onStartCommand(download(song(0)), 0, 1);
        service.onStartCommand(download(song(1)), 0, 2);
        // The queue notification names the first song and the count of two.
        Notification queue = note("下载队列中");
        assertEquals("夏夜晚风 等 2 首", queue.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // actions[1] of the queue notification cancels everything.
        queue.actions[1].actionIntent.send();
        assertTrue(Host.until(() -> notes().contains("所有下载已取消"), 5000));
        // A further second of running must not download the dropped second song.
        Host.pass(1000);
        assertFalse(ext.load("SongList", "下载管理.json").contains(KW2));
        assertFalse(notes().contains("下载队列中") || notes().contains("下载中"));
    }

    @Test
    public void downloadCancelCurrentGoesOnWithTheQueueOnceAndTheSongCanBeDownloadedAgain() throws Exception {
        start("on");
        DownloadManager service = Host.service(DownloadManager.class);
        long before = LOG.length();
        Intent slow = download(song(0));
        // a slow link: the first half comes, then the audio pauses, so the cancel lands mid-download
        service.onStartCommand(slow.putExtra("song_data", slow.getStringExtra("song_data").replace("320k", "320k&stall=3000")), 0, 1);
        service.onStartCommand(download(song(1)), 0, 2);
        assertTrue(Host.until(() -> notes().contains("下载中: 夏夜晚风"), 10000));
        // actions[0] of the progress notification cancels only the current download.
        note("下载中: 夏夜晚风").actions[0].actionIntent.send();
        assertTrue(Host.until(() -> notes().contains("海边的信 下载完成"), 20000));
        Host.pass(1000);
        // Splitting the log on the path gives one more part than it has occurrences, as long as
        // text follows the last one, since split drops trailing empty strings; one request means
        // the queued song was not fetched twice.
        assertEquals("the queued song is downloaded once", 1, asked(before).split("/audio/kw/" + KW2 + ".wav").length - 1);
        // A fresh start id for the song that was cancelled, which must now download in full.
        service.onStartCommand(download(song(0)), 0, 3);
        assertTrue(notes(), Host.until(() -> notes().contains("夏夜晚风 下载完成"), 20000));
        assertTrue(ext.load("SongList", "下载管理.json").contains(KW1));
    }

    @Test
    public void downloadsTabPlayAllAndTapPlaysTheLocalFileWithItsLyrics() throws Exception {
        start("off");
        // Both entries point at local files that downloaded() fetched and wrote.
        ext.save(songs(downloaded(0), downloaded(3)), "SongList", "下载管理.json");
        MainActivity main = tab(R.id.download);
        assertEquals("下载管理", shown(main, R.id.details_title));
        // first loaded, not played: a local song that plays out at once would rewrite nowPlaying.json while its fetchers read it
        PlayerScreensJobsTest.focusElsewhere();
        long before = LOG.length();
        row(main.findViewById(R.id.details_list), 1).performClick();
        // The current song's url is the local file path, not a server link.
        assertEquals(DIR + "Download/夏夜晚风 (Live)_" + WY + ".wav", new JSONObject(cache.load(app, "nowPlaying.json")).getString("url"));
        assertEquals(KW1 + " " + WY, rids(cache.load(app, "Collection.json")));
        MusicService s = Host.service(MusicService.class);
        // Polls until the player reports this duration and songLyric.json holds the lyric line
        // downloaded(3) stored.
        assertTrue(Host.until(() -> s.getDuration() == 12000 && cache.load(app, "songLyric.json").contains("台下的灯一盏盏亮起"), 20000));
        assertFetchedFromItsOwnSourceOnly(before);
        PlayerScreensJobsTest.focusBack();
        // After focusBack, play-all starts from the first entry, KW1.
        main.findViewById(R.id.bf_card).performClick();
        ok();
        assertEquals(KW1, now());
        assertTrue(Host.until(s::isPlaying, 20000));
    }

    @Test
    public void downloadsTabSharesTheFileAndDeletesEntryFileAndLyrics() throws Exception {
        start("on");
        ext.save(songs(downloaded(0), downloaded(1)), "SongList", "下载管理.json");
        MainActivity main = tab(R.id.download);
        RecyclerView list = main.findViewById(R.id.details_list);
        row(list, 0).findViewById(R.id.item_more).performClick();
        item("分享此歌曲");
        // Sharing opens a chooser; shared() checks the wrapped send intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = shared(chooser, "夏夜晚风_" + KW1 + ".wav");
        assertEquals("分享歌曲: 夏夜晚风 - 林间小溪\n音频文件已附加", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Querying the provider's URI must report the same size as the file on disk.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(new File(DIR + "Download/夏夜晚风_" + KW1 + ".wav").length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        row(list, 0).findViewById(R.id.item_more).performClick();
        item("删除此音乐");
        ok();
        assertEquals("已删除：夏夜晚风", toast());
        // The file and its lyrics are deleted off the main thread, hence the poll.
        assertTrue(Host.until(() -> !new File(DIR + "Download/夏夜晚风_" + KW1 + ".wav").exists()
                && !new File(DIR + "DownloadLyric/夏夜晚风.json").exists(), 5000));
        // A short pass before the entry list is read, so its rewrite has landed.
        Host.pass(300);
        assertEquals(KW2, rids(ext.load("SongList", "下载管理.json")));
    }

    @Test
    public void downloadsTabBatchDeleteAndDrag() throws Exception {
        start("on");
        ext.save(songs(downloaded(0), downloaded(1), downloaded(2)), "SongList", "下载管理.json");
        MainActivity main = tab(R.id.download);
        RecyclerView list = main.findViewById(R.id.details_list);
        drag(list, 0, 2);
        assertEquals(KW2 + " " + KW3 + " " + KW1, rids(ext.load("SongList", "下载管理.json")));
        // Long-press on row 0 (KW2) starts selection; a tap on row 1 (KW3) adds to it.
        row(list, 0).performLongClick();
        row(list, 1).performClick();
        assertEquals("已选择2首歌", shown(main, R.id.details_null));
        main.findViewById(R.id.delete).performClick();
        ok();
        assertEquals("已删除 2 首歌曲", toast());
        // Both selected songs lose their audio and lyrics; KW1's file must survive.
        assertTrue(Host.until(() -> !new File(DIR + "Download/海边的信_" + KW2 + ".wav").exists()
                && !new File(DIR + "DownloadLyric/Morning Light.json").exists(), 5000));
        assertTrue(new File(DIR + "Download/夏夜晚风_" + KW1 + ".wav").exists());
        assertEquals(KW1, rids(ext.load("SongList", "下载管理.json")));
        // shown again (as a pager tells it) with a stored list that no longer parses: its rows go with the list
        ext.save("[{", "SongList", "下载管理.json");
        // setUserVisibleHint(true) is how the fragment is told it is shown, making it reload the
        // file.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof com.music.UI.Download_Details) f.setUserVisibleHint(true);
        Host.pass(100);
        assertEquals(0, list.getChildCount());
    }

    // ---------------------------------------------------------------- helpers

    /** Config as the app's own server hands it out, the mis-touch confirm on or off, no update check or group notice. */
    void start(String mistouch) throws Exception {
        Host.wipe();
        // repeat one: a song that plays out (here at once) starts again, so the song a job started stays the one playing
        cache.save("1", app, "play_mode.json");
        Host.boot();
        // Every field is fixed except Mistouch, which the argument replaces.
        JSONObject config = new JSONObject("{\"api\":\"ikun\",\"quality\":\"320k\",\"qualitys\":\"320k\",\"slide\":\"on\","
                + "\"SongList\":\"kw\",\"ListName\":\"最热\",\"Mistouch\":\"on\",\"Pic\":\"\",\"NewApp\":\"off\",\"api1\":\"lc\","
                + "\"api2\":\"ikun\",\"api3\":\"cy\",\"Msou\":\"kw\",\"LrcX\":\"off\",\"Msou1\":\"kw\",\"Capsule\":\"off\"}");
        ext.save(config.put("Mistouch", mistouch).toString(), "Config", "Config.json");
        // Written with commit, which is synchronous, so the value is stored before any activity
        // reads it.
        app.getSharedPreferences("dialog_config", 0).edit().putLong("last_show_time", System.currentTimeMillis()).commit();
    }

    /** The app as the launcher opens it, then a tap on a tab of the bottom bar. */
    static MainActivity tab(int id) {
        // setup brings the activity to resumed; the passes let its first load and then the tab's
        // fragment finish.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pass(300);
        main.findViewById(id).performClick();
        Host.pass(500);
        return main;
    }

    SongList_Details details(String name) {
        // The "name" extra selects the playlist file under SongList.
        SongList_Details d = Robolectric.buildActivity(SongList_Details.class,
                new Intent(app, SongList_Details.class).putExtra("name", name)).setup().get();
        Host.pass(200);
        return d;
    }

    static JSONObject song(int i) throws Exception {
        String id = SONGS[i][0];
        // A fresh object each call, so callers may put into it freely; url is empty and from is
        // "wy" only for WY.
        return new JSONObject().put("rid", id).put("name", SONGS[i][1]).put("artist", SONGS[i][2])
                .put("pic", "http://img1.kwcdn.kuwo.cn/star/albumcover/120/" + id + ".png")
                .put("lrc", "http://www.kuwo.cn/openapi/v1/www/lyric/getlyric?musicId=" + id).put("url", "").put("from", id.equals(WY) ? "wy" : "kw");
    }

    /** A song as DownloadManager records it: the audio under Download/, its lyrics (first line) under DownloadLyric/. */
    JSONObject downloaded(int i) throws Exception {
        // The path and name follow the name_rid.wav pattern the download tests expect.
        File f = new File(DIR + "Download/" + SONGS[i][1] + "_" + SONGS[i][0] + ".wav");
        f.getParentFile().mkdirs();
        // The audio is fetched from the server by from tag and id, so the file is one the player
        // can decode.
        try (InputStream in = new URL("http://kw-api.example/audio/" + song(i).getString("from") + "/" + SONGS[i][0] + ".wav").openStream()) {
            Files.write(f.toPath(), in.readAllBytes());
        }
        JSONObject line = new JSONObject().put("lineLyric", SONGS[i][3]).put("time", "0.50");
        ext.save(new JSONArray().put(line).toString(), "DownloadLyric", SONGS[i][1] + ".json");
        // The entry's url is the local path, the mark of a downloaded song.
        return song(i).put("url", f.getPath());
    }

    static String songs(JSONObject... s) {
        JSONArray a = new JSONArray();
        for (JSONObject o : s) a.put(o);
        return a.toString();
    }

    /**
     * Ids in array order, space-joined; the input must parse as a JSON array, so an empty file
     * throws here.
     */
    static String rids(String json) throws Exception {
        JSONArray a = new JSONArray(json);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) r.add(a.getJSONObject(i).getString("rid"));
        return String.join(" ", r);
    }

    /**
     * A tapped NetEase song's lyrics and comments come from NetEase only: once its comments were asked for (the tap's
     * fetchers start together), nothing was asked of Kuwo with its id.
     */
    static void assertFetchedFromItsOwnSourceOnly(long before) {
        // The comments request carries this id; once it shows, a further half second lets the
        // other fetchers started by the same tap send theirs.
        assertTrue(Host.until(() -> asked(before).contains("R_SO_4_" + WY), 10000));
        Host.pass(500);
        String asked = asked(before);
        // Neither the lyric link form song() builds nor the kw-api query may carry the WY id.
        assertFalse(asked, asked.contains("musicId=" + WY) || asked.contains("kw-api.example/?id=" + WY));
    }

    /** What the stand-in server was asked from byte {@code from} of its log on. */
    static String asked(long from) {
        try {
            byte[] all = Files.readAllBytes(LOG.toPath());
            // Offsets come from earlier LOG.length() calls, which fall between whole requests.
            return new String(all, (int) from, all.length - (int) from, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    String now() throws Exception {
        // Reads the current song afresh from storage, so it sees what the last action wrote.
        return new JSONObject(cache.load(app, "nowPlaying.json")).getString("rid");
    }

    static String started(Activity a) {
        // Each call takes the next started intent off the shadow's queue, so calls see activities
        // in start order; with none left it throws.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** The audio file a share chooser carries: ACTION_SEND of audio/* with a readable content URI of the app's FileProvider. */
    static Uri shared(Intent chooser, String file) {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " audio/*", send.getAction() + " " + send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name is URI-encoded in the path, so Chinese names appear escaped.
        assertEquals("content://com.music.provider/download/" + Uri.encode(file), uri.toString());
        return uri;
    }

    /** The intent SongPlay starts the download service with, its url what MusicQualityHelper resolved. */
    Intent download(JSONObject song) throws Exception {
        // Puts the url into the object passed in; song() returns a new one each time.
        song.put("url", "http://kw-api.example/audio/kw/" + song.getString("rid") + ".wav?quality=320k");
        return new Intent(app, DownloadManager.class).setAction("START_DOWNLOAD").putExtra("song_data", song.toString());
    }

    List<Notification> shownNotes() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    Notification note(String title) {
        // First match on the exact title; the error lists every title and text on show.
        for (Notification n : shownNotes()) if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        throw new AssertionError("no notification " + title + " in " + notes());
    }

    /** Title and text of each notification on show. */
    String notes() {
        StringBuilder b = new StringBuilder();
        // A missing title or text appends as "null".
        for (Notification n : shownNotes())
            b.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        return b.toString();
    }

    /** Fills in and sends the import sheet the add button's second choice opens. */
    static void importSheet(MainActivity main, String platform, String name, String link) {
        main.findViewById(R.id.fab_add_playlist).performClick();
        item("导入歌单");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The sheet's fields in layout order: name first, link second.
        List<EditText> fields = all(sheet, EditText.class);
        fields.get(0).setText(name);
        fields.get(1).setText(link);
        // The platform is picked by tapping the view showing its name, before sending.
        text(sheet, platform).performClick();
        text(sheet, "导入").performClick();
        Host.pass(100);
    }

    static View row(RecyclerView list, int i) {
        // The short pass lets layout finish; a row not laid out has no view holder, and the call
        // then throws.
        Host.pass(50);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static String names(RecyclerView list) {
        List<String> n = new ArrayList<>();
        // Row titles are collected and sorted, so the result ignores adapter order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) n.add(((TextView) row(list, i).findViewById(R.id.list_name)).getText().toString());
        Collections.sort(n);
        return String.join(" ", n);
    }

    static View rowOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (name.equals(((TextView) row(list, i).findViewById(R.id.list_name)).getText().toString())) return row(list, i);
        throw new AssertionError("no row " + name);
    }

    /** Drags a row by its handle, as a quick finger does: in one frame, just past the target row (rows between are jumped). */
    static void drag(RecyclerView list, int from, int to) {
        View handle = row(list, from).findViewById(R.id.drag_handle);
        int[] l = new int[2], h = new int[2];
        list.getLocationInWindow(l);
        handle.getLocationInWindow(h);
        // Touch points are relative to the list, taken at the handle's centre.
        float x = h[0] - l[0] + handle.getWidth() / 2f, y = h[1] - l[1] + handle.getHeight() / 2f;
        // just past the next row's bottom: at the list's edge the drag helper would scroll on every frame, for ever here
        float dy = row(list, to).getBottom() - row(list, from).getBottom() + 4;
        // The target point must lie inside the list's padded area.
        assertTrue(row(list, to).getBottom() + 4 < list.getHeight() - list.getPaddingBottom());
        long t = SystemClock.uptimeMillis();
        // Three moves to the same point 20 ms apart, each followed by a 30 ms pass, then the lift
        // at 300 ms; the final pass lets the new order be saved.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
            Host.pass(30);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
        Host.pass(500);
    }

    static <T extends View> List<T> all(View root, Class<T> cls) {
        List<T> found = new ArrayList<>();
        // Depth-first, the root before its children, so fields come in layout order.
        if (cls.isInstance(root)) found.add(cls.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), cls));
        return found;
    }

    static <T extends View> T first(View root, Class<T> cls) {
        // Throws when the tree holds no view of that class.
        return all(root, cls).get(0);
    }

    static View text(View root, String text) {
        // Buttons are TextViews, so this also finds a button by its label.
        for (TextView v : all(root, TextView.class)) if (text.equals(v.getText().toString())) return v;
        throw new AssertionError("no " + text);
    }

    static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        // Throws for a dialog that is not an AlertDialog, such as the bottom sheets.
        return (AlertDialog) d;
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String items() {
        ListView items = dialog().getListView();
        List<String> all = new ArrayList<>();
        // Entries as the list adapter gives them, space-joined in order.
        for (int i = 0; i < items.getCount(); i++) all.add(String.valueOf(items.getItemAtPosition(i)));
        return String.join(" ", all);
    }

    /** Taps an entry of the list dialog on top. */
    static void item(String text) {
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (text.equals(String.valueOf(items.getItemAtPosition(i)))) {
                // The view argument is null; the handler is expected to use the position only.
                items.performItemClick(null, i, i);
                Host.pass(100);
                return;
            }
        throw new AssertionError("no " + text);
    }

    /** Taps the positive button of the dialog on top (its handler runs from the main looper). */
    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pass(100);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
