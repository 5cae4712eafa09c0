/*
 * Insurance choices: none, or insurance for the trip.
 */
package com.zendavio.iwla.enums;

public enum InsuranceType {
	NoInsurance, TripInsurance
}
