/*
 * Shows the reservation offers for one location, all read from the launching intent's serialized
 * extras. The location fills the header and a fixed map carrying one marker, and the offers fill a
 * list. Tapping an offer either opens the booking screen or, when the offer's summary check
 * failed, shows the failed checks' messages instead. Tapping the marker hands the coordinates to
 * an external maps viewer.
 */
package com.zendavio.inversbookingapp.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.adapter.OfferAdapter;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.EstimateResult;
import com.zendavio.iwla.entities.MapElement;
import com.zendavio.iwla.entities.ReservationOffer;
import com.zendavio.iwla.enums.CheckResult;
import com.zendavio.iwla.enums.CheckResultType;
import com.zendavio.iwla.enums.EntityType;

import java.util.ArrayList;

public class SelectionActivity extends MainActivity {

	/**
	 * These keys name the extras read in onCreate, and the map element key is reused when the
	 * location is passed on to BookActivity.
	 */
	public static final String EXTRA_OFFERS = "offers";
	public static final String EXTRA_COST_ESTIMATES = "cost_estimates";
	public static final String EXTRA_MAP_ELEMENT = "map_element";

	private ArrayList<ReservationOffer> offers;

	private OfferAdapter adapter;
	private EstimateResult estimateResult;
	private MapElement mapElementLocation;

	private TextView placeTitleView;
	private TextView place_desc_view;
	private ListView listViewOffers;
	/**
	 * The info icon toggles this flag: true keeps the description on one line, and false lets it
	 * wrap.
	 */
	protected boolean placeInfoSingleLined = true;
	private GoogleMap map;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selection, true);

		// The location extra is dereferenced right away without a null check, so the launching
		// intent must supply it, while the estimate result may be absent and is null-checked where
		// it is used.
		offers = (ArrayList<ReservationOffer>) getIntent()
				.getSerializableExtra(EXTRA_OFFERS);
		estimateResult = (EstimateResult) getIntent().getSerializableExtra(
				EXTRA_COST_ESTIMATES);
		mapElementLocation = (MapElement) getIntent().getSerializableExtra(
				EXTRA_MAP_ELEMENT);

		setTitle(mapElementLocation.getName());

		placeTitleView = (TextView) findViewById(R.id.selection_textView_place_title);
		placeTitleView.setText(mapElementLocation.getName() + "\n");

		place_desc_view = (TextView) findViewById(R.id.selection_textView_place_desc);
		place_desc_view.setText(mapElementLocation.getDescription());

		ImageView ivLocation = (ImageView) findViewById(R.id.selection_imageView_location);
		getVolleySingleton().loadImage(getSession().getBaseURL(),
				mapElementLocation.getId(), EntityType.Location, ivLocation,
				R.drawable.location_dummy, R.drawable.location_dummy, 500, 500);

		// This loading state is cleared again at the end of onListReady, which onCreate calls
		// last.
		setLoading(true);

		findViewById(R.id.selection_imageView_place_info).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						placeInfoSingleLined = !placeInfoSingleLined;
						place_desc_view.setSingleLine(placeInfoSingleLined);
					}
				});

		listViewOffers = (ListView) findViewById(android.R.id.list);
		listViewOffers
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int i, long l) {
						Intent bookIntent = new Intent(SelectionActivity.this,
								BookActivity.class);
						// The adapter is created in onListReady before onCreate returns, so it
						// exists before the list can receive a click.
						ReservationOffer offer = adapter.getItem(i);
						bookIntent.putExtra("offer",
								offer);
						bookIntent.putExtra(EXTRA_MAP_ELEMENT, mapElementLocation);
						// An estimate is attached only when results were passed and one exists for
						// the offer's category, and otherwise the booking screen gets no estimate
						// extra.
						if (estimateResult != null
								&& estimateResult
										.getEstimateForCategoryId(offer
												.getCategory().getId()) != null) {
							bookIntent
									.putExtra(
											"estimate",
											estimateResult
													.getEstimateForCategoryId(offer
															.getCategory()
															.getId()));
						}

						// An offer whose summary check is NotOk cannot be booked, so its failed
						// checks are shown as an error and the booking screen is not opened.
						if (offer.getCheckResult().get(CheckResult.summary)
								.equals(CheckResultType.NotOk)) {
							setLoading(false);

							String error = "";

							ArrayList<CheckResult> checks = offer
									.getCheckResultsForCheckResultType(CheckResultType.NotOk);
							boolean hasPrevious = false;

							// The summary entry only marks the overall outcome, so it is dropped
							// and each message line names one concrete failed check.
							checks.remove(CheckResult.summary);

							for (CheckResult check : checks) {
								// Messages are joined by newlines with none at the end, so two
								// failed checks give the first message, a newline, then the
								// second.
								if (hasPrevious) {
									error = error + "\n";
								}
								error = error
										+ getString(Tools
												.getErrorStringRessourceIdForCheckResult(check));
								hasPrevious = true;
							}

							Tools.showError(SelectionActivity.this, error, true);

						} else {
							startActivity(bookIntent);
							useNextTransition();
						}
					}
				});

		// The map gives only an overview: the camera is fixed at zoom 12 on the location, with
		// gestures and zoom buttons turned off.
		map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.selection_map_fragment)).getMap();
		LatLng centerOfPlace = new LatLng(mapElementLocation.getPosition()
				.getLatitude(), mapElementLocation.getPosition().getLongitude());
		map.moveCamera(CameraUpdateFactory
				.newLatLngZoom(centerOfPlace, 12.0f));
		map.getUiSettings().setAllGesturesEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);

		// Exactly two offers selects the two-free icon, and any other count, including zero or
		// one, selects the multi-free icon.
		if (offers.size() == 2) {
			map.addMarker(new MarkerOptions()
					.position(centerOfPlace)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_two_free)));
		} else {
			map.addMarker(new MarkerOptions()
					.position(centerOfPlace)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_multi_free)));
		}

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				routeTo();
				// Returning true consumes the click, so the map's default marker behaviour does
				// not run.
				return true;
			}
		});

		onListReady();
	}

	/**
	 * The adapter is built from the offers, the per-category estimates (null when no estimate
	 * result was passed) and the provider's currency symbol, and the loading state ends here.
	 */
	private void onListReady() {
		adapter = new OfferAdapter(this, getSession().getBaseURL(), offers,
				estimateResult != null ? estimateResult.getEstimatesPerCategory() : null, getSession().getProviderConfiguration().getCurrencySymbol());

		listViewOffers.setAdapter(adapter);

		setLoading(false);
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		useBackTransition();
	}

	/**
	 * The action bar's home button behaves like the back key, including its back transition.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void routeTo() {
		// The location's latitude and longitude go into the URL as the destination address, and
		// any app that accepts the URL handles the view intent.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("http://maps.google.com/maps?daddr="
						+ mapElementLocation.getPosition().getLatitude() + ","
						+ mapElementLocation.getPosition().getLongitude()));
		startActivity(intent);
	}
}
