package com.zendavio.inversbookingapp.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.adapter.MapElementInfoWindowAdapter;
import com.zendavio.inversbookingapp.constants.Preferences;
import com.zendavio.inversbookingapp.enums.MapMode;
import com.zendavio.inversbookingapp.geojson.Layer;
import com.zendavio.inversbookingapp.interfaces.MapUser;
import com.zendavio.inversbookingapp.tools.MyClusterOptionsProvider;
import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.inversbookingapp.tools.configuration.MapConfiguration;
import com.zendavio.iwla.entities.EstimateResult;
import com.zendavio.iwla.entities.MapElement;
import com.zendavio.iwla.enums.MapElementType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The map page of NewReservationFragment, which it must be nested in. It shows the parent's map
 * elements as clustered markers; a tap on a marker's info window hands the element to the parent
 * for a reservation. Map type and traffic are chosen in the options menu and kept in the
 * preferences.
 */
public class MapFragment extends WebserviceFragment implements GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMarkerClickListener, MapUser {

	/**
	 * Zoom used to show a single map element.
	 */
	private static final int MAP_ELEMENT_ZOOM = 15;

	private GoogleMap map;
	private MapElementInfoWindowAdapter infoWindowAdapter;
	/**
	 * This map shows no GeoJSON layers: only map elements are clustered.
	 */
	private final SparseArray<Layer> layers = new SparseArray<Layer>();
	/**
	 * True once the parent has data; the map elements are then shown on any new map.
	 */
	private boolean dataLoaded;
	/**
	 * Set after the camera went to the first location fix that came with data.
	 */
	private boolean locationShown;

	public NewReservationFragment getRealParentFragment() {
		return (NewReservationFragment) getParentFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_map, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initializeMap();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The next view brings a new map of its own.
		map = null;
	}

	/**
	 * Sets the map up once it exists. The map is null while this fragment has no view and where
	 * Google Play services are missing.
	 */
	private void initializeMap() {
		if (map == null && getView() != null) {
			map = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment_map))
					.getExtendedMap();
			if (map != null) {
				setMapMode(Preferences.getMapMode(getDefaultSharedPreferences()));
				map.setTrafficEnabled(Preferences.getMapTraffic(getDefaultSharedPreferences()));
				map.setMyLocationEnabled(true);

				infoWindowAdapter = new MapElementInfoWindowAdapter(getActivity(), getSession().getBaseURL(), null,
						getSession().getProviderConfiguration().getCurrencySymbol());
				map.setInfoWindowAdapter(infoWindowAdapter);
				map.setOnInfoWindowClickListener(this);
				map.setOnMarkerClickListener(this);

				MapConfiguration mapConfiguration = PrivateCache.getInstance().getRuntimeConfiguration(this)
						.getMapConfiguration();
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapConfiguration.getMapStartLatLngCenter(getActivity()),
						mapConfiguration.getMapStartZoom(getActivity())));
				map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

					@Override
					public void onMyLocationChange(Location location) {
						onLocationChanged(location);
					}
				});

				ClusteringSettings clusteringSettings = new ClusteringSettings();
				clusteringSettings.clusterOptionsProvider(new MyClusterOptionsProvider(this));
				map.setClustering(clusteringSettings);

				if (dataLoaded)
					showMapElements();
			}
		}
	}

	private SharedPreferences getDefaultSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	/**
	 * The map exists only where Google Play services are available, so callers may move the
	 * camera after this returned true.
	 */
	public boolean isPlayServicesAvailable() {
		initializeMap();
		return map != null;
	}

	/**
	 * Called by the parent once its booking data and map elements have arrived.
	 */
	public void onDataLoaded() {
		dataLoaded = true;
		if (map != null)
			showMapElements();
		else
			initializeMap();
	}

	/**
	 * Replaces the map element markers by the parent's current map elements; elements without a
	 * position are left out.
	 */
	private void showMapElements() {
		removeMapElements();
		EstimateResult estimateResult = getRealParentFragment().getEstimateResult();
		infoWindowAdapter.setEstimateMap(estimateResult == null ? null : estimateResult.getEstimatesPerCategory());
		for (MapElement mapElement : getRealParentFragment().getAllMapItems()) {
			LatLng position = Tools.getLatLngForMapElement(mapElement);
			if (position != null)
				map.addMarker(new MarkerOptions().clusterGroup(MyClusterOptionsProvider.CLUSTER_GROUP_MAP_ITEMS)
						.data(mapElement).position(position)
						.icon(BitmapDescriptorFactory.fromResource(getMarkerDrawableId(mapElement))));
		}
	}

	/**
	 * Items get the item icon; locations get an icon for one, two or more available items.
	 */
	private int getMarkerDrawableId(MapElement mapElement) {
		if (mapElement.getType() == MapElementType.Item)
			return R.drawable.ic_mapitem;
		else if (mapElement.getNumberOfAvailableItems() <= 1)
			return R.drawable.ic_single_free;
		else if (mapElement.getNumberOfAvailableItems() == 2)
			return R.drawable.ic_two_free;
		else
			return R.drawable.ic_multi_free;
	}

	private void removeMapElements() {
		for (Marker marker : map.getMarkers())
			if (marker.getClusterGroup() == MyClusterOptionsProvider.CLUSTER_GROUP_MAP_ITEMS)
				marker.remove();
	}

	/**
	 * Removes the map element markers.
	 */
	public void clear() {
		if (map != null)
			removeMapElements();
	}

	public void moveCameraToLatLngZoom(LatLng latLng, int zoom) {
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
	}

	public void moveCameraToLatLngBounds(LatLngBounds latLngBounds) {
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 100));
	}

	/**
	 * Does nothing for an element without a position.
	 */
	public void moveCameraToMapElement(MapElement mapElement) {
		LatLng position = Tools.getLatLngForMapElement(mapElement);
		if (position != null)
			moveCameraToLatLngZoom(position, MAP_ELEMENT_ZOOM);
	}

	/**
	 * The location goes to the info windows and, once there is data, to the parent (its list
	 * sorts by distance only after its own data arrived, which happens with this fragment's). The
	 * first such fix frames the location with the nearest elements that have available items.
	 */
	private void onLocationChanged(Location location) {
		infoWindowAdapter.setLastLocation(location);
		if (dataLoaded) {
			getRealParentFragment().onLocationChanged(location);
			if (!locationShown) {
				locationShown = true;
				moveCameraToExtract(location);
			}
		}
	}

	/**
	 * Shows the location together with as many of the nearest available elements as the map
	 * configuration's offers in extract, or the location alone at zoom 14 when there are none.
	 */
	private void moveCameraToExtract(final Location location) {
		LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
		ArrayList<MapElement> available = new ArrayList<MapElement>();
		for (MapElement mapElement : getRealParentFragment().getAllMapItems())
			if (mapElement.getPosition() != null && mapElement.getNumberOfAvailableItems() > 0)
				available.add(mapElement);
		Collections.sort(available, new Comparator<MapElement>() {

			@Override
			public int compare(MapElement lhs, MapElement rhs) {
				return Float.compare(location.distanceTo(lhs.getPosition().toLocation()),
						location.distanceTo(rhs.getPosition().toLocation()));
			}
		});
		int count = Math.min(available.size(), PrivateCache.getInstance().getRuntimeConfiguration(this)
				.getMapConfiguration().getMapOffersInExtract(getActivity()));
		if (count == 0) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(here, 14));
		} else {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(here);
			for (int i = 0; i < count; i++)
				builder.include(Tools.getLatLngForMapElement(available.get(i)));
			moveCameraToLatLngBounds(builder.build());
		}
	}

	public void setMapMode(MapMode mapMode) {
		if (map != null)
			switch (mapMode) {
			case Hybrid:
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
			case Normal:
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case Satellite:
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			case Terrain:
				map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				break;
			}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// A cluster click zooms to fit its markers; a single marker opens its info window.
		if (marker.isCluster()) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (Marker m : marker.getMarkers()) {
				builder.include(m.getPosition());
			}
			moveCameraToLatLngBounds(builder.build());
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		getRealParentFragment().onMapElementClicked((MapElement) marker.getData());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.map, menu);
	}

	/**
	 * Checks are re-applied from the preferences each time the menu is shown.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		switch (Preferences.getMapMode(getDefaultSharedPreferences())) {
		case Hybrid:
			menu.findItem(R.id.map_menu_mode_hybrid).setChecked(true);
			break;
		case Normal:
			menu.findItem(R.id.map_menu_mode_normal).setChecked(true);
			break;
		case Satellite:
			menu.findItem(R.id.map_menu_mode_satellite).setChecked(true);
			break;
		case Terrain:
			menu.findItem(R.id.map_menu_mode_terrain).setChecked(true);
			break;
		}
		menu.findItem(R.id.map_menu_mode_traffic).setChecked(Preferences.getMapTraffic(getDefaultSharedPreferences()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.map_menu_mode_hybrid && !item.isChecked()) {
			changeMapMode(MapMode.Hybrid, item);
		} else if (item.getItemId() == R.id.map_menu_mode_normal && !item.isChecked()) {
			changeMapMode(MapMode.Normal, item);
		} else if (item.getItemId() == R.id.map_menu_mode_satellite && !item.isChecked()) {
			changeMapMode(MapMode.Satellite, item);
		} else if (item.getItemId() == R.id.map_menu_mode_terrain && !item.isChecked()) {
			changeMapMode(MapMode.Terrain, item);
		} else if (item.getItemId() == R.id.map_menu_mode_traffic) {
			item.setChecked(!item.isChecked());
			Preferences.setMapTraffic(getDefaultSharedPreferences(), item.isChecked());
			if (map != null)
				map.setTrafficEnabled(item.isChecked());
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void changeMapMode(MapMode mapMode, MenuItem item) {
		Preferences.setMapMode(getDefaultSharedPreferences(), mapMode);
		setMapMode(mapMode);
		item.setChecked(true);
	}

	@Override
	public Context getContext() {
		return getActivity();
	}

	@Override
	public SparseArray<Layer> getLayers() {
		return layers;
	}
}
