/*
 * Displays an AdditionalContent link inside a WebView. newInstance stores the content as a
 * serializable argument. onCreateView reads it back, inflates the layout and loads the content's
 * value as the URL, so a fragment needs that argument, normally set through newInstance.
 */
package com.zendavio.inversbookingapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.tools.configuration.AdditionalContent;

/**
 * Shows the web page of an additional content link (its value is the URL). Links on the page open
 * in the same view.
 */
public class WebViewFragment extends Fragment {

	private static final String ARG_CONTENT = "content";

	public static WebViewFragment newInstance(AdditionalContent content) {
		WebViewFragment fragment = new WebViewFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_CONTENT, content);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_web_view, container, false);
		AdditionalContent content = (AdditionalContent) getArguments().getSerializable(ARG_CONTENT);

		WebView webView = (WebView) view.findViewById(R.id.web_view_webView);
		// A plain WebViewClient makes the view follow clicked links itself instead of handing them
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(content.getValue());
		return view;
	}
}
