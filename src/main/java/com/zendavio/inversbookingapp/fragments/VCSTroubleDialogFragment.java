/*
 * Shown, and not cancelable, when VCSWaitingDialogFragment's timer runs out; it offers three ways
 * on: dial the call centre, confirm the action anyway, or try again. The reservation and action
 * arrive in the arguments under ARG_RESERVATION and ARG_ACTION, with the action stored as its enum
 * name. OK hands both to the host activity's VCSRunner. Try again passes them to a new waiting
 * dialog, which sends the request again.
 */
package com.zendavio.inversbookingapp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.enums.VscAction;

import java.text.MessageFormat;

public class VCSTroubleDialogFragment extends StyledDialogFragment {

	public static final String ARG_RESERVATION = "reservation";
	public static final String ARG_ACTION = "action";

	private Reservation reservation;
	private VscAction action;

	/**
	 * OK in the trouble dialog reports the action as successful, just like OK in the waiting
	 * dialog. Reservation and action come from the arguments, so a restored dialog reports them too.
	 */
	public void onOkClicked() {
		((VCSWaitingDialogFragment.VCSRunner) getActivity()).onVCSSuccessful(reservation, action);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.vcs_trouble, null);
		// valueOf throws if the argument is not an enum name, so the caller must store
		// action.name().
		action = VscAction.valueOf(getArguments().getString(ARG_ACTION));
		reservation = (Reservation) getArguments().getSerializable(ARG_RESERVATION);
		setTitle(R.string.vcs_trouble_title);

		TextView messageView = (TextView) view.findViewById(R.id.vcs_trouble_message);
		Button callButton = (Button) view.findViewById(R.id.vcs_trouble_button_callcenter);

		callButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String callcenterNumber = getString(R.string.callcenter_number);
				// ACTION_DIAL only opens the dialer with the number filled in; the user still has
				// to start the call.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + callcenterNumber));
				startActivity(intent);
			}
		});

		Button okButton = (Button) view.findViewById(R.id.vcs_trouble_button_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				onOkClicked();
			}
		});

		Button tryAgainButton = (Button) view.findViewById(R.id.vcs_trouble_button_try_again);
		tryAgainButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				// These are the same keys and values this dialog received, so the new waiting
				// dialog posts the swipe again for the same reservation and action.
				Bundle args = new Bundle();
				args.putString(VCSWaitingDialogFragment.ARG_ACTION, action.name());
				args.putSerializable(VCSWaitingDialogFragment.ARG_RESERVATION, reservation);
				VCSWaitingDialogFragment vcsWaitingFragment = new VCSWaitingDialogFragment();
				vcsWaitingFragment.setArguments(args);
				vcsWaitingFragment.show(getActivity());

			}
		});

		// MessageFormat fills the call-centre number into the message pattern. Any other action
		// keeps the layout's text and button label.
		switch (action) {
		case OnlyOpen:
			messageView.setText(MessageFormat.format(getString(R.string.vcs_trouble_open_message), getString(R.string.callcenter_number)));
			okButton.setText(R.string.open_short);
			break;
		case OnlyClose:
			messageView.setText(MessageFormat.format(getString(R.string.vcs_trouble_close_message), getString(R.string.callcenter_number)));
			okButton.setText(R.string.close_short);
			break;
		default:
			break;
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Back presses and outside taps can't close the dialog, so one of the three buttons must
		// decide.
		setCancelable(false);
	}

}
