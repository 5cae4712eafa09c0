/*
 * Sends an HTTP DELETE to Reservations/{id} and expects a String response. The class is abstract,
 * so callers must subclass it. The second constructor adds a callcenterComment parameter built
 * with Tools.newParam.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.zendavio.iwla.session.Session;
import com.zendavio.iwla.tools.Tools;

public abstract class DeleteReservation extends GsonRequest<String> {

	public DeleteReservation(Session session, int reservationId, Response.ErrorListener listener) {
		super(session, Request.Method.DELETE, "Reservations/" + reservationId, String.class, listener);
	}
	
	public DeleteReservation(Session session, int reservationId, String callcenterComment, Response.ErrorListener listener) {
		super(session, Request.Method.DELETE, "Reservations/" + reservationId, String.class, listener, Tools.newParam("callcenterComment", callcenterComment));
	}

}
