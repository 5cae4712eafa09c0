/*
 * A bookable category. Its remark starts as an empty string, so it reads non-null unless the data
 * overwrites it with null.
 */
package com.zendavio.iwla.entities;

import java.io.Serializable;

public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String remark = "";

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getRemark() {
		return remark;
	}
}
