/*
 * Extends the barcode scanner library's capture activity without adding or overriding any members.
 */
package com.quatezo.android.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

public class AnyOrientationCaptureActivity extends CaptureActivity {
}
