/*
 * Shows a dialog with hour, minute and, in 12-hour mode, AM/PM wheels for picking a time of day on
 * a date that the subclass supplies. onCreateView takes the start value from getDateTime, reads
 * the device's 24-hour setting and fills the wheels, with minutes limited to multiples of the
 * provider's minutes-per-unit. Pressing OK turns the wheel positions back into a time through
 * getSelectedTime, zeroes seconds and milliseconds, passes the result to onDateTimeSelected and
 * closes the dialog. getSelectedTime reads fields that onCreateView fills, so it can only be
 * called after the view exists.
 */
package com.zendavio.inversbookingapp.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.activities.MainActivity;
import com.zendavio.iwla.session.Session;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.joda.time.DateTime;

public abstract class TimePickerFragment extends StyledDialogFragment {

	/**
	 * Start value from getDateTime; its date part is kept, and only the hour and minute are
	 * replaced.
	 */
	private DateTime dt;
	private NumberPicker hoursPicker;
	private NumberPicker minutesPicker;
	private NumberPicker numberPickerAmPm;
	private String[] minuteValues;
	private String[] hoursValues;

	private boolean is24HourFormat = true;
	/**
	 * Number of hour wheel positions: 24 in 24-hour mode, 12 otherwise. It also sizes hoursValues.
	 */
	private int hours = 24;

	public abstract DateTime getDateTime();

	public abstract void onDateTimeSelected(DateTime dt);

	public DateTime getSelectedTime() {
		// Minute wheel positions are indices into minuteValues, so the label is parsed back; for
		// example, index 2 with 15-minute units gives 30.
		int minutes = Integer.parseInt(minuteValues[minutesPicker.getValue()]);
		int hours = hoursPicker.getValue();
		if (minutes < 0) {
			minutes = 59;
			hours--;
		}
		if (hours < 0)
			hours = 23;
		if (!is24HourFormat) {
			// In 12-hour mode the shown hour, the two-digit minute and the AM/PM label are parsed
			// as text; for example, "3:05 PM" gives hour 15. Parsing uses the default locale, so
			// it fails unless the R.array.ampm labels match that locale's markers. On failure the
			// raw wheel index is kept as the hour.
			SimpleDateFormat parserSDF = new SimpleDateFormat("hh:mm aa");
			try {
				DateTime dt = new DateTime(
						parserSDF
								.parse(hoursValues[hoursPicker.getValue()]
										+ ":"
										+ (minutes > 9 ? minutes : "0"
												+ minutes)
										+ " "
										+ getResources().getStringArray(
												R.array.ampm)[numberPickerAmPm
												.getValue()]));
				minutes = dt.getMinuteOfHour();
				hours = dt.getHourOfDay();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
		// This uses the field dt, not the local one from the parse, so the day still comes from
		// getDateTime.
		return dt.withMinuteOfHour(minutes).withHourOfDay(hours);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		dt = getDateTime();

		is24HourFormat = DateFormat.is24HourFormat(getActivity());

		setTitle(R.string.time_picker_title);

		View view = inflater.inflate(R.layout.time_layout, null);

		hoursPicker = (NumberPicker) view
				.findViewById(R.id.time_layout_numberPickerHour);
		hoursPicker.setMinValue(0);
		numberPickerAmPm = (NumberPicker) view
				.findViewById(R.id.time_layout_numberPickerAMPM);
		if (is24HourFormat) {
			hours = 24;
			numberPickerAmPm.setVisibility(View.GONE);
		} else {
			hours = 12;
			numberPickerAmPm.setMinValue(0);
			numberPickerAmPm.setMaxValue(1);
			numberPickerAmPm.setDisplayedValues(getResources()
					.getStringArray(R.array.ampm));
		}
		// Wheel indices run from 0 to 23 or from 0 to 11; in 12-hour mode, index i shows hour i +
		// 1.
		hoursPicker.setMaxValue(hours - 1);

		minuteValues = getIntervalMinuteArray();
		hoursValues = new String[hours];

		for (int i = 0; i < hours; i++) {
			hoursValues[i] = "" + (is24HourFormat ? i : (i + 1));
		}

		hoursPicker.setDisplayedValues(hoursValues);

		minutesPicker = (NumberPicker) view
				.findViewById(R.id.time_layout_numberPickerMinute);
		minutesPicker.setDisplayedValues(minuteValues);
		minutesPicker.setMinValue(0);
		minutesPicker.setMaxValue(minuteValues.length - 1);
		if (is24HourFormat) {
			hoursPicker.setValue(dt.getHourOfDay());
		} else {
			int hourOfDay = dt.getHourOfDay();
			if (hourOfDay >= 12) {
				hourOfDay -= 12;
				numberPickerAmPm.setValue(1);
			}
			// The index is the hour minus one. For example, 15:00 becomes hour 3 with AM/PM index
			// 1 and hour index 2, which is shown as 3.
			hoursPicker.setValue((hourOfDay - 1));
		}
		// Integer division rounds down to the unit below; for example, minute 20 with 15-minute
		// units selects index 1, which is shown as 15.
		int minutesValue = (dt.getMinuteOfHour() / getSession()
				.getProviderConfiguration().getReservationParameter()
				.getMinutesPerUnit());

		minutesPicker.setValue(minutesValue);

		Button okButton = (Button) view.findViewById(R.id.time_layout_button_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dt = getSelectedTime().withSecondOfMinute(0)
						.withMillisOfSecond(0);
				onDateTimeSelected(dt);
				getDialog().dismiss();

			}
		});
		return view;
	}

	@Override
	protected Session getSession() {
		// Needs MainActivity as the host; under any other activity the cast fails.
		return ((MainActivity) getActivity()).getSession();
	}

	private String[] getIntervalMinuteArray() {
		NumberFormat formatter = NumberFormat.getIntegerInstance();
		formatter.setMinimumIntegerDigits(2);
		// TODO activity darf nicht null sein, sonst absturz wegen session!
		int minutesPerUnit = getSession().getProviderConfiguration()
				.getReservationParameter().getMinutesPerUnit();
		// minutesPerUnit must be above zero. For example, 15 gives four labels, 00, 15, 30 and 45,
		// padded to two digits by the formatter.
		int max = 60 / minutesPerUnit;
		String[] array = new String[max];
		for (int i = 0; i < max; i++) {
			array[i] = formatter.format(i * minutesPerUnit);
		}

		return array;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A positive width resource sets the dialog window's width in pixels; otherwise the
		// default size stays.
		if (getResources().getInteger(R.integer.timePickerDialogWidth) > 0)
			getDialog().getWindow().setLayout(
					getResources().getInteger(R.integer.timePickerDialogWidth),
					ViewGroup.LayoutParams.WRAP_CONTENT);
	}

}
