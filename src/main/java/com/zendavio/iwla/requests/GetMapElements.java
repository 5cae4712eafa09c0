/*
 * Fetches map elements with a GET on MapElements and decodes the reply as
 * ListResponse<MapElement>. Both constructors send customerId, and the second also sends a time
 * window. The parameter names are held in constants so both constructors use the same spelling.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.entities.MapElement;
import com.zendavio.iwla.session.Session;
import com.zendavio.iwla.tools.Tools;

import java.util.Date;

public abstract class GetMapElements extends GsonRequest<ListResponse<MapElement>> {

	private static final String MAP_ELEMENTS = "MapElements";
	private static final String CUSTOMER_ID = "customerId";
	private static final String FROM = "from";
	private static final String UNTIL = "until";

	public GetMapElements(Session session, int customerId, Response.ErrorListener errorListener) {
		super(session, Request.Method.GET, MAP_ELEMENTS, new TypeToken<ListResponse<MapElement>>() {
		}.getType(), errorListener, Tools.newParam(CUSTOMER_ID, customerId));
	}
	
	/**
	 * begin and end are sent under the names from and until, not under their own argument names.
	 */
	public GetMapElements(Session session, int customerId, Date begin, Date end, Response.ErrorListener errorListener) {
		super(session, Request.Method.GET, MAP_ELEMENTS, new TypeToken<ListResponse<MapElement>>() {
		}.getType(), errorListener, Tools.newParam(CUSTOMER_ID, customerId), Tools.newParam(FROM, begin), Tools.newParam(UNTIL, end));
	}
}
