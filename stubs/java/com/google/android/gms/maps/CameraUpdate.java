// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services maps (not available here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move, made by CameraUpdateFactory: either a target with a zoom, or bounds to fit into
 * the map view with a padding.
 */
public final class CameraUpdate {

	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * The camera this update leads to on the given map view. Bounds get the largest zoom at which
	 * they fit into the view less the padding on each side, centred (Mercator projection, 256 dp
	 * world width at zoom 0); like the real map this needs a laid-out view.
	 */
	CameraPosition resolve(MapSurface view) {
		if (bounds == null)
			return new CameraPosition(target, zoom);
		if (view.getWidth() == 0 || view.getHeight() == 0)
			throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
					+ "Most likely, layout has not yet occured for the map view.");
		double west = MapSurface.worldX(bounds.southwest.longitude);
		double east = MapSurface.worldX(bounds.northeast.longitude);
		double north = MapSurface.worldY(bounds.northeast.latitude);
		double south = MapSurface.worldY(bounds.southwest.latitude);
		float density = view.getResources().getDisplayMetrics().density;
		double widthDp = Math.max(1, view.getWidth() - 2 * padding) / density;
		double heightDp = Math.max(1, view.getHeight() - 2 * padding) / density;
		double worldDp = Math.min(widthDp / (east - west), heightDp / (south - north));
		LatLng center = new LatLng(MapSurface.latitude((north + south) / 2),
				(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
		return new CameraPosition(center, (float) (Math.log(worldDp / 256) / Math.log(2)));
	}
}
