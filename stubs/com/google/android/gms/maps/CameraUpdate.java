// Stand-in for Google Maps (play-services-maps): a plain stand-in for the map renderer; draws nothing, keeps markers, camera and listeners.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
