// Stand-in for com.google.android.gms.maps.model.Marker of Google Play services maps (not available here).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on the stand-in map. It is shown as an ImageView (tagged with this marker) in the map
 * view, whose bottom centre lies on the marker's position; a click on that view is a marker click.
 */
public final class Marker {

	private final GoogleMap map;
	private final ImageView view;
	private final LatLng position;
	private boolean visible = true;

	/**
	 * Made by the stand-in GoogleMap.addMarker, with the view it has put on the map.
	 */
	public Marker(GoogleMap map, ImageView view, MarkerOptions options) {
		this.map = map;
		this.view = view;
		view.setTag(this);
		position = options.getPosition();
		BitmapDescriptor icon = options.getIcon(); // null means the default marker image
		Context context = view.getContext();
		view.setImageDrawable(icon != null ? icon.toDrawable(context) : context.getDrawable(android.R.drawable.ic_dialog_map));
	}

	public LatLng getPosition() {
		return position;
	}

	public boolean isVisible() {
		return visible;
	}

	/** A hidden marker also loses its info window. */
	public void setVisible(boolean visible) {
		this.visible = visible;
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible)
			map.hideInfoWindow(this);
	}

	public void remove() {
		map.hideInfoWindow(this);
		if (view.getParent() != null)
			((android.view.ViewGroup) view.getParent()).removeView(view);
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return map.isInfoWindowShown(this);
	}
}
