/*
 * Enlarges the text of the picker's EditText input, but only when the numberPickerSize resource is
 * positive and this picker's id is one of the three time-layout pickers. Each addView overload
 * first adds the child through the superclass and then hands it to handleChild.
 */
package com.zendavio.inversbookingapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.zendavio.inversbookingapp.R;

public class SizedNumberPicker extends NumberPicker{

    public SizedNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        handleChild(child);
    }

    /**
     * The resource value goes to setTextSize(float), which reads it as scaled pixels; a value of 0
     * or below keeps the default size.
     */
    private void handleChild(View child) {
        if (child instanceof EditText&& (getResources().getInteger(R.integer.numberPickerSize) > 0) &&
                (getId() == R.id.time_layout_numberPickerHour || getId() == R.id.time_layout_numberPickerMinute
                        ||getId() == R.id.time_layout_numberPickerAMPM)){
            ((EditText) child).setTextSize(getResources().getInteger(R.integer.numberPickerSize));
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        handleChild(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        handleChild(child);
    }
}
