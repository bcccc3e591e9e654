/*
 * Drives the older playlists screen (SongList) and downloads screen (Download_Details) under
 * Robolectric. It reuses ListJobsTest's fixture through the lists field and its static helpers for
 * rows, dialogs, menu items, toasts and saved JSON. Tests seed playlist files as
 * SongList/<name>.json in external storage, build the activity, then click rows, overflow menus
 * and dialog buttons. They check the names shown, the toast, the files left behind, and the
 * activity or service that ends up started. The play queue and current song are read back from the
 * app cache's Collection.json and nowPlaying.json.
 */
package com.music;

import static com.music.ListJobsTest.DIR;
import static com.music.ListJobsTest.KW1;
import static com.music.ListJobsTest.KW2;
import static com.music.ListJobsTest.WY;
import static com.music.ListJobsTest.all;
import static com.music.ListJobsTest.dialog;
import static com.music.ListJobsTest.first;
import static com.music.ListJobsTest.item;
import static com.music.ListJobsTest.message;
import static com.music.ListJobsTest.names;
import static com.music.ListJobsTest.ok;
import static com.music.ListJobsTest.rids;
import static com.music.ListJobsTest.row;
import static com.music.ListJobsTest.rowOf;
import static com.music.ListJobsTest.shared;
import static com.music.ListJobsTest.shown;
import static com.music.ListJobsTest.song;
import static com.music.ListJobsTest.songs;
import static com.music.ListJobsTest.started;
import static com.music.ListJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.music.Service.MusicService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** The older playlists and downloads screens (activities com.music.SongList and com.music.Download_Details), opened by explicit intent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class OldListScreensJobsTest {
    /**
     * The shared fixture: start prepares the app with the given on/off value, and ext, cache and
     * app reach the storage the screens read and write.
     */
    final ListJobsTest lists = new ListJobsTest();

    @Test
    public void playlistsActivityListsOpensCreatesRenamesAndDeletes() throws Exception {
        lists.start("on");
        // Two empty built-in playlists and one holding a single song. The list shows them in a
        // different order from these saves, with 下载管理 first.
        lists.ext.save("", "SongList", "我的收藏.json");
        lists.ext.save("", "SongList", "下载管理.json");
        lists.ext.save(songs(song(0)), "SongList", "跑步.json");
        SongList screen = Robolectric.buildActivity(SongList.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.gedan_list);
        assertEquals("下载管理 我的收藏 跑步", names(list));
        assertEquals("跑步", ((TextView) row(list, 2).findViewById(R.id.list_name)).getText().toString());
        // Each playlist opens by name. Here the downloads playlist goes to Download_Details and
        // the other two go to SongList_Details, each with the name as the "name" extra.
        String[][] opens = {{"下载管理", Download_Details.class.getName()}, {"我的收藏", SongList_Details.class.getName()}, {"跑步", SongList_Details.class.getName()}};
        for (String[] o : opens) {
            rowOf(list, o[0]).performClick();
            Intent open = shadowOf(screen).getNextStartedActivity();
            assertEquals(o[1] + " " + o[0], open.getComponent().getClassName() + " " + open.getStringExtra("name"));
        }
        // Creating a playlist: the add button opens a dialog whose first EditText takes the name,
        // and OK confirms it.
        screen.findViewById(R.id.fab_add_playlist).performClick();
        first(dialog().getWindow().getDecorView(), EditText.class).setText("夜跑");
        ok();
        assertEquals("歌单创建成功", toast());
        // Renaming goes through the row's overflow button and the 重命名 menu entry, then a second
        // name dialog.
        rowOf(list, "夜跑").findViewById(R.id.item_more).performClick();
        item("重命名");
        first(dialog().getWindow().getDecorView(), EditText.class).setText("晨跑");
        ok();
        assertEquals("重命名成功", toast());
        // Deleting asks for confirmation, so OK is needed before the toast and the list change.
        rowOf(list, "跑步").findViewById(R.id.item_more).performClick();
        item("删除");
        ok();
        assertEquals("删除成功", toast());
        assertEquals("下载管理 我的收藏 晨跑", names(list));
        // The renamed playlist's file holds nothing, since no song was ever added to 夜跑.
        assertEquals("", lists.ext.load("SongList", "晨跑.json"));
        // For a built-in playlist the menu offers a notice entry; choosing it only toasts that
        // defaults cannot be changed.
        rowOf(list, "我的收藏").findViewById(R.id.item_more).performClick();
        item("系统默认歌单不可操作");
        assertEquals("系统默认歌单不允许修改或删除", toast());
    }

    @Test
    public void playlistsActivityImportsKuwoNetEaseAndQqLinks() throws Exception {
        lists.start("on");
        SongList screen = Robolectric.buildActivity(SongList.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.gedan_list);
        // Each row gives the spinner index, the playlist name, the share link, and the expected
        // "song count from-code" of the saved list. The second row imports the same id through
        // another link form.
        String[][] imports = {
                {"0", "酷我", "https://www.kuwo.cn/playlist_detail/3712345", "3 kw"},
                {"0", "酷我分享", "http://m.kuwo.cn/newh5app/playlist_detail/3712345?from=share", "3 kw"},
                {"1", "网易", "https://music.163.com/playlist?id=2468102", "2 wy"},
                {"2", "QQ", "https://i.y.qq.com/n2/m/share/details/taoge.html?platform=11&hosteuin=oKoAoKcz&id=7256912505&ADTAG=qfshare", "1 tx"}};
        for (String[] i : imports) {
            importDialog(screen, Integer.parseInt(i[0]), i[1], i[2]);
            // Import runs in the background, so wait until the new name appears in the list.
            assertTrue(i[1], Host.until(() -> names(list).contains(i[1]), 15000));
            // The saved file is checked too, not only the row: its length and the from field of
            // its first song.
            JSONArray got = new JSONArray(lists.ext.load("SongList", i[1] + ".json"));
            assertEquals(i[3], got.length() + " " + got.getJSONObject(0).getString("from"));
        }
        // A platform-1 link without an id is rejected with a toast, and no playlist file is
        // written.
        importDialog(screen, 1, "没有", "https://music.163.com/playlist");
        assertEquals("链接格式错误，请检查网易云音乐歌单链接", toast());
        assertFalse(new File(DIR + "SongList/没有.json").exists());
    }

    @Test
    public void downloadsActivityPlaysAllAndFromATappedSong() throws Exception {
        lists.start("off");
        lists.ext.save(songs(lists.downloaded(0), lists.downloaded(3)), "SongList", "下载管理.json");
        // The title and the song count line come from the seeded file, which holds two downloaded
        // songs.
        Download_Details screen = downloads();
        assertEquals("下载管理 2 首歌曲", shown(screen, R.id.details_title) + " " + shown(screen, R.id.details_null));
        // first loaded, not played: a local song that plays out at once would rewrite nowPlaying.json while its fetchers read it
        PlayerScreensJobsTest.focusElsewhere();
        // The request log's length marks where assertFetchedFromItsOwnSourceOnly starts looking.
        long before = ListJobsTest.LOG.length();
        // Tapping the second song asks to replace the queue with this playlist; confirming starts
        // from the tapped song.
        row(screen.findViewById(R.id.details_list), 1).performClick();
        assertEquals("确定要将播放列表替换为下载管理吗？", message());
        ok();
        // A downloaded song's url is its local file, named <name>_<rid>.wav under Download. For
        // example, 夏夜晚风 (Live) with rid WY gives Download/夏夜晚风 (Live)_<WY>.wav.
        assertEquals(DIR + "Download/夏夜晚风 (Live)_" + WY + ".wav", new JSONObject(lists.cache.load(lists.app, "nowPlaying.json")).getString("url"));
        assertEquals(SongPlay.class.getName(), started(screen));
        ListJobsTest.assertFetchedFromItsOwnSourceOnly(before);
        // Focus is restored before play-all, whose playback is awaited at the end of the test.
        PlayerScreensJobsTest.focusBack();
        // Play-all starts from the first song, KW1, and writes the whole playlist in its order to
        // Collection.json.
        screen.findViewById(R.id.bf_card).performClick();
        ok();
        assertEquals(KW1, lists.now());
        assertEquals(KW1 + " " + WY, rids(lists.cache.load(lists.app, "Collection.json")));
        assertEquals(SongPlay.class.getName(), started(screen));
        // The service is reached through Host and must report playing within 15 s.
        assertTrue(Host.until(Host.service(MusicService.class)::isPlaying, 15000));
    }

    @Test
    public void downloadsActivitySharesAndDeletes() throws Exception {
        lists.start("on");
        lists.ext.save(songs(lists.downloaded(0), lists.downloaded(1)), "SongList", "下载管理.json");
        Download_Details screen = downloads();
        RecyclerView list = screen.findViewById(R.id.details_list);
        // Sharing from the overflow menu starts an intent that carries the downloaded file of the
        // second song.
        row(list, 1).findViewById(R.id.item_more).performClick();
        item("分享此歌曲");
        shared(shadowOf(screen).getNextStartedActivity(), "海边的信_" + KW2 + ".wav");
        // Deletion is confirmed in a dialog, and the count line drops to one song at once.
        row(list, 1).findViewById(R.id.item_more).performClick();
        item("删除此音乐");
        ok();
        assertEquals("已删除：海边的信", toast());
        assertEquals("1 首歌曲", shown(screen, R.id.details_null));
        // The file itself is removed in the background, so poll until it is gone.
        assertTrue(Host.until(() -> !new File(DIR + "Download/海边的信_" + KW2 + ".wav").exists(), 15000));
        // Only the deleted song leaves 下载管理.json; KW1 stays.
        assertEquals(KW1, rids(lists.ext.load("SongList", "下载管理.json")));
    }

    @Test
    public void downloadsActivityPlayAllOfAnEmptyListKeepsTheQueue() throws Exception {
        lists.start("on");
        // The queue is seeded with one song so any change to Collection.json would show.
        String queue = songs(song(0));
        lists.cache.save(queue, lists.app, "Collection.json");
        lists.ext.save("[]", "SongList", "下载管理.json");
        // Play-all on an empty playlist still asks first. Confirming only toasts, and the queue is
        // left exactly as saved.
        downloads().findViewById(R.id.bf_card).performClick();
        ok();
        assertEquals("歌单为空", toast());
        assertEquals(queue, lists.cache.load(lists.app, "Collection.json"));
    }

    /**
     * Opens the downloads screen for 下载管理 through the "name" extra. It then lets 200 ms pass so
     * the list is loaded before a test reads it.
     */
    Download_Details downloads() {
        Download_Details d = Robolectric.buildActivity(Download_Details.class,
                new Intent(lists.app, Download_Details.class).putExtra("name", "下载管理")).setup().get();
        Host.pass(200);
        return d;
    }

    /** The import dialog a long press on the add button opens: name, link, platform (0 Kuwo, 1 NetEase, 2 QQ). */
    static void importDialog(SongList screen, int platform, String name, String link) {
        screen.findViewById(R.id.fab_add_playlist).performLongClick();
        AlertDialog d = dialog();
        // Field order matters: the first EditText found is the name and the second is the link, so
        // reordering the dialog's layout breaks every import here.
        List<EditText> fields = all(d.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(name);
        fields.get(1).setText(link);
        first(d.getWindow().getDecorView(), Spinner.class).setSelection(platform);
        ok();
    }
}
