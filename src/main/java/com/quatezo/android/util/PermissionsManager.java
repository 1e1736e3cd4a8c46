/*
 * Checks and requests location and camera runtime permissions from an Activity or a support
 * Fragment. Each get method returns true when the permission is already held or the device is
 * below Android M, where permissions are granted at install; otherwise it starts a request tagged
 * with one of the two request codes and returns false. The caller then waits for the permission
 * result callback with that code and passes its grant array to verifyPermissions.
 */
package com.quatezo.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class PermissionsManager {
    public static final int REQUEST_LOCATION_PERMISSION = 1;
    public static final int REQUEST_CAMERA_PERMISSION = 2;

    public static boolean getLocationPermission(Activity causeActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Either location permission missing triggers a request for both, so the method
            // returns true only when fine and coarse are both granted.
            if (causeActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED ||
                    causeActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                causeActivity.requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_LOCATION_PERMISSION);
                return false;
            }
        }
        return true;
    }

    public static boolean getLocationPermission(Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission
                            .ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                // Requesting through the fragment delivers the result to the fragment's own
                // permission callback.
                fragment.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission
                                .ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                return false;
            }
        }
        return true;
    }
    public static boolean getCameraPermission(Activity causeActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(causeActivity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                causeActivity.requestPermissions(new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
                return false;
            }
        }
        return true;
    }

    public static boolean getCameraPermission(Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                fragment.requestPermissions(new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
                return false;
            }
        }
        return true;
    }

    /**
     * An empty array, which the system delivers when the request is interrupted, counts as denied;
     * otherwise every entry must be granted, so one denial out of two results gives false.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
