/*
 * Exercises the start screen under Robolectric against a server that AppDriver starts and stops
 * around each test. Tests log in as demo, fleet or guest, sometimes after booking through the REST
 * API. They then work the customer spinner or dialog, the navigation drawer rows, back navigation,
 * and the settings, call centre, about, licences, info and social entries. Checks cover which
 * fragment is visible (looked up by tag), which intents are started, the session cache and the
 * stored preferences. Some tests change process-wide state: the PrivateCache singleton is cleared
 * in setUp, and the about test sets proxy system properties only for its own run.
 */
package com.zendavio.inversbookingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendavio.inversbookingapp.activities.CallcenterActivity;
import com.zendavio.inversbookingapp.activities.DriveActivity;
import com.zendavio.inversbookingapp.activities.InformationActivity;
import com.zendavio.inversbookingapp.activities.LoginActivity;
import com.zendavio.inversbookingapp.activities.SettingsActivity;
import com.zendavio.inversbookingapp.activities.StartActivity;
import com.zendavio.inversbookingapp.application.MyApplication;
import com.zendavio.inversbookingapp.constants.Preferences;
import com.zendavio.inversbookingapp.entities.NavigationDrawerListItem;
import com.zendavio.inversbookingapp.fragments.AboutDialogFragment;
import com.zendavio.inversbookingapp.fragments.CustomerSelectionDialogFragment;
import com.zendavio.inversbookingapp.fragments.LicensesDialogFragment;
import com.zendavio.inversbookingapp.fragments.MyReservationsFragment;
import com.zendavio.inversbookingapp.fragments.NewReservationFragment;
import com.zendavio.inversbookingapp.fragments.NoActiveCustomerFragment;
import com.zendavio.inversbookingapp.fragments.SearchParametersFragment;
import com.zendavio.inversbookingapp.fragments.WebViewFragment;
import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.session.Session;

import org.joda.time.Hours;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The start screen's jobs: customer choice, drawer rows, settings, call centre, about, licences, info links. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	@Before
	public void setUp() throws Exception {
		// The PrivateCache singleton lives for the whole process, so it is cleared first to keep
		// entries from an earlier test out of this one.
		PrivateCache.getInstance().clear();
		AppDriver.startServerForApp();
	}

	@After
	public void tearDown() {
		AppDriver.stopServer();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static Session session() {
		return ((MyApplication) RuntimeEnvironment.getApplication()).getSession();
	}

	private static StartActivity login(String name) {
		// The password is the user name followed by "123"; the StartActivity that login starts is
		// returned.
		LoginActivity login = AppDriver.loginScreen(new Intent());
		AppDriver.typeLogin(login, name, name + "123");
		return AppDriver.next(login, StartActivity.class);
	}

	/** Books the car for the customer from now + hours for two hours through the REST API; returns its id. */
	private static int book(String user, int customerId, int itemId, int hours) {
		// Locale.US keeps the digits of the date strings in the form the server reads.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		// hours * 3600000L is computed as a long; with hours = 1, from is one hour ahead and until
		// is 7200000 ms, two hours, after that.
		long from = System.currentTimeMillis() + hours * 3600000L;
		return AppDriver.book(user, "{\"customerId\":" + customerId + ",\"itemId\":" + itemId + ",\"from\":\""
				+ f.format(new Date(from)) + "\",\"until\":\"" + f.format(new Date(from + 7200000)) + "\"}");
	}

	/** Clicks the drawer row with the title (or, for title null, the row of the reservation). */
	private static void clickRow(StartActivity start, String title, int reservationId) {
		StickyListHeadersListView list = (StickyListHeadersListView) start.findViewById(R.id.start_drawer_list);
		// Scans every drawer row and matches by title, or by reservation id when the title is
		// null; header rows without a reservation never match by id. It fails the test when no row
		// matches.
		for (int p = 0; p < list.getCount(); p++) {
			NavigationDrawerListItem item = (NavigationDrawerListItem) list.getItemAtPosition(p);
			Reservation r = item.getReservation();
			if (title != null ? title.equals(item.getTitle()) : r != null && r.getId() == reservationId) {
				list.getWrappedList().performItemClick(null, p, p);
				AppDriver.settle(100);
				return;
			}
		}
		fail("no drawer row " + title + " " + reservationId);
	}

	private static void clickRow(StartActivity start, int titleId) {
		// The title is never null here, so the id 0 is never used.
		clickRow(start, start.getString(titleId), 0);
	}

	private static Fragment top(StartActivity start) {
		// Checks the tags "my", "new" and "inactive" in that order and returns the first fragment
		// that is visible, or null when none is.
		for (Fragment f : new Fragment[] { tagged(start, "my"), tagged(start, "new"), tagged(start, "inactive") })
			if (f != null && f.isVisible())
				return f;
		return null;
	}

	private static Fragment tagged(StartActivity start, String tag) {
		return start.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static Intent nextIntent(StartActivity start) {
		return shadowOf(start).getNextStartedActivity();
	}

	private static boolean hasReservation(ArrayList<Reservation> list, int id) {
		return list.stream().anyMatch(r -> r.getId() == id);
	}

	@Test
	public void spinnerStoresAChangedCustomerAndReloadsItsReservations() throws Exception {
		book("demo", 1, 102, 1);
		int other = book("demo", 2, 101, 1);
		LoginActivity login = AppDriver.loginScreen(new Intent());
		AppDriver.typeLogin(login, "demo", "demo123");
		Intent[] started = new Intent[1];
		// The array lets the lambda hand out the started intent; waiting here rather than in
		// AppDriver.next lets the cache be read before StartActivity is built.
		AppDriver.waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
		// Captured before StartActivity is built, so assertSame below shows that no reload
		// replaced the list object.
		ArrayList<Reservation> before = session().getCache().getReservations();
		StartActivity start = Robolectric.buildActivity(StartActivity.class, started[0]).setup().get();
		Spinner spinner = (Spinner) start.findViewById(R.id.start_spinnerCustomer);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// demo has two customers, so the spinner is shown instead of the button.
		assertEquals(2, spinner.getCount());
		// the spinner reports the cached customer as selected: unchanged, nothing is reloaded
		AppDriver.settle(500);
		assertSame(before, session().getCache().getReservations());
		assertEquals(1, before.size());

		// Selecting index 1 picks the second customer, id 2, whose booking must then appear in the
		// cache.
		spinner.setSelection(1);
		assertTrue(AppDriver.waitFor(() -> hasReservation(session().getCache().getReservations(), other)));
		assertEquals(2, session().getCache().getSelectedCustomer().getId());
		assertEquals(2, Preferences.getDefaultCustomerId(prefs()));
		// The action bar subtitle shows the newly chosen customer.
		assertEquals("Dana Demo", start.getActionBar().getSubtitle());
	}

	@Test
	public void dialogStoresTheChosenCustomerAndReloadsTheListShown() throws Exception {
		int fleet = book("fleet", 3, 101, 1);
		StartActivity start = login("fleet"); // 3 customers, the profile lists 2
		TextView button = (TextView) start.findViewById(R.id.start_buttonCustomer);
		assertEquals(View.GONE, start.findViewById(R.id.start_spinnerCustomer).getVisibility());
		assertEquals("Demo Logistics GmbH", button.getText().toString());
		clickRow(start, R.string.all_reservations_nav_item);
		// The fragment is kept so the test can later check that this same list is updated after
		// the customer change.
		MyReservationsFragment my = (MyReservationsFragment) tagged(start, "my");
		clickRow(start, R.string.all_reservations_nav_item); // opened again: the same list is shown

		button.performClick();
		AppDriver.settle(100);
		// The selection dialog is registered under the empty tag.
		CustomerSelectionDialogFragment dialog = (CustomerSelectionDialogFragment) tagged(start, "");
		ListView list = (ListView) dialog.getView().findViewById(R.id.customer_selection_listView);
		assertTrue(AppDriver.waitFor(() -> list.getCount() == 3));
		// Position 2 is the third customer, id 3, the one booked for above.
		list.performItemClick(null, 2, 2);
		assertTrue(AppDriver.waitFor(() -> hasReservation(session().getCache().getReservations(), fleet)));

		assertFalse(dialog.isAdded());
		assertEquals(3, session().getCache().getSelectedCustomer().getId());
		assertEquals(3, Preferences.getDefaultCustomerId(prefs()));
		assertEquals("Fleet Services AG", start.getActionBar().getSubtitle());
		assertEquals("Fleet Services AG", button.getText().toString());
		// The list kept from before the change now shows the fleet booking first.
		StickyListHeadersListView shown = (StickyListHeadersListView) my.getView().findViewById(R.id.my_reservations_listView);
		assertEquals(fleet, (int) ((Reservation) shown.getItemAtPosition(0)).getId());
	}

	@Test
	public void withoutACustomerNewReservationShowsTheNoActiveCustomerScreen() {
		StartActivity start = login("guest");
		assertTrue(top(start) instanceof NoActiveCustomerFragment);
		// Without a customer the whole customer area is hidden.
		assertEquals(View.GONE, start.findViewById(R.id.start_customer_layout).getVisibility());
		clickRow(start, R.string.all_reservations_nav_item);
		clickRow(start, R.string.new_reservation_nav_item);
		assertTrue(top(start) instanceof NoActiveCustomerFragment);
	}

	@Test
	public void drawerRowsOpenReservationsAndScreens() throws Exception {
		int upcoming = book("demo", 1, 101, 1);
		// An offset of zero hours starts now; the OnlyOpen swipe then makes this reservation in
		// use, so its row opens the driving screen.
		int inUse = book("demo", 1, 102, 0);
		AppDriver.rest("demo", "POST", "VirtualCardSwipes", "{\"reservationId\":" + inUse + ",\"action\":\"OnlyOpen\"}");
		StartActivity start = login("demo");

		clickRow(start, null, upcoming);
		assertEquals(InformationActivity.class.getName(), nextIntent(start).getComponent().getClassName());
		clickRow(start, null, inUse);
		assertEquals(DriveActivity.class.getName(), nextIntent(start).getComponent().getClassName());
		clickRow(start, R.string.all_reservations_nav_item);
		assertTrue(top(start) instanceof MyReservationsFragment);
		clickRow(start, R.string.new_reservation_nav_item);
		assertTrue(top(start) instanceof NewReservationFragment);
	}

	@Test
	public void backKeyPopsTheFragmentStackThenLeaves() {
		StartActivity start = login("demo");
		clickRow(start, R.string.all_reservations_nav_item);
		assertTrue(top(start) instanceof MyReservationsFragment);
		// The first back press pops the reservations fragment off the stack, showing the new
		// reservation fragment again.
		start.onBackPressed();
		AppDriver.settle(100);
		assertTrue(top(start) instanceof NewReservationFragment);
		assertEquals(null, tagged(start, "my"));
		assertFalse(start.isFinishing());
		// With nothing left to pop, back finishes the activity.
		start.onBackPressed();
		assertTrue(start.isFinishing());
	}

	@Test
	public void settingsChangeTheBookingLengthOfTheNextSearch() {
		StartActivity start = login("demo");
		clickRow(start, R.string.settings_nav_item);
		SettingsActivity settings = AppDriver.next(start, SettingsActivity.class);
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		CheckBoxPreference autoLogin = (CheckBoxPreference) fragment.findPreference(Preferences.SP_AUTOMATIC_LOGIN);
		ListPreference length = (ListPreference) fragment.findPreference(Preferences.SP_STD_BOOKING_LENGTH);
		// Defaults: automatic login off and a booking length of "1".
		assertFalse(autoLogin.isChecked());
		assertEquals("1", length.getValue());
		autoLogin.setChecked(true);
		length.setValue("3");
		// Changing the preference is stored at once in the default shared preferences.
		assertTrue(Preferences.getDefaultLogin(prefs()));

		// Built without an intent, the new start screen reads the stored length when it sets up
		// its search.
		StartActivity next = Robolectric.buildActivity(StartActivity.class).setup().get();
		AppDriver.settle(200);
		SearchParametersFragment search = (SearchParametersFragment) ((NewReservationFragment) tagged(next, "new"))
				.getChildFragmentManager().findFragmentById(R.id.new_reservation_search_parameters_frame);
		// The search parameters span three hours, matching the length "3".
		assertEquals(3, Hours.hoursBetween(search.getDateTimeFrom(), search.getDateTimeUntil()).getHours());
	}

	@Test
	public void callCentreDialsTheConfiguredNumber() {
		StartActivity start = login("demo");
		clickRow(start, R.string.callcenter_nav_item);
		CallcenterActivity callcenter = AppDriver.next(start, CallcenterActivity.class);
		callcenter.findViewById(R.id.callcenter_buttonCall).performClick();
		Intent dial = shadowOf(callcenter).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent uses the tel: scheme with the number from resources.
		assertEquals("tel:" + callcenter.getString(R.string.callcenter_number), dial.getDataString());
	}

	@Test
	public void aboutShowsNameAndVersionAndEndsUpToDateWithoutTheStore() throws Exception {
		// The store can't be reached: its lookup goes to a closed port on this machine.
		int closedPort;
		// Port 0 asks for any free port; the socket closes at the end of the try block, leaving
		// nothing listening there.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// HTTPS requests in this JVM go through the closed port, so the store lookup fails.
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", String.valueOf(closedPort));
		try {
			aboutEndsUpToDate();
		} finally {
			// Runs even if the test fails, so later tests do not inherit the proxy.
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	private void aboutEndsUpToDate() {
		StartActivity start = login("demo");
		clickRow(start, R.string.about_nav_item);
		AboutDialogFragment about = (AboutDialogFragment) tagged(start, "");
		View view = about.getView();
		assertEquals(start.getString(R.string.app_name) + " V1.0",
				((TextView) view.findViewById(R.id.about_textViewTitle)).getText().toString());
		assertEquals("Demo car sharing", ((TextView) view.findViewById(R.id.about_textViewCopyright)).getText().toString());
		// After the failed lookup the screen must end up showing the up-to-date text, with the
		// progress bar gone.
		assertTrue(AppDriver.waitFor(() -> view.findViewById(R.id.about_textViewAppUpToDate).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, view.findViewById(R.id.about_progressBarLoad).getVisibility());
	}

	@Test
	public void aStoreVersionIsAnUpdateWhereItsFirstDifferentPartIsHigher() {
		Versions versions = new Versions();
		// In "1.2" against "1.3", the first differing part is 2 against 3, so the store has an
		// update; in "2.0" against "1.5", 2 > 1 means none.
		assertTrue(versions.updateAvailable("1.2", "1.3"));
		assertFalse(versions.updateAvailable("2.0", "1.5"));
	}

	private static class Versions extends AboutDialogFragment {
		/**
		 * Subclasses AboutDialogFragment only to reach isUpdateAvailable.
		 */
		boolean updateAvailable(String installed, String store) {
			return isUpdateAvailable(installed, store);
		}
	}

	@Test
	public void licencesListTheLibraries() {
		StartActivity start = login("demo");
		clickRow(start, R.string.licenses_nav_item);
		LicensesDialogFragment licences = (LicensesDialogFragment) tagged(start, "");
		String text = ((TextView) licences.getView().findViewById(R.id.licenses_textView)).getText().toString();
		// Every library named in the resource array must appear in the licences text.
		for (String library : start.getResources().getStringArray(R.array.licenses_libraries))
			assertTrue(library, text.contains(library));
		assertTrue(text.contains("Apache License, Version 2.0"));
	}

	@Test
	public void infoRowsOpenTheWebPageMailAndDialer() throws Exception {
		// a mail app and a dialer are installed
		installHandler("mail", Intent.ACTION_SEND, null);
		installHandler("dialer", Intent.ACTION_DIAL, "tel");
		StartActivity start = login("demo");

		clickRow(start, "Terms of use", 0);
		// The web fragment is tagged with the address of the page it loads.
		Fragment web = tagged(start, "https://www.example.org/terms");
		assertTrue(web instanceof WebViewFragment && web.isVisible());
		assertEquals("https://www.example.org/terms",
				shadowOf((WebView) web.getView().findViewById(R.id.web_view_webView)).getLastLoadedUrl());

		clickRow(start, "Write to us", 0);
		Intent mail = nextIntent(start);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		clickRow(start, "Hotline", 0);
		assertEquals("tel:+15550100", nextIntent(start).getDataString());
	}

	private static void installHandler(String name, String action, String scheme) throws Exception {
		// The component belongs to a made-up package, so it is present only through the shadow
		// package manager.
		ComponentName c = new ComponentName("org.example." + name, "org.example." + name + ".Main");
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The dialer filter matches the tel scheme; the mail filter takes any MIME type instead.
		if (scheme != null)
			filter.addDataScheme(scheme);
		else
			filter.addDataType("*/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
	}

	@Test
	public void socialLinksAndRateButtonStartTheirIntents() {
		StartActivity start = login("demo");
		// The expected data strings are in the same order as the views array.
		String[] expected = { "market://details?id=com.zendavio.inversbookingapp", "fb://page/democarsharing",
				"twitter://user?screen_name=democarsharing", "https://plus.google.com/+DemoCarSharing" };
		int[] views = { R.id.start_rate_view, R.id.start_facebook_view, R.id.start_twitter_view, R.id.start_google_plus_view };
		for (int i = 0; i < views.length; i++) {
			View icon = start.findViewById(views[i]);
			assertEquals(View.VISIBLE, icon.getVisibility());
			icon.performClick();
			assertEquals(expected[i], nextIntent(start).getDataString());
		}
		start.findViewById(R.id.start_mail_view).performClick();
		// The mail icon starts a chooser that wraps the send intent, which carries the address and
		// subject.
		Intent chooser = nextIntent(start);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Car sharing", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
