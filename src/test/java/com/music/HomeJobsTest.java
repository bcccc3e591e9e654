/*
 * Robolectric tests start MainActivity on a phone reset by begin, then drive tabs, dialogs, sheets
 * and Home's lists. They assert on what is shown and on files in the app's private dir and under
 * MeloYou on external storage. Plain-http requests go through the proxy port in http.proxyPort.
 * Tests cut the network by pointing that port at 9, or at a loopback socket that accepts and never
 * answers; online() sets 80 again after each test. Host.until polls a condition for up to LONG ms,
 * so asynchronous loads are awaited instead of slept through.
 */
package com.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.music.Service.MusicService;
import com.music.Tool.CacheData;
import com.music.Tool.ExternalCacheData;
import com.music.UI.Download_Details;
import com.music.UI.Home;
import com.music.UI.LoveList;
import com.music.UI.Set;
import com.music.UI.SongList;
import com.music.Utils.LoadingBottomSheet;
import com.music.Utils.TitleBottomSheet;
import com.music.Utils.UpdateBottomSheet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app's start and tabs, first-run set-up, Home's charts and Daily Mix, the mini player. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Two %s slots, filled in begin: SongList, the chart source, and NewApp; 15 keys, and
     * incompleteConfigBringsThePrompt shows that dropping Msou1 alone brings the update prompt.
     */
    private static final String CONFIG = "{\"api\":\"ikun\",\"quality\":\"320k\",\"qualitys\":\"320k\",\"slide\":\"on\","
            + "\"SongList\":\"%s\",\"ListName\":\"最热\",\"Mistouch\":\"on\",\"Pic\":\"\",\"NewApp\":\"%s\",\"api1\":\"lc\","
            + "\"api2\":\"ikun\",\"api3\":\"cy\",\"Msou\":\"kw\",\"LrcX\":\"off\",\"Msou1\":\"kw\"}";
    /**
     * Three kw songs in Song's shape; the mini-player test saves the first object alone as
     * nowPlaying.json.
     */
    private static final String SONGS = "[{\"rid\":\"308768246\",\"name\":\"夏夜晚风\",\"artist\":\"林间小溪\","
            + "\"pic\":\"http://img1.kwcdn.kuwo.cn/star/albumcover/120/308768246.png\",\"lrc\":\"\",\"url\":\"\",\"from\":\"kw\"},"
            + "{\"rid\":\"228908\",\"name\":\"海边的信\",\"artist\":\"蓝鲸乐队\",\"pic\":\"\",\"lrc\":\"\",\"url\":\"\",\"from\":\"kw\"},"
            + "{\"rid\":\"94237\",\"name\":\"Morning Light\",\"artist\":\"Echo Lane\",\"pic\":\"\",\"lrc\":\"\",\"url\":\"\",\"from\":\"kw\"}]";
    /**
     * Where ExternalCacheData puts its folder with external storage at /storage/emulated/0.
     */
    private static final String APP = "/storage/emulated/0/MeloYou/";
    /**
     * Poll limit for Host.until in milliseconds: 60000 is one minute.
     */
    private static final int LONG = 60000;
    private final CacheData cache = new CacheData();

    @After
    public void online() {
        // Runs after every test, so a test that sent http to a dead port does not leave later
        // tests offline.
        System.setProperty("http.proxyPort", "80");
    }

    @Test
    public void startOpensHomeAndTabsSwitchKeepingState() {
        begin("kw", "off", true);
        MainActivity a = start();
        Home home = fragment(a, Home.class);
        View homeView = home.getView();
        assertTrue(home.isVisible());
        tab(a, R.id.set);
        Set set = fragment(a, Set.class);
        // Switching tabs hides the previous page instead of removing it, so the same instances
        // come back.
        assertTrue(set.isVisible() && home.isHidden());
        tab(a, R.id.lovelist);
        assertTrue(fragment(a, LoveList.class).isVisible() && set.isHidden());
        tab(a, R.id.songlist);
        assertTrue(fragment(a, SongList.class).isVisible());
        tab(a, R.id.set);
        assertSame(set, fragment(a, Set.class));
        tab(a, R.id.home);
        assertTrue(home.isVisible());
        // Home kept the same view across the hidden tabs.
        assertSame(homeView, home.getView());
        // Downloads replaces the others; it is new on each visit and Home is made again after it.
        tab(a, R.id.download);
        Download_Details downloads = fragment(a, Download_Details.class);
        assertTrue(downloads.isVisible());
        // Replace removed Home from the manager; the same Home object comes back below with a new
        // view.
        assertFalse(home.isAdded());
        tab(a, R.id.home);
        assertTrue(home.isVisible());
        assertNotSame(homeView, home.getView());
        // Home bound MusicService again for its new view; its first binding went with it
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        tab(a, R.id.download);
        // Each visit to Downloads builds a new Download_Details instead of reusing the last one.
        assertNotSame(downloads, fragment(a, Download_Details.class));
    }

    @Test
    public void tabsSwitchTheRestoredPagesAfterTheActivityIsRecreated() {
        begin("kw", "off", true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Host.pass(100);
        tab(c.get(), R.id.set);
        // recreate rebuilds the activity, and its fragment manager restores the pages; fragment()
        // then reads them from the new activity.
        MainActivity a = c.recreate().get();
        Host.pass(100);
        Set set = fragment(a, Set.class);
        assertTrue(set.isVisible());
        // the restored pages are hidden and shown, none added over them
        tab(a, R.id.home);
        assertTrue(fragment(a, Home.class).isVisible() && set.isHidden());
        tab(a, R.id.lovelist);
        assertTrue(fragment(a, LoveList.class).isVisible() && fragment(a, Home.class).isHidden() && set.isHidden());
    }

    @Test
    public void firstRunMakesFoldersAndDownloadsTheConfig() throws Exception {
        // null writes no Config.json, the state of a first run.
        begin(null, null, true);
        MainActivity a = start();
        for (String f : new String[] {"Config", "SongList", "Download", "KEYS", "DownloadLyric"}) assertTrue(f, new File(APP + f).isDirectory());
        for (String f : new String[] {"KEYS/XLMUSIC.txt", "History/历史搜索.json", "SongList/我的收藏.json", "SongList/下载管理.json"}) {
            // exists() is checked too because length() is 0 both for an empty file and for a
            // missing one.
            assertEquals(f, 0, new File(APP + f).length());
            assertTrue(f, new File(APP + f).exists());
        }
        assertEquals("", cache.load(a, "Collection.json"));
        // A fresh start holds "true" in err.json, the value a crash log replaces.
        assertEquals("true", cache.load(a, "err.json"));
        // The log length before the click marks where this test's requests begin, so asked(before)
        // sees only those.
        long before = ListJobsTest.LOG.length();
        click(dialog("版本相对应配置文件需要更新哦"), AlertDialog.BUTTON_POSITIVE);
        // The restart dialog shows that the config download has finished.
        assertTrue(Host.until(() -> dialog("下载完成，需要重启哦") != null, LONG));
        assertTrue(ListJobsTest.asked(before).contains("GET https://music-app.example/app/settingjson.txt\n"));
        JSONObject config = new JSONObject(new ExternalCacheData().load("Config", "Config.json"));
        // The downloaded config has 16 keys, one more than CONFIG.
        assertEquals(16, config.length());
        assertEquals("最热", config.getString("ListName"));
        assertEquals("新版配置更新成功", ShadowToast.getTextOfLatestToast());
        // The restart button ends the process: it is left alone.
    }

    @Test
    public void incompleteConfigBringsThePrompt() {
        begin("kw", "on", true);
        // Removes Msou1 from the saved config; the start below must treat the config as outdated.
        new ExternalCacheData().save(String.format(CONFIG, "kw", "on").replace(",\"Msou1\":\"kw\"", ""), "Config", "Config.json");
        start();
        assertNotNull(dialog("版本相对应配置文件需要更新哦"));
    }

    @Test
    public void groupAnnouncementOpensTheLinkAtMostEveryThreeDays() {
        // quiet false stores no last_show_time, so the group announcement is due.
        begin("kw", "off", false);
        MainActivity a = start();
        assertTrue(Host.until(() -> dialog("欢迎加入官方交流群！") != null, LONG));
        click(dialog("欢迎加入官方交流群！"), AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://qm.qq.com/q/PLACEHOLDER", view.getDataString());
        // The link is opened as a browsable ACTION_VIEW intent.
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        Host.pass(3000);
        // A start right after shows no further dialog within 3 s, since three days have not
        // passed.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noticeSheetShowsUntilTheUserStopsIt() {
        begin("kw", "on", true);
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.until(() -> fragment(left.get(), TitleBottomSheet.class) != null, LONG));
        // The first activity is torn down while its sheet is showing.
        left.pause().stop().destroy();
        Host.pass(500);
        // A teardown does not call onCancel, so title.json is not "true" after it.
        assertNotEquals("a sheet torn down with its screen was not read", "true", cache.load(left.get(), "title.json"));
        MainActivity a = start();
        assertTrue(Host.until(() -> fragment(a, TitleBottomSheet.class) != null, LONG));
        TitleBottomSheet sheet = fragment(a, TitleBottomSheet.class);
        assertEquals("欢迎使用！本应用仅供学习交流，请支持正版音乐。", text(sheet.getView(), R.id.update_content));
        // cancel() is the user's close, which calls onCancel and writes "true".
        sheet.getDialog().cancel();
        Host.pass(500);
        assertEquals("true", cache.load(a, "title.json"));
        MainActivity b = start();
        Host.pass(3000);
        // With title.json at "true", the third start shows no sheet within 3 s.
        assertNull(fragment(b, TitleBottomSheet.class));
    }

    @Test
    public void updateSheetShowsWhenTheServerHasAnotherVersion() throws Exception {
        begin("kw", "on", true);
        String catalog = System.getProperty("standin.catalog");
        File changed = new File("target/tmp/catalog-1.6.0.json");
        Files.writeString(changed.toPath(), Files.readString(new File(catalog).toPath()).replace("\"appversion.txt\": \"1.5.2\"", "\"appversion.txt\": \"1.6.0\""));
        // Points the catalog property at a copy whose appversion.txt reads 1.6.0, so the server
        // reports another version; finally sets the old path back.
        System.setProperty("standin.catalog", changed.getAbsolutePath());
        try {
            MainActivity a = start();
            assertTrue(Host.until(() -> fragment(a, UpdateBottomSheet.class) != null, LONG));
            View sheet = fragment(a, UpdateBottomSheet.class).getView();
            assertEquals("发现更新哦", text(sheet, R.id.update_title));
            assertTrue(text(sheet, R.id.update_content).startsWith("1.5.2 更新内容："));
            sheet.findViewById(R.id.btn_update_now).performClick();
            assertEquals("https://qm.qq.com/q/PLACEHOLDER", shadowOf(a).getNextStartedActivity().getDataString());
            Host.pass(500);
            // The tap started the link and dismissed the sheet, so it is gone after the pass.
            assertNull(fragment(a, UpdateBottomSheet.class));
        } finally {
            System.setProperty("standin.catalog", catalog);
        }
    }

    @Test
    public void offlineStartShowsNoSheetAndCachesNoEmptyChart() {
        begin("kw", "on", true);
        System.setProperty("http.proxyPort", "9");   // offline: plain http (the app's server, Kuwo) is refused
        MainActivity a = start();
        // Offline, the chart load ends with "[]" in rankingList.json.
        assertTrue(Host.until(() -> "[]".equals(cache.load(a, "rankingList.json")), LONG));
        Host.pass(2000);
        assertNull(fragment(a, UpdateBottomSheet.class));
        // Neither sheet is shown when its request fails.
        assertNull(fragment(a, TitleBottomSheet.class));
        online();
        MainActivity b = start();
        // The online start still fetches and shows two charts, so the cached empty list is not
        // reused.
        assertTrue(Host.until(() -> names(b.findViewById(R.id.hot_list), R.id.grid_name).size() == 2, LONG));
    }

    @Test
    public void crashLeavesItsLogAndHomeTellsOnce() throws Exception {
        begin("kw", "off", true);
        start();
        // An exception on a plain thread reaches the default handler the app installed at start;
        // join waits until the log is written.
        Thread worker = new Thread(() -> { throw new IllegalStateException("boom"); });
        worker.start();
        worker.join();
        Application app = RuntimeEnvironment.getApplication();
        String log = cache.load(app, "err.json");
        assertTrue(log, log.contains("IllegalStateException: boom"));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the same text as err.json.
        assertEquals(log, clip.getPrimaryClip().getItemAt(0).getText().toString());
        start();
        click(dialog("刚刚软件发生了崩溃，为了软件能修复此bug，崩溃日志已自动复制至剪切板，希望前往交流群反馈"), AlertDialog.BUTTON_NEGATIVE);
        // The crash dialog's negative button sets err.json back to "true".
        assertEquals("true", cache.load(app, "err.json"));
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        // The third start shows no dialog, because err.json reads "true" again.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void chartsFillFromTheKuwoCategoryAndATapOpensTheChart() throws Exception {
        begin("kw", "off", true);
        MainActivity a = start();
        RecyclerView grid = a.findViewById(R.id.hot_list);
        assertTrue(Host.until(() -> names(grid, R.id.grid_name).size() == 2, LONG));
        // Two chart tiles come from the kw category.
        assertEquals(List.of("翻唱也好听", "海边散步"), names(grid, R.id.grid_name));
        // "3 夏日晚风精选": three Daily Mix pages, and the title of the one shown.
        assertTrue(Host.until(() -> mix(a).equals("3 夏日晚风精选"), LONG));
        grid.getChildAt(0).performClick();
        Intent open = opened(a);
        assertEquals(Bang_Details.class.getName(), open.getComponent().getClassName());
        JSONArray songs = new JSONArray(cache.load(a, "Bang_Details.json"));
        assertEquals(2, songs.length());
        assertEquals("夏夜晚风", songs.getJSONObject(0).getString("name"));
        // The tile tap writes that chart's two songs to Bang_Details.json before Bang_Details
        // starts.
        assertEquals("kw", songs.getJSONObject(1).getString("from"));
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.daily_mix_pager)).getChildAt(0)).getChildAt(0).performClick();
        assertEquals(Bang_Details.class.getName(), opened(a).getComponent().getClassName());
        songs = new JSONArray(cache.load(a, "Bang_Details.json"));
        assertEquals(3, songs.length());
        // The Daily Mix tap does the same with its three songs.
        assertEquals("Morning Light", songs.getJSONObject(2).getString("name"));
    }

    @Test
    public void switchingSourceRefetchesSavesAndDailyMixOpensItsChart() throws Exception {
        begin("kw", "off", true);
        MainActivity a = start();
        RecyclerView grid = a.findViewById(R.id.hot_list);
        assertTrue(Host.until(() -> names(grid, R.id.grid_name).size() == 2, LONG));
        source(a, 0);
        assertTrue(Host.until(() -> names(grid, R.id.grid_name).equals(List.of("民谣榜", "夏日歌单")), LONG));
        // Source 0 refetches the charts and saves "qq" as SongList.
        assertEquals("qq", config().getString("SongList"));
        source(a, 1);
        item(dialog(null), 2);
        // Source 1 asks for a category, and item 2 is picked; Daily Mix then shows a single page.
        assertTrue(Host.until(() -> mix(a).equals("1 深夜伤感电台"), LONG));
        assertEquals(0, names(grid, R.id.grid_name).size());
        assertEquals("伤感", config().getString("ListName"));
        // The chosen category is saved as ListName, the source as "kw", and the grid is left
        // empty.
        assertEquals("kw", config().getString("SongList"));
        source(a, 2);
        assertTrue(Host.until(() -> names(grid, R.id.grid_name).equals(List.of("DJ热歌榜", "内地榜")), LONG));
        assertEquals("kg", config().getString("SongList"));
        // kg covers have their size filled in as 1200 before they are cached.
        assertTrue(new JSONArray(cache.load(a, "rankingList.json")).getJSONObject(0).getString("pic").contains("/1200/"));
        assertTrue(Host.until(() -> mix(a).equals("3 酷狗TOP500"), LONG));
        a.findViewById(R.id.daily_mix_play).performClick();
        assertEquals(Bang_Details.class.getName(), opened(a).getComponent().getClassName());
        JSONArray songs = new JSONArray(cache.load(a, "Bang_Details.json"));
        assertEquals(3, songs.length());
        assertEquals("林间小溪", songs.getJSONObject(0).getString("artist"));
        // The Daily Mix play button opens its chart, with the same 1200 cover size.
        assertTrue(songs.getJSONObject(0).getString("pic").contains("/1200/"));
    }

    @Test
    public void leavingHomeWhileACategoryLoadsDoesNotCrash() throws Exception {
        begin("kw", "off", true);
        JSONArray charts = new JSONArray();   // charts cached by an earlier start, so no connection to Kuwo is open
        for (String rid : new String[] {"3712345", "3712346", "3712347", "3712348"})
            charts.put(new JSONObject().put("rid", rid).put("name", rid).put("artist", "酷我音乐").put("pic", "").put("lrc", "").put("url", "").put("from", "kw"));
        cache.save(charts.toString(), RuntimeEnvironment.getApplication(), "rankingList.json");
        MainActivity a = start();
        Home home = fragment(a, Home.class);
        String err = cache.load(a, "err.json");
        long before = ListJobsTest.LOG.length();
        // A free loopback port with a backlog of 50; used as the proxy, it accepts the connection
        // and never answers, so the request hangs.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            source(a, 1);
            item(dialog(null), 2);
            silent.setSoTimeout(LONG);
            try (Socket firstPage = silent.accept()) {   // 伤感's first page hangs while the user goes to Downloads
                tab(a, R.id.download);
                // Home loses its activity once it is replaced, while its request still hangs.
                assertTrue(Host.until(() -> home.getActivity() == null, LONG));
                // Set back before the socket closes, so the hung request fails and later requests
                // go through.
                online();
            }
        }
        // A page=2 request is still sent after Home has left.
        assertTrue(Host.until(() -> ListJobsTest.asked(before).contains("&page=2&limit=30&type=rcmlist"), LONG));
        // err.json unchanged for 3 s: assertFalse passes only if Host.until times out, so no crash
        // log was written.
        assertFalse(Host.until(() -> !err.equals(cache.load(a, "err.json")), 3000));
    }

    @Test
    public void firstFillFollowsTheQqAndKugouSources() throws Exception {
        begin("qq", "off", true);
        MainActivity a = start();
        assertTrue(Host.until(() -> names(a.findViewById(R.id.hot_list), R.id.grid_name).equals(List.of("民谣榜", "夏日歌单")), LONG));
        ((RecyclerView) a.findViewById(R.id.hot_list)).getChildAt(0).performClick();
        assertEquals(Bang_Details.class.getName(), opened(a).getComponent().getClassName());
        JSONObject song = new JSONArray(cache.load(a, "Bang_Details.json")).getJSONObject(1);
        assertEquals("山谷回声", song.getString("name"));
        assertEquals("https://api.xingzhige.com/API/lyrc/?type=qq&mid=003OUlho2HcRHC", song.getString("lrc"));
        // Deleting the cached charts makes the next start fetch again, now from the kg source in
        // the new config.
        new File(a.getFilesDir(), "rankingList.json").delete();
        new ExternalCacheData().save(String.format(CONFIG, "kg", "off"), "Config", "Config.json");
        MainActivity b = start();
        assertTrue(Host.until(() -> names(b.findViewById(R.id.hot_list), R.id.grid_name).equals(List.of("DJ热歌榜", "内地榜")), LONG));
    }

    @Test
    public void loadingSheetShowsItsHintAndGoesWhenTheFetchFails() throws Exception {
        begin("kw", "off", true);
        JSONArray charts = new JSONArray();   // charts cached by an earlier start
        for (String rid : new String[] {"3712345", "3712346", "3712347", "3712348"})
            charts.put(new JSONObject().put("rid", rid).put("name", rid).put("artist", "酷我音乐").put("pic", "").put("lrc", "").put("url", "").put("from", "kw"));
        cache.save(charts.toString(), RuntimeEnvironment.getApplication(), "rankingList.json");
        MainActivity a = start();
        RecyclerView grid = a.findViewById(R.id.hot_list);
        // Waits until the grid built from the cached charts has laid out its tile.
        assertTrue(Host.until(() -> grid.getChildCount() == 1, LONG));
        failedFetch(a, () -> grid.getChildAt(0).performClick());
        failedFetch(a, () -> a.findViewById(R.id.daily_mix_play).performClick());
        failedFetch(a, () -> source(a, 2));
        // None of the failed fetches started an activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        // The failed source switch left the grid as it was.
        assertEquals(List.of("3712348"), names(grid, R.id.grid_name));
    }

    @Test
    public void miniPlayerShowsTheSongFollowsTheServiceAndSendsItsButtons() {
        // a song played before this start, on repeat; the queue comes back once it has played out (below)
        Application app = RuntimeEnvironment.getApplication();
        cache.save("[]", app, "Collection.json");
        // substring runs from after '[' up to and including the first '}', leaving the first SONGS
        // object alone.
        cache.save(SONGS.substring(1, SONGS.indexOf("},") + 1), app, "nowPlaying.json");
        // "1" is the repeat mode the comment above describes.
        cache.save("1", app, "play_mode.json");
        begin("kw", "off", true);
        MainActivity a = start();
        View bar = a.findViewById(R.id.player_bar);
        assertEquals("夏夜晚风", text(bar, R.id.song_name));
        assertEquals("林间小溪", text(bar, R.id.song_zuozhe));
        ImageView cover = a.findViewById(R.id.song_img);
        // Waits until the cover is no longer the err2 drawable, that is, until the picture has
        // loaded.
        assertTrue(Host.until(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.err2, LONG));
        MusicService service = Host.service(MusicService.class);
        MaterialButton play = a.findViewById(R.id.play);
        play.performClick();
        assertTrue(Host.until(() -> service.isPlaying() && shadowOf(play.getIcon()).getCreatedFromResId() == R.drawable.homepause, LONG));
        LinearProgressIndicator progress = a.findViewById(R.id.progress);
        // 12000 ms is the song's length as played here; a progress above 0 shows the bar follows
        // the service.
        assertTrue(Host.until(() -> progress.getMax() == 12000 && progress.getProgress() > 0, LONG));
        // Under Robolectric a song plays out at once; with nothing queued the service keeps it, so no replay undoes the pause.
        assertTrue(Host.until(() -> service.getCurrentPosition() >= 12000, LONG));
        // Home's buttons take one tap per second, so each tap waits a second() first.
        second();
        play.performClick();
        assertTrue(Host.until(() -> !service.isPlaying() && shadowOf(play.getIcon()).getCreatedFromResId() == R.drawable.homeplay, LONG));
        // reload queues the three SONGS so that next and previous have songs to move between.
        PlaybackJobsTest.reload(SONGS);
        second();
        a.findViewById(R.id.right).performClick();
        assertTrue(Host.until(() -> text(bar, R.id.song_name).equals("海边的信"), LONG));
        second();
        a.findViewById(R.id.left).performClick();
        assertTrue(Host.until(() -> text(bar, R.id.song_name).equals("夏夜晚风"), LONG));
        bar.performClick();
        // A tap on the bar opens SongPlay.
        assertEquals(SongPlay.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- helpers

    /** Fresh phone; Config with the given source (none if null); the group announcement already seen if quiet. */
    private void begin(String songList, String newApp, boolean quiet) {
        // wipe then boot: a reset phone with Host started again.
        Host.wipe();
        Host.boot();
        if (songList != null) new ExternalCacheData().save(String.format(CONFIG, songList, newApp), "Config", "Config.json");
        // last_show_time set to now marks the announcement as just shown; commit writes it
        // synchronously, before start reads it.
        if (quiet) RuntimeEnvironment.getApplication().getSharedPreferences("dialog_config", Context.MODE_PRIVATE)
                .edit().putLong("last_show_time", System.currentTimeMillis()).commit();
    }

    private static MainActivity start() {
        // setup runs create, start and resume; the pass then lets posted work run.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pass(100);
        return a;
    }

    /** A second goes by on the wall clock (Home's buttons take one tap a second) and on the looper's (the service's skip guard). */
    private static void second() {
        Host.pass(1100);
        // Moves both clocks: Host.pass the wall clock, idleFor the main looper's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static JSONObject config() throws Exception {
        return new JSONObject(new ExternalCacheData().load("Config", "Config.json"));
    }

    /** A tap while plain http hangs: its loading sheet shows with its hint; then the fetch fails and the sheet goes. */
    private static void failedFetch(MainActivity a, Runnable tap) throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Plain http now goes to a socket that never answers, so the fetch hangs and its sheet
            // stays up.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            tap.run();
            assertTrue(Host.until(() -> fragment(a, LoadingBottomSheet.class) != null && fragment(a, LoadingBottomSheet.class).getView() != null, LONG));
            // All three taps show the same hint.
            assertEquals("正在寻找歌单中...", text(fragment(a, LoadingBottomSheet.class).getView(), R.id.tv_loading_hint));
        }
        // Closing the socket makes the fetch fail, and the sheet goes.
        assertTrue(Host.until(() -> fragment(a, LoadingBottomSheet.class) == null, LONG));
        // Back to port 80, as in online().
        System.setProperty("http.proxyPort", "80");
    }

    private static void tab(MainActivity a, int id) {
        a.findViewById(id).performClick();
        Host.pass(400);
    }

    private static <T extends Fragment> T fragment(MainActivity a, Class<T> cls) {
        // Gives the first fragment of that class, or null when none is added.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    /** The showing dialog with this message (null: the latest showing one). */
    private static AlertDialog dialog(String message) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog, so the latest match wins; dialogs that are not
        // AlertDialogs or no longer showing are skipped.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (!(all.get(i) instanceof AlertDialog) || !all.get(i).isShowing()) continue;
            TextView m = all.get(i).findViewById(android.R.id.message);
            // contentEquals compares the text as a CharSequence, whatever its span type.
            if (message == null || m != null && message.contentEquals(m.getText())) return (AlertDialog) all.get(i);
        }
        return null;
    }

    private static void click(AlertDialog d, int button) {
        assertNotNull(d);
        d.getButton(button).performClick();
        Host.pass(100);
    }

    private static void item(AlertDialog d, int which) {
        ListView list = d.getListView();
        // performItemClick needs a row view, so the adapter builds one for that position.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        Host.pass(100);
    }

    /** Taps 选择音乐源 and picks a source: 0 QQ, 1 Kuwo, 2 Kugou. */
    private static void source(MainActivity a, int which) {
        a.findViewById(R.id.switch_playlist_btn).performClick();
        Host.pass(100);
        item(dialog(null), which);
    }

    private static Intent opened(MainActivity a) {
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent it polled.
        assertTrue(Host.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, LONG));
        return next[0];
    }

    /** Daily Mix: how many pages, and the title on the one shown. */
    private static String mix(MainActivity a) {
        // The pager's first child is the RecyclerView that holds its pages.
        RecyclerView pages = (RecyclerView) ((ViewGroup) a.findViewById(R.id.daily_mix_pager)).getChildAt(0);
        int n = pages.getAdapter().getItemCount();
        // For example "3 夏日晚风精选": the page count, a space, and the first laid-out page's title;
        // just "3" when no page is laid out.
        return n + (pages.getChildCount() == 0 ? "" : " " + text(pages.getChildAt(0), R.id.daily_mix_title));
    }

    private static List<String> names(ViewGroup list, int id) {
        List<String> out = new ArrayList<>();
        // Reads each laid-out row, so rows outside the screen are not counted.
        for (int i = 0; i < list.getChildCount(); i++) out.add(text(list.getChildAt(i), id));
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
