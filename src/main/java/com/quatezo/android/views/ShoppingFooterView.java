/*
 * Footer with one button that clears the shopping list by running ClearShoppingListTask on a new
 * AsyncExecutor for the shop selected at construction and this device.
 */
package com.quatezo.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quatezo.android.R;
import com.quatezo.android.tasks.ClearShoppingListTask;
import com.quatezo.android.util.DeviceSpec;
import com.quatezo.android.util.Preferences;

import de.greenrobot.event.util.AsyncExecutor;

public class ShoppingFooterView extends RelativeLayout {

	private final long shopId;
	private final String deviceId;

	private final Button clearButton;

	public ShoppingFooterView(Context context) {
		super(context);

		// Captured once, so a tap after the selected shop changes still clears the list of the
		// shop stored here.
		shopId = Preferences.from(context).getSelectedShopId();
		deviceId = DeviceSpec.getDeviceId(context);

		LayoutInflater.from(context).inflate(R.layout.part_shopping_footer, this);

		clearButton = (Button) findViewById(R.id.clear_button);
		clearButton.setOnClickListener(onClearClicked);

	}

	private OnClickListener onClearClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			AsyncExecutor.create().execute(new ClearShoppingListTask(ShoppingFooterView.this.getContext(), shopId, deviceId));
		}
	};
}
