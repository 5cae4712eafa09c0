/*
 * Grade of a check's outcome: ok, ok with a warning, or not ok.
 */
package com.zendavio.iwla.enums;

public enum CheckResultType {
	Ok, Warning, NotOk
}
