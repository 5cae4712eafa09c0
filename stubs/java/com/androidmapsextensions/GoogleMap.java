// Stand-in for com.androidmapsextensions.GoogleMap of android-maps-extensions (its served build needs the full Google Maps, which is not available here).
package com.androidmapsextensions;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.CameraPosition;

import android.view.View;

import java.util.List;

/**
 * A Google map with markers and polygons that carry data, and marker clustering
 * (setClustering). Listeners get this map's markers, cluster markers included.
 */
public interface GoogleMap {

	int MAP_TYPE_NORMAL = com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL;
	int MAP_TYPE_SATELLITE = com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE;
	int MAP_TYPE_TERRAIN = com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN;
	int MAP_TYPE_HYBRID = com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID;

	Marker addMarker(MarkerOptions options);

	Polygon addPolygon(PolygonOptions options);

	/** The markers added and not removed (no cluster markers), as a new list. */
	List<Marker> getMarkers();

	/** What the map shows now: cluster markers and the visible markers outside clusters. */
	List<Marker> getDisplayedMarkers();

	/** The polygons added and not removed, as a new list. */
	List<Polygon> getPolygons();

	void setClustering(ClusteringSettings clusteringSettings);

	void moveCamera(CameraUpdate update);

	void animateCamera(CameraUpdate update);

	CameraPosition getCameraPosition();

	void setMapType(int type);

	int getMapType();

	void setTrafficEnabled(boolean enabled);

	boolean isTrafficEnabled();

	void setMyLocationEnabled(boolean enabled);

	void setOnMarkerClickListener(OnMarkerClickListener listener);

	void setInfoWindowAdapter(InfoWindowAdapter adapter);

	void setOnInfoWindowClickListener(OnInfoWindowClickListener listener);

	void setOnMyLocationChangeListener(OnMyLocationChangeListener listener);

	interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	interface OnMyLocationChangeListener extends com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener {
	}
}
