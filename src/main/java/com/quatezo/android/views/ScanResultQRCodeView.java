/*
 * Shows the url of a scanned QR code in a single text view; setScanResult only copies the url, so
 * it can be called again to show another result.
 */
package com.quatezo.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatezo.android.R;
import com.quatezo.android.models.pojos.ScanResult;

public class ScanResultQRCodeView extends RelativeLayout {

	private TextView url;

	public ScanResultQRCodeView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.item_qrcode, this);

		url = (TextView) findViewById(R.id.url_text);

	}

	public void setScanResult(ScanResult scanResult) {
		url.setText(scanResult.url);
	}

}
