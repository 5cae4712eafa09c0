/*
 * A customer with an optional main driver id, identified by its id.
 */
package com.zendavio.iwla.entities;

import java.io.Serializable;

public class Customer implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private Integer mainDriverId;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getMainDriverId() {
		return mainDriverId;
	}

	/**
	 * Equality and hash use only the id, so two copies with different names still match in sets
	 * and maps.
	 */
	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Customer && ((Customer) obj).id == id;
	}
}
