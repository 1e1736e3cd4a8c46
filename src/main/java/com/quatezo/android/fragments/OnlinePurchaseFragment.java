/*
 * Shows a web page in a WebView with JavaScript enabled. The address comes from pageUrl, which
 * reads the "url" argument set by build and which subclasses may override.
 */
package com.quatezo.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quatezo.android.R;

/**
 * Shows an online purchase site in a WebView.
 */
public class OnlinePurchaseFragment extends ELeclercFragment {

	public static OnlinePurchaseFragment build(String url) {
		OnlinePurchaseFragment fragment = new OnlinePurchaseFragment();
		Bundle args = new Bundle();
		// Arguments survive fragment recreation, unlike constructor fields.
		args.putString("url", url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.view_webpage, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View view = getView();
		if (view != null) {
			WebView webView = (WebView) view.findViewById(R.id.webview);
			webView.getSettings().setJavaScriptEnabled(true);
			// A plain WebViewClient keeps followed links inside this WebView.
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(pageUrl());
		}
	}

	/**
	 * Subclass hook: VideosFragment returns an address from resources instead of reading the
	 * argument.
	 */
	protected String pageUrl() {
		return getArguments().getString("url");
	}
}
