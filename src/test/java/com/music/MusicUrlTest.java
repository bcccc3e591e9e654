/*
 * Checks how MYAPI.getMusicUrl reports results through its callback. An unknown platform code
 * fails synchronously. With Config.json switched to the nx backend, one tx song id resolves to a
 * link and an absent id reports a failure.
 */
package com.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.music.Tool.ExternalCacheData;
import com.music.Tool.MYAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicUrlTest {
    @Test
    public void unknownPlatformFailsAtOnce() {
        // A one-slot holder lets the anonymous callback write a result. The assertion follows the
        // call with no waiting, so the failure must arrive before getMusicUrl returns.
        String[] result = new String[1];
        new MYAPI().getMusicUrl("qishui", "320k", "1", "", RuntimeEnvironment.getApplication(), new MYAPI.MusicUrlCallback() {
            @Override public void onSuccess(String url) { result[0] = "ok " + url; }
            @Override public void onFailure(String error) { result[0] = error; }
        });
        assertEquals("不支持的平台: qishui", result[0]);
    }

    @Test
    public void aQqSongTheNxBackendAnswersWithoutALinkFails() {
        Host.wipe();
        Host.boot();
        // This changes only the api3 entry of the shared config, from cy to nx, before either
        // lookup runs.
        new ExternalCacheData().save(PlaybackJobsTest.CONFIG.replace("\"api3\":\"cy\"", "\"api3\":\"nx\""), "Config", "Config.json");
        String[] result = new String[2];
        for (int i = 0; i < 2; i++) {
            // An effectively final copy of i, so each callback fills its own slot.
            int at = i;
            new MYAPI().getMusicUrl("tx", "320k", i == 0 ? "0045YS522mDQH5" : "001AbsentSong0", "", RuntimeEnvironment.getApplication(), new MYAPI.MusicUrlCallback() {
                @Override public void onSuccess(String url) { result[at] = "ok " + url; }
                @Override public void onFailure(String error) { result[at] = error; }
            });
        }
        // Both lookups finish asynchronously, so wait up to 20 s until both slots are set.
        assertTrue(Host.until(() -> result[0] != null && result[1] != null, 20000));
        assertEquals("ok https://music.nxinxz.com/audio/tx/0045YS522mDQH5.wav?quality=exhigh", result[0]);
        assertEquals("获取URL失败", result[1]);
    }
}
