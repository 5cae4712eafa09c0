package com.zendavio.inversbookingapp.enums;

/**
 * Which PostReservationData value a ParameterFieldView fills. The constants are switch labels in
 * the booking and change screens.
 */
public enum ParameterFieldType {
    driver,
    availableForRideSharing,
    destination,
    externalRemark,
    insuranceType,
    callcenterComment
}
