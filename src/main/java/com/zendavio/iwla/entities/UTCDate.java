package com.zendavio.iwla.entities;

import java.util.Date;

/**
 * A Date that travels in JSON as UTC time (see UTCDateTypeAdapter).
 */
public class UTCDate extends Date {

	private static final long serialVersionUID = 1L;

	public UTCDate() {
		super();
	}

	public UTCDate(long time) {
		super(time);
	}
}
