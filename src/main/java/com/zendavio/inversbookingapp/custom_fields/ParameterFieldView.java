package com.zendavio.inversbookingapp.custom_fields;

import android.content.Context;

import com.zendavio.inversbookingapp.enums.ParameterFieldType;

/**
 * Field for one of the fixed reservation parameters. The type tells which PostReservationData
 * value it fills; read-only rows may have no type. A field that is not shown keeps its initial
 * value.
 */
public abstract class ParameterFieldView extends AbstractFieldView {

    private ParameterFieldType type;
    private boolean shown;
    private boolean editable;

    public ParameterFieldView(Context c, String label, ParameterFieldType type, boolean shown, boolean editable) {
        super(c, label);
        this.type = type;
        this.shown = shown;
        this.editable = editable;
    }

    public ParameterFieldType getType() {
        return type;
    }

    @Override
    public boolean isShown() {
        return shown;
    }

    public boolean isEditable() {
        return editable;
    }
}
