/*
 * Shows a dialog with no title and no cancel option that displays a text passed in the arguments;
 * pressing OK closes it and calls the subclass's onReady.
 */
package com.zendavio.inversbookingapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;

public abstract class ConfirmationTextDialogFragment extends
		StyledDialogFragment {

	/**
	 * Argument key for the message text.
	 */
	public static String CONFIRMATION_TEXT = "confirmationText";

	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.confirmation_text, null);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView tv = (TextView) view
				.findViewById(R.id.confirmation_text_textViewMessage);
		// If the argument is missing, the key string itself is shown.
		String text = getArguments().getString(CONFIRMATION_TEXT,
				CONFIRMATION_TEXT);
		tv.setText(text);
		View buttonOk = view.findViewById(R.id.confirmation_text_button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses before onReady so the callback runs with the dialog already closed.
				dismiss();
				onReady();
			}
		});

		// Back or outside taps do not close it, so OK is the only way out.
		setCancelable(false);

		return view;

	}

	public abstract void onReady();

}
