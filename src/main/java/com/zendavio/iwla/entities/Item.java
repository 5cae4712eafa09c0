/*
 * A bookable item with its plate, fuel level, remark and the position where its last trip ended.
 */
package com.zendavio.iwla.entities;

import java.io.Serializable;

public class Item implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String licencePlate;
	/** Fuel level in percent (0..100), null if unknown. */
	private Integer fuelLevel;
	/**
	 * Starts empty rather than null, like Category's remark.
	 */
	private String remark = "";
	private GPSPosition latestTripEndPosition;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLicencePlate() {
		return licencePlate;
	}

	public Integer getFuelLevel() {
		return fuelLevel;
	}

	public String getRemark() {
		return remark;
	}

	public GPSPosition getLatestTripEndPosition() {
		return latestTripEndPosition;
	}
}
