// Stand-in for the Google Maps SDK class com.google.android.gms.maps.Projection; the real one draws through Google Play services, which these machines lack.
// Here it is a plain linear mapping around the camera target: 1 px = 1e-6 degree, y grows southwards.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection {
    private static final double DEGREES_PER_PIXEL = 1e-6;
    private final LatLng origin;

    Projection(LatLng origin) {
        this.origin = origin;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((location.longitude - origin.longitude) / DEGREES_PER_PIXEL),
                (int) Math.round((origin.latitude - location.latitude) / DEGREES_PER_PIXEL));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(origin.latitude - point.y * DEGREES_PER_PIXEL, origin.longitude + point.x * DEGREES_PER_PIXEL);
    }
}
