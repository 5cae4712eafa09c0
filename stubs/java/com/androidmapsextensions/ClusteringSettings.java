// Stand-in for com.androidmapsextensions.ClusteringSettings of android-maps-extensions (its served build needs the full Google Maps, which is not available here).
package com.androidmapsextensions;

/**
 * Clustering of a map (GoogleMap.setClustering). Markers of one cluster group that fall into the
 * same square of 180 dp on the map at the current (whole) zoom level form a cluster when there
 * are at least two. Without a provider, cluster markers get the default image.
 */
public class ClusteringSettings {

	private ClusterOptionsProvider clusterOptionsProvider;

	public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider clusterOptionsProvider) {
		this.clusterOptionsProvider = clusterOptionsProvider;
		return this;
	}

	ClusterOptionsProvider getClusterOptionsProvider() {
		return clusterOptionsProvider;
	}
}
