/*
 * POSTs a VirtualCardSwipe as JSON to VirtualCardSwipes; subclasses handle the String result,
 * which on a 201 reply is the last segment of the Location header.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.zendavio.iwla.entities.VirtualCardSwipe;
import com.zendavio.iwla.session.Session;

public abstract class PostVirtualCardSwipe extends GsonRequest<String> {
	
	public PostVirtualCardSwipe(Session session, VirtualCardSwipe virtualCardSwipe, Response.ErrorListener errorListener) {
		super(session, Request.Method.POST, "VirtualCardSwipes", String.class, errorListener);
		setBodyObject(virtualCardSwipe);
	}
}
