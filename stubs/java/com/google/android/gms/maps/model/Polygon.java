// Stand-in for com.google.android.gms.maps.model.Polygon of Google Play services maps (not available here).
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon on the stand-in map, drawn by the map view under the markers.
 */
public final class Polygon {

	private final List<Polygon> owner;
	private final View mapView;
	private final List<LatLng> points;
	private final List<List<LatLng>> holes = new ArrayList<List<LatLng>>();
	private final int strokeColor;
	private final float strokeWidth;
	private final int fillColor;

	/**
	 * Made by the stand-in GoogleMap.addPolygon: owner is the map's list of polygons and mapView
	 * the view that draws them.
	 */
	public Polygon(PolygonOptions options, List<Polygon> owner, View mapView) {
		this.owner = owner;
		this.mapView = mapView;
		points = new ArrayList<LatLng>(options.getPoints());
		for (List<LatLng> hole : options.getHoles())
			holes.add(new ArrayList<LatLng>(hole));
		strokeColor = options.getStrokeColor();
		strokeWidth = options.getStrokeWidth();
		fillColor = options.getFillColor();
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public List<List<LatLng>> getHoles() {
		return holes;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void remove() {
		owner.remove(this);
		mapView.invalidate();
	}
}
