// Stand-in for com.androidmapsextensions.SupportMapFragment of android-maps-extensions (its served build needs the full Google Maps, which is not available here).
package com.androidmapsextensions;

public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment {

	private ExtendedMap extendedMap;

	/**
	 * The extended map over getMap(), or null while there is no map. A new view brings a new map.
	 */
	public GoogleMap getExtendedMap() {
		com.google.android.gms.maps.GoogleMap map = getMap();
		if (map == null)
			return null;
		if (extendedMap == null || extendedMap.real != map)
			extendedMap = new ExtendedMap(map);
		return extendedMap;
	}
}
