/*
 * Loads one page of customers with a GET on Customers and decodes the reply as
 * ListResponse<Customer>. Both constructors send limit and offset, and only the second adds a
 * query.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.zendavio.iwla.entities.Customer;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.session.Session;
import com.zendavio.iwla.tools.Tools;

public abstract class GetCustomers extends GsonRequest<ListResponse<Customer>> {

	private static final String NAME = "Customers";

	public GetCustomers(Session session, int limit, int offset, Response.ErrorListener listener) {
		// The anonymous TypeToken subclass captures the generic type ListResponse<Customer>, which
		// a plain class literal cannot express.
		super(session, Request.Method.GET, NAME, new TypeToken<ListResponse<Customer>>(){}.getType(), listener, Tools.newParam("limit", limit), Tools.newParam("offset", offset));
	}
	
	/**
	 * Puts query ahead of limit and offset.
	 */
	public GetCustomers(Session session, String query, int limit, int offset, Response.ErrorListener listener) {
		super(session, Request.Method.GET, NAME, new TypeToken<ListResponse<Customer>>(){}.getType(), listener, Tools.newParam("query", query), Tools.newParam("limit", limit), Tools.newParam("offset", offset));
	}
}
