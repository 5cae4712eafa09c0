// Stand-in for com.androidmapsextensions.MarkerOptions of android-maps-extensions (its served build needs the full Google Maps, which is not available here).
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class MarkerOptions {

	final com.google.android.gms.maps.model.MarkerOptions real = new com.google.android.gms.maps.model.MarkerOptions();
	private Object data;
	private int clusterGroup; // 0: the default group

	public MarkerOptions data(Object data) {
		this.data = data;
		return this;
	}

	public MarkerOptions clusterGroup(int clusterGroup) {
		this.clusterGroup = clusterGroup;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		real.position(position);
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		real.icon(icon);
		return this;
	}

	Object getData() {
		return data;
	}

	int getClusterGroup() {
		return clusterGroup;
	}
}
