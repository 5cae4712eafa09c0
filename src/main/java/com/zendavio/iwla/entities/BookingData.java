/*
 * Holds the default booking type and the bookable categories, with getters only.
 */
package com.zendavio.iwla.entities;

import java.util.List;

public class BookingData {

	private BookingType defaultBookingType;
	private List<Category> categories;

	public BookingType getDefaultBookingType() {
		return defaultBookingType;
	}

	public List<Category> getCategories() {
		return categories;
	}
}
