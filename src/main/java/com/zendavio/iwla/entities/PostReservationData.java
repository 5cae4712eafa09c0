/*
 * Request body for booking an offer or changing a reservation. Either fill every field at once
 * through the full constructor, or start from the empty constructor and set only what should
 * change. Fields that are never set stay null. Only the reservation id can be read back.
 */
package com.zendavio.iwla.entities;

import com.zendavio.iwla.enums.InsuranceType;

import java.util.Map;

/**
 * Body of POST Reservations (book an offer) and PUT Reservations/{reservationId}. Unset fields
 * stay null and are left out of the JSON.
 */
public class PostReservationData {

	private Integer reservationId;
	private Integer offerId;
	private Boolean availableForRideSharing;
	private String destination;
	private Driver driver;
	/**
	 * The smartcard, free driver, temporary PIN and internal remark, like
	 * suppressSendingOfMessages, have no setters and can be set only through the full constructor.
	 */
	private Smartcard smartcard;
	private Boolean suppressSendingOfMessages;
	private String freeDriver;
	private String tempPin;
	private String internalRemark;
	private String externalRemark;
	private InsuranceType insuranceType;
	private String callcenterComment;
	/**
	 * Custom field values keyed by field number.
	 */
	private Map<Integer, CustomFieldValue> customFieldValues;

	public PostReservationData() {
	}

	/**
	 * offerId, availableForRideSharing and suppressSendingOfMessages arrive as primitives and are
	 * boxed, so after this constructor they are never null. For example, a false
	 * suppressSendingOfMessages is sent rather than omitted. reservationId stays an Integer and
	 * may be null.
	 */
	public PostReservationData(Integer reservationId, int offerId, boolean availableForRideSharing, String destination,
			Driver driver, Smartcard smartcard, boolean suppressSendingOfMessages, String freeDriver, String tempPin,
			String internalRemark, String externalRemark, InsuranceType insuranceType, String callcenterComment,
			Map<Integer, CustomFieldValue> customFieldValues) {
		this.reservationId = reservationId;
		this.offerId = offerId;
		this.availableForRideSharing = availableForRideSharing;
		this.destination = destination;
		this.driver = driver;
		this.smartcard = smartcard;
		this.suppressSendingOfMessages = suppressSendingOfMessages;
		this.freeDriver = freeDriver;
		this.tempPin = tempPin;
		this.internalRemark = internalRemark;
		this.externalRemark = externalRemark;
		this.insuranceType = insuranceType;
		this.callcenterComment = callcenterComment;
		this.customFieldValues = customFieldValues;
	}

	public Integer getReservationId() {
		return reservationId;
	}

	public void setReservationId(Integer reservationId) {
		this.reservationId = reservationId;
	}

	public void setOfferId(int offerId) {
		this.offerId = offerId;
	}

	public void setAvailableForRideSharing(Boolean availableForRideSharing) {
		this.availableForRideSharing = availableForRideSharing;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setDriver(Driver driver) {
		this.driver = driver;
	}

	public void setExternalRemark(String externalRemark) {
		this.externalRemark = externalRemark;
	}

	public void setInsuranceType(InsuranceType insuranceType) {
		this.insuranceType = insuranceType;
	}

	public void setCallcenterComment(String callcenterComment) {
		this.callcenterComment = callcenterComment;
	}

	public void setCustomFieldValues(Map<Integer, CustomFieldValue> customFieldValues) {
		this.customFieldValues = customFieldValues;
	}
}
