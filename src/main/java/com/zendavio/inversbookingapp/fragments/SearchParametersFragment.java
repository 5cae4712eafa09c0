/*
 * Lets the user pick a start and an end with date and time pickers, plus an optional distance,
 * then asks the parent NewReservationFragment to load data for that range. The two DateTime fields
 * are the shared state. Each picker reads one through its getter and writes it back through
 * setDateTimeFrom or setDateTimeUntil, which keep the end after the start and refresh the four
 * text fields. On first creation both values are derived from the session's reservation parameter
 * and a search starts at once. After recreation the values come back from the saved state.
 */
package com.zendavio.inversbookingapp.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.activities.MainActivity;
import com.zendavio.inversbookingapp.constants.Preferences;
import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.inversbookingapp.tools.Tools;

import java.text.SimpleDateFormat;

import org.joda.time.DateTime;

public class SearchParametersFragment extends WebserviceFragment {

	private EditText editTextFromDate;
	private EditText editTextFromTime;
	private EditText editTextUntilDate;
	private EditText editTextUntilTime;

	private View view;

	private DateTime dateTimeFrom;
	private DateTime dateTimeUntil;

	public void onFromDateClicked(View v) {

		// DatePicker counts months from zero while Joda counts from one, hence the minus one here
		// and the plus one in onDateSet. March is passed as 2 and comes back as 2, which becomes
		// 3.
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						// Only the date changes; the hour and minute of the current start are
						// kept.
						DateTime newDateTime = getDateTimeFrom()
								.withYear(year)
								.withMonthOfYear(monthOfYear + 1)
								.withDayOfMonth(dayOfMonth);
						setDateTimeFrom(newDateTime, true);

					}
				}, dateTimeFrom.getYear(), dateTimeFrom.getMonthOfYear() - 1,
				dateTimeFrom.getDayOfMonth());
		datePickerDialog.show();

	}

	public void onFromTimeClicked(View v) {

		// TimePickerFragment reads the current value through getDateTime and hands back the
		// complete new DateTime through onDateTimeSelected.
		DialogFragment newFragment = new TimePickerFragment() {

			@Override
			public DateTime getDateTime() {
				return getDateTimeFrom();
			}

			@Override
			public void onDateTimeSelected(DateTime dateTime) {
				setDateTimeFrom(dateTime, true);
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
								.withYear(year)
								.withMonthOfYear(monthOfYear + 1)
								.withDayOfMonth(dayOfMonth);
						setDateTimeUntil(newDateTime, true);
					}
				}, dateTimeUntil.getYear(), dateTimeUntil.getMonthOfYear() - 1,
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
			public void onDateTimeSelected(DateTime dateTime) {
				setDateTimeUntil(dateTime, true);

			}
		};

		newFragment.show(getActivity().getSupportFragmentManager(), "");
	}

	public DateTime getDateTimeFrom() {
		return dateTimeFrom;
	}

	public DateTime getDateTimeUntil() {
		return dateTimeUntil;
	}

	public void setDateTimeUntil(DateTime dt, boolean update) {
		dateTimeUntil = dt;

		// Keeps the range non-empty. If the new end is at or before the start, the start moves to
		// the end minus the standard booking length: an end of 10:00 with a length of 3 gives a
		// start of 07:00.
		if (dateTimeFrom != null
				&& (dateTimeUntil.isBefore(dateTimeFrom) || dateTimeUntil
						.isEqual(dateTimeFrom))) {
			dateTimeFrom = dateTimeUntil
					.minusHours(getStdBookingLength());
		}

		// The start fields are refreshed too, because the start may just have moved.
		if (update) {
			updateUntil();

			if (dateTimeFrom != null) {
				updateFrom();
			}
		}

	}

	public void setDateTimeFrom(DateTime dt, boolean update) {
		dateTimeFrom = dt;

		// A start at or after the end pushes the end to the start plus the standard length: a
		// start of 11:00 against an end of 10:00 with a length of 3 gives an end of 14:00.
		if (dateTimeUntil != null
				&& (dateTimeFrom.isAfter(dateTimeUntil) || dateTimeFrom
						.isEqual(dateTimeUntil))) {
			dateTimeUntil = dateTimeFrom.plusHours(getStdBookingLength());
		}

		if (update) {
			updateFrom();

			if (dateTimeUntil != null) {
				updateUntil();
			}
		}
	}

	public void updateFrom() {

		// The date text comes from Tools.getDateString and the time from the default locale's
		// short time format. This needs the view created and dateTimeFrom non-null.
		String dateString = Tools.getDateString(
				dateTimeFrom.toGregorianCalendar(), getActivity());
		String timeString = SimpleDateFormat.getTimeInstance(
				java.text.DateFormat.SHORT).format(dateTimeFrom.toDate());

		editTextFromDate.setText(dateString);
		editTextFromTime.setText(timeString);

	}

	public void updateUntil() {

		String dateString = Tools.getDateString(
				dateTimeUntil.toGregorianCalendar(), getActivity());
		String timeString = SimpleDateFormat.getTimeInstance(
				java.text.DateFormat.SHORT).format(dateTimeUntil.toDate());

		editTextUntilDate.setText(dateString);
		editTextUntilTime.setText(timeString);
	}

	public MainActivity getParent() {
		return (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.search_parameter, null);

		((Button) view.findViewById(R.id.search_buttonShow))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onShowClicked(v);
					}
				});

		editTextFromDate = (EditText) view
				.findViewById(R.id.search_editTextFromDate);
		editTextFromDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFromDateClicked(v);
			}
		});

		editTextFromTime = (EditText) view
				.findViewById(R.id.search_editTextFromTime);
		editTextFromTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFromTimeClicked(v);

			}
		});

		editTextUntilDate = (EditText) view
				.findViewById(R.id.search_editTextUntilDate);
		editTextUntilDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onUntilDateClicked(v);

			}
		});

		editTextUntilTime = (EditText) view
				.findViewById(R.id.search_editTextUntilTime);
		editTextUntilTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onUntilTimeClicked(v);
			}
		});

		// The distance row is hidden when the runtime configuration turns prices off.
		if (!PrivateCache.getInstance().getRuntimeConfiguration(this)
				.getGeneralConfiguration().getUsePrices()) {
			view.findViewById(R.id.search_tableRowKM).setVisibility(View.GONE);

		}

		getParent().addEditableView(editTextFromDate);
		getParent().addEditableView(editTextFromTime);
		getParent().addEditableView(editTextUntilDate);
		getParent().addEditableView(editTextUntilTime);
		getParent().addEditableView(view.findViewById(R.id.search_buttonShow));

		return view;
	}

	private int getStdBookingLength() {

		// Read from the default shared preferences on each call; the setters use it as a number of
		// hours.
		return Preferences
				.getStdBookingLength(PreferenceManager
						.getDefaultSharedPreferences(getParent()));
	}

	public void onShowClicked(View v) {
		// Requires the parent fragment to be a NewReservationFragment, which receives both dates
		// and the distance.
		getParent().setLoading(true);
		EditText editTextKM = ((EditText) getView().findViewById(
				R.id.search_editTextKM));

		// An empty or non-numeric distance falls back to 0 because the NumberFormatException is
		// swallowed.
		int km = 0;
		try {
			km = Integer.valueOf(editTextKM.getText().toString());
		} catch (NumberFormatException e) {
		}

		((NewReservationFragment) getParentFragment()).loadData(
				getDateTimeFrom().toDate(), getDateTimeUntil().toDate(), km);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("dateTimeFrom", dateTimeFrom);
		outState.putSerializable("dateTimeUntil", dateTimeUntil);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Saved values are used only when both keys are present. Otherwise defaults are computed
		// only if a value is still missing, so values that survived in the instance are kept.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("dateTimeFrom")
				&& savedInstanceState.containsKey("dateTimeUntil")) {
			dateTimeFrom = (DateTime) savedInstanceState
					.getSerializable("dateTimeFrom");
			dateTimeUntil = (DateTime) savedInstanceState
					.getSerializable("dateTimeUntil");
		} else if (dateTimeFrom == null || dateTimeUntil == null) {
			// The start is set before the end, so the end setter's ordering check has a real start
			// to compare against. The end passes the standard booking length as its first argument
			// where the start passes 0.
			setDateTimeFrom(
					Tools.getActualIntervaledTime(
							0,
							0,
							getSession().getProviderConfiguration()
									.getReservationParameter()), true);

			setDateTimeUntil(
					Tools.getActualIntervaledTime(
							getStdBookingLength(),
							0,
							getSession().getProviderConfiguration()
									.getReservationParameter()), true);

			// A first creation runs the search with the default range right away.
			onShowClicked(null);
		}
	}

	public void startMakeReservation() {
		onShowClicked(null);
	}
}
