/*
 * Reads barcodes continuously from the camera view and acts on each new code. Text starting with
 * "http" is saved as a ScanResult in the Cupboard database and opened in WebviewActivity. Any
 * other text is looked up as a product code by GetProductByEanTask, whose ProductLoaded result
 * comes back over the EventBus and either opens ProductActivity or shows a "no product" dialog.
 * Camera preview and event delivery run only between onResume and onPause and need the camera
 * permission. A help overlay can be closed with a button or toggled from the options menu.
 */
package com.quatezo.android.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.quatezo.android.R;
import com.quatezo.android.activities.ProductActivity;
import com.quatezo.android.activities.ScanHistoryActivity;
import com.quatezo.android.activities.WebviewActivity;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.ScanResult;
import com.quatezo.android.tasks.GetProductByEanTask;
import com.quatezo.android.util.PermissionsManager;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.util.Utility;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

/**
 * Scan fragment
 */
public class ScanFragment extends ELeclercFragment {

    private CompoundBarcodeView barcodeView;
    private View buttonHelpClose;
    private View helpView;
    private Button historyButton;
    /**
     * Text of the last code handled; onScan ignores a read equal to it, and onResume clears it.
     * For example, reads "A", "A", "B", "A" handle A, B and A, which is three actions.
     */
    private String lastScan;

    /**
     * Creates a Scan Fragment
     *
     * @return ScanFragment created
     */
    public static ScanFragment build() {
        return new ScanFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the help item is not added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View root = getView();
        if (root != null) {
            this.barcodeView = (CompoundBarcodeView) root.findViewById(R.id.zxing_barcode_scanner);
            this.buttonHelpClose = root.findViewById(R.id.help_close_button);
            this.helpView = root.findViewById(R.id.help_layout);
            this.historyButton = (Button) root.findViewById(R.id.history_button);
            // Continuous decoding calls onScan for every code read while the view is resumed, not
            // just the first one; onScan skips a code read again right after itself.
            barcodeView.decodeContinuous(onScan);
            buttonHelpClose.setOnClickListener(v -> {
                helpView.setVisibility(View.GONE);
            });
            historyButton.setOnClickListener(v -> {
                startActivity(new Intent(getContext(), ScanHistoryActivity.class));
            });
            // The overlay starts visible only when preferences report the first visit to this
            // screen.
            helpView.setVisibility(Preferences.from(getActivity()).isFirstInitializationInScanScreen() ? View.VISIBLE : View.GONE);
            getActivity().setTitle(R.string.menu_scan);
            EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/scan").build());
            // The camera answer comes to onRequestPermissionsResult; the preview starts on the
            // next onResume that finds the permission granted.
            PermissionsManager.getCameraPermission(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back on the screen, the last code may be scanned again.
        lastScan = null;
        // Below Android M the camera permission is granted at install; otherwise preview and event
        // registration wait until it is granted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            EventBus.getDefault().register(this);
            barcodeView.resume();
        }
    }

    public void onEventMainThread(GetProductByEanTask.ProductLoaded event) {
        // A null product means the lookup found nothing, so the user gets a dialog instead of the
        // product screen.
        if (event.getProduct() == null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.scan_scan).setMessage(R.string.scan_no_product_found)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            startActivity(new Intent(getActivity(), ProductActivity.class).putExtra("product", event.getProduct()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera while the screen is not resumed, matching barcodeView.resume in
        // onResume.
        barcodeView.pause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_help, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_item_info:
                // Each tap on the info item flips the overlay between shown and hidden and is
                // tracked as a help view.
                helpView.setVisibility(helpView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                result = true;
                EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/scan|aide").build());
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The snackbar is shown only for a denied camera request. Empty grantResults, as for a
        // cancelled request, go to the superclass.
        if (requestCode == PermissionsManager.REQUEST_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Utility.snackBarShow(getView(), R.string.permissions_camera_denied);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private BarcodeCallback onScan = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            String res = result.getText();
            // A code held before the camera is decoded on every frame; only its first read counts.
            if (res.equals(lastScan)) {
                return;
            }
            // Set before acting, so frames decoded while the lookup runs or the next screen opens
            // are skipped.
            lastScan = res;
            // The prefix also matches "https", so any web link goes to the web view, and a
            // digit-only product code goes to the lookup.
            if (res.startsWith("http")) {
                EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/scan|result").build());
                // Only link scans are written to the history database here, before the web page
                // opens.
                DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(getActivity()));
                dbc.put(ScanResult.createInstance(res));
                startActivity(new Intent(getActivity(), WebviewActivity.class).putExtra("url", res));
            } else {
                // The lookup runs on a background thread; its answer reaches the ProductLoaded
                // handler only while this fragment is registered.
                AsyncExecutor.create().execute(new GetProductByEanTask(getActivity(), res));
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
            /* Do nothing */
        }
    };
}
