package com.zendavio.iwla.tools;

import android.util.Pair;

import com.android.volley.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Tools {

	private static final String CHARSET = "UTF-8";

	/**
	 * @return baseURL + relativePath, followed by "?n1=v1&n2=v2" for the params whose value is not
	 * null. Names and values are URL-encoded.
	 */
	public static String createURL(String baseURL, String relativePath, Pair<String, String>... params) {
		StringBuilder url = new StringBuilder(baseURL).append(relativePath);
		char separator = '?';
		if (params != null) {
			for (Pair<String, String> param : params) {
				if (param == null || param.second == null) {
					continue;
				}
				url.append(separator).append(encode(param.first)).append('=').append(encode(param.second));
				separator = '&';
			}
		}
		return url.toString();
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Dates are written like DateTypeAdapter (local time), Locales with toString(), everything else
	 * with String.valueOf. A null value gives a param that createURL leaves out.
	 */
	public static Pair<String, String> newParam(String name, Object value) {
		String text;
		if (value == null) {
			text = null;
		} else if (value instanceof Date) {
			text = DateTypeAdapter.format((Date) value);
		} else if (value instanceof Locale) {
			text = value.toString();
		} else {
			text = String.valueOf(value);
		}
		return new Pair<String, String>(name, text);
	}

	public static String getNameOfMethod(int volleyMethod) {
		switch (volleyMethod) {
		case Request.Method.GET:
			return "GET";
		case Request.Method.POST:
			return "POST";
		case Request.Method.PUT:
			return "PUT";
		case Request.Method.DELETE:
			return "DELETE";
		default:
			return "UNKNOWN";
		}
	}

	public static Calendar dateToCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * Turns a BBCode text into HTML for Html.fromHtml: [b], [i], [u], [url]link[/url],
	 * [url=link]text[/url] and line breaks. Other text is HTML-escaped.
	 */
	public static String bbcode(String text) {
		if (text == null) {
			return "";
		}
		String html = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		html = html.replaceAll("(?is)\\[(b|i|u)\\](.*?)\\[/\\1\\]", "<$1>$2</$1>");
		html = html.replaceAll("(?is)\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\">$1</a>");
		html = html.replaceAll("(?is)\\[url=(.*?)\\](.*?)\\[/url\\]", "<a href=\"$1\">$2</a>");
		return html.replace("\r\n", "<br>").replace("\n", "<br>");
	}
}
