package com.zendavio.iwla.geojson;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;

import java.util.ArrayList;

/**
 * GeoJSON geometry. The coordinates are kept raw and read by type; positions are [lng, lat].
 */
public class Geometry {

	private GeometryType type;
	private JsonArray coordinates;

	public GeometryType getType() {
		return type;
	}

	public void setType(GeometryType type) {
		this.type = type;
	}

	public void setCoordinates(JsonArray coordinates) {
		this.coordinates = coordinates;
	}

	public LatLng getCoordinatesAsPoint() {
		return toLatLng(coordinates);
	}

	/**
	 * @return the outer ring (ring 0) of a Polygon
	 */
	public ArrayList<LatLng> getPolygonOuterPoints() {
		return toLatLngs(coordinates.get(0).getAsJsonArray());
	}

	/**
	 * @return the holes (rings 1..n) of a Polygon, empty if there are none
	 */
	public ArrayList<ArrayList<LatLng>> getPolygonInnerPoints() {
		ArrayList<ArrayList<LatLng>> result = new ArrayList<ArrayList<LatLng>>();
		for (int i = 1; i < coordinates.size(); i++) {
			result.add(toLatLngs(coordinates.get(i).getAsJsonArray()));
		}
		return result;
	}

	private static ArrayList<LatLng> toLatLngs(JsonArray ring) {
		ArrayList<LatLng> result = new ArrayList<LatLng>();
		for (int i = 0; i < ring.size(); i++) {
			result.add(toLatLng(ring.get(i).getAsJsonArray()));
		}
		return result;
	}

	private static LatLng toLatLng(JsonArray position) {
		return new LatLng(position.get(1).getAsDouble(), position.get(0).getAsDouble());
	}
}
