/*
 * Runs the screen for a trip in progress. It picks a layout by whether the provider is
 * free-floating only, fills it from the Reservation passed in the intent, and shows a map with the
 * booked location's marker, its geofence polygon and optional GeoJSON layers. Ending a trip asks
 * the cached after-trip questions one dialog at a time, collects the answers, and then shows the
 * VCS close dialog; the waiting dialog's success callback marks the reservation as used and moves
 * on to the information screen. Network work runs through Volley requests and a background task
 * whose callbacks update the shared reservation, the cache and the map. While the screen is
 * resumed, a handler refreshes the relative time text every few seconds.
 */
package com.zendavio.inversbookingapp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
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
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.constants.Preferences;
import com.zendavio.inversbookingapp.enums.MapMode;
import com.zendavio.inversbookingapp.fragments.ExtendDialogFragment;
import com.zendavio.inversbookingapp.fragments.QuestionDialogFragment;
import com.zendavio.inversbookingapp.fragments.VCSDialogFragment;
import com.zendavio.inversbookingapp.fragments.VCSWaitingDialogFragment;
import com.zendavio.inversbookingapp.geojson.Layer;
import com.zendavio.inversbookingapp.geojson.LayersXmlParser;
import com.zendavio.inversbookingapp.interfaces.MapUser;
import com.zendavio.inversbookingapp.tools.MyClusterOptionsProvider;
import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.entities.QuestionAnswer;
import com.zendavio.iwla.entities.QuestionDefinition;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.enums.FreeFloatingMode;
import com.zendavio.iwla.enums.QuestionAskTime;
import com.zendavio.iwla.enums.UsageStateType;
import com.zendavio.iwla.enums.VscAction;
import com.zendavio.iwla.geojson.Feature;
import com.zendavio.iwla.geojson.FeatureCollection;
import com.zendavio.iwla.geojson.Geometry;
import com.zendavio.iwla.geojson.GeometryType;
import com.zendavio.iwla.requests.GetGeoFences;
import com.zendavio.iwla.requests.GetQuestionDefinitions;
import com.zendavio.iwla.requests.GetReservation;
import com.zendavio.iwla.requests.PostQuestionAnswer;
import com.zendavio.iwla.session.VolleySingleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implementation of an activity, which visualizes the current state
 * of the corresponding reservation and allows the end of the trip, which
 * prompts the VCS dialog. If there are any questions for the 
 * end of a specific trip, they will be prompted first and the corresponding answers will
 * be sent asynchronously.
 */
public class DriveActivity extends MainActivity implements
		GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnMarkerClickListener, MapUser,
		VCSWaitingDialogFragment.VCSRunner {

	/**
	 * Key of the Serializable reservation extra read in onCreate; the same key carries the
	 * reservation to the extend dialog and to InformationActivity.
	 */
	public static final String RESERVATION = "reservation";
	/**
	 * Delay in milliseconds between refreshes of the time text, so 5000 means one refresh every
	 * five seconds.
	 */
	public static final int TIME_UPDATE_INTERVAL = 5000;
	private Reservation reservation;
	private GoogleMap map;
	/**
	 * Null means the mode has not been worked out yet; isFreeFloating fills it on first use and
	 * reuses it after that.
	 */
	private Boolean freeFloating = null;
	/**
	 * Holds the answers gathered by the question dialogs until showOpenCloseWaitingDialog posts
	 * them; as a set, an answer equal to one already held is stored only once.
	 */
	private HashSet<QuestionAnswer> answers = new HashSet<QuestionAnswer>();
	private Button expandButton, navigateToLocationButton, endTripButton;
	private TextView endValueView, placeTitleView, startValueView;
	private Handler handler;
	/**
	 * The after-trip questions for the current end-of-trip flow, loaded in onEndClicked;
	 * showQuestionDialog reads them by index.
	 */
	private ArrayList<QuestionDefinition> questions;
	/**
	 * Layers in parse order, used to build the layers submenu; the empty list set in onCreate
	 * keeps the size check in onPrepareOptionsMenu working when parsing fails.
	 */
	private ArrayList<Layer> layerList;
	/**
	 * The same layers keyed by id, for lookups in onResume and through getLayers.
	 */
	private SparseArray<Layer> layers;
	/**
	 * Ids of the layers that should be visible. It starts with the defaults for this screen and
	 * changes as layer menu items are checked or unchecked.
	 */
	private ArrayList<Integer> activeLayers = new ArrayList<>();
	/**
	 * Set on the first onResume so that active layers are drawn only once.
	 */
	private boolean layersDrawn;
	private ClusteringSettings clusteringSettings;

	/**
	 * True only when the provider configuration's mode is FreeFloatingOnly; any other mode gives
	 * the one-way layout and buttons.
	 */
	private boolean isFreeFloating() {
		if (freeFloating == null)
			freeFloating = getSession().getProviderConfiguration()
					.getFreeFloatingMode() == FreeFloatingMode.FreeFloatingOnly;

		return freeFloating;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The reservation must be set before the calls below, because the button handlers,
		// initializeMap and loadData all read it.
		reservation = (Reservation) getIntent().getSerializableExtra(
				RESERVATION);

		// Only the views of the chosen layout are looked up, and the rest stay null; each later
		// use of them checks the same mode first.
		if (!isFreeFloating()) {
			// not free floating one way activity
			setContentView(R.layout.drive, true);
			endValueView = (TextView) findViewById(R.id.drive_textView_end_value);
			placeTitleView = (TextView) findViewById(R.id.drive_textView_place_title);
		} else {
			// free floating activity
			setContentView(R.layout.drive_free, true);
			startValueView = (TextView) findViewById(R.id.drive_textView_start_value);
		}

		// setContentView must come before this call and initializeMap, since both find views and
		// the map fragment in the inflated layout.
		initializeButtons();

		initializeMap();

		// loadData writes to the text views found above, so it has to run after them.
		loadData();

		layerList = new ArrayList<>();
		try {
			// If parsing throws, layerList keeps the empty list created above, because the
			// assignment never happens.
			layerList = LayersXmlParser.parse(getResources().openRawResource(R.raw.layers));
			layers = new SparseArray<>();
			for (Layer layer : layerList) {
				layers.put(layer.getId(), layer);
				// Layers flagged as active by default for this screen are shown from the start.
				if (layer.isDefaultActiveInDrive())
					activeLayers.add(layer.getId());
			}
		} catch (Exception e) {
			// On any parse failure the id map is left empty. Ids already added to activeLayers
			// then find no Layer in onResume and are skipped.
			layers = new SparseArray<>();
		}

	}

	/**
	 * Called from onCreate and again on every onResume. The null check runs the setup once, and
	 * tries again on a later resume if the fragment had no map yet.
	 */
	private void initializeMap() {
		if (map == null) {
			map = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.drive_map_fragment))
					.getExtendedMap();
			if (map != null) {
				// Restores the map type saved through the options menu.
				setMapMode(Preferences.getDriveMapMode(getDefaultSharedPreferences()));
				
				map.setMyLocationEnabled(true);
				map.setInfoWindowAdapter(this);
				map.setOnInfoWindowClickListener(this);
				map.setMyLocationEnabled(true);
				map.setOnMarkerClickListener(this);
				map.setTrafficEnabled(Preferences.getDriveMapTraffic(getDefaultSharedPreferences()));
				// Starts the camera at the configured map centre, using the start zoom from
				// resources.
				map.moveCamera(CameraUpdateFactory
						.newLatLngZoom(
								PrivateCache
										.getInstance()
										.getRuntimeConfiguration(this)
										.getMapConfiguration()
										.getMapStartLatLngCenter(this),
								getResources()
										.getInteger(
												R.integer.map_start_zoom)));
				// Acts once only: on the first location fix it removes itself, so later fixes
				// leave the camera alone, and moves to zoom 14 around the user.
				map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
					
					@Override
					public void onMyLocationChange(Location location) {
						map.setOnMyLocationChangeListener(null);
						map.animateCamera(CameraUpdateFactory
								.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 14));						
					}
				});

				// The one-way layout marks the booked location. The marker carries the Location as
				// data, which getInfoContents uses to show its name and remark.
				if (!isFreeFloating()) {
					com.zendavio.iwla.entities.Location l = reservation
							.getLocation();
					// add marker for OneWay
					map.addMarker(new MarkerOptions()
												.data(l)
												.icon(BitmapDescriptorFactory
														.fromResource(R.drawable.ic_action_map_location))
												.position(
														new LatLng(l
																.getPosition()
																.getLatitude(),
																l.getPosition()
																		.getLongitude())));
				}
				
				// Sets up clustering with the app's options provider; layer markers use their
				// layer id as cluster group.
				clusteringSettings = new ClusteringSettings();
				clusteringSettings.clusterOptionsProvider(new MyClusterOptionsProvider(this));
				map.setClustering(clusteringSettings);
				
				// Add GeoFence
				
				if (PrivateCache.getInstance().containsGeoFence(reservation.getLocation().getId()))
				addGeoFenceToMap();
				else {
					
					// The geofence is not cached, so it is requested for the reservation's
					// location id. Errors are ignored, and the map then has no geofence.
					GetGeoFences getGeoFences = new GetGeoFences(getSession(), String.valueOf(reservation.getLocation().getId()), new Response.ErrorListener() {
						
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					}) {

						@Override
						protected void deliverResponse(
								ListResponse<FeatureCollection> response) {
							// Each returned collection is cached under the location id of its
							// first feature, so each collection must hold at least one feature.
							for (FeatureCollection featureCollection : response.getListData()) {
								
								PrivateCache.getInstance().addGeoFence(featureCollection.getFeatures().get(0).getProperties().getLocationId(), featureCollection);
							}
							
							// Draws only if the reservation's own location was among the cached
							// results, because addGeoFenceToMap draws nothing when the cache
							// lookup is null.
							addGeoFenceToMap();
						}
						
						@Override
						public void deliverError(RestResponse response) {
						}
					};
					
					VolleySingleton.getInstance().addRequestToQueue(getGeoFences, this);
					
				}
			}
		}
	}
	
	/**
	 * Draws the cached geofence of the reservation's location from the first feature's outer ring,
	 * with stroke and fill colours from the runtime map configuration and the location id as
	 * polygon data. Inner rings that are empty are skipped, so only real holes are cut.
	 */
	public void addGeoFenceToMap(){
		PrivateCache privateCache = PrivateCache.getInstance();
		FeatureCollection fc = privateCache.getGeoFence(reservation.getLocation().getId());
		if (fc != null){
			Feature feature = fc.getFeatures().get(0);
			ArrayList<LatLng> polygonOuterPoints = feature.getGeometry().getPolygonOuterPoints();
			PolygonOptions polygonOptions = new PolygonOptions().addAll(polygonOuterPoints)
					.strokeColor(PrivateCache.getInstance().getRuntimeConfiguration(this).getMapConfiguration().getGeoFenceStrokeColor(this))
					.strokeWidth(4)
					.fillColor(PrivateCache.getInstance().getRuntimeConfiguration(this).getMapConfiguration().getGeoFenceFillColor(this))
					.data(reservation.getLocation().getId());
			for (ArrayList<LatLng> pointsForHole : feature.getGeometry().getPolygonInnerPoints())
				if (!pointsForHole.isEmpty()){
					polygonOptions.addHole(pointsForHole);
				}
			map.addPolygon(polygonOptions);
		}
	
	}

	private void initializeButtons() {
		// The expand and navigate buttons exist only in the one-way layout.
		if (!isFreeFloating()) {
			// not free floating one way activity
			// Initialize Expand Button
			expandButton = (Button) findViewById(R.id.drive_button_expand);
			expandButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// prompt expand fragment
					Bundle bundle = new Bundle();
					bundle.putSerializable(RESERVATION, reservation);

					// After a successful extension the dialog closes and the reservation is
					// reloaded, which refreshes the end time through loadData.
					ExtendDialogFragment fragment = new ExtendDialogFragment() {

						@Override
						public void onExtendSuccessful() {
							dismiss();
							startGetReservationsByIdTask();
						}
						
					};
					fragment.setArguments(bundle);
					fragment.show(getSupportFragmentManager(), "");
				}
			});
			addEditableView(expandButton);

			// Initialize Navigation Button
			navigateToLocationButton = (Button) findViewById(R.id.drive_button_navigate_to_location);
			navigateToLocationButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens a directions view whose destination is the reservation location's
					// latitude and longitude.
					Intent intent = new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?daddr="
									+ reservation.getLocation().getPosition()
											.getLatitude()
									+ ","
									+ reservation.getLocation().getPosition()
											.getLongitude()));

					startActivity(intent);
				}
			});
			addEditableView(navigateToLocationButton);
		}

		// Initialize End Button
		endTripButton = (Button) findViewById(R.id.drive_button_end_trip);
		endTripButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onEndClicked();
			}
		});

		// Created here on the main thread; onResume and onPause post and remove the time refresh
		// on it.
		handler = new Handler();
	}

	/**
	 * Uses the cached AfterEndOfTrip questions for this reservation. When the cache gives null or
	 * an empty list, the VCS dialog follows at once; otherwise the questions are asked in order
	 * from index 0.
	 */
	protected void onEndClicked() {
		// Get questions for current reservation
		questions = PrivateCache.getInstance().getQuestionDefinitions(
				reservation.getId(), QuestionAskTime.AfterEndOfTrip);
		if (questions != null && !questions.isEmpty()) {
			showQuestionDialog(0);
		} else
			showVCSFragment();
	}

	/**
	 * Asks question i and chains to the next one from the answer callback. With three questions
	 * the order is 0, 1, 2, and after question 2 (size minus 1) the VCS dialog opens.
	 */
	private void showQuestionDialog(final int i) {

		QuestionDialogFragment questionDialogFragment = new QuestionDialogFragment() {

			@Override
			public void onQuestionAnswered(QuestionAnswer answer) {
				dismiss();

				// Each answer is stored before moving on, so all of them are there when the
				// waiting dialog posts them.
				answers.add(answer);

				if (i == questions.size() - 1)
					showVCSFragment();
				else
					showQuestionDialog(i + 1);
			}
		};

		Bundle bundle = new Bundle();
		bundle.putSerializable(QuestionDialogFragment.QUESTION_DEFINITION,
				questions.get(i));
		bundle.putSerializable(QuestionDialogFragment.RESERVATION_ID,
				reservation.getId());

		questionDialogFragment.setArguments(bundle);
		questionDialogFragment.show(this);
	}

	/**
	 * Offers closing only, because the vehicle is already in use; choosing close dismisses the
	 * dialog and starts the waiting dialog with OnlyClose.
	 */
	private void showVCSFragment() {

		// Display VCS Dialog
		VCSDialogFragment fragment = new VCSDialogFragment() {

			@Override
			public void onOpenClicked() {
				// should not be possible
			}

			@Override
			public void onCloseClicked() {
				dismiss();
				showOpenCloseWaitingDialog(VscAction.OnlyClose);
			}

			@Override
			public VscAction possibleAction() {
				return VscAction.OnlyClose;
			};
		};

		fragment.show(this);
	}

	/**
	 * Answers are posted without waiting for their results, and the waiting dialog starts at once.
	 * A posting failure is shown as an error.
	 */
	public void showOpenCloseWaitingDialog(VscAction action) {

		// Asynchronously send questions and answers
		for (QuestionAnswer qa : answers) {
			PostQuestionAnswer postQuestionAnswer = new PostQuestionAnswer(
					getSession(), qa, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

						}
					}) {

				protected void deliverResponse(String response) {

				};

				public void deliverError(RestResponse response) {
					onError(response);
				};
			};

			getVolleySingleton().addRequestToQueue(postQuestionAnswer, this);
		}

		Bundle bundle = new Bundle();
		// The action is passed as its enum name string.
		bundle.putString("action", action.name());
		bundle.putSerializable("reservation",
				reservation);

		VCSWaitingDialogFragment fragment = new VCSWaitingDialogFragment();
		fragment.setArguments(bundle);
		fragment.show(this);
	}

	public void startInformationActivity() {
		// The reload flag goes with the updated reservation, and finish takes this screen off the
		// back stack, so going back does not return to the trip.
		Intent i = new Intent(this, InformationActivity.class);
		i.putExtra(RESERVATION, reservation);

		i.putExtra("reload", true);
		startActivity(i);
		useBackTransition();
		finish();
	}

	/**
	 * The loading indicator is cleared by loadData on success, and on an error. Only REST errors
	 * reach onError.
	 */
	public void startGetReservationsByIdTask() {
		setLoading(true);

		// Asynchronously load reservation (id)
		GetReservation getReservation = new GetReservation(getSession(),
				reservation.getId(), new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						setLoading(false);
					}
				}) {

			@Override
			protected void deliverResponse(Reservation response) {
				// The fetched reservation replaces the current one, and loadData redraws the place
				// title and the time text from it.
				reservation = response;
				loadData();
			}

			@Override
			public void deliverError(RestResponse response) {
				setLoading(false);
				onError(response);
			}
		};

		getVolleySingleton().addRequestToQueue(getReservation, this);
	}

	/**
	 * Fills the screen from the current reservation and, if they are not cached, requests the
	 * question definitions. Called from onCreate and after each reservation reload.
	 */
	private void loadData() {
		if (!PrivateCache.getInstance().containsQuestionDefinitions(
				reservation.getId())) {
			setLoading(true);
			GetQuestionDefinitions getQuestionDefinitions = new GetQuestionDefinitions(
					getSession(), reservation.getId(), Locale
							.getDefault(), new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

						}
					}) {

				@Override
				protected void deliverResponse(
						ArrayList<QuestionDefinition> result) {
					// Sort by order
					Collections.sort(result,
							new Comparator<QuestionDefinition>() {

								@Override
								public int compare(QuestionDefinition lhs,
										QuestionDefinition rhs) {
									// Ascending by order. For example, orders 2 and 5 give -3, so
									// the question with order 2 is asked first.
									return lhs.getOrder() - rhs.getOrder();
								}
							});
					// Cached under the reservation id, which is where onEndClicked looks for the
					// after-trip questions.
					PrivateCache.getInstance().addQuestionDefinitions(
							reservation.getId(), result);
					setLoading(false);
				}

				@Override
				public void deliverError(RestResponse response) {

				}
			};

			getVolleySingleton().addRequestToQueue(getQuestionDefinitions, this);
		}

		// The title is the location name, a newline, then the city name; only the one-way layout
		// has this view.
		if (!isFreeFloating()) {
			// set placeTitle
			placeTitleView.setText(reservation.getLocation().getName() + "\n"
					+ reservation.getCity().getName());
		}

		updateTimeText();

		setLoading(false);
	}

	/**
	 * Free-floating trips show the time since the start and one-way trips the time left until the
	 * end, both as a span relative to now.
	 */
	private void updateTimeText() {
		if (isFreeFloating()) {
			startValueView.setText(DateUtils
					.getRelativeTimeSpanString(reservation.getFrom().getTime()));
		} else {

			endValueView
					.setText(DateUtils.getRelativeTimeSpanString(reservation
							.getUntil().getTime()));

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// A map-type item that is already checked fails its branch and falls through to the
		// superclass.
		if (item.getItemId() == android.R.id.home)
			// respond to menu item selection
			onBackPressed();
		else if (item.getItemId() == R.id.drive_menu_mode_hybrid && !item.isChecked()) {
			// Each map-type choice is saved to preferences before it is applied, so initializeMap
			// and onPrepareOptionsMenu restore it next time.
			Preferences.setDriveMapMode(getDefaultSharedPreferences(), MapMode.Hybrid);
			setMapMode(MapMode.Hybrid);
			item.setChecked(true);
		} else if (item.getItemId() == R.id.drive_menu_mode_normal && !item.isChecked()) {
			Preferences.setDriveMapMode(getDefaultSharedPreferences(), MapMode.Normal);
			setMapMode(MapMode.Normal);
			item.setChecked(true);
		} else if (item.getItemId() == R.id.drive_menu_mode_satellite && !item.isChecked()) {
			Preferences.setDriveMapMode(getDefaultSharedPreferences(), MapMode.Satellite);
			setMapMode(MapMode.Satellite);
			item.setChecked(true);
		} else if (item.getItemId() == R.id.drive_menu_mode_terrain && !item.isChecked()) {
			Preferences.setDriveMapMode(getDefaultSharedPreferences(), MapMode.Terrain);
			setMapMode(MapMode.Terrain);
			item.setChecked(true);
		} else if (item.getItemId() == R.id.drive_menu_mode_traffic) {
			// Flips the traffic check, saves it and applies it to the map if there is one.
			item.setChecked(!item.isChecked());
			Preferences.setDriveMapTraffic(getDefaultSharedPreferences(), item.isChecked());
			if (map != null)
				map.setTrafficEnabled(item.isChecked());
		} 
		else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Does nothing while the map is null.
	 */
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
		// A cluster marker zooms to the bounds of its member markers with 100 pixels of padding;
		// returning true uses up the click, so no info window opens.
		if (marker.isCluster()) {
			// Zoom on marker.
			
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (Marker m : marker.getMarkers()) {
				builder.include(m.getPosition());
			}			
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
			return true;
			
		} else {
			// False lets the map handle a single marker in its default way, which opens the info
			// window that getInfoContents fills.
			return false;
		}
	}

	@Override
	public View getInfoContents(Marker marker) {
		View v = null;
		LayoutInflater inflater = getLayoutInflater();

		// A layer feature gets the POI view only if it has a title; the description row is hidden
		// when it is null.
		if (marker.getData() instanceof Feature) {
			Feature feature = (Feature) marker.getData();
			String title = feature.getProperties().getTitle();
			String desc = feature.getProperties().getDesc();

			if (title != null) {
				v = inflater.inflate(R.layout.map_poi, null);
				TextView tvTitle = (TextView) v
						.findViewById(R.id.map_poi_textViewTitle);
				TextView tvDesc = (TextView) v
						.findViewById(R.id.map_poi_textViewDesc);

				tvTitle.setText(title);
				if (desc != null)
					tvDesc.setText(desc);
				else
					tvDesc.setVisibility(View.GONE);

				return v;
			}
		}

		// Check, if source of marker is location
		if (marker.getData() instanceof com.zendavio.iwla.entities.Location) {
			com.zendavio.iwla.entities.Location location = (com.zendavio.iwla.entities.Location) marker
					.getData();
			String title = location.getName();
			String desc = location.getRemark();

			v = inflater.inflate(R.layout.map_poi, null);
			TextView tvTitle = (TextView) v
					.findViewById(R.id.map_poi_textViewTitle);
			TextView tvDesc = (TextView) v
					.findViewById(R.id.map_poi_textViewDesc);

			tvTitle.setText(title);
			tvDesc.setText(desc);

			return v;
		}

		// Null here, for a titleless feature or any other data, lets the map use its default
		// contents.
		return v;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// null keeps the default window frame around getInfoContents
		return null;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Opens directions to the tapped marker's position.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/maps?daddr="
						+ marker.getPosition().latitude + ","
						+ marker.getPosition().longitude));

		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.drive, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the menu items to match the saved map type and traffic setting each time the menu
		// is prepared.
		MapMode mapMode = Preferences.getDriveMapMode(getDefaultSharedPreferences());
	
		switch (mapMode) {
		case Hybrid:
			menu.findItem(R.id.drive_menu_mode_hybrid).setChecked(true);
			break;
		case Normal:
			menu.findItem(R.id.drive_menu_mode_normal).setChecked(true);
			break;
		case Satellite:
			menu.findItem(R.id.drive_menu_mode_satellite).setChecked(true);
			break;
		case Terrain:
			menu.findItem(R.id.drive_menu_mode_terrain).setChecked(true);
			break;
		}
		
		menu.findItem(R.id.drive_menu_mode_traffic).setChecked(Preferences.getDriveMapTraffic(getDefaultSharedPreferences()));
		 
		// The layers submenu is shown only when at least one layer was parsed.
		if (layerList.size() > 0) {
			MenuItem layersItem = menu.findItem(R.id.map_menu_layers);
			layersItem.setVisible(true);
			
			
			SubMenu subMenu = layersItem.getSubMenu();
			// The submenu is filled once; the visible-items check keeps repeated prepare calls
			// from adding duplicates.
			if (!subMenu.hasVisibleItems()) {
				for (int i = 0; i < layerList.size(); i++){
					final Layer layer = layerList.get(i);

					// The layer id serves as both item id and order. The title is looked up as a
					// string resource by the layer's title name.
					MenuItem menuItem = subMenu.add(0, layer.getId(), layer.getId(), getResources().getIdentifier(layer.getTitleName(), "string", getPackageName()));
					menuItem.setCheckable(true);
					if (layer.getIconName() != null)
						menuItem.setIcon(getResources().getDrawable(getResources().getIdentifier(layer.getIconName(), "drawable", getPackageName())));
					else if (layer.getFillColor() != null) {
						
				        // With no icon name but a fill colour, the icon is a 100 by 100 rounded
				        // rectangle with corner radius 15 in that colour.
				        ShapeDrawable rndrect = new ShapeDrawable(new RoundRectShape(new float[] { 15, 15, 15, 15, 15, 15, 15, 15 },null,null));
				        rndrect.setIntrinsicHeight(100);
				        rndrect.setIntrinsicWidth(100);
				        rndrect.getPaint().setColor(Color.parseColor(layer.getFillColor()));
						menuItem.setIcon(rndrect);
					}
					if (activeLayers.contains(layer.getId()))
						menuItem.setChecked(true);

					menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Turning a layer on uses its cached collection, or starts a download
							// if there is none, and marks the layer active at once.
							if (!item.isChecked()) {
								FeatureCollection result = PrivateCache.getInstance().getCollection(item.getItemId());
								if (result == null){
									DownloadTask t = new DownloadTask(layer);
									t.execute();	
								} else
									addMapElementsFromFeatureCollection(layer, result);
								activeLayers.add(item.getItemId());
								item.setChecked(true);
							} else {
								// Turning a layer off removes its markers by cluster group and the
								// polygons whose data is this Layer; the geofence polygon holds a
								// location id instead, so it stays.
								for (Marker marker : map.getMarkers())
									if (marker.getClusterGroup() == item.getItemId())
										marker.remove();
								for (Polygon polygon : map.getPolygons())
									if (polygon.getData() instanceof Layer) {
										Layer polygonLayer = (Layer) polygon.getData();
										if (polygonLayer.getId() == item.getItemId())
											polygon.remove();
									}
								// The Integer cast makes this remove(Object), which removes the
								// id, rather than remove(int), which would remove by index.
								activeLayers.remove((Integer) item.getItemId());
								item.setChecked(false);
							}
							// False leaves the click unhandled here, so it goes on to
							// onOptionsItemSelected, which passes the unknown id to the
							// superclass.
							return false;
						}
					});
				};
        
				
			}
				
			}
		return true;
	}

	

	/**
	 * Point features become markers with the layer's drawable, the layer id as cluster group and
	 * the feature as data. Polygon features become polygons in the layer's colours, with the Layer
	 * as data so that unchecking can find them. Other geometry types are skipped.
	 */
	public void addMapElementsFromFeatureCollection(Layer layer,
			FeatureCollection featureCollection) {
		MarkerOptions markerOptions;
		for (Feature feature : featureCollection.getFeatures()) {
			switch (feature.getGeometry().getType()) {
			case Point:
				markerOptions = new MarkerOptions();
				
				int markerDrawableId = getResources().getIdentifier(layer.getIconName(), "drawable", getPackageName());
				
				map.addMarker(markerOptions.clusterGroup(layer.getId()).data(feature)
						.position(feature.getGeometry().getCoordinatesAsPoint())
						.icon(BitmapDescriptorFactory.fromResource(markerDrawableId)));
				break;
			case Polygon:

				PolygonOptions polygonOptions = new PolygonOptions()
						.addAll(feature.getGeometry().getPolygonOuterPoints())
						.strokeColor(Color.parseColor(layer.getStrokeColor()))
						.strokeWidth(layer.getStrokeWidth()).data(layer)
						.fillColor(
								Color.parseColor(layer.getFillColor()));

				for (ArrayList<LatLng> pointsForHole : feature.getGeometry()
						.getPolygonInnerPoints())
					if (!pointsForHole.isEmpty())
						polygonOptions.addHole(pointsForHole);

				map.addPolygon(polygonOptions);
				break;
			}

		}
	}
	
	/**
	 * Runs on the download task's background thread. It returns the response body stream only for
	 * status 200, and null for any other status or after aborting on an IOException.
	 */
	private InputStream retrieveStream(String url) {

	    DefaultHttpClient client = new DefaultHttpClient(); 
	    HttpGet getRequest = new HttpGet(url);  

	    try {
	       HttpResponse getResponse = client.execute(getRequest);
	       final int statusCode = getResponse.getStatusLine().getStatusCode();

	       if (statusCode != 200) { 
	          Log.w(getClass().getSimpleName(), 
	              "Error " + statusCode + " for URL " + url); 
	          return null;
	       }

	       HttpEntity getResponseEntity = getResponse.getEntity();
	       return getResponseEntity.getContent();

	    } 
	    catch (IOException e) {
	       getRequest.abort();
	       Log.w(getClass().getSimpleName(), "Error for URL " + url, e); 
	    } 

	    return null;

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the time refresh while paused; onResume schedules it again.
		handler.removeCallbacks(updateTimeRunnable);
	}

	/**
	 * Updates the time text and schedules itself again, so it repeats every TIME_UPDATE_INTERVAL
	 * until onPause removes it.
	 */
	private Runnable updateTimeRunnable = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateTimeText();
					handler.postDelayed(updateTimeRunnable, TIME_UPDATE_INTERVAL);
				}
			});
		}
	};
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first refresh comes after the interval, because loadData already set the text.
		handler.postDelayed(updateTimeRunnable, TIME_UPDATE_INTERVAL);
		// Sets up the map here if onCreate could not.
		initializeMap();
		// Draws every active layer from cache, or downloads it. Ids without a parsed Layer are
		// skipped. The map keeps them while paused, so this runs on the first resume only.
		if (layersDrawn)
			return;
		layersDrawn = true;
		for (final Integer layerId : activeLayers) {
			final Layer layer = layers.get(layerId);
			if (layer == null)
				continue;
			FeatureCollection result = PrivateCache.getInstance().getCollection(layer.getId());
			if (result != null)
				addMapElementsFromFeatureCollection(layer, result);
			else {
				DownloadTask t = new DownloadTask(layer);
				t.execute();
			}
		}
	}
	
	

	/**
	 * Downloads one layer's GeoJSON off the main thread, then caches it and draws it on the main
	 * thread.
	 */
	protected class DownloadTask extends AsyncTask<Void, Void, FeatureCollection> {
		private Layer layer;
	
		public DownloadTask(Layer layer) {
			this.layer = layer;
		}

		@Override
		protected FeatureCollection doInBackground(Void... params) {

			InputStream source = retrieveStream(layer.getUrl());

			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(Geometry.class,
					new JsonDeserializer<Geometry>() {
						@Override
						public Geometry deserialize(JsonElement json,
								Type typeOfT,
								JsonDeserializationContext context)
								throws JsonParseException {
							Geometry geometry = new Geometry();
							// The type is the JSON value with its quotes stripped, matched by
							// name, so "Point" becomes GeometryType.Point. Coordinates are stored
							// as the raw array.
							geometry.setType(GeometryType.valueOf(json
									.getAsJsonObject().get("type").toString()
									.replaceAll("\"", "")));
							JsonArray coordinatesArray = json
									.getAsJsonObject().getAsJsonArray(
											"coordinates");

							geometry.setCoordinates(coordinatesArray);
							return geometry;
						}

					});

			FeatureCollection featureCollection = null;
			Reader reader;
			try {
				// A null stream from retrieveStream, malformed JSON or an unknown geometry type makes
				// this throw. The task then returns null, and onPostExecute skips drawing.
				reader = new InputStreamReader(source);
				featureCollection = builder.create().fromJson(
						reader, FeatureCollection.class);
			} catch (RuntimeException e) {
				return featureCollection;
			}
			
			return featureCollection;
		}

		@Override
		protected void onPostExecute(FeatureCollection result) {
			// On a failed download the layer stays checked and active but shows nothing. A layer
			// turned off meanwhile is only cached.
			if (result != null) {
				// Cached under the layer id so that turning the layer on again draws it without
				// another download.
				PrivateCache.getInstance().addFeatureCollection(layer.getId(), result);
				if (activeLayers.contains(layer.getId()))
					addMapElementsFromFeatureCollection(layer, result);
			}
		}
	}
	
	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public SparseArray<Layer> getLayers() {
		return layers;
	}

	@Override
	public void onVCSSuccessful(Reservation reservation, VscAction action) {
		// Marks this activity's own reservation, not the parameter, as already used before handing
		// it to the information screen.
		this.reservation.setUsageState(UsageStateType.CurrentlyNotUsedButHasAlreadyBeenUsedBefore);
		startInformationActivity();
	}
}
