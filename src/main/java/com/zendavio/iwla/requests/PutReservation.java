/*
 * PUTs reservation data as JSON to Reservations/<id>, taking the id from the same object that
 * becomes the body.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.zendavio.iwla.entities.PostReservationData;
import com.zendavio.iwla.session.Session;

public abstract class PutReservation extends GsonRequest<String> {
	
	public PutReservation(Session session, PostReservationData reservationData, Response.ErrorListener errorListener) {
		// A null reservationData fails here, before any body is set.
		super(session, Request.Method.PUT, "Reservations/" + reservationData.getReservationId(), String.class, errorListener);
		setBodyObject(reservationData);
	}
}
