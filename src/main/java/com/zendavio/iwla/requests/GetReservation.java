/*
 * Fetches one Reservation with a GET on Reservations/{id} and decodes the body into a Reservation.
 * The class is abstract, so callers subclass it.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Response;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.session.Session;

public abstract class GetReservation extends GsonRequest<Reservation> {

	private static final String NAME = "Reservations";


	public GetReservation(Session session, int id, Response.ErrorListener listener) {
		super(session, Method.GET, NAME + "/" + id, Reservation.class, listener);
	}
}
