/*
 * Lists every stored scan result from the local database and lets the user open QR code scans in a
 * web view. The query runs through RxCupboard; its subscriber stores the rows in scans, sets the
 * count text and attaches the list adapter. Item clicks read back the same scans list by position.
 * Each creation also sends one page-view tracking event.
 */
package com.quatezo.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.adapters.ScanResultsListAdapter;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.ScanResult;

import java.util.List;

import nl.nl2312.rxcupboard.RxCupboard;
import nl.nl2312.rxcupboard.RxDatabase;

public class ScanHistoryActivity extends ELeclercActivity {
    private ListView scanList;
    private TextView scanCountText;
    private List<ScanResult> scans;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanhistory);

        this.scanList = (ListView) findViewById(R.id.scanhistory_list);
        this.scanCountText = (TextView) findViewById(R.id.scan_count_text);

        RxDatabase db = RxCupboard.withDefault(CupboardDBHelper.getConnection(this));
        // Loads all ScanResult rows as one list; the field scans is set before the adapter, so
        // rows can only be clicked once it holds data.
        db.query(ScanResult.class).toList().subscribe(scans -> {
            this.scans = scans;

            // An empty history gets its own message instead of a plural form.
            if (scans.size() == 0) {
                this.scanCountText.setText(getString(R.string.scan_no_scan));
            } else {
                // The count selects the plural form and also fills the format, e.g. 3 scans gives
                // quantity 3 and argument 3.
                this.scanCountText.setText(getResources().getQuantityString(R.plurals.scan_scans, scans.size(), scans.size()));
            }

            this.scanList.setAdapter(new ScanResultsListAdapter(getApplicationContext(), scans));
        });

        this.scanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches scans because the adapter was built from that same list.
                ScanResult scanResult = ScanHistoryActivity.this.scans.get(position);
                // Only QR code scans open a page. Clicks on others do nothing.
                if (scanResult.type == ScanResult.TYPE_QRCODE) {
                    startActivity(new Intent(getApplicationContext(), WebviewActivity.class).putExtra("url", scanResult.url));
                }
            }
        });

        // Sent on every onCreate, so recreating the activity sends the event again.
        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/scan|historique").build());
    }
}
