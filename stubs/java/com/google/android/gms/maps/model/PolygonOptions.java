// Stand-in for com.google.android.gms.maps.model.PolygonOptions of Google Play services maps (not available here).
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

	private final List<LatLng> points = new ArrayList<LatLng>();
	private final List<List<LatLng>> holes = new ArrayList<List<LatLng>>();
	private int strokeColor = Color.BLACK;
	private float strokeWidth = 10;
	private int fillColor = 0;

	public PolygonOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points)
			this.points.add(point);
		return this;
	}

	public PolygonOptions addHole(Iterable<LatLng> points) {
		List<LatLng> hole = new ArrayList<LatLng>();
		for (LatLng point : points)
			hole.add(point);
		holes.add(hole);
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	/** In screen pixels. */
	public PolygonOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public PolygonOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	/**
	 * These getters are package-private in this stub, unlike the Google Play services
	 * PolygonOptions, where getPoints, getHoles and the colour and width getters are public.
	 */
	List<LatLng> getPoints() {
		return points;
	}

	List<List<LatLng>> getHoles() {
		return holes;
	}

	int getStrokeColor() {
		return strokeColor;
	}

	float getStrokeWidth() {
		return strokeWidth;
	}

	int getFillColor() {
		return fillColor;
	}
}
