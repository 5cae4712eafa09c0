/*
 * Conditions on an answer: never, on yes, on no, or on a digit from an associated list.
 */
package com.zendavio.iwla.enums;

public enum AnswerCondition {
	Never, WhenAnswerIsYes, WhenAnswerIsNo, WhenAnswerIsDigitInAssociatedDigitList
}
