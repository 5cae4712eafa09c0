/*
 * Lists the VscAction values a device supports.
 */
package com.zendavio.iwla.entities;

import com.zendavio.iwla.enums.VscAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceCapabilities implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, so the getter returns a list unless deserialized data replaces it
	 * with null.
	 */
	private List<VscAction> supportedVscActions = new ArrayList<VscAction>();

	public List<VscAction> getSupportedVscActions() {
		return supportedVscActions;
	}
}
