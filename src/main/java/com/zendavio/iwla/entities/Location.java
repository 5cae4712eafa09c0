/*
 * A named place with a GPS position. Unlike in Category and Item, remark has no empty default and
 * may be null.
 */
package com.zendavio.iwla.entities;

import java.io.Serializable;

public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String remark;
	private GPSPosition position;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getRemark() {
		return remark;
	}

	public GPSPosition getPosition() {
		return position;
	}
}
