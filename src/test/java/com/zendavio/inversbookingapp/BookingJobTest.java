/*
 * Robolectric end-to-end tests of searching and booking. Each test gets a fresh booking server
 * whose RuntimeConfiguration URL the app reads. It logs in through the real login screen and
 * drives the search fragment's map and list children, then the selection and booking screens. What
 * the server stored is checked through its REST API. The start and search fields are shared by the
 * helpers and set by openSearch, which must run before any helper that touches them. Some tests
 * change runtime_config in shared preferences, or a system property, to switch the provider's
 * behaviour.
 */
package com.zendavio.inversbookingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendavio.inversbookingapp.activities.BookActivity;
import com.zendavio.inversbookingapp.activities.InformationActivity;
import com.zendavio.inversbookingapp.activities.SelectionActivity;
import com.zendavio.inversbookingapp.activities.StartActivity;
import com.zendavio.inversbookingapp.adapter.OfferAdapter;
import com.zendavio.inversbookingapp.application.MyApplication;
import com.zendavio.inversbookingapp.custom_fields.CustomCheckFieldView;
import com.zendavio.inversbookingapp.fragments.MapElementListFragment;
import com.zendavio.inversbookingapp.fragments.MapFragment;
import com.zendavio.inversbookingapp.fragments.NewReservationFragment;
import com.zendavio.inversbookingapp.fragments.TimePickerFragment;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.CustomField;
import com.zendavio.iwla.entities.CustomFieldValue;
import com.zendavio.iwla.entities.Estimate;
import com.zendavio.iwla.entities.EstimateResult;
import com.zendavio.iwla.entities.MapElement;
import com.zendavio.iwla.entities.ProviderConfiguration;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.entities.ReservationOffer;
import com.zendavio.iwla.enums.CheckResult;
import com.zendavio.iwla.session.Session;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search, pick a place or car, book, against the booking server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobTest {

	/**
	 * Default shared preferences of the test application; runtime_config and
	 * std_booking_length_string written here are read by the app.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	/**
	 * Start screen of the current login, set by openSearch and null before it.
	 */
	private StartActivity start;
	/**
	 * The search fragment found under the tag "new" in the start screen's fragment manager.
	 */
	private NewReservationFragment search;

	@Before
	public void setUp() throws Exception {
		// A new server per test, and the app pointed at its configuration URL, so bookings from
		// one test never show up in another.
		AppDriver.startServerForApp();
		// Fixes the system's 12/24-hour setting at 24, so time entry does not depend on the device
		// default.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
	}

	@After
	public void tearDown() {
		// Stops the server so the next test can start one on the same port.
		AppDriver.stopServer();
	}

	@Test
	public void searchShowsThePlacesAndCarsOnTheMapAndInTheListNearestFirst() {
		// Lets the app receive the location fix that is simulated later in this test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		openSearch();
		// Tomorrow at midnight; the pickers then give the window tomorrow 10:00 to 14:00, with
		// from's hour picked before its date.
		DateTime day = new DateTime().plusDays(1).withTime(0, 0, 0, 0);
		pickHour(R.id.search_editTextFromTime, 10);
		pickDate(R.id.search_editTextFromDate, day);
		pickHour(R.id.search_editTextUntilTime, 14);
		show();
		String times = ((TextView) start.findViewById(R.id.new_reservation_search_textView_times)).getText().toString();
		// The summary must contain both times in the same short style that time() produces.
		assertTrue(times, times.contains(time(day.withHourOfDay(10))) && times.contains(time(day.withHourOfDay(14))));

		GoogleMap map = map();
		List<String> marked = new ArrayList<String>();
		for (Marker m : map.getMarkers())
			marked.add(((MapElement) m.getData()).getName());
		// Every one of the four map elements gets a marker, in the order the markers are returned.
		assertEquals(Arrays.asList("Central Station", "Ehrenfeld", "Bonn Central Station", "Renault Zoe"), marked);
		int clustered = 0;
		// Adds the size of each cluster on screen; a marker that is not a cluster adds 0.
		for (Marker m : map.getDisplayedMarkers())
			clustered += m.isCluster() ? m.getMarkers().size() : 0;
		assertEquals(2, clustered); // Central Station and the car beside it, at the start zoom

		// the list page, through the tabs; a location fix near Bonn sorts it nearest first
		((ViewGroup) ((ViewGroup) start.findViewById(R.id.new_reservation_indicator)).getChildAt(0)).getChildAt(1).performClick();
		assertEquals(1, ((ViewPager) start.findViewById(R.id.new_reservation_pager)).getCurrentItem());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(50.70);
		here.setLongitude(7.10);
		// Simulated GPS fix at 50.70, 7.10, near Bonn; the settle gives the list time to re-sort
		// by distance.
		shadowOf(start.getSystemService(LocationManager.class)).simulateLocation(here);
		AppDriver.settle(200);
		ListAdapter list = child(MapElementListFragment.class).getListAdapter();
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			listed.add(((MapElement) list.getItem(i)).getName());
		// Nearest first from that fix: the Bonn station and the car beside it come before the two
		// places farther away.
		assertEquals(Arrays.asList("Bonn Central Station", "Renault Zoe", "Central Station", "Ehrenfeld"), listed);
	}

	@Test
	public void aPlaceWithOneFreeCarOpensBookingAndTheBookingIsListed() throws Exception {
		openSearch();
		// the Ehrenfeld marker's info window names its car; a tap on the window asks for offers
		ViewGroup surface = (ViewGroup) child(MapFragment.class).getChildFragmentManager().findFragmentById(R.id.map_fragment_map).getView();
		View ehrenfeld = null;
		// Pairs the Ehrenfeld marker with its view on the map surface by comparing positions,
		// since each surface child carries its map Marker as its tag.
		for (Marker m : map().getMarkers())
			for (int i = 0; i < surface.getChildCount(); i++)
				if (((MapElement) m.getData()).getName().equals("Ehrenfeld")
						&& m.getPosition().equals(((com.google.android.gms.maps.model.Marker) surface.getChildAt(i).getTag()).getPosition()))
					ehrenfeld = surface.getChildAt(i);
		// If no surface view matched, ehrenfeld is null and the click throws.
		ehrenfeld.performClick();
		// The info window opened by the click is expected to be the surface's last child.
		View window = surface.getChildAt(surface.getChildCount() - 1);
		assertEquals("Ford Transit", ((TextView) window.findViewById(R.id.map_info_textViewDesc)).getText().toString());
		window.performClick();
		// One free car leads straight to the booking screen, without the selection screen.
		BookActivity book = AppDriver.next(start, BookActivity.class);
		ViewGroup fields = book.findViewById(R.id.reservation_info_additional_fields);
		// The custom fields load asynchronously; waiting for the first child keeps the test from
		// reading an empty form.
		assertTrue(AppDriver.waitFor(() -> fields.getChildCount() > 0));
		// The first Spinner among the fields is the driver choice, and it preselects the main
		// driver.
		assertEquals("Dana Demo", find(fields, Spinner.class, null).getSelectedItem().toString()); // the main driver

		// the purpose is a required custom field: left empty, its message shows and nothing is sent
		CheckBox purpose = find(fields, CheckBox.class, "Client visit");
		purpose.setChecked(false);
		book.findViewById(R.id.reservation_info_button_book).performClick();
		AppDriver.settle(300);
		// Validation messages appear as a toast, each line starting with "- ".
		assertEquals("- Choose at least one purpose", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(book).getNextStartedActivity());
		// Nothing reached the server, so validation stopped the booking before any request was
		// sent.
		assertTrue(serverReservations().isEmpty());

		purpose.setChecked(true);
		// The remark input is found through its label, whose parent holds both the label and its
		// EditText.
		find((View) find(fields, TextView.class, book.getString(R.string.remark_desc)).getParent(), EditText.class, null)
				.setText("Moving boxes");
		// a time picked for the date custom field shows in it and travels with the booking
		EditText time = fields.findViewById(R.id.custom_field_editTextTime);
		time.performClick();
		// The time input opens a platform TimePickerDialog, read back as the latest dialog shown.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(17, 45);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The expected text is 17:45 in the short time style; the date part of the DateTime is not
		// shown.
		assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new DateTime().withTime(17, 45, 0, 0).toDate()),
				time.getText().toString());
		book.findViewById(R.id.reservation_info_button_book).performClick();
		// After booking, the app returns to the start screen, which then starts the information
		// screen with the reservation as an extra.
		StartActivity back = AppDriver.next(book, StartActivity.class);
		Reservation booked = (Reservation) shadowOf(back).getNextStartedActivity().getSerializableExtra(InformationActivity.EXTRA_RESERVATION);
		List<JsonObject> listed = serverReservations();
		assertEquals(1, listed.size());
		assertEquals(booked.getId().intValue(), listed.get(0).get("id").getAsInt());
		assertEquals("Moving boxes", listed.get(0).get("externalRemark").getAsString());
		// Driver id 11 is the main driver preselected in the spinner.
		assertEquals(11, listed.get(0).getAsJsonObject("driver").get("id").getAsInt());
		// Custom field values are keyed by field id; only T17:45 is compared, so the date part of
		// the stored value does not matter.
		assertTrue(listed.get(0).getAsJsonObject("customFieldValues").getAsJsonObject("3").get("valueDateTime").getAsString()
				.contains("T17:45"));
	}

	@Test
	public void aBookingLongerThanADayNeedsACommentForTheCallCentre() {
		openSearch();
		// Only until moves to tomorrow, so the window exceeds a day and the durationMaximum check
		// asks for a call centre comment.
		pickDate(R.id.search_editTextUntilDate, new DateTime().plusDays(1));
		show();
		clickInList("Ehrenfeld");
		BookActivity book = AppDriver.next(start, BookActivity.class);
		ViewGroup fields = book.findViewById(R.id.reservation_info_additional_fields);
		assertTrue(AppDriver.waitFor(() -> fields.getChildCount() > 0));
		// The comment's label is the title followed by one "-" line per failed check, here
		// durationMaximum.
		String label = book.getString(R.string.reservation_callcentercomment_title) + "\n-"
				+ book.getString(Tools.getErrorStringRessourceIdForCheckResult(CheckResult.durationMaximum));
		EditText comment = find((View) find(fields, TextView.class, label).getParent(), EditText.class, null);

		book.findViewById(R.id.reservation_info_button_book).performClick();
		AppDriver.settle(300);
		// With the comment empty, the booking is refused with the comment error and nothing is
		// stored.
		assertEquals("- " + book.getString(R.string.reservation_callcentercomment_error), ShadowToast.getTextOfLatestToast());
		assertTrue(serverReservations().isEmpty());

		comment.setText("Moving house over two days");
		book.findViewById(R.id.reservation_info_button_book).performClick();
		AppDriver.next(book, StartActivity.class);
		// The comment reaches the server as the reservation's callcenterComment.
		assertEquals("Moving house over two days", serverReservations().get(0).get("callcenterComment").getAsString());
	}

	@Test
	public void severalOffersGoThroughTheSelectionWithTheEstimatesOfTheirCategories() {
		openSearch();
		clickInList("Central Station");
		SelectionActivity selection = AppDriver.next(start, SelectionActivity.class);
		// Estimates reach the selection screen as a serializable extra, looked up by category id.
		EstimateResult estimates = (EstimateResult) selection.getIntent().getSerializableExtra(SelectionActivity.EXTRA_COST_ESTIMATES);
		// the default window is the standard length of one hour: Compact 4.50/h, Estate 6.00/h
		assertEquals(4.5, estimates.getEstimateForCategoryId(1).getTotal(), 0.001);
		assertEquals(6.0, estimates.getEstimateForCategoryId(2).getTotal(), 0.001);
		// Category 3 has no estimate in this result, so the lookup gives null.
		assertNull(estimates.getEstimateForCategoryId(3));

		android.widget.ListView offers = selection.findViewById(android.R.id.list);
		// Each offer of category 2 is clicked; if there are several, only the first started intent
		// is checked.
		for (int i = 0; i < offers.getAdapter().getCount(); i++)
			if (((ReservationOffer) offers.getAdapter().getItem(i)).getCategory().getId() == 2)
				offers.performItemClick(null, i, 0);
		Intent toBook = shadowOf(selection).getNextStartedActivity();
		// The estimate passed on to booking is category 2's, 6.00 for the one-hour default window.
		assertEquals(6.0, ((Estimate) toBook.getSerializableExtra(BookActivity.EXTRA_ESTIMATE)).getTotal(), 0.001);
		assertEquals("Central Station", ((MapElement) toBook.getSerializableExtra(BookActivity.EXTRA_MAP_ELEMENT)).getName());

		// a row recycled from a class-booked offer without price shows the next car's remark again
		ReservationOffer car = (ReservationOffer) offers.getAdapter().getItem(0);
		// A class-booked offer with only a category and no price, built straight from JSON.
		ReservationOffer someCompact = new Gson().fromJson("{\"classBooked\":true,\"category\":{\"id\":1,\"name\":\"Compact\"}}", ReservationOffer.class);
		OfferAdapter adapter = new OfferAdapter(selection, "", Arrays.asList(someCompact, car), null, "");
		// The row made for position 0 is passed back as the convertView for position 1, so the
		// adapter has to show again the details view it hid for the first offer.
		View row = adapter.getView(1, adapter.getView(0, null, offers), offers);
		assertEquals(View.VISIBLE, row.findViewById(R.id.offer_row_text_view_details).getVisibility());
	}

	@Test
	public void withoutFreeFloatingTheSearchLoadsTheEstimatesOfItsCategories() {
		openSearch();
		// The configuration is changed through a Gson round trip: serialized, freeFloatingMode
		// replaced, then parsed back and set on the session.
		Session session = ((MyApplication) start.getApplication()).getSession();
		JsonObject config = new Gson().toJsonTree(session.getProviderConfiguration()).getAsJsonObject();
		config.addProperty("freeFloatingMode", "NoFreeFloating");
		session.setProviderConfiguration(new Gson().fromJson(config, ProviderConfiguration.class));
		// The estimates now load with the search instead of when a place is picked.
		estimatesPreloaded();
		show();
		assertTrue(AppDriver.waitFor(() -> search.getEstimateResult() != null));
		// the default window is the standard length of one hour: the Van at 8.50/h
		assertEquals(8.5, search.getEstimateResult().getEstimateForCategoryId(3).getTotal(), 0.001);
	}

	@Test
	public void noOfferAndATapWhileTheSearchReloadsOpenNothing() {
		openSearch();
		// Ehrenfeld is taken from the loaded map items; get() throws if it is absent.
		MapElement ehrenfeld = search.getAllMapItems().stream().filter(e -> e.getName().equals("Ehrenfeld")).findFirst().get();
		// An empty offer list is answered with the no-item toast.
		search.onMakeReservationSuccessful(new ArrayList<ReservationOffer>(), ehrenfeld);
		assertEquals(start.getString(R.string.error_message_no_item_found), ShadowToast.getTextOfLatestToast());
		// Show starts a reload, and the tap that follows arrives during it; this tap must open
		// nothing.
		start.findViewById(R.id.search_buttonShow).performClick();
		search.onMapElementClicked(ehrenfeld);
		assertTrue(AppDriver.waitFor(this::loaded));
		// Extra time for any late answer to start an activity before the test checks that none
		// did.
		AppDriver.settle(300);
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void aCheckFieldReopensWithTheOptionsStoredUnderItsOwnSeparator() {
		// The options are key=label pairs separated by |, while stored values use the field's own
		// separator ";".
		CustomField field = new Gson().fromJson("{\"type\":\"Check\",\"selectionOptions\":\"client=Client visit|delivery=Delivery|other=Other\",\"selectedValuesSeparator\":\";\"}", CustomField.class);
		CustomFieldValue stored = new CustomFieldValue();
		stored.setValueString("client;other");
		CustomCheckFieldView view = new CustomCheckFieldView(field, stored, RuntimeEnvironment.getApplication());
		// Building the value view sets the boxes from the stored keys; getValue must join them
		// back into the same text.
		view.getValueView();
		assertEquals("client;other", view.getValue().getValueString());
	}

	@Test
	public void distancesUnderAMileAreShownInYards() {
		// useKM false makes the app show distances in imperial units.
		prefs.edit().putString("runtime_config", "{\"general\":{\"useKM\":false}}").commit();
		Location from = new Location(LocationManager.GPS_PROVIDER), to = new Location(LocationManager.GPS_PROVIDER);
		from.setLatitude(50.94);
		// Only latitude differs, by 0.009 degrees or about 1000 m, which is under a mile (about
		// 1609 m), so yards are expected.
		to.setLatitude(50.949);
		// A yard is 0.9144 m and the count is truncated: about 1000 m gives about 1094 yd.
		assertEquals((int) (from.distanceTo(to) / 0.9144) + " yd", Tools.formatDistance(from, to, RuntimeEnvironment.getApplication()));
	}

	@Test
	public void untilBeforeFromMovesFromBackByTheStandardLengthAndAnEmptyKmCountsAsZero() {
		// The standard booking length is 3 hours.
		prefs.edit().putString("std_booking_length_string", "3").commit();
		openSearch();
		DateTime day = new DateTime().plusDays(1).withTime(0, 0, 0, 0);
		pickHour(R.id.search_editTextFromTime, 10);
		pickDate(R.id.search_editTextFromDate, day);
		// Until 08:00 lies before from 10:00, so from moves back by 3 hours to 05:00.
		pickHour(R.id.search_editTextUntilTime, 8);
		assertEquals(time(day.withHourOfDay(5)), ((TextView) start.findViewById(R.id.search_editTextFromTime)).getText().toString());
		// The km field stays empty, and the estimate must treat that as 0 km.
		assertEquals("", ((TextView) start.findViewById(R.id.search_editTextKM)).getText().toString());
		show();
		clickInList("Ehrenfeld");
		// 05:00 to 08:00 in the Van at 8.50/h and no km
		Intent toBook = shadowOf(start).getNextStartedActivity();
		// 3 h × 8.50 = 25.50.
		assertEquals(25.5, ((Estimate) toBook.getSerializableExtra(BookActivity.EXTRA_ESTIMATE)).getTotal(), 0.001);
	}

	@Test
	public void whenNoOfferPassesItsChecksTheFailedChecksAreTheMessage() {
		openSearch();
		// Starting yesterday breaks the beginMinimum check for every offer.
		pickDate(R.id.search_editTextFromDate, new DateTime().minusDays(1));
		show();
		clickInList("Ehrenfeld");
		// A long settle lets the offers request and its checks finish before the toast is read.
		AppDriver.settle(1000);
		assertEquals(start.getString(Tools.getErrorStringRessourceIdForCheckResult(CheckResult.beginMinimum)),
				ShadowToast.getTextOfLatestToast());
		// A failed check opens no screen.
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void aFreeFloatingProviderListsItsFreeCarsAndBooksOneUntilTheHandsOnTimeEnds() throws Exception {
		// The server runs free floating only; this must happen before login so the app reads that
		// configuration.
		freeFloatingServer();
		openSearch();
		assertTrue(AppDriver.waitFor(() -> child(MapElementListFragment.class).getListAdapter() != null));
		// Only one free car is listed in this mode.
		assertEquals(1, child(MapElementListFragment.class).getListAdapter().getCount());
		clickInList("Renault Zoe");
		BookActivity book = AppDriver.next(start, BookActivity.class);
		book.findViewById(R.id.reservation_info_button_book).performClick();
		AppDriver.next(book, StartActivity.class);
		JsonObject booked = serverReservations().get(0);
		// Item 106 is the free car of the seed data.
		assertEquals(106, booked.getAsJsonObject("item").get("id").getAsInt());
		// from and until are zone-less local texts, so LocalDateTime parses them as they are.
		assertEquals(15, java.time.Duration.between(java.time.LocalDateTime.parse(booked.get("from").getAsString()),
				java.time.LocalDateTime.parse(booked.get("until").getAsString())).toMinutes()); // the hands-on time
	}

	@Test
	public void afterAFailedStartTheBookButtonBooksAndReturnsToTheStartScreen() throws Exception {
		freeFloatingServer();
		openSearch();
		// Turns on enableStartDirectly in the stored runtime configuration before the booking
		// screen opens; the "general" object must exist or addProperty throws.
		JsonObject config = JsonParser.parseString(prefs.getString("runtime_config", "{}")).getAsJsonObject();
		config.getAsJsonObject("general").addProperty("enableStartDirectly", true);
		prefs.edit().putString("runtime_config", config.toString()).commit();
		clickInList("Renault Zoe");
		BookActivity book = AppDriver.next(start, BookActivity.class);
		// another booking takes the car meanwhile, so starting directly fails; then the car is free again
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		long now = System.currentTimeMillis();
		// Books the same car for the next hour through REST, so a direct start from the open
		// booking screen has to fail.
		int other = AppDriver.book("demo", "{\"customerId\":1,\"itemId\":106,\"from\":\"" + f.format(now) + "\",\"until\":\"" + f.format(now + 3600000) + "\"}");
		assertEquals(View.VISIBLE, book.findViewById(R.id.reservation_info_button_start).getVisibility());
		book.findViewById(R.id.reservation_info_button_start).performClick();
		// Any toast counts as the failed start's message.
		assertTrue(AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		// Cancels the other booking, with callcenterComment sent as a query parameter, so the car
		// is free again.
		AppDriver.rest("demo", "DELETE", "Reservations/" + other + "?callcenterComment=Free", null);
		// Booking must still work after the failed start.
		book.findViewById(R.id.reservation_info_button_book).performClick();
		AppDriver.next(book, StartActivity.class);
	}

	@Test
	public void addressSearchListsPlacesAndMovesTheMapToTheChosenOne() {
		openSearch();
		View searchView = shadowOf(start).getOptionsMenu().findItem(R.id.action_search).getActionView();
		AutoCompleteTextView text = searchView.findViewById(R.id.action_bar_search_layout_auto_complete_text_view);
		// Typing starts the address lookup, and the adapter fills in when the server answers.
		text.setText("cathedral");
		assertTrue(AppDriver.waitFor(() -> text.getAdapter().getCount() > 0));
		assertEquals("Cologne Cathedral, Domkloster, Cologne, Germany", text.getAdapter().getItem(0).toString());
		// Picking the first suggestion loads its position and moves the camera there at zoom 15.
		text.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertTrue(AppDriver.waitFor(() -> map().getCameraPosition().zoom == 15));
		CameraPosition camera = map().getCameraPosition();
		// With a tolerance of 1e-6 degrees, the target must match the loaded position.
		assertEquals(50.9413, camera.target.latitude, 1e-6);
		assertEquals(6.9583, camera.target.longitude, 1e-6);
		// a place whose position can't be loaded leaves the map where it is
		AppDriver.stopServer();
		text.getOnItemClickListener().onItemClick(null, null, 0, 0);
		AppDriver.settle(1000);
		assertEquals(camera.target, map().getCameraPosition().target);
	}

	@Test
	public void mapTypeAndTrafficChosenOnTheSearchMapAreKeptForTheNextSearch() {
		openSearch();
		Menu menu = shadowOf(start).getOptionsMenu();
		// Menu items go through onMenuItemSelected, the same path a click on the options menu
		// takes.
		start.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.map_menu_mode_satellite));
		start.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.map_menu_mode_traffic));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
		// A second login builds a new search map, which must pick up the saved map type and
		// traffic setting.
		openSearch();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
		assertTrue(map().isTrafficEnabled());
		assertTrue(shadowOf(start).getOptionsMenu().findItem(R.id.map_menu_mode_traffic).isChecked());
	}

	/** The stand-in run as a free-floating-only provider. */
	private static void freeFloatingServer() throws Exception {
		// The server reads this system property when it starts; finally clears it so later tests
		// get the default mode even if the start fails.
		System.setProperty("bookingserver.freeFloatingMode", "FreeFloatingOnly");
		try {
			AppDriver.startServerForApp();
		} finally {
			System.clearProperty("bookingserver.freeFloatingMode");
		}
	}

	/** Logs in; the start screen opens the search, whose first load is waited for. */
	private void openSearch() {
		start = AppDriver.login();
		// The start screen adds the search fragment under the tag "new".
		search = (NewReservationFragment) start.getSupportFragmentManager().findFragmentByTag("new");
		// Blocks until the first load has delivered booking data and map items.
		assertTrue(AppDriver.waitFor(this::loaded));
	}

	private boolean loaded() {
		// Loaded means booking data plus at least one map item; an empty item list counts as not
		// loaded.
		return search.getBookingData() != null && search.getAllMapItems() != null && !search.getAllMapItems().isEmpty();
	}

	private void show() {
		// Each show triggers a reload, which is waited for as in openSearch.
		start.findViewById(R.id.search_buttonShow).performClick();
		assertTrue(AppDriver.waitFor(this::loaded));
	}

	private void pickDate(int field, DateTime day) {
		start.findViewById(field).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are 0-based while Joda's are 1-based, hence the minus 1.
		dialog.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A short settle lets the app's listener update the search fields.
		AppDriver.settle(50);
	}

	private void pickHour(int field, int hour) {
		start.findViewById(field).performClick();
		// Gives the picker fragment time to be added before it is looked up.
		AppDriver.settle(50);
		// The picker fragment uses the empty tag; its hour is set to the given value and its
		// minute to 0, so all picked times are whole hours.
		TimePickerFragment picker = (TimePickerFragment) start.getSupportFragmentManager().findFragmentByTag("");
		((NumberPicker) picker.getDialog().findViewById(R.id.time_layout_numberPickerHour)).setValue(hour);
		((NumberPicker) picker.getDialog().findViewById(R.id.time_layout_numberPickerMinute)).setValue(0);
		picker.getDialog().findViewById(R.id.time_layout_button_ok).performClick();
		AppDriver.settle(50);
	}

	private static String time(DateTime t) {
		// The short time style in the default locale, as the screens format their times.
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(t.toDate());
	}

	private void clickInList(String name) {
		MapElementListFragment list = child(MapElementListFragment.class);
		// Clicks every row with that name, not just the first.
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			if (((MapElement) list.getListAdapter().getItem(i)).getName().equals(name))
				list.getListView().performItemClick(null, i, 0);
		// Waits for a started activity or a toast; peek leaves the intent in place for
		// AppDriver.next to take.
		AppDriver.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
	}

	@SuppressWarnings("unchecked")
	private <T extends Fragment> T child(Class<T> cls) {
		// Returns the first child fragment of that class in the search fragment; if none exists,
		// it fails with the class name.
		for (Fragment f : search.getChildFragmentManager().getFragments())
			if (cls.isInstance(f))
				return (T) f;
		throw new AssertionError(cls.getSimpleName());
	}

	private GoogleMap map() {
		// The extended map of the SupportMapFragment nested inside the map child fragment.
		return ((SupportMapFragment) child(MapFragment.class).getChildFragmentManager().findFragmentById(R.id.map_fragment_map))
				.getExtendedMap();
	}

	/** The first view of that class (with that text, if given) in the tree. */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> cls, String text) {
		// When a text is given, the match is cast to TextView, so cls must then be a TextView
		// type.
		if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return (T) v;
		// Depth-first search with children in order, so the first match in layout order wins.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A provider whose runtime configuration loads the estimates with the search, not when a place is picked. */
	private void estimatesPreloaded() {
		// Reads the runtime configuration the app stored; "general" must exist or addProperty
		// throws.
		JsonObject config = JsonParser.parseString(prefs.getString("runtime_config", "{}")).getAsJsonObject();
		config.getAsJsonObject("general").addProperty("loadEstimateJustInTime", false);
		prefs.edit().putString("runtime_config", config.toString()).commit();
	}

	/** The stand-in's reservations of the demo user, read over its REST API. */
	private static List<JsonObject> serverReservations() {
		String body = AppDriver.rest("demo", "GET", "Reservations", null);
		List<JsonObject> result = new ArrayList<JsonObject>();
		// The list answer wraps the reservations in its listData array.
		JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("listData").forEach(e -> result.add(e.getAsJsonObject()));
		return result;
	}
}
