/*
 * A custom date-and-time field built around one Calendar that holds the chosen moment. The
 * constructor reads the bounds and the starting value from the field definition. The editable view
 * shows the date and the time in two text boxes, each opening a picker dialog that writes its
 * parts into the Calendar and then calls updateUI. getValue returns the Calendar's current time,
 * so every picker change is included. The read-only view shows the same Calendar as one
 * medium-style text.
 */
package com.zendavio.inversbookingapp.custom_fields;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.CustomField;
import com.zendavio.iwla.entities.CustomFieldValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CustomDateFieldView extends CustomFieldView {

    /**
     * min and max stay null when the field gives no bound, since setTime throws on a null Date.
     * defaultContents is the single Calendar that the pickers edit and getValue reads.
     */
    private Calendar min, max, defaultContents;
    private EditText dateView, timeView;

    public CustomDateFieldView(CustomField customField, CustomFieldValue value, Context c) {
        super(customField, value, c);
        this.min = Calendar.getInstance();
        try{
            min.setTime(customField.getMinDateTime());
        } catch (Exception e) {
            min = null;
        }
        this.max = Calendar.getInstance();
        try{
            max.setTime(customField.getMaxDateTime());
            max.add(Calendar.MINUTE, -1); // keep max one minute before the field's maximum
        } catch (Exception e) {
            max = null;
        }

        // A stored value takes precedence over the field's default.
        if (value != null && value.getValueDateTime() != null) {
            setValue(value.getValueDateTime());
        } else {
            setValue(customField.getDefaultContentsDateTime());
        }
    }

    private void setValue(Date value) {
        defaultContents = Calendar.getInstance();
        // A null Date throws inside setTime, and the catch starts the field at the current time.
        try {
            defaultContents.setTime(value);
        } catch (Exception e ) {
            defaultContents = Calendar.getInstance();
        }
    }

    @Override
    public String checkValue() {
        return null;
    }

    @Override
    public View getValueView() {
        LinearLayout ll = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.custom_field_date_view, null);
        dateView = (EditText)ll.findViewById(R.id.custom_field_editTextDate);
        timeView = (EditText) ll.findViewById(R.id.custom_field_editTextTime);

        // The date goes through Tools.getDateString and the time uses the short locale time
        // format, the same pair updateUI writes later.
        dateView.setText(Tools.getDateString(defaultContents, getContext()));
        timeView.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(defaultContents.getTime()));

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at the Calendar's current date. The picker's month is
                // zero-based like Calendar.MONTH, so monthOfYear is stored without conversion.
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        defaultContents.set(Calendar.YEAR, year);
                        defaultContents.set(Calendar.MONTH, monthOfYear);
                        defaultContents.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        updateUI();
                    }


                },defaultContents.get(Calendar.YEAR),defaultContents.get(Calendar.MONTH),defaultContents.get(Calendar.DAY_OF_MONTH)
                ).show();
            }
        });
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 24-hour mode follows the device setting. Only the hour and minute are
                // changed, so seconds keep their previous value.
                new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        defaultContents.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        defaultContents.set(Calendar.MINUTE, minute);
                        updateUI();
                    }
                },defaultContents.get(Calendar.HOUR_OF_DAY),defaultContents.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
            }
        });
        return ll;
    }

    @Override
    public View getUneditableValueView() {
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        // The read-only form shows date and time together in medium style, not as the two short
        // fields of the editable view.
        textView.setText(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM).format(defaultContents.getTime()));
        return textView;
    }

    /**
     * Writes to dateView and timeView, which exist only after getValueView has run.
     */
    public void updateUI() {
        dateView.setText(Tools.getDateString(defaultContents, getContext()));
        timeView.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(defaultContents.getTime()));
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue value = new CustomFieldValue();
        value.setValueDateTime(defaultContents.getTime());
        return value;
    }

    @Override
    public List<View> getEditableViews() {
        // Returns both text boxes, which stay null until getValueView has been called.
        ArrayList<View> result = new ArrayList<>();
        result.add(dateView);
        result.add(timeView);
        return result;
    }
}
