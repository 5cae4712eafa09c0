package com.zendavio.inversbookingapp.custom_fields;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.iwla.entities.CustomField;
import com.zendavio.iwla.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.Map;

/**
 * Builds the rows of all fields into the container: the parameter fields before, one view per
 * custom field (unless the runtime configuration hides custom fields) and the parameter fields
 * after. Rows are always created anew, so the same parameter fields can be shown in another
 * container. A parameter field is editable only if both it and the holder are.
 */
public class FieldViewHolder {

    private ArrayList<AbstractFieldView> allFields = new ArrayList<>();
    private boolean editable;

    public FieldViewHolder(ArrayList<ParameterFieldView> fieldsBefore, ArrayList<CustomField> customFields,
                           ArrayList<ParameterFieldView> fieldsAfter, Map<Integer, CustomFieldValue> values,
                           Context context, LinearLayout container, boolean editable) {
        this.editable = editable;
        allFields.addAll(fieldsBefore);
        if (customFields != null && PrivateCache.getInstance().getRuntimeConfiguration(context)
                .getReservationConfiguration().getShowCustomFields()) {
            for (CustomField customField : customFields) {
                CustomFieldValue value = values != null ? values.get(customField.getFieldNumber()) : null;
                CustomFieldView view = createCustomFieldView(customField, value, context);
                if (view != null) {
                    allFields.add(view);
                }
            }
        }
        if (fieldsAfter != null) {
            allFields.addAll(fieldsAfter);
        }

        for (AbstractFieldView field : allFields) {
            View row = field.getRow(true, isEditable(field));
            if (row != null) {
                container.addView(row);
            }
        }
    }

    /**
     * Custom fields of an unknown type get no view.
     */
    private CustomFieldView createCustomFieldView(CustomField customField, CustomFieldValue value, Context context) {
        if (customField.getType() == null) {
            return null;
        }
        switch (customField.getType()) {
            case Text:
                return new CustomTextFieldView(customField, value, context);
            case Check:
                return new CustomCheckFieldView(customField, value, context);
            case Date:
                return new CustomDateFieldView(customField, value, context);
            default:
                return null;
        }
    }

    private boolean isEditable(AbstractFieldView field) {
        if (field instanceof ParameterFieldView) {
            return editable && ((ParameterFieldView) field).isEditable();
        }
        return editable;
    }

    public ArrayList<AbstractFieldView> getAllFields() {
        return allFields;
    }

    /**
     * Returns the shown fields whose check fails, in row order.
     */
    public ArrayList<AbstractFieldView> checkFields() {
        ArrayList<AbstractFieldView> result = new ArrayList<>();
        for (AbstractFieldView field : allFields) {
            if (field.isShown() && field.checkValue() != null) {
                result.add(field);
            }
        }
        return result;
    }

    /**
     * Enables or disables the input views of the editable fields, e.g. while a request runs.
     */
    public void setEnabled(boolean enabled) {
        for (AbstractFieldView field : allFields) {
            if (field.isShown() && isEditable(field)) {
                for (View view : field.getEditableViews()) {
                    view.setEnabled(enabled);
                }
            }
        }
    }
}
