/*
 * Reuses the web page fragment with the videos address from resources, so build needs no
 * arguments, and titles the activity after the page starts loading.
 */
package com.quatezo.android.fragments;

import android.os.Bundle;

import com.quatezo.android.R;

/**
 * Shows the videos page in a WebView.
 */
public class VideosFragment extends OnlinePurchaseFragment {

	public static VideosFragment build() {
		return new VideosFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.menu_videos);
	}

	@Override
	protected String pageUrl() {
		return getString(R.string.videos_url);
	}
}
