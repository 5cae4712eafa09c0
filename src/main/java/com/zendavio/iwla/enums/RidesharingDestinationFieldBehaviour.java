package com.zendavio.iwla.enums;

/**
 * Which of the ride sharing check box and the destination field the reservation form shows.
 */
public enum RidesharingDestinationFieldBehaviour {
	Hidden(false, false), DestinationOnly(false, true), RideSharingOnly(true, false), RideSharingAndDestination(true, true);

	private final boolean rideSharingVisible;
	private final boolean destinationFieldVisible;

	RidesharingDestinationFieldBehaviour(boolean rideSharingVisible, boolean destinationFieldVisible) {
		this.rideSharingVisible = rideSharingVisible;
		this.destinationFieldVisible = destinationFieldVisible;
	}

	public boolean isRideSharingVisible() {
		return rideSharingVisible;
	}

	public boolean isDestinationFieldVisible() {
		return destinationFieldVisible;
	}
}
