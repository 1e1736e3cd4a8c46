// Stand-in for Google Maps' OnMapReadyCallback (Play Services maps, not served for the Support Library).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
