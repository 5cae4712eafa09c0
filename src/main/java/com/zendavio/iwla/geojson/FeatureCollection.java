/*
 * A GeoJSON feature collection that exposes its list of features.
 */
package com.zendavio.iwla.geojson;

import java.util.List;

public class FeatureCollection {

	private String type;
	private List<Feature> features;

	public List<Feature> getFeatures() {
		return features;
	}
}
