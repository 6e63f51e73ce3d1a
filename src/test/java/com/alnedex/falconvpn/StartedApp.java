package com.alnedex.falconvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.VpnGateListServer;

/**
 * What the tests share: the stub list server behind the "servers_url" setting, the main looper
 * run beside the app's own threads, and the app's start.
 */
public abstract class StartedApp {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected VpnGateListServer listServer;

    @Before
    public void startListServer() throws IOException {
        listServer = new VpnGateListServer();
        setting("servers_url", listServer.url());
    }

    @After
    public void stopListServer() {
        listServer.stop();
    }

    static void setting(String key, Object value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until value gives something other than null or false. */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The next activity that the given one starts. */
    static Intent next(Activity activity) throws InterruptedException {
        return waitFor(() -> shadowOf(activity).getNextStartedActivity());
    }

    /** The start: SplashActivity loads the stub list and opens MainActivity, which this runs. */
    static ActivityController<MainActivity> start() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                next(Robolectric.buildActivity(SplashActivity.class).setup().get())).setup().visible();
        idle();
        return main;
    }
}
