package com.zendavio.iwla.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.zendavio.iwla.entities.ReservationRequest;
import com.zendavio.iwla.session.Session;

public abstract class PostReservationRequest extends GsonRequest<String> {
	
	public PostReservationRequest(Session session, ReservationRequest reservationRequest, Response.ErrorListener errorListener) {
		super(session, Request.Method.POST, "ReservationRequests", String.class, errorListener);
		setBodyObject(reservationRequest);
	}
	
	/**
	 * Converts the id string parsed from the 201 Location header. A non-numeric segment throws
	 * NumberFormatException.
	 */
	@Override
	protected void deliverResponse(String response) {
		deliverRequestId(Integer.valueOf(response));
	}
	
	/**
	 * Will be called on successful saved reservation request with the created reservation request id.
	 * 
	 * @param requestId
	 */
	public abstract void deliverRequestId(int requestId);	
}
