/*
 * Fetches one customer's drivers with a GET on the nested path Customers/{customerId}/Drivers and
 * decodes the reply as ListResponse<Driver>. No extra parameters are sent, because the customer id
 * is already in the path.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.zendavio.iwla.entities.Driver;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.session.Session;

public abstract class GetDrivers extends GsonRequest<ListResponse<Driver>>  {

	public GetDrivers(Session session, int customerId, Response.ErrorListener listener) {
		super(session, Request.Method.GET, "Customers/"+customerId + "/Drivers", new TypeToken<ListResponse<Driver>>(){}.getType(), listener);
	}

}
