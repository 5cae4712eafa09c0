package com.zendavio.iwla.entities;

import com.zendavio.iwla.enums.VscAction;

/**
 * Body of POST VirtualCardSwipes: opens and/or closes the car of a reservation.
 */
public class VirtualCardSwipe {

	private int reservationId;
	private VscAction action;

	public VirtualCardSwipe(int reservationId, VscAction action) {
		this.reservationId = reservationId;
		this.action = action;
	}
}
