// Stand-in for com.google.android.gms.maps.UiSettings of Google Play services maps (not available here).
package com.google.android.gms.maps;

/**
 * The map's UI settings. The stand-in map has no gestures or zoom buttons, so they change nothing.
 */
public final class UiSettings {

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}
}
