/*
 * A concrete bookable offer. It holds the category, item, city, location, time span and the
 * results of the provider's checks, with each check mapped to a result type.
 */
package com.zendavio.iwla.entities;

import com.zendavio.iwla.enums.CheckResult;
import com.zendavio.iwla.enums.CheckResultType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class ReservationOffer implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	/** Same JSON key as Reservation.classBooked. */
	private boolean classBooked;
	private Category category;
	private Item item;
	private City city;
	private Location location;
	/**
	 * Stored as UTCDate, but the getters hand the value back as a plain Date.
	 */
	private UTCDate fromUtc;
	private UTCDate untilUtc;
	private Map<CheckResult, CheckResultType> checkResult;

	public int getId() {
		return id;
	}

	public boolean isClassbooked() {
		return classBooked;
	}

	public Category getCategory() {
		return category;
	}

	public Item getItem() {
		return item;
	}

	public City getCity() {
		return city;
	}

	public Location getLocation() {
		return location;
	}

	public Date getFromUtc() {
		return fromUtc;
	}

	public Date getUntilUtc() {
		return untilUtc;
	}

	public Map<CheckResult, CheckResultType> getCheckResult() {
		return checkResult;
	}

	/**
	 * @return a new list of the check results that have the given type
	 */
	public ArrayList<CheckResult> getCheckResultsForCheckResultType(CheckResultType type) {
		// Builds a fresh list from every map entry whose value equals type, in the map's iteration
		// order. For example, entries {A: X, B: Y, C: X} asked for X give A and C. A null type or
		// a null checkResult map throws.
		ArrayList<CheckResult> result = new ArrayList<CheckResult>();
		for (Map.Entry<CheckResult, CheckResultType> entry : checkResult.entrySet()) {
			if (type.equals(entry.getValue())) {
				result.add(entry.getKey());
			}
		}
		return result;
	}
}
