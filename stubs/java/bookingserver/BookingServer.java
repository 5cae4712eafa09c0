/*
 * Stand-in for the provider's booking server, which cannot be had here (and commands real cars):
 * a small HTTP server on localhost that answers the REST calls of com.zendavio.iwla.requests,
 * the runtime configuration, the GeoJSON layer files, Places-like look-ups and placeholder images,
 * all from the in-memory state of Store (seeded from /bookingserver.json).
 * Port: system property bookingserver.port (default 8089); start(0) takes a free port.
 */
package bookingserver;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Every call goes through handle, which reads the path segments, query and body, then holds the
 * lock on the store so that the pool's four threads never change its state at once. Inside that
 * lock it either serves one of the GET resources that need no login, or checks the Basic
 * credentials and routes the call to Store. An ApiError becomes a JSON RestResponse with its
 * status and successCode, and any other runtime failure becomes a 500.
 */
public class BookingServer {

	private final HttpServer server;
	private final ExecutorService executor;
	private final Store store = new Store();

	private BookingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	/** Starts a server on the port (0 = any free port) and returns it running. */
	public static BookingServer start(int port) throws IOException {
		BookingServer s = new BookingServer(port);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://localhost:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		BookingServer s = start(Integer.getInteger("bookingserver.port", 8089));
		System.out.println("Booking server stand-in listening on " + s.getBaseUrl());
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		if (raw == null) return params;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static Integer intParam(Map<String, String> q, String name) {
		String v = q.get(name);
		if (v == null || v.isEmpty()) return null;
		try {
			return Integer.valueOf(v.trim());
		} catch (NumberFormatException e) {
			throw new Store.ApiError(400, -400, "Bad number for " + name + ": " + v);
		}
	}

	private static int intParam(Map<String, String> q, String name, int fallback) {
		Integer v = intParam(q, name);
		return v != null ? v : fallback;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String body;
			try (InputStream in = ex.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			synchronized (store) {
				if (!servePublic(ex, method, path, q)) {
					Store.User user = store.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
					if (user == null) {
						throw new Store.ApiError(401, -401, "Login failed: unknown user name or wrong password");
					}
					Store.Reply reply = route(user, method, path, q, body);
					if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
					sendJson(ex, reply.status, reply.body);
				}
			}
		} catch (Store.ApiError e) {
			sendJson(ex, e.status, Store.restResponse(e.successCode, e.getMessage()));
		} catch (RuntimeException e) {
			sendJson(ex, 500, Store.restResponse(-500, String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private static boolean is(String[] path, String... expected) {
		if (path.length != expected.length) return false;
		for (int i = 0; i < path.length; i++) {
			if (!expected[i].equals("*") && !expected[i].equals(path[i])) return false;
		}
		return true;
	}

	private static int id(String segment) {
		try {
			return Integer.parseInt(segment);
		} catch (NumberFormatException e) {
			throw new Store.ApiError(404, -404, "Not found: " + segment);
		}
	}

	private Store.Reply route(Store.User user, String method, String[] path, Map<String, String> q, String body) {
		String base = getBaseUrl();
		boolean get = method.equals("GET");
		if (get && is(path, "Profile")) return store.profile(user, intParam(q, "includeCustomer"));
		if (get && is(path, "Customers")) return store.customers(user, q.get("query"), intParam(q, "limit", 0), intParam(q, "offset", 0));
		if (get && is(path, "Customers", "*", "Drivers")) return store.drivers(user, id(path[1]));
		if (get && is(path, "ProviderConfiguration")) return store.providerConfiguration();
		if (get && is(path, "BookingData")) {
			return store.bookingData(user, intParam(q, "customerId"), Store.parseDate(q.get("from")), Store.parseDate(q.get("until")));
		}
		if (get && is(path, "CostEstimates")) {
			return store.costEstimates(user, intParam(q, "customerId"), q.get("categoryIds"), Store.parseDate(q.get("from")),
					Store.parseDate(q.get("until")), intParam(q, "km", 0), Boolean.parseBoolean(q.get("insurance")));
		}
		if (get && is(path, "MapElements")) {
			return store.mapElements(user, intParam(q, "customerId"), Store.parseDate(q.get("from")), Store.parseDate(q.get("until")));
		}
		if (get && is(path, "GeoFences")) return store.geoFences(q.get("locationIds"));
		if (get && is(path, "QuestionDefinition")) return store.questionDefinitions(user, intParam(q, "reservationId"));
		if (method.equals("POST") && is(path, "QuestionAnswer")) return store.questionAnswer(user, Store.parse(body), base);
		if (get && is(path, "Reservations")) {
			return store.reservations(user, intParam(q, "customerId"), intParam(q, "limit", 0), intParam(q, "offset", 0));
		}
		if (get && is(path, "Reservations", "*")) return store.getReservation(user, id(path[1]));
		if (method.equals("POST") && is(path, "Reservations")) return store.postReservation(user, Store.parse(body), base);
		if (method.equals("PUT") && is(path, "Reservations", "*")) return store.putReservation(user, id(path[1]), Store.parse(body));
		if (method.equals("DELETE") && is(path, "Reservations", "*")) return store.deleteReservation(user, id(path[1]), q.get("callcenterComment"));
		if (method.equals("POST") && is(path, "ReservationRequests")) return store.postReservationRequest(user, Store.parse(body), base);
		if (get && is(path, "ReservationOffers")) return store.reservationOffers(user, intParam(q, "requestId"));
		if (method.equals("POST") && is(path, "VirtualCardSwipes")) return store.virtualCardSwipe(user, Store.parse(body), base);
		throw new Store.ApiError(404, -404, "No such resource: " + method + " /" + String.join("/", path));
	}

	/** The resources that need no login; false when the path is none of them. */
	private boolean servePublic(HttpExchange ex, String method, String[] path, Map<String, String> q) throws IOException {
		if (!method.equals("GET")) return false;
		if (is(path, "RuntimeConfiguration")) {
			sendJson(ex, 200, store.runtimeConfiguration(getBaseUrl()));
		} else if (is(path, "layers", "*")) {
			JsonElement layer = store.layer(path[1]);
			if (layer == null) throw new Store.ApiError(404, -404, "No such layer: " + path[1]);
			sendJson(ex, 200, layer);
		} else if (is(path, "place", "autocomplete", "json")) {
			sendJson(ex, 200, store.placesAutocomplete(q.get("input"), q.get("key"), q.get("location")));
		} else if (is(path, "place", "details", "json")) {
			sendJson(ex, 200, store.placeDetails(q.get("reference"), q.get("key")));
		} else if (is(path, "Images", "*", "*", "first")) {
			Integer key = store.imageKey(path[1], id(path[2]));
			if (key == null) throw new Store.ApiError(404, -404, "No image for " + path[1] + " " + path[2]);
			byte[] png = placeholderPng(key, intParam(q, "maxWidth", 160), intParam(q, "maxHeight", 120));
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, png.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(png);
			}
		} else {
			return false;
		}
		return true;
	}

	/** A plain placeholder: one solid rectangle whose hue follows the key. */
	static byte[] placeholderPng(int key, int maxWidth, int maxHeight) throws IOException {
		System.setProperty("java.awt.headless", "true");
		int w = Math.max(16, Math.min(maxWidth, 512));
		int h = Math.max(16, Math.min(maxHeight, 512));
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((key * 0.173f) % 1f, 0.8f, 0.6f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
