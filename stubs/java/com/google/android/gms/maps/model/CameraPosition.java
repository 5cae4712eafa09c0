// Stand-in for com.google.android.gms.maps.model.CameraPosition of Google Play services maps (not available here).
package com.google.android.gms.maps.model;

/**
 * Where the camera of the stand-in map looks: target at the centre of the map view, zoom level
 * (tilt and bearing stay 0 in the stand-in).
 */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
	}
}
