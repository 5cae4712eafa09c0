package com.zendavio.inversbookingapp.custom_fields;

import android.content.Context;

import com.zendavio.iwla.entities.CustomField;
import com.zendavio.iwla.entities.CustomFieldValue;

/**
 * Field for one of the provider's custom fields, labelled with the field's BBCode label. The
 * subclass starts from the given value, or from the field's default when the value is null, and
 * returns its current value as a CustomFieldValue.
 */
public abstract class CustomFieldView extends AbstractFieldView {

    private CustomField customField;

    public CustomFieldView(CustomField customField, CustomFieldValue value, Context c) {
        super(c, customField.getLabel());
        this.customField = customField;
    }

    public CustomField getCustomField() {
        return customField;
    }

    @Override
    public abstract CustomFieldValue getValue();

    @Override
    public boolean isShown() {
        return true;
    }
}
