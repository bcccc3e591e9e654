package com.music;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen of the app opens with its layout and resources. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void phone() {
        Host.wipe();
        Host.boot();
    }

    @Test
    public void everyActivityOpens() {
        Class<?>[] screens = {MainActivity.class, SongPlay.class, SongLrc.class, PlayList.class, hot_pl.class,
                Bang_Details.class, SongList_Details.class, MusicSet.class, Jcapi.class, GdSearch.class, Search.class,
                SongList.class, Download_Details.class};
        for (Class<?> screen : screens) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("name", "我的收藏");
            Activity activity = (Activity) Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
            assertNotNull(screen.getSimpleName(), activity.findViewById(android.R.id.content));
            Host.pass(200);
        }
    }
}
