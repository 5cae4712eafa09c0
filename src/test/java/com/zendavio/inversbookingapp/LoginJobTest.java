/*
 * Tests login, auto-login and logout under Robolectric, against a server that AppDriver starts
 * before each test and stops after it. Tests preset values in the app's default SharedPreferences,
 * then open the login screen or log in through AppDriver. They check the session held by
 * MyApplication, the stored preferences, the toasts and which activity was started next. offline()
 * removes the active network so the no-connection paths can run, and assertStaysOnLogin checks
 * that the screen stayed put after the server had time to answer.
 */
package com.zendavio.inversbookingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zendavio.inversbookingapp.activities.InformationActivity;
import com.zendavio.inversbookingapp.activities.LoginActivity;
import com.zendavio.inversbookingapp.activities.StartActivity;
import com.zendavio.inversbookingapp.application.MyApplication;
import com.zendavio.inversbookingapp.constants.Preferences;
import com.zendavio.inversbookingapp.entities.NavigationDrawerListItem;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.requests.GsonRequest;
import com.zendavio.iwla.session.Login;
import com.zendavio.iwla.session.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	/**
	 * The application and its default preferences, read in setUp so tests can preset values that
	 * the login code reads and then check what it stored.
	 */
	private MyApplication app;
	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		AppDriver.startServerForApp();
		app = (MyApplication) RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() {
		AppDriver.stopServer();
	}

	private static void offline() {
		// With no active network info, the app sees no connection.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The login screen after the server had time to answer whatever it sent: nothing was started. */
	private void assertStaysOnLogin(LoginActivity login) {
		// Gives a late server answer the chance to start an activity before the test checks that
		// none was started.
		AppDriver.settle(500);
		assertNull(shadowOf(login).getNextStartedActivity());
		// The login button must be enabled again after the attempt.
		assertTrue(login.findViewById(R.id.login_buttonLogin).isEnabled());
	}

	@Test
	public void logInOpensTheStartScreenForTheSelectedCustomer() {
		// Customer 2 is preset as the default, so the selected customer must be 2 and its name
		// must be the subtitle.
		Preferences.setDefaultCustomerId(sp, 2);
		StartActivity start = AppDriver.login();
		MyApplication app = (MyApplication) start.getApplication();
		assertTrue(app.getSession().isInitialized());
		assertEquals(AppDriver.server.getBaseUrl(), app.getSession().getBaseURL());
		assertEquals(app.getSession().getCache().getSelectedCustomer().getName(), start.getActionBar().getSubtitle());
		assertEquals(2, app.getSession().getCache().getSelectedCustomer().getId());
		// The fetched runtime configuration is stored under runtime_config and set on the session.
		assertTrue(sp.contains("runtime_config"));
		assertTrue(app.getSession().getProviderConfiguration() != null);
		assertEquals(start.getString(R.string.app_name), start.getTitle().toString());
	}

	@Test
	public void aRunningReservationSendsTheUserOnToIt() {
		// A second session books on the server for two hours from now (7200000 ms), so the
		// reservation is already running when the user logs in.
		Session other = new Session();
		other.initialize(AppDriver.server.getBaseUrl());
		other.setLogin(new Login("demo", "demo123"));
		int id = AppDriver.book(other, new Date(), new Date(System.currentTimeMillis() + 7200000));
		StartActivity start = AppDriver.login();
		// Login goes on to InformationActivity, carrying that reservation as an extra.
		Intent info = shadowOf(start).getNextStartedActivity();
		assertEquals(InformationActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(Integer.valueOf(id), ((Reservation) info.getSerializableExtra(StartActivity.EXTRA_RESERVATION)).getId());
	}

	@Test
	public void withoutRuntimeConfigurationLoginGoesOnWithTheResourceDefaults() {
		// Points the runtime configuration URL at port 1 on localhost, so no runtime configuration
		// is obtained.
		sp.edit().putString("providerConfigUrl", "http://localhost:1/RuntimeConfiguration").commit();
		LoginActivity login = AppDriver.loginScreen(new Intent());
		AppDriver.typeLogin(login, "demo", "demo123");
		assertTrue(AppDriver.waitFor(() -> app.getSession().isInitialized()));
		// The base URL then comes from the base_url resource, and nothing is stored under
		// runtime_config.
		assertEquals(login.getString(R.string.base_url), app.getSession().getBaseURL());
		assertFalse(sp.contains("runtime_config"));
	}

	@Test
	public void wrongPasswordShowsLoginFailedAndEnablesTheFormAgain() {
		LoginActivity login = AppDriver.loginScreen(new Intent());
		AppDriver.typeLogin(login, "demo", "wrong");
		String failed = login.getString(R.string.error_message_login_failed);
		// The toast follows the server's answer, so it is polled for.
		assertTrue(AppDriver.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
		assertStaysOnLogin(login);
	}

	@Test
	public void withoutConnectionNothingIsSent() {
		offline();
		LoginActivity login = AppDriver.loginScreen(new Intent());
		AppDriver.typeLogin(login, "demo", "demo123");
		// The not-connected toast is checked at once, without waiting, because no request is sent.
		assertEquals(login.getString(R.string.error_message_not_connected), ShadowToast.getTextOfLatestToast());
		assertStaysOnLogin(login);
		assertFalse(app.getSession().isInitialized());
	}

	@Test
	public void rememberMeLogsInByItselfOnTheNextStart() {
		LoginActivity login = AppDriver.loginScreen(new Intent());
		((CheckBox) login.findViewById(R.id.login_checkBoxAutoLogin)).setChecked(true);
		AppDriver.typeLogin(login, "demo", "demo123");
		AppDriver.next(login, StartActivity.class);
		// With remember-me checked, the password is stored in the preferences.
		assertEquals("demo123", Preferences.getDefaultPassword(sp));
		// After the session is cleared, a new login screen logs in with the stored name and
		// password, with nothing typed.
		app.clearSession();
		AppDriver.next(AppDriver.loginScreen(new Intent()), StartActivity.class);
		assertEquals("demo", app.getSession().getLogin().getUsername());
	}

	@Test
	public void showPasswordSwitchesTheInputTypeAndUnsetLinksStayHidden() {
		LoginActivity login = AppDriver.loginScreen(new Intent());
		EditText password = (EditText) login.findViewById(R.id.login_editTextPassword);
		CheckBox show = (CheckBox) login.findViewById(R.id.login_checkBoxShowPassword);
		show.setChecked(true);
		// Only the variation bits are compared, masked with TYPE_MASK_VARIATION, since the input
		// type also holds the class bits.
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
		show.setChecked(false);
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
		// forgot_pwd_link and register_link are empty in this app's resources
		assertEquals(View.GONE, login.findViewById(R.id.login_textView_link_forgot_pwd).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.login_textView_link_register).getVisibility());
	}

	@Test
	public void logOutClearsTheSessionAndPasswordAndDoesNotLogInAgain() {
		Preferences.setDefaultLogin(sp, true);
		StartActivity start = AppDriver.login();
		assertEquals("demo123", Preferences.getDefaultPassword(sp));
		StickyListHeadersListView list = (StickyListHeadersListView) start.findViewById(R.id.start_drawer_list);
		for (int p = 0; p < list.getCount(); p++) {
			// Clicks the drawer's logout item.
			if (((NavigationDrawerListItem) list.getItemAtPosition(p)).getId() == StartActivity.ID_LOGOUT) {
				list.getWrappedList().performItemClick(null, p, p);
			}
		}
		assertFalse(app.getSession().isInitialized());
		// Logout empties the stored password, so the following login screen has nothing to log in
		// with.
		assertEquals("", Preferences.getDefaultPassword(sp));
		LoginActivity login = AppDriver.next(start, LoginActivity.class);
		assertStaysOnLogin(login);
		assertFalse(app.getSession().isInitialized());
	}

	@Test
	public void aMissingAnswerReadsAsServiceDownOnlineAndNotConnectedOffline() {
		// The same no-answer code maps to service down while a network is active and to not
		// connected once the network is gone.
		assertEquals(R.string.error_message_service_down, Tools.getMessageResIdForSuccesscode(app, GsonRequest.SUCCESS_CODE_NO_ANSWER));
		offline();
		assertEquals(R.string.error_message_not_connected, Tools.getMessageResIdForSuccesscode(app, GsonRequest.SUCCESS_CODE_NO_ANSWER));
	}

	@Test
	public void onlyACheckedAutoLoginIsRememberedAndTheLogoutExtraSuppressesIt() {
		Preferences.setDefaultName(sp, "demo");
		Preferences.setDefaultLogin(sp, true);
		Preferences.setDefaultPassword(sp, "demo123");
		// The DONT_AUTO_LOGIN extra keeps the screen from logging in even though the name,
		// password and flag are stored; the name is still filled in.
		LoginActivity login = AppDriver.loginScreen(new Intent().putExtra(LoginActivity.DONT_AUTO_LOGIN, true));
		assertStaysOnLogin(login);
		assertEquals("demo", ((EditText) login.findViewById(R.id.login_editTextLogin)).getText().toString());
		((CheckBox) login.findViewById(R.id.login_checkBoxAutoLogin)).setChecked(false);
		// Logging in with remember-me unchecked clears both the flag and the stored password.
		AppDriver.typeLogin(login, "demo", "demo123");
		AppDriver.next(login, StartActivity.class);
		assertFalse(Preferences.getDefaultLogin(sp));
		assertEquals("", Preferences.getDefaultPassword(sp));
	}
}
