/*
 * Opens the map from the navigation drawer, checks that each country has a marker and a label at
 * its capital, then taps the Japan marker and checks the server list it shows and the screen a row
 * opens. The main looper is idled after each action so that the screen changes posted to it have
 * run before they are checked.
 */
package com.alnedex.falconvpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.falconvpn.map.MyMarker;
import com.alnedex.falconvpn.vpnmodel.Server;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends StartedApp {
    @Test
    public void mapShowsCountriesAndOpensTheirServers() throws Exception {
        MainActivity main = start().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_map, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The map view is taken as the first child of the map_view container, not by an id of its
        // own.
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
        // Both lists must equal the same text, so each capital has exactly one marker and one
        // label, in the same order.
        assertEquals(capitals, markers.toString());
        assertEquals(capitals, labels.toString());

        // The tap is given the marker's own position in pixels, so it lands on the marker.
        Point xy = mapView.getMapViewProjection().toPixels(japan.getLatLong());
        japan.onTap(japan.getLatLong(), xy, xy);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.list_servers);
        // Row 1 is falcon-jp-2, and 3051.758 is 3,200,000,000 divided by 1,048,576, rounded to
        // three places.
        assertEquals(4, list.getAdapter().getCount());
        // falcon-jp-2 reports 3.2 Gbit/s, beyond the int range
        assertEquals("3051.758 Mbps", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.text_speed)).getText().toString());

        list.performItemClick(null, 1, 1);
        // The clicked row's Server travels as a parcelable extra keyed by Server's canonical class
        // name.
        Intent server = shadowOf(main).getNextStartedActivity();
        assertEquals(ServerActivity.class.getName(), server.getComponent().getClassName());
        assertEquals("falcon-jp-2", server.<Server>getParcelableExtra(
                Server.class.getCanonicalName()).getHostName());
    }
}
