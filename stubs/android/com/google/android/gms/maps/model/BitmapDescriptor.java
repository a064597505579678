// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.BitmapDescriptor; the real one draws through Google Play services, which these machines lack.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
