// Stand-in for the Yozio deep-link SDK, which no registry serves: the link's metadata is the query of the intent's data URI.
package com.yozio.android;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

public class Yozio {

    public static HashMap<String, Object> getMetaData(Intent intent) {
        HashMap<String, Object> metaData = new HashMap<>();
        Uri data = intent.getData();
        if (data != null) {
            for (String name : data.getQueryParameterNames()) {
                metaData.put(name, data.getQueryParameter(name));
            }
        }
        return metaData;
    }
}
