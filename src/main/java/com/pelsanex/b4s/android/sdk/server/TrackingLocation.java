package com.pelsanex.b4s.android.sdk.server;

/**
 * One location in a TrackingCoordinates upload.
 */
public class TrackingLocation {
}
