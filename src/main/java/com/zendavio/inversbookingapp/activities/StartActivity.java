/*
 * Runs the app's main screen: a content frame holding a hand-managed stack of fragments
 * (reservation list, new-reservation search, web pages, no-customer notice), plus a side drawer
 * for navigation, customer switching and social links. onCreate chooses the first fragment from
 * the intent extras or a resource setting, then builds the drawer. onResume and reservation
 * reloads rebuild the drawer rows from the session cache. Drawer clicks dispatch by item id,
 * either pushing or revealing a fragment through addFragment or starting another activity.
 * fragmentStack and fragmentManager are kept in step: each add, hide, show and remove goes through
 * both, and back presses pop the stack until one fragment is left.
 */
package com.zendavio.inversbookingapp.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.adapter.NavigationDrawerAdapter;
import com.zendavio.inversbookingapp.application.MyApplication;
import com.zendavio.inversbookingapp.constants.Preferences;
import com.zendavio.inversbookingapp.entities.NavigationDrawerListItem;
import com.zendavio.inversbookingapp.entities.NavigationDrawerListSection;
import com.zendavio.inversbookingapp.fragments.AboutDialogFragment;
import com.zendavio.inversbookingapp.fragments.CustomerSelectionDialogFragment;
import com.zendavio.inversbookingapp.fragments.LicensesDialogFragment;
import com.zendavio.inversbookingapp.fragments.MyReservationsFragment;
import com.zendavio.inversbookingapp.fragments.NewReservationFragment;
import com.zendavio.inversbookingapp.fragments.NoActiveCustomerFragment;
import com.zendavio.inversbookingapp.fragments.WebViewFragment;
import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.inversbookingapp.tools.SocialIntentOpener;
import com.zendavio.inversbookingapp.tools.configuration.AdditionalContent;
import com.zendavio.iwla.entities.Customer;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.enums.FreeFloatingMode;
import com.zendavio.iwla.enums.UsageStateType;
import com.zendavio.iwla.requests.GetReservations;

import java.util.ArrayList;
import java.util.Stack;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Parent activity of {@link MyReservationsFragment} and
 * {@link NewReservationFragment}. This activity provides a navigation
 * drawer which provides general navigation and information.
 * 
 */
public class StartActivity extends MainActivity {

    /**
	 * Extra to indicate, that there should be a navigation to the requested
	 * value.
	 */
	public static final String EXTRA_NAVIGATE_TO = "navigateTo";
	public static final String EXTRA_LAST_ACTION = "lastAction";
	/**
	 * Key under which a Reservation is read in onCreate and passed on to DriveActivity or
	 * InformationActivity.
	 */
	public static final String EXTRA_RESERVATION = "reservation";
	/**
	 * Extras to indicate, that there shouldn't be an auto login.
	 */
	public static final String EXTRA_DONT_AUTO_LOGIN = "dont auto login";

	public static final int REQUEST_CODE = 110;

	/**
	 * Drawer item ids. The click listener compares each row's id against these. ID_NEW_RESERVATION
	 * is also the value that EXTRA_NAVIGATE_TO and the startup resource integer are checked
	 * against. Additional-content rows use ids from 100 up, so they never match these.
	 */
	public static final int ID_NEW_RESERVATION = 1;
	public static final int ID_ALL_RESERVATIONS = 2;
	public static final int ID_SETTINGS = 8;
	public static final int ID_CALLCENTER = 9;
	public static final int ID_LICENSES = 10;
	public static final int ID_LOGOUT = 11;
	public static final int ID_ABOUT = 12;

	// Navigation drawer
	/**
	 * The navigation drawer layout.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * The items view of the navigation drawer.
	 */
	private LinearLayout mDrawerLinearLayout;
	/**
	 * The items list of the navigation drawer.
	 */
	private StickyListHeadersListView mDrawerList;

	// LIst item adapter of the navigation drawers list.
	private NavigationDrawerAdapter navigationDrawerAdapter;
	// Provides the list items of the navigation drawer.
	private ArrayList<NavigationDrawerListItem> listItems;

	// FragmentManager to handle the fragment transactions.
	private FragmentManager fragmentManager;

	// Contains the Fragments shown in the content frame.
	private Stack<Fragment> fragmentStack;

	// The ActionBarDrawerToggle combines the navigation drawer and the
	// ActionBar.
	private ActionBarDrawerToggle mDrawerToggle;

	// Fragment attribute to directly access to these fragments.
	private MyReservationsFragment myReservationsFragment;
	/**
	 * Holds the fragment stacked under tag "new", or null before the first search is opened;
	 * customerSelected and onBackPressed read it.
	 */
	protected NewReservationFragment newReservationFragment;

	/**
	 * Built only in spinner mode, that is with more than one customer and hasMoreCustomers false;
	 * the spinner's selection listener reads customers from it by position.
	 */
	private ArrayAdapter<Customer> customerAdapter;

	/**
	 * Rebuilds the drawer on each resume so reservation rows and the customer subtitle follow
	 * changes made to the session cache while another activity was on top. onCreate runs first, so
	 * the adapter already exists for the false branch.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		createNavigationDrawer(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.start);

		// A stored provider name replaces the title; without one the title is left as is.
		String title = getDefaultSharedPreferences().getString("providerName",
				null);
		if (title != null) {
			setTitle(title);
		}

		// A reservation extra means its detail should open straight away; this takes precedence
		// over EXTRA_NAVIGATE_TO.
		Reservation reservation = (Reservation) getIntent()
				.getSerializableExtra(EXTRA_RESERVATION);

		((TextView) findViewById(R.id.navigation_drawer_section_header_title))
				.setText(getString(R.string.customer).toUpperCase());

		// Navigation drawer initialization
		fragmentStack = new Stack<Fragment>();
		// fragmentStack and fragmentManager must exist before the click methods below run, since
		// those push fragments through addFragment.
		fragmentManager = getSupportFragmentManager();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.start_drawer_layout);

		mDrawerLinearLayout = (LinearLayout) findViewById(R.id.start_left_drawer);

		if (reservation != null) {
			onReservationClicked(reservation, true);
		} else {
			// Any non-negative value other than ID_NEW_RESERVATION, for example 2 or 8, opens the
			// reservation list. The default -1 means the extra was absent, and the resource
			// integer decides instead.
			int navigateTo = getIntent().getIntExtra(EXTRA_NAVIGATE_TO, -1);

			if (navigateTo >= 0) {
				if (navigateTo == ID_NEW_RESERVATION) {
					newReservationClicked();
				} else {
					allReservationsClicked();
				}
			} else {
				if (getResources().getInteger(
						R.integer.startup_action_for_empty_reservation_list) == ID_NEW_RESERVATION) {
					newReservationClicked();
				} else {
					allReservationsClicked();
				}
			}
		}

		// Runs after the first fragment is pushed. It also creates mDrawerToggle, which
		// onPostCreate, onConfigurationChanged and onOptionsItemSelected rely on.
		createNavigationDrawer(true);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}

	/**
	 * Fills the drawer: the customer chooser, the rows list and the social icons. With firstTime
	 * true it creates the adapter, the list click listener and the drawer toggle. With false it
	 * only hands the fresh rows to the existing adapter, so a call with true must have come first.
	 */
	private void createNavigationDrawer(boolean firstTime) {
		// Customer panel / spinner
		setSubtitle();
		// The customer panel is shown only with two or more customers; with one or none the whole
		// layout is hidden.
		if (getSession().getProfile().getCustomers().size() > 1) {

			Spinner spinnerCustomer = (Spinner) findViewById(R.id.start_spinnerCustomer);
			EditText buttonCustomer = (EditText) findViewById(R.id.start_buttonCustomer);
			// hasMoreCustomers selects a dialog picker opened from a button instead of the inline
			// spinner.
			if (getSession().getProfile().hasMoreCustomers()) {
				spinnerCustomer.setVisibility(View.GONE);
				buttonCustomer.setVisibility(View.VISIBLE);
				buttonCustomer.setText(getSession().getCache()
						.getSelectedCustomer().getName());

				buttonCustomer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Close drawer in first place!
						mDrawerLayout.closeDrawer(mDrawerLinearLayout);

						// The dialog is an anonymous subclass so that its callback can switch the
						// customer, refresh the subtitle and button text, and dismiss itself.
						CustomerSelectionDialogFragment customerSelectionDialogFragment = new CustomerSelectionDialogFragment() {

							@Override
							public void onCustomerSelected(Customer customer) {
								customerSelected(customer);
								setSubtitle();
								buttonCustomer.setText(customer.getName());
								this.dismiss();
							}
						};
						customerSelectionDialogFragment
								.show(getSupportFragmentManager(), "");
					}
				});
			} else {

				buttonCustomer.setVisibility(View.GONE);
				spinnerCustomer.setVisibility(View.VISIBLE);

				// Rows show Customer.getName() instead of the adapter's default toString text.
				// getDropDownView delegates to getView, so open and closed spinner rows look
				// alike.
				customerAdapter = new ArrayAdapter<Customer>(this,
						android.R.layout.simple_spinner_dropdown_item) {

					@Override
					public View getDropDownView(int position,
							View convertView, ViewGroup parent) {
						return getView(position, convertView, parent);
					}

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = convertView;
						if (view == null) {
							view = getLayoutInflater().inflate(
									android.R.layout.simple_list_item_1, null);
						}

						TextView tv = (TextView) view
								.findViewById(android.R.id.text1);
						tv.setText(getItem(position).getName());

						return view;
					}
				};

				customerAdapter.addAll(getSession().getProfile()
						.getCustomers());

				spinnerCustomer.setOnItemSelectedListener(null);
				spinnerCustomer.setAdapter(customerAdapter);
				spinnerCustomer.setSelection(customerAdapter
						.getPosition(getSession().getCache()
								.getSelectedCustomer()));
				spinnerCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						Customer customer = customerAdapter.getItem(position);
						// The return value of setSelectedCustomer gates the reload. A selection
						// event that lands on the customer already cached, such as one following
						// the restored selection, only closes the drawer and refreshes the
						// subtitle.
						if (getSession().getCache().setSelectedCustomer(
								customer)) {
							// Customer changed!
							customerSelected(customer);
						}
						// Close drawer
						mDrawerLayout.closeDrawer(mDrawerLinearLayout);
						setSubtitle();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
		} else {
			// Customer panel / spinner
			findViewById(R.id.start_customer_layout).setVisibility(View.GONE);
		}

		// Navigation Drawer
		if (listItems != null) {
			// The old rows are emptied before a fresh list is built; the adapter receives the new
			// list further down.
			listItems.clear();
		}

		listItems = new ArrayList<NavigationDrawerListItem>();

		NavigationDrawerListSection section1 = new NavigationDrawerListSection(
				getString(R.string.search_nav_category), 101);
		listItems.add(new NavigationDrawerListItem(
				getString(R.string.new_reservation_nav_item),
				ID_NEW_RESERVATION, section1, null, null));

		NavigationDrawerListSection section2 = new NavigationDrawerListSection(
				getString(R.string.reservations_nav_category), 102);
		// i ends as the index of the last reservation to show. Rows are then added from i down to
		// 0, so the drawer lists them in reverse cache order.
		int i = 0;
		ArrayList<Reservation> reservations = getSession().getCache()
				.getReservations();

		if (reservations.size() != 0) {

			// Skip reservations that are upcoming or still running; stop at
			// the first one that has already ended.
			for (; i < reservations.size(); i++) {
				Reservation res = reservations.get(i);
				DateTime from = new DateTime(res.getFromUtc(),
						DateTimeZone.UTC);
				DateTime to = new DateTime(res.getUntilUtc(),
						DateTimeZone.UTC);
				if (from.isAfterNow()) {
					continue;
				} else if (to.isAfterNow()) {
					continue;
				} else {
					// Stepping back one leaves i on the entry just before the first reservation
					// that has ended. Example: with five cached reservations where index 2 has
					// ended, i becomes 1, so indices 1 and 0 become rows. If index 0 has ended, i
					// becomes -1 and no reservation rows are added.
					i--;
					break;
				}
			}

			// The loop ran off the end because no cached reservation has ended. Pulling i back to
			// size - 1 lists every entry; three upcoming ones give rows for indices 2, 1 and 0.
			if (i == reservations.size()) {
				i--;
			}

			for (; i >= 0; i--) {
				Reservation reservation = reservations.get(i);
				// Reservation rows carry an empty title and id -1. The click listener recognises
				// them by their non-null reservation, which it checks before any id.
				listItems.add(new NavigationDrawerListItem("",
						-1,
						section2, reservation, null));
			}
		}

		listItems.add(new NavigationDrawerListItem(
				getString(R.string.all_reservations_nav_item),
				ID_ALL_RESERVATIONS, section2, null, null));

		NavigationDrawerListSection section3 = new NavigationDrawerListSection(
				getString(R.string.settings_nav_category), 103);

		listItems.add(new NavigationDrawerListItem(
				getString(R.string.settings_nav_item), ID_SETTINGS, section3,
				null, null));

		listItems.add(new NavigationDrawerListItem(
				getString(R.string.callcenter_nav_item), ID_CALLCENTER,
				section3, null, null));

		listItems.add(new NavigationDrawerListItem(
				getString(R.string.about_nav_item), ID_ABOUT, section3, null,
				null));

		listItems.add(new NavigationDrawerListItem(
				getString(R.string.licenses_nav_item), ID_LICENSES, section3,
				null, null));

		listItems.add(new NavigationDrawerListItem(
				getString(R.string.logout_nav_item), ID_LOGOUT, section3, null,
				null));

		// Add sections for additional content
		NavigationDrawerListSection section4 = new NavigationDrawerListSection(
				getString(R.string.info_nav_category), 104);

		// Extra info rows come from the runtime configuration. Each gets id index + 100, so the
		// third entry gets 102, and keeps its AdditionalContent for the click handler.
		ArrayList<AdditionalContent> additionalContents = PrivateCache.getInstance()
				.getRuntimeConfiguration(this)
				.getNavigationMenuConfiguration()
				.getAdditionalContents();

		for (int index = 0; index < additionalContents.size(); index++) {
			listItems.add(new NavigationDrawerListItem(additionalContents.get(index).getTitle(),
					index + 100, section4, null, additionalContents.get(index)));
		}

		if (firstTime) {
			// The last argument tells the adapter whether the provider runs in free-floating-only
			// mode.
			navigationDrawerAdapter = new NavigationDrawerAdapter(this,
					listItems, getSession().getProviderConfiguration()
							.getFreeFloatingMode() == FreeFloatingMode.FreeFloatingOnly);

			// Initialize listView
			mDrawerList = (StickyListHeadersListView) findViewById(R.id.start_drawer_list);

			mDrawerList.setAdapter(navigationDrawerAdapter);

			// Enable not only drawer toggle onClick!
			mDrawerList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Rows are looked up in the listItems field, which the false branch
							// hands to the adapter on each rebuild, so click positions stay
							// aligned with the displayed rows.
							NavigationDrawerListItem listItem = listItems
									.get(position);
							// Here the OnClickListener is implemented!
							if (listItem.getReservation() != null) {
								Reservation reservation = listItem
										.getReservation();
								onReservationClicked(reservation, false);
							} else if (listItem.getId() == ID_NEW_RESERVATION) {
								newReservationClicked();
							} else if (listItem.getId() == ID_ALL_RESERVATIONS) {
								allReservationsClicked();
							} else if (listItem.getId() == ID_LOGOUT) {
								onLogoutClicked();
								// Logout returns early, so the row is not marked checked and the
								// drawer is not closed while LoginActivity starts.
								return;
							} else if (listItem.getId() == ID_CALLCENTER) {
								onCallcenterClicked();
							} else if (listItem.getId() == ID_SETTINGS) {
								onSettingsClicked();
							} else if (listItem.getId() == ID_LICENSES) {
								onLicensesClicked();
							} else if (listItem.getId() == ID_ABOUT) {
								onAboutClicked();
							} else if (listItem.getAdditionalContent() != null) {
								onAdditionalLinkClicked(listItem.getAdditionalContent());
							}
							// Style the selected list item.
							mDrawerList.setItemChecked(position, true);
							setSubtitle();

							// Close drawer
							mDrawerLayout.closeDrawer(mDrawerLinearLayout);
						}
					});

			mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
					mDrawerLayout, /* DrawerLayout object */
					R.drawable.apptheme_ic_navigation_drawer, /* nav drawer image */
					R.string.drawer_open, /* "open drawer" description for accessibility */
					R.string.drawer_close /* "close drawer" description for accessibility */
			);
			// The toggle listens for drawer open and close. Through onOptionsItemSelected it also
			// opens the drawer from the action bar home button.
			mDrawerLayout.setDrawerListener(mDrawerToggle);
		} else {
			// Later calls reuse the click listener and toggle created on the first call.
			navigationDrawerAdapter.setListItems(listItems);
		}

		// Runs on every rebuild, so icon visibility and click listeners are reapplied from the
		// current runtime configuration.
		initializeSocialMenu();
	}
	
	/**
	 * Handles a configured info row by its type. URL content opens in a WebViewFragment tagged
	 * with the URL itself, so choosing the same link again returns to the existing page and
	 * removes the fragments above it. Email and phone content go to external apps; other types do
	 * nothing.
	 */
	protected void onAdditionalLinkClicked(AdditionalContent additionalContent) {
		
		switch (additionalContent.getType()) {
			case URL:				
				// Open the link in a WebViewFragment
				addFragment(WebViewFragment.newInstance(additionalContent), additionalContent.getValue());
				break;
			case EMAIL:
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("*/*");
				String[] mailto = { additionalContent.getValue() };
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailto);
			    // startActivity would throw ActivityNotFoundException if no installed app handles
			    // the intent, so it is called only when resolveActivity finds one.
			    if (emailIntent.resolveActivity(getPackageManager()) != null) {
			        startActivity(emailIntent);
			    }
				break;
			case PHONE:
				// ACTION_DIAL only fills the number into the dialer; the user still places the
				// call.
				Intent phoneIntent = new Intent(android.content.Intent.ACTION_DIAL);
				phoneIntent.setData(Uri.parse("tel:" + additionalContent.getValue()));
				if (phoneIntent.resolveActivity(getPackageManager()) != null) {
				    startActivity(phoneIntent);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Adds a Fragment to the content frame of this activity but only if this
	 * type of fragment is not already present in this frame.
	 * 
	 * @param fragment
	 *            the fragment to load
	 * @param tag
	 *            the tag identifying the kind of fragment
	 */
	protected void addFragment(Fragment fragment, String tag) {
		
		// When a fragment with this tag is already stacked, the fragment passed in is never added.
		// Callers that keep a reference must re-read it, as allReservationsClicked and
		// newReservationClicked do.
		Fragment oldFragment = backStackContainsKindOfFragment(tag);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		
		if (oldFragment == null) {
			// Fragment isn't contained in history -> new Fragment!
			
			// Is some fragment alive in background? If so, hide it.
			if (fragmentStack.size() > 0){
				
				// Hiding and showing leave fragment lifecycle untouched, so onPause and onResume
				// are called by hand to tell the hidden or revealed fragment.
				ft.hide(fragmentStack.lastElement());
				fragmentStack.lastElement().onPause();

			}
			// Attach the new fragment that should be shown
			fragmentStack.add(fragment);
			ft.add(R.id.start_content_frame, fragment, tag);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		} else {
			// Fragment of this type exists -> show
		    int index = fragmentStack.indexOf(oldFragment);
		    // Pops every fragment above the match. Example: with stack [my, new, url] and tag
		    // "my", index is 0, so url and new are removed and my is shown. If the match is
		    // already on top, nothing is popped and it is shown and resumed again.
		    for (int i = fragmentStack.size() - 1; i > index; --i) {
		        fragmentStack.lastElement().onPause();
		        ft.remove(fragmentStack.pop());
		    }

		    // show next top or stay in place
		    fragmentStack.lastElement().onResume();
		    ft.show(fragmentStack.lastElement());
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		}
		
		// commit schedules the transaction to run later; fragmentStack has already been updated by
		// this point.
		ft.commit();
	}

	/**
	 * Runs after the user switches customer. A visible search form is reinitialised and cleared,
	 * and cached reservations are dropped. The list is then reloaded, either by the visible
	 * MyReservationsFragment or by a background request that rebuilds the drawer. The new id is
	 * stored as the default customer.
	 */
	private void customerSelected(Customer customer) {

		// Selected customer has changed
		if (newReservationFragment != null
				&& newReservationFragment.isVisible()) {

			newReservationFragment.initialize();
			newReservationFragment.clear();
		}

		getSession().getCache().getReservations().clear();
		if (myReservationsFragment != null && myReservationsFragment.isVisible()) {
			myReservationsFragment.clear();
			myReservationsFragment.startGetReservationsTask(0);
		} else {
			startGetReservationRequest();
		}

		Preferences.setDefaultCustomerId(getDefaultSharedPreferences(),
				customer.getId());
	}
	
	/**
	 * Loads reservations for the selected customer into the session cache and rebuilds the drawer
	 * when they arrive. The loading indicator is switched on after queueing and off in
	 * deliverResponse. Failures reach onError through deliverError; the Volley error listener does
	 * nothing.
	 */
	private void startGetReservationRequest() {

		GetReservations getReservations = new GetReservations(getSession(),
				getSession().getCache().getSelectedCustomer().getId(),
				20, 0, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Not needed!
					}
				}) {

			@Override
			protected void deliverResponse(ListResponse<Reservation> response) {
				getSession().getCache()
						.setReservations(response.getListData());
				// Passes false, so the adapter gets the new reservation rows and the synced toggle
				// stays.
				StartActivity.this.createNavigationDrawer(false);
				
				StartActivity.this.setLoading(false);
			}

			@Override
			public void deliverError(RestResponse response) {
				StartActivity.this.onError(response);
			}
		};
		getVolleySingleton().addRequestToQueue(getReservations, this);
		setLoading(true);
	}
	
	/**
	 * Shows the social link block only when the configuration enables it. Inside it, the rate icon
	 * depends on its own flag, and each of the Facebook, Twitter, Google+ and mail icons appears
	 * only when its configured value is non-empty.
	 */
	private void initializeSocialMenu() {
		
		View socialView = findViewById(R.id.start_drawer_icon_links);
		
		boolean visibility = PrivateCache.getInstance().getRuntimeConfiguration(this).
				getNavigationMenuConfiguration().getStartShowSocialLinks(
						this);
		if (!visibility) {
			socialView.setVisibility(View.GONE);
			return;
		}
		socialView.setVisibility(View.VISIBLE);
		
		boolean showRateButton = PrivateCache.getInstance().getRuntimeConfiguration(this).
				getNavigationMenuConfiguration().getStartShowRateButton(this);
		if (showRateButton) {
			ImageView iv = (ImageView) findViewById(R.id.start_rate_view);
			iv.setVisibility(View.VISIBLE);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Open the app's store page
					Intent i = new Intent(Intent.ACTION_VIEW);
					// The market scheme opens the store listing for this app's own package name.
					i.setData(Uri.parse("market://details?id="
							+ getPackageName()));
					startActivity(i);
				}
			});
		}
		
		final String facebookId = PrivateCache.getInstance()
				.getRuntimeConfiguration(this).getNavigationMenuConfiguration()
				.getStartFacebookPageId(this);
		if (!facebookId.isEmpty()) {
			ImageView iv = (ImageView) findViewById(R.id.start_facebook_view);
			iv.setVisibility(View.VISIBLE);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SocialIntentOpener.openFacebook(facebookId,
							StartActivity.this);
				}
			});
		}

		final String twitterName = PrivateCache.getInstance()
				.getRuntimeConfiguration(this).getNavigationMenuConfiguration()
				.getStartTwitterName(this);
		if (!twitterName.isEmpty()) {
			ImageView iv = (ImageView) findViewById(R.id.start_twitter_view);
			iv.setVisibility(View.VISIBLE);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SocialIntentOpener.openTwitter(twitterName,
							StartActivity.this);
				}
			});
		}

		final String googlePlusId = PrivateCache.getInstance()
				.getRuntimeConfiguration(this).getNavigationMenuConfiguration()
				.getStartGooglePlusId(this);
		if (!googlePlusId.isEmpty()) {
			ImageView iv = (ImageView) findViewById(R.id.start_google_plus_view);
			iv.setVisibility(View.VISIBLE);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SocialIntentOpener.openGPlus(googlePlusId,
							StartActivity.this);
				}
			});
		}

		final String emailAddress = PrivateCache.getInstance()
				.getRuntimeConfiguration(this).getNavigationMenuConfiguration()
				.getStartEmailAddress(this);
		if (!emailAddress.isEmpty()) {
			ImageView iv = (ImageView) findViewById(R.id.start_mail_view);
			iv.setVisibility(View.VISIBLE);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					// The recipient is captured when the icon is set up. Subject and body are read
					// from configuration at tap time. The chooser lets the user pick a mail app.
					emailIntent.setType("plain/text");
					String[] mailto = { emailAddress };
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							mailto);

					// Add the configured subject and content to the mail
					String subject = PrivateCache.getInstance()
							.getRuntimeConfiguration(StartActivity.this)
							.getNavigationMenuConfiguration()
							.getStartEmailSubject(StartActivity.this);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

					String content = PrivateCache.getInstance()
							.getRuntimeConfiguration(StartActivity.this)
							.getNavigationMenuConfiguration()
							.getStartEmailContent(StartActivity.this);
					emailIntent.putExtra(Intent.EXTRA_TEXT, content);

					startActivity(Intent.createChooser(emailIntent,
							getString(R.string.send_mail)));
				}
			});
		}
	}

	/**
	 * Leaves the subtitle unchanged when no customer is selected. A customer without a name gets
	 * an empty subtitle.
	 */
	public void setSubtitle() {
		// Set the customer name as subtitle to see, for which customer the
		// reservations will be fetched!
		if (getSession().getCache().getSelectedCustomer() != null) {
			String name = getSession().getCache().getSelectedCustomer()
					.getName();
			if (name == null)
				name = "";
			getActionBar().setSubtitle(name);
		}
	}

	protected void onLicensesClicked() {
			LicensesDialogFragment fragment = new LicensesDialogFragment();
			fragment.show(this);
	}

	protected void onAboutClicked() {
			AboutDialogFragment fragment = new AboutDialogFragment();
			fragment.show(this);
	}

	protected void onCallcenterClicked() {
		Intent i = new Intent(StartActivity.this, CallcenterActivity.class);
		startActivity(i);
		useNextTransition();
	}

	protected void onSettingsClicked() {
		Intent i = new Intent(StartActivity.this, SettingsActivity.class);
		startActivity(i);
		useNextTransition();
	}

	/**
	 * Implements the onClick action if "all_reservation" in drawer was clicked.
	 */
	public void allReservationsClicked() {
		// Initialize the fragment.
		myReservationsFragment = new MyReservationsFragment();
		// Pushes a new list fragment, or pops back to the one already stacked under tag "my".
		addFragment(myReservationsFragment, "my");
		// A list already stacked is shown again instead of the new one.
		myReservationsFragment = (MyReservationsFragment) backStackContainsKindOfFragment("my");
	}

	/**
	 * Opens DriveActivity for a reservation currently in use and InformationActivity for any other
	 * usage state. With overAllReservations true, as when called from onCreate, the list fragment
	 * is also shown behind the opened activity.
	 */
	private void onReservationClicked(Reservation reservation,
			boolean overAllReservations) {

		Intent i = null;
		if (UsageStateType.CurrentlyInUse.equals(reservation.getUsageState())) {
			i = new Intent(StartActivity.this, DriveActivity.class);
			i.putExtra(EXTRA_RESERVATION, reservation);
		} else {
			i = new Intent(StartActivity.this, InformationActivity.class);
			i.putExtra(EXTRA_RESERVATION, reservation);
		}
		startActivity(i);
		useNextTransition();

		if (overAllReservations) {
			allReservationsClicked();
		}

	}

	/**
	 * Implements the onClick action if "new_reservation" in drawer was clicked.
	 */
	public void newReservationClicked() {
		// Without a selected customer, a notice fragment tagged "inactive" is shown in place of
		// the search.
		if (getSession().getCache().getSelectedCustomer() != null) {
			// Initialize the fragment.
			newReservationFragment = new NewReservationFragment();
			addFragment(newReservationFragment, "new");
			// A search already stacked is shown again instead of the new one.
			newReservationFragment = (NewReservationFragment) backStackContainsKindOfFragment("new");
		} else {
			// User with no active customer.
			NoActiveCustomerFragment noActiveCustomerFragment = new NoActiveCustomerFragment();
			addFragment(noActiveCustomerFragment, "inactive");
		}
	}

	/**
	 * Checks whether a {@link Fragment} with the given tag is contained in the
	 * {@link Fragment} stack of this activity.
	 * 
	 * @param tag
	 *            the tag of the fragment to check if contained in stack
	 * @return the fragment with this tag if it is already present on stack,
	 *         null otherwise
	 */
	protected Fragment backStackContainsKindOfFragment(String tag) {

		// Scans from the bottom of the stack and returns the first fragment whose tag matches;
		// addFragment supplies each tag when it adds the fragment.
		for (Fragment current : fragmentStack) {
			if (current.getTag().equals(tag)) {
				return current;
			}
		}

		return null;
	}
	
	/**
	 * Clears the session and the stored password, then returns to LoginActivity.
	 * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing LoginActivity in the task.
	 */
	public void onLogoutClicked() {
		((MyApplication) getApplicationContext()).clearSession();

		// Remove password
		Preferences.setDefaultPassword(getDefaultSharedPreferences(), "");

		// Restart and don't auto-login
		Intent i = new Intent(StartActivity.this, LoginActivity.class);
		i.putExtra("dont_auto_login", true);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		useBackTransition();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back presses are handled in priority order. First, an expanded search panel collapses
		// (not in free-floating-only mode). Otherwise the top fragment pops when at least two are
		// stacked. Otherwise the image cache is cleared and the activity is left. The last
		// fragment is therefore never popped alone.
		if (getSession().getProviderConfiguration().getFreeFloatingMode() != FreeFloatingMode.FreeFloatingOnly
				&& newReservationFragment != null
				&& newReservationFragment.isVisible()
				&& newReservationFragment.getPanelLayout().isPanelExpanded()) {
			newReservationFragment.getPanelLayout().collapsePanel();
		} else if (fragmentStack.size() >= 2) {
			removeFragmentFromStack();
		} else {
			getVolleySingleton().clearImageCache();

			super.onBackPressed();
		}
	}
	
	/**
	 * Removes the top fragment and reveals the one beneath. Callers must ensure at least two are
	 * stacked, since lastElement on an empty stack throws.
	 */
	private void removeFragmentFromStack() {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		
		fragmentStack.lastElement().onPause();
		ft.remove(fragmentStack.pop());
		
		fragmentStack.lastElement().onResume();
		ft.show(fragmentStack.lastElement());
		
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		ft.commit();		
	}
}
