// Stand-in for com.google.android.gms.maps.UiSettings of Google Play services maps (not available here).
package com.google.android.gms.maps;

/**
 * The map's UI settings. The stand-in map has no gestures or zoom buttons; it only keeps the values.
 */
public final class UiSettings {

	private boolean zoomControlsEnabled = true;
	private boolean scrollGesturesEnabled = true;
	private boolean zoomGesturesEnabled = true;
	private boolean tiltGesturesEnabled = true;
	private boolean rotateGesturesEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
		zoomGesturesEnabled = enabled;
		tiltGesturesEnabled = enabled;
		rotateGesturesEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}

	public boolean isScrollGesturesEnabled() {
		return scrollGesturesEnabled;
	}

	public boolean isZoomGesturesEnabled() {
		return zoomGesturesEnabled;
	}

	public boolean isTiltGesturesEnabled() {
		return tiltGesturesEnabled;
	}

	public boolean isRotateGesturesEnabled() {
		return rotateGesturesEnabled;
	}
}
