/*
 * Base for fragments in MainActivity that call web services. It reaches the session and the
 * loading indicator through the activity, shows REST errors via Tools.showError, and cancels its
 * Volley requests when paused.
 */
package com.zendavio.inversbookingapp.fragments;

import android.support.v4.app.Fragment;

import com.zendavio.inversbookingapp.activities.MainActivity;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.enums.FreeFloatingMode;
import com.zendavio.iwla.session.Session;
import com.zendavio.iwla.session.VolleySingleton;

public abstract class WebserviceFragment extends Fragment {

	public void onError(RestResponse restResponse) {
		Tools.showError(getActivity(), restResponse, true);
	}

	public void setLoading(boolean loading) {
		// After the fragment is detached, getActivity is null and the call is skipped.
		if (getActivity() != null)
			((MainActivity) getActivity()).setLoading(loading);
	}

	protected Session getSession() {
		return ((MainActivity) getActivity()).getSession();
	}

	protected boolean isFreeFloating() {
		// True only for FreeFloatingOnly; any other mode gives false.
		return getSession().getProviderConfiguration().getFreeFloatingMode() == FreeFloatingMode.FreeFloatingOnly;
	}

	@Override
	public void onPause() {
		super.onPause();
		stopRequests();
	}

	private void stopRequests() {
		try {
			// Asks the singleton to cancel requests belonging to this fragment. An
			// IllegalStateException is ignored so onPause still completes.
			VolleySingleton.getInstance().cancelRequests(this);
		} catch (IllegalStateException exception) {
		}
	}
}
