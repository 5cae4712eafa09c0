package com.zendavio.inversbookingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zendavio.inversbookingapp.activities.LoginActivity;
import com.zendavio.inversbookingapp.activities.StartActivity;

import org.robolectric.Robolectric;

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
}
