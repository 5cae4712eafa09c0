/*
 * When a question is asked: before the PIN is entered, or after the trip ends.
 */
package com.zendavio.iwla.enums;

public enum QuestionAskTime {
	BeforeInputOfPin, AfterEndOfTrip
}
