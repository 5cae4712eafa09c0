/*
 * Lists the user's reservations under sticky headers, starting from the session cache and loading
 * further pages of 15 from the server as the user scrolls near the end. Each page is appended both
 * to the cached list and to the adapter, so onResume can rebuild the adapter from the cache
 * without losing pages. A tap opens DriveActivity for a reservation currently in use and
 * InformationActivity otherwise. Loading state goes to MainActivity, which must host this fragment
 * or the casts throw.
 */
package com.zendavio.inversbookingapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.activities.DriveActivity;
import com.zendavio.inversbookingapp.activities.InformationActivity;
import com.zendavio.inversbookingapp.activities.MainActivity;
import com.zendavio.inversbookingapp.adapter.ReservationListAdapter;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.enums.UsageStateType;
import com.zendavio.iwla.requests.GetReservations;
import com.zendavio.iwla.session.VolleySingleton;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MyReservationsFragment extends WebserviceFragment {

    private StickyListHeadersListView listView;
    private ReservationListAdapter listAdapter;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	view = inflater.inflate(R.layout.my_reservations, container, false);
	listView = (StickyListHeadersListView) view.findViewById(R.id.my_reservations_listView);
	// The first listener fetches when 3 or fewer rows remain below the visible ones; clear
	// installs one with 5.
	listView.setOnScrollListener(new EndlessScrollListener(3));
	listAdapter = new ReservationListAdapter(getActivity(), -1, isFreeFloating(),
		getSession().getProviderConfiguration().getCurrencySymbol());
	// Cached reservations are shown at once, before any page request.
	listAdapter.addAll(getSession().getCache().getReservations());
	listView.setAdapter(listAdapter);
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openReservationInfo(position);
	    }
	});
	return view;
    }

    public void openReservationInfo(int reservationPosition) {
	Reservation reservation = listAdapter.getItem(reservationPosition);
	Intent i;
	// Usage state must not be null, since equals is called on it.
	if (reservation.getUsageState().equals(UsageStateType.CurrentlyInUse)) {
	    i = new Intent(getActivity(), DriveActivity.class);
	    i.putExtra("reservation", reservation);
	} else {
	    i = new Intent(getActivity(), InformationActivity.class);
	    i.putExtra("reservation", reservation);
	}
	startActivity(i);
	((MainActivity) getActivity()).useNextTransition();
    }

    @Override
    public void setLoading(boolean loading) {
	((MainActivity) getActivity()).setLoading(loading);
    }

    /**
     * Paging guard: after a fetch starts it waits until the list total grows, so one page is
     * requested at a time.
     */
    private class EndlessScrollListener implements AbsListView.OnScrollListener {
	private int visibleThreshold = 5;
	private int previousTotal = 0;
	private boolean loading = true;

	public EndlessScrollListener(int visibleThreshold) {
	    this.visibleThreshold = visibleThreshold;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	    // Loading starts true, so the first event with items arms the listener. Trace: 10 items
	    // gives previousTotal 10; then first visible 3 and 4 visible gives 10 - 4 = 6 <= 3 + 3, so
	    // a fetch starts at offset 10.
	    if (loading && (totalItemCount > previousTotal)) {
		loading = false;
		previousTotal = totalItemCount;
	    }
	    if (!loading && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
		// Near the end of the list: load the next page of reservations
		setLoading(true);
		// The current row count is the offset, so the next page begins after the rows already
		// shown.
		startGetReservationsTask(totalItemCount);
		loading = true;
	    }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
    }

    public void clear() {
	listAdapter.clear();
	// A fresh listener resets previousTotal and the loading flag, so paging starts over for the
	// emptied list.
	listView.setOnScrollListener(new EndlessScrollListener(5));
    }

    @Override
    public void onResume() {
	// Rebuilds from the cache, which also holds every page appended in startGetReservationsTask.
	listAdapter.clear();
	listAdapter.addAll(getSession().getCache().getReservations());
	super.onResume();
    }

    public void startGetReservationsTask(int startAt) {
	setLoading(true);

	// With a selected customer the request is limited to that customer's id; otherwise the request
	// is sent without one.
	if (getSession().getCache().getSelectedCustomer() != null) {
	    GetReservations getReservations = new GetReservations(getSession(), getSession().getCache()
		    .getSelectedCustomer().getId(), 15, startAt, new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
		    // Network-level errors only end the loading state; no message is shown.
		    setLoading(false);
		}
	    }) {
		@Override
		protected void deliverResponse(ListResponse<Reservation> response) {
		    // Appending to the cache as well keeps loaded pages when onResume rebuilds the
		    // adapter.
		    getSession().getCache().getReservations().addAll(response.getListData());

		    listAdapter.addAll(response.getListData());
		    setLoading(false);
		}

		@Override
		public void deliverError(RestResponse error) {
		    onError(error);
		    setLoading(false);
		}
	    };

	    VolleySingleton.getInstance().addRequestToQueue(getReservations, this);
	} else {
	    GetReservations getReservations = new GetReservations(getSession(), 15, startAt,
		    new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			    setLoading(false);
			}
		    }) {
		@Override
		protected void deliverResponse(ListResponse<Reservation> response) {
		    getSession().getCache().getReservations().addAll(response.getListData());

		    listAdapter.addAll(response.getListData());
		    setLoading(false);
		}

		@Override
		public void deliverError(RestResponse error) {
		    onError(error);
		    setLoading(false);
		}
	    };

	    VolleySingleton.getInstance().addRequestToQueue(getReservations, this);
	}
    }
}
