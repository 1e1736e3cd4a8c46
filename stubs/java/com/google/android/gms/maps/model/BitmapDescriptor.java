// Stand-in for Google Maps' BitmapDescriptor (Play Services maps, not served for the Support Library): the image's resource id.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
