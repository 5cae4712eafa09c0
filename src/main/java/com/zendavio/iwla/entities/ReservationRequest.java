package com.zendavio.iwla.entities;

import java.util.Date;

/**
 * Body of POST ReservationRequests: what the user wants to book (or change to). The service
 * answers with offers for it. Unset fields stay null and are left out of the JSON.
 */
public class ReservationRequest {

	/** Set only when an existing reservation is to be changed. */
	private Integer reservationId;
	private Integer customerId;
	private Date from;
	private Date until;
	private Integer itemId;
	private Integer kindId;
	private Integer categoryId;
	private Integer locationId;
	private Integer cityId;
	/** Id of the BookingType. */
	private Integer reservationType;

	public static ReservationRequest newChangeReservationRequest(Integer reservationId, int customerId, Date from, Date until,
			int itemId, int kindId, int categoryId, int locationId, int cityId, BookingType bookingType) {
		ReservationRequest request = new ReservationRequest();
		request.reservationId = reservationId;
		request.customerId = customerId;
		request.from = from;
		request.until = until;
		request.itemId = itemId;
		request.kindId = kindId;
		request.categoryId = categoryId;
		request.locationId = locationId;
		request.cityId = cityId;
		request.reservationType = bookingType == null ? null : bookingType.getId();
		return request;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public void setFrom(Date from) {
		this.from = from;
	}

	public void setUntil(Date until) {
		this.until = until;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public void setReservationType(int reservationType) {
		this.reservationType = reservationType;
	}
}
