// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.BitmapDescriptorFactory; the real one draws through Google Play services, which these machines lack.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
