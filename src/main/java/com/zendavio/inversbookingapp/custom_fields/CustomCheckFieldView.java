/*
 * A multiple-choice custom field shown as a column of checkboxes. The constructor parses the
 * field's option string into keys in their given order with their display texts. The preselected
 * keys come from the stored value, or else from the field's default. Both view builders create one
 * checkbox per key and register it by key, and getValue, checkValue and getEditableViews read
 * those registered boxes back.
 */
package com.zendavio.inversbookingapp.custom_fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zendavio.inversbookingapp.R;
import com.zendavio.iwla.entities.CustomField;
import com.zendavio.iwla.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class CustomCheckFieldView extends CustomFieldView {

    /**
     * Maps each key to its display text, while keys keeps the option order that a HashMap lacks.
     */
    private HashMap<String, String> selectionOptions = new HashMap<>();
    private HashMap<String, CheckBox> checkBoxes;
    private ArrayList<String> keys = new ArrayList<>();
    private ArrayList<String> defaultContents;

    public CustomCheckFieldView(CustomField customField, CustomFieldValue value, Context c) {
        super(customField, value, c);

        // Options are given as key=text pairs joined by "|", and each pair is split at "=". An
        // entry without "=" throws on keyValuePair[1], and text after a second "=" is dropped.
        String[] optionsArray = customField.getSelectionOptions().split("\\|");
        for (int i = 0; i < optionsArray.length; i++) {
            String[] keyValuePair = optionsArray[i].split("=");
            String key = keyValuePair[0];
            keys.add(key);
            String valueString = keyValuePair[1];
            selectionOptions.put(key,valueString);
        }
        if (value != null && value.getValueString() != null) {
            setValue(value.getValueString());
        } else {
            setValue(customField.getDefaultContentString());
        }
        // Created after setValue, and filled by the view builders with one box per key.
        checkBoxes = new HashMap<>();
    }

    private void setValue(String value) {
        defaultContents = new ArrayList<>();
        try {
            // The separator is quoted so it is matched literally: with separator "|", the value
            // "a|c" preselects keys a and c. A null value or separator throws before anything is
            // added, leaving the list empty.
            String[] defaultArray = value.split(Pattern.quote(getCustomField().getSelectedValuesSeparator()));
            for (int i = 0; i < defaultArray.length; i++) {
                defaultContents.add(defaultArray[i]);
            }
        } catch (Exception e ) {
            // no value: nothing is preselected
        }
    }


    @Override
    public String checkValue() {
        int checkCount = 0;
        for (CheckBox cb : checkBoxes.values()) {
            if (cb.isChecked()) {
                checkCount++;
            }
        }
        // Valid when at least getOptionCountRequired boxes are ticked. With a requirement of 2 and
        // one box ticked, the field's error message is returned; otherwise the result is null.
        return (checkCount >= getCustomField().getOptionCountRequired()) ? null : getCustomField().getErrorMessage();
    }

    @Override
    public View getValueView() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        for (String key : keys) {
            CheckBox cb = (CheckBox)LayoutInflater.from(getContext()).inflate(R.layout.custom_field_checkbox_view, null);
            cb.setText(selectionOptions.get(key));
            linearLayout.addView(cb);
            // Rebuilding a view overwrites the entry for each key, so the map refers to the newest
            // boxes.
            checkBoxes.put(key, cb);
            if (defaultContents != null)
                cb.setChecked(defaultContents.contains(key));
        }
        return linearLayout;
    }

    @Override
    public View getUneditableValueView() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        for (String key : keys) {
            CheckBox cb = (CheckBox)LayoutInflater.from(getContext()).inflate(R.layout.custom_field_checkbox_view, null);
            cb.setText(selectionOptions.get(key));
            linearLayout.addView(cb);
            cb.setEnabled(false);
            checkBoxes.put(key, cb);
            if (defaultContents != null)
                cb.setChecked(defaultContents.contains(key));
        }
        return linearLayout;
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue value = new CustomFieldValue();
        String result = "";
        boolean first = true;
        // Joins the checked keys in option order with the separator: keys a, b and c with a and c
        // checked give "a", the separator, then "c". With none checked the result is "".
        for (String key : keys) {
            if (checkBoxes.get(key).isChecked()) {
                if (!first) {
                    result += getCustomField().getSelectedValuesSeparator();
                }
                result += key;
                first = false;
            }
        }
        value.setValueString(result);
        return value;
    }

    @Override
    public List<View> getEditableViews() {
        ArrayList<View> result = new ArrayList<>();
        // The order follows the HashMap, not the option order.
        for(String s : checkBoxes.keySet()) {
            result.add(checkBoxes.get(s));
        }
        return result;
    }
}
