/*
 * One GeoJSON feature pairing a geometry with its properties; its type text has no getter.
 */
package com.zendavio.iwla.geojson;

public class Feature {

	private String type;
	private Geometry geometry;
	private Properties properties;

	public Geometry getGeometry() {
		return geometry;
	}

	public Properties getProperties() {
		return properties;
	}
}
