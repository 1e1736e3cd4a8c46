// Stand-in for Google Maps' Marker (Play Services maps, not served for the Support Library).
package com.google.android.gms.maps.model;

public class Marker {
    private final String id;
    /**
     * Final here with no setter, unlike the real Marker, whose setPosition can move it.
     */
    private final LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private String snippet;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
