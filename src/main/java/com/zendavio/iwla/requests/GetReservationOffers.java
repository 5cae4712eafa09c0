/*
 * Fetches the offers for the request identified by requestId with a GET on ReservationOffers. The
 * reply is decoded as ListResponse<ReservationOffer> through a TypeToken, because the generic type
 * cannot be given as a class literal.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.entities.ReservationOffer;
import com.zendavio.iwla.session.Session;
import com.zendavio.iwla.tools.Tools;

public abstract class GetReservationOffers extends GsonRequest<ListResponse<ReservationOffer>> {

	private static final String NAME = "ReservationOffers";

	public GetReservationOffers(Session session, int requestId, Response.ErrorListener listener) {
		super(session, Request.Method.GET, NAME, new TypeToken<ListResponse<ReservationOffer>>() {
		}.getType(), listener, Tools.newParam("requestId", requestId));
	}

}
