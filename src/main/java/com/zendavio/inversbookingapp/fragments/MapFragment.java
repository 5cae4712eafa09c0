package com.zendavio.inversbookingapp.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.Polygon;
import com.androidmapsextensions.PolygonOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.adapter.MapElementInfoWindowAdapter;
import com.zendavio.inversbookingapp.constants.Preferences;
import com.zendavio.inversbookingapp.enums.MapMode;
import com.zendavio.inversbookingapp.geojson.Layer;
import com.zendavio.inversbookingapp.geojson.LayersXmlParser;
import com.zendavio.inversbookingapp.interfaces.MapUser;
import com.zendavio.inversbookingapp.tools.MyClusterOptionsProvider;
import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.inversbookingapp.tools.configuration.MapConfiguration;
import com.zendavio.iwla.entities.EstimateResult;
import com.zendavio.iwla.entities.MapElement;
import com.zendavio.iwla.enums.MapElementType;
import com.zendavio.iwla.geojson.Feature;
import com.zendavio.iwla.geojson.FeatureCollection;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The map page of NewReservationFragment, which it must be nested in. It shows the parent's map
 * elements as clustered markers; a tap on a marker's info window hands the element to the parent
 * for a reservation. Map type, traffic and the GeoJSON layers of R.raw.layers are chosen in the
 * options menu, and the map type and traffic are kept in the preferences.
 */
public class MapFragment extends WebserviceFragment implements GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMarkerClickListener, MapUser {

	/**
	 * Zoom used to show a single map element.
	 */
	private static final int MAP_ELEMENT_ZOOM = 15;

	private GoogleMap map;
	private MapElementInfoWindowAdapter infoWindowAdapter;
	private ArrayList<Layer> layerList = new ArrayList<Layer>();
	private SparseArray<Layer> layers = new SparseArray<Layer>();
	private ArrayList<Integer> activeLayers = new ArrayList<Integer>();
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
		try {
			layerList = LayersXmlParser.parse(getResources().openRawResource(R.raw.layers));
			for (Layer layer : layerList)
				layers.put(layer.getId(), layer);
		} catch (Exception e) {
			// Without a parsable layer list the map offers no layers.
			layerList = new ArrayList<Layer>();
			layers = new SparseArray<Layer>();
		}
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
				for (Integer layerId : activeLayers)
					showLayer(layers.get(layerId));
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
	 * Removes the map element markers; layers stay.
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
		// Layer features only show their window.
		if (marker.getData() instanceof MapElement)
			getRealParentFragment().onMapElementClicked((MapElement) marker.getData());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.map, menu);
	}

	/**
	 * Checks are re-applied from the preferences and the active layers each time the menu is
	 * shown. The layer submenu is filled once.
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

		if (layerList.size() > 0) {
			MenuItem layersItem = menu.findItem(R.id.map_menu_layers);
			layersItem.setVisible(true);
			SubMenu subMenu = layersItem.getSubMenu();
			if (!subMenu.hasVisibleItems()) {
				for (Layer layer : layerList) {
					// The item id is the layer id, which onOptionsItemSelected looks up.
					MenuItem menuItem = subMenu.add(0, layer.getId(), layer.getId(), getResources().getIdentifier(
							layer.getTitleName(), "string", getActivity().getPackageName()));
					menuItem.setCheckable(true);
					if (layer.getIconName() != null) {
						menuItem.setIcon(getResources().getIdentifier(layer.getIconName(), "drawable",
								getActivity().getPackageName()));
					} else if (layer.getFillColor() != null) {
						// Layers without an icon get a rounded square in their fill color.
						ShapeDrawable rndrect = new ShapeDrawable(new RoundRectShape(new float[] { 15, 15, 15, 15, 15, 15,
								15, 15 }, null, null));
						rndrect.setIntrinsicHeight(100);
						rndrect.setIntrinsicWidth(100);
						rndrect.getPaint().setColor(Color.parseColor(layer.getFillColor()));
						menuItem.setIcon(rndrect);
					}
				}
			}
			for (Layer layer : layerList)
				subMenu.findItem(layer.getId()).setChecked(activeLayers.contains(layer.getId()));
		}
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
		} else if (layers.get(item.getItemId()) != null) {
			// A layer is marked active at once, even before its download completes.
			Integer layerId = item.getItemId();
			if (!item.isChecked()) {
				activeLayers.add(layerId);
				if (map != null)
					showLayer(layers.get(layerId));
			} else {
				activeLayers.remove(layerId);
				if (map != null)
					hideLayer(layerId);
			}
			item.setChecked(!item.isChecked());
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

	/**
	 * Draws the layer from the cache, or downloads it first.
	 */
	private void showLayer(Layer layer) {
		if (PrivateCache.getInstance().containsIndex(layer.getId()))
			addMapElementsFromFeatureCollection(layer, PrivateCache.getInstance().getCollection(layer.getId()));
		else
			new DownloadTask(layer).execute();
	}

	/**
	 * Removes the markers in the layer's cluster group and the polygons whose data is the layer.
	 */
	private void hideLayer(int layerId) {
		for (Marker marker : map.getMarkers())
			if (marker.getClusterGroup() == layerId)
				marker.remove();
		for (Polygon polygon : map.getPolygons())
			if (polygon.getData() instanceof Layer && ((Layer) polygon.getData()).getId() == layerId)
				polygon.remove();
	}

	/**
	 * Point features become markers in the layer's cluster group with the layer icon, polygon
	 * features polygons in the layer's colors. Other geometry types are ignored.
	 */
	private void addMapElementsFromFeatureCollection(Layer layer, FeatureCollection featureCollection) {
		for (Feature feature : featureCollection.getFeatures()) {
			switch (feature.getGeometry().getType()) {
			case Point:
				int markerDrawableId = getResources().getIdentifier(layer.getIconName(), "drawable",
						getActivity().getPackageName());
				map.addMarker(new MarkerOptions().clusterGroup(layer.getId()).data(feature)
						.position(feature.getGeometry().getCoordinatesAsPoint())
						.icon(BitmapDescriptorFactory.fromResource(markerDrawableId)));
				break;
			case Polygon:
				PolygonOptions polygonOptions = new PolygonOptions().addAll(feature.getGeometry().getPolygonOuterPoints())
						.strokeColor(Color.parseColor(layer.getStrokeColor())).strokeWidth(layer.getStrokeWidth())
						.data(layer).fillColor(Color.parseColor(layer.getFillColor()));
				for (ArrayList<LatLng> pointsForHole : feature.getGeometry().getPolygonInnerPoints())
					if (!pointsForHole.isEmpty())
						polygonOptions.addHole(pointsForHole);
				map.addPolygon(polygonOptions);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public Context getContext() {
		return getActivity();
	}

	@Override
	public SparseArray<Layer> getLayers() {
		return layers;
	}

	/**
	 * Fetches and parses a layer's GeoJSON off the main thread, then caches it and draws it if
	 * the layer is still active and the map still there. A failed download draws nothing.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, FeatureCollection> {
		private Layer layer;

		public DownloadTask(Layer layer) {
			this.layer = layer;
		}

		@Override
		protected FeatureCollection doInBackground(Void... params) {
			try {
				InputStream source = new URL(layer.getUrl()).openStream();
				try {
					return new Gson().fromJson(new InputStreamReader(source, "UTF-8"), FeatureCollection.class);
				} finally {
					source.close();
				}
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(FeatureCollection result) {
			if (result != null) {
				PrivateCache.getInstance().addFeatureCollection(layer.getId(), result);
				if (map != null && activeLayers.contains(layer.getId()))
					addMapElementsFromFeatureCollection(layer, result);
			}
		}
	}
}
