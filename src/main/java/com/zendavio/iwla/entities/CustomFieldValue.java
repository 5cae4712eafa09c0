/*
 * Holds what was entered for one custom field, either as text in valueString or as a date in
 * valueDateTime. PostReservationData keys these values by field number.
 */
package com.zendavio.iwla.entities;

import java.io.Serializable;
import java.util.Date;

public class CustomFieldValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String valueString;
	private Date valueDateTime;

	public String getValueString() {
		return valueString;
	}

	public void setValueString(String valueString) {
		this.valueString = valueString;
	}

	public Date getValueDateTime() {
		return valueDateTime;
	}

	public void setValueDateTime(Date valueDateTime) {
		this.valueDateTime = valueDateTime;
	}
}
