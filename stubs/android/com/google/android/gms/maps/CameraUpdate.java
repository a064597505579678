// Stand-in for the Google Maps SDK class com.google.android.gms.maps.CameraUpdate; the real one draws through Google Play services, which these machines lack.
// Here it only holds where the camera should go; GoogleMap applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;       // null: keep the target
    final float zoom;          // NaN: keep the zoom
    final LatLngBounds bounds; // not null: show these bounds

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }
}
