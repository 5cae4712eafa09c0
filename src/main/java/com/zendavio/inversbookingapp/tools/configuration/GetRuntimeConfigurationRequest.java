/*
 * Volley request that fetches the runtime configuration JSON and turns it into a
 * RuntimeConfiguration with Gson. Volley calls getHeaders to attach the API key, then
 * parseNetworkResponse on a worker thread. A successful parse reaches the subclass's
 * deliverResponse, while charset or JSON errors become a ParseError for the error listener.
 */
package com.zendavio.inversbookingapp.tools.configuration;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * GETs the runtime configuration from a full URL, before any session exists. The API key is
 * sent in the X-Api-Key header. The subclass receives the parsed configuration in
 * deliverResponse.
 */
public abstract class GetRuntimeConfigurationRequest extends Request<RuntimeConfiguration> {

    private String apiKey;

    public GetRuntimeConfigurationRequest(String apiKey, String url, Response.ErrorListener listener) {
        super(Method.GET, url, listener);
        this.apiKey = apiKey;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Each call builds a fresh map that carries only the key header.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Api-Key", apiKey);
        return headers;
    }

    @Override
    protected Response<RuntimeConfiguration> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response's Content-Type header and falls back to UTF-8
            // when the header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The response's cache headers decide how long Volley may serve this configuration
            // from its cache.
            return Response.success(new Gson().fromJson(json, RuntimeConfiguration.class),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
