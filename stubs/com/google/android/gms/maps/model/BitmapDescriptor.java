// Stand-in for Google Maps (play-services-maps): a plain stand-in for the map renderer; draws nothing, keeps markers, camera and listeners.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }

    /** For tests: the drawable resource id given to BitmapDescriptorFactory.fromResource. */
    public int getResourceId() { return resourceId; }
}
