package com.zendavio.iwla.entities;

import com.zendavio.iwla.enums.CustomFieldType;

import java.util.Date;

/**
 * A provider-defined extra field of a reservation. Its values are kept by fieldNumber.
 */
public class CustomField {

	private Integer fieldNumber;
	private CustomFieldType type;
	/** BBCode label. */
	private String label;
	/** Options of a Check field, "key=value|key=value". */
	private String selectionOptions;
	/** Keys checked by default, "key|key". */
	private String defaultContentString;
	private int optionCountRequired;
	private String errorMessage;
	private String selectedValuesSeparator;
	private Date minDateTime;
	private Date maxDateTime;
	private Date defaultContentsDateTime;

	public Integer getFieldNumber() {
		return fieldNumber;
	}

	public CustomFieldType getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	public String getSelectionOptions() {
		return selectionOptions;
	}

	public String getDefaultContentString() {
		return defaultContentString;
	}

	public int getOptionCountRequired() {
		return optionCountRequired;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getSelectedValuesSeparator() {
		return selectedValuesSeparator;
	}

	public Date getMinDateTime() {
		return minDateTime;
	}

	public Date getMaxDateTime() {
		return maxDateTime;
	}

	public Date getDefaultContentsDateTime() {
		return defaultContentsDateTime;
	}
}
