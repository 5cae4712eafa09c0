/*
 * Exposes reservation settings: the default booking length, the allowed extension values and
 * several display switches. Null fields get resource defaults that are cached in the field. The
 * exceptions are getShowCustomFields, getShowReservationId and getShowTAN, which default to true,
 * and getExtensionValues, which splits its string again on each call.
 */
package com.zendavio.inversbookingapp.tools.configuration;

import android.content.Context;

import com.zendavio.inversbookingapp.R;

import java.io.Serializable;

public class ReservationConfiguration implements Serializable {

    private Integer defaultStandardBookingLength;
    private String extensionValues;
    private Boolean reservationShowDriver;
    private Boolean reservationShowRemark;
    private Boolean showTAN;
    private Boolean showCustomFields;
    private Boolean showReservationId;

    public Integer getDefaultStandardBookingLength(Context context) {
        if (defaultStandardBookingLength == null) {
            // The resource is a string rather than an integer, so it is parsed here; a non-numeric
            // value throws NumberFormatException out of the getter.
            defaultStandardBookingLength = Integer.parseInt(context.getResources().getString(R.string.std_booking_length_value));
        }

        return defaultStandardBookingLength;
    }

    public String[] getExtensionValues(Context context) {
        String[] extensionValues;

        // A null field throws here and switches to the resource list. "15,30,60" yields three
        // strings; spaces are kept and trailing empty parts are dropped, so "15,30," yields two.
        try {
            extensionValues = this.extensionValues.split(",");
        } catch (Exception e) {
            extensionValues = context.getResources().getString(R.string.extension_values).split(",");
        }

        return extensionValues;
    }

    public Boolean getReservationShowDriver(Context context) {
        if (reservationShowDriver == null) {
            reservationShowDriver = context.getResources().getBoolean(R.bool.show_driver);
        }

        return reservationShowDriver;
    }

    public Boolean getReservationShowRemark(Context context) {
        if (reservationShowRemark == null) {
            reservationShowRemark = context.getResources().getBoolean(R.bool.show_remark);
        }

        return reservationShowRemark;
    }

    public Boolean getShowCustomFields() {
        if (showCustomFields == null) {
            showCustomFields = true;
        }

        return showCustomFields;
    }

    public Boolean getShowReservationId() {
        if (showReservationId == null) {
            showReservationId = true;
        }

        return showReservationId;
    }

    public Boolean getShowTAN() {
        if (showTAN == null) {
            showTAN = true;
        }

        return showTAN;
    }
}
