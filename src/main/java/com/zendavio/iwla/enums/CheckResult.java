/*
 * Identifiers of reservation checks plus a summary entry; the constants are lower camel case, so
 * name() and valueOf() use exactly that spelling.
 */
package com.zendavio.iwla.enums;

public enum CheckResult {
	summary, beginMaximum, beginMinimum, bookingQuotaCheck, changeReservationData, changeStartDatebackBeforeBegin, changeStartPostponeBeforeBegin, changeStopDatebackAfterEnd, changeStopDatebackBeforeBegin, changeStopPostponeAfterEnd, changeStopPostponeBeforeBegin, durationMaximum, durationMinimum, nonMovableReservationsWillBeCancelled, revokeReservation, terminationDate
}
