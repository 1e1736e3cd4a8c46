package com.quatezo.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Scans a card barcode and returns its text in the "scanned_ean" extra.
 */
public class CardScanEanActivity extends ELeclercActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the scanner is already running; its result still comes back here.
        if (savedInstanceState == null) {
            new IntentIntegrator(this).setCaptureActivity(AnyOrientationCaptureActivity.class).setOrientationLocked(false).initiateScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            setResult(RESULT_OK, new Intent().putExtra("scanned_ean", result.getContents()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
