/*
 * Fetches BookingData with a GET on BookingData, and both constructors send customerId.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Response;
import com.zendavio.iwla.entities.BookingData;
import com.zendavio.iwla.session.Session;
import com.zendavio.iwla.tools.Tools;

import java.util.Date;

public abstract class GetBookingData extends GsonRequest<BookingData> {

	private static final String NAME = "BookingData";

	/**
	 * Sends from and until after customerId, each built with Tools.newParam; the other constructor
	 * sends customerId alone.
	 */
	public GetBookingData(Session session, int customerId, Date from, Date until, Response.ErrorListener listener) {
		super(session, Method.GET, NAME, BookingData.class, listener, Tools.newParam("customerId", customerId), Tools.newParam("from", from), Tools.newParam("until", until));
	}
	
	public GetBookingData(Session session, int customerId, Response.ErrorListener listener) {
		super(session, Method.GET, NAME, BookingData.class, listener, Tools.newParam("customerId", customerId));
	}
}
