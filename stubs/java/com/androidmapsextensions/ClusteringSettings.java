// Stand-in for com.androidmapsextensions.ClusteringSettings of android-maps-extensions (not available here).
package com.androidmapsextensions;

/**
 * Clustering of a map (GoogleMap.setClustering). Markers of one cluster group that fall into the
 * same square of clusterSize dp on the map at the current (whole) zoom level form a cluster when
 * there are at least two. Without a provider, cluster markers get the default image.
 */
public class ClusteringSettings {

	private boolean enabled = true;
	private double clusterSize = 180.0;
	private ClusterOptionsProvider clusterOptionsProvider;

	public ClusteringSettings enabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public ClusteringSettings clusterSize(double clusterSize) {
		this.clusterSize = clusterSize;
		return this;
	}

	public double getClusterSize() {
		return clusterSize;
	}

	public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider clusterOptionsProvider) {
		this.clusterOptionsProvider = clusterOptionsProvider;
		return this;
	}

	public ClusterOptionsProvider getClusterOptionsProvider() {
		return clusterOptionsProvider;
	}
}
