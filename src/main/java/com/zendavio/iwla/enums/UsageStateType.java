/*
 * Usage states: not used yet, in use now, or used before but not in use now.
 */
package com.zendavio.iwla.enums;

public enum UsageStateType {
	NotUsedYet, CurrentlyInUse, CurrentlyNotUsedButHasAlreadyBeenUsedBefore
}
