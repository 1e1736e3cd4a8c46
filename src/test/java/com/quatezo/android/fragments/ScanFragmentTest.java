/*
 * Robolectric tests of the scanning screen. Decoded codes are fed straight into the callback the
 * screen gave the barcode view, so no camera frame is needed. One test walks through a known
 * product, an unknown code and a URL, then opens the scan history and reopens the screen to check
 * that help stays hidden. The other sends the same URL twice in a row and expects only one stored
 * scan.
 */
package com.quatezo.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.activities.ProductActivity;
import com.quatezo.android.activities.ScanHistoryActivity;
import com.quatezo.android.activities.WebviewActivity;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.ScanResult;
import com.quatezo.android.tasks.GetProductByEanTask;

import nl.qbusict.cupboard.CupboardFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

public class ScanFragmentTest extends AppTestBase {

    private static BarcodeResult decoded(String text) {
        // Wraps the text as an EAN-13 ZXing result with no raw bytes, points or source image, even
        // when the text is a URL.
        return new BarcodeResult(new Result(text, null, null, BarcodeFormat.EAN_13), null);
    }

    private static BarcodeCallback camera(MainActivity main) throws Exception {
        CompoundBarcodeView scanner = main.findViewById(R.id.zxing_barcode_scanner);
        // The registered callback is read from BarcodeView's private "callback" field by
        // reflection; renaming that field in the library would break this helper.
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        return (BarcodeCallback) field.get(scanner.getBarcodeView());
    }

    @Test
    public void scannedCodesOpenTheirProductOrPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = openMain(MainActivity.EXTRA_START_FRAGMENT, "scan");
        // The first opening shows a help overlay, which must be closed before scanning.
        await(main, R.id.help_layout);
        main.findViewById(R.id.help_close_button).performClick();
        BarcodeCallback camera = camera(main);

        camera.barcodeResult(decoded("2000000010045"));
        // The EAN lookup finishes asynchronously, so the test waits until an activity start is
        // recorded.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        ProductActivity page = (ProductActivity) startNextActivity();
        assertEquals("SHAMPOOING DOUX", ((TextView) await(page, R.id.label_text)).getText().toString());

        camera.barcodeResult(decoded("3000000000000"));
        // An unknown code shows a dialog instead of starting an activity.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog notFound = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.scan_no_product_found), ((TextView) notFound.findViewById(android.R.id.message)).getText().toString());
        // After a lookup that finds nothing, the lookup task must not leave a cursor open.
        assertFalse(cursorLeftOpenBy(GetProductByEanTask.class));

        // URL content opens the web view at once, with no idling, and is stored as a scan.
        camera.barcodeResult(decoded("http://links.retailer.example/jeu"));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://links.retailer.example/jeu", web.getStringExtra("url"));
        List<ScanResult> scans = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(app)).query(ScanResult.class).list();
        assertEquals("http://links.retailer.example/jeu", scans.get(0).url);

        main.findViewById(R.id.history_button).performClick();
        ScanHistoryActivity history = (ScanHistoryActivity) startNextActivity();
        // The history counts one scan, so in this flow only the URL was stored.
        assertEquals("1 scan", ((TextView) history.findViewById(R.id.scan_count_text)).getText().toString());
        ListView list = history.findViewById(R.id.scanhistory_list);
        assertEquals("http://links.retailer.example/jeu", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.url_text)).getText().toString());
        // Clicking a history row opens its URL again in the web view.
        list.performItemClick(null, 0, 0);
        assertEquals("http://links.retailer.example/jeu", shadowOf(app).getNextStartedActivity().getStringExtra("url"));

        MainActivity again = openMain(MainActivity.EXTRA_START_FRAGMENT, "scan");
        await(again, R.id.history_button);
        // Closing help once is remembered, so the second opening shows none.
        assertFalse(shown(again, R.id.help_layout));
    }

    @Test
    public void aCodeHeldBeforeTheCameraCountsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = openMain(MainActivity.EXTRA_START_FRAGMENT, "scan");
        await(main, R.id.history_button);
        BarcodeCallback camera = camera(main);
        // Two identical results in a row, as when a code stays before the camera, must store a
        // single scan.
        camera.barcodeResult(decoded("http://links.retailer.example/jeu"));
        camera.barcodeResult(decoded("http://links.retailer.example/jeu"));
        assertEquals(1, CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(app)).query(ScanResult.class).list().size());
    }
}
