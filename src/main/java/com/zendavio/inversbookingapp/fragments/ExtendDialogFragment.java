/*
 * Lets the user extend an existing reservation's end time by a number of minutes picked from a
 * list read from the runtime configuration. A click marks that row as loading and starts a chain
 * of three queued requests: post a change request, fetch the offers for the request id it returns,
 * and, when exactly one offer comes back, put the reservation with that offer's id. Success shows
 * a toast and calls the subclass's onExtendSuccessful. An error passed to deliverError, or an
 * offer count other than one, caps the adapter at the chosen value through setMax and clears the
 * loading row. The reservation and adapter fields set in onCreateView are shared by every step.
 */
package com.zendavio.inversbookingapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.adapter.ExtensionAdapter;
import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.entities.PostReservationData;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.entities.ReservationOffer;
import com.zendavio.iwla.entities.ReservationRequest;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.requests.GetReservationOffers;
import com.zendavio.iwla.requests.PostReservationRequest;
import com.zendavio.iwla.requests.PutReservation;
import com.zendavio.iwla.session.VolleySingleton;

import org.joda.time.DateTime;

public abstract class ExtendDialogFragment extends StyledDialogFragment {

    /**
     * Argument key under which the Reservation to extend must be passed; onCreateView reads it
     * back from the arguments bundle.
     */
    public static final String RESERVATION = "reservation";

    private Reservation reservation;
    private ExtensionAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	View view = inflater.inflate(R.layout.extend, null);
	// Needs arguments holding a Reservation under RESERVATION; without an arguments bundle this
	// line throws.
	reservation = (Reservation) getArguments().get(RESERVATION);
	adapter = new ExtensionAdapter(getActivity(), android.R.layout.simple_list_item_1);
	String[] extensionValues = PrivateCache
		.getInstance()
		.getRuntimeConfiguration(this)
		.getReservationConfiguration()
		.getExtensionValues(getActivity());
	// Each configured value must be an integer string such as "30", which becomes a 30-minute row;
	// any other text makes parseInt throw NumberFormatException.
	for (int i = 0; i < extensionValues.length; i++) {
	    Integer value = Integer.parseInt(extensionValues[i]);
	    adapter.add(value);
	}
	ListView list = (ListView) view.findViewById(R.id.extend_listView);
	list.setAdapter(adapter);
	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Integer value = adapter.getItem(position);
		// The clicked position is stored so that the later callbacks can find the chosen value
		// again through getActualLoading.
		adapter.setActualLoading(position);
		changeTime(value);
	    }
	});
	setTitle(R.string.extend);
	return view;
    }

    public void changeTime(int minutesToAdd) {
	// Only the end moves, e.g. an until of 10:00 with 30 chosen gives 10:30, while the start is
	// passed on unchanged.
	DateTime newEnd = new DateTime(reservation.getUntil()).plusMinutes(minutesToAdd);
	ReservationRequest reservationRequest = reservation.createChangeRequest(reservation.getFrom(), newEnd.toDate());
	PostReservationRequest postReservationRequest = new PostReservationRequest(getSession(), reservationRequest,
		new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		    }
		}) {
	    @Override
	    public void deliverRequestId(int requestId) {
		// The change request answers with a request id, which is then used to ask for the offers
		// that match the new time.
		callGetReservationOffers(requestId);
	    }

	    @Override
	    public void deliverError(RestResponse error) {
		onError(error);
		// The value that failed is passed to setMax before the loading marker is reset to -1.
		adapter.setMax(adapter.getItem(adapter.getActualLoading()));
		adapter.setActualLoading(-1);
	    }
	};
	VolleySingleton.getInstance().addRequestToQueue(postReservationRequest, getActivity());
    }

    protected void callGetReservationOffers(Integer requestId) {
	GetReservationOffers getReservationOffers = new GetReservationOffers(getSession(), requestId,
		new Response.ErrorListener() {

		    @Override
		    public void onErrorResponse(VolleyError error) {
		    }
		}) {
	    @Override
	    protected void deliverResponse(ListResponse<ReservationOffer> response) {
		// Only a single offer is booked automatically; zero or several offers end the chain with
		// no error message, only the adapter reset.
		if (response.getListData().size() == 1) {
		    callPutReservations(response.getListData().get(0).getId());
		} else {
		    adapter.setMax(adapter.getItem(adapter.getActualLoading()));
		    adapter.setActualLoading(-1);
		}
	    }

	    @Override
	    public void deliverError(RestResponse error) {
		ExtendDialogFragment.this.onError(error);
		adapter.setMax(adapter.getItem(adapter.getActualLoading()));
		adapter.setActualLoading(-1);
	    }
	};
	VolleySingleton.getInstance().addRequestToQueue(getReservationOffers, getActivity());
    }

    protected void callPutReservations(int id) {
	// The chosen offer's id is built into the data sent with the put request.
	PostReservationData prd = reservation.getPostReservationData(id);
	PutReservation putReservation = new PutReservation(getSession(), prd, new Response.ErrorListener() {

	    @Override
	    public void onErrorResponse(VolleyError error) {
	    }
	}) {
	    @Override
	    protected void deliverResponse(String response) {
		Toast.makeText(getActivity(), R.string.reservation_extended_message, Toast.LENGTH_LONG).show();
		onExtendSuccessful();
	    }

	    @Override
	    public void deliverError(RestResponse error) {
		onError(error);
		adapter.setMax(adapter.getItem(adapter.getActualLoading()));
		adapter.setActualLoading(-1);
	    }
	};
	VolleySingleton.getInstance().addRequestToQueue(putReservation, getActivity());
    }

    /**
     * Subclasses decide what happens after the extension succeeds.
     */
    public abstract void onExtendSuccessful();
}
