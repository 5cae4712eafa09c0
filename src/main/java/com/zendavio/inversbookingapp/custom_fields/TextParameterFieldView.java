/*
 * Text parameter field filled from an initial text, with an optional hint and single-line mode.
 * When shown, its value is the edit box's current text; when hidden, it is the initial text.
 * checkValue fails on empty or whitespace-only input in two cases: when empty text is not allowed,
 * or when a linked check field is shown and ticked. This lets a text become required only while
 * another option is chosen.
 */
package com.zendavio.inversbookingapp.custom_fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.enums.ParameterFieldType;

import java.util.ArrayList;
import java.util.List;

/**
 * Text parameter. An empty text fails the check when empty text is not allowed, or when the
 * field it depends on is shown and checked (e.g. the destination of a shared ride).
 */
public class TextParameterFieldView extends ParameterFieldView {

    private EditText editText;
    /**
     * Optional check field that makes this text required while it is shown and ticked; null means
     * no such link.
     */
    private CheckParameterFieldView dependsOn;
    private String errorMessage;
    private boolean singleLine;
    /**
     * Initial contents, also the value and the read-only text of a hidden field.
     */
    private String text;
    private String hint;
    private boolean emptyAllowed;

    public TextParameterFieldView(Context c, String label, CheckParameterFieldView dependsOn, String errorMessage, boolean singleLine,
                                  ParameterFieldType type, String text, String hint, boolean emptyAllowed, boolean shown, boolean editable) {
        super(c, label, type, shown, editable);
        this.dependsOn = dependsOn;
        this.errorMessage = errorMessage;
        this.singleLine = singleLine;
        this.text = text;
        this.hint = hint;
        this.emptyAllowed = emptyAllowed;
    }

    @Override
    public View getValueView() {
        editText = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_edittext_view, null);
        editText.setSingleLine(singleLine);
        editText.setText(text);
        editText.setHint(hint);
        return editText;
    }

    @Override
    public View getUneditableValueView() {
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        textView.setText(text);
        return textView;
    }

    @Override
    public String checkValue() {
        // Trimming makes "  " count as empty. Worked case: with emptyAllowed true and dependsOn
        // shown and ticked, "  " returns errorMessage; with dependsOn unticked, it returns null.
        if (getValue().trim().isEmpty()
                && (!emptyAllowed || (dependsOn != null && dependsOn.isShown() && dependsOn.getValue()))) {
            return errorMessage;
        }
        return null;
    }

    @Override
    public String getValue() {
        // Only a shown field reads the edit box, which getValueView creates; a hidden field
        // returns its initial text.
        return isShown() ? editText.getText().toString() : text;
    }

    @Override
    public List<View> getEditableViews() {
        List<View> list = new ArrayList<>();
        // Hidden fields have no edit box, so they add nothing for setEnabled to toggle.
        if (isShown()) {
            list.add(editText);
        }
        return list;
    }
}
