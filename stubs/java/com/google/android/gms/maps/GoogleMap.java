// Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services maps (not available here).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a stand-in SupportMapFragment. It keeps camera, markers, polygons, map type, traffic
 * flag and listeners, and shows markers, polygons and the info
 * window in its plain view (no tiles, traffic or location dot). A click on a marker's view is a
 * marker click: the OnMarkerClickListener runs, and unless it returns true the marker's info
 * window opens and the camera centres on the marker. The info window comes from the
 * InfoWindowAdapter (getInfoWindow, else getInfoContents in a plain frame); markers have no
 * title, so with neither there is no window. A click on the window is an info window click.
 * Camera animations land at once. While my-location is on, the device's location fixes (every
 * enabled LocationManager provider; none without the location permission) go to the
 * OnMyLocationChangeListener.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final MapSurface surface;
	private final UiSettings uiSettings = new UiSettings();
	final List<Polygon> polygons = new ArrayList<Polygon>();
	/** The open info window and its marker, or null. */
	View infoWindow;
	Marker infoWindowMarker;

	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (onMyLocationChangeListener != null)
				onMyLocationChangeListener.onMyLocationChange(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	GoogleMap(MapSurface surface) {
		this.surface = surface;
		surface.map = this;
	}

	/** The zoom is kept within 2..21. */
	public void moveCamera(CameraUpdate update) {
		CameraPosition position = update.resolve(surface);
		camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
		surface.requestLayout();
		surface.invalidate();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		LocationManager locationManager = (LocationManager) surface.getContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			locationManager.removeUpdates(locationListener);
			if (enabled)
				for (String provider : locationManager.getProviders(true))
					locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			// no location permission: no fixes
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		if (options.getPosition() == null)
			throw new IllegalArgumentException("no position");
		ImageView view = new ImageView(surface.getContext());
		final Marker marker = new Marker(this, view, options);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMarkerClick(marker);
			}
		});
		surface.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (infoWindow != null)
			infoWindow.bringToFront();
		return marker;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options, polygons, surface);
		polygons.add(polygon);
		surface.invalidate();
		return polygon;
	}

	private void onMarkerClick(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker))
			return;
		showInfoWindow(marker);
		moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
	}

	/**
	 * Backs Marker.showInfoWindow (stand-in plumbing, not in the real API): closes the open window
	 * and asks the adapter again, so a shown window is drawn anew. Does nothing for a hidden marker.
	 */
	public void showInfoWindow(final Marker marker) {
		if (!marker.isVisible())
			return;
		hideInfoWindow(infoWindowMarker);
		View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
		Context context = surface.getContext();
		if (window == null) {
			View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
			if (contents == null)
				return;
			FrameLayout frame = new FrameLayout(context);
			frame.setBackgroundColor(Color.WHITE);
			int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
			frame.setPadding(padding, padding, padding, padding);
			frame.addView(contents, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			window = frame;
		}
		// As on the real map the window acts as one picture: a tap anywhere on it is a window click.
		FrameLayout holder = new FrameLayout(context) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				return true;
			}
		};
		holder.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		holder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInfoWindowClickListener != null)
					onInfoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		infoWindow = holder;
		infoWindowMarker = marker;
		surface.addView(holder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Backs Marker.hideInfoWindow (stand-in plumbing, not in the real API). */
	public void hideInfoWindow(Marker marker) {
		if (marker != null && marker == infoWindowMarker) {
			surface.removeView(infoWindow);
			infoWindow = null;
			infoWindowMarker = null;
		}
	}

	/** Backs Marker.isInfoWindowShown (stand-in plumbing, not in the real API). */
	public boolean isInfoWindowShown(Marker marker) {
		return marker != null && marker == infoWindowMarker;
	}
}
