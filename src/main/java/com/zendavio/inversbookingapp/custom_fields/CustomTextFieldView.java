/*
 * Free-text custom field whose text starts from the saved value's string, or from the field's
 * default contents when there is no saved value or it has no string. getValueView inflates a fresh
 * edit box filled with that text. getValue wraps the box's current text, or the starting text if
 * no box was inflated, in a new CustomFieldValue. checkValue reads through getValue, so it sees
 * what the user typed.
 */
package com.zendavio.inversbookingapp.custom_fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;
import com.zendavio.iwla.entities.CustomField;
import com.zendavio.iwla.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Free text custom field. A field with a required option count above zero must not be left
 * empty.
 */
public class CustomTextFieldView extends CustomFieldView {

    private EditText editText;
    /**
     * Starting text, also returned by getValue until getValueView has created the edit box.
     */
    private String defaultContents;

    public CustomTextFieldView(CustomField customField, CustomFieldValue value, Context c) {
        super(customField, value, c);
        if (value != null && value.getValueString() != null) {
            defaultContents = value.getValueString();
        } else {
            defaultContents = customField.getDefaultContentString();
        }
    }

    @Override
    public String checkValue() {
        String text = getValue().getValueString();
        boolean empty = text == null || text.trim().isEmpty();
        // Whitespace-only input counts as empty: "  " trims to "", so a field with a required
        // option count of 1 returns its error message, while a count of 0 never fails.
        return (empty && getCustomField().getOptionCountRequired() > 0) ? getCustomField().getErrorMessage() : null;
    }

    @Override
    public View getValueView() {
        // Each call inflates a new box and replaces the previous one, so getValue and the editable
        // views follow the most recently built row.
        editText = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_edittext_view, null);
        editText.setText(defaultContents);
        return editText;
    }

    @Override
    public View getUneditableValueView() {
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        textView.setText(defaultContents);
        return textView;
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue value = new CustomFieldValue();
        // The returned value carries only the string.
        value.setValueString(editText != null ? editText.getText().toString() : defaultContents);
        return value;
    }

    @Override
    public List<View> getEditableViews() {
        ArrayList<View> result = new ArrayList<>();
        result.add(editText);
        return result;
    }
}
