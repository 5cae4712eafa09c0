/*
 * Value kinds of a custom field: free text, check options, or date.
 */
package com.zendavio.iwla.enums;

public enum CustomFieldType {
	Text, Check, Date
}
