/*
 * Spinner choice among a typed list of items, for a fixed reservation parameter. getValueView puts
 * a "no selection" entry in front of the items, so item i sits at spinner position i + 1. getValue
 * turns the position back into an item, or null for the first entry. A field that is not shown
 * never needs its spinner and returns the preselected item unchanged. The check always passes, so
 * an empty choice is allowed.
 */
package com.zendavio.inversbookingapp.custom_fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.enums.ParameterFieldType;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice of one item, shown by its toString(). The first entry means no selection and gives a
 * null value; the preselected item is found with equals.
 */
public class ListParameterFieldView<T> extends ParameterFieldView {

    private Spinner spinner;
    private List<T> items;
    private T preselected;

    public ListParameterFieldView(List<T> items, Context c, T preselected, String label, ParameterFieldType type, boolean shown, boolean editable) {
        super(c, label, type, shown, editable);
        this.items = items;
        this.preselected = preselected;
    }

    @Override
    public View getValueView() {
        spinner = (Spinner) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_spinner_view, null);
        // The list is typed as Object so the placeholder string and the items can share one
        // adapter.
        List<Object> entries = new ArrayList<Object>();
        entries.add(getContext().getString(R.string.list_field_no_selection));
        entries.addAll(items);
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(getContext(), android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // With items [A, B] and B preselected, indexOf gives 1 and position 2 is selected. A null
        // or unlisted preselection gives -1, so position 0, the placeholder, is selected.
        spinner.setSelection(items.indexOf(preselected) + 1);
        return spinner;
    }

    @Override
    public View getUneditableValueView() {
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        // The read-only row shows the preselected item's toString(), or the placeholder text for
        // null.
        textView.setText(preselected != null ? preselected.toString() : getContext().getString(R.string.list_field_no_selection));
        return textView;
    }

    @Override
    public String checkValue() {
        return null;
    }

    @Override
    public T getValue() {
        if (!isShown()) {
            // The spinner exists only once getValueView ran, so a hidden field must not read it.
            return preselected;
        }
        int position = spinner.getSelectedItemPosition();
        // Position 0 is the placeholder and gives null; position 2 maps back to items.get(1).
        return position > 0 ? items.get(position - 1) : null;
    }

    @Override
    public List<View> getEditableViews() {
        List<View> list = new ArrayList<>();
        // A hidden field has no spinner, so it adds no input view to enable or disable.
        if (isShown()) {
            list.add(spinner);
        }
        return list;
    }
}
