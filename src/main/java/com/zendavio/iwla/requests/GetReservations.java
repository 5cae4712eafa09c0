/*
 * Reads reservations one page at a time with a GET on Reservations and decodes them as
 * ListResponse<Reservation>. Every call sends limit and offset, and only the first constructor
 * also sends customerId.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.session.Session;
import com.zendavio.iwla.tools.Tools;

public abstract class GetReservations extends GsonRequest<ListResponse<Reservation>> {

	private static final String NAME = "Reservations";

	/**
	 * Sends customerId ahead of limit and offset.
	 */
	public GetReservations(Session session, int customerId, int limit, int offset, Response.ErrorListener listener) {
		super(session, Request.Method.GET, NAME, new TypeToken<ListResponse<Reservation>>() {
		}.getType(), listener, Tools.newParam("customerId", customerId), Tools.newParam("limit", limit), Tools.newParam("offset", offset));
	}
	
	/**
	 * Sends only limit and offset, with no customer parameter.
	 */
	public GetReservations(Session session, int limit, int offset, Response.ErrorListener listener) {
		super(session, Request.Method.GET, NAME, new TypeToken<ListResponse<Reservation>>() {
		}.getType(), listener, Tools.newParam("limit", limit), Tools.newParam("offset", offset));
	}

}
