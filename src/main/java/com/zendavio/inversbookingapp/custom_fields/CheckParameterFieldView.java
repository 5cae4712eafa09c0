/*
 * A single-checkbox form field whose caption and initial checked state come from the constructor.
 * When the field is hidden, getValue returns that initial state instead of reading a widget.
 */
package com.zendavio.inversbookingapp.custom_fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.enums.ParameterFieldType;

import java.util.ArrayList;
import java.util.List;

public class CheckParameterFieldView extends ParameterFieldView {

    private CheckBox checkBox;
    private String text;
    private boolean checked;

    public CheckParameterFieldView(Context c, String label, String text, ParameterFieldType type, boolean checked, boolean shown, boolean editable) {
        super(c, label, type, shown, editable);
        this.text = text;
        this.checked = checked;
    }

    @Override
    public View getValueView() {
        checkBox = (CheckBox)LayoutInflater.from(getContext()).inflate(R.layout.custom_field_checkbox_view, null);
        checkBox.setText(text);
        checkBox.setChecked(checked);
        return checkBox;
    }

    @Override
    public View getUneditableValueView() {
        // Reuses getValueView, so checkBox refers to the disabled box and getValue reads its
        // state.
        View checkView = getValueView();
        checkView.setEnabled(false);
        return checkView;
    }

    /**
     * A checkbox has nothing to validate, so no error message is returned.
     */
    @Override
    public String checkValue() {
        return null;
    }

    @Override
    public Boolean getValue() {
        // The widget is read only when the field is shown, and getRow must then have built it
        // first.
        return isShown() ? checkBox.isChecked() : checked;
    }

    @Override
    public List<View> getEditableViews() {
        List<View> list = new ArrayList<>();
        if (isShown()) {
            list.add(checkBox);
        }
        return list;
    }
}
