/*
 * A latitude/longitude pair. toLocation copies both into a new Android Location and leaves its
 * other values, such as time and accuracy, unset.
 */
package com.zendavio.iwla.entities;

import java.io.Serializable;

public class GPSPosition implements Serializable {

	private static final long serialVersionUID = 1L;

	private double latitude;
	private double longitude;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public android.location.Location toLocation() {
		android.location.Location location = new android.location.Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}
}
