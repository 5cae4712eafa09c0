/*
 * Shows a dialog where the user moves a reservation's start and end and edits its editable fields,
 * then submits the change in three chained server calls. onCreateView loads the reservation and
 * provider custom fields from the host InformationActivity, fills the date and time boxes, and
 * wires the pickers to the two setters, which keep the end after the start. The OK button runs
 * startChangeReservationTask; its callbacks lead to checkFieldsAndMoveOn, then
 * checkNotOkChecksAndSendConfirm, then sendConfirm, and finally to the subclass's
 * onReservationChanged. Each step's error path calls setLoading(false), so the form becomes usable
 * again.
 */
package com.zendavio.inversbookingapp.fragments;

import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.activities.InformationActivity;
import com.zendavio.inversbookingapp.constants.Preferences;
import com.zendavio.inversbookingapp.custom_fields.AbstractFieldView;
import com.zendavio.inversbookingapp.custom_fields.CustomFieldView;
import com.zendavio.inversbookingapp.custom_fields.FieldViewHolder;
import com.zendavio.inversbookingapp.custom_fields.ParameterFieldView;
import com.zendavio.inversbookingapp.enums.ParameterFieldType;
import com.zendavio.inversbookingapp.tools.SmoothProgressBar;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.CustomField;
import com.zendavio.iwla.entities.CustomFieldValue;
import com.zendavio.iwla.entities.Driver;
import com.zendavio.iwla.entities.ListResponse;
import com.zendavio.iwla.entities.PostReservationData;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.entities.ReservationOffer;
import com.zendavio.iwla.entities.ReservationRequest;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.enums.CheckResult;
import com.zendavio.iwla.enums.CheckResultType;
import com.zendavio.iwla.enums.InsuranceType;
import com.zendavio.iwla.requests.GetReservationOffers;
import com.zendavio.iwla.requests.PostReservationRequest;
import com.zendavio.iwla.requests.PutReservation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.joda.time.DateTime;

/**
 * Subclasses only supply onReservationChanged; the host activity must be an InformationActivity,
 * because every server call and the reservation itself are obtained through it.
 */
public abstract class ChangeReservationDialogFragment extends StyledDialogFragment {

	/**
	 * Length in hours read from preferences; when a new start or end breaks the order, the other
	 * end is moved this many hours away.
	 */
	private int stdBookingLength;
	private EditText editTextFromDate;
	private EditText editTextFromTime;
	private EditText editTextUntilDate;
	private EditText editTextUntilTime;
	/**
	 * The interval being edited; once both ends are set, the setters keep dateTimeUntil strictly
	 * after dateTimeFrom.
	 */
	private DateTime dateTimeFrom;
	private DateTime dateTimeUntil;
	/**
	 * Holds only the editable parameter fields copied from the activity in onCreateView.
	 */
	private ArrayList<ParameterFieldView> fieldsBeforeCustomFields;
	private ArrayList<CustomField> customFields;
	private ScrollView scrollView;
	private FieldViewHolder fieldsHolder;
	/**
	 * Normal label colour, taken from the "from" label, used to undo the red marks left by a
	 * failed validation.
	 */
	private ColorStateList labelColor;
	/**
	 * Views disabled while a request runs; created lazily by addEditableView and filled in
	 * onCreateView before any request can start.
	 */
	private ArrayList<View> editableViews;
	private Reservation reservation;

	/**
	 * The cast throws ClassCastException if the fragment is hosted by any other activity.
	 */
	private InformationActivity getInformationActivity() {
		return (InformationActivity) getActivity();
	}

	private void addEditableView(View view) {
		if (editableViews == null) {
			editableViews = new ArrayList<View>();
		}
		editableViews.add(view);
	}

	/**
	 * Looks up the progress bar through getView(), so it only works after onCreateView has
	 * returned a view.
	 */
	private void setLoading(boolean loading) {
		for (View view : editableViews) {
			view.setEnabled(!loading);
		}
		fieldsHolder.setEnabled(!loading);
		SmoothProgressBar bar = (SmoothProgressBar) getView().findViewById(
				R.id.change_reservation_progressBarLoading);
		if (loading) {
			bar.setVisibility(View.VISIBLE);
		} else {
			bar.setVisibility(View.GONE);
		}
	
	}
	
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.change_reservation, null);
		setTitle(R.string.change_reservation);
		// The reservation must be read before FieldViewHolder is built, since its stored custom
		// field values are passed in.
		reservation = getInformationActivity().getReservation();
		customFields = getInformationActivity().getSession()
				.getProviderConfiguration().getCustomFields();
		fieldsBeforeCustomFields = new ArrayList<ParameterFieldView>();
		if (getInformationActivity() != null
				&& getInformationActivity().getFieldsBeforeCustomFields() != null) {
			for (ParameterFieldView pfv : getInformationActivity()
					.getFieldsBeforeCustomFields()) {
				// Parameter fields that are not editable are left out of the change form.
				if (pfv.isEditable()) {
					fieldsBeforeCustomFields.add(pfv);
				}
				
			}

			
		}
		
		scrollView = (ScrollView) view.findViewById(R.id.change_reservation_scrollview);

		// Custom Fields and Dynamic Fields

		LinearLayout ll = (LinearLayout) view
				.findViewById(R.id.change_reservation_additional_fields);
		// FieldViewHolder gets the editable parameter fields, the provider custom fields, the
		// reservation's stored values and the container ll; validation and value read-back later
		// go through it.
		fieldsHolder = new FieldViewHolder(fieldsBeforeCustomFields,
				customFields, null,reservation.getCustomFieldValues(), getActivity(), ll, true);

		labelColor = ((TextView) view
				.findViewById(R.id.change_reservation_textViewFrom)).getTextColors();
		editTextFromDate = (EditText) view
				.findViewById(R.id.change_reservation_editTextFromDate);
		editTextFromDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFromDateClicked(v);
			}
		});
		editTextFromTime = (EditText) view
				.findViewById(R.id.change_reservation_editTextFromTime);
		editTextFromTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFromTimeClicked(v);
			}
		});
		editTextUntilDate = (EditText) view
				.findViewById(R.id.change_reservation_editTextUntilDate);
		editTextUntilDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onUntilDateClicked(v);
			}
		});
		editTextUntilTime = (EditText) view
				.findViewById(R.id.change_reservation_editTextUntilTime);
		editTextUntilTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onUntilTimeClicked(v);
			}
		});
		
		// Must be read before the setters below, which use it when they repair the interval.
		stdBookingLength = Preferences
				.getStdBookingLength(PreferenceManager
						.getDefaultSharedPreferences(getActivity()));
		// From is set while dateTimeUntil is still null, so no adjustment happens; the until call
		// then moves from back stdBookingLength hours if the stored end is not after the start.
		setDateTimeFrom(new DateTime(reservation.getFrom()), true);
		setDateTimeUntil(new DateTime(reservation.getUntil()), true);
		
		Button buttonOk = (Button) view.findViewById(R.id.change_reservation_buttonOk);
		// Registered so setLoading can disable the button and all four date/time boxes during
		// requests.
		addEditableView(buttonOk);
		addEditableView(editTextFromDate);
		addEditableView(editTextFromTime);
		addEditableView(editTextUntilDate);
		addEditableView(editTextUntilTime);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startChangeReservationTask();
			}
		});

		return view;
	}
	
	private void startChangeReservationTask(){
		
		setLoading(true);
		
		// The change request carries the interval currently shown, not the reservation's stored
		// times.
		ReservationRequest reservationRequest=reservation.createChangeRequest(dateTimeFrom.toDate(), dateTimeUntil.toDate());
		PostReservationRequest request = new PostReservationRequest(getSession(),
				reservationRequest, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				}) {

			// The posted request yields an id, which is used to fetch the offers computed for that
			// change.
			@Override
			public void deliverRequestId(int requestId) {

				GetReservationOffers request=new GetReservationOffers(getSession(), requestId, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				}) {

					@Override
					protected void deliverResponse(ListResponse<ReservationOffer> response) {
						// Only the first offer in the list is evaluated and confirmed.
						checkFieldsAndMoveOn(response
								.getListData().get(0));
						
					}

					@Override
					public void deliverError(RestResponse restResponse) {
						// On failure the error is reported and the form is re-enabled, so the user
						// can retry.
						onError(restResponse);
						setLoading(false);
					}
				};
				getInformationActivity().getVolleySingleton().addRequestToQueue(request, getInformationActivity());

			}

			@Override
			public void deliverError(RestResponse restResponse) {
				onError(restResponse);
				setLoading(false);
			}
		};
		getInformationActivity().getVolleySingleton().addRequestToQueue(request, getInformationActivity());
	}
	
	/**
	 * Stops on any NotOk check result or invalid field and re-enables the form; otherwise it
	 * copies all field values into a PostReservationData for this reservation and offer.
	 */
	private void checkFieldsAndMoveOn(final ReservationOffer offer){
		
		// check for not ok checkresults
		String error = "";
		boolean hasError = false;
		ArrayList<CheckResult> checks = offer
				.getCheckResultsForCheckResultType(CheckResultType.NotOk);
		// The summary entry is dropped and the remaining messages are joined with newlines; for
		// two results A and B the text is "A\nB". hasError only decides whether a separator is
		// needed.
		if (!checks.isEmpty()) {
			checks.remove(CheckResult.summary);
			for (CheckResult cr : checks) {
				if (hasError) {
					error += "\n";
					
				}
				error += getString(Tools.getErrorStringRessourceIdForCheckResult(cr));
				hasError = true;
			}
			Tools.showError(getActivity(), error, true);
			setLoading(false);
			return;
		}
		
		
		// deleting all color marks
		for (AbstractFieldView afv : fieldsHolder.getAllFields()) {
			if (afv.isShown()) {
				afv.getLabelView().setTextColor(labelColor);
			}
			
		}

		// checking all the fields
		ArrayList<AbstractFieldView> checkFields = fieldsHolder.checkFields();
	
		// Invalid labels turn red, the view scrolls to the first invalid row, and nothing is sent.
		if (!checkFields.isEmpty()){
			for (AbstractFieldView afv : checkFields){
				afv.getLabelView().setTextColor(getResources().getColor(android.R.color.holo_red_dark));
			}
			scrollView.smoothScrollTo(0, checkFields.get(0).getRow(false, true).getBottom());
			
			setLoading(false);
			
		}else{
			
			final PostReservationData postReservationData = new PostReservationData();
			postReservationData.setReservationId(reservation.getId());
			postReservationData.setOfferId(offer.getId());
		
			HashMap<Integer, CustomFieldValue> customFieldValues = new HashMap<Integer, CustomFieldValue>();
			for (AbstractFieldView afv : fieldsHolder.getAllFields()) {
				// Custom values are keyed by field number; if two views share a number, the later
				// one wins.
				if (afv instanceof CustomFieldView) {
					customFieldValues.put(((CustomFieldView) afv)
							.getCustomField().getFieldNumber(),
							((CustomFieldView) afv).getValue());
				}
				if (afv instanceof ParameterFieldView) {
					ParameterFieldType type = ((ParameterFieldView) afv)
							.getType();
					// Maps each parameter field type to its setter; types without a case are not
					// sent.
					switch (type) {
					case availableForRideSharing:
						postReservationData
								.setAvailableForRideSharing((Boolean) afv
										.getValue());
						break;
					case callcenterComment:
						postReservationData
								.setCallcenterComment((String) afv.getValue());
						break;
					case destination:
						postReservationData.setDestination((String) afv
								.getValue());
						break;
					case driver:
						postReservationData
								.setDriver((Driver) afv.getValue());
						break;
					case externalRemark:
						postReservationData
								.setExternalRemark((String) afv.getValue());
						break;
					case insuranceType:
						// The boolean field chooses the insurance: true gives TripInsurance and
						// false gives NoInsurance.
						postReservationData
								.setInsuranceType((Boolean) afv.getValue() ? InsuranceType.TripInsurance
										: InsuranceType.NoInsurance);
						break;
					default:
						break;

					}

				}
			}
			postReservationData.setCustomFieldValues(customFieldValues);
			
			checkNotOkChecksAndSendConfirm(offer, postReservationData);
		}
		
	}
	
	/**
	 * Despite the name, this branches on Warning results: with none it confirms at once, otherwise
	 * it asks for a call-centre comment first.
	 */
	private void checkNotOkChecksAndSendConfirm(ReservationOffer offer, final PostReservationData postReservationData){
		ArrayList<CheckResult> notOkChecks = offer
				.getCheckResultsForCheckResultType(CheckResultType.Warning);
		
		postReservationData.setOfferId(offer.getId());
		if (notOkChecks.isEmpty()) {
			sendConfirm(postReservationData);
		} else {
			CallcenterCommentDialogFragment fragment = new CallcenterCommentDialogFragment() {

				@Override
				public void onCancelClicked() {
					// Cancelling abandons the change and re-enables the form.
					setLoading(false);
				}

				@Override
				public void onOkClicked(String callcenterComment) {
					// The typed comment replaces any callcenterComment taken from the fields.
					postReservationData.setCallcenterComment(callcenterComment);
					sendConfirm(postReservationData);
				}
			};
			Bundle bundle = new Bundle();
			// Passed as a HashSet, so duplicate results appear once in the comment dialog.
			HashSet<CheckResult> set = new HashSet<CheckResult>(notOkChecks);
			bundle.putSerializable("notOkChecks", set);
			fragment.setArguments(bundle);
			fragment.show(getChildFragmentManager(), "tag");
		}
		
	}
	
	/**
	 * On success it shows a toast and hands control to onReservationChanged; this path does not
	 * call setLoading.
	 */
	private void sendConfirm(final PostReservationData postReservationData){
		PutReservation request=new PutReservation(getSession(), postReservationData, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {

			@Override
			protected void deliverResponse(String response) {
				Toast.makeText(getActivity(), R.string.reservation_changed_message, Toast.LENGTH_LONG).show();
				onReservationChanged();
			}

			@Override
			public void deliverError(RestResponse restResponse) {
				onError(restResponse);
				setLoading(false);
			}
		};
		getInformationActivity().getVolleySingleton().addRequestToQueue(request, getInformationActivity());
	}

	/**
	 * DatePickerDialog months are zero-based while Joda months start at 1, hence -1 going in and
	 * +1 coming out; picking March gives 2, which is stored as 3. The time of day is kept.
	 */
	public void onFromDateClicked(View v) {
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						DateTime newDateTime = getDateTimeFrom()
								.withYear(year).withMonthOfYear(monthOfYear + 1)
								.withDayOfMonth(dayOfMonth);
						setDateTimeFrom(newDateTime, true);
					}
				}, dateTimeFrom.getYear(), dateTimeFrom.getMonthOfYear() - 1,
				dateTimeFrom.getDayOfMonth());
		datePickerDialog.show();
	}

	/**
	 * The picker reads the current start through getDateTime and returns the edited value through
	 * onDateTimeSelected.
	 */
	public void onFromTimeClicked(View v) {
		DialogFragment newFragment = new TimePickerFragment() {

			@Override
			public DateTime getDateTime() {
				return getDateTimeFrom();
			}

			@Override
			public void onDateTimeSelected(DateTime newDateTime) {
				setDateTimeFrom(newDateTime, true);

			}
		};
		newFragment.show(getActivity().getSupportFragmentManager(), "");
	}

	public void onUntilDateClicked(View v) {
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						DateTime newDateTime = getDateTimeUntil()
								.withYear(year).withMonthOfYear(monthOfYear + 1)
								.withDayOfMonth(dayOfMonth);
						setDateTimeUntil(newDateTime, true);
					}
				}, dateTimeUntil.getYear(),
				dateTimeUntil.getMonthOfYear() - 1,
				dateTimeUntil.getDayOfMonth());
		datePickerDialog.show();
	}

	public void onUntilTimeClicked(View v) {
		DialogFragment newFragment = new TimePickerFragment() {

			@Override
			public DateTime getDateTime() {
				return getDateTimeUntil();
			}

			@Override
			public void onDateTimeSelected(DateTime newDateTime) {
				setDateTimeUntil(newDateTime, true);

			}
		};
		newFragment.show(getActivity().getSupportFragmentManager(), "");
	}

	/**
	 * Called only after the server accepts the confirmed change.
	 */
	public abstract void onReservationChanged();

	public DateTime getDateTimeFrom() {
		return dateTimeFrom;
	}

	public DateTime getDateTimeUntil() {
		return dateTimeUntil;
	}

	/**
	 * If the new end is at or before the start, the start moves back stdBookingLength hours; with
	 * a start of 10:00, a length of 2 and an end of 09:00, the start becomes 07:00. With update
	 * set, both text pairs are refreshed.
	 */
	public void setDateTimeUntil(DateTime dt, boolean update) {
		this.dateTimeUntil = dt;
		if (dateTimeFrom != null
				&& (dateTimeUntil.isBefore(dateTimeFrom) || dateTimeUntil
						.isEqual(dateTimeFrom))) {
			dateTimeFrom = dateTimeUntil.minusHours(stdBookingLength);
		}
		if (update) {
			updateUntil();
			if (dateTimeFrom != null) {
				updateFrom();
			}
		}
	}

	/**
	 * If the new start is at or after the end, the end moves forward stdBookingLength hours; with
	 * an end of 12:00, a length of 2 and a start of 12:00, the end becomes 14:00.
	 */
	public void setDateTimeFrom(DateTime dt, boolean update) {
		this.dateTimeFrom = dt;
		if (dateTimeUntil != null
				&& (dateTimeFrom.isAfter(dateTimeUntil) || dateTimeFrom
						.isEqual(dateTimeUntil))) {
			dateTimeUntil = dateTimeFrom.plusHours(stdBookingLength);
		}
		if (update) {
			updateFrom();
			if (dateTimeUntil != null) {
				updateUntil();
			}

		}
	}

	/**
	 * Writes to the edit texts, so it is only valid after onCreateView has assigned them.
	 */
	public void updateFrom() {
		String dateString = Tools.getDateString(
				dateTimeFrom.toGregorianCalendar(), getActivity());
		String timeString = SimpleDateFormat.getTimeInstance(
				SimpleDateFormat.SHORT).format(dateTimeFrom.toDate());
		editTextFromDate.setText(dateString);
		editTextFromTime.setText(timeString);
	}

	public void updateUntil() {
		String dateString = Tools.getDateString(
				dateTimeUntil.toGregorianCalendar(), getActivity());
		String timeString = SimpleDateFormat.getTimeInstance(
				SimpleDateFormat.SHORT).format(dateTimeUntil.toDate());
		editTextUntilDate.setText(dateString);
		editTextUntilTime.setText(timeString);
	}

}
