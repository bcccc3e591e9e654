package com.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.music.Service.MusicService;
import com.music.stubs.StandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: external storage at /storage/emulated/0 as on the
 * phone, the stand-in server for the app's remote hosts, the app's services created when started or
 * bound and handed their start intents, and time let pass on the main looper while worker threads run.
 */
public final class Host {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private Host() {}

    /** Empties the app's folder on external storage, as on a phone where the app never ran. */
    public static void wipe() {
        delete(new File("/storage/emulated/0/MeloYou"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** External storage at /storage/emulated/0, the stand-in server up and MusicService bindable. */
    public static void boot() {
        StandIn.start();
        services.clear();
        ShadowEnvironment.setExternalStorageDirectory(new File("/storage/emulated/0").toPath());
        Application app = RuntimeEnvironment.getApplication();
        MusicService music = service(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                music.onBind(new Intent(app, MusicService.class)));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls).create();
            services.put(cls, c);
        }
        return (T) c.get();
    }

    /** Lets the app run for a while. */
    public static void pass(int millis) {
        until(() -> false, millis);
    }

    /**
     * Runs the app until the condition holds or the time is up, delivering started and stopped services
     * as Android would; tells whether the condition held.
     */
    @SuppressWarnings("unchecked")
    public static boolean until(BooleanSupplier done, int millis) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        int id = 0;
        while (true) {
            Intent start;
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> cls = Class.forName(start.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls);
                    ((ServiceController<Service>) services.get(cls)).withIntent(start).startCommand(0, ++id);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            Intent stop;
            while ((stop = shadowOf(app).getNextStoppedService()) != null) {
                for (Class<?> cls : services.keySet().toArray(new Class<?>[0])) {
                    if (cls.getName().equals(stop.getComponent().getClassName())) services.remove(cls).destroy();
                }
            }
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
