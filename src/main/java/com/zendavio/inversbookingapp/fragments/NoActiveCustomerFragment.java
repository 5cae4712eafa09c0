/*
 * Shows a message screen for when no customer is active. LinkMovementMethod makes the links in its
 * text view clickable and lets them open when tapped.
 */
package com.zendavio.inversbookingapp.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;

public class NoActiveCustomerFragment extends WebserviceFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.no_active_customer, null);
		TextView tv = (TextView) v.findViewById(R.id.no_active_customer_textView);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		return v;
	}
}
