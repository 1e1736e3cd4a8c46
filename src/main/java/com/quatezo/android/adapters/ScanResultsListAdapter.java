/*
 * List adapter that binds each stored ScanResult into a ScanResultQRCodeView, creating a new view
 * only when the list has no recycled one to offer.
 */
package com.quatezo.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quatezo.android.models.pojos.ScanResult;
import com.quatezo.android.views.ScanResultQRCodeView;

import java.util.List;

/**
 * Scan history rows, each showing the scanned url.
 */
public class ScanResultsListAdapter extends BaseAdapter {
    private final Context context;
    private final List<ScanResult> scans;

    public ScanResultsListAdapter(Context context, List<ScanResult> scans) {
        this.context = context;
        this.scans = scans;
    }

    @Override
    public int getCount() {
        return this.scans.size();
    }

    @Override
    public ScanResult getItem(int position) {
        return this.scans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, not scan identities.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScanResultQRCodeView item;

        if (convertView == null) {
            item = new ScanResultQRCodeView(this.context);
        } else {
            // Recycled views always come from this adapter, so they are ScanResultQRCodeViews.
            item = (ScanResultQRCodeView) convertView;
        }

        // Binding overwrites whatever a recycled view showed before.
        item.setScanResult(this.scans.get(position));
        return item;
    }
}
