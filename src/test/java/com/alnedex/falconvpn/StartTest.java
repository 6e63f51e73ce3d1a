/*
 * Runs SplashActivity against the stub list server and checks both ways out of it: on success the
 * list is stored and MainActivity opens; on failure the splash stays, shows a retry button and
 * starts nothing. Failures are made by stopping the list server, by removing the active network,
 * or by emptying the stored table once the list server is gone.
 */
package com.alnedex.falconvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start loads the server list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StartedApp {

    /** A start that shows the retry button instead of opening MainActivity. */
    private static SplashActivity failedStart() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The list arrives asynchronously, so the looper is run until the retry button appears.
        waitFor(() -> splash.findViewById(R.id.retry_button).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(splash).getNextStartedActivity());
        return splash;
    }

    @Test
    public void startLoadsTheListAndOpensMain() throws Exception {
        assertEquals(MainActivity.class, start().get().getClass());
        // The stub list yields ten servers, the count that the once-a-day rule below is measured
        // against.
        assertEquals(10, SplashActivity.sFalconDB.getCount());
    }

    @Test
    public void failedDownloadShowsItsMessageAndRetry() throws Exception {
        // With the list server stopped the download fails, so the status shows the network error
        // text.
        listServer.stop();
        SplashActivity splash = failedStart();
        assertEquals(splash.getString(R.string.i_network_error),
                ((TextView) splash.findViewById(R.id.loading_status)).getText().toString());
    }

    @Test
    public void noNetworkShowsTheErrorLayoutAndRetry() throws Exception {
        // No active network is seen before any download, and the network_error layout is shown
        // instead of the status text.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(View.VISIBLE, failedStart().findViewById(R.id.network_error).getVisibility());
    }

    @Test
    public void listIsDownloadedOnceADayUnlessFewerThanTenServers() throws Exception {
        // The first start stores the list; with the server then stopped, a second start still
        // opens MainActivity from the stored rows.
        start();
        listServer.stop();
        assertEquals(MainActivity.class.getName(),
                next(Robolectric.buildActivity(SplashActivity.class).setup().get()).getComponent().getClassName());
        // Emptying the table leaves fewer than ten servers, which forces a download that now
        // fails.
        SplashActivity.sFalconDB.clearTable();
        failedStart();
    }
}
