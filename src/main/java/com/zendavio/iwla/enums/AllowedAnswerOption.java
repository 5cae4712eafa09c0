/*
 * Kinds of answer a question accepts: yes/no, or digits.
 */
package com.zendavio.iwla.enums;

public enum AllowedAnswerOption {
	YesNo, Digits
}
