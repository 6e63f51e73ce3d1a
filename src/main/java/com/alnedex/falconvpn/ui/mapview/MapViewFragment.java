/*
 * Draws a world map with one marker per server country, placed at that country's capital, plus a
 * text label with the country name offset from the marker. onCreateView loads the localized
 * country names and the distinct countries from the database. initMap then builds a mapsforge
 * MapView, paints the country shapes from a GeoJSON asset and adds the server markers on top.
 * Tapping a marker swaps this screen for a ServerList filtered by that country's short code, kept
 * on the back stack. onDetach releases the map and the graphics cache that initMap set up.
 */
package com.alnedex.falconvpn.ui.mapview;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alnedex.falconvpn.MainActivity;
import com.alnedex.falconvpn.R;
import com.alnedex.falconvpn.helpers.BitmapGenerator;
import com.alnedex.falconvpn.helpers.ConnectionQuality;
import com.alnedex.falconvpn.helpers.CountriesNames;
import com.alnedex.falconvpn.helpers.MapCreator;
import com.alnedex.falconvpn.map.MyMarker;
import com.alnedex.falconvpn.ui.serverlist.ServerList;
import com.alnedex.falconvpn.vpnmodel.Country;
import com.alnedex.falconvpn.vpnmodel.Server;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;

public class MapViewFragment extends Fragment {

    /**
     * Bundle key under which onSelectCountry passes the tapped server's short country code to
     * ServerList.
     */
    public static final String EXTRA_COUNTRY = "country";

    private MapView mapView;
    private LinearLayout map;
    /**
     * Maps a country code to its localized name and is checked first when a marker is labelled.
     */
    private Map<String, String> localeCountries;
    private List<Server> countryList;


    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        MapViewViewModel mapViewViewModel =
                ViewModelProviders.of(this).get(MapViewViewModel.class);
        View root = inflater.inflate(R.layout.fragment_mapview, container, false);
        map = root.findViewById(R.id.map_view);
        localeCountries = CountriesNames.getCountries();

        // Must be set before initMap, whose marker loop iterates it.
        countryList = MainActivity.sFalconDB.getUniqueCountries();


        initMap();

        return root;
    }


    /**
     * Initialize MapView
     */
    private void initMap() {

        // mapsforge needs its graphic factory created before any MapView or bitmap conversion, so
        // this step comes first; requireNonNull fails fast when the fragment has no activity.
        AndroidGraphicFactory.createInstance(Objects.requireNonNull(this.getActivity()).getApplication());
        mapView = new MapView(getContext());
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(false);
        mapView.setBuiltInZoomControls(false);
        // Zoom is held between levels 2 and 8 and starts fully zoomed out at 2.
        mapView.setZoomLevelMin((byte) 2);
        mapView.setZoomLevelMax((byte) 8);
        mapView.setZoomLevel((byte) 2);

        mapView.getModel().displayModel.setBackgroundColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.mapBackground));

        Layers layers = mapView.getLayerManager().getLayers();

        MapCreator mapCreator = new MapCreator(layers, getContext());
        // The country shapes are added to the layers before the markers, and mapsforge draws
        // layers in the order they were added, so the markers sit above the outlines.
        mapCreator.parseGeoJson("world_map.geo.json");
        initServerOnMap(layers);

        map.addView(mapView);
    }

    /**
     * Initialize Server on MapView
     *
     * @param layers Set layers
     */
    private void initServerOnMap(Layers layers) {

        // The TypeToken keeps the generic element type, so Gson builds Country objects rather than
        // plain maps.
        Type type = new TypeToken<ArrayList<Country>>() {}.getType();
        List<Country> countries = new Gson().fromJson(MapCreator.loadDatafromFile("countries.json", Objects.requireNonNull(getContext())), type);


        for (Server server : countryList) {

            // If the asset parses to null, no markers are added at all.
            if (countries != null) {
                for (Country country : countries) {

                    // Matches on the short country code, and every server is compared with every
                    // country: 50 servers and 250 countries run this check 12,500 times.
                    if (server.getCountryShort().equals(country.getCountryCode())) {

                        LatLong latLong = new LatLong(country.getCapitalLatitude(), country.getCapitalLongitude());

                        // The quality value is mapped to a drawable name, which is resolved to a
                        // resource id at run time within the app's package.
                        Drawable markerDrawable = ContextCompat.getDrawable(getContext(), getResources().getIdentifier(ConnectionQuality.getPointIcon(server.getQuality()), "drawable", Objects.requireNonNull(getActivity()).getPackageName()));
                        Bitmap markerBitmap = AndroidGraphicFactory.convertToBitmap(Objects.requireNonNull(markerDrawable));

                        // Zero offsets center the icon on the capital's coordinates.
                        MyMarker markerServer = new MyMarker(latLong, markerBitmap, 0, 0, server) {
                            @Override
                            public boolean onTap(LatLong latLong, Point layerXY, Point tapXY) {
                                // contains tests the tap against the icon's bounds, and returning
                                // true consumes the tap so layers below do not also react.
                                if (contains(layerXY, tapXY)) {
                                    MapViewFragment.this.onSelectCountry((Server) getRelationObject());
                                    return true;
                                }
                                return false;
                            }
                        };
                        layers.add(markerServer);

                        String name;
                        // The localized name is used first, and the country's own name from the
                        // JSON is the fallback.
                        if (localeCountries.get(country.getCountryCode()) != null)
                            name = localeCountries.get(country.getCountryCode());
                        else
                            name = country.getCountryName();

                        Bitmap nameBitmap = null;
                        Drawable nameDrawable = null;

                        if (name != null)
                            nameDrawable = new BitmapDrawable(getResources(), BitmapGenerator.getTextAsBitmap(name, getResources().getDimension(R.dimen.map_country_name), ContextCompat.getColor(getContext(), R.color.mapNameCountry)));

                        if (nameDrawable != null)
                            nameBitmap = AndroidGraphicFactory.convertToBitmap(nameDrawable);

                        // The label is shifted vertically by half the icon's height, so a 40-pixel
                        // icon moves it by 20 pixels.
                        Marker nameMarker = new Marker(latLong, nameBitmap, 0, markerBitmap.getHeight() / 2);
                        layers.add(nameMarker);
                    }
                }
            }
        }
    }

    /**
     * On select country on map
     * @param server Server
     */
    private void onSelectCountry(Server server) {

        Bundle args = new Bundle();
        // The short country code is the only argument handed to ServerList.
        args.putString(EXTRA_COUNTRY, server.getCountryShort());

        ServerList fragment = new ServerList();
        fragment.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The list replaces whatever sits in the map_view_layout container, and the back-stack
        // entry lets Back return to the map.
        transaction.replace(R.id.map_view_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onDetach() {
        // Releases the map's layers and resources and the bitmap cache, undoing the setup done in
        // initMap; a later onCreateView builds both again.
        mapView.destroyAll();
        AndroidGraphicFactory.clearResourceMemoryCache();
        super.onDetach();
    }

}
