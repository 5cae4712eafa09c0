package com.zendavio.iwla.requests;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.entities.UTCDate;
import com.zendavio.iwla.session.Login;
import com.zendavio.iwla.session.Session;
import com.zendavio.iwla.tools.DateTypeAdapter;
import com.zendavio.iwla.tools.Tools;
import com.zendavio.iwla.tools.UTCDateTypeAdapter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Makro für alle GSON Requests. Vereinheitlicht den Aufbau der URIs, das Parsen die zurückgegebenen GSON Objekte und setzt die
 * Authentication Headers.
 * 
 */
public abstract class GsonRequest<T> extends Request<T> {

	/** Charset for request. */
	private static final String PROTOCOL_CHARSET = "utf-8";

	/**
	 * Marker put into RestResponse's success code by deliverError when the failure carried no
	 * network response at all.
	 */
	public static final int SUCCESS_CODE_NO_ANSWER = 100;

	/**
	 * Marker put into RestResponse's success code by deliverError when the server answered 401.
	 */
	public static final int SUCCESSCODE_LOGIN_FAILED = 101;

	private Gson mGson;

	private Class<T> cls;

	private Type type;

	private Object bodyObject;
	
	private Session session;

	@SuppressWarnings("unchecked")
	public GsonRequest(Session session, int method, String relativePath, Class<T> cls, Response.ErrorListener listener,
			Pair<String, String>... params) {
		// The URL is built once here from the session's base URL at that moment; later changes to
		// the session do not alter this request.
		super(method, Tools.createURL(session.getBaseURL(), relativePath, params), listener);
		this.session = session;
		this.cls = cls;
		init();
	}

	/**
	 * Same as the Class constructor, for generic result types. Only one of cls or type is set, and
	 * parsing prefers cls.
	 */
	@SuppressWarnings("unchecked")
	public GsonRequest(Session session, int method, String relativePath, Type type, Response.ErrorListener listener,
					   Pair<String, String>... params) {
		super(method, Tools.createURL(session.getBaseURL(), relativePath, params), listener);
		this.session = session;
		this.type = type;
		init();
	}

	public static Pair<String, String> newParam(String name, Object value) {
		return Tools.newParam(name, value);
	}

	public Session getSession() {
		return session;
	}

	private void init() {
		mGson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter())
				.registerTypeAdapter(UTCDate.class, new UTCDateTypeAdapter()).create();
		// Volley adds timeout × multiplier on each retry, so the default 30000 ms gives attempts
		// of 30000, 63000, 132300 and 277830 ms (one try plus 3 retries).
		setRetryPolicy(new DefaultRetryPolicy(session.getTimeout(), 3, 1.1F));
	}

	public Gson getGson() {
		return mGson;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response result;
		try {
			if (session.isDebug()) {
				Log.i("GsonRequest",
						Tools.getNameOfMethod(this.getMethod()) + " " + this.getUrl() + " responds "
								+ response.statusCode);
			}
			// A 201 carries no body to parse. The new id is the last path segment of Location, so
			// ".../Reservations/42" gives "42". No cache entry is stored, and a missing Location
			// delivers null.
			if (response.statusCode == 201) {
				// saves new (virtual) entity and returns id of this entity from location header
				String location = response.headers.get("Location");
				if (location == null) result = Response.success(null, null);
				else {
					String[] splitLocation = location.split("/");
					result = Response.success(splitLocation[splitLocation.length-1], null);
				}
			} else {
				// The body is decoded with the charset named in the response headers. Only
				// encoding and JSON syntax errors become a ParseError.
				String jsonString = new String(response.data,
						HttpHeaderParser.parseCharset(response.headers));
				T parsedGSON;
				if ( cls != null ) {
					parsedGSON = mGson.fromJson(jsonString, cls);
				} else {
					parsedGSON = mGson.fromJson(jsonString, type);
				}
				result = Response.success(parsedGSON, HttpHeaderParser.parseCacheHeaders(response));
			}
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			result = Response.error(new ParseError(e));
		}
		return result;
	}

	/**
	 * Add basic authentication headers to the request.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		HashMap<String, String> params = new HashMap<String, String>();

		Login login = session.getLogin();

		if (login != null) {
			String creds = String.format("%s:%s", login.getUsername(), login.getPassword());
			// NO_WRAP keeps the encoded credentials on one line, because a line break would split
			// the header value.
			String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
			params.put("Authorization", auth);
		}

		// If there is no login, an empty hashmap will be returned! no auth header means we are a guest
		return params;
	}

	/**
	 * Sets the entity that will be sent into the body of the request as JSON. 
	 * This will override any body parameters that would have been defined otherwise.
	 * 
	 * @param bodyObject
	 */
	public void setBodyObject(Object bodyObject) {
		this.bodyObject = bodyObject;
	}
	
	@Override
	public byte[] getBody() throws AuthFailureError {
		byte[] bytes = null;
		
		// A set body object replaces Volley's form-encoded params. It is always sent as UTF-8
		// JSON.
		if ( bodyObject != null ) {
			String jsonString = mGson.toJson(bodyObject);
			Log.d("GsonRequest", "Content: " + jsonString);
			try {
				bytes = jsonString.getBytes(PROTOCOL_CHARSET);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			bytes = super.getBody();
		}
		return bytes;
	}
	
	@Override
	public String getBodyContentType() {
		// Fixed for every request, whether the body comes from bodyObject or from super.getBody().
		return "application/json";
	}

	/**
	 * Send the deserialized response json to the subclass
	 * 
	 * @param response
	 */
	public abstract void deliverError(RestResponse response);

	/**
	 * When the request fails, try to deserialize an error result. Otherwise fail with some predefined default errors.
	 * 
	 * @param error
	 */
	@Override
	public void deliverError(VolleyError error) {

		try {
			// With no connection there is nothing to parse, so an empty RestResponse is delivered.
			if ( error != null && (error instanceof NoConnectionError) ) {
				RestResponse response = new RestResponse();
				Log.e("Error", "Error", error);
				deliverError(response);
			} else if (error != null && error.networkResponse != null) {
				String jsonString = new String(error.networkResponse.data,
						HttpHeaderParser.parseCharset(error.networkResponse.headers));
				RestResponse response = null;
				try {
					response = mGson.fromJson(jsonString, RestResponse.class);
				} catch (JsonSyntaxException e) {
					if (error.networkResponse.statusCode != 401)
						throw e;
				}

				// A 401 is always reported as a failed login, whatever code the error body
				// contained, also with an empty or unreadable body.
				if (error.networkResponse.statusCode == 401) {
					// User not authorized: Login failed
					if (response == null)
						response = new RestResponse();
					response.setSuccessCode(SUCCESSCODE_LOGIN_FAILED);
				}

				if (response != null) {
					deliverError(response);
				} else {
					super.deliverError(error);
				}
			} else {
				// unexpected null response
				RestResponse response = new RestResponse();
				response.setSuccessCode(SUCCESS_CODE_NO_ANSWER);
				deliverError(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while building the RestResponse falls back to Volley's default
			// delivery to the ErrorListener.
			super.deliverError(error);
		}
	}

}
