/*
 * Collects credentials and then runs a chain of network calls: runtime configuration first, then
 * the profile, then provider configuration and reservations, and finally the start screen.
 * onLoginClicked fetches the runtime configuration and calls onInitialized whether that fetch
 * succeeds or fails. onInitialized sets up the application-wide session and requests the profile,
 * and the profile's success handler saves login preferences, picks the default customer and calls
 * startRequests. startRequests tracks its pending requests in startedRequests, and the start
 * screen opens only after the last one succeeds. Any REST error goes to the inherited onError,
 * which unlocks the form.
 */
package com.zendavio.inversbookingapp.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.constants.Preferences;
import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.inversbookingapp.tools.SmoothProgressBar;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.inversbookingapp.tools.configuration.GetRuntimeConfigurationRequest;
import com.zendavio.inversbookingapp.tools.configuration.RuntimeConfiguration;
import com.zendavio.iwla.entities.Customer;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.entities.Profile;
import com.zendavio.iwla.entities.ProviderConfiguration;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.requests.GetProfile;
import com.zendavio.iwla.requests.GetProviderConfiguration;
import com.zendavio.iwla.requests.GetReservations;
import com.zendavio.iwla.session.Login;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LoginActivity extends MainActivity {

	public static final String EXTRA_RUNTIME_CONFIG = "runtime_config";
	public static final String EXTRA_RESERVATION = "reservation";
	/**
	 * When this extra is true, onCreate skips the automatic login, even if auto-login and a
	 * password are stored.
	 */
	public static final String DONT_AUTO_LOGIN = "dont_auto_login";
	private EditText loginView;
	private EditText passwordView;
	private CheckBox autoLoginBox;
	private CheckBox showPasswordBox;
	private SmoothProgressBar loadingBar;

	/**
	 * Counts requests started by startRequests that have not yet succeeded. Only success handlers
	 * decrement it, so a failed request keeps it above zero and the flow stops at the error
	 * message.
	 */
	private int startedRequests = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.login);
		setTitle(R.string.login_title);
		// store the standard booking length as string only if not set yet
		if (!getDefaultSharedPreferences().contains("std_booking_length_string")) {
			// A missing int falls back to 1, so a fresh install stores the string "1".
			int std = getDefaultSharedPreferences().getInt("std_booking_length", 1);
			getDefaultSharedPreferences().edit().putString("std_booking_length_string", String.valueOf(std)).commit();
		}

		NetworkImageView ivLogo = (NetworkImageView) findViewById(R.id.login_imageView_logo);
		ivLogo.setDefaultImageResId(R.drawable.logo);

		String link = getString(R.string.forgot_pwd_link);
		TextView tvForgotPassword = (TextView) findViewById(R.id.login_textView_link_forgot_pwd);
		// An empty link resource hides the text. Otherwise the text becomes an HTML anchor, and
		// LinkMovementMethod makes that anchor clickable.
		if (!link.isEmpty()) {
			tvForgotPassword.setText(Html.fromHtml("<a href=\"" + link + "\">" + getString(R.string.forgot_pwd) + "</a>"));
			tvForgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
			tvForgotPassword.setVisibility(View.VISIBLE);
		} else {
			tvForgotPassword.setVisibility(View.GONE);
		}

		link = getString(R.string.register_link);
		TextView tvRegister = (TextView) findViewById(R.id.login_textView_link_register);
		if (!link.isEmpty()) {
			tvRegister.setText(Html.fromHtml("<a href=\"" + link + "\">" + getString(R.string.register) + "</a>"));
			tvRegister.setMovementMethod(LinkMovementMethod.getInstance());
			tvRegister.setVisibility(View.VISIBLE);
		} else {
			tvRegister.setVisibility(View.GONE);
		}

		loginView = (EditText) findViewById(R.id.login_editTextLogin);
		passwordView = (EditText) findViewById(R.id.login_editTextPassword);
		autoLoginBox = (CheckBox) findViewById(R.id.login_checkBoxAutoLogin);
		showPasswordBox = (CheckBox) findViewById(R.id.login_checkBoxShowPassword);
		loadingBar = (SmoothProgressBar) findViewById(R.id.login_progressBarLoading);

		// Views registered here are disabled by setLoading(true) while requests run and enabled
		// again by setLoading(false).
		addEditableView(loginView);
		addEditableView(passwordView);
		addEditableView(autoLoginBox);
		addEditableView(showPasswordBox);
		addEditableView(findViewById(R.id.login_buttonLogin));

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Go action on the password field starts the same login as the
				// button. Any other action is left to default handling.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					onLoginClicked(null);
					return true;
				}
				return false;
			}
		});

		autoLoginBox.setChecked(Preferences.getDefaultLogin(sp));
		loginView.setText(Preferences.getDefaultName(sp));
		// When a saved name is filled in, focus moves straight to the password field.
		if (!loginView.getText().toString().isEmpty()) {
			passwordView.requestFocus();
		}
		showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}

			}
		});

		autoLoginBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The choice is saved on every toggle, not only after a login succeeds.
				// onLoginSuccessful later writes it again together with the password.
				Preferences.setDefaultLogin(PreferenceManager.getDefaultSharedPreferences(LoginActivity.this), isChecked);
			}
		});
		
		// In multiprovider builds, the provider-change button is shown and also locked during
		// loading. The logo is then loaded from the URL stored under providerLogoUrl, and if no
		// URL is stored the bundled logo stays.
		if (getResources().getBoolean(R.bool.multiprovider)) {
			findViewById(R.id.login_buttonChangeProvider).setVisibility(View.VISIBLE);
			addEditableView(findViewById(R.id.login_buttonChangeProvider));
			String logoUrl = getDefaultSharedPreferences().getString("providerLogoUrl", null);
			if (logoUrl != null) {
				ivLogo.setImageUrl(logoUrl, getVolleySingleton().getImageLoader(this));
			}
		} else {
			findViewById(R.id.login_buttonChangeProvider).setVisibility(View.GONE);
		}

		// Auto-login needs three things: the stored flag set, no DONT_AUTO_LOGIN extra, and a
		// non-empty stored password. If the password is empty, the form is only prefilled.
		if (Preferences.getDefaultLogin(sp) && !getIntent().getBooleanExtra(DONT_AUTO_LOGIN, false)) {
			passwordView.setText(Preferences.getDefaultPassword(sp));
			if (!passwordView.getText().toString().isEmpty()) {
				onLoginClicked(null);
			}
		}
	}

	/**
	 * Reached from both the success path and the error path of the runtime configuration request.
	 * It therefore goes on with whatever configuration PrivateCache returns.
	 */
	private void onInitialized() {

		if (!getSession().isInitialized()) {
			// accessing session for the first time
			getSession().initialize(PrivateCache.getInstance().getRuntimeConfiguration(this).getGeneralConfiguration().getBaseUrl(this));
			getSession().setDebug(true);
		}

		getSession().setLogin(new Login(loginView.getText().toString(), passwordView.getText().toString()));

		GetProfile getProfile;

		// A stored customer id of zero or more requests the profile for that customer. A negative
		// id uses the variant without an id. Both variants handle success and REST errors the same
		// way.
		int customerId = Preferences.getDefaultCustomerId(getDefaultSharedPreferences());
		if (customerId >= 0) {
			getProfile = new GetProfile(getSession(), customerId, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

				}
			}) {

				@Override
				protected void deliverResponse(Profile response) {
					// The profile must be stored before onLoginSuccessful reads its customer list
					// from the session.
					getSession().setProfile(response);
					onLoginSuccessful();
				}

				@Override
				public void deliverError(RestResponse response) {
					LoginActivity.this.onError(response);
				}
			};
		} else {
			getProfile = new GetProfile(getSession(), new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

				}
			}) {

				@Override
				protected void deliverResponse(Profile response) {
					getSession().setProfile(response);
					onLoginSuccessful();
				}

				@Override
				public void deliverError(RestResponse response) {
					LoginActivity.this.onError(response);
				}
			};	
		}
		getVolleySingleton().addRequestToQueue(getProfile, this);
	}
	
	/**
	 * Opens another app's provider-selection screen through an explicit component name. It clears
	 * the stored providerQuery and closes this screen.
	 */
	public void onChangeProviderClicked(View v) {
		Intent myIntent = new Intent();
		myIntent.setComponent(new ComponentName("com.zendavio.multiproviderapp", "com.zendavio.multiproviderapp.activities.ProviderSelection"));		
		getDefaultSharedPreferences().edit().remove("providerQuery").commit();
		startActivity(myIntent);
		useBackTransition();
		finish();
	}

	public void onLoginClicked(View v) {

		// The form is locked before the connectivity check, so the offline branch has to unlock it
		// again.
		setLoading(true);
		
		if (!Tools.isOnline(this)) {
			Tools.showError(this, getString(R.string.error_message_not_connected), true);
			setLoading(false); 
		} else {
			
			// A provider-specific configuration URL saved in preferences overrides the bundled
			// default URL.
			String url = getDefaultSharedPreferences().getString("providerConfigUrl", null);
			if (url == null)
				url = getString(R.string.runtime_config_url);


			GetRuntimeConfigurationRequest request = new GetRuntimeConfigurationRequest(getString(R.string.api_key), url, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// A failed fetch does not stop the login. It continues with the configuration
					// that is already cached.
					onInitialized();
				}
			}) {

				@Override
				protected void deliverResponse(RuntimeConfiguration response) {
					PrivateCache.getInstance().setRuntimeConfiguration(LoginActivity.this, response);
					onInitialized();					
				}


			};
			getVolleySingleton().clearCache();
			getVolleySingleton().addRequestToQueue(request, this);
		}
	}

	/**
	 * The login name is always saved. The password is saved only when auto-login is checked;
	 * otherwise an empty string replaces it.
	 */
	public void onLoginSuccessful() {
		List<Customer> customers = getSession().getProfile().getCustomers();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Preferences.setDefaultName(sp, loginView.getText().toString());
		if (autoLoginBox.isChecked()) {
			Preferences.setDefaultLogin(sp, true);
			Preferences.setDefaultPassword(sp, passwordView.getText().toString());
		} else {
			Preferences.setDefaultLogin(sp, false);
			Preferences.setDefaultPassword(sp, "");
		}
		int defaultCustomerId = Preferences.getDefaultCustomerId(getDefaultSharedPreferences());
		Customer defaultCustomer = null;
		// The loop does not break, so if more than one customer matches the stored id, the last
		// match is used.
		for (Customer customer : customers) {
			if (customer.getId() == defaultCustomerId) {
				defaultCustomer = customer;
			}
		}
		// If no customer matches, the first one is chosen and its id is saved. For example, a
		// stored id of -1 with customers [7, 9] selects 7 and stores 7. An empty list leaves the
		// selection null, and startRequests then uses the reservations request without a customer
		// id.
		if (defaultCustomer == null && customers.size() > 0) {
			defaultCustomer = customers.get(0);
			Preferences.setDefaultCustomerId(getDefaultSharedPreferences(), defaultCustomer.getId());
		}
		getSession().getCache().setSelectedCustomer(defaultCustomer);
		startRequests();
	}

	/**
	 * Queues the provider configuration request and one reservations request, either for the
	 * selected customer or without a customer id. Each success stores its data in the session and
	 * then calls checkIfReadyAndGoOn.
	 */
	private void startRequests() {

		GetProviderConfiguration getProviderConfiguration = new GetProviderConfiguration(getSession(), Locale.getDefault(), new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

			}
		}) {

			@Override
			protected void deliverResponse(ProviderConfiguration response) {
				getSession().setProviderConfiguration(response);
				startedRequests--;
				checkIfReadyAndGoOn();
			}

			@Override
			public void deliverError(RestResponse response) {
				LoginActivity.this.onError(response);
			}

		};
		// The counter is raised before each request is queued, so it already counts a request by
		// the time that request can answer.
		startedRequests++;
		getVolleySingleton().addRequestToQueue(getProviderConfiguration, this);

		if (getSession().getCache().getSelectedCustomer() != null) {

			GetReservations getReservations = new GetReservations(getSession(), getSession().getCache().getSelectedCustomer().getId(), 10, 0, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

				}
			}) {

				@Override
				protected void deliverResponse(ListResponse<Reservation> response) {
					startedRequests--;
					getSession().getCache().setReservations(response.getListData());
					checkIfReadyAndGoOn();
				}

				@Override
				public void deliverError(RestResponse response) {
					LoginActivity.this.onError(response);
				}
			};
			startedRequests++;
			getVolleySingleton().addRequestToQueue(getReservations, this);

		} else {

			GetReservations getReservations = new GetReservations(getSession(), 10, 0, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

				}
			}) {

				@Override
				protected void deliverResponse(ListResponse<Reservation> response) {
					startedRequests--;
					getSession().getCache().setReservations(response.getListData());
					checkIfReadyAndGoOn();
				}

				@Override
				public void deliverError(RestResponse response) {
					LoginActivity.this.onError(response);
				}
			};
			startedRequests++;
			getVolleySingleton().addRequestToQueue(getReservations, this);
		}
	}

	/**
	 * Proceeds only when every started request has succeeded. For example, two requests raise the
	 * counter to 2; the first reply brings it to 1 and the second brings it to 0, which calls
	 * start.
	 */
	public void checkIfReadyAndGoOn() {
		if (startedRequests == 0)
			start();
	}

	/**
	 * Replaces the base action-bar spinner with this screen's own bar. INVISIBLE keeps the bar's
	 * space in the layout.
	 */
	@Override
	public void setLoading(boolean loading) {
		if (loading) {
			loadingBar.setVisibility(View.VISIBLE);
		} else {
			loadingBar.setVisibility(View.INVISIBLE);
		}
		enableEditableViews(!loading);
	}

	/**
	 * A reservation passed in with the incoming intent takes priority. Otherwise the first cached
	 * reservation that is running now is forwarded. If none is running, the extra is left out.
	 */
	private void start() {
		Intent intent = new Intent(this, StartActivity.class);
		Reservation reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);
		if (reservation == null) {
			for (Reservation res : getSession().getCache().getReservations()) {
				if (isRunning(res)) {
					intent.putExtra(EXTRA_RESERVATION, res);
					break;
				}
			}
		} else {
			intent.putExtra(EXTRA_RESERVATION, reservation);
		}
		// The request code is never checked, because onActivityResult closes this screen whatever
		// the result.
		startActivityForResult(intent, 42);
		useNextTransition();
	}

	private boolean isRunning(Reservation res) {
		// A reservation counts as running from 15 minutes before its start until its end.
		return !isTooEarly(res) && !isTooLate(res);
	}

	private boolean isTooLate(Reservation res) {
		DateTime vcsEndTime = new DateTime(res.getUntilUtc(), DateTimeZone.UTC).plusMinutes(0);
		// plusMinutes(0) leaves the end time unchanged. A reservation counts as too late from the
		// exact end instant onward.
		return !DateTime.now(DateTimeZone.UTC).isBefore(vcsEndTime);
	}

	private boolean isTooEarly(Reservation res) {
		DateTime vcsBeginTime = new DateTime(res.getFromUtc(), DateTimeZone.UTC).minusMinutes(15);
		// For a start of 10:00 UTC, the window opens at 9:45. Because isAfter is strict, 9:45
		// exactly is still too early, while 9:45:01 counts as running.
		return !DateTime.now(DateTimeZone.UTC).isAfter(vcsBeginTime);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closing here keeps the user from landing back on the login form when they leave the
		// start screen.
		finish();
	}

	@Override
	protected boolean mustSessionBeInitialized() {
		// Returning false stops the base class from redirecting this screen to itself while the
		// session is not yet initialized.
		return false;
	}
}
