/*
 * Runs the app's real start inside Robolectric against local stub servers. The preferences are
 * written before the launcher activity is built so the downloads go to the stubs; the loop then
 * alternates real sleeps with simulated main-looper time until the splash has started another
 * activity or the tries run out. Native graphics mode lets the final draw produce real pixels for
 * the saved image.
 */
package com.alnedex.falconvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.IpInfoServer;
import stubs.VpnGateListServer;
import stubs.VpnServer;

/**
 * The host's part of a start, run only when named (mvn -B test -Dtest=Start): starts the stubs'
 * servers, points the settings at them, launches the manifest's launcher activity, runs the main
 * looper until it has opened the next screen, prints what that screen shows and saves it as
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        VpnGateListServer listServer = new VpnGateListServer();
        IpInfoServer ipInfoServer = new IpInfoServer();
        VpnServer vpnServer = new VpnServer(1194);
        // commit() writes synchronously, so the values are in place before the activity reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("servers_url", listServer.url())
                .putString("ip_info_url", ipInfoServer.url()).commit();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the manifest's launch intent, not a fixed name, so renaming the
        // splash needs no change here.
        Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        Intent next = null;
        // Up to 100 tries of 50 ms real sleep plus 100 ms of looper time, roughly 5 s of wall
        // clock and 10 s of simulated time; the sleep gives background work real time, the idle
        // runs the posted callbacks.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        // With no next screen the splash itself is described and saved.
        Activity shown = next == null ? splash
                : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Screen: " + shown.getClass().getSimpleName()
                + ", servers stored: " + SplashActivity.sFalconDB.getCount());
        View root = shown.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        listServer.stop();
        ipInfoServer.stop();
        vpnServer.stop();
    }

    private static void print(View view) {
        // A hidden or gone view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
