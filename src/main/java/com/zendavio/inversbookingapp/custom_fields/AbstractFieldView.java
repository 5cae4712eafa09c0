/*
 * Base for form fields whose subclasses supply the value widgets, the validation message and the
 * value. getRow builds one row with the label and the value view, caches it and returns it again
 * until a caller asks for a new one. Fields whose isShown returns false get no row.
 */
package com.zendavio.inversbookingapp.custom_fields;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;
import com.zendavio.iwla.tools.Tools;

import java.util.List;

/**
 * Base field class. A class that implements this is used to create a row that can either be added to a containing
 * LinearLayout or a TableLayout. It stores the context and creates a row based on getValueView() that must be
 * implemented. The extending class may use it's own context-based fields.
 */

public abstract class AbstractFieldView {

    private Context context;

    public Context getContext() {
        return context;
    }

    private String label;
    /**
     * Cached row that repeated getRow calls return unless createNew is true.
     */
    private LinearLayout row;
    private TextView labelView;

    public AbstractFieldView(Context c, String label) {
        this.context = c;
        this.label = label;
    }

    protected String getLabel() {
        return label;
    }

    public abstract Object getValue();

    public abstract String checkValue();
    public abstract View getValueView();
    public abstract View getUneditableValueView();

    public TextView getLabelView() {
        return labelView;
    }

    public abstract boolean isShown();

    /**
     * Returns null for a hidden field. editable only matters when a row is built, so a cached row
     * keeps the mode it was built in.
     */
    public View getRow(boolean createNew, boolean editable) {
        View result = null;
        if (isShown()) {

            if (createNew) {
                row = null;
            }

            if (row == null) {
                row = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_vertical_items, null);
                // The bottom margin of 30 pixels spaces this row from the next when it is placed
                // in a table.
                TableRow.LayoutParams lp = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0,0,0,30);
                row.setLayoutParams(lp);
                labelView = (TextView) row.findViewById(R.id.custom_field_textViewLabel);
                // The label is BBCode converted to HTML, and the link movement method makes any
                // links in it clickable.
                labelView.setText(Html.fromHtml(Tools.bbcode(getLabel())));
                labelView.setMovementMethod(LinkMovementMethod.getInstance());

                // getValueView runs on every build, even for a read-only row, whose view is then
                // replaced by getUneditableValueView.
                View valueView = getValueView();
                if (!editable) {
                    valueView = getUneditableValueView();
                }

                LinearLayout ll = (LinearLayout) row.findViewById(R.id.custom_fields_layout);
                ll.addView(valueView);

            }
            result = row;
        }
        return result;
    }

    public abstract List<View> getEditableViews();

    @Override
    public String toString() {
        return "FieldView: " + getLabel();
    }
}
