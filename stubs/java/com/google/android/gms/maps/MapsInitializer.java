// Stand-in for Google Maps' MapsInitializer (Play Services maps, not served for the Support Library): nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    public static void initialize(Context context) {
    }
}
