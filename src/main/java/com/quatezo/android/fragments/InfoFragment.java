/*
 * Info screen whose three buttons each start an activity for help, credits or conditions. It also
 * shows a fixed version string, sets the screen title and records an "/informations" page view.
 * All of this setup happens in onActivityCreated once the view exists.
 */
package com.quatezo.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.activities.HelpActivity;
import com.quatezo.android.activities.InfoConditionsActivity;
import com.quatezo.android.activities.InfoCreditsActivity;

public class InfoFragment extends ELeclercFragment {


	public static InfoFragment build() {
		return new InfoFragment();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_info, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View view = getView();
		// Without a view, no listener is set, the title stays as it was and no page view is
		// recorded.
		if (view != null) {
			view.findViewById(R.id.help_button).setOnClickListener(v -> startActivity(new Intent(getActivity(), HelpActivity.class)));
			view.findViewById(R.id.credits_button).setOnClickListener(v -> startActivity(new Intent(getActivity(), InfoCreditsActivity.class)));
			view.findViewById(R.id.conditions_button).setOnClickListener(v -> startActivity(new Intent(getActivity(), InfoConditionsActivity.class)));
			((TextView) view.findViewById(R.id.version_text)).setText("1.0.24");
			// The title is set here rather than by the host, so it shows whenever this fragment's
			// view is created.
			getActivity().setTitle(R.string.menu_info);
			EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/informations").build());
		}
	}
}
