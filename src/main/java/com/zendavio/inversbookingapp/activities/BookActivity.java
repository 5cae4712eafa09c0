/*
 * Shows one reservation offer for confirmation and books it. onCreate reads the offer, an optional
 * estimate and an optional map element from the launching intent. It picks one of two layouts,
 * depending on whether the provider runs in free-floating-only mode, and fills the vehicle, cost,
 * place and time views and a static map marker. A driver-list request then builds the editable
 * parameter and custom fields. Booking checks those fields (outside free-floating mode), posts the
 * reservation and fetches the created record. It then either returns to the start screen or, when
 * the start button set directVCS, opens the VCS dialog.
 */
package com.zendavio.inversbookingapp.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.zendavio.inversbookingapp.custom_fields.AbstractFieldView;
import com.zendavio.inversbookingapp.custom_fields.CheckParameterFieldView;
import com.zendavio.inversbookingapp.custom_fields.CustomFieldView;
import com.zendavio.inversbookingapp.custom_fields.FieldViewHolder;
import com.zendavio.inversbookingapp.custom_fields.ListParameterFieldView;
import com.zendavio.inversbookingapp.custom_fields.ParameterFieldView;
import com.zendavio.inversbookingapp.custom_fields.TextParameterFieldView;
import com.zendavio.inversbookingapp.enums.ParameterFieldType;
import com.zendavio.inversbookingapp.fragments.VCSDialogFragment;
import com.zendavio.inversbookingapp.fragments.VCSWaitingDialogFragment;
import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.CustomFieldValue;
import com.zendavio.iwla.entities.Customer;
import com.zendavio.iwla.entities.Driver;
import com.zendavio.iwla.entities.Estimate;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.entities.MapElement;
import com.zendavio.iwla.entities.PostReservationData;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.entities.ReservationOffer;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.enums.CheckResult;
import com.zendavio.iwla.enums.CheckResultType;
import com.zendavio.iwla.enums.FreeFloatingMode;
import com.zendavio.iwla.enums.InsuranceType;
import com.zendavio.iwla.enums.UsageStateType;
import com.zendavio.iwla.enums.VscAction;
import com.zendavio.iwla.requests.GetDrivers;
import com.zendavio.iwla.requests.GetReservation;
import com.zendavio.iwla.requests.PostReservation;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * As the VCSRunner of the waiting dialog, it receives onVCSSuccessful. That callback returns to
 * the start screen with the reservation marked as in use.
 */
public class BookActivity extends MainActivity implements VCSWaitingDialogFragment.VCSRunner {

    /**
     * Keys for the intent extras read in onCreate. The offer extra must be present because its
     * fields are read without a null check, while the estimate and map element extras may be
     * absent.
     */
    public static final String EXTRA_ESTIMATE = "estimate";

    public static final String EXTRA_MAP_ELEMENT = "map_element";

    public static final String EXTRA_OFFER = "offer";

    private GoogleMap map;

    private ScrollView scrollView;

    private MapElement mapElement;

    private ReservationOffer offer;

    private Estimate estimate;

    private Customer customer;

    /**
     * Toggled by the car info icon; each tap switches the description between one line and full
     * text. It starts collapsed.
     */
    private boolean carInfoSingleLined = true;

    /**
     * Same toggle for the place description, wired only in the station layout where that view
     * exists.
     */
    private boolean placeInfoSingleLined = true;

    private ImageView car_image_view;

    private TextView car_title_view;

    private TextView car_desc_view;

    private TextView start_value_view;

    private TextView end_value_view;

    private TextView place_title_view;

    private TextView place_desc_view;

    /**
     * Created in initializeParameterViews once the driver list arrives; onBookClicked reads it
     * outside free-floating mode.
     */
    private FieldViewHolder fieldsHolder;

    /**
     * Default label colour, taken from the car title text, so that a later booking attempt can
     * reset labels that a failed check turned red.
     */
    private ColorStateList labelColor;

    BroadcastReceiver _broadcastReceiver;

    /**
     * Chooses the branch taken after the created reservation is fetched. When true, the VCS dialog
     * opens; when false, the app returns to the start screen. The start button sets it and the
     * book button clears it.
     */
    boolean directVCS = false;

    /**
     * True only for FreeFloatingOnly; every other mode gets the station layout with start time and
     * place. It reads the provider configuration on every call.
     */
    private boolean isFreeFloating() {
        return getSession().getProviderConfiguration().getFreeFloatingMode() == FreeFloatingMode.FreeFloatingOnly;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // set title
        setTitle(R.string.new_reservation_title);

        // get map element

        mapElement = (MapElement)getIntent().getSerializableExtra(EXTRA_MAP_ELEMENT);

        // In free-floating mode the start button is made visible only when the user has the VCS
        // right and both the VCS package and start-directly options are enabled. Otherwise it
        // keeps its layout visibility.
        if(isFreeFloating()){
            setContentView(R.layout.information_free, true);

            Button startButton = (Button)findViewById(R.id.reservation_info_button_start);
            if(getSession().getProfile().getSystemuser().hasVirtualCardSwipeRight() && PrivateCache.getInstance().getRuntimeConfiguration(this).getGeneralConfiguration().getPackageVcs(this) && PrivateCache.getInstance().getRuntimeConfiguration(this).getGeneralConfiguration().getEnableStartDirectly()){
                startButton.setVisibility(View.VISIBLE);
            }
            startButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The flag must be set before onBookClicked, because the asynchronous booking
                    // callback reads it later.
                    directVCS = true;
                    onBookClicked();
                }
            });
            addEditableView(startButton);
            addEditableView(findViewById(R.id.reservation_info_button_book));
            addEditableView(findViewById(R.id.reservation_info_button_route));
        }else{
            setContentView(R.layout.information, true);
            addEditableView(findViewById(R.id.reservation_info_button_book));
        }

        // The offer has to be read before initImage, which passes it to the image loader.
        offer = (ReservationOffer)getIntent().getSerializableExtra(EXTRA_OFFER);
        estimate = (Estimate)getIntent().getSerializableExtra(EXTRA_ESTIMATE);

        initImage();
        customer = getSession().getCache().getSelectedCustomer();
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Loading stays on until initializeParameterViews turns it off after the driver list has
        // arrived.
        setLoading(true);

        scrollView = (ScrollView)findViewById(R.id.reservation_info_scrollView);

        car_title_view = (TextView)findViewById(R.id.reservation_info_textView_car_title);
        car_desc_view = (TextView)findViewById(R.id.reservation_info_textView_car_desc);
        end_value_view = (TextView)findViewById(R.id.reservation_info_textView_end_value);
        // These three views are looked up only in the station layout. In free-floating mode they
        // stay null, and each later use of them is guarded by isFreeFloating.
        if(!isFreeFloating()){
            start_value_view = (TextView)findViewById(R.id.reservation_info_textView_start_value);
            place_title_view = (TextView)findViewById(R.id.reservation_info_textView_place_title);
            place_desc_view = (TextView)findViewById(R.id.reservation_info_textView_place_desc);
        }
        findViewById(R.id.reservation_info_imageView_car_info).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                carInfoSingleLined = !carInfoSingleLined;
                car_desc_view.setSingleLine(carInfoSingleLined);

            }
        });
        if(!isFreeFloating())
        findViewById(R.id.reservation_info_imageView_place_info).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                placeInfoSingleLined = !placeInfoSingleLined;
                place_desc_view.setSingleLine(placeInfoSingleLined);

            }
        });


        // The description is built from parts joined with ", ". A class booking lists cost, then
        // category remark; an item booking lists fuel text, cost, then item remark. Empty cost or
        // remark parts are skipped, so an item with fuel 80, no estimate and an empty remark shows
        // only the fuel text.
        String costString = "";
        if(estimate != null) {
            costString = Tools.formatMoneyAmount(estimate.getTotal() ,getSession().getProviderConfiguration().getCurrencySymbol());
        }
        ArrayList<String> descList = new ArrayList<String>();
        if(offer.isClassbooked()){
            car_title_view.setText(offer.getCategory().getName());
            if(!costString.isEmpty())
                descList.add(costString);
            if(!offer.getCategory().getRemark().isEmpty())
                descList.add(offer.getCategory().getRemark());
        }else{

            car_title_view.setText(offer.getItem().getName() + "\n" + offer.getItem().getLicencePlate());
            Integer fuelLevel = offer.getItem().getFuelLevel();
            // If the item has no fuel level, the map element's representative item is used
            // instead. A null anywhere in that chain yields -1, which fails the range check below,
            // so no fuel text is shown.
            if(fuelLevel == null && mapElement != null){
                try{
                    fuelLevel = mapElement.getRepresentativeItem().getFuelLevel();
                }catch (NullPointerException e){
                    fuelLevel = -1;
                }
            }
            // Only levels 0 to 100 produce text. A level of 0 is added only when the configuration
            // enables showing zero fuel, so 0 with that option off gives no fuel part.
            if(fuelLevel != null && fuelLevel >= 0 && fuelLevel <= 100){
                String fuelString = MessageFormat.format(getString(R.string.x_precent_fuelled), fuelLevel);
                if(!fuelString.isEmpty() && (fuelLevel != 0 || PrivateCache.getInstance().getRuntimeConfiguration(this).getGeneralConfiguration().getShowZeroFuelLevel())){
                    descList.add(fuelString);
                }
            }
            if(!costString.isEmpty())
                descList.add(costString);
            if(!offer.getItem().getRemark().isEmpty())
                descList.add(offer.getItem().getRemark());
        }

        car_desc_view.setText(TextUtils.join(", ", descList));
        if(!isFreeFloating()) {
            place_title_view.setText(offer.getCity().getName() + "\n" + offer.getLocation().getName());
            place_desc_view.setText(offer.getLocation().getRemark());

            // Start and end are shown as short date and short time on two lines, using the
            // device's default locale.
            Date endDate = offer.getUntilUtc();
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            end_value_view.setText(dateFormat.format(endDate) + "\n" + timeFormat.format(endDate));
            Date startDate = offer.getFromUtc();
            start_value_view.setText(dateFormat.format(startDate) + "\n" + timeFormat.format(startDate));
        }else{

            // Free-floating offers show no end time, so the whole end row and its separator are
            // hidden.
            findViewById(R.id.reservation_info_textView_end_string).setVisibility(View.GONE);
            findViewById(R.id.reservation_info_textView_end_value).setVisibility(View.GONE);
            findViewById(R.id.reservation_info_imageView_end_icon).setVisibility(View.GONE);
            findViewById(R.id.reservation_info_sep_view3).setVisibility(View.GONE);
        }

        // getMap on the map fragment returns the map here, and it is used right away.
        map = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.reservation_info_map_fragment)).getMap();

        // The marker goes to the item's last trip end at zoom 13 when that position is valid.
        // Otherwise it goes to the location's position at zoom 12 with the free-slot icon.
        // routeToReservation uses the same choice.
        if(Tools.isGPSPositionValid(offer.getItem().getLatestTripEndPosition())){

            LatLng center = new LatLng(offer.getItem().getLatestTripEndPosition().getLatitude(), offer.getItem().getLatestTripEndPosition().getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 13));
            map.addMarker(new MarkerOptions().position(center).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mapitem)));
        }else{
            LatLng center = new LatLng(offer.getLocation().getPosition().getLatitude(), offer.getLocation().getPosition().getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 12));
            map.addMarker(new MarkerOptions().position(center).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_single_free)));
        }
        // All gestures are off, so the map is only a preview; tapping the marker opens the route
        // instead. Returning true consumes the click, so the map does not apply its own marker
        // behaviour.
        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                routeToReservation();
                return true;
            }
        });

        // The open/close button is always hidden here. The expand button is hidden only in the
        // station layout.
        findViewById(R.id.reservation_info_button_open_close).setVisibility(View.GONE);
        if(!isFreeFloating()) {
            findViewById(R.id.reservation_info_button_expand).setVisibility(View.GONE);
        }

        Button bookButton = (Button)findViewById(R.id.reservation_info_button_book);
        if(isFreeFloating()){
            // In free-floating mode the book button text contains the offer's end time, formatted
            // as a short time.
            String buttonText = MessageFormat.format(getString(R.string.reserve_until), DateFormat.getTimeInstance(DateFormat.SHORT).format(offer.getUntilUtc()));
            bookButton.setText(buttonText);
        }
        addEditableView(bookButton);
        bookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A failed start-directly attempt may have set directVCS: this booking returns to the
                // start screen.
                directVCS = false;
                onBookClicked();
            }
        });
        if(isFreeFloating()){
            Button routeButton = (Button)findViewById(R.id.reservation_info_button_route);
            routeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    routeToReservation();
                }
            });
            addEditableView(routeButton);
        }


        // Loads the drivers of the selected customer, and the response builds the parameter
        // fields. Server errors go to onError. Until this returns, fieldsHolder is null and
        // loading stays on.
        GetDrivers req = new GetDrivers(getSession(), customer.getId(), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected void deliverResponse(ListResponse<Driver> response) {
                initializeParameterViews(response.getListData());
            }

            @Override
            public void deliverError(RestResponse response) {
                onError(response);
            }
        };
        getVolleySingleton().addRequestToQueue(req, this);



    }




    /**
     * Loads the offer's image from the session base URL into the car view at 500 by 500, with
     * item_dummy passed as both placeholder drawables.
     */
    private void initImage() {
        car_image_view = (ImageView)findViewById(R.id.reservation_info_imageView_car);
        getVolleySingleton().loadImage(getSession().getBaseURL(), offer, car_image_view, R.drawable.item_dummy, R.drawable.item_dummy, 500,500);
    }

    /**
     * Picks the same target as the map marker: the last trip end if valid, otherwise the location.
     * It opens a maps directions URL with those coordinates through an ACTION_VIEW intent, so any
     * app that handles it can show the route.
     */
    private void routeToReservation() {
        if(Tools.isGPSPositionValid(offer.getItem().getLatestTripEndPosition())){
            final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + offer.getItem().getLatestTripEndPosition().getLatitude() + "," + offer.getItem().getLatestTripEndPosition().getLongitude()));
            startActivity(intent);
        }else{
            final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + offer.getLocation().getPosition().getLatitude() + "," + offer.getLocation().getPosition().getLongitude()));
            startActivity(intent);
        }
    }

    /**
     * Outside free-floating mode this first checks the fields, then collects their values into the
     * request. Free-floating bookings send only the offer id.
     */
    public void onBookClicked() {
        PostReservationData postReservationData = new PostReservationData();

        if(!isFreeFloating()){

            // Labels are reset before checking, so a field that was fixed since the last attempt
            // loses its red colour.
            for(AbstractFieldView afv : fieldsHolder.getAllFields()){
                if(afv.isShown())
                    afv.getLabelView().setTextColor(labelColor);
            }

            // Each invalid field's label turns red and its message is added as a "- " line. Two
            // invalid fields A and B give "- A\n- B". The view scrolls to the bottom of the first
            // invalid row, and the booking is aborted before any request is sent.
            ArrayList<AbstractFieldView> checkFields = fieldsHolder.checkFields();
            if(!checkFields.isEmpty()){
                String errorMessage = "";
                boolean first = true;
                for(AbstractFieldView afv : checkFields){
                    afv.getLabelView().setTextColor(getResources().getColor(android.R.color.holo_red_light));
                    if(!first)
                        errorMessage += "\n";

                    first = false;
                    errorMessage += "- " + afv.checkValue();
                }
                scrollView.smoothScrollTo(0, checkFields.get(0).getRow(false, true).getBottom());
                Tools.showError(this, errorMessage, true);

                return;
            }

            // Custom field values are keyed by field number, so if two fields share a number, the
            // later one wins.
            HashMap<Integer, CustomFieldValue> customFieldValues = new HashMap<Integer, CustomFieldValue>();
            for(AbstractFieldView cfv : fieldsHolder.getAllFields() ){

                if(cfv instanceof CustomFieldView){
                    customFieldValues.put(((CustomFieldView) cfv).getCustomField().getFieldNumber(), ((CustomFieldView) cfv).getValue());
                }

                // Parameter fields fill the matching setter by type. The casts depend on each
                // field type returning that value class, and types not listed are ignored.
                if(cfv instanceof ParameterFieldView){
                    ParameterFieldType  type = ((ParameterFieldView)cfv).getType();
                    switch (type) {
                        case availableForRideSharing: {
                            postReservationData.setAvailableForRideSharing((Boolean)cfv.getValue());
                            break;
                        }
                        case callcenterComment: {
                            postReservationData.setCallcenterComment((String)cfv.getValue());
                            break;
                        }
                        case destination: {
                            postReservationData.setDestination((String)cfv.getValue());
                            break;
                        }
                        case driver: {
                            postReservationData.setDriver((Driver)cfv.getValue());
                            break;
                        }
                        case externalRemark: {
                            postReservationData.setExternalRemark((String)cfv.getValue());
                            break;
                        }
                        case insuranceType: {
                            // A checked insurance box maps to TripInsurance; an unchecked box maps
                            // to NoInsurance.
                            postReservationData.setInsuranceType((Boolean)cfv.getValue() ? InsuranceType.TripInsurance : InsuranceType.NoInsurance);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            postReservationData.setCustomFieldValues(customFieldValues);
        }

        // The post returns only the new reservation id, so a second request fetches the full
        // reservation before either follow-up path runs. Errors in either step go to onError.
        setLoading(true);
        postReservationData.setOfferId(offer.getId());
        PostReservation req = new PostReservation(getSession(), postReservationData,  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected void deliverResponse(int reservationId) {

                GetReservation req = new GetReservation(getSession(), reservationId, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
                    @Override
                    protected void deliverResponse(Reservation response) {
                        // A plain booking returns to the start screen with a confirmation toast. A
                        // start-directly booking opens the VCS dialog and stays on this screen
                        // until the dialog reports success.
                        if(!directVCS){
                            backToStartWithReservation(response, false);

                            Toast.makeText(BookActivity.this, R.string.reservation_created_message, Toast.LENGTH_LONG).show();
                        }else{
                            showVcsDialog(response);
                        }
                    }

                    @Override
                    public void deliverError(RestResponse response) {
                        onError(response);
                    }
                };
                getVolleySingleton().addRequestToQueue(req, BookActivity.this);

            }

            @Override
            public void deliverError(RestResponse response) {
                onError(response);
            }
        };
        getVolleySingleton().addRequestToQueue(req, this);
    }

    /**
     * Adds the reservation to the session cache and re-sorts it so the start screen lists it in
     * order. When started is true, the state is set to CurrentlyInUse before the reservation goes
     * into the intent. CLEAR_TOP brings an existing StartActivity to the front and closes the
     * activities above it, including this one.
     */
    private void backToStartWithReservation(Reservation reservation, boolean started) {
        Intent i = new Intent(BookActivity.this, StartActivity.class);
        getSession().getCache().getReservations().add(reservation);
        getSession().getCache().sortReservations();
        if(started){
            reservation.setUsageState(UsageStateType.CurrentlyInUse);
        }
        i.putExtra("reservation", reservation);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        useBackTransition();
    }

    /**
     * Builds the reservation fields from the driver list. The customer's main driver is
     * preselected when an id matches; if several match, the last one wins, and with no match
     * nothing is preselected. Each field's visibility comes from the runtime or provider
     * configuration. Ride sharing and insurance start unchecked, destination and remark start
     * empty, and the destination field is tied to the ride-sharing field with its own error text.
     */
    private void initializeParameterViews(List<Driver> drivers) {

        // build ParameterFields
        ArrayList<ParameterFieldView> fieldsBeforeCustomFields = new ArrayList<ParameterFieldView>();
        boolean rideSharing = false;
        String destination = "";
        String remark = "";
        boolean insurance = false;
        Driver preSelectedDriver = null;
        if(customer.getMainDriverId() != null){
            for(Driver driver : drivers){
                if(driver.getId().equals(customer.getMainDriverId())){
                    preSelectedDriver = driver;
                }

            }
        }
        ListParameterFieldView<Driver> driverField = new ListParameterFieldView<Driver>(drivers, this, preSelectedDriver, getString(R.string.driver_desc), ParameterFieldType.driver,  PrivateCache.getInstance().getRuntimeConfiguration(this).getReservationConfiguration().getReservationShowDriver(this), true);
        fieldsBeforeCustomFields.add(driverField);
        CheckParameterFieldView rideSharingField = new CheckParameterFieldView(this, getString(R.string.rideshare_desc), getString(R.string.rideshare_value), ParameterFieldType.availableForRideSharing, rideSharing, getSession().getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isRideSharingVisible(), true);
        fieldsBeforeCustomFields.add(rideSharingField);
        TextParameterFieldView destinationField = new TextParameterFieldView(this, getString(R.string.destination_desc), rideSharingField, getString(R.string.destination_error), true,ParameterFieldType.destination, destination, "",true, getSession().getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isDestinationFieldVisible(), true);
        fieldsBeforeCustomFields.add(destinationField);
        TextParameterFieldView remarkField = new TextParameterFieldView(this, getString(R.string.remark_desc), null, null, false, ParameterFieldType.externalRemark, remark, "", true, PrivateCache.getInstance().getRuntimeConfiguration(this).getReservationConfiguration().getReservationShowRemark(this), true);
        fieldsBeforeCustomFields.add(remarkField);
        CheckParameterFieldView insuranceField = new CheckParameterFieldView(this, getString(R.string.insurance_desc), getString(R.string.insurance_value), ParameterFieldType.insuranceType, insurance, getSession().getProviderConfiguration().getReservationDetails().isInsuranceFieldVisible() , true);
        fieldsBeforeCustomFields.add(insuranceField);

        ArrayList<ParameterFieldView> fieldsAfterCustomFields = new ArrayList<ParameterFieldView>();
        // Warning check results add a callcenter comment field after the custom fields. The field
        // label is the title plus one "\n-" line per warning, so two warnings W1 and W2 give the
        // title, then "-W1" and "-W2" on new lines.
        ArrayList<CheckResult> checkResults = offer.getCheckResultsForCheckResultType(CheckResultType.Warning);
        if(!checkResults.isEmpty()){
            String message = getString(R.string.reservation_callcentercomment_title);

            // The emptiness check runs before summary is removed. An offer whose only warning is
            // summary still gets the field, with just the title as its label. List.remove removes
            // only the first occurrence.
            checkResults.remove(CheckResult.summary);
            for(CheckResult cr : checkResults){
                message += "\n-";
                message += getString(Tools.getErrorStringRessourceIdForCheckResult(cr));
            }

            TextParameterFieldView callcenterCommentField = new TextParameterFieldView(this, message,  null, getString(R.string.reservation_callcentercomment_error), false, ParameterFieldType.callcenterComment, "", getString(R.string.reservation_callcentercomment_hint), false, true, true);
            fieldsAfterCustomFields.add(callcenterCommentField);
        }

        // add fields to the layout
        LinearLayout ll = (LinearLayout)findViewById(R.id.reservation_info_additional_fields);
        // Clearing the container first keeps earlier fields from piling up if this method runs
        // again.
        ll.removeAllViews();
        fieldsHolder = new FieldViewHolder(fieldsBeforeCustomFields, getSession().getProviderConfiguration().getCustomFields(), fieldsAfterCustomFields, null,  this, ll, true);

        // The label colour is captured only after the field views are built, and loading ends
        // here, which enables booking.
        labelColor = car_title_view.getTextColors();
        setLoading(false);

    }

    /**
     * plays the back transition after leaving the screen
     */
    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // The back transition runs after the superclass has handled the press.
        useBackTransition();
    }

    /**
     * main listener for options menu item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button is routed through onBackPressed, so it plays the same back
        // transition. Other items go to the parent.
        boolean result = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * The dialog offers only the open action and cannot be cancelled, so the user must choose.
     * Open dismisses it and hands the same reservation to the waiting dialog. Close has no effect
     * here.
     */
    public void showVcsDialog(final Reservation reservation) {
        VCSDialogFragment vcsDialogFragment = new VCSDialogFragment() {
            @Override
            public VscAction possibleAction() {
                return VscAction.OnlyOpen;
            }

            @Override
            public void onOpenClicked() {
                dismiss();
                showOpenCloseWaitingDialog(reservation, VscAction.OnlyOpen);
            }

            @Override
            public void onCloseClicked() {
            }

        };

        vcsDialogFragment.setCancelable(false);
        vcsDialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * The action is passed as its enum name under "action", and the reservation is passed as a
     * serializable under "reservation".
     */
    public void showOpenCloseWaitingDialog(Reservation reservation, VscAction action) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action.name());
        bundle.putSerializable("reservation", reservation);
        VCSWaitingDialogFragment vcsWaitingDialog = new VCSWaitingDialogFragment();
        vcsWaitingDialog.setArguments(bundle);
        vcsWaitingDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * started is true, so the reservation is marked CurrentlyInUse before returning. Unlike the
     * plain booking path, no toast is shown.
     */
    @Override
    public void onVCSSuccessful(Reservation reservation, VscAction action) {
        backToStartWithReservation(reservation, true);
    }
}
