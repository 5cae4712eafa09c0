/*
 * The estimated total for one category, as stored in EstimateResult's map.
 */
package com.zendavio.iwla.entities;

import java.io.Serializable;

public class Estimate implements Serializable {

	private static final long serialVersionUID = 1L;

	private double total;

	public double getTotal() {
		return total;
	}
}
