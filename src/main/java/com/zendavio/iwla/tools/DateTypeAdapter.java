/*
 * Converts Date values to and from zone-less local wall-clock text for Gson. The public static
 * format lets code outside Gson build the same text. Each call creates its own SimpleDateFormat in
 * the default time zone, so no formatter instance is shared between threads.
 */
package com.zendavio.iwla.tools;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * (De)serializes local Date values as "yyyy-MM-dd'T'HH:mm:ss" in the default time zone, with no
 * zone in the text.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {

	public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	public static String format(Date date) {
		return new SimpleDateFormat(FORMAT, Locale.US).format(date);
	}

	@Override
	public void write(JsonWriter out, Date value) throws IOException {
		if (value == null) {
			out.nullValue();
		} else {
			out.value(format(value));
		}
	}

	@Override
	public Date read(JsonReader in) throws IOException {
		// JSON null maps to a null Date, and nextNull consumes that token so the reader stays
		// positioned on the next value.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		String text = in.nextString();
		try {
			return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
		} catch (ParseException e) {
			// Unparseable text becomes a JsonSyntaxException that carries the text, so Gson
			// reports it as bad JSON rather than as an I/O failure.
			throw new JsonSyntaxException(text, e);
		}
	}
}
