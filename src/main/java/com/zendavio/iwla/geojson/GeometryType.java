/*
 * The seven GeoJSON geometry type names, spelled exactly as the GeoJSON format writes them.
 */
package com.zendavio.iwla.geojson;

public enum GeometryType {
	Point, MultiPoint, LineString, MultiLineString, Polygon, MultiPolygon, GeometryCollection
}
