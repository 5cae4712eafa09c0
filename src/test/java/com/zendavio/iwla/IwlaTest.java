/*
 * Checks the REST client's request classes against a local HTTP server that AppDriver starts
 * before each test and stops after it, and checks URL building in Tools.createURL and the Gson
 * date handling of the requests. Each test gets a new Session pointed at that server and logged in
 * as demo. Anonymous request subclasses put both a success and an error into AppDriver.answer,
 * which is the value the tests read back from call. Probe calls parseNetworkResponse and
 * deliverError directly, so those tests need no network.
 */
package com.zendavio.iwla;

import static com.zendavio.inversbookingapp.AppDriver.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zendavio.inversbookingapp.AppDriver;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.entities.Profile;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.requests.GetProfile;
import com.zendavio.iwla.requests.GetReservation;
import com.zendavio.iwla.requests.GetReservations;
import com.zendavio.iwla.requests.GsonRequest;
import com.zendavio.iwla.session.Login;
import com.zendavio.iwla.session.Session;
import com.zendavio.iwla.tools.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

/** The REST client library's calls through its GsonRequest subclasses against the booking server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IwlaTest {

	/**
	 * Shared by the helpers and the tests; setUp replaces it before every test.
	 */
	private Session session;

	@Before
	public void setUp() throws Exception {
		session = new Session();
		// The base URL comes from the server started here, and tearDown's stopServer pairs with
		// this start.
		session.initialize(AppDriver.startServer().getBaseUrl());
		session.setLogin(new Login("demo", "demo123"));
	}

	@After
	public void tearDown() {
		AppDriver.stopServer();
	}

	/**
	 * Only builds the request; the caller sends it through call. Both callbacks write
	 * AppDriver.answer, so an error answer makes the caller's Profile cast throw a
	 * ClassCastException.
	 */
	private GetProfile profile(Integer includeCustomer) {
		return new GetProfile(session, includeCustomer, null) {
			protected void deliverResponse(Profile p) { AppDriver.answer = p; }
			public void deliverError(RestResponse r) { AppDriver.answer = r; }
		};
	}

	/**
	 * Reads the first page (limit 10, offset 0) of one customer's reservations and returns
	 * whatever AppDriver.answer holds.
	 */
	private ListResponse<?> reservations(int customerId) {
		return (ListResponse<?>) call(new GetReservations(session, customerId, 10, 0, null) {
			protected void deliverResponse(ListResponse<Reservation> r) { AppDriver.answer = r; }
			public void deliverError(RestResponse r) { AppDriver.answer = r; }
		});
	}

	@Test
	public void profileOfTheUser() {
		Profile profile = (Profile) call(profile(2));
		assertEquals(2, profile.getCustomers().size());
		assertEquals("Dana Demo", profile.getCustomers().get(1).getName());
	}

	@Test
	public void reservationCreatedIsReadBackAndListed() {
		// The millisecond part is dropped so that the date survives the seconds-only wire format;
		// for example, 1700000000123 becomes 1700000000000, plus one hour. The reservation ends
		// two hours after it starts.
		Date from = new Date(System.currentTimeMillis() / 1000 * 1000 + 3600000);
		int id = AppDriver.book(session, from, new Date(from.getTime() + 7200000));
		Reservation r = (Reservation) call(new GetReservation(session, id, null) {
			protected void deliverResponse(Reservation r) { AppDriver.answer = r; }
			public void deliverError(RestResponse r) { AppDriver.answer = r; }
		});
		assertEquals(Integer.valueOf(id), r.getId());
		assertEquals(from, r.getFrom());
		// The local and the UTC field must give the same instant.
		assertEquals(from, r.getFromUtc());
		assertEquals(1, r.getLocation().getId());
		// Customer 1's list starts with the new reservation, and customer 2's list stays empty.
		assertEquals(Integer.valueOf(id), ((Reservation) reservations(1).getListData().get(0)).getId());
		assertTrue(reservations(2).getListData().isEmpty());
	}

	@Test
	public void urlsAreEncodedWithoutNullsAndWithLocalDates() {
		// The month argument is zero-based, so 2 means March, and the date is built in the default
		// time zone; the expected URL therefore shows the wall clock 09:05.
		Date date = new GregorianCalendar(2024, 2, 1, 9, 5, 0).getTime();
		// Spaces become +, the characters & / : are percent-encoded, ä becomes its UTF-8 bytes
		// %C3%A4, and the null customerId is left out.
		assertEquals("http://h/Customers?query=Dana+%26+Co%2F%C3%A4&from=2024-03-01T09%3A05%3A00&limit=10",
				Tools.createURL("http://h/", "Customers", Tools.newParam("query", "Dana & Co/ä"), Tools.newParam("customerId", null),
						Tools.newParam("from", date), Tools.newParam("limit", 10)));
		// When every parameter is null, no "?" is appended.
		assertEquals("http://h/Profile", Tools.createURL("http://h/", "Profile", Tools.newParam("includeCustomer", null)));
	}

	@Test
	public void datesTravelAsLocalWallClockAndUtcDatesInUtc() {
		TimeZone zone = TimeZone.getDefault();
		// Berlin is UTC+1 in March, so local 10:00 is the same instant as 09:00Z. The finally
		// block restores the default zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			Probe probe = new Probe();
			Reservation r = probe.getGson().fromJson("{\"from\":\"2024-03-01T10:00:00\",\"fromUtc\":\"2024-03-01T09:00:00Z\"}", Reservation.class);
			assertEquals(r.getFrom(), r.getFromUtc());
			String json = probe.getGson().toJson(r);
			assertTrue(json, json.contains("\"from\":\"2024-03-01T10:00:00\"") && json.contains("\"fromUtc\":\"2024-03-01T09:00:00Z\""));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void createdAnswersGiveTheLocationIdAndErrorsARestResponse() {
		Probe p = new Probe();
		// A 201 answer with a Location header gives the trailing id "42" as the result.
		assertEquals("42", p.parse(201, "", Collections.singletonMap("Location", session.getBaseURL() + "Reservations/42")).result);
		// A 201 answer without a Location header gives a null result.
		assertNull(p.parse(201, "", Collections.<String, String>emptyMap()).result);
		// Malformed JSON in a 200 answer becomes a ParseError.
		assertTrue(p.parse(200, "{", Collections.<String, String>emptyMap()).error instanceof ParseError);

		// The successCode and message of a JSON error body reach the RestResponse.
		p.deliverError(new VolleyError(p.answer(409, "{\"successCode\":-10205053,\"message\":\"comment\"}")));
		assertEquals(-10205053, p.error.getSuccessCode());
		assertEquals("comment", p.error.getMessage());
		// A timeout maps to SUCCESS_CODE_NO_ANSWER, while a missing connection gives 0.
		p.deliverError(new TimeoutError());
		assertEquals(GsonRequest.SUCCESS_CODE_NO_ANSWER, p.error.getSuccessCode());
		p.deliverError(new NoConnectionError());
		assertEquals(0, p.error.getSuccessCode());
		// a 401 is a failed login also with an empty or unreadable body
		p.deliverError(new VolleyError(p.answer(401, "")));
		assertEquals(GsonRequest.SUCCESSCODE_LOGIN_FAILED, p.error.getSuccessCode());
		// Clearing the field proves that the next deliverError sets it afresh.
		p.error = null;
		p.deliverError(new VolleyError(p.answer(401, "Unauthorized")));
		assertEquals(GsonRequest.SUCCESSCODE_LOGIN_FAILED, p.error.getSuccessCode());
	}

	/** A POST request whose parsing and error delivery the tests call directly. */
	private class Probe extends GsonRequest<String> {

		/**
		 * The last RestResponse passed to deliverError.
		 */
		RestResponse error;

		Probe() {
			super(session, Request.Method.POST, "Reservations", String.class, null);
		}

		/**
		 * Builds a response with no headers, to wrap in a VolleyError.
		 */
		NetworkResponse answer(int status, String body) {
			return new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), Collections.<String, String>emptyMap(), false);
		}

		Response<String> parse(int status, String body, Map<String, String> headers) {
			return parseNetworkResponse(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), headers, false));
		}

		/**
		 * Left empty because the tests read the parse result directly.
		 */
		protected void deliverResponse(String response) {
		}

		public void deliverError(RestResponse response) {
			error = response;
		}
	}
}
