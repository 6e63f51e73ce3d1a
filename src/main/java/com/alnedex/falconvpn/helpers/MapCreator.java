/* SKELETON: to be finished under its issue. */
package com.alnedex.falconvpn.helpers;

import android.content.Context;

import org.mapsforge.map.layer.Layers;

public class MapCreator {
    public MapCreator(Layers layers, Context context) {
    }

    public void parseGeoJson(String assetName) {
    }

    public static String loadDatafromFile(String name, Context context) {
        return "[]";
    }
}
