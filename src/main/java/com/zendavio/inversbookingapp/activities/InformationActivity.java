/*
 * Shows one reservation's car, times, place and map position, and lets the user open the vehicle,
 * extend, change, revoke or get a route to it. onCreate reads the Reservation from the intent,
 * picks a layout by free-floating mode and calls loadData. loadData fills the views and the map,
 * then asks for drivers; initializeParameterViews ends that chain by building the parameter fields
 * and clearing the loading state. The reservation field is the shared state:
 * startGetReservationsByIdTask replaces it from the server and reruns loadData, after an extend or
 * change and on every minute tick while the activity is started. Opening runs the question
 * dialogs, then the VCS dialog, then the waiting dialog, whose success callback starts
 * DriveActivity.
 */
package com.zendavio.inversbookingapp.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.custom_fields.CheckParameterFieldView;
import com.zendavio.inversbookingapp.custom_fields.FieldViewHolder;
import com.zendavio.inversbookingapp.custom_fields.ListParameterFieldView;
import com.zendavio.inversbookingapp.custom_fields.ParameterFieldView;
import com.zendavio.inversbookingapp.custom_fields.TextParameterFieldView;
import com.zendavio.inversbookingapp.enums.ParameterFieldType;
import com.zendavio.inversbookingapp.fragments.ChangeReservationDialogFragment;
import com.zendavio.inversbookingapp.fragments.ExtendDialogFragment;
import com.zendavio.inversbookingapp.fragments.QuestionDialogFragment;
import com.zendavio.inversbookingapp.fragments.VCSDialogFragment;
import com.zendavio.inversbookingapp.fragments.VCSWaitingDialogFragment;
import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.Driver;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.entities.QuestionAnswer;
import com.zendavio.iwla.entities.QuestionDefinition;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.enums.EntityType;
import com.zendavio.iwla.enums.FreeFloatingMode;
import com.zendavio.iwla.enums.InsuranceType;
import com.zendavio.iwla.enums.QuestionAskTime;
import com.zendavio.iwla.enums.VscAction;
import com.zendavio.iwla.requests.DeleteReservation;
import com.zendavio.iwla.requests.GetDrivers;
import com.zendavio.iwla.requests.GetQuestionDefinitions;
import com.zendavio.iwla.requests.GetReservation;
import com.zendavio.iwla.requests.PostQuestionAnswer;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Implements VCSWaitingDialogFragment.VCSRunner so the waiting dialog can report a finished open
 * through onVCSSuccessful.
 */
public class InformationActivity extends MainActivity implements VCSWaitingDialogFragment.VCSRunner {

    /**
     * Intent extra key for the Serializable Reservation. It is read in onCreate and passed on to
     * the extend dialog and to DriveActivity.
     */
    public static final String EXTRA_RESERVATION = "reservation";
    /**
     * Boolean intent extra key. When true, onCreate fetches a fresh copy of the reservation after
     * showing the one it was given.
     */
    public static final String EXTRA_RELOAD = "reload";

    private Reservation reservation;
    /**
     * Recreated in each onStart and unregistered in onStop, so it only receives time ticks while
     * the activity is visible.
     */
    BroadcastReceiver _broadcastReceiver;
    private TextView car_title_view;
    private TextView car_desc_view;
    /**
     * Like place_title_view and place_desc_view, this is only looked up for the layout that is not
     * free-floating and stays null otherwise. Every use is guarded by isFreeFloating.
     */
    private TextView start_value_view;
    private TextView end_value_view;
    private TextView place_title_view;
    private TextView place_desc_view;
    private ImageView car_image_view;
    private GoogleMap map;
    /**
     * The single marker on the map. loadData removes it before adding a new one, so reloads never
     * stack markers.
     */
    private Marker marker;
    private Button openCloseButton;
    private Button expandButton;
    /**
     * Kept as a field so the delete request's error handler can dismiss the confirmation dialog
     * after the response arrives.
     */
    private DialogFragment revokeDialog;
    /**
     * Rebuilt on every initializeParameterViews call and exposed through
     * getFieldsBeforeCustomFields.
     */
    private ArrayList<ParameterFieldView> fieldsBeforeCustomFields;
    /**
     * Filled when the open button is pressed. showQuestionDialog reads it by index.
     */
    private ArrayList<QuestionDefinition> questions;

    /**
     * Tri-state cache: null means the provider configuration has not been read yet.
     */
    private Boolean freeFloating = null;


    /**
     * Reads the provider's free-floating mode once and caches it in freeFloating. Only
     * FreeFloatingOnly counts as free-floating; any other mode gives false.
     */
    private boolean isFreeFloating() {
        if (freeFloating == null) {
            freeFloating = getSession().getProviderConfiguration().getFreeFloatingMode() == FreeFloatingMode.FreeFloatingOnly;
        }

        return freeFloating;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.information);
        // The two layouts differ in their views: the free-floating one has a route button and
        // lacks start, place and extend views, so later lookups depend on this same check.
        if (!isFreeFloating()) {
            setContentView(R.layout.information, true);
        } else {
            setContentView(R.layout.information_free, true);
        }

        findViewById(R.id.reservation_info_button_book).setVisibility(View.GONE);
        // Everything below dereferences this reservation, so the activity needs the
        // EXTRA_RESERVATION extra to be present.
        reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);


        car_title_view = (TextView) findViewById(R.id.reservation_info_textView_car_title);
        car_desc_view = (TextView) findViewById(R.id.reservation_info_textView_car_desc);
        end_value_view = (TextView) findViewById(R.id.reservation_info_textView_end_value);

        if (!isFreeFloating()) {
            start_value_view = (TextView) findViewById(R.id.reservation_info_textView_start_value);
            place_title_view = (TextView) findViewById(R.id.reservation_info_textView_place_title);
            place_desc_view = (TextView) findViewById(R.id.reservation_info_textView_place_desc);
        }

        car_image_view = (ImageView) findViewById(R.id.reservation_info_imageView_car);


        // Loads the car picture by item id, using the dummy drawable both while loading and on
        // failure, at a 500 by 500 size.
        getVolleySingleton().loadImage(getSession().getBaseURL(), reservation.getItem().getId(),
                EntityType.Item, car_image_view, R.drawable.item_dummy, R.drawable.item_dummy, 500, 500);
        map = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.reservation_info_map_fragment)).getMap();


        openCloseButton = (Button) findViewById(R.id.reservation_info_button_open_close);

        // Both branches show the passed reservation at once. A reload additionally fetches it
        // again, and the response runs loadData a second time with the server copy.
        if (getIntent().getBooleanExtra(EXTRA_RELOAD, false)) {
            loadData();
            startGetReservationsByIdTask();
        } else {
            loadData();
        }

        // Tapping the info icon toggles the car description between one line and full text. The
        // flag starts true.
        findViewById(R.id.reservation_info_imageView_car_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carInfoSingleLined = !carInfoSingleLined;
                car_desc_view.setSingleLine(carInfoSingleLined);
            }
        });
        if (!isFreeFloating()) {
            findViewById(R.id.reservation_info_imageView_place_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    placeInfoSingleLined = !placeInfoSingleLined;
                    place_desc_view.setSingleLine(placeInfoSingleLined);

                }
            });
        }

        // Question definitions are fetched once per reservation id and then served from
        // PrivateCache. The loading indicator is cleared when the response or an error arrives.
        if (!PrivateCache.getInstance().containsQuestionDefinitions(reservation.getId())) {
            setLoading(true);
            GetQuestionDefinitions getQuestionDefinitions = new GetQuestionDefinitions(getSession(), reservation.getId(), Locale.getDefault(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    setLoading(false);
                }

            }) {
                @Override
                protected void deliverResponse(ArrayList<QuestionDefinition> questionDefinitions) {
                    // Sorts ascending by order, so definitions with orders 3, 1, 2 are cached as
                    // 1, 2, 3. The question dialogs are later shown in that sequence.
                    Collections.sort(questionDefinitions, new Comparator<QuestionDefinition>() {
                        @Override
                        public int compare(QuestionDefinition lhs, QuestionDefinition rhs) {
                            return lhs.getOrder() - rhs.getOrder();
                        }
                    });
                    PrivateCache.getInstance().addQuestionDefinitions(reservation.getId(), questionDefinitions);
                    setLoading(false);
                }

                @Override
                public void deliverError(RestResponse restResponse) {
                    setLoading(false);
                    onError(restResponse);
                }
            };
            getVolleySingleton().addRequestToQueue(getQuestionDefinitions, this);

        }


        openCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenClicked();

            }
        });

        // The open button is hidden when the user lacks the virtual card swipe right or the
        // runtime configuration turns the VCS package off. showOrHideButtons can hide it further
        // by time.
        if (!getSession().getProfile().getSystemuser().hasVirtualCardSwipeRight()
                || !PrivateCache.getInstance().getRuntimeConfiguration(this).getGeneralConfiguration().getPackageVcs(this)) {
            openCloseButton.setVisibility(View.GONE);
        }
        if (!isFreeFloating()) {
            expandButton = (Button) findViewById(R.id.reservation_info_button_expand);
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle args = new Bundle();
                    args.putSerializable(EXTRA_RESERVATION, reservation);
                    // On a successful extend, the dialog closes and the reservation is fetched
                    // again so the new end time and buttons are shown.
                    ExtendDialogFragment extendDialog = new ExtendDialogFragment() {

                        @Override
                        public void onExtendSuccessful() {
                            dismiss();
                            startGetReservationsByIdTask();
                        }

                    };
                    extendDialog.setArguments(args);
                    extendDialog.show(InformationActivity.this);
                }
            });
            // Extend, route and open/close buttons are registered through addEditableView in
            // MainActivity.
            addEditableView(expandButton);
        }

        if (isFreeFloating()) {
            Button routeButton = (Button) findViewById(R.id.reservation_info_button_route);
            routeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    routeToReservation();
                }
            });
            addEditableView(routeButton);
        }

        addEditableView(openCloseButton);

        // Runs once here with the intent's reservation and again at the end of every loadData.
        showOrHideButtons();
    }

    /**
     * Collects the answers given in the question dialogs. They are posted in
     * showOpenCloseWaitingDialog just before the waiting dialog opens. As a HashSet, it keeps only
     * one of any answers that are equal.
     */
    private HashSet<QuestionAnswer> answers = new HashSet<>();


    /**
     * Asks the cache for the questions to be asked before PIN input. When none are cached, for
     * example because the definitions request failed, the VCS dialog opens directly.
     */
    protected void onOpenClicked() {

        questions = PrivateCache.getInstance().getQuestionDefinitions(reservation.getId(), QuestionAskTime.BeforeInputOfPin);
        if (questions == null || questions.isEmpty()) {
            showVCSFragment();
        } else {
            showQuestionDialog(0);
        }

    }

    /**
     * Shows question i. Its answer callback dismisses it, stores the answer and shows i + 1, until
     * the last index opens the VCS dialog. With 3 questions the chain is 0, 1, 2, then VCS.
     */
    private void showQuestionDialog(final int i) {
        QuestionDialogFragment dialog = new QuestionDialogFragment() {
            @Override
            public void onQuestionAnswered(QuestionAnswer answer) {
                dismiss();
                answers.add(answer);
                // Compares against the list size, so questions must still hold the list set in
                // onOpenClicked when the callback runs.
                if (i == questions.size() - 1) {
                    showVCSFragment();
                } else {
                    showQuestionDialog(i + 1);
                }
            }
        };
        Bundle args = new Bundle();
        args.putSerializable(QuestionDialogFragment.QUESTION_DEFINITION, questions.get(i));
        args.putSerializable(QuestionDialogFragment.RESERVATION_ID, reservation.getId());
        dialog.setArguments(args);
        dialog.show(this);
    }

    private void showVCSFragment() {
        // This dialog only offers opening: possibleAction returns OnlyOpen, so the close callback
        // is left empty and the open callback forwards OnlyOpen to the waiting dialog.
        VCSDialogFragment vcsDialog = new VCSDialogFragment() {
            @Override
            public void onOpenClicked() {
                dismiss();
                showOpenCloseWaitingDialog(possibleAction());
            }

            @Override
            public void onCloseClicked() {
            }

            @Override
            public VscAction possibleAction() {
                return VscAction.OnlyOpen;
            }
        };
        vcsDialog.show(this);

    }

    /**
     * Visibility rules by time: after the end, extend (when not free-floating) and open/close
     * disappear; more than 15 minutes before the start, open/close disappears. The buttons are
     * only hidden here, never shown again.
     */
    private void showOrHideButtons() {
        boolean tooLate = isTooLate();
        if (tooLate && !isFreeFloating()) {
            expandButton = (Button) findViewById(R.id.reservation_info_button_expand);
            expandButton.setVisibility(View.GONE);
        }
        boolean tooEarly = isTooEarly();
        // lock the button
        if (tooLate || tooEarly) {
            openCloseButton.setVisibility(View.GONE);
        }
        // When a free-floating reservation has ended, the end field becomes a time field showing
        // the span from start to end via Tools.createTimeSpanString.
        if (tooLate && isFreeFloating()) {
            ((TextView) findViewById(R.id.reservation_info_textView_end_string)).setText(getString(R.string.time));
            end_value_view.setText(Tools.createTimeSpanString(reservation.getFromCalendar(), reservation.getUntilCalendar(), true,
                    false, this));
        }
    }


    /**
     * Fetches the reservation by id and makes the response the activity's current reservation,
     * then redraws through loadData. Also runs on each minute tick and after extend or change.
     */
    public void startGetReservationsByIdTask() {
        setLoading(true);
        GetReservation getReservation = new GetReservation(getSession(), reservation.getId(), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }

        }) {
            @Override
            protected void deliverResponse(Reservation reservation) {
                InformationActivity.this.reservation = reservation;
                // indexOf finds the cached entry equal to the fresh reservation, and set puts the
                // fresh copy in its place, so other screens reading the session cache see the new
                // data.
                getSession().getCache().getReservations().set(getSession().getCache().getReservations().indexOf(InformationActivity.this.reservation), InformationActivity.this.reservation);
                loadData();
            }

            @Override
            public void deliverError(RestResponse restResponse) {
                onError(restResponse);
            }
        };
        getVolleySingleton().addRequestToQueue(getReservation, this);
    }

    /**
     * Fills every view from the current reservation and repositions the map, then starts the
     * drivers request. Loading stays on until initializeParameterViews finishes.
     */
    private void loadData() {
        setLoading(true);
        car_title_view.setText(reservation.getItem().getName() + "\n"
                + reservation.getItem().getLicencePlate());
        String desc = "";

        Integer fuelLevel = reservation.getItem().getFuelLevel();
        // The fuel line is shown only for values 0 to 100, and 0 only when the configuration
        // allows it. For example 45 becomes the formatted string plus ".\n", while 120 or null add
        // nothing.
        if (fuelLevel != null && fuelLevel >= 0 && fuelLevel <= 100
                && (fuelLevel != 0 || PrivateCache.getInstance().getRuntimeConfiguration(this).getGeneralConfiguration().getShowZeroFuelLevel())) {
            desc += MessageFormat.format(getString(R.string.x_precent_fuelled), fuelLevel) + ".\n";
        }
        desc += reservation.getItem().getRemark();
        car_desc_view.setText(desc);
        Date startDate = reservation.getFromUtc();
        Date endDate = reservation.getUntilUtc();

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        String endString = timeFormat.format(endDate);
        // Reads the field directly; onCreate has already filled it through isFreeFloating.
        // Free-floating shows the end time only, other modes show the date and time on two lines.
        if (!freeFloating) {
            endString = dateFormat.format(endDate) + "\n" + endString;
        }
        end_value_view.setText(endString);

        if (!isFreeFloating()) {

            start_value_view.setText(dateFormat.format(startDate) + "\n"
                    + timeFormat.format(startDate));

            place_title_view.setText(reservation.getLocation().getName() + "\n"
                    + reservation.getCity().getName());
            place_desc_view.setText(reservation.getLocation().getRemark());

        }
        // The car's last trip end position wins (zoom 13, item icon). Otherwise the map falls back
        // to the booked location's position (zoom 12). The marker of an earlier load is replaced.
        if (marker != null)
            marker.remove();
        // The item's last trip end position wins: its marker uses the item icon at zoom 13.
        // Otherwise the booked location's position is used at zoom 12.
        if (Tools.isGPSPositionValid(reservation.getItem().getLatestTripEndPosition())) {
            LatLng latLng = new LatLng(reservation.getItem().getLatestTripEndPosition().getLatitude(), reservation.getItem().getLatestTripEndPosition().getLongitude());
            map.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(latLng, 13));

            MarkerOptions options = new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mapitem));
            marker = map.addMarker(options);
        } else {
            LatLng latLng = new LatLng(reservation.getLocation().getPosition().getLatitude(),
                    reservation.getLocation().getPosition().getLongitude());
            map.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(latLng, 12));

            MarkerOptions options = new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_single_free));
            marker = map.addMarker(options);
        }
        // Started before the map settings below, but its response arrives later, so the parameter
        // fields are built after loadData returns.
        startGetDriversRequest();
        // The map is a fixed preview: gestures and zoom controls are off.
        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        // A marker tap opens a route instead. Returning true consumes the click, so the map does
        // not also run its default marker behaviour.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                routeToReservation();
                return true;
            }
        });
        showOrHideButtons();
    }

    /**
     * True from the reservation's end instant onward, compared in UTC. At exactly the end time,
     * now is not before the end, so it already counts as too late.
     */
    private boolean isTooLate() {
        DateTime vcsEndTime = new DateTime(reservation.getUntilUtc(), DateTimeZone.UTC);
        return DateTime.now(DateTimeZone.UTC).isBefore(vcsEndTime) == false;
    }

    /**
     * Opening becomes possible 15 minutes before the start. For a start at 10:00 UTC, the
     * threshold is 09:45: at 09:44 this returns true, at 09:46 false, and at exactly 09:45 still
     * true because isAfter is strict.
     */
    private boolean isTooEarly() {
        DateTime vcsBeginTime = new DateTime(reservation.getFromUtc(), DateTimeZone.UTC).minusMinutes(15);
        DateTime now = DateTime.now(DateTimeZone.UTC);
        return now.isAfter(vcsBeginTime) == false;

    }

    /**
     * Sends each collected answer as its own request; their responses are not acted on, and the
     * waiting dialog opens without waiting for them. The action goes into the arguments as its
     * enum name.
     */
    public void showOpenCloseWaitingDialog(VscAction action) {
        for (QuestionAnswer answer : answers) {
            PostQuestionAnswer postQuestionAnswer = new PostQuestionAnswer(getSession(), answer, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }

            }) {
                @Override
                protected void deliverResponse(String s) {

                }

                @Override
                public void deliverError(RestResponse restResponse) {

                }
            };
            getVolleySingleton().addRequestToQueue(postQuestionAnswer, this);
        }
        Bundle args = new Bundle();
        args.putString("action", action.name());
        args.putSerializable("reservation", reservation);
        VCSWaitingDialogFragment dialog = new VCSWaitingDialogFragment();
        dialog.setArguments(args);
        dialog.show(InformationActivity.this);
    }

    /**
     * Finishes this activity after starting DriveActivity, so leaving DriveActivity does not
     * return to this screen.
     */
    public void startDriveActivity() {
        Intent i = new Intent(InformationActivity.this, DriveActivity.class);
        i.putExtra(EXTRA_RESERVATION, reservation);
        startActivity(i);
        useNextTransition();
        finish();
    }

    @Override
    @SuppressLint("NewApi")
    public void onBackPressed() {
        // The back transition is applied after super, which finishes the activity.
        super.onBackPressed();
        useBackTransition();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.reservation_info, menu);
        return true;
    }

    /**
     * When the profile has no more customers, change and revoke are hidden after the end or in
     * free-floating mode. Without a selected customer they are hidden in every case. Route is
     * hidden in free-floating mode, where the layout has its own route button.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!getSession().getProfile().hasMoreCustomers()) {
            if (isTooLate() || isFreeFloating()) {
                menu.findItem(R.id.reservation_info_menu_item_change).setVisible(false);
                menu.findItem(R.id.reservation_info_menu_item_revoke).setVisible(false);
            }
        }

        if (isFreeFloating()) {
            menu.findItem(R.id.reservation_info_menu_item_route).setVisible(false);
        }

        if (getSession().getCache().getSelectedCustomer() == null) {
            menu.findItem(R.id.reservation_info_menu_item_change).setVisible(false);
            menu.findItem(R.id.reservation_info_menu_item_revoke).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.reservation_info_menu_item_change) {
            // After a successful change, the dialog closes and the reservation is fetched again.
            ChangeReservationDialogFragment dialog = new ChangeReservationDialogFragment() {

                @Override
                public void onReservationChanged() {
                    dismiss();
                    startGetReservationsByIdTask();
                }

            };
            dialog.show(this);
        } else if (item.getItemId() == R.id.reservation_info_menu_item_revoke) {
            revokeReservationClicked();
        } else if (item.getItemId() == R.id.reservation_info_menu_item_route) {
            routeToReservation();
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Asks for confirmation first; only the positive button sends the delete request. The dialog
     * stays open until the request's error handler or the negative button dismisses it.
     */
    private void revokeReservationClicked() {
        revokeDialog = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle(R.string.revoke);
                alertDialogBuilder.setMessage(R.string.revoke_message);

                alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startRevokeReservationRequest();
                    }
                });

                alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                return alertDialogBuilder.create();
            }

        };
        revokeDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Deletes the reservation. On success it shows a toast and returns to the start screen. For
     * one specific failure code, it asks for a comment and retries the delete with it. Any other
     * error goes to onError.
     */
    private void startRevokeReservationRequest() {
        DeleteReservation deleteRequest = new DeleteReservation(getSession(), reservation.getId(), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }

        }) {

            @Override
            protected void deliverResponse(String s) {
                Toast.makeText(InformationActivity.this, R.string.reservation_revoked_message, Toast.LENGTH_LONG).show();
                backToStartWithoutReservation();
            }

            @Override
            public void deliverError(RestResponse response) {
                if (response.getSuccessCode() == -10205053) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(InformationActivity.this);
                    alert.setTitle(R.string.revoke);
                    alert.setMessage(R.string.revoke_callcentercomment_message);

                    // Set an EditText view to get user input
                    final EditText input = new EditText(InformationActivity.this);
                    alert.setView(input);

                    // The positive button gets no listener here; its real listener is set in
                    // onShow. A listener set that way does not close the dialog, so empty input
                    // can show a toast while the dialog stays open.
                    alert.setPositiveButton(android.R.string.ok, null);

                    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    final AlertDialog alertDialog = alert.create();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String value = input.getText().toString();
                                    // Only non-empty text is accepted. The second delete carries
                                    // it, and the dialog closes only then.
                                    if (!value.isEmpty()) {
                                        deleteWithCallcenterComment(value);
                                        alertDialog.dismiss();
                                    } else {
                                        Toast.makeText(InformationActivity.this, R.string.revoke_callcenter_error_message, Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });
                        }
                    });
                    alertDialog.show();
                } else {
                    onError(response);
                }
                // Runs for both error branches, closing the confirmation dialog behind the comment
                // dialog or the error.
                revokeDialog.dismiss();

            }
        };
        getVolleySingleton().addRequestToQueue(deleteRequest, this);
    }

    /**
     * Same delete as startRevokeReservationRequest but with the callcenter comment. Success
     * returns to the start screen without the toast.
     */
    private void deleteWithCallcenterComment(String callcenterComment) {
        DeleteReservation deleteRequest = new DeleteReservation(getSession(), reservation.getId(), callcenterComment, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }

        }) {

            @Override
            protected void deliverResponse(String s) {
                backToStartWithoutReservation();

            }

            @Override
            public void deliverError(RestResponse response) {
                onError(response);
            }

        };
        getVolleySingleton().addRequestToQueue(deleteRequest, this);
    }

    /**
     * Removes the reservation from the session's cached list so the reservations list no longer
     * shows it, then opens the all-reservations section of StartActivity.
     */
    private void backToStartWithoutReservation() {
        Intent i = new Intent(InformationActivity.this, StartActivity.class);
        getSession().getCache().getReservations().remove(reservation);
        i.putExtra(StartActivity.EXTRA_NAVIGATE_TO, StartActivity.ID_ALL_RESERVATIONS);
        // CLEAR_TOP brings back the existing StartActivity and closes activities above it,
        // including this one. The navigateTo extra tells StartActivity which section to open.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        useBackTransition();
    }

    /**
     * Uses the same position choice as loadData: the item's last trip end if valid, else the
     * booked location. It opens a maps URL with that pair as daddr, for example daddr=48.1,11.5.
     */
    private void routeToReservation() {
        if (Tools.isGPSPositionValid(reservation.getItem().getLatestTripEndPosition())) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?daddr="
                            + reservation.getItem().getLatestTripEndPosition().getLatitude() + ","
                            + reservation.getItem().getLatestTripEndPosition().getLongitude()));
            startActivity(intent);
        } else {

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?daddr="
                            + reservation.getLocation().getPosition().getLatitude() + ","
                            + reservation.getLocation().getPosition().getLongitude()));
            startActivity(intent);
        }
    }

    private boolean carInfoSingleLined = true;
    private boolean placeInfoSingleLined = true;

    /**
     * Builds the read-only parameter rows from the current reservation and hands them, with the
     * provider's custom fields and the reservation's custom values, to FieldViewHolder. Called
     * once per loadData, from the drivers response or directly when there is no selected customer.
     */
    public void initializeParameterViews(ArrayList<Driver> drivers) {
        fieldsBeforeCustomFields = new ArrayList<>();

        final boolean rideSharing = reservation.getAvailableForRideSharing();
        final String destination = reservation.getDestination();
        final String remark = reservation.getExternalRemark();
        // True only for TripInsurance; this boolean is the initial state of the insurance check
        // row.
        final boolean insurance = reservation.getInsuranceType().equals(InsuranceType.TripInsurance);

        ParameterFieldView v;
        // The reservation id row appears only when the configuration asks for it and the id is not
        // null.
        if (PrivateCache.getInstance().getRuntimeConfiguration(this).getReservationConfiguration().getShowReservationId()
                && reservation.getId() != null) {

            v = new TextParameterFieldView(this, getString(R.string.reservation_id), null, "", true, null, reservation.getId().toString(), "", false, true, false);
            fieldsBeforeCustomFields.add(v);
        }

        Double actualPrice = reservation.getActualPrice();
        if (actualPrice != null) {
            v = new TextParameterFieldView(this, getString(R.string.price), null, "", true, null, Tools.formatMoneyAmount(actualPrice, getSession().getProviderConfiguration().getCurrencySymbol()), "", false, true, false);
            fieldsBeforeCustomFields.add(v);
        }

        // Driver
        v = new ListParameterFieldView<>(drivers, this,
                reservation.getDriver(),
                getString(R.string.driver_desc), ParameterFieldType.driver,
                PrivateCache.getInstance().getRuntimeConfiguration(this).getReservationConfiguration().getReservationShowDriver(this),
                true);
        fieldsBeforeCustomFields.add(v);

        // Rideshare
        v = new CheckParameterFieldView(this, getString(R.string.rideshare_desc),
                getString(R.string.rideshare_value),
                ParameterFieldType.availableForRideSharing, rideSharing,
                getSession().getProviderConfiguration().getReservationDetails()
                        .getRidesharingDestinationFieldBehaviour()
                        .isRideSharingVisible(),
                true);
        fieldsBeforeCustomFields.add(v);


        // Destination
        v = new TextParameterFieldView(this, getString(R.string.destination_desc),
                (CheckParameterFieldView) v, getString(R.string.destination_error),
                true, ParameterFieldType.destination, destination,
                "", true,
                getSession()
                        .getProviderConfiguration()
                        .getReservationDetails()
                        .getRidesharingDestinationFieldBehaviour()
                        .isDestinationFieldVisible(),
                true);
        fieldsBeforeCustomFields.add(v);

        // Remark
        v = new TextParameterFieldView(this, getString(R.string.remark_desc), null, null,
                false, ParameterFieldType.externalRemark, remark, "", true,
                PrivateCache.getInstance().getRuntimeConfiguration(this).getReservationConfiguration().getReservationShowRemark(this),
                true);
        fieldsBeforeCustomFields.add(v);


        // Insurance
        v = new CheckParameterFieldView(this, getString(R.string.insurance_desc),
                getString(R.string.insurance_value),
                ParameterFieldType.insuranceType, insurance,
                getSession().getProviderConfiguration().getReservationDetails().isInsuranceFieldVisible(),
                true);

        fieldsBeforeCustomFields.add(v);

        // The TAN row needs the configuration flag, a non-null TAN and a layout that is not
        // free-floating.
        if (PrivateCache.getInstance().getRuntimeConfiguration(this).getReservationConfiguration().getShowTAN() && reservation.getTan() != null && !isFreeFloating()) {
            v = new TextParameterFieldView(this, getString(R.string.tan), null, "", true, null, reservation.getTan(), "", false, true, false);
            fieldsBeforeCustomFields.add(v);
        }

        LinearLayout ll = (LinearLayout) findViewById(R.id.reservation_info_additional_fields);
        // Clears the rows of any earlier call, since this runs again on every reload and would
        // otherwise add the fields twice.
        ll.removeAllViews();
        // The holder object is not kept; the target layout is passed into its constructor.
        new FieldViewHolder(fieldsBeforeCustomFields, getSession().getProviderConfiguration().getCustomFields(), null, reservation.getCustomFieldValues(), this, ll, false);
        // Ends the loading state that loadData started.
        setLoading(false);
    }

    /**
     * Drivers are fetched for the selected customer only. Without one, an empty list is used so
     * the fields are still built and loading ends.
     */
    private void startGetDriversRequest() {
        if (getSession().getCache().getSelectedCustomer() != null) {
            GetDrivers getDrivers = new GetDrivers(getSession(), getSession().getCache().getSelectedCustomer().getId(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }

            }) {
                @Override
                protected void deliverResponse(ListResponse<Driver> drivers) {
                    initializeParameterViews(drivers.getListData());

                }

                @Override
                public void deliverError(RestResponse restResponse) {
                    onError(restResponse);

                }
            };
            getVolleySingleton().addRequestToQueue(getDrivers, this);
        } else {
            initializeParameterViews(new ArrayList<Driver>());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // ACTION_TIME_TICK is broadcast by the system once a minute, so while started the
        // reservation is fetched again every minute. This keeps the time-based button rules and
        // data current.
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    startGetReservationsByIdTask();
                }

            }
        };
        registerReceiver(_broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

    }

    @Override
    public void onStop() {
        super.onStop();
        if (_broadcastReceiver != null) {
            unregisterReceiver(_broadcastReceiver);
        }
    }


    public Reservation getReservation() {
        return reservation;
    }

    public ArrayList<ParameterFieldView> getFieldsBeforeCustomFields() {
        return fieldsBeforeCustomFields;
    }

    /**
     * The reservation and action reported by the waiting dialog are not used; DriveActivity gets
     * this activity's current reservation.
     */
    @Override
    public void onVCSSuccessful(Reservation reservation, VscAction action) {
        startDriveActivity();
    }
}
