/*
 * Inflates the help layout and, once the activity exists, wires its phone button to open the
 * dialer with a number read from resources, then sets the activity title.
 */
package com.quatezo.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatezo.android.R;

/**
 * Help line screen: a text and a button that opens the dialer with the help line number.
 */
public class AlloFragment extends ELeclercFragment {

	public static AlloFragment build() {
		return new AlloFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_allo, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View view = getView();
		// Nothing is wired when the fragment has no view.
		if (view != null) {
			// ACTION_DIAL only fills in the dialer, and the user still places the call.
			view.findViewById(R.id.phone_button).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.allo_phone_number)))));
			getActivity().setTitle(R.string.menu_help);
		}
	}
}
