/*
 * Sends a virtual card swipe request for a reservation, then waits without being cancelable until
 * the user confirms the result or a timeout passes. onCreateView reads the action and reservation
 * from the arguments, sets the open or close texts and queues the request; onViewCreated then
 * starts a Timer. OK cancels the timer and reports the action to the host's VCSRunner; the timeout
 * replaces this dialog with VCSTroubleDialogFragment; a request error shows the error and closes
 * the dialog. A successful response changes nothing on screen.
 */
package com.zendavio.inversbookingapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.activities.MainActivity;
import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.entities.VirtualCardSwipe;
import com.zendavio.iwla.enums.VscAction;
import com.zendavio.iwla.requests.PostVirtualCardSwipe;

import java.util.Timer;
import java.util.TimerTask;

public class VCSWaitingDialogFragment extends StyledDialogFragment {

	public static final String ARG_RESERVATION = "reservation";
	public static final String ARG_ACTION = "action";

	private Reservation reservation;
	private VscAction action;
	private Timer timer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.open_close_waiting, null);
		action = VscAction.valueOf(getArguments().getString(ARG_ACTION));
		TextView messageTextView = (TextView) view.findViewById(R.id.open_close_waiting_textView_desc);

		Button openCloseWaitingButtonOk = (Button) view.findViewById(R.id.open_close_waiting_buttonOk);
		switch (action) {
		case OnlyOpen:
			messageTextView.setText(R.string.open_waiting_message);
			openCloseWaitingButtonOk.setText(R.string.car_is_open_button_text);
			setTitle(R.string.open_waiting_title);
			break;
		case OnlyClose:
			messageTextView.setText(R.string.close_waiting_message);
			openCloseWaitingButtonOk.setText(R.string.car_is_closed_button_text);
			setTitle(R.string.close_waiting_title);
			action = VscAction.OnlyClose;
			break;
		default:
			break;
		}
		setCancelable(false);

		reservation = (Reservation) getArguments().getSerializable(ARG_RESERVATION);
		// If the device does not list the action as supported, Default is sent instead; for
		// example, OnlyClose becomes Default. The action shown and reported stays the one chosen.
		VscAction actionToSend = action;
		if (!reservation.getDeviceCapabilities().getSupportedVscActions().contains(action))
			actionToSend = VscAction.Default;

		VirtualCardSwipe vcs = new VirtualCardSwipe(reservation.getId(), actionToSend);
		
		PostVirtualCardSwipe postVirtualCardSwipe = new PostVirtualCardSwipe(getSession(), vcs,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}

				}) {
			// Errors go through deliverError, which shows them via onError and then closes the
			// dialog; the ErrorListener above does nothing.
			@Override
			protected void deliverResponse(String response) {
			}

			@Override
			public void deliverError(RestResponse restResponse) {
				VCSWaitingDialogFragment.this.onError(restResponse);
				VCSWaitingDialogFragment.this.dismiss();
			}
		};

		((MainActivity) getActivity()).getVolleySingleton().addRequestToQueue(postVirtualCardSwipe, getActivity());

		// Reports action, not actionToSend, so the host sees what the user picked even when
		// Default was sent.
		openCloseWaitingButtonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				timer.cancel();
				((VCSRunner) getActivity()).onVCSSuccessful(reservation, action);
			}
		});
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stops the pending timeout when state is saved; each rebuilt view starts a new Timer in
		// onViewCreated.
		timer.cancel();
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// timer is only set in onViewCreated, so it is null if no view was ever made.
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		timer = new Timer();
		// The delay is the configured VCS timeout in seconds times 1000; for example, 30 gives
		// 30000 ms. The task runs once.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// The timer runs on its own thread: dismiss and show go to the main thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismiss();
						Bundle args = new Bundle();
						// The same action and reservation go on to the trouble dialog, which can
						// start a new waiting dialog with them.
						args.putString(VCSTroubleDialogFragment.ARG_ACTION, action.name());
						args.putSerializable(VCSTroubleDialogFragment.ARG_RESERVATION, reservation);
						VCSTroubleDialogFragment vcsTroubleFragment = new VCSTroubleDialogFragment();
						vcsTroubleFragment.setArguments(args);
						vcsTroubleFragment.show(getActivity());
					}
				});

			}
		}, PrivateCache.getInstance().getRuntimeConfiguration(this).getGeneralConfiguration().getVcsTimeout(getActivity()).intValue() * 1000);
	}

	/**
	 * Host activities of both VCS dialogs must implement this, or their casts of getActivity fail.
	 */
	public interface VCSRunner {
		public void onVCSSuccessful(Reservation reservation, VscAction action);
	}

}
