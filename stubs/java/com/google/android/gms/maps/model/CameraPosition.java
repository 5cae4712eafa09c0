// Stand-in for com.google.android.gms.maps.model.CameraPosition of Google Play services maps (not available here).
package com.google.android.gms.maps.model;

/**
 * Where the camera of the stand-in map looks: target at the centre of the map view, and zoom level.
 */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
