// Stand-in for com.androidmapsextensions.Marker of android-maps-extensions (its served build needs the full Google Maps, which is not available here).
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A marker added to an extended map, or a cluster marker that stands for several of them.
 */
public interface Marker {

	<T> T getData();

	int getClusterGroup();

	LatLng getPosition();

	boolean isCluster();

	/** The markers in this cluster, or null when this is not a cluster. */
	List<Marker> getMarkers();

	/** Cluster markers cannot be removed (UnsupportedOperationException). */
	void remove();

	void showInfoWindow();

	boolean isInfoWindowShown();
}
