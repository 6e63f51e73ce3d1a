package com.alnedex.falconvpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.alnedex.falconvpn.map.MyMarker;
import com.alnedex.falconvpn.vpnmodel.Server;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VpnGateListServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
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
    public void mapShowsCountriesAndOpensTheirServers() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_map, 0);
        shadowOf(Looper.getMainLooper()).idle();

        MapView mapView = (MapView) ((ViewGroup) main.findViewById(R.id.map_view)).getChildAt(0);
        List<String> markers = new ArrayList<>(), labels = new ArrayList<>();
        MyMarker japan = null;
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof Marker) {
                Marker marker = (Marker) layer;
                (layer instanceof MyMarker ? markers : labels).add(marker.getLatLong().toString());
                if (layer instanceof MyMarker && marker.getLatLong().getLatitude() == 35.69) {
                    japan = (MyMarker) layer;
                }
            }
        }
        String capitals = "[latitude=35.69, longitude=139.69, latitude=37.57, longitude=126.98,"
                + " latitude=38.9, longitude=-77.04]";
        assertEquals(capitals, markers.toString());
        assertEquals(capitals, labels.toString());

        Point xy = mapView.getMapViewProjection().toPixels(japan.getLatLong());
        japan.onTap(japan.getLatLong(), xy, xy);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.list_servers);
        assertEquals(4, list.getAdapter().getCount());

        list.performItemClick(null, 1, 1);
        Intent server = shadowOf(main).getNextStartedActivity();
        assertEquals(ServerActivity.class.getName(), server.getComponent().getClassName());
        assertEquals("falcon-jp-2", server.<Server>getParcelableExtra(
                Server.class.getCanonicalName()).getHostName());
    }
}
