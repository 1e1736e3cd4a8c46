/*
 * Asks the user to choose between the shop tied to a card and the currently selected shop, and
 * posts the choice on the default EventBus as ShopConflictResolved. showDialog is the entry point:
 * it puts both labels and ids in the fragment arguments, which survive fragment recreation, and
 * onCreateDialog reads them back. The positive button carries the selected shop's label and id,
 * the negative the card shop's. Subscribers receive only the chosen id.
 */
package com.quatezo.android.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.quatezo.android.R;

import de.greenrobot.event.EventBus;

public class ShopConflictDialog extends DialogFragment {

	public static void showDialog(FragmentManager fragmentManager, String cardShopLabel, long cardShopId, String selectedShopLabel, long selectedShopId) {
		ShopConflictDialog f = new ShopConflictDialog();

		Bundle args = new Bundle();
		// These keys must match the ones read in onCreateDialog.
		args.putString("cardShopLabel", cardShopLabel);
		args.putLong("cardShopId", cardShopId);
		args.putString("selectedShopLabel", selectedShopLabel);
		args.putLong("selectedShopId", selectedShopId);
		f.setArguments(args);

		f.show(fragmentManager, ShopConflictDialog.class.getName());
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The message template gets the selected shop's label first and the card shop's second.
		return new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.selectshop_conflict_text, getArguments().getString("selectedShopLabel"), getArguments().getString("cardShopLabel")))
				.setPositiveButton(getArguments().getString("selectedShopLabel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								EventBus.getDefault().post(new ShopConflictResolved(getArguments().getLong("selectedShopId")));
								dismiss();
							}
						})
				.setNegativeButton(getArguments().getString("cardShopLabel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								EventBus.getDefault().post(new ShopConflictResolved(getArguments().getLong("cardShopId")));
								dismiss();
							}
						})
				.create();
	}

	/**
	 * Immutable event carrying only the chosen shop id.
	 */
	public static class ShopConflictResolved {
		private final long newShopId;

		public ShopConflictResolved(long newShopId) {
			this.newShopId = newShopId;
		}

		public long getNewShopId() {
			return newShopId;
		}
	}

}
