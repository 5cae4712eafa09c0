/*
 * A driver identified by a nullable id. Equality and hashing follow that id, and toString supplies
 * the name for list display.
 */
package com.zendavio.iwla.entities;

import java.io.Serializable;

public class Driver implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * A null id hashes to 0, and two drivers that both lack an id count as equal.
	 */
	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Driver)) {
			return false;
		}
		Integer otherId = ((Driver) obj).id;
		return id == null ? otherId == null : id.equals(otherId);
	}

	/**
	 * The name, as shown in lists.
	 */
	@Override
	public String toString() {
		return name;
	}
}
