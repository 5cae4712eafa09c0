/*
 * Serializable user record that only exposes whether it holds the virtual card swipe right.
 */
package com.zendavio.iwla.entities;

import java.io.Serializable;

public class Systemuser implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean virtualCardSwipeRight;

	public boolean hasVirtualCardSwipeRight() {
		return virtualCardSwipeRight;
	}
}
