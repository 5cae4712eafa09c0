/*
 * A booking type known only by its id, which ReservationRequest sends.
 */
package com.zendavio.iwla.entities;

import java.io.Serializable;

public class BookingType implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;

	public int getId() {
		return id;
	}
}
