/*
 * Asks whether the user wants to phone the call center: yes opens the dialer filled with the
 * number from resources, no skips it, and both then hand control to the subclass through onReady.
 * The dialog cannot be cancelled, so only a button can end it.
 */
package com.zendavio.inversbookingapp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zendavio.inversbookingapp.R;

public abstract class QuestionCallcenterDialogFragment extends StyledDialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.question_callcenter, null);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		view.findViewById(R.id.question_callcenter_button_yes)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String number = getString(R.string.callcenter_number);
						Intent intent = new Intent(Intent.ACTION_DIAL);
						// ACTION_DIAL only opens the dialer with the number filled in; the user
						// still has to place the call.
						intent.setData(Uri.parse("tel:" + number));
						startActivity(intent);

						onReady();
					}
				});

		view.findViewById(R.id.question_callcenter_button_no)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onReady();
					}
				});

		setCancelable(false);
		return view;
	}

	public abstract void onReady();

}
