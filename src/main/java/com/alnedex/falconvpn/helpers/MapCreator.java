/*
 * Loads a GeoJSON asset as text, parses it with Gson and turns every Polygon and MultiPolygon
 * feature into a mapsforge Polygon layer on the given Layers, all sharing the fill and stroke
 * paints made in the constructor. Features of any other geometry type add nothing.
 */
package com.alnedex.falconvpn.helpers;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Polygon;

/**
 * Draws the land masses of a GeoJSON FeatureCollection from the assets as polygon layers.
 */
public class MapCreator {

    private Layers layers;
    private Context context;
    private Paint paintFill;
    private Paint paintStroke;

    /**
     * The layers and context are kept for parseGeoJson: the context reads the asset and the layers
     * receive the shapes.
     */
    public MapCreator(Layers layers, Context context) {
        this.layers = layers;
        this.context = context;
        paintFill = AndroidGraphicFactory.INSTANCE.createPaint();
        paintFill.setColor(0xFFE8F5E9);
        paintFill.setStyle(Style.FILL);
        paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        paintStroke.setColor(0xFF81C784);
        paintStroke.setStrokeWidth(2);
        paintStroke.setStyle(Style.STROKE);
    }

    /**
     * Adds each Polygon and MultiPolygon of the asset as a layer; only outer rings are drawn.
     *
     * @param assetName GeoJSON file in the assets
     */
    public void parseGeoJson(String assetName) {
        JsonObject map = JsonParser.parseString(loadDatafromFile(assetName, context)).getAsJsonObject();
        // Each feature is expected to carry a geometry with "type" and "coordinates"; Gson's
        // getters are used on them without null checks.
        for (JsonElement feature : map.getAsJsonArray("features")) {
            JsonObject geometry = feature.getAsJsonObject().getAsJsonObject("geometry");
            JsonArray coordinates = geometry.getAsJsonArray("coordinates");
            String type = geometry.get("type").getAsString();
            if (type.equals("Polygon")) {
                addPolygon(coordinates);
            } else if (type.equals("MultiPolygon")) {
                // A MultiPolygon's coordinates are a list of polygons, each a list of rings in the
                // same form a Polygon has, so each is handed to addPolygon on its own.
                for (JsonElement polygon : coordinates) {
                    addPolygon(polygon.getAsJsonArray());
                }
            }
        }
    }

    private void addPolygon(JsonArray rings) {
        Polygon polygon = new Polygon(paintFill, paintStroke, AndroidGraphicFactory.INSTANCE);
        // GeoJSON positions are [longitude, latitude].
        for (JsonElement position : rings.get(0).getAsJsonArray()) {
            JsonArray point = position.getAsJsonArray();
            // For example the position [139.7, 35.7] becomes LatLong(35.7, 139.7).
            polygon.addPoint(new LatLong(point.get(1).getAsDouble(), point.get(0).getAsDouble()));
        }
        // Each polygon becomes its own layer, added in file order.
        layers.add(polygon);
    }

    /**
     * Reads a text file from the assets
     *
     * @return the file's text, or null if it can't be read
     */
    public static String loadDatafromFile(String name, Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(name), StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops the line ending, so every line, the last included, is rejoined
                // with '\n'; Windows line ends come back as plain '\n'.
                text.append(line).append('\n');
            }
            return text.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
