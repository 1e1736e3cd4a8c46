// Stand-in for Google Maps' BitmapDescriptorFactory (Play Services maps, not served for the Support Library).
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
