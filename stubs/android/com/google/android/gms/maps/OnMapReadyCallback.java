// Stand-in for the Google Maps SDK interface com.google.android.gms.maps.OnMapReadyCallback; the real one draws through Google Play services, which these machines lack.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
