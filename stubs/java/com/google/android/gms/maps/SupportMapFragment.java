// Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Play services maps (not
// available here; the served versions are androidx-based and have no getMap()). It shows a plain
// map view without tiles (see MapSurface).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapSurface surface = new MapSurface(inflater.getContext());
		map = new GoogleMap(surface);
		return surface;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		map.setMyLocationEnabled(false);
		map = null;
	}

	/**
	 * The map of the current view, or null while the fragment has no view. A new view brings a new,
	 * empty map.
	 */
	public final GoogleMap getMap() {
		return map;
	}
}
