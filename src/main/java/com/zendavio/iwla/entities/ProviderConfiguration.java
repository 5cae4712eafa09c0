/*
 * Per-provider booking settings: the free-floating mode, the currency symbol, the reservation time
 * parameters, the custom fields of the reservation form and which optional form fields are shown.
 * It has getters only.
 */
package com.zendavio.iwla.entities;

import com.zendavio.iwla.enums.FreeFloatingMode;

import java.util.ArrayList;

public class ProviderConfiguration {

	private FreeFloatingMode freeFloatingMode;
	private String currencySymbol;
	private ReservationParameter reservationParameter;
	private ArrayList<CustomField> customFields;
	private ReservationDetails reservationDetails;

	public FreeFloatingMode getFreeFloatingMode() {
		return freeFloatingMode;
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	public ReservationParameter getReservationParameter() {
		return reservationParameter;
	}

	public ArrayList<CustomField> getCustomFields() {
		return customFields;
	}

	public ReservationDetails getReservationDetails() {
		return reservationDetails;
	}
}
