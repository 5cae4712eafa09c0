/*
 * Lifecycle states of a reservation: booked, cancelled or finished.
 */
package com.zendavio.iwla.enums;

public enum ReservationStateType {
	Booked, Cancelled, Finished
}
