// Stand-in for com.androidmapsextensions.ClusterOptionsProvider of android-maps-extensions (its served build needs the full Google Maps, which is not available here).
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {

	/**
	 * Options for a cluster of the given markers (at least two, all of one cluster group).
	 */
	ClusterOptions getClusterOptions(List<Marker> markers);
}
