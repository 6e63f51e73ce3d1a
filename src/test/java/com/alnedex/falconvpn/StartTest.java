package com.alnedex.falconvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.time.Duration;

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

    /** Runs the main looper until the splash starts another activity or gives up. */
    private Intent startSplash(SplashActivity[] shown) throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shown[0] = splash;
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null || splash.findViewById(R.id.retry_button).getVisibility() == View.VISIBLE) return next;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void startLoadsTheListAndOpensMain() throws Exception {
        Intent next = startSplash(new SplashActivity[1]);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(10, SplashActivity.sFalconDB.getCount());
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    @Test
    public void failedDownloadShowsItsMessageAndRetry() throws Exception {
        listServer.stop();
        SplashActivity[] splash = new SplashActivity[1];
        assertNull(startSplash(splash));
        assertEquals(splash[0].getString(R.string.i_network_error),
                ((TextView) splash[0].findViewById(R.id.loading_status)).getText().toString());
    }

    @Test
    public void noNetworkShowsTheErrorLayoutAndRetry() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity[] splash = new SplashActivity[1];
        assertNull(startSplash(splash));
        assertEquals(View.VISIBLE, splash[0].findViewById(R.id.network_error).getVisibility());
    }

    @Test
    public void listIsDownloadedOnceADayUnlessFewerThanTenServers() throws Exception {
        startSplash(new SplashActivity[1]);
        listServer.stop();
        Intent next = startSplash(new SplashActivity[1]);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SplashActivity.sFalconDB.clearTable();
        assertNull(startSplash(new SplashActivity[1]));
    }
}
