package com.alnedex.falconvpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VpnGateListServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private VpnGateListServer listServer;

    @Before
    public void setUp() throws Exception {
        listServer = new VpnGateListServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("servers_url", listServer.url()).commit();
    }

    @After
    public void tearDown() {
        listServer.stop();
    }

    @Test
    public void startLoadsTheListAndOpensMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(10, SplashActivity.sFalconDB.getCount());
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }
}
