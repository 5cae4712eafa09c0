package com.zendavio.inversbookingapp.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;

/**
 * Lists the libraries the app uses, each with the licence it is published under.
 */
public class LicensesDialogFragment extends StyledDialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_licenses, null);

		setTitle(R.string.licenses_nav_item);
		// The two arrays run in parallel: entry i of the licences belongs to library i.
		String[] libraries = getResources().getStringArray(R.array.licenses_libraries);
		String[] licenses = getResources().getStringArray(R.array.licenses_names);
		String text = "";
		for (int i = 0; i < libraries.length; i++) {
			if (i > 0)
				text += "<br/><br/>";
			text += "<b>" + TextUtils.htmlEncode(libraries[i]) + "</b><br/>" + TextUtils.htmlEncode(licenses[i]);
		}
		TextView textView = (TextView) view.findViewById(R.id.licenses_textView);
		textView.setText(Html.fromHtml(text));
		return view;
	}
}
