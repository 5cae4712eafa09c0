/*
 * Loads the Profile with a GET on Profile, either with no parameters or with one includeCustomer
 * parameter.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.zendavio.iwla.entities.Profile;
import com.zendavio.iwla.session.Session;
import com.zendavio.iwla.tools.Tools;

public abstract class GetProfile extends GsonRequest<Profile> {

	private static final String NAME = "Profile";

	public GetProfile(Session session, Response.ErrorListener listener) {
		super(session, Request.Method.GET, NAME, Profile.class, listener);
	}
	
	/**
	 * lastSelectedCustomerId is sent under the name includeCustomer. Because it is an Integer it
	 * may be null, and Tools.newParam decides what is sent in that case.
	 */
	public GetProfile(Session session, Integer lastSelectedCustomerId, Response.ErrorListener listener) {
		super(session, Request.Method.GET, NAME, Profile.class, listener, Tools.newParam("includeCustomer", lastSelectedCustomerId));
	}
}
