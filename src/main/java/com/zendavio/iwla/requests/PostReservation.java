/*
 * POSTs reservation data as JSON to Reservations and turns the String result into an int
 * reservation id for subclasses.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.zendavio.iwla.entities.PostReservationData;
import com.zendavio.iwla.session.Session;

public abstract class PostReservation extends GsonRequest<String> {
	
	public PostReservation(Session session, PostReservationData reservationData, Response.ErrorListener errorListener) {
		super(session, Request.Method.POST, "Reservations", String.class, errorListener);
		setBodyObject(reservationData);
	}
	
	@Override
	protected void deliverResponse(String response) {
		// On a 201 reply the base class yields the last Location segment, e.g.
		// ".../Reservations/42" gives 42.
		deliverResponse(Integer.valueOf(response));
	}
	
	/**
	 * Will be called on successful saved reservation with the created reservation id.
	 * 
	 * @param reservationId
	 */
	protected abstract void deliverResponse(int reservationId);
}
