/*
 * Drives the reservation flows of the app under Robolectric against a booking server that
 * AppDriver starts before each test and stops after it. Each test first creates its reservations
 * directly through the server's REST API, with start and end given as minute offsets from now. It
 * then logs in and works the reservation list, the information screen or its dialogs. Outcomes are
 * checked both on screen and by reading the reservation back from the server. The helpers build on
 * each other: information opens the list through list and clicks a row, and click presses a view
 * and then lets the main looper settle before the next step.
 */
package com.zendavio.inversbookingapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendavio.inversbookingapp.activities.DriveActivity;
import com.zendavio.inversbookingapp.activities.InformationActivity;
import com.zendavio.inversbookingapp.activities.StartActivity;
import com.zendavio.inversbookingapp.adapter.ReservationListAdapter;
import com.zendavio.inversbookingapp.application.MyApplication;
import com.zendavio.inversbookingapp.fragments.*;
import com.zendavio.iwla.entities.ProviderConfiguration;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.session.Session;

import org.joda.time.DateTime;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** My reservations, details, open, extend, change and revoke, against the booking server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReservationJobTest {

	/**
	 * Minutes in a day; book takes its offsets in minutes, so n * DAY places a booking n days
	 * ahead.
	 */
	private static final int DAY = 1440;

	@Before
	public void setUp() throws Exception {
		// Every test books through the server's REST API before logging in, so the server has to
		// be running first.
		AppDriver.startServerForApp();
	}

	@After
	public void tearDown() {
		// JUnit runs this after failing tests too, so the server started in setUp is stopped in
		// every case.
		AppDriver.stopServer();
	}

	@Test
	public void myReservationsLoadPageAfterPageAndOpenInformationOrDrive() throws Exception {
		// Creates 30 future bookings rotating over four cars, four per day; for example k = 5
		// gives item 102 from 2 * DAY = 2880 to 3000 minutes from now.
		for (int k = 0; k < 30; k++) {
			book(101 + k % 4, (k / 4 + 1) * DAY, (k / 4 + 1) * DAY + 120);
		}
		// A booking that began five minutes ago makes 31 in all; the OnlyOpen swipe marks it in
		// use on the server, so its row should lead to the driving screen rather than the
		// information screen.
		int inUse = book(105, -5, 120);
		swipe(inUse, "OnlyOpen");
		StartActivity start = AppDriver.login();
		StickyListHeadersListView view = list(start);
		ReservationListAdapter adapter = (ReservationListAdapter) view.getAdapter();
		List<Integer> counts = new ArrayList<Integer>();
		// Each poll records the adapter count when it differs from the last recorded one, then
		// selects the last row so the list fetches its next page; polling ends once all 31 are
		// loaded, and the recorded counts show the page steps.
		assertTrue("loaded " + adapter.getCount(), AppDriver.waitFor(() -> {
			if (counts.isEmpty() || counts.get(counts.size() - 1) != adapter.getCount())
				counts.add(adapter.getCount());
			view.setSelection(adapter.getCount() - 1);
			return adapter.getCount() == 31;
		}));
		assertTrue("pages of 15 after the 10 of the login: " + counts, counts.contains(25));
		int row = position(adapter, inUse);
		// The item click goes to the wrapped ListView, and the row found by id serves as both
		// position and row id.
		view.getWrappedList().performItemClick(null, row, row);
		assertOpened(start, DriveActivity.class, inUse);
		// Whatever reservation is listed first must open the information screen carrying that same
		// reservation.
		view.getWrappedList().performItemClick(null, 0, 0);
		assertOpened(start, InformationActivity.class, adapter.getItem(0).getId());
	}

	@Test
	public void detailsShowTimesCarPlaceAndMapAndRouteToAFreeFloatingCar() throws Exception {
		int id = book(101, DAY, DAY + 120);
		// A second car is booked for one hour; it is shown later in free floating mode.
		int free = book(106, DAY, DAY + 60);
		StartActivity start = AppDriver.login();
		InformationActivity info = information(start, id);
		Reservation r = info.getReservation();
		DateFormat date = DateFormat.getDateInstance(DateFormat.SHORT);
		assertEquals("VW Polo\nK-DM 101", text(info, R.id.reservation_info_textView_car_title));
		assertEquals(date.format(r.getFromUtc()) + "\n" + time(r.getFromUtc()), text(info, R.id.reservation_info_textView_start_value));
		assertEquals(date.format(r.getUntilUtc()) + "\n" + time(r.getUntilUtc()), text(info, R.id.reservation_info_textView_end_value));
		assertEquals("Central Station\nCologne", text(info, R.id.reservation_info_textView_place_title));
		assertEquals(new LatLng(50.9430, 6.9589), mapTarget(info));

		// The provider configuration is turned into a Gson JSON tree, one property is changed and
		// it is parsed back and stored, so the information screen built next reads
		// freeFloatingOnly mode.
		Session session = ((MyApplication) start.getApplication()).getSession();
		JsonObject config = new Gson().toJsonTree(session.getProviderConfiguration()).getAsJsonObject();
		config.addProperty("freeFloatingMode", "FreeFloatingOnly");
		session.setProviderConfiguration(new Gson().fromJson(config, ProviderConfiguration.class));
		info = information(start, free);
		// In this mode the screen has no start time view at all, not just an empty one.
		assertNull(info.findViewById(R.id.reservation_info_textView_start_value));
		assertEquals("Renault Zoe\nK-DM 106", text(info, R.id.reservation_info_textView_car_title));
		assertEquals(new LatLng(50.9375, 6.9603), mapTarget(info));
		// The route button must start a view intent whose destination is the same car position the
		// map is centred on.
		info.findViewById(R.id.reservation_info_button_route).performClick();
		Intent route = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		assertEquals("http://maps.google.com/maps?daddr=50.9375,6.9603", route.getDataString());
	}

	@Test
	public void openTheCarAfterTheQuestionsThenDrive() throws Exception {
		// Started five minutes ago and ending in two hours, so opening is offered.
		int id = book(101, -5, 120);
		InformationActivity info = information(AppDriver.login(), id);
		FragmentManager fm = info.getSupportFragmentManager();
		info.findViewById(R.id.reservation_info_button_open_close).performClick();
		// question 1: "no" asks whether to phone the call centre; question 2: "no" shows a confirmation text
		QuestionDialogFragment question = AppDriver.dialog(fm, QuestionDialogFragment.class);
		click(question, R.id.question_button_no);
		click(AppDriver.dialog(question.getChildFragmentManager(), QuestionCallcenterDialogFragment.class), R.id.question_callcenter_button_no);
		question = AppDriver.dialog(fm, QuestionDialogFragment.class);
		click(question, R.id.question_button_no);
		click(AppDriver.dialog(question.getChildFragmentManager(), ConfirmationTextDialogFragment.class), R.id.confirmation_text_button_ok);
		// After both question paths, the VCS dialog is shown, and its open image sends the
		// opening.
		click(AppDriver.dialog(fm, VCSDialogFragment.class), R.id.vcs_imageViewOpen);
		VCSWaitingDialogFragment waiting = AppDriver.dialog(fm, VCSWaitingDialogFragment.class);
		// Waits on the server's usage state rather than the screen, so the waiting dialog's OK is
		// pressed only after the opening has been recorded.
		assertTrue(AppDriver.waitFor(() -> "CurrentlyInUse".equals(state(id, "usageState"))));
		click(waiting, R.id.open_close_waiting_buttonOk);
		assertOpened(info, DriveActivity.class, id);
	}

	@Test
	public void openIsOfferedOnlyFromAQuarterHourBeforeTheStartUntilTheEnd() throws Exception {
		// early starts in 30 minutes and soon in 10, on either side of the quarter hour; ended
		// began five minutes ago.
		int early = book(101, 30, 90), soon = book(102, 10, 70), ended = book(103, -5, 60);
		// An open swipe followed by a close swipe leaves ended as a finished trip on the server.
		swipe(ended, "OnlyOpen");
		swipe(ended, "OnlyClose");
		StartActivity start = AppDriver.login();
		assertEquals(View.GONE, information(start, early).findViewById(R.id.reservation_info_button_open_close).getVisibility());
		assertEquals(View.VISIBLE, information(start, soon).findViewById(R.id.reservation_info_button_open_close).getVisibility());
		InformationActivity info = information(start, ended);
		assertEquals(View.GONE, info.findViewById(R.id.reservation_info_button_open_close).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.reservation_info_button_expand).getVisibility());
	}

	@Test
	public void anUnconfirmedOpeningGivesWayToTheTroubleDialog() throws Exception {
		int id = book(101, -5, 120);
		StartActivity start = AppDriver.login();
		// Reads the runtime_config JSON from the default preferences, or "{}" when it is absent,
		// and sets general.vcsTimeout to 1. The getAsJsonObject call needs a stored config that
		// has a general object. It is written back with commit so the value is stored before the
		// information screen is built.
		JsonObject config = JsonParser.parseString(PreferenceManager.getDefaultSharedPreferences(start).getString("runtime_config", "{}")).getAsJsonObject();
		config.getAsJsonObject("general").addProperty("vcsTimeout", 1);
		PreferenceManager.getDefaultSharedPreferences(start).edit().putString("runtime_config", config.toString()).commit();
		InformationActivity info = information(start, id);
		FragmentManager fm = info.getSupportFragmentManager();
		info.findViewById(R.id.reservation_info_button_open_close).performClick();
		click(AppDriver.dialog(fm, QuestionDialogFragment.class), R.id.question_button_yes);
		click(AppDriver.dialog(fm, QuestionDialogFragment.class), R.id.question_button_yes);
		click(AppDriver.dialog(fm, VCSDialogFragment.class), R.id.vcs_imageViewOpen);
		// With the short timeout, the trouble dialog replaces the waiting dialog instead of
		// appearing beside it.
		AppDriver.dialog(fm, VCSTroubleDialogFragment.class);
		assertNull(AppDriver.shown(fm, VCSWaitingDialogFragment.class));
		// the screen made anew (turned, say) shows the trouble dialog again, whose OK reports the opening
		Bundle state = new Bundle();
		// Saves the instance state and builds a new activity from the same intent and that bundle,
		// as on recreation.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(info, state);
		InformationActivity again = Robolectric.buildActivity(InformationActivity.class, info.getIntent()).setup(state).get();
		click(AppDriver.dialog(again.getSupportFragmentManager(), VCSTroubleDialogFragment.class), R.id.vcs_trouble_button_ok);
		assertOpened(again, DriveActivity.class, id);
	}

	@Test
	public void extendMarksARefusedLengthUnavailableAndShowsTheNewEnd() throws Exception {
		// Ends at DAY + 120; the next booking of the same car at DAY + 150 leaves a gap of only 30
		// minutes.
		int id = book(101, DAY, DAY + 120);
		book(101, DAY + 150, DAY + 200);
		InformationActivity info = information(AppDriver.login(), id);
		// The expected new end is the current end plus 30 minutes, which is what row 1 is asserted
		// to add.
		DateTime until = new DateTime(info.getReservation().getUntilUtc()).plusMinutes(30);
		info.findViewById(R.id.reservation_info_button_expand).performClick();
		ListView list = (ListView) AppDriver.dialog(info.getSupportFragmentManager(), ExtendDialogFragment.class).getView().findViewById(R.id.extend_listView);
		list.performItemClick(null, 2, 2); // 60 minutes run into the next reservation
		// Waits until the adapter has checked availability: row 0 enabled and row 3 disabled.
		assertTrue(AppDriver.waitFor(() -> list.getAdapter().isEnabled(0) && !list.getAdapter().isEnabled(3)));
		// Rows 0 and 1 must be enabled; row 2 is disabled and shows the not-available label; row 3
		// is disabled without the label.
		for (int i = 0; i < 4; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals("row " + i, i < 2, row.isEnabled() && list.getAdapter().isEnabled(i));
			assertEquals("row " + i, i == 2 ? View.VISIBLE : View.GONE, row.findViewById(R.id.extension_item_textView_not_available).getVisibility());
		}
		list.performItemClick(null, 1, 1);
		assertTrue(AppDriver.waitFor(() -> text(info, R.id.reservation_info_textView_end_value).endsWith(time(until.toDate()))));
		// The server stores the end as local time without a zone, in the same format local writes.
		assertEquals(local(until), state(id, "until"));
		// the reloaded screen's map shows the car once
		ViewGroup map = (ViewGroup) info.getSupportFragmentManager().findFragmentById(R.id.reservation_info_map_fragment).getView();
		// Counts only the map's child views tagged with a Marker, so other map children do not
		// count.
		int markers = 0;
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i).getTag() instanceof Marker)
				markers++;
		assertEquals(1, markers);
	}

	@Test
	public void changeRefusesNotOkChecksAndSendsOneWithWarningsWithACallCentreComment() throws Exception {
		// Starts in 30 minutes and lasts two hours.
		int id = book(101, 30, 150);
		InformationActivity info = information(AppDriver.login(), id);
		shadowOf(info).clickMenuItem(R.id.reservation_info_menu_item_change);
		ChangeReservationDialogFragment change = AppDriver.dialog(info.getSupportFragmentManager(), ChangeReservationDialogFragment.class);
		DateTime from = change.getDateTimeFrom();
		// A five-minute span must be refused with the durationminimum error toast.
		change.setDateTimeUntil(from.plusMinutes(5), true);
		click(change, R.id.change_reservation_buttonOk);
		assertTrue(AppDriver.waitFor(() -> info.getString(R.string.durationminimum).equals(toast())));
		// moving the start within the hour before it is a warning the call centre must confirm
		change.setDateTimeFrom(from.plusMinutes(15), true);
		// The end stays at two hours after the original start, so only the start moves.
		change.setDateTimeUntil(from.plusMinutes(120), true);
		click(change, R.id.change_reservation_buttonOk);
		// The comment dialog is a child of the change dialog, so it is looked up in that dialog's
		// child fragment manager.
		CallcenterCommentDialogFragment comment = AppDriver.dialog(change.getChildFragmentManager(), CallcenterCommentDialogFragment.class);
		((EditText) comment.getView().findViewById(R.id.callcenter_comment_editTextComment)).setText("Train is late");
		click(comment, R.id.callcenter_comment_button_ok);
		// Waits for the screen to reload and show the start moved by 15 minutes before checking
		// the server.
		assertTrue(AppDriver.waitFor(() -> text(info, R.id.reservation_info_textView_start_value).endsWith(time(from.plusMinutes(15).toDate()))));
		assertEquals(local(from.plusMinutes(15)), state(id, "from"));
		assertEquals("Train is late", state(id, "callcenterComment"));
	}

	@Test
	public void revokeReturnsToTheListWithoutItAndAsksForACommentCloseToTheStart() throws Exception {
		// far starts a day ahead, and near in 30 minutes, which is inside the hour that asks for a
		// comment.
		int far = book(101, DAY, DAY + 120), near = book(102, 30, 150);
		InformationActivity info = information(AppDriver.login(), far);
		revoke(info);
		// Revoking far goes straight back to the start screen without a comment prompt.
		StartActivity start = AppDriver.next(info, StartActivity.class);
		assertEquals("Cancelled", state(far, "reservationState"));
		ReservationListAdapter adapter = (ReservationListAdapter) list(start).getAdapter();
		// position returns -1 when no row of the list holds that id.
		assertEquals(-1, position(adapter, far));

		info = information(start, near);
		revoke(info);
		// The comment prompt is the latest alert dialog whose content view is an EditText.
		assertTrue(AppDriver.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming with an empty comment shows the error toast and keeps the prompt open.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(info.getString(R.string.revoke_callcenter_error_message), ShadowToast.getTextOfLatestToast());
		assertTrue(prompt.isShowing());
		((EditText) shadowOf(prompt).getView()).setText("Ill today");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.next(info, StartActivity.class);
		assertEquals("Cancelled", state(near, "reservationState"));
		assertEquals("Ill today", state(near, "callcenterComment"));
	}

	// ---- helpers ----

	/** Books item for [now+fromMin, now+untilMin) through the REST API: request, offer, reservation. */
	private static int book(int item, int fromMin, int untilMin) {
		// Truncating to the whole minute keeps the offsets exact: at 10:07:42, an offset of 30
		// gives 10:37:00.
		DateTime now = new DateTime().withSecondOfMinute(0).withMillisOfSecond(0);
		// Always books for customer 1 as user demo, and returns the id of the reservation that
		// AppDriver.book creates.
		return AppDriver.book("demo", "{\"customerId\":1,\"itemId\":" + item + ",\"from\":\""
				+ local(now.plusMinutes(fromMin)) + "\",\"until\":\"" + local(now.plusMinutes(untilMin)) + "\"}");
	}

	/** A field of the reservation as the server holds it. */
	private static String state(int id, String field) {
		// Fetches the reservation with GET and returns one field as a string; a field the JSON
		// lacks makes get return null and the call fail.
		return JsonParser.parseString(AppDriver.rest("demo", "GET", "Reservations/" + id, null)).getAsJsonObject().get(field).getAsString();
	}

	private static void swipe(int id, String action) {
		// Posts a virtual card swipe for the reservation, such as OnlyOpen or OnlyClose, to change
		// its usage on the server.
		AppDriver.rest("demo", "POST", "VirtualCardSwipes", "{\"reservationId\":" + id + ",\"action\":\"" + action + "\"}");
	}

	private static String local(DateTime t) {
		// Local time in the default zone without zone or milliseconds, the same form in which the
		// server state is compared.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(t.toDate());
	}

	private static String time(Date d) {
		// The short time format of the default locale, matching how the screens print times.
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
	}

	/** The reservation list of the start screen, opened as its drawer entry does. */
	private static StickyListHeadersListView list(StartActivity start) {
		// Opens the reservations entry the same way the drawer does, then finds the shown
		// MyReservationsFragment and its list view.
		start.allReservationsClicked();
		return (StickyListHeadersListView) AppDriver.dialog(start.getSupportFragmentManager(), MyReservationsFragment.class).getView()
				.findViewById(R.id.my_reservations_listView);
	}

	/** Clicks the reservation's row of the list and builds the information screen it starts. */
	private static InformationActivity information(StartActivity start, int id) {
		StickyListHeadersListView view = list(start);
		ReservationListAdapter adapter = (ReservationListAdapter) view.getAdapter();
		// The list loads in pages, so this waits until the reservation's row is present.
		assertTrue(AppDriver.waitFor(() -> position(adapter, id) >= 0));
		// Drains the activities started earlier, so AppDriver.next sees only the one started by
		// this click.
		while (shadowOf(start).getNextStartedActivity() != null) {
		}
		view.getWrappedList().performItemClick(null, position(adapter, id), id);
		InformationActivity info = AppDriver.next(start, InformationActivity.class);
		// Lets the information screen finish its loading before it is returned.
		AppDriver.settle(300);
		return info;
	}

	private static int position(ReservationListAdapter adapter, int id) {
		// Linear search by id over the rows loaded so far; -1 when none match.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	private static void assertOpened(Activity from, Class<?> cls, int id) {
		// getNextStartedActivity removes the intent it returns, so each call checks and consumes
		// the next started activity.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The started screen must carry the reservation as the serializable extra "reservation"
		// with the expected id.
		assertEquals(id, ((Reservation) intent.getSerializableExtra("reservation")).getId().intValue());
	}

	/** The revoke menu entry and "yes" in its confirmation. */
	private static void revoke(InformationActivity info) {
		shadowOf(info).clickMenuItem(R.id.reservation_info_menu_item_revoke);
		// Takes the shown dialog fragment as a plain DialogFragment and presses the positive
		// button of its AlertDialog.
		DialogFragment confirm = AppDriver.dialog(info.getSupportFragmentManager(), DialogFragment.class);
		((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static LatLng mapTarget(InformationActivity info) {
		// Reads the target of the map's current camera position.
		return ((SupportMapFragment) info.getSupportFragmentManager().findFragmentById(R.id.reservation_info_map_fragment))
				.getMap().getCameraPosition().target;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The latest error toast's text (Tools.showError sets it in its own layout). */
	private static String toast() {
		// Returns null when no toast has been shown or it has no custom view.
		View view = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
		return view == null ? null : ((TextView) view.findViewById(R.id.error_toast_textViewMessage)).getText().toString();
	}

	private static void click(Fragment fragment, int id) {
		// Settles after the click so the dialogs or requests it triggers have run before the test
		// goes on.
		fragment.getView().findViewById(id).performClick();
		AppDriver.settle(50);
	}
}
