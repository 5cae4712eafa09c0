/*
 * Stand-in for the provider's booking server (which cannot be had here and commands real cars):
 * the in-memory state of bookingserver.BookingServer, seeded from the classpath resource
 * /bookingserver.json, and the rules by which it answers. Every answer is worked out from the
 * request and this state. JSON keys are the field names of the com.zendavio.iwla entities.
 */
package bookingserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The seed data is read once, at construction. Requests, offers and reservations live in
 * insertion-ordered maps, each with its own id counter. A booking takes three steps in order: a
 * reservation request, its offers with their rule checks, then a reservation made from an offer
 * that is unused and whose checks are not NotOk.
 */
class Store {

	static final String OK = "Ok", WARNING = "Warning", NOT_OK = "NotOk";

	/** Error answer: HTTP status plus the RestResponse successCode and message. */
	static class ApiError extends RuntimeException {
		final int status;
		final int successCode;

		ApiError(int status, int successCode, String message) {
			super(message);
			this.status = status;
			this.successCode = successCode;
		}
	}

	/** An answer of the REST part: status, JSON body (may be null) and Location (for 201). */
	static class Reply {
		final int status;
		final JsonElement body;
		final String location;

		Reply(int status, JsonElement body, String location) {
			this.status = status;
			this.body = body;
			this.location = location;
		}
	}

	// ---- seed data (read from bookingserver.json) ----

	static class Pos { double latitude, longitude; }
	static class User { int id; String name, password; boolean virtualCardSwipeRight; List<Integer> customerIds; }
	static class Customer { int id; String name; Integer mainDriverId; int defaultBookingTypeId; }
	static class Driver { int id; int customerId; String name; }
	static class Named { int id; String name; }
	static class Category { int id; String name, remark; double pricePerHour, pricePerKm, insurancePerHour; }
	static class Location { int id; int cityId; String name, remark; Pos position; double geoFenceRadiusMeters; }
	static class Item { int id; String name, licencePlate, remark; Integer fuelLevel; int categoryId, kindId; Integer locationId; boolean freeFloating; Pos position; List<String> supportedVscActions; }
	static class Rules { int minDurationMinutes, maxDurationMinutes, callcenterDurationMinutes, maxDaysAhead, beginToleranceMinutes, freeFloatingReservationMinutes, revokeCommentWithinMinutes, profileCustomerLimit; }
	static class Viewport { double north, east, south, west; }
	static class Place { String reference, description; double latitude, longitude; Viewport viewport; }
	static class Places { String apiKey; List<Place> entries; }

	static class Seed {
		List<User> users;
		List<Customer> customers;
		List<Driver> drivers;
		List<Named> bookingTypes, kinds, cities;
		List<Category> categories;
		List<Location> locations;
		List<Item> items;
		Rules rules;
		JsonObject providerConfiguration;
		JsonArray questionDefinitions;
		Places places;
		JsonObject runtimeConfiguration;
	}

	// ---- runtime state ----

	static class Request {
		int id, userId;
		Integer customerId, locationId, itemId, cityId, categoryId, kindId, reservationId, bookingTypeId;
		Long from, until;
	}

	static class Offer {
		int id;
		Request request;
		Item item;
		Category category;
		Location location;
		Named city;
		long from, until;
		LinkedHashMap<String, String> checks;
		boolean used;
	}

	static class Res {
		int id, userId;
		Customer customer;
		Item item;
		Location location;
		int bookingTypeId;
		long from, until, created, lastChanged;
		Driver driver;
		Boolean availableForRideSharing = false, suppressSendingOfMessages = false;
		String destination, externalRemark, internalRemark, callcenterComment, freeDriver, tempPin, tan;
		String insuranceType = "NoInsurance";
		JsonObject customFieldValues = new JsonObject();
		String reservationState = "Booked", usageState = "NotUsedYet";
		Double priceAsBooked, actualPrice;
	}

	private final Seed seed;
	private final Map<Integer, Request> requests = new LinkedHashMap<>();
	private final Map<Integer, Offer> offers = new LinkedHashMap<>();
	private final Map<Integer, Res> reservations = new LinkedHashMap<>();
	private final List<JsonObject> answers = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private int nextRequestId = 1, nextOfferId = 1, nextReservationId = 1, nextSwipeId = 1;
	private final Gson gson = new Gson();

	Store() {
		try (Reader r = new InputStreamReader(Store.class.getResourceAsStream("/bookingserver.json"), StandardCharsets.UTF_8)) {
			seed = gson.fromJson(r, Seed.class);
			String mode = System.getProperty("bookingserver.freeFloatingMode"); // the provider's way of working
			if (mode != null)
				seed.providerConfiguration.addProperty("freeFloatingMode", mode);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read /bookingserver.json", e);
		}
	}

	// ---- dates ----

	static String local(long t) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(t));
	}

	static String utc(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	/** Local wall clock "yyyy-MM-dd'T'HH:mm:ss"; a trailing Z means UTC. */
	static Long parseDate(String s) {
		if (s == null || s.isEmpty()) return null;
		try {
			if (s.endsWith("Z")) {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				return f.parse(s).getTime();
			}
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(s).getTime();
		} catch (ParseException e) {
			throw new ApiError(400, -400, "Bad date: " + s);
		}
	}

	// ---- look-ups ----

	User authenticate(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) return null;
		String creds;
		try {
			creds = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = creds.indexOf(':');
		if (colon < 0) return null;
		for (User u : seed.users) {
			if (u.name.equals(creds.substring(0, colon)) && u.password.equals(creds.substring(colon + 1))) return u;
		}
		return null;
	}

	private Customer customer(User user, Integer id) {
		if (id == null) throw new ApiError(400, -400, "customerId is missing");
		if (!user.customerIds.contains(id)) throw new ApiError(403, -403, "Customer " + id + " is not one of yours");
		for (Customer c : seed.customers) if (c.id == id) return c;
		throw new ApiError(404, -404, "Customer " + id + " not found");
	}

	private Named named(List<Named> list, int id) {
		for (Named n : list) if (n.id == id) return n;
		return null;
	}

	Category category(int id) {
		for (Category c : seed.categories) if (c.id == id) return c;
		return null;
	}

	Location location(int id) {
		for (Location l : seed.locations) if (l.id == id) return l;
		return null;
	}

	Item item(int id) {
		for (Item i : seed.items) if (i.id == id) return i;
		return null;
	}

	private Driver driver(Customer c, int id) {
		for (Driver d : seed.drivers) if (d.id == id && d.customerId == c.id) return d;
		throw new ApiError(400, -400, "Driver " + id + " does not drive for customer " + c.id);
	}

	private Res reservation(User user, int id) {
		Res r = reservations.get(id);
		if (r == null || r.userId != user.id) throw new ApiError(404, -404, "Reservation " + id + " not found");
		return r;
	}

	private boolean isStationItem(Item i, Location l) {
		return !i.freeFloating && i.locationId != null && i.locationId == l.id;
	}

	/** Free when no booked reservation (other than exclude) overlaps [from, until). */
	private boolean isFree(Item item, long from, long until, Integer exclude) {
		for (Res r : reservations.values()) {
			if (r.item.id != item.id || "Cancelled".equals(r.reservationState) || (exclude != null && r.id == exclude)) continue;
			boolean stillRunning = "CurrentlyInUse".equals(r.usageState);
			if (r.from < until && (from < r.until || stillRunning)) return false;
		}
		return true;
	}

	private long now() {
		return System.currentTimeMillis();
	}

	// ---- JSON of the entities ----

	private static JsonObject pos(Pos p) {
		if (p == null) return null;
		JsonObject o = new JsonObject();
		o.addProperty("latitude", p.latitude);
		o.addProperty("longitude", p.longitude);
		return o;
	}

	private static JsonObject city(Named n) {
		if (n == null) return null;
		JsonObject o = new JsonObject();
		o.addProperty("id", n.id);
		o.addProperty("name", n.name);
		return o;
	}

	/** BookingType and Kind travel as their id alone. */
	private static JsonObject idOnly(Named n) {
		if (n == null) return null;
		JsonObject o = new JsonObject();
		o.addProperty("id", n.id);
		return o;
	}

	private static JsonObject json(Customer c) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		o.addProperty("name", c.name);
		o.addProperty("mainDriverId", c.mainDriverId);
		return o;
	}

	private static JsonObject json(Driver d) {
		if (d == null) return null;
		JsonObject o = new JsonObject();
		o.addProperty("id", d.id);
		o.addProperty("name", d.name);
		return o;
	}

	private static JsonObject json(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("virtualCardSwipeRight", u.virtualCardSwipeRight);
		return o;
	}

	private static JsonObject json(Category c) {
		if (c == null) return null;
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		o.addProperty("name", c.name);
		o.addProperty("remark", c.remark);
		return o;
	}

	private static JsonObject json(Location l) {
		if (l == null) return null;
		JsonObject o = new JsonObject();
		o.addProperty("id", l.id);
		o.addProperty("name", l.name);
		o.addProperty("remark", l.remark);
		o.add("position", pos(l.position));
		return o;
	}

	private static JsonObject json(Item i) {
		if (i == null) return null;
		JsonObject o = new JsonObject();
		o.addProperty("id", i.id);
		o.addProperty("name", i.name);
		o.addProperty("licencePlate", i.licencePlate);
		o.addProperty("fuelLevel", i.fuelLevel);
		o.addProperty("remark", i.remark);
		// a free-floating car stands where its last trip ended
		o.add("latestTripEndPosition", i.freeFloating ? pos(i.position) : null);
		return o;
	}

	private JsonObject json(Res r) {
		User user = null;
		for (User u : seed.users) if (u.id == r.userId) user = u;
		JsonObject o = new JsonObject();
		o.addProperty("id", r.id);
		o.addProperty("fromUtc", utc(r.from));
		o.addProperty("from", local(r.from));
		o.addProperty("untilUtc", utc(r.until));
		o.addProperty("until", local(r.until));
		JsonObject caps = new JsonObject();
		caps.add("supportedVscActions", gson.toJsonTree(r.item.supportedVscActions));
		o.add("deviceCapabilities", caps);
		o.add("item", json(r.item));
		o.add("kind", idOnly(named(seed.kinds, r.item.kindId)));
		o.add("category", json(category(r.item.categoryId)));
		o.add("location", json(r.location));
		o.add("city", city(named(seed.cities, r.location.cityId)));
		o.add("customer", json(r.customer));
		o.add("bookingType", idOnly(named(seed.bookingTypes, r.bookingTypeId)));
		o.add("creationSystemuser", json(user));
		o.addProperty("fixed", false);
		o.addProperty("free", false);
		o.addProperty("classBooked", false);
		o.addProperty("internalRemark", r.internalRemark);
		o.addProperty("externalRemark", r.externalRemark);
		o.addProperty("callcenterComment", r.callcenterComment);
		o.addProperty("warningRight", false);
		o.add("driver", json(r.driver));
		o.addProperty("tan", r.tan);
		o.addProperty("tempPin", r.tempPin);
		o.addProperty("freeDriver", r.freeDriver);
		o.addProperty("insuranceType", r.insuranceType);
		o.addProperty("priceAsBooked", r.priceAsBooked);
		o.addProperty("availableForRideSharing", r.availableForRideSharing);
		o.addProperty("destination", r.destination);
		o.addProperty("spontaneous", r.from <= r.created);
		o.addProperty("suppressSendingOfMessages", r.suppressSendingOfMessages);
		o.addProperty("creationTimeStampUtc", utc(r.created));
		o.addProperty("lastChangedTimeStampUtc", utc(r.lastChanged));
		o.addProperty("mainChangeTimestampUtc", utc(r.lastChanged));
		o.add("mainChangeSystemuser", json(user));
		o.add("systemuser", json(user));
		o.addProperty("reservationState", r.reservationState);
		o.addProperty("usageState", r.usageState);
		o.add("customFieldValues", r.customFieldValues.deepCopy());
		o.addProperty("actualPrice", r.actualPrice);
		return o;
	}

	private JsonObject json(Offer f) {
		JsonObject o = new JsonObject();
		o.addProperty("id", f.id);
		o.addProperty("classBooked", false);
		o.add("category", json(f.category));
		o.add("item", json(f.item));
		o.add("city", city(f.city));
		o.add("location", json(f.location));
		o.addProperty("fromUtc", utc(f.from));
		o.addProperty("untilUtc", utc(f.until));
		o.add("checkResult", gson.toJsonTree(f.checks));
		return o;
	}

	private static JsonObject list(List<JsonElement> all, int limit, int offset) {
		JsonArray data = new JsonArray();
		for (int i = Math.max(offset, 0); i < all.size() && (limit <= 0 || data.size() < limit); i++) data.add(all.get(i));
		JsonObject o = new JsonObject();
		o.add("listData", data);
		return o;
	}

	// ---- REST endpoints ----

	Reply profile(User user, Integer includeCustomer) {
		List<Customer> mine = new ArrayList<>();
		for (int id : user.customerIds) mine.add(customer(user, id));
		List<Customer> shown = new ArrayList<>(mine.subList(0, Math.min(mine.size(), seed.rules.profileCustomerLimit)));
		if (includeCustomer != null && user.customerIds.contains(includeCustomer) && !shown.contains(customer(user, includeCustomer))) {
			shown.add(customer(user, includeCustomer));
		}
		JsonArray customers = new JsonArray();
		for (Customer c : shown) customers.add(json(c));
		JsonObject o = new JsonObject();
		o.add("customers", customers);
		o.addProperty("moreCustomers", shown.size() < mine.size());
		o.add("systemuser", json(user));
		return new Reply(200, o, null);
	}

	Reply customers(User user, String query, int limit, int offset) {
		List<JsonElement> all = new ArrayList<>();
		for (int id : user.customerIds) {
			Customer c = customer(user, id);
			if (query == null || c.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) all.add(json(c));
		}
		return new Reply(200, list(all, limit, offset), null);
	}

	Reply drivers(User user, int customerId) {
		Customer c = customer(user, customerId);
		List<JsonElement> all = new ArrayList<>();
		for (Driver d : seed.drivers) if (d.customerId == c.id) all.add(json(d));
		return new Reply(200, list(all, 0, 0), null);
	}

	Reply providerConfiguration() {
		return new Reply(200, seed.providerConfiguration.deepCopy(), null);
	}

	Reply bookingData(User user, Integer customerId, Long from, Long until) {
		Customer c = customer(user, customerId);
		LinkedHashSet<Integer> ids = new LinkedHashSet<>();
		for (Item i : seed.items) {
			if (from == null || until == null || isFree(i, from, until, null)) ids.add(i.categoryId);
		}
		JsonArray categories = new JsonArray();
		for (Category cat : seed.categories) if (ids.contains(cat.id)) categories.add(json(cat));
		JsonObject o = new JsonObject();
		o.add("defaultBookingType", idOnly(named(seed.bookingTypes, c.defaultBookingTypeId)));
		o.add("categories", categories);
		return new Reply(200, o, null);
	}

	private double price(Category c, long from, long until, int km, boolean insurance) {
		double hours = Math.max(0, until - from) / 3600000.0;
		double total = hours * c.pricePerHour + km * c.pricePerKm + (insurance ? hours * c.insurancePerHour : 0);
		return Math.round(total * 100) / 100.0;
	}

	Reply costEstimates(User user, Integer customerId, String categoryIds, Long from, Long until, int km, boolean insurance) {
		customer(user, customerId);
		if (from == null || until == null) throw new ApiError(400, -400, "from and until are needed");
		JsonObject perCategory = new JsonObject();
		if (categoryIds != null) {
			for (String s : categoryIds.split(",")) {
				if (s.trim().isEmpty()) continue;
				Category c = category(Integer.parseInt(s.trim()));
				if (c == null) continue;
				JsonObject e = new JsonObject();
				e.addProperty("total", price(c, from, until, km, insurance));
				perCategory.add(String.valueOf(c.id), e);
			}
		}
		JsonObject o = new JsonObject();
		o.add("estimatesPerCategory", perCategory);
		return new Reply(200, o, null);
	}

	private String freeFloatingMode() {
		return seed.providerConfiguration.get("freeFloatingMode").getAsString();
	}

	Reply mapElements(User user, Integer customerId, Long from, Long until) {
		customer(user, customerId);
		long f = from != null ? from : now();
		long u = until != null ? until : f + seed.rules.minDurationMinutes * 60000L;
		String mode = freeFloatingMode();
		List<JsonElement> all = new ArrayList<>();
		if (!"FreeFloatingOnly".equals(mode)) {
			for (Location l : seed.locations) {
				LinkedHashSet<Integer> categories = new LinkedHashSet<>();
				Item representative = null;
				int available = 0;
				for (Item i : seed.items) {
					if (!isStationItem(i, l)) continue;
					categories.add(i.categoryId);
					boolean free = isFree(i, f, u, null);
					if (free) available++;
					if (representative == null || (free && available == 1)) representative = i;
				}
				JsonObject o = new JsonObject();
				o.addProperty("id", l.id);
				o.addProperty("type", "Location");
				o.addProperty("name", l.name);
				o.addProperty("description", l.remark);
				o.add("position", pos(l.position));
				o.addProperty("cityId", l.cityId);
				o.add("categories", gson.toJsonTree(categories));
				o.addProperty("numberOfAvailableItems", available);
				o.add("representativeItem", json(representative));
				all.add(o);
			}
		}
		if (!"NoFreeFloating".equals(mode)) {
			for (Item i : seed.items) {
				if (!i.freeFloating) continue;
				JsonObject o = new JsonObject();
				o.addProperty("id", i.id);
				o.addProperty("type", "Item");
				o.addProperty("name", i.name);
				o.addProperty("description", i.remark);
				o.add("position", pos(i.position));
				o.addProperty("cityId", location(i.locationId).cityId);
				JsonArray categories = new JsonArray();
				categories.add(i.categoryId);
				o.add("categories", categories);
				o.addProperty("numberOfAvailableItems", isFree(i, f, u, null) ? 1 : 0);
				o.add("representativeItem", json(i));
				all.add(o);
			}
		}
		return new Reply(200, list(all, 0, 0), null);
	}

	/** A square of the location's geofence radius around its position, as [lng, lat] ring. */
	static JsonArray square(Pos p, double halfSideMeters) {
		double dLat = halfSideMeters / 111320.0;
		double dLng = halfSideMeters / (111320.0 * Math.cos(Math.toRadians(p.latitude)));
		return ring(p.latitude - dLat, p.longitude - dLng, p.latitude + dLat, p.longitude + dLng);
	}

	static JsonArray ring(double south, double west, double north, double east) {
		double[][] corners = {{west, south}, {east, south}, {east, north}, {west, north}, {west, south}};
		JsonArray ring = new JsonArray();
		for (double[] c : corners) {
			JsonArray point = new JsonArray();
			point.add(Math.round(c[0] * 1e6) / 1e6);
			point.add(Math.round(c[1] * 1e6) / 1e6);
			ring.add(point);
		}
		return ring;
	}

	static JsonObject feature(String type, JsonArray coordinates, Integer locationId, String title, String desc) {
		JsonObject geometry = new JsonObject();
		geometry.addProperty("type", type);
		geometry.add("coordinates", coordinates);
		JsonObject properties = new JsonObject();
		if (locationId != null) properties.addProperty("locationId", locationId);
		properties.addProperty("title", title);
		properties.addProperty("desc", desc);
		properties.addProperty("description", "<b>" + title + "</b>" + (desc.isEmpty() ? "" : "<br/>" + desc));
		JsonObject f = new JsonObject();
		f.addProperty("type", "Feature");
		f.add("geometry", geometry);
		f.add("properties", properties);
		return f;
	}

	static JsonObject featureCollection(JsonArray features) {
		JsonObject fc = new JsonObject();
		fc.addProperty("type", "FeatureCollection");
		fc.add("features", features);
		return fc;
	}

	Reply geoFences(String locationIds) {
		List<JsonElement> all = new ArrayList<>();
		if (locationIds != null) {
			for (String s : locationIds.split(",")) {
				if (s.trim().isEmpty()) continue;
				Location l = location(Integer.parseInt(s.trim()));
				if (l == null) continue;
				JsonArray rings = new JsonArray();
				rings.add(square(l.position, l.geoFenceRadiusMeters));
				JsonArray features = new JsonArray();
				features.add(feature("Polygon", rings, l.id, l.name, l.remark));
				all.add(featureCollection(features));
			}
		}
		return new Reply(200, list(all, 0, 0), null);
	}

	Reply questionDefinitions(User user, Integer reservationId) {
		if (reservationId == null) throw new ApiError(400, -400, "reservationId is missing");
		reservation(user, reservationId);
		return new Reply(200, seed.questionDefinitions.deepCopy(), null);
	}

	Reply questionAnswer(User user, JsonObject body, String baseUrl) {
		reservation(user, intOf(body, "reservationId"));
		Integer number = intOf(body, "questionNumber");
		boolean known = false;
		for (JsonElement q : seed.questionDefinitions) known |= number != null && q.getAsJsonObject().get("number").getAsInt() == number;
		if (!known) throw new ApiError(400, -400, "Unknown question " + number);
		answers.add(body);
		return new Reply(201, null, baseUrl + "QuestionAnswer/" + answers.size());
	}

	private static int order(Res r, long now) {
		return r.until > now && !"Finished".equals(r.reservationState) ? 0 : 1;
	}

	Reply reservations(User user, Integer customerId, int limit, int offset) {
		if (customerId != null) customer(user, customerId);
		final long now = now();
		List<Res> mine = new ArrayList<>();
		for (Res r : reservations.values()) {
			if (r.userId == user.id && !"Cancelled".equals(r.reservationState) && (customerId == null || r.customer.id == customerId)) mine.add(r);
		}
		// not ended first, then ended; each part latest begin first
		Collections.sort(mine, new Comparator<Res>() {
			@Override
			public int compare(Res a, Res b) {
				int c = Integer.compare(order(a, now), order(b, now));
				return c != 0 ? c : Long.compare(b.from, a.from);
			}
		});
		List<JsonElement> all = new ArrayList<>();
		for (Res r : mine) all.add(json(r));
		return new Reply(200, list(all, limit, offset), null);
	}

	Reply getReservation(User user, int id) {
		return new Reply(200, json(reservation(user, id)), null);
	}

	// ---- reservation requests and offers ----

	private static Integer intOf(JsonObject o, String key) {
		JsonElement e = o.get(key);
		if (e == null || e.isJsonNull()) return null;
		if (e.isJsonObject()) return intOf(e.getAsJsonObject(), "id");
		return e.getAsInt();
	}

	private static String stringOf(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static Boolean boolOf(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsBoolean();
	}

	Reply postReservationRequest(User user, JsonObject body, String baseUrl) {
		Request rq = new Request();
		rq.userId = user.id;
		rq.customerId = intOf(body, "customerId");
		rq.locationId = intOf(body, "locationId");
		rq.itemId = intOf(body, "itemId");
		rq.cityId = intOf(body, "cityId");
		rq.categoryId = intOf(body, "categoryId");
		rq.kindId = intOf(body, "kindId");
		rq.reservationId = intOf(body, "reservationId");
		rq.bookingTypeId = intOf(body, "reservationType");
		rq.from = parseDate(stringOf(body, "from"));
		rq.until = parseDate(stringOf(body, "until"));
		Customer c = customer(user, rq.customerId);
		if (rq.bookingTypeId == null) rq.bookingTypeId = c.defaultBookingTypeId;
		if (named(seed.bookingTypes, rq.bookingTypeId) == null) throw new ApiError(400, -400, "Unknown booking type " + rq.bookingTypeId);
		if (rq.reservationId != null) reservation(user, rq.reservationId);
		else if (rq.locationId == null && rq.itemId == null && rq.categoryId == null) throw new ApiError(400, -400, "A location, item or category is needed");
		if (rq.from != null && rq.until != null && rq.until <= rq.from) throw new ApiError(400, -10205032, "The end is not after the start");
		if ((rq.from == null || rq.until == null) && (rq.itemId == null || rq.reservationId != null)) throw new ApiError(400, -400, "from and until are needed");
		rq.id = nextRequestId++;
		requests.put(rq.id, rq);
		return new Reply(201, null, baseUrl + "ReservationRequests/" + rq.id);
	}

	private LinkedHashMap<String, String> ruleChecks(long from, long until, Res changed) {
		long now = now();
		Rules rules = seed.rules;
		LinkedHashMap<String, String> checks = new LinkedHashMap<>();
		checks.put("summary", OK);
		long minutes = (until - from) / 60000;
		checks.put("durationMinimum", minutes < rules.minDurationMinutes ? NOT_OK : OK);
		// a booking longer than the call centre's duration needs its confirmation
		checks.put("durationMaximum", minutes > rules.maxDurationMinutes ? NOT_OK : minutes > rules.callcenterDurationMinutes ? WARNING : OK);
		if (changed == null || changed.from != from) {
			checks.put("beginMinimum", from < now - rules.beginToleranceMinutes * 60000L ? NOT_OK : OK);
		}
		checks.put("beginMaximum", from > now + rules.maxDaysAhead * 86400000L ? NOT_OK : OK);
		if (changed != null) {
			// an ended reservation cannot be extended any more
			checks.put("changeStopPostponeAfterEnd", changed.until < now && until > changed.until ? NOT_OK : OK);
			// moving the start of a reservation that begins within the comment time needs the call centre
			if (from != changed.from && changed.from - now < rules.revokeCommentWithinMinutes * 60000L) {
				checks.put(from > changed.from ? "changeStartPostponeBeforeBegin" : "changeStartDatebackBeforeBegin", WARNING);
			}
		}
		return checks;
	}

	private Offer offer(Request rq, Item item, Location location, long from, long until, LinkedHashMap<String, String> checks, boolean free) {
		Offer f = new Offer();
		f.id = nextOfferId++;
		f.request = rq;
		f.item = free ? item : null;
		f.category = item != null && free ? category(item.categoryId) : (rq.categoryId != null ? category(rq.categoryId) : null);
		f.location = location;
		f.city = location != null ? named(seed.cities, location.cityId) : null;
		f.from = from;
		f.until = until;
		f.checks = new LinkedHashMap<>(checks);
		// no free car for the request: the booking capacity for that time is used up
		f.checks.put("bookingQuotaCheck", free ? OK : NOT_OK);
		String summary = OK;
		for (String v : f.checks.values()) {
			if (NOT_OK.equals(v)) summary = NOT_OK;
			else if (WARNING.equals(v) && !NOT_OK.equals(summary)) summary = WARNING;
		}
		f.checks.put("summary", summary);
		offers.put(f.id, f);
		return f;
	}

	Reply reservationOffers(User user, Integer requestId) {
		Request rq = requestId == null ? null : requests.get(requestId);
		if (rq == null || rq.userId != user.id) throw new ApiError(404, -404, "Reservation request " + requestId + " not found");
		List<Offer> result = new ArrayList<>();
		if (rq.reservationId != null) {
			// a change keeps the reservation's own car
			Res r = reservation(user, rq.reservationId);
			boolean free = isFree(r.item, rq.from, rq.until, r.id) && !"Cancelled".equals(r.reservationState);
			result.add(offer(rq, r.item, r.location, rq.from, rq.until, ruleChecks(rq.from, rq.until, r), free));
		} else if (rq.itemId != null) {
			Item i = item(rq.itemId);
			if (i == null) throw new ApiError(404, -10205012, "Item " + rq.itemId + " not found");
			long from = rq.from != null ? rq.from : now();
			long until = rq.until != null ? rq.until : from + seed.rules.freeFloatingReservationMinutes * 60000L;
			result.add(offer(rq, i, location(i.locationId), from, until, ruleChecks(from, until, null), isFree(i, from, until, null)));
		} else {
			Location l = rq.locationId != null ? location(rq.locationId) : null;
			if (rq.locationId != null && l == null) throw new ApiError(404, -10205012, "Location " + rq.locationId + " not found");
			LinkedHashMap<String, String> checks = ruleChecks(rq.from, rq.until, null);
			for (Item i : seed.items) {
				if (i.freeFloating || (l != null && !isStationItem(i, l)) || (rq.categoryId != null && i.categoryId != rq.categoryId)) continue;
				if (isFree(i, rq.from, rq.until, null)) result.add(offer(rq, i, location(i.locationId), rq.from, rq.until, checks, true));
			}
			if (result.isEmpty()) result.add(offer(rq, null, l, rq.from, rq.until, checks, false));
		}
		List<JsonElement> all = new ArrayList<>();
		for (Offer f : result) all.add(json(f));
		return new Reply(200, list(all, 0, 0), null);
	}

	// ---- reservations ----

	private Offer usableOffer(User user, JsonObject body, Integer reservationId) {
		Integer offerId = intOf(body, "offerId");
		Offer f = offerId == null ? null : offers.get(offerId);
		if (f == null || f.request.userId != user.id) throw new ApiError(404, -404, "Offer " + offerId + " not found");
		if (reservationId == null ? f.request.reservationId != null : !reservationId.equals(f.request.reservationId)) {
			throw new ApiError(400, -400, "Offer " + offerId + " does not belong to this reservation");
		}
		if (f.used) throw new ApiError(409, -409, "Offer " + offerId + " has already been used");
		if (NOT_OK.equals(f.checks.get("summary"))) throw new ApiError(409, -10205105, "The checks of offer " + offerId + " are not ok");
		if (WARNING.equals(f.checks.get("summary")) && (stringOf(body, "callcenterComment") == null || stringOf(body, "callcenterComment").trim().isEmpty())) {
			throw new ApiError(409, -10205053, "The checks of offer " + offerId + " need a comment for the call centre");
		}
		if (!isFree(f.item, f.from, f.until, reservationId)) throw new ApiError(409, -10205014, "The car is no longer free at that time");
		return f;
	}

	/** Copies the reservation data fields that the body carries. */
	private void applyData(Res r, JsonObject body) {
		Integer driverId = intOf(body, "driver");
		if (driverId != null) r.driver = driver(r.customer, driverId);
		if (boolOf(body, "availableForRideSharing") != null) r.availableForRideSharing = boolOf(body, "availableForRideSharing");
		if (boolOf(body, "suppressSendingOfMessages") != null) r.suppressSendingOfMessages = boolOf(body, "suppressSendingOfMessages");
		if (body.has("destination")) r.destination = stringOf(body, "destination");
		if (body.has("externalRemark")) r.externalRemark = stringOf(body, "externalRemark");
		if (body.has("internalRemark")) r.internalRemark = stringOf(body, "internalRemark");
		if (body.has("callcenterComment")) r.callcenterComment = stringOf(body, "callcenterComment");
		if (body.has("freeDriver")) r.freeDriver = stringOf(body, "freeDriver");
		if (body.has("tempPin")) r.tempPin = stringOf(body, "tempPin");
		if (body.has("insuranceType")) r.insuranceType = stringOf(body, "insuranceType");
		if (body.has("customFieldValues") && body.get("customFieldValues").isJsonObject()) {
			for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("customFieldValues").entrySet()) {
				r.customFieldValues.add(e.getKey(), e.getValue());
			}
		}
		r.priceAsBooked = price(category(r.item.categoryId), r.from, r.until, 0, "TripInsurance".equals(r.insuranceType));
	}

	Reply postReservation(User user, JsonObject body, String baseUrl) {
		Offer f = usableOffer(user, body, null);
		Res r = new Res();
		r.id = nextReservationId++;
		r.userId = user.id;
		r.customer = customer(user, f.request.customerId);
		r.item = f.item;
		r.location = f.location;
		r.bookingTypeId = f.request.bookingTypeId;
		r.from = f.from;
		r.until = f.until;
		r.created = r.lastChanged = now();
		r.driver = r.customer.mainDriverId != null ? driver(r.customer, r.customer.mainDriverId) : null;
		r.tan = String.format("%06d", random.nextInt(1000000));
		applyData(r, body);
		f.used = true;
		reservations.put(r.id, r);
		return new Reply(201, null, baseUrl + "Reservations/" + r.id);
	}

	Reply putReservation(User user, int id, JsonObject body) {
		Res r = reservation(user, id);
		if (!"Booked".equals(r.reservationState)) throw new ApiError(409, -409, "Reservation " + id + " is " + r.reservationState);
		Offer f = usableOffer(user, body, id);
		r.from = f.from;
		r.until = f.until;
		r.lastChanged = now();
		applyData(r, body);
		f.used = true;
		return new Reply(204, null, null);
	}

	Reply deleteReservation(User user, int id, String callcenterComment) {
		Res r = reservation(user, id);
		long now = now();
		if (!"Booked".equals(r.reservationState) || !"NotUsedYet".equals(r.usageState) || r.until < now) {
			throw new ApiError(409, -10205033, "Reservation " + id + " cannot be revoked any more");
		}
		boolean commentNeeded = r.from - now < seed.rules.revokeCommentWithinMinutes * 60000L;
		if (commentNeeded && (callcenterComment == null || callcenterComment.trim().isEmpty())) {
			throw new ApiError(409, -10205053, "Revoking this close to the start needs a comment for the call centre");
		}
		if (callcenterComment != null) r.callcenterComment = callcenterComment;
		r.reservationState = "Cancelled";
		r.lastChanged = now;
		return new Reply(204, null, null);
	}

	Reply virtualCardSwipe(User user, JsonObject body, String baseUrl) {
		Integer id = intOf(body, "reservationId");
		if (id == null) throw new ApiError(400, -400, "reservationId is missing");
		Res r = reservation(user, id);
		if (r.item.supportedVscActions == null || r.item.supportedVscActions.isEmpty()) {
			throw new ApiError(409, -10300100, "The car has no device");
		}
		if (!"Booked".equals(r.reservationState)) throw new ApiError(409, -409, "Reservation " + id + " is " + r.reservationState);
		String action = stringOf(body, "action");
		boolean inUse = "CurrentlyInUse".equals(r.usageState);
		boolean open = "OnlyOpen".equals(action) || (!"OnlyClose".equals(action) && !inUse);
		long now = now();
		int handsOn = seed.providerConfiguration.getAsJsonObject("reservationParameter").get("handsOnTimeInMinutes").getAsInt();
		if (open) {
			if (now < r.from - handsOn * 60000L || now > r.until) throw new ApiError(409, -409, "The reservation is not running now");
			r.usageState = "CurrentlyInUse";
		} else {
			if (!inUse) throw new ApiError(409, -409, "The car is not open");
			// closing ends the trip: the car is free again from now on
			r.usageState = "CurrentlyNotUsedButHasAlreadyBeenUsedBefore";
			r.reservationState = "Finished";
			if (now < r.until) r.until = Math.max(now, r.from);
			r.actualPrice = price(category(r.item.categoryId), r.from, r.until, 0, "TripInsurance".equals(r.insuranceType));
		}
		r.lastChanged = now;
		return new Reply(201, null, baseUrl + "VirtualCardSwipes/" + nextSwipeId++);
	}

	// ---- resources outside the REST API ----

	JsonObject runtimeConfiguration(String baseUrl) {
		JsonObject o = seed.runtimeConfiguration.deepCopy();
		JsonObject general = o.has("general") ? o.getAsJsonObject("general") : new JsonObject();
		general.addProperty("baseUrl", baseUrl);
		general.addProperty("placesApiKey", seed.places.apiKey);
		general.addProperty("placesApiBase", baseUrl + "place");
		o.add("general", general);
		JsonObject map = o.has("map") ? o.getAsJsonObject("map") : new JsonObject();
		if (!map.has("mapStartLatLngCenter")) {
			double lat = 0, lng = 0;
			for (Location l : seed.locations) {
				lat += l.position.latitude / seed.locations.size();
				lng += l.position.longitude / seed.locations.size();
			}
			JsonArray center = new JsonArray();
			center.add(Math.round(lat * 1e6) / 1e6);
			center.add(Math.round(lng * 1e6) / 1e6);
			map.add("mapStartLatLngCenter", center);
		}
		o.add("map", map);
		return o;
	}

	/** zones.geojson: one polygon per city around its stations and cars; stations.geojson: a point per location. */
	JsonObject layer(String name) {
		JsonArray features = new JsonArray();
		if (name.equals("zones.geojson")) {
			for (Named city : seed.cities) {
				double south = 90, west = 180, north = -90, east = -180;
				int stations = 0;
				List<Pos> points = new ArrayList<>();
				for (Location l : seed.locations) {
					if (l.cityId == city.id) {
						points.add(l.position);
						stations++;
					}
				}
				for (Item i : seed.items) if (i.freeFloating && location(i.locationId).cityId == city.id) points.add(i.position);
				if (points.isEmpty()) continue;
				for (Pos p : points) {
					south = Math.min(south, p.latitude);
					north = Math.max(north, p.latitude);
					west = Math.min(west, p.longitude);
					east = Math.max(east, p.longitude);
				}
				double margin = 0.01;
				JsonArray rings = new JsonArray();
				rings.add(ring(south - margin, west - margin, north + margin, east + margin));
				features.add(feature("Polygon", rings, null, city.name, stations + " station(s)"));
			}
		} else if (name.equals("stations.geojson")) {
			for (Location l : seed.locations) {
				JsonArray point = new JsonArray();
				point.add(l.position.longitude);
				point.add(l.position.latitude);
				features.add(feature("Point", point, l.id, l.name, l.remark));
			}
		} else {
			return null;
		}
		return featureCollection(features);
	}

	/**
	 * Unlike the Google Places API, which denies any request without a valid key, this stub
	 * accepts every key when the seed names no apiKey.
	 */
	private boolean placesKeyOk(String key) {
		return seed.places.apiKey == null || seed.places.apiKey.equals(key);
	}

	JsonObject placesAutocomplete(String input, String key, String location) {
		JsonObject o = new JsonObject();
		JsonArray predictions = new JsonArray();
		o.add("predictions", predictions);
		if (!placesKeyOk(key)) {
			o.addProperty("status", "REQUEST_DENIED");
			o.addProperty("error_message", "The provided API key is invalid.");
			return o;
		}
		if (input == null || input.trim().isEmpty()) {
			o.addProperty("status", "INVALID_REQUEST");
			return o;
		}
		List<Place> found = new ArrayList<>();
		for (Place p : seed.places.entries) {
			boolean all = true;
			for (String word : input.toLowerCase(Locale.ROOT).trim().split("[\\s,]+")) {
				all &= p.description.toLowerCase(Locale.ROOT).contains(word);
			}
			if (all) found.add(p);
		}
		if (location != null && location.contains(",")) {
			final double lat = Double.parseDouble(location.split(",")[0]);
			final double lng = Double.parseDouble(location.split(",")[1]);
			Collections.sort(found, new Comparator<Place>() {
				@Override
				public int compare(Place a, Place b) {
					return Double.compare(Math.hypot(a.latitude - lat, a.longitude - lng), Math.hypot(b.latitude - lat, b.longitude - lng));
				}
			});
		}
		for (Place p : found) {
			JsonObject pr = new JsonObject();
			pr.addProperty("description", p.description);
			pr.addProperty("reference", p.reference);
			pr.addProperty("place_id", p.reference);
			predictions.add(pr);
		}
		o.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
		return o;
	}

	private static JsonObject latLng(double lat, double lng) {
		JsonObject o = new JsonObject();
		o.addProperty("lat", lat);
		o.addProperty("lng", lng);
		return o;
	}

	JsonObject placeDetails(String reference, String key) {
		JsonObject o = new JsonObject();
		if (!placesKeyOk(key)) {
			o.addProperty("status", "REQUEST_DENIED");
			o.addProperty("error_message", "The provided API key is invalid.");
			return o;
		}
		for (Place p : seed.places.entries) {
			if (!p.reference.equals(reference)) continue;
			JsonObject geometry = new JsonObject();
			geometry.add("location", latLng(p.latitude, p.longitude));
			if (p.viewport != null) {
				JsonObject viewport = new JsonObject();
				viewport.add("northeast", latLng(p.viewport.north, p.viewport.east));
				viewport.add("southwest", latLng(p.viewport.south, p.viewport.west));
				geometry.add("viewport", viewport);
			}
			JsonObject result = new JsonObject();
			result.addProperty("name", p.description.split(",")[0]);
			result.addProperty("formatted_address", p.description);
			result.addProperty("reference", p.reference);
			result.add("geometry", geometry);
			o.add("result", result);
			o.addProperty("status", "OK");
			return o;
		}
		o.addProperty("status", reference == null ? "INVALID_REQUEST" : "NOT_FOUND");
		return o;
	}

	/** The colour key of an entity's placeholder image, or null when there is no such entity. */
	Integer imageKey(String type, int id) {
		if (type.equals("Item") && item(id) != null) return item(id).categoryId;
		if (type.equals("Category") && category(id) != null) return id;
		if (type.equals("Location") && location(id) != null) return 100 + id;
		return null;
	}

	static JsonObject restResponse(int successCode, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("successCode", successCode);
		o.addProperty("message", message);
		return o;
	}

	static JsonObject parse(String body) {
		if (body == null || body.trim().isEmpty()) throw new ApiError(400, -400, "A JSON body is needed");
		try {
			return JsonParser.parseString(body).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new ApiError(400, -400, "Bad JSON body");
		}
	}
}
