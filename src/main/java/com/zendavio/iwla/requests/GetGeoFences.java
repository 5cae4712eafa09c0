/*
 * Requests geofences with a GET on GeoFences for the locations given in locationIds and decodes
 * the reply as ListResponse<FeatureCollection> through a TypeToken. locationIds is sent as a
 * single String parameter.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.geojson.FeatureCollection;
import com.zendavio.iwla.session.Session;
import com.zendavio.iwla.tools.Tools;

public abstract class GetGeoFences extends GsonRequest<ListResponse<FeatureCollection>> {

	public GetGeoFences(Session session, String locationIds, Response.ErrorListener errorListener) {
		super(session, Request.Method.GET, "GeoFences", new TypeToken<ListResponse<FeatureCollection>>() {
		}.getType(), errorListener, Tools.newParam("locationIds", locationIds));
	}
	
}
