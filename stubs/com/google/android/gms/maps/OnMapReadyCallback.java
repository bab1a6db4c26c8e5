// Stand-in for Google Maps (play-services-maps): a plain stand-in for the map renderer; draws nothing, keeps markers, camera and listeners.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
