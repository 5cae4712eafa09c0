// Stand-in for com.androidmapsextensions.ClusterOptions of android-maps-extensions (its served build needs the full Google Maps, which is not available here).
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * How a cluster marker looks; given by the ClusterOptionsProvider.
 */
public class ClusterOptions {

	private BitmapDescriptor icon;

	/** null means the default marker image. */
	public ClusterOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	BitmapDescriptor getIcon() {
		return icon;
	}
}
