package com.music;

import static org.junit.Assert.assertEquals;

import com.music.Tool.MYAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicUrlTest {
    @Test
    public void unknownPlatformFailsAtOnce() {
        String[] result = new String[1];
        new MYAPI().getMusicUrl("qishui", "320k", "1", "", RuntimeEnvironment.getApplication(), new MYAPI.MusicUrlCallback() {
            @Override public void onSuccess(String url) { result[0] = "ok " + url; }
            @Override public void onFailure(String error) { result[0] = error; }
        });
        assertEquals("不支持的平台: qishui", result[0]);
    }
}
