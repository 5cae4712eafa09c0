/*
 * Drives the trip screen end to end under Robolectric, against a server that AppDriver starts
 * before each test and stops after it. Each test books a reservation that is already in use, logs
 * in, and clicks that reservation in the start screen's drawer to reach DriveActivity. It then
 * checks the map, the timers, the options menu or the dialogs. The static helpers read state back
 * out of the screen: the map from its fragment, the geo-fence and layer polygons, the station
 * markers, and an options menu built the way the window would build it.
 */
package com.zendavio.inversbookingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.Polygon;
import com.androidmapsextensions.SupportMapFragment;
import com.google.gson.Gson;
import com.zendavio.inversbookingapp.activities.DriveActivity;
import com.zendavio.inversbookingapp.activities.InformationActivity;
import com.zendavio.inversbookingapp.activities.StartActivity;
import com.zendavio.inversbookingapp.entities.NavigationDrawerListItem;
import com.zendavio.inversbookingapp.fragments.ExtendDialogFragment;
import com.zendavio.inversbookingapp.fragments.QuestionDialogFragment;
import com.zendavio.inversbookingapp.fragments.VCSDialogFragment;
import com.zendavio.inversbookingapp.fragments.VCSWaitingDialogFragment;
import com.zendavio.inversbookingapp.geojson.Layer;
import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.iwla.entities.Location;
import com.zendavio.iwla.entities.ProviderConfiguration;
import com.zendavio.iwla.geojson.Feature;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class DriveJobTest {

	@Before
	public void setUp() throws Exception {
		// Cleared before each test, so question definitions and other entries cached by an earlier
		// test are not found here.
		PrivateCache.getInstance().clear();
		// the device clock shows the wall time that the server runs on
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		AppDriver.startServerForApp();
	}

	@After
	public void tearDown() {
		AppDriver.stopServer();
	}

	/** Books what the request names for customer 1 from now for 150 minutes and opens the car: a reservation in use. */
	private static int reservationInUse(String what) {
		// The pattern has no time zone, so from and until are both local wall-clock times in the
		// JVM's default zone.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		long now = System.currentTimeMillis();
		// The body is built by concatenation, so what must be a single JSON member such as
		// "locationId":1 or "itemId":106. Until is now plus 9000000 ms, that is 150 minutes.
		int id = AppDriver.book("demo", "{\"customerId\":1," + what + ",\"from\":\"" + f.format(new Date(now))
				+ "\",\"until\":\"" + f.format(new Date(now + 9000000)) + "\"}");
		// A virtual card swipe with the action OnlyOpen on the new id is what puts the booked
		// reservation in use.
		AppDriver.rest("demo", "POST", "VirtualCardSwipes", "{\"reservationId\":" + id + ",\"action\":\"OnlyOpen\"}");
		return id;
	}

	/** Clicks the reservation in the start screen's drawer. */
	private static DriveActivity openTrip(StartActivity start) {
		// Every drawer row that carries a reservation is clicked at its position p. Each test here
		// books one reservation, so that is a single click.
		StickyListHeadersListView list = (StickyListHeadersListView) start.findViewById(R.id.start_drawer_list);
		for (int p = 0; p < list.getCount(); p++)
			if (((NavigationDrawerListItem) list.getItemAtPosition(p)).getReservation() != null)
				list.getWrappedList().performItemClick(null, p, p);
		return AppDriver.next(start, DriveActivity.class);
	}

	private static GoogleMap map(DriveActivity drive) {
		// The extended map of the fragment in the trip layout; the helpers below count its markers
		// and polygons.
		return ((SupportMapFragment) drive.getSupportFragmentManager().findFragmentById(R.id.drive_map_fragment)).getExtendedMap();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void tripScreenShowsReturnPlaceTimeGeoFenceAndRoute() {
		reservationInUse("\"locationId\":1");
		DriveActivity drive = openTrip(AppDriver.login());
		GoogleMap map = map(drive);
		assertEquals("Central Station\nCologne", text(drive.getWindow().getDecorView(), R.id.drive_textView_place_title));
		assertTrue(map.getMarkers().get(0).getData() instanceof Location);
		TextView end = (TextView) drive.findViewById(R.id.drive_textView_end_value);
		// 150 minutes remain, which shows in whole hours as 2. After the clock moves 60 minutes,
		// 90 remain and show as 1.
		assertEquals("In 2 hours", end.getText().toString());
		// Advances the main looper's clock, so refreshes that the screen posted with a delay get
		// to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
		assertEquals("In 1 hour", end.getText().toString());
		// The fence arrives asynchronously, so it is polled for before the server is stopped.
		assertTrue(AppDriver.waitFor(() -> fence(map) != null));
		// the fence is cached: a new trip screen draws it without the server
		AppDriver.stopServer();
		// A fresh trip screen from the same intent, built while no server is running.
		DriveActivity again = Robolectric.buildActivity(DriveActivity.class, drive.getIntent()).setup().get();
		assertNotNull(fence(map(again)));
		again.findViewById(R.id.drive_button_navigate_to_location).performClick();
		// The navigate button starts an intent whose destination is the return place's
		// coordinates.
		assertEquals("http://maps.google.com/maps?daddr=50.943,6.9589", shadowOf(again).getNextStartedActivity().getDataString());
	}

	/** The geo-fence: the polygon whose data is the location id. */
	private static Polygon fence(GoogleMap map) {
		// Integer.valueOf(1).equals is false for null or non-Integer data, so layer polygons and
		// untagged ones are skipped.
		for (Polygon p : map.getPolygons())
			if (Integer.valueOf(1).equals(p.getData()))
				return p;
		return null;
	}

	/** The options menu as the window builds and prepares it; its clicks go to the activity. */
	private static Menu menu(DriveActivity drive) {
		// MenuBuilder stands in for the window's options menu; its callback forwards item clicks
		// to onMenuItemSelected, as the options panel would.
		MenuBuilder menu = new MenuBuilder(drive);
		menu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
				return drive.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}

			@Override
			public void onMenuModeChange(MenuBuilder m) {
			}
		});
		// Create, then prepare, in the order a window calls them, so any item state the activity
		// sets while preparing is present in the returned menu.
		drive.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		drive.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static long stations(GoogleMap map) {
		// Station markers are the ones in cluster group 2.
		return map.getMarkers().stream().filter(m -> m.getClusterGroup() == 2).count();
	}

	private static long layerPolygons(GoogleMap map, int layer) {
		// Counts polygons tagged with a Layer of the given id; the instanceof check keeps the
		// geo-fence, whose data is an Integer, out of the count.
		return map.getPolygons().stream().filter(p -> p.getData() instanceof Layer && ((Layer) p.getData()).getId() == layer).count();
	}

	@Test
	public void layersAreDrawnAndRemovedAndMapModeAndTrafficAreKept() {
		reservationInUse("\"locationId\":1");
		DriveActivity drive = openTrip(AppDriver.login());
		GoogleMap map = map(drive);
		// zones is active by default: downloaded and drawn on start
		assertTrue(AppDriver.waitFor(() -> layerPolygons(map, 1) == 2 && fence(map) != null));
		// the map keeps its layers while the screen is paused: resuming draws none again
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(drive);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(drive);
		// Still 2 after pause and resume, so resuming did not draw the zones a second time.
		assertEquals(2, layerPolygons(map, 1));
		Menu menu = menu(drive);
		SubMenu layers = menu.findItem(R.id.map_menu_layers).getSubMenu();
		// Two layer items: Zones first and checked, then Stations.
		assertEquals(2, layers.size());
		assertEquals("Zones", layers.getItem(0).getTitle().toString());
		assertTrue(layers.getItem(0).isChecked());
		assertEquals("Stations", layers.getItem(1).getTitle().toString());

		// Item id 2 is the Stations layer. This first click checks it and starts its download,
		// which yields 3 station markers.
		menu.performIdentifierAction(2, 0);
		assertTrue(AppDriver.waitFor(() -> stations(map) == 3));
		// A station's info window shows the description from its downloaded feature; the text is
		// looked up through the map fragment's view.
		Marker ehrenfeld = map.getMarkers().stream().filter(m -> m.getData() instanceof Feature
				&& "Ehrenfeld".equals(((Feature) m.getData()).getProperties().getTitle())).findFirst().get();
		ehrenfeld.showInfoWindow();
		View mapView = drive.getSupportFragmentManager().findFragmentById(R.id.drive_map_fragment).getView();
		assertEquals("Courtyard behind the market hall", ((TextView) mapView.findViewById(R.id.map_poi_textViewDesc)).getText().toString());

		// Clicking 2 and then 1 unchecks Stations and Zones, so their markers and polygons are
		// removed and only the fence is left.
		menu.performIdentifierAction(2, 0);
		menu.performIdentifierAction(1, 0);
		assertEquals(0, stations(map));
		assertEquals(0, layerPolygons(map, 1));
		assertEquals(1, map.getPolygons().size()); // the geo-fence stays

		// Satellite mode and traffic are switched on from the menu and checked again on a new trip
		// screen, so both outlive the activity.
		menu.performIdentifierAction(R.id.drive_menu_mode_satellite, 0);
		menu.performIdentifierAction(R.id.drive_menu_mode_traffic, 0);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		DriveActivity again = Robolectric.buildActivity(DriveActivity.class, drive.getIntent()).setup().get();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(again).getMapType());
		assertTrue(map(again).isTrafficEnabled());
		assertTrue(menu(again).findItem(R.id.drive_menu_mode_satellite).isChecked());
	}

	/** Waits until the layer downloads (AsyncTasks, one after the other) are done and delivered. */
	private static void downloadsDone() {
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so this marker runs only
		// after every download queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		assertTrue(AppDriver.waitFor(done::get));
	}

	@Test
	public void aLayerThatFailsToDownloadStaysCheckedEmptyAndLoadsWhenCheckedAgain() throws Exception {
		reservationInUse("\"locationId\":1");
		DriveActivity drive = openTrip(AppDriver.login());
		// Lets the start-up zone download finish before the server goes away.
		downloadsDone();
		AppDriver.stopServer();
		Menu menu = menu(drive);
		// Checks Stations while no server is running, so its download fails.
		menu.performIdentifierAction(2, 0);
		downloadsDone();
		// The failed layer stays checked and draws nothing.
		assertTrue(menu.findItem(2).isChecked());
		assertEquals(0, stations(map(drive)));
		AppDriver.startServer();
		// Stations is still checked, so this click unchecks it. The next click checks it and
		// starts a download, and the third unchecks it while that download runs.
		menu.performIdentifierAction(2, 0);
		menu.performIdentifierAction(2, 0);
		menu.performIdentifierAction(2, 0); // turned off before its download ends: not drawn
		downloadsDone();
		assertEquals(0, stations(map(drive)));
		// Checked once more with the server up: the download completes and the 3 stations are
		// drawn.
		menu.performIdentifierAction(2, 0);
		downloadsDone();
		assertEquals(3, stations(map(drive)));
	}

	@Test
	public void freeFloatingTripShowsItsStartAndNoReturnPlace() {
		// A trip on item 106 rather than on a location, so it has no return place.
		reservationInUse("\"itemId\":106");
		StartActivity start = AppDriver.login();
		// The provider configuration is set to free-floating only before the trip screen opens.
		start.getSession().setProviderConfiguration(
				new Gson().fromJson("{\"freeFloatingMode\":\"FreeFloatingOnly\"}", ProviderConfiguration.class));
		DriveActivity drive = openTrip(start);
		// Neither the expand button nor the navigate button is found, and the map has no
		// return-place marker.
		assertNull(drive.findViewById(R.id.drive_button_expand));
		assertNull(drive.findViewById(R.id.drive_button_navigate_to_location));
		assertTrue(map(drive).getMarkers().isEmpty());
		// 630 seconds after the start is 10.5 minutes, which is shown rounded down as 10 minutes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(630));
		assertEquals("10 minutes ago", text(drive.getWindow().getDecorView(), R.id.drive_textView_start_value));
	}

	/** Clicks end; the end-of-trip question comes first (not those before the PIN); rating stars picks the answer. */
	private static QuestionDialogFragment endTrip(DriveActivity drive, int id) {
		// The end button is clicked only once this reservation's question definitions are in
		// PrivateCache.
		assertTrue(AppDriver.waitFor(() -> PrivateCache.getInstance().containsQuestionDefinitions(id)));
		drive.findViewById(R.id.drive_button_end_trip).performClick();
		QuestionDialogFragment question = AppDriver.dialog(drive.getSupportFragmentManager(), QuestionDialogFragment.class);
		assertEquals("How satisfied were you with the car (1 = very good, 5 = poor)?", text(question.getView(), R.id.question_textView_title));
		return question;
	}

	@Test
	public void closingAfterTheEndQuestionEndsTheTripAndOpensTheInformation() {
		int id = reservationInUse("\"locationId\":1");
		DriveActivity drive = openTrip(AppDriver.login());
		View question = endTrip(drive, id).getView();
		((RatingBar) question.findViewById(R.id.question_ratingBar_digit)).setRating(5); // 1, very good: nothing more is asked
		question.findViewById(R.id.question_button_ok).performClick();
		// Closing the virtual card swipe dialog brings up the waiting dialog, which is kept so its
		// OK can be pressed later.
		AppDriver.dialog(drive.getSupportFragmentManager(), VCSDialogFragment.class).getView().findViewById(R.id.vcs_imageViewClose).performClick();
		VCSWaitingDialogFragment waiting = AppDriver.dialog(drive.getSupportFragmentManager(), VCSWaitingDialogFragment.class);
		// The server is polled until it reports the reservation as Finished, and only then is OK
		// pressed.
		assertTrue(AppDriver.waitFor(() -> AppDriver.rest("demo", "GET", "Reservations/" + id, null).contains("\"reservationState\":\"Finished\"")));
		waiting.getView().findViewById(R.id.open_close_waiting_buttonOk).performClick();
		InformationActivity info = AppDriver.next(drive, InformationActivity.class);
		// Information is started with reload set, and the trip screen finishes.
		assertTrue(info.getIntent().getBooleanExtra("reload", false));
		assertTrue(drive.isFinishing());
	}

	@Test
	public void extendingFromTheTripScreenMovesTheEnd() {
		reservationInUse("\"locationId\":1");
		DriveActivity drive = openTrip(AppDriver.login());
		TextView end = (TextView) drive.findViewById(R.id.drive_textView_end_value);
		drive.findViewById(R.id.drive_button_expand).performClick();
		// The trip ends 150 minutes after booking. Adding 120 gives 270 minutes, or 4.5 hours,
		// which the wait below expects to see shown as 4.
		ListView values = (ListView) AppDriver.dialog(drive.getSupportFragmentManager(), ExtendDialogFragment.class).getView().findViewById(R.id.extend_listView);
		shadowOf(values).performItemClick(3); // 120 minutes
		// the end shown is the one the server now has (the trip screen reloads the reservation)
		assertTrue(AppDriver.waitFor(() -> "In 4 hours".equals(end.getText().toString())));
	}
}
