// Stand-in for com.androidmapsextensions.ClusterGroup of android-maps-extensions (not available here).
package com.androidmapsextensions;

/**
 * Cluster group values of MarkerOptions.clusterGroup: only markers of the same group are
 * clustered together, and NOT_CLUSTERED markers never are.
 */
public final class ClusterGroup {

	public static final int NOT_CLUSTERED = -1;
	public static final int DEFAULT = 0;
	public static final int FIRST_USER = 1;

	private ClusterGroup() {
	}
}
