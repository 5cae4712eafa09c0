/*
 * Holds one booking as a serializable value object: its start and end in UTC and plain form, the
 * booked item with its kind, category, location and city, the customer, driver, remarks,
 * insurance, prices and state flags. Fields are read through getters, and usageState is the only
 * one with a setter. Two methods turn the object into outgoing data: getPostReservationData pairs
 * it with an offer id, and createChangeRequest carries a new time window. Identity for equals and
 * hashCode rests on id alone.
 */
package com.zendavio.iwla.entities;

import com.zendavio.iwla.enums.InsuranceType;
import com.zendavio.iwla.enums.ReservationStateType;
import com.zendavio.iwla.enums.UsageStateType;
import com.zendavio.iwla.tools.Tools;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class Reservation implements Serializable{

	/**
	 * Fixed stream version; changing it makes previously serialized Reservation instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -2268663466210115610L;

	/**
	 * Sole basis of equals and hashCode; it may be null, and all reservations with a null id then
	 * compare equal.
	 */
	private Integer id;
	/**
	 * UTC form of the start, read by getFromCalendar; getFromUtc returns it typed as Date, so
	 * UTCDate is a Date subtype.
	 */
	private UTCDate fromUtc;
	private Date from;
	/**
	 * UTC form of the end, read by getUntilCalendar in place of until.
	 */
	private UTCDate untilUtc;
	private Date until;
	private DeviceCapabilities deviceCapabilities;
	private Item item;
	private Kind kind;
	private Category category;
	private Location location;
	private City city;
	private Customer customer;
	private BookingType bookingType;
	/**
	 * Forwarded unchanged into PostReservationData, together with driver.
	 */
	private Smartcard smartcard;
	private Systemuser creationSystemuser;
	/**
	 * Boolean wrappers like this one may hold null, which is why getters return Boolean rather
	 * than boolean.
	 */
	private Boolean fixed;
	private Boolean free;
	private Boolean classBooked;
	/**
	 * internalRemark, externalRemark and callcenterComment are all forwarded into
	 * PostReservationData.
	 */
	private String internalRemark;
	private String externalRemark;
	private String callcenterComment;
	private Boolean warningRight;
	private Driver driver;
	private String tan;
	
	/**
	 * tempPin and freeDriver are also forwarded into PostReservationData.
	 */
	private String tempPin;
	private String freeDriver;
	private String insurancePackageName;
	
	/**
	 * insuranceType is forwarded into PostReservationData; insurancePackageName is not.
	 */
	private InsuranceType insuranceType;
	private UTCDate receivedInformationTimestampUtc;
	private UTCDate immovableTimestampUtc;
	private Boolean immovableTimestampReached;

	private Double priceAsBooked;

	/**
	 * Unboxed in getPostReservationData, so it must be non-null before that call.
	 */
	private Boolean availableForRideSharing;
	private String destination;
	private Boolean spontaneous;

	/**
	 * Also unboxed in getPostReservationData and under the same non-null requirement.
	 */
	private Boolean suppressSendingOfMessages;
	private UTCDate creationTimeStampUtc;
	private UTCDate lastChangedTimeStampUtc;

	private UTCDate mainChangeTimestampUtc;
	private Systemuser mainChangeSystemuser;
	private Systemuser systemuser;

	private ReservationStateType reservationState;
	private UsageStateType usageState;

	/**
	 * Custom field values keyed by Integer, passed as the same map reference into
	 * PostReservationData.
	 */
	private Map<Integer, CustomFieldValue> customFieldValues;
	private Double actualPrice;
	private Double milage;

	public Reservation() {
		super();
	}

	/**
	 * Builds the post payload from this reservation plus offerId. availableForRideSharing and
	 * suppressSendingOfMessages are unboxed with booleanValue(), so a null in either throws
	 * NullPointerException; every other field is passed through as is, nulls included.
	 */
	public PostReservationData getPostReservationData(int offerId){
		return new PostReservationData(this.id, offerId, this.availableForRideSharing.booleanValue(), this.destination,
				this.driver, this.smartcard, this.suppressSendingOfMessages.booleanValue(), this.freeDriver, this.tempPin,this.internalRemark, this.externalRemark,
				this.insuranceType, this.callcenterComment, this.customFieldValues);
	}

	/**
	 * Keeps this reservation's id, customer, item, kind, category, location, city and booking type
	 * and swaps in the given begin and end. customer, item, kind, category, location and city are
	 * each dereferenced for their ids, so none of them may be null.
	 */
	public ReservationRequest createChangeRequest(Date begin, Date end){
		return ReservationRequest.newChangeReservationRequest(id, customer.getId(), begin, end,
				item.getId(), kind.getId(), category.getId(), location.getId(), city.getId(), bookingType);
	}
	
	/**
	 * Converts fromUtc, not the plain from field, through Tools.dateToCalendar.
	 */
	public Calendar getFromCalendar() {
		return Tools.dateToCalendar(fromUtc);
	}

	/**
	 * Same as getFromCalendar, but for untilUtc.
	 */
	public Calendar getUntilCalendar() {
		return Tools.dateToCalendar(untilUtc);
	}

	public Integer getId() {
		return id;
	}

	public Date getFromUtc() {
		return fromUtc;
	}

	public Date getFrom() {
		return from;
	}

	public Date getUntilUtc() {
		return untilUtc;
	}

	public Date getUntil() {
		return until;
	}

	public DeviceCapabilities getDeviceCapabilities() {
		return deviceCapabilities;
	}

	public Item getItem() {
		return item;
	}

	public Kind getKind() {
		return kind;
	}

	public Category getCategory() {
		return category;
	}

	public Location getLocation() {
		return location;
	}

	public City getCity() {
		return city;
	}

	public Customer getCustomer() {
		return customer;
	}

	public BookingType getBookingType() {
		return bookingType;
	}

	public Smartcard getSmartcard() {
		return smartcard;
	}

	public Systemuser getCreationSystemuser() {
		return creationSystemuser;
	}

	public Boolean getFixed() {
		return fixed;
	}

	public Boolean getFree() {
		return free;
	}

	public Boolean getClassBooked() {
		return classBooked;
	}

	public String getInternalRemark() {
		return internalRemark;
	}

	public String getExternalRemark() {
		return externalRemark;
	}

	public String getCallcenterComment() {
		return callcenterComment;
	}

	public Boolean getWarningRight() {
		return warningRight;
	}

	public Driver getDriver() {
		return driver;
	}

	public String getTan() {
		return tan;
	}

	public String getTempPin() {
		return tempPin;
	}

	public String getFreeDriver() {
		return freeDriver;
	}

	public String getInsurancePackageName() {
		return insurancePackageName;
	}

	public InsuranceType getInsuranceType() {
		return insuranceType;
	}

	public Date getReceivedInformationTimestampUtc() {
		return receivedInformationTimestampUtc;
	}

	public Date getImmovableTimestampUtc() {
		return immovableTimestampUtc;
	}

	public Boolean getImmovableTimestampReached() {
		return immovableTimestampReached;
	}

	public Double getPriceAsBooked() {
		return priceAsBooked;
	}

	public Boolean getAvailableForRideSharing() {
		return availableForRideSharing;
	}

	public String getDestination() {
		return destination;
	}

	public Boolean getSpontaneous() {
		return spontaneous;
	}

	public Boolean getSuppressSendingOfMessages() {
		return suppressSendingOfMessages;
	}

	public Date getCreationTimeStampUtc() {
		return creationTimeStampUtc;
	}

	public Date getLastChangedTimeStampUtc() {
		return lastChangedTimeStampUtc;
	}

	public Date getMainChangeTimestampUtc() {
		return mainChangeTimestampUtc;
	}

	public Systemuser getMainChangeSystemuser() {
		return mainChangeSystemuser;
	}

	public Systemuser getSystemuser() {
		return systemuser;
	}

	public ReservationStateType getReservationState() {
		return reservationState;
	}

	public UsageStateType getUsageState() {
		return usageState;
	}

	/**
	 * The only setter in this class; every other field has a getter but no setter here.
	 */
	public void setUsageState(UsageStateType usageState) {
		this.usageState = usageState;
	}

	public Map<Integer, CustomFieldValue> getCustomFieldValues() {
		return customFieldValues;
	}

	public Double getActualPrice() {
		return actualPrice;
	}

	public Double getMilage() {
		return milage;
	}

	@Override
	public String toString() {
		// Nested objects print through their own toString. The fields from, until, actualPrice and
		// milage are not part of the text.
		return "Reservation [id=" + id + ", fromUtc=" + fromUtc + ", untilUtc=" + untilUtc
				+ ", deviceCapabilities=" + deviceCapabilities + ", item=" + item + ", kind=" + kind
				+ ", category=" + category + ", location=" + location 
				+ ", city=" +city + ", customer=" + customer + ", bookingType=" + bookingType 
				+ ", smartcard=" + smartcard + ", creationSystemuser=" + creationSystemuser
				+ ", fixed=" + fixed + ", free=" + free + ", classBooked=" + classBooked 
				+ ", internalRemark=" + internalRemark 
				+ ", externalRemark=" + externalRemark + ", callcenterComment=" + callcenterComment + ", warningRight=" + warningRight 
				+ ", driver=" + driver + ", tan=" + tan + ", tempPin=" + tempPin + ", freeDriver=" + freeDriver 
				+ ", insurancePackageName=" +insurancePackageName+ ", insuranceType=" + insuranceType 
				+ ", receivedInformationTimestampUtc=" + receivedInformationTimestampUtc 
				+ ", immovableTimestampUtc=" + immovableTimestampUtc + ", immovableTimestampReached=" + immovableTimestampReached 
				+ ", priceAsBooked="+priceAsBooked+ ", availableForRideSharing=" + availableForRideSharing
				+ ", destination="+ destination + ", spontaneous=" +spontaneous +", suppressSendingOfMessages=" + suppressSendingOfMessages 
				+ ", creationTimeStampUtc=" + creationTimeStampUtc + ", lastChangedTimeStampUtc=" + lastChangedTimeStampUtc 
				+ ", mainChangeTimestampUtc=" + mainChangeTimestampUtc + ", mainChangeSystemuser=" + mainChangeSystemuser 
				+ ", systemuser="+  systemuser + ", reservationState=" + reservationState + ", usageState=" + usageState
				+", customFieldValues="+customFieldValues+"]";
	}

	@Override
	public int hashCode() {
		// The hash depends only on id, matching equals: id 7 gives 31 * 1 + 7 = 38, and a null id
		// gives 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// A same-instance check returns true before any field is read.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Equality is defined only between Reservation objects.
		if (getClass() != obj.getClass())
			return false;
		Reservation other = (Reservation) obj;
		// A null id equals only another null id. Otherwise Integer.equals compares the values, so
		// two reservations with id 7 are equal even when every other field differs.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

}
