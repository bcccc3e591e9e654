/*
 * Drives the settings tab, the music source screen and the API status screen under Robolectric,
 * and holds helpers that LyricsOverlayJobsTest also imports. Each test runs the same order:
 * Host.wipe clears external storage, Host.boot sets it up again, config writes Config.json, and
 * only then does launch open MainActivity, so the screens find the keys as they open. The helpers
 * share two things: Config.json on external storage, which cfg reads back, and the latest dialog
 * from ShadowDialog. The app's clock moves only inside Host.until, so a click whose effect is
 * posted must be followed by later before its result is checked.
 */
package com.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.music.Tool.ExternalCacheData;
import com.music.Tool.MYAPI;
import com.music.UI.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.function.Predicate;

/** The settings tab (UI/Set), music source settings (MusicSet) and API status (Jcapi). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /** Config.json with the keys Home requires (as the server's settingjson.txt has them), then the given changes. */
    static void config(String... kv) {
        // The base object is parsed first and kv is then applied in pairs, key then value, so
        // config("LrcX", "on") replaces "off"; an odd-length kv reaches kv[i + 1] out of range,
        // and the catch turns that into IllegalStateException.
        try {
            JSONObject c = new JSONObject("{\"api\":\"ikun\",\"quality\":\"320k\",\"qualitys\":\"320k\",\"slide\":\"on\","
                    + "\"SongList\":\"kw\",\"ListName\":\"最热\",\"Mistouch\":\"on\",\"Pic\":\"\",\"NewApp\":\"off\",\"api1\":\"lc\","
                    + "\"api2\":\"ikun\",\"api3\":\"cy\",\"Msou\":\"kw\",\"LrcX\":\"off\",\"Msou1\":\"kw\",\"Capsule\":\"off\"}");
            for (int i = 0; i < kv.length; i += 2) c.put(kv[i], kv[i + 1]);
            // Overwrites MeloYou/Config/Config.json on external storage as a whole, so no keys
            // from an earlier test survive.
            new ExternalCacheData().save(c.toString(), "Config", "Config.json");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String cfg(String key) {
        try {
            // optString gives "" for a missing key; a missing file makes load return "", which
            // JSONObject rejects, so that case surfaces as IllegalStateException.
            return new JSONObject(new ExternalCacheData().load("Config", "Config.json")).optString(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets this much of the app's own time pass (its clock runs only while Host lets the app run). */
    static void later(int ms) {
        // The target is taken from the app's clock before waiting, and Host.until moves that clock
        // in 10 ms idle steps, so later(1500) needs about 150 rounds; 60000 is a real-time limit,
        // and reaching it fails the assert.
        long end = SystemClock.uptimeMillis() + ms;
        assertTrue(Host.until(() -> SystemClock.uptimeMillis() >= end, 60000));
    }

    /** Opens the app as the launcher does and lets Home settle. */
    static MainActivity launch() {
        // setup runs the activity through create, start and resume; the 1500 ms then lets Home
        // finish the work it posted.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        later(1500);
        // Drains the activities Home started while settling, so a later getNextStartedActivity
        // returns only what the test itself triggers.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        return a;
    }

    /** Taps the settings tab in the bottom navigation and returns the settings screen's view. */
    static View settingsTab(MainActivity a) {
        ((BottomNavigationView) a.findViewById(R.id.main_bottom_nv)).setSelectedItemId(R.id.set);
        // The fragment switch is posted, so the tab gets time to commit before the fragments are
        // searched.
        later(300);
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof Set) return f.getView();
        throw new AssertionError("settings tab not shown");
    }

    static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        // The 100 ms lets the button's handler run and any follow-up dialog appear before the
        // caller checks.
        later(100);
    }

    static Dialog dialog() {
        // Waiting first lets a dialog shown by a posted action become the latest one; otherwise
        // the one before it would be returned.
        later(100);
        return ShadowDialog.getLatestDialog();
    }

    /** Picks a row of the latest list dialog ("请选择操作"). */
    static void choose(int which) {
        ((AlertDialog) dialog()).getListView().performItemClick(null, which, which);
        // Lets the row's handler write Config.json before the caller reads it with cfg.
        later(100);
    }

    /** The overlay window (over other apps) whose root has this id, or null. */
    static View overlay(int id) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Only windows of TYPE_APPLICATION_OVERLAY count, so an ordinary app window with the same
        // root id is skipped; the first match is returned.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.getId() == id && ((WindowManager.LayoutParams) v.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return v;
        }
        return null;
    }

    static String text(View v) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) v).getText().toString();
    }

    @Test
    public void settingsTabKeepsEachChoiceInConfig() {
        Host.wipe();
        Host.boot();
        config();
        MainActivity a = launch();
        View set = settingsTab(a);
        // The label comes from the quality "320k" that config wrote.
        assertEquals("当前：高音质：320k", text(set.findViewById(R.id.dqyz)));

        set.findViewById(R.id.set1).performClick();
        ViewGroup rows = dialog().findViewById(R.id.quality_container);
        // Seven rows, with row 1 checked to match 320k; tapping row 4 saves "hires", as the next
        // two asserts show.
        assertEquals(7, rows.getChildCount());
        assertTrue(((RadioButton) rows.getChildAt(1).findViewById(R.id.quality_radio)).isChecked());
        rows.getChildAt(4).performClick();
        assertEquals("hires", cfg("quality"));
        assertEquals("当前：Hi-Res音质：Hi-Res", text(set.findViewById(R.id.dqyz)));

        set.findViewById(R.id.set2).performClick();
        assertTrue(text(dialog().findViewById(android.R.id.message)).contains("Hi-Res音质：Hi-Res"));

        set.findViewById(R.id.set4).performClick();
        ViewGroup sources = dialog().findViewById(R.id.source_container);
        assertTrue(((RadioButton) sources.getChildAt(0).findViewById(R.id.source_radio)).isChecked());
        // Row 0 is the checked default "kw"; row 2 saves "qq" and shows a toast.
        sources.getChildAt(2).performClick();
        assertEquals("qq", cfg("Msou"));
        assertEquals("已切换至QQ音乐", ShadowToast.getTextOfLatestToast());

        set.findViewById(R.id.set6).performClick();
        // Three list choices are made first, and the three keys they set are checked together
        // afterwards.
        choose(1);
        set.findViewById(R.id.set8).performClick();
        choose(1);
        set.findViewById(R.id.set9).performClick();
        choose(0);
        assertEquals("off", cfg("slide"));
        assertEquals("off", cfg("Mistouch"));
        assertEquals("on", cfg("NewApp"));

        set.findViewById(R.id.set11).performClick();
        assertTrue(text(dialog().findViewById(android.R.id.message)).contains("软件名称：MeloYou"));
        set.findViewById(R.id.set5).performClick();
        // This is the only activity started since launch drained the queue, so it is the intent
        // that set5 fired.
        Intent group = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, group.getAction());
        assertEquals("https://community.example/q/group", group.getDataString());

        // the search screen opens on the chosen default source
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        // The new Search screen reads the "qq" default saved above.
        assertTrue(((Chip) search.findViewById(R.id.chip_qq)).isChecked());
    }

    @Test
    public void overlayOptionsAskPermissionThenStartTheirService() {
        Host.wipe();
        Host.boot();
        config();
        // Permission is off before launch, so turning the capsule on must go through the ask
        // dialog.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = launch();
        View set = settingsTab(a);

        // capsule on without the permission: the user is sent to the system page and grants it there
        set.findViewById(R.id.set7).performClick();
        choose(0);
        AlertDialog ask = (AlertDialog) dialog();
        assertEquals("悬浮歌词功能需要悬浮窗权限，请允许应用在其他应用上层显示", text(ask.findViewById(android.R.id.message)));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        assertEquals("package:com.music", page.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        // The screen decides from canDrawOverlays, not from the result code: here the permission
        // is granted and the capsule comes on, while in the floating-lyrics step below it is
        // refused and a toast appears.
        shadowOf(a).receiveResult(page, Activity.RESULT_CANCELED, null);
        // The boolean result is ignored; assertNotNull below is the real check.
        Host.until(() -> overlay(R.id.island_root) != null, 5000);
        assertEquals("on", cfg("Capsule"));
        assertEquals("off", cfg("LrcX"));
        assertNotNull(overlay(R.id.island_root));
        assertNull(overlay(R.id.lyrics_container));
        assertEquals("胶囊已开启", ShadowToast.getTextOfLatestToast());

        set.findViewById(R.id.set7).performClick();
        choose(1);
        // Gives the service time to remove its window after Capsule is set to "off".
        later(600);
        assertEquals("off", cfg("Capsule"));
        assertNull(overlay(R.id.island_root));

        // floating lyrics: refused on the system page, then on with the permission already there
        ShadowSettings.setCanDrawOverlays(false);
        set.findViewById(R.id.set10).performClick();
        choose(0);
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("需要悬浮窗权限才能显示悬浮歌词", ShadowToast.getTextOfLatestToast());
        assertEquals("off", cfg("LrcX"));
        ShadowSettings.setCanDrawOverlays(true);
        // With the permission already granted, no ask dialog appears, and choose(0) turns the
        // option on directly.
        set.findViewById(R.id.set10).performClick();
        choose(0);
        Host.until(() -> overlay(R.id.lyrics_container) != null, 5000);
        assertEquals("on", cfg("LrcX"));
        assertNotNull(overlay(R.id.lyrics_container));
        set.findViewById(R.id.set10).performClick();
        choose(1);
        later(200);
        assertEquals("off", cfg("LrcX"));
        assertNull(overlay(R.id.lyrics_container));
    }

    /**
     * Runs the screen with the plain-http source's server out of reach: the fixed address of that source reaches the
     * stand-in only through the JVM's http proxy, which is pointed at a closed port meanwhile.
     */
    static <T extends Activity> T openWithHttpSourceDown(Activity from, int entry, Class<T> cls, Predicate<T> done) {
        from.findViewById(entry).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The old port is kept so the finally block can restore it, even when the assert inside
        // fails.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            // The screen is built while the proxy points at port 1, so its source checks run
            // against an unreachable server.
            T screen = Robolectric.buildActivity(cls, intent).setup().get();
            assertTrue(Host.until(() -> done.test(screen), 60000));
            return screen;
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void musicSourcesAreTestedAndChosenOnlyWhenWorking() {
        Host.wipe();
        Host.boot();
        config();
        MainActivity a = launch();
        View set = settingsTab(a);
        // each source is tested on opening; the one that does not answer is dimmed, marked and cannot be chosen
        MusicSet m = openWithHttpSourceDown(a, R.id.set3, MusicSet.class, s -> s.findViewById(R.id.cardQqCq).getAlpha() < 1f);
        MaterialCardView down = m.findViewById(R.id.cardQqCq);
        assertEquals("长青(失效)", text(down.getChildAt(0)));
        assertEquals(0.4f, down.getAlpha(), 0.01f);
        assertFalse(down.isClickable());
        // A click on the dimmed card must not move the selection; the stroke check below still
        // shows the saved kw choice.
        down.performClick();
        // the saved kw choice is shown; a working card is taken once its test has passed (tapped until it takes)
        assertEquals(2, ((MaterialCardView) m.findViewById(R.id.cardKwIkun)).getStrokeWidth());
        MaterialCardView nx = m.findViewById(R.id.cardKwNx);
        // The card takes a tap only after its own check has passed, so it is tapped again on each
        // round until its stroke turns 2.
        assertTrue(Host.until(() -> {
            if (nx.getStrokeWidth() == 0) nx.performClick();
            return nx.getStrokeWidth() == 2;
        }, 10000));
        assertEquals("念心", text(nx.getChildAt(0)));
        assertEquals("nx", cfg("api"));
        // Choosing the kw card changes only "api"; "api3" keeps the "cy" from config.
        assertEquals("cy", cfg("api3"));
        assertEquals(2, nx.getStrokeWidth());
        assertEquals(0, ((MaterialCardView) m.findViewById(R.id.cardKwIkun)).getStrokeWidth());
        // tapped again it is cleared, and the saved choice the screen restores on opening (restoreSavedSelection) keeps it cleared
        nx.performClick();
        assertEquals(0, nx.getStrokeWidth());
        // Restoring from the saved config must not bring back the choice that was just cleared.
        m.restoreSavedSelection();
        assertEquals(0, nx.getStrokeWidth());

        // paid source: a key of blanks keeps the button off; with a key the choice is saved and the tip shown
        m.findViewById(R.id.cardPaidLl).performClick();
        m.findViewById(R.id.cardQualityFlac).performClick();
        TextView key = m.findViewById(R.id.inputKey);
        // A key of spaces counts as empty, so the confirm button stays off.
        key.setText("   ");
        assertFalse(m.findViewById(R.id.confirmButton).isEnabled());
        key.setText("my-key-0001");
        assertTrue(m.findViewById(R.id.confirmButton).isEnabled());
        m.findViewById(R.id.confirmButton).performClick();
        assertTrue(Host.until(() -> shown(m.getWindow().getDecorView(), "设置已保存"), 5000));
        // The key is kept in KEYS/XLMUSIC.txt, apart from Config.json.
        assertEquals("my-key-0001", new ExternalCacheData().load("KEYS", "XLMUSIC.txt"));
        // The paid choice overwrites all four api keys at once.
        for (String k : new String[]{"api", "api1", "api2", "api3"}) assertEquals("Xlmusic", cfg(k));
        assertEquals("flac", cfg("qualitys"));

        // the paid service refuses the key, so songs no longer resolve
        String[] result = new String[1];
        // The callback stores its outcome in result[0], which Host.until polls because the request
        // completes on another thread.
        new MYAPI().getMusicUrl("kuwo", "kw", "308768246", "hires", m, new MYAPI.MusicUrlCallback() {
            @Override public void onSuccess(String url) { result[0] = "ok " + url; }
            @Override public void onFailure(String error) { result[0] = "failed: " + error; }
        });
        assertTrue(Host.until(() -> result[0] != null, 30000));
        // The message argument shows the actual outcome when the assert fails.
        assertTrue(result[0], result[0].startsWith("failed"));

        // opened again from the settings tab, the screen shows the paid choice with its key
        set.findViewById(R.id.set3).performClick();
        // The started intent is handed to a fresh MusicSet, which must restore the paid card and
        // the key from the files saved above.
        MusicSet again = Robolectric.buildActivity(MusicSet.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(2, ((MaterialCardView) again.findViewById(R.id.cardPaidLl)).getStrokeWidth());
        assertEquals("my-key-0001", text(again.findViewById(R.id.inputKey)));
        assertTrue(again.findViewById(R.id.confirmButton).isEnabled());
    }

    static boolean shown(View v, String text) {
        // isShown also requires every ancestor to be visible, so hidden text is not counted.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return true;
        if (v instanceof ViewGroup) {
            // Depth-first search that stops at the first visible match.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shown(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void apiStatusShowsWhatEachSourceAnswers() {
        Host.wipe();
        Host.boot();
        config();
        MainActivity a = launch();
        settingsTab(a);
        int[] ids = {R.id.kw_ikun_btn, R.id.kw_nianxin_btn, R.id.kw_changqing_btn, R.id.kg_linglan_btn, R.id.kg_changqing_btn,
                R.id.kg_nianxin_btn, R.id.wy_ikun_btn, R.id.wy_nianxin_btn, R.id.wy_linglan_btn, R.id.qq_chiyan_btn,
                R.id.qq_changqing_btn, R.id.qq_nianxin_btn};
        // Every button is disabled while its check runs, so the screen has finished when all
        // twelve are enabled again.
        Jcapi j = openWithHttpSourceDown(a, R.id.set_jiekou, Jcapi.class, s -> {
            for (int id : ids) if (!s.findViewById(id).isEnabled()) return false;
            return true;
        });
        // Only the qq_changqing entry fails, because its plain-http server is unreachable through
        // the closed proxy.
        for (int id : ids) assertEquals(id == R.id.qq_changqing_btn ? "失败" : "成功", text(j.findViewById(id)));
    }
}
