/*
 * Converts UTCDate values to and from UTC text that ends in a literal Z, for Gson. newFormat
 * builds a fresh SimpleDateFormat pinned to UTC for each read and write, so the device time zone
 * never shifts the text and no formatter is shared between threads.
 */
package com.zendavio.iwla.tools;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.zendavio.iwla.entities.UTCDate;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * (De)serializes UTCDate values as "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC.
 */
public class UTCDateTypeAdapter extends TypeAdapter<UTCDate> {

	/**
	 * The Z is quoted, so it is matched as the literal letter rather than parsed as a zone; the
	 * zone itself comes from newFormat.
	 */
	public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private static SimpleDateFormat newFormat() {
		SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	@Override
	public void write(JsonWriter out, UTCDate value) throws IOException {
		if (value == null) {
			out.nullValue();
		} else {
			out.value(newFormat().format(value));
		}
	}

	@Override
	public UTCDate read(JsonReader in) throws IOException {
		// JSON null gives a null UTCDate, and the null token is consumed.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		String text = in.nextString();
		try {
			// parse returns a plain Date, so its milliseconds are copied into a UTCDate to match
			// the adapter's type.
			return new UTCDate(newFormat().parse(text).getTime());
		} catch (ParseException e) {
			throw new JsonSyntaxException(text, e);
		}
	}
}
