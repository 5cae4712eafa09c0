/*
 * Lets the user pick a bookable map element, on a map page or a list page of a view pager, for a
 * time span, and turns a tap on it into reservation offers. loadData sends the booking data and
 * map element requests in parallel, and onDataLoaded refreshes both child fragments once both have
 * arrived. Cost estimates are fetched either after booking data or just in time on a location tap.
 * A tap runs through onMapElementClicked, a POST reservation request, an offers request and
 * onMakeReservationSuccessful. It ends in openOffersToOpen, which waits for both offers and
 * estimates whichever comes first. In free-floating-only mode there is no search panel, and the
 * data reloads each minute between onStart and onStop.
 */
package com.zendavio.inversbookingapp.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.activities.BookActivity;
import com.zendavio.inversbookingapp.activities.MainActivity;
import com.zendavio.inversbookingapp.activities.SelectionActivity;
import com.zendavio.inversbookingapp.adapter.PlacesAutoCompleteAdapter;
import com.zendavio.inversbookingapp.tools.PlacesQueryResult;
import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.BookingData;
import com.zendavio.iwla.entities.Category;
import com.zendavio.iwla.entities.EstimateResult;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.entities.MapElement;
import com.zendavio.iwla.entities.ReservationOffer;
import com.zendavio.iwla.entities.ReservationRequest;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.enums.CheckResult;
import com.zendavio.iwla.enums.CheckResultType;
import com.zendavio.iwla.enums.FreeFloatingMode;
import com.zendavio.iwla.enums.MapElementType;
import com.zendavio.iwla.requests.GetBookingData;
import com.zendavio.iwla.requests.GetCostEstimates;
import com.zendavio.iwla.requests.GetMapElements;
import com.zendavio.iwla.requests.GetReservationOffers;
import com.zendavio.iwla.requests.PostReservationRequest;
import com.zendavio.iwla.session.VolleySingleton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

public class NewReservationFragment extends WebserviceFragment {

	private View view;
	private StartFragmentPagerAdapter adapter;
	private MapFragment mapFragment;
	private MapElementListFragment mapElementListFragment;
	private ViewPager viewPager;
	private ArrayList<MapElement> mapElements;
	private BookingData bookingData;
	/**
	 * Set by the two parallel load callbacks; onDataLoaded acts only when both this and
	 * bookingDataLoaded are true.
	 */
	private boolean mapElementsLoaded;
	private boolean bookingDataLoaded;
	private PlacesAutoCompleteAdapter placesAutoCompleteAdapter;
	private SlidingUpPanelLayout panelLayout;
	private ProgressDialog progressDialog;
	/**
	 * Time span of the last completed booking data load, used by later reservation and
	 * just-in-time estimate requests.
	 */
	private Date lastFrom;
	private Date lastUntil;
	private EstimateResult estimateResult;
	private View dragView;
	private SearchParametersFragment searchParametersFragment;
	/**
	 * Gate for openOffersToOpen: false while an estimate request is pending, true once it has
	 * answered, failed or is not needed.
	 */
	private boolean estimatesLoaded;
	/**
	 * Offers and their map element are parked here until estimates are ready, then cleared when
	 * the next screen opens.
	 */
	private ArrayList<ReservationOffer> offersToOpen;
	private MapElement mapElementToOpen;
	BroadcastReceiver _broadcastReceiver;
	/**
	 * Kilometre value of the last loadData call, reused for just-in-time estimates.
	 */
	private int lastKm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept, so a repeated onCreateView returns the same layout and child
		// fragments without loading again.
		if (view == null) {
			// Cleared by onDataLoaded or by any error callback of the load requests.
			setLoading(true);
			if (getSession().getProviderConfiguration().getFreeFloatingMode() == FreeFloatingMode.FreeFloatingOnly) {
				view = inflater.inflate(R.layout.new_reservation_free, container, false);
			} else {
				view = inflater.inflate(R.layout.new_reservation, container, false);
			}

			// Created before the adapter because getItem returns this field for page 0.
			mapFragment = new MapFragment();

			adapter = new StartFragmentPagerAdapter(getChildFragmentManager());
			viewPager = (ViewPager) view.findViewById(R.id.new_reservation_pager);
			viewPager.setAdapter(adapter);
			// With only two pages, a limit of 2 keeps both the map and the list fragment alive
			// while swiping.
			viewPager.setOffscreenPageLimit(2);
			TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.new_reservation_indicator);
			indicator.setViewPager(viewPager);

			// Must exist before initialize, because in free-floating-only mode loadData starts
			// there and its callbacks call this fragment's onDataLoaded.
			mapElementListFragment = new MapElementListFragment();

			initialize();

			setHasOptionsMenu(true);
		}

		return view;
	}

	/**
	 * In free-floating-only mode this loads at once for now until now plus the hands-on time, with
	 * km 0. With a hands-on time of 15 minutes at 10:00, that is 10:00 to 10:15. Otherwise it only
	 * sets up the search parameter fragment and the sliding panel and loads nothing itself.
	 */
	public void initialize() {
		if (getSession().getProviderConfiguration().getFreeFloatingMode() == FreeFloatingMode.FreeFloatingOnly) {
			Date from = new Date();
			Date until = new DateTime().plusMinutes(
					getSession().getProviderConfiguration().getReservationParameter().getHandsOnTimeInMinutes())
					.toDate();
			loadData(from, until, 0);
		} else {
			searchParametersFragment = new SearchParametersFragment();
			FragmentManager fragmentManager = getChildFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.new_reservation_search_parameters_frame, searchParametersFragment)
					.disallowAddToBackStack().commit();

			panelLayout = ((SlidingUpPanelLayout) view.findViewById(R.id.new_reservation_sliding_layout));
			dragView = view.findViewById(R.id.new_reservation_search_drag_view);
			panelLayout.setDragView(dragView);
			panelLayout.setCoveredFadeColor(Color.TRANSPARENT);
			// 0.5 lets the panel stop halfway up the screen.
			panelLayout.setAnchorPoint(0.5f);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (getSession().getProviderConfiguration().getFreeFloatingMode() == FreeFloatingMode.FreeFloatingOnly) {
			// schedule refresh each minute
			_broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					String action = intent.getAction();

					if (action.compareTo(Intent.ACTION_TIME_TICK) == 0) {
						setLoading(true);
						initialize();
					}
				}
			};
			getActivity().registerReceiver(_broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The receiver is only created in free-floating-only mode, so in other modes nothing is
		// unregistered.
		if (_broadcastReceiver != null) {
			getActivity().unregisterReceiver(_broadcastReceiver);
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		final String placesApiKey = PrivateCache.getInstance().getRuntimeConfiguration(this).getGeneralConfiguration()
				.getPlacesApiKey(getActivity());
		// Without a non-empty Places API key no search menu is added, and
		// placesAutoCompleteAdapter stays null.
		if (placesApiKey != null && placesApiKey.length() > 0) {
			inflater.inflate(R.menu.start, menu);

			final MenuItem searchItem = menu.findItem(R.id.action_search);
			final View searchView = MenuItemCompat.getActionView(searchItem);
			placesAutoCompleteAdapter = new PlacesAutoCompleteAdapter(getActivity(), android.R.layout.simple_list_item_1,
					placesApiKey);
			final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) searchView
					.findViewById(R.id.action_bar_search_layout_auto_complete_text_view);
			final View closeButton = searchView.findViewById(R.id.action_bar_search_layout_close_btn);

			// Closing hides the soft keyboard and collapses the search action view.
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					autoCompleteTextView.clearFocus();
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);
					searchItem.collapseActionView();
				}
			});

			autoCompleteTextView.setAdapter(placesAutoCompleteAdapter);
			autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final PlacesQueryResult result = placesAutoCompleteAdapter.getItem(position);
					autoCompleteTextView.setText(result.getTitle());
					// The position lookup runs in the background; onPostExecute then moves the
					// camera on the main thread.
					AsyncTask<String, Void, ArrayList<LatLng>> task = new AsyncTask<String, Void, ArrayList<LatLng>>() {
						@Override
						protected ArrayList<LatLng> doInBackground(String... params) {
							return Tools.getPositionForQueryResult(result, placesApiKey, getActivity());
						}

						@Override
						protected void onPostExecute(ArrayList<LatLng> result) {
							// A failed lookup gives null; the map then stays where it is.
							if (result != null && mapFragment.isPlayServicesAvailable()) {
								// A single point centres the map at zoom 15. Several points fit
								// the camera to the bounds that include all of them. Either way
								// the pager switches to the map page.
								if (result.size() == 1) {
									mapFragment.moveCameraToLatLngZoom(result.get(0), 15);
								} else {
									LatLngBounds.Builder builder = new LatLngBounds.Builder();
									for (LatLng l : result) {
										builder.include(l);
									}
									mapFragment.moveCameraToLatLngBounds(builder.build());
								}
								viewPager.setCurrentItem(0);
							}
							// Focus is cleared whether or not the lookup found anything.
							searchView.clearFocus();
						}
					};
					task.execute();
				}
			});
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Resets all currently visible data.
	 */
	public void clear() {
		if (mapElements != null) {
			mapElements.clear();
		}
		mapFragment.clear();
		mapElementListFragment.clear();
	}

	/**
	 * Called by listener when a MapElement of class Location is tapped. Sends a POST request against IWLA to reserve
	 * it.
	 * 
	 * @param mapElement
	 *            the {@link MapElement} that the user pressed.
	 */
	public void onLocationClicked(final MapElement mapElement) {
		// Elements with zero available items are ignored: no dialog is shown and no request is
		// sent.
		if (mapElement.getNumberOfAvailableItems() != 0) {
			// Not cancelable by the user; it is dismissed when setLoading is called at the end of
			// the request chain.
			progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
			progressDialog.setCancelable(false);

			ReservationRequest body = new ReservationRequest();
			body.setCustomerId(getSession().getCache().getSelectedCustomer().getId());
			body.setLocationId(mapElement.getId());
			body.setCityId(mapElement.getCityId());
			body.setFrom(lastFrom);
			body.setUntil(lastUntil);
			// bookingData is non-null here because onMapElementClicked returns early while it is
			// null.
			body.setReservationType(bookingData.getDefaultBookingType().getId());

			// Just-in-time mode fetches estimates only for this element's categories. Categories
			// [3, 7] become "3,7". estimatesLoaded is reset so openOffersToOpen waits for this
			// answer. Every failure path still sets it true, so the offers open without estimates.
			if (PrivateCache.getInstance().getRuntimeConfiguration(this).getGeneralConfiguration().getUsePrices()
					&& PrivateCache.getInstance().getRuntimeConfiguration(this).getGeneralConfiguration()
							.getLoadEstimateJustInTime()) {
				estimatesLoaded = false;
				ArrayList<Integer> categoryIds = new ArrayList<Integer>();
				for (Integer c : mapElement.getCategories()) {
					categoryIds.add(c);
				}
				String categoriesString = TextUtils.join(",", categoryIds);
				GetCostEstimates gce = new GetCostEstimates(getSession(), getSession().getCache().getSelectedCustomer(),
						categoriesString, lastFrom, lastUntil, lastKm, false, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								showEstimatesError();
								estimatesLoaded = true;
								openOffersToOpen();
							}
						}) {

					@Override
					public void deliverError(RestResponse response) {
						showEstimatesError();
						estimatesLoaded = true;
						openOffersToOpen();
					}

					@Override
					protected void deliverResponse(EstimateResult estimate) {
						estimateResult = estimate;
						estimatesLoaded = true;
						openOffersToOpen();
					}
				};
				VolleySingleton.getInstance().addRequestToQueue(gce, this);

			}

			// Sent right away, in parallel with the estimate request; the two meet in
			// openOffersToOpen.
			startReservationRequestRequest(body, mapElement);
		}
	}

	private void showEstimatesError() {
		Toast.makeText(getActivity(), getActivity().getString(R.string.estimates_loading_error_booking_enabled),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Two-step flow: the POST returns a request id, and the offers are then fetched with that id.
	 */
	private void startReservationRequestRequest(ReservationRequest body, final MapElement mapElement) {
		PostReservationRequest postReservationRequest = new PostReservationRequest(getSession(), body, new Response.ErrorListener() {

			// A transport error only ends loading, which also dismisses the progress dialog.
			@Override
			public void onErrorResponse(VolleyError error) {
				setLoading(false);
			}
		}) {

			@Override
			public void deliverRequestId(int requestId) {
				startGetReservationOffersRequest(requestId, mapElement);
			}

			@Override
			public void deliverError(RestResponse response) {
				onError(response);
				setLoading(false);
			}
		};

		VolleySingleton.getInstance().addRequestToQueue(postReservationRequest, this);
	}

	public void startGetReservationOffersRequest(int requestId, final MapElement mapElement) {
		GetReservationOffers getReservationOffers = new GetReservationOffers(getSession(), requestId, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				setLoading(false);
			}
		}) {

			@Override
			protected void deliverResponse(ListResponse<ReservationOffer> response) {
				onMakeReservationSuccessful(response.getListData(), mapElement);
			}

			@Override
			public void deliverError(RestResponse response) {
				onError(response);
				setLoading(false);
			}
		};
		VolleySingleton.getInstance().addRequestToQueue(getReservationOffers, this);
	}

	/**
	 * Called by listener when a {@link MapElement} is tapped. Reserves either a MapElement of class Location or Item.
	 * 
	 * @param mapElement
	 *            the {@link MapElement} that the user pressed.
	 */
	public void onMapElementClicked(MapElement mapElement) {
		// While the search reloads there is no booking data, whose booking type a request needs.
		if (bookingData == null)
			return;
		// Any type other than Item is treated as a location.
		if (mapElement.getType() == MapElementType.Item) {
			onItemClicked(mapElement);
		} else {
			onLocationClicked(mapElement);
		}
	}

	/**
	 * Called by listener when a {@link MapElement} of class Item is tapped. Sends a POST request against IWLA to
	 * reserve it.
	 * 
	 * @param mapElement
	 *            the {@link MapElement} that the user pressed.
	 */
	public void onItemClicked(final MapElement mapElement) {
		progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
		progressDialog.setCancelable(false);

		ReservationRequest body = new ReservationRequest();
		body.setCustomerId(getSession().getCache().getSelectedCustomer().getId());
		body.setItemId(mapElement.getId());
		body.setCityId(mapElement.getCityId());

		// In free-floating-only mode no time span is sent for an item.
		if (!getSession().getProviderConfiguration().getFreeFloatingMode().equals(FreeFloatingMode.FreeFloatingOnly)) {
			body.setFrom(lastFrom);
			body.setUntil(lastUntil);
		}
		body.setReservationType(bookingData.getDefaultBookingType().getId());

		startReservationRequestRequest(body, mapElement);
	}

	/**
	 * Called by listener when the reservation offers were received. Opens the offers unless all of them failed their
	 * checks, in which case the failed checks are shown.
	 * 
	 * @param offers
	 *            the {@link ReservationOffer}s returned by the IWLA backend.
	 * @param selectedMapElement
	 *            the {@link MapElement} that was selected by the user
	 */
	public void onMakeReservationSuccessful(ArrayList<ReservationOffer> offers, MapElement selectedMapElement) {
		// Offers are opened if at least one offer's summary check is not NotOk. Otherwise the
		// failed checks of the first offer are shown as errors, or that no vehicle was found.
		boolean allNotOk = true;
		// The loop stops at the first offer whose summary check is not NotOk. An empty list leaves
		// allNotOk true.
		for (ReservationOffer ro : offers) {
			CheckResultType crt = ro.getCheckResult().get(CheckResult.summary);
			if (!crt.equals(CheckResultType.NotOk)) {
				allNotOk = false;
				break;
			}
		}

		if (!allNotOk) {
			offersToOpen = offers;
			mapElementToOpen = selectedMapElement;
			openOffersToOpen();
		} else {
			setLoading(false);
			// Without any offer, no vehicle was found.
			String error = offers.isEmpty() ? getString(R.string.error_message_no_item_found) : "";
			boolean separatorNeeded = false;
			// Only the first offer's failed checks are listed. The summary entry is removed
			// because it is the overall result, not a single check. Two failed checks give two
			// messages joined by a newline.
			ArrayList<CheckResult> checkResults = offers.isEmpty() ? new ArrayList<CheckResult>() : offers.get(0).getCheckResultsForCheckResultType(CheckResultType.NotOk);
			checkResults.remove(CheckResult.summary);
			for (CheckResult cr : checkResults) {
				if (separatorNeeded) {
					error += "\n";
				}
				error += getString(Tools.getErrorStringRessourceIdForCheckResult(cr));
				separatorNeeded = true;
			}
			Tools.showError(getActivity(), error, true);
		}
	}

	/**
	 * Called both when offers arrive and when estimates finish, and it acts only once both are
	 * present. One offer opens BookActivity with the estimate for that offer's category. Several
	 * offers open SelectionActivity with the whole estimate result.
	 */
	private void openOffersToOpen() {
		if (estimatesLoaded && offersToOpen != null) {
			if (offersToOpen.size() == 1) {
				Intent intent = new Intent(getActivity(), BookActivity.class);
				ReservationOffer offer = offersToOpen.get(0);
				intent.putExtra("offer", offer);
				// estimateResult is null when estimates are disabled, failed or were reset by
				// loadData.
				if (estimateResult != null) {
					intent.putExtra("estimate", estimateResult.getEstimateForCategoryId(offer.getCategory().getId()));
				}
				intent.putExtra("map_element", mapElementToOpen);
				startActivity(intent);
				((MainActivity) getActivity()).useNextTransition();
			} else {
				Intent intent = new Intent(getActivity(), SelectionActivity.class);
				intent.putExtra("offers", offersToOpen);
				intent.putExtra("map_element", mapElementToOpen);
				intent.putExtra("cost_estimates", estimateResult);
				startActivity(intent);
				((MainActivity) getActivity()).useNextTransition();
			}
			// Clearing these stops a later estimate callback from opening the same offers a second
			// time.
			offersToOpen = null;
			mapElementToOpen = null;
			setLoading(false);

		}
	}

	/**
	 * Any call, with true or false, also cancels the reservation progress dialog if one has been
	 * shown.
	 */
	@Override
	public void setLoading(boolean loading) {
		super.setLoading(loading);
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	public ArrayList<MapElement> getAllMapItems() {
		return mapElements;
	}

	public void changeToMapOnMarker(MapElement mapElement) {
		// Without Play Services nothing happens, and the pager stays on its current page.
		if (mapFragment.isPlayServicesAvailable()) {
			mapFragment.moveCameraToMapElement(mapElement);
			viewPager.setCurrentItem(0);
		}
	}

	/**
	 * Returns a SlidingUpPanelLayout which is positioned at the bottom of the Screen.
	 */
	public SlidingUpPanelLayout getPanelLayout() {
		return panelLayout;
	}

	public class StartFragmentPagerAdapter extends FragmentPagerAdapter {
		public StartFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Only positions 0 (map) and 1 (list) exist, matching getCount.
			return position == 0 ? mapFragment : position == 1 ? mapElementListFragment : null;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public String getPageTitle(int position) {
			// Every position other than 0 is titled as the list.
			return position == 0 ? getString(R.string.map) : getString(R.string.list);
		}

	}

	public void onLocationChanged(Location location) {
		// The adapter exists only if the search menu was created with an API key.
		if (placesAutoCompleteAdapter != null) {
			placesAutoCompleteAdapter.setLocation(location);
		}
		mapElementListFragment.onLocationChanged(location);
	}

	public BookingData getBookingData() {
		return bookingData;
	}

	public EstimateResult getEstimateResult() {
		return estimateResult;
	}

	/**
	 * Resets all flags and clears bookingData and estimateResult, so taps are ignored until the
	 * new booking data arrives. Then the booking data and map element requests are sent in
	 * parallel. lastFrom and lastUntil change only when booking data arrives, so a reservation
	 * started before then still uses the previous span.
	 */
	public void loadData(final Date from, final Date until, final int km) {
		bookingDataLoaded = false;
		mapElementsLoaded = false;
		estimatesLoaded = false;
		lastKm = km;
		bookingData = null;
		estimateResult = null;
		GetBookingData gbd = new GetBookingData(getSession(), getSession().getCache().getSelectedCustomer().getId(), from,
				until, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						setLoading(false);
					}
				}) {

			@Override
			protected void deliverResponse(BookingData response) {
				onGetBookingDataCompleted(response, from, until, km);
			}

			@Override
			public void deliverError(RestResponse response) {
				onError(response);
				setLoading(false);
			}
		};
		VolleySingleton.getInstance().addRequestToQueue(gbd, getActivity());
		// The old list is emptied so earlier elements are not shown; onMapElementsReady then
		// replaces it with the response list object.
		if (mapElements == null) {
			mapElements = new ArrayList<MapElement>();
		} else {
			mapElements.clear();
		}
		GetMapElements gme = new GetMapElements(getSession(), getSession().getCache().getSelectedCustomer().getId(), from,
				until, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						setLoading(false);
					}
				}) {

			@Override
			protected void deliverResponse(ListResponse<MapElement> response) {
				onMapElementsReady(response.getListData());
			}

			@Override
			public void deliverError(RestResponse response) {
				onError(response);
				setLoading(false);
			}
		};
		VolleySingleton.getInstance().addRequestToQueue(gme, this);
	}

	private void onMapElementsReady(ArrayList<MapElement> listData) {
		this.mapElements = listData;
		mapElementsLoaded = true;
		onDataLoaded();
	}

	/**
	 * Estimates are loaded up front only in NoFreeFloating mode with prices enabled and
	 * just-in-time loading off. In every other case estimatesLoaded becomes true at once, so
	 * openOffersToOpen is not blocked. In just-in-time mode onLocationClicked resets it later.
	 */
	private void onGetBookingDataCompleted(BookingData data, final Date from, final Date until, int km) {
		this.lastFrom = from;
		this.lastUntil = until;
		bookingDataLoaded = true;
		bookingData = data;
		// The display does not wait for estimates; booking data and map elements are enough.
		onDataLoaded();
		if (getSession().getProviderConfiguration().getFreeFloatingMode().equals(FreeFloatingMode.NoFreeFloating)
				&& PrivateCache.getInstance().getRuntimeConfiguration(this).getGeneralConfiguration().getUsePrices()
				&& !PrivateCache.getInstance().getRuntimeConfiguration(this).getGeneralConfiguration().getLoadEstimateJustInTime()) {
			ArrayList<Integer> categoryIds = new ArrayList<Integer>();
			for (Category c : data.getCategories()) {
				categoryIds.add(c.getId());
			}
			String categoriesString = TextUtils.join(",", categoryIds);
			GetCostEstimates gce = new GetCostEstimates(getSession(), getSession().getCache().getSelectedCustomer(),
					categoriesString, from, until, km, false, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							showEstimatesError();
							estimatesLoaded = true;
							openOffersToOpen();
						}
					}) {

				@Override
				protected void deliverResponse(EstimateResult estimate) {
					estimateResult = estimate;
					estimatesLoaded = true;
					openOffersToOpen();
				}

				@Override
				public void deliverError(RestResponse response) {
					// Unlike a transport error, a service error is also reported through onError.
					showEstimatesError();
					estimatesLoaded = true;
					onError(response);
					openOffersToOpen();
				}
			};
			VolleySingleton.getInstance().addRequestToQueue(gce, getActivity());
		} else {
			estimatesLoaded = true;
		}
	}

	private void onDataLoaded() {
		// Whichever of the two load callbacks finishes second triggers the refresh.
		if (bookingDataLoaded && mapElementsLoaded) {
			setLoading(false);
			if (getSession().getProviderConfiguration().getFreeFloatingMode() == FreeFloatingMode.FreeFloatingOnly) {
				mapFragment.onDataLoaded();
				mapElementListFragment.onDataLoaded();
			} else {
				mapFragment.onDataLoaded();
				mapElementListFragment.onDataLoaded();
				// Only outside free-floating-only mode do the panel and search fragment exist. The
				// panel is collapsed and the chosen span is shown on its drag view.
				panelLayout.collapsePanel();

				// show the selected time span
				TextView tv = (TextView) dragView.findViewById(R.id.new_reservation_search_textView_times);
				// The span shown is read from the search parameter fragment, not from lastFrom and
				// lastUntil.
				tv.setText(Tools.createTimeSpanString(searchParametersFragment.getDateTimeFrom().toCalendar(
						Locale.getDefault()), searchParametersFragment.getDateTimeUntil().toCalendar(Locale.getDefault()),
						true, true, getActivity()));
				tv.setVisibility(View.VISIBLE);
			}
		}
	}

}
