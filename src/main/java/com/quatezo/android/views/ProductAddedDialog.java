/*
 * Shows a confirmation that a product was added to the shopping list. showDialog stores the
 * product name in the fragment arguments, and onCreateDialog reads it back to build the message.
 * The positive button only closes the dialog, while the negative one opens the shopping list,
 * either inside the current MainActivity or by starting a new one.
 */
package com.quatezo.android.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.quatezo.android.R;
import com.quatezo.android.activities.MainActivity;

public class ProductAddedDialog extends DialogFragment {

	
	public static void showDialog(FragmentManager fm, String productAdded) {
		final ProductAddedDialog f = new ProductAddedDialog();
		Bundle bundle = new Bundle();
		// The "productAdded" key must match the one read in onCreateDialog; arguments survive
		// fragment recreation, unlike constructor fields.
		bundle.putString("productAdded", productAdded);
		f.setArguments(bundle);
		// The class name serves as the fragment tag.
		f.show(fm, ProductAddedDialog.class.getName());
	}
	
	
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		return new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.list_firstadd_text, getArguments().getString("productAdded")))
				.setTitle(R.string.list_firstadd_title)

				// Set up the buttons
				.setPositiveButton(R.string.list_firstadd_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				}).setNegativeButton(R.string.list_firstadd_viewlist, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// When hosted by a live MainActivity, the list opens in place; otherwise
						// MainActivity is started with a "start_fragment" extra naming the
						// shopping list.
						if (getActivity() != null && !getActivity().isFinishing()
								&& getActivity() instanceof MainActivity) {
							((MainActivity) getActivity()).openShoppingFragment();
						} else {
							getActivity().startActivity(new Intent(getActivity(), MainActivity.class)
									.putExtra("start_fragment", "shoppinglist"));
						}
						// The dialog closes on both paths.
						dismiss();
					}
				}).create();

	}
}
