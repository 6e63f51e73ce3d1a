/*
 * A mapsforge map marker that also carries an arbitrary related object, and makes tap hit-testing
 * through contains synchronized on the marker instance.
 */
package com.alnedex.falconvpn.map;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Marker;

public class MyMarker extends Marker {

    private Object relationObject;

    /**
     * x and y go straight to Marker as the bitmap's horizontal and vertical pixel offsets.
     */
    protected MyMarker(LatLong latLong, Bitmap bitmap, int x, int y, Object relObject) {
        super(latLong, bitmap, x, y);
        relationObject = relObject;
    }

    protected Object getRelationObject() {
        return relationObject;
    }

    @Override
    public synchronized boolean contains(Point thisXY, Point tapXY) {
        return super.contains(thisXY, tapXY);
    }
}
