// Part of the stand-in for android-maps-extensions (its served build needs the full Google Maps, which is not available here): the GoogleMap that
// SupportMapFragment.getExtendedMap() gives, over the stand-in Google map.
package com.androidmapsextensions;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each marker is a marker of the underlying map. Clusters are worked out again, on the main
 * looper, after markers are added or removed, after a camera move and after setClustering: a
 * cluster gets a marker of its own (at the mean position of its members, icon from the
 * ClusterOptionsProvider) and its members are hidden. Clustering is off until setClustering is
 * called.
 */
class ExtendedMap implements GoogleMap {

	private static final int MIN_MARKERS_COUNT = 2;
	private static final double CLUSTER_SIZE = 180; // dp

	final com.google.android.gms.maps.GoogleMap real;
	private final List<MarkerImpl> markers = new ArrayList<MarkerImpl>();
	private final List<MarkerImpl> clusters = new ArrayList<MarkerImpl>();
	private final List<PolygonImpl> polygons = new ArrayList<PolygonImpl>();
	private final Map<com.google.android.gms.maps.model.Marker, MarkerImpl> byReal = new HashMap<com.google.android.gms.maps.model.Marker, MarkerImpl>();
	/** null while clustering is off. */
	private ClusteringSettings clusteringSettings;
	private OnMarkerClickListener onMarkerClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean refreshPending;
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			refreshPending = false;
			refreshClusters();
		}
	};

	ExtendedMap(com.google.android.gms.maps.GoogleMap real) {
		this.real = real;
		real.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
				return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(byReal.get(marker));
			}
		});
		real.setInfoWindowAdapter(new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
				return infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(byReal.get(marker)) : null;
			}

			@Override
			public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
				return infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(byReal.get(marker)) : null;
			}
		});
		real.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
				if (onInfoWindowClickListener != null)
					onInfoWindowClickListener.onInfoWindowClick(byReal.get(marker));
			}
		});
	}

	@Override
	public Marker addMarker(MarkerOptions options) {
		MarkerImpl marker = new MarkerImpl(real.addMarker(options.real), options.getData(), options.getClusterGroup(), null);
		markers.add(marker);
		byReal.put(marker.real, marker);
		scheduleRefresh();
		return marker;
	}

	@Override
	public Polygon addPolygon(PolygonOptions options) {
		PolygonImpl polygon = new PolygonImpl(real.addPolygon(options.real), options.getData());
		polygons.add(polygon);
		return polygon;
	}

	@Override
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	@Override
	public List<Marker> getDisplayedMarkers() {
		List<Marker> displayed = new ArrayList<Marker>(clusters);
		for (MarkerImpl marker : markers)
			if (marker.real.isVisible())
				displayed.add(marker);
		return displayed;
	}

	@Override
	public List<Polygon> getPolygons() {
		return new ArrayList<Polygon>(polygons);
	}

	@Override
	public void setClustering(ClusteringSettings clusteringSettings) {
		this.clusteringSettings = clusteringSettings;
		refreshPending = false;
		handler.removeCallbacks(refresh);
		scheduleRefresh();
	}

	@Override
	public void moveCamera(CameraUpdate update) {
		real.moveCamera(update);
		scheduleRefresh();
	}

	@Override
	public void animateCamera(CameraUpdate update) {
		real.animateCamera(update);
		scheduleRefresh();
	}

	@Override
	public CameraPosition getCameraPosition() {
		return real.getCameraPosition();
	}

	@Override
	public void setMapType(int type) {
		real.setMapType(type);
	}

	@Override
	public int getMapType() {
		return real.getMapType();
	}

	@Override
	public void setTrafficEnabled(boolean enabled) {
		real.setTrafficEnabled(enabled);
	}

	@Override
	public boolean isTrafficEnabled() {
		return real.isTrafficEnabled();
	}

	@Override
	public void setMyLocationEnabled(boolean enabled) {
		real.setMyLocationEnabled(enabled);
	}

	@Override
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	@Override
	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	@Override
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	@Override
	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		real.setOnMyLocationChangeListener(listener);
	}

	/** Needed only while clustering is on. */
	private void scheduleRefresh() {
		if (!refreshPending && clusteringSettings != null) {
			refreshPending = true;
			handler.post(refresh);
		}
	}

	private void refreshClusters() {
		for (MarkerImpl cluster : clusters) {
			byReal.remove(cluster.real);
			cluster.real.remove();
		}
		clusters.clear();
		// Square cells of CLUSTER_SIZE dp at the whole zoom level, as a share of the world width.
		double cell = CLUSTER_SIZE / (256 * Math.pow(2, Math.floor(real.getCameraPosition().zoom)));
		Map<List<Long>, List<Marker>> cells = new LinkedHashMap<List<Long>, List<Marker>>();
		for (MarkerImpl marker : markers) {
			marker.real.setVisible(true);
			LatLng position = marker.getPosition();
			double sin = Math.sin(Math.toRadians(position.latitude));
			double x = (position.longitude + 180) / 360;
			double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
			List<Long> key = Arrays.asList((long) marker.clusterGroup, (long) Math.floor(x / cell), (long) Math.floor(y / cell));
			if (!cells.containsKey(key))
				cells.put(key, new ArrayList<Marker>());
			cells.get(key).add(marker);
		}
		for (List<Marker> members : cells.values()) {
			if (members.size() < MIN_MARKERS_COUNT)
				continue;
			double latitude = 0;
			double longitude = 0;
			for (Marker member : members) {
				((MarkerImpl) member).real.setVisible(false);
				latitude += member.getPosition().latitude;
				longitude += member.getPosition().longitude;
			}
			ClusterOptionsProvider provider = clusteringSettings.getClusterOptionsProvider();
			ClusterOptions options = provider != null ? provider.getClusterOptions(Collections.unmodifiableList(members)) : new ClusterOptions();
			MarkerImpl cluster = new MarkerImpl(real.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
					.position(new LatLng(latitude / members.size(), longitude / members.size()))
					.icon(options.getIcon())), null, members.get(0).getClusterGroup(), members);
			clusters.add(cluster);
			byReal.put(cluster.real, cluster);
		}
	}

	/**
	 * Implements only part of the library's Marker: there is no setPosition, setVisible, setIcon,
	 * title or hideInfoWindow.
	 */
	private class MarkerImpl implements Marker {

		final com.google.android.gms.maps.model.Marker real;
		private final Object data;
		final int clusterGroup;
		/** The members of a cluster marker; null for other markers. */
		private final List<Marker> members;

		MarkerImpl(com.google.android.gms.maps.model.Marker real, Object data, int clusterGroup, List<Marker> members) {
			this.real = real;
			this.data = data;
			this.clusterGroup = clusterGroup;
			this.members = members;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T getData() {
			return (T) data;
		}

		@Override
		public int getClusterGroup() {
			return clusterGroup;
		}

		@Override
		public LatLng getPosition() {
			return real.getPosition();
		}

		@Override
		public boolean isCluster() {
			return members != null;
		}

		@Override
		public List<Marker> getMarkers() {
			return members != null ? new ArrayList<Marker>(members) : null;
		}

		@Override
		public void remove() {
			if (members != null)
				throw new UnsupportedOperationException("a cluster marker cannot be removed");
			markers.remove(this);
			byReal.remove(real);
			real.remove();
			scheduleRefresh();
		}

		@Override
		public void showInfoWindow() {
			real.showInfoWindow();
		}

		@Override
		public boolean isInfoWindowShown() {
			return real.isInfoWindowShown();
		}
	}

	/**
	 * Offers only data and removal, where the library's Polygon also exposes its points, colours
	 * and visibility.
	 */
	private class PolygonImpl implements Polygon {

		private final com.google.android.gms.maps.model.Polygon real;
		private final Object data;

		PolygonImpl(com.google.android.gms.maps.model.Polygon real, Object data) {
			this.real = real;
			this.data = data;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T getData() {
			return (T) data;
		}

		@Override
		public void remove() {
			polygons.remove(this);
			real.remove();
		}
	}
}
