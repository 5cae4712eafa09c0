package com.zendavio.inversbookingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.android.volley.Request;
import com.zendavio.inversbookingapp.activities.LoginActivity;
import com.zendavio.inversbookingapp.activities.StartActivity;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.entities.PostReservationData;
import com.zendavio.iwla.entities.ReservationOffer;
import com.zendavio.iwla.entities.ReservationRequest;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.requests.GetReservationOffers;
import com.zendavio.iwla.requests.PostReservation;
import com.zendavio.iwla.requests.PostReservationRequest;
import com.zendavio.iwla.session.Session;
import com.zendavio.iwla.session.VolleySingleton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import bookingserver.BookingServer;

/**
 * Test helper: runs the booking server stand-in on its port setting and drives the real activities
 * the way Android would (next started intent → that activity, the main looper idled while Volley's
 * threads talk to the server).
 */
public final class AppDriver {

	public static BookingServer server;

	private AppDriver() {
	}

	/** A fresh server with the seed data, on the bookingserver.port setting (8089 by default). */
	public static BookingServer startServer() throws Exception {
		stopServer();
		server = BookingServer.start(Integer.getInteger("bookingserver.port", 8089));
		return server;
	}

	/** startServer(), and the app's runtime configuration read from that server, whatever its port. */
	public static void startServerForApp() throws Exception {
		startServer();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("providerConfigUrl", server.getBaseUrl() + "RuntimeConfiguration").commit();
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Idles the main looper until the condition holds; false after 15 s. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	/** Lets queued requests be answered: idles for the given time. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/** Waits for the activity that from starts next, then builds it with that intent. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertNotNull("no activity started by " + from.getClass().getSimpleName(), started[0]);
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, started[0]).setup().get();
	}

	public static LoginActivity loginScreen(Intent intent) {
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/** Types name and password into the login screen and clicks login. */
	public static void typeLogin(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.login_editTextLogin)).setText(name);
		((EditText) login.findViewById(R.id.login_editTextPassword)).setText(password);
		login.findViewById(R.id.login_buttonLogin).performClick();
	}

	/** Logs in as the stand-in data's user and returns the start screen. */
	public static StartActivity login() {
		LoginActivity login = loginScreen(new Intent());
		typeLogin(login, "demo", "demo123");
		return next(login, StartActivity.class);
	}

	/** What the request last sent by call(..) delivered; its deliverResponse/deliverError set it. */
	public static Object answer;

	/** Puts the request on VolleySingleton's queue and waits for what it delivers into answer. */
	public static Object call(Request<?> request) {
		answer = null;
		VolleySingleton.getInstance().addRequestToQueue(request, RuntimeEnvironment.getApplication());
		assertTrue("no answer to " + request.getUrl(), waitFor(() -> answer != null));
		return answer;
	}

	/** Books the first offer at location 1 for customer 1 (request, offers, PostReservation); returns its id. */
	@SuppressWarnings("unchecked")
	public static int book(Session session, Date from, Date until) {
		ReservationRequest body = new ReservationRequest();
		body.setCustomerId(1);
		body.setLocationId(1);
		body.setFrom(from);
		body.setUntil(until);
		Object requestId = call(new PostReservationRequest(session, body, null) {
			public void deliverRequestId(int id) { answer = id; }
			public void deliverError(RestResponse r) { answer = r; }
		});
		ListResponse<ReservationOffer> offers = (ListResponse<ReservationOffer>) call(new GetReservationOffers(session, (Integer) requestId, null) {
			protected void deliverResponse(ListResponse<ReservationOffer> r) { answer = r; }
			public void deliverError(RestResponse r) { answer = r; }
		});
		PostReservationData data = new PostReservationData();
		data.setOfferId(offers.getListData().get(0).getId());
		return (Integer) call(new PostReservation(session, data, null) {
			protected void deliverResponse(int id) { answer = id; }
			public void deliverError(RestResponse r) { answer = r; }
		});
	}

	/** Calls the server's REST API as user (password user + "123"); returns the id of a Location header, else the body. */
	public static String rest(String user, String method, String path, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
			c.setRequestMethod(method);
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "123").getBytes(StandardCharsets.UTF_8)));
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			assertTrue(method + " " + path + ": " + c.getResponseCode(), c.getResponseCode() < 300);
			if (c.getHeaderField("Location") != null)
				return c.getHeaderField("Location").replaceAll(".*/", "");
			try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
				return s.hasNext() ? s.next() : "";
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Sends the reservation request (JSON) as user through the REST API, books its first offer; returns the reservation's id. */
	public static int book(String user, String request) {
		String requestId = rest(user, "POST", "ReservationRequests", request);
		String offerId = rest(user, "GET", "ReservationOffers?requestId=" + requestId, null).replaceFirst("(?s).*?\"id\":(\\d+).*", "$1");
		return Integer.parseInt(rest(user, "POST", "Reservations", "{\"offerId\":" + offerId + "}"));
	}

	/** The latest fragment of that class that fm holds, else null. */
	public static <T extends Fragment> T shown(FragmentManager fm, Class<T> cls) {
		T found = null;
		for (Fragment f : fm.getFragments() == null ? Collections.<Fragment>emptyList() : fm.getFragments()) {
			if (cls.isInstance(f) && f.isAdded() && !f.isRemoving()) {
				found = cls.cast(f);
			}
		}
		return found;
	}

	/** Waits until fm holds a fragment of that class and returns the latest. */
	public static <T extends Fragment> T dialog(FragmentManager fm, Class<T> cls) {
		Object[] found = new Object[1];
		assertTrue("no " + cls.getSimpleName(), waitFor(() -> (found[0] = shown(fm, cls)) != null));
		return cls.cast(found[0]);
	}
}
