/*
 * Fetches the ProviderConfiguration with a GET on ProviderConfiguration. The given Locale is
 * handed unchanged to Tools.newParam under the name locale.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.zendavio.iwla.entities.ProviderConfiguration;
import com.zendavio.iwla.session.Session;
import com.zendavio.iwla.tools.Tools;

import java.util.Locale;

public abstract class GetProviderConfiguration extends GsonRequest<ProviderConfiguration> {

	private static final String NAME = "ProviderConfiguration";

	public GetProviderConfiguration(Session session, Locale locale, Response.ErrorListener listener) {
		super(session, Request.Method.GET, NAME, ProviderConfiguration.class, listener, Tools.newParam("locale", locale));
	}
	
}
