package com.zendavio.iwla.entities;

public class ReservationParameter {

	/** Length of the booking time unit; never 0. */
	private int minutesPerUnit;
	private int handsOnTimeInMinutes;

	public int getMinutesPerUnit() {
		return minutesPerUnit;
	}

	public int getHandsOnTimeInMinutes() {
		return handsOnTimeInMinutes;
	}
}
