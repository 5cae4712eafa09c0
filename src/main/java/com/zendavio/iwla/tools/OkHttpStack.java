/*
 * Makes Volley's HurlStack open its connections through OkHttp, returning an OkHttp-backed
 * HttpURLConnection for each URL. A new OkHttpClient and OkUrlFactory are built on every call.
 */
package com.zendavio.iwla.tools;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley HttpStack that opens its connections through OkHttp.
 */
public class OkHttpStack extends HurlStack {

	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException {
		return new OkUrlFactory(new OkHttpClient()).open(url);
	}
}
