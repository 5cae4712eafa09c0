// Stand-in for com.androidmapsextensions.PolygonOptions of android-maps-extensions (its served build needs the full Google Maps, which is not available here).
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

/**
 * Lacks options the library's class has, such as zIndex, visible and geodesic.
 */
public class PolygonOptions {

	final com.google.android.gms.maps.model.PolygonOptions real = new com.google.android.gms.maps.model.PolygonOptions();
	private Object data;

	public PolygonOptions addAll(Iterable<LatLng> points) {
		real.addAll(points);
		return this;
	}

	public PolygonOptions addHole(Iterable<LatLng> points) {
		real.addHole(points);
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		real.strokeColor(color);
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		real.strokeWidth(width);
		return this;
	}

	public PolygonOptions fillColor(int color) {
		real.fillColor(color);
		return this;
	}

	public PolygonOptions data(Object data) {
		this.data = data;
		return this;
	}

	Object getData() {
		return data;
	}
}
