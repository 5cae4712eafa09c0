/*
 * Provider flags for the reservation form: whether the insurance field appears and how the
 * ride-sharing destination field behaves. It has getters only.
 */
package com.zendavio.iwla.entities;

import com.zendavio.iwla.enums.RidesharingDestinationFieldBehaviour;

/**
 * Which optional fields the reservation form shows.
 */
public class ReservationDetails {

	private boolean insuranceFieldVisible;
	private RidesharingDestinationFieldBehaviour ridesharingDestinationFieldBehaviour;

	public boolean isInsuranceFieldVisible() {
		return insuranceFieldVisible;
	}

	public RidesharingDestinationFieldBehaviour getRidesharingDestinationFieldBehaviour() {
		return ridesharingDestinationFieldBehaviour;
	}
}
