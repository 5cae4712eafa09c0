package com.zendavio.iwla.entities;

import java.io.Serializable;
import java.util.Map;

public class EstimateResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Estimates keyed by category id. */
	private Map<Integer, Estimate> estimatesPerCategory;

	public Map<Integer, Estimate> getEstimatesPerCategory() {
		return estimatesPerCategory;
	}

	/**
	 * @return the estimate for the category, null if there is none
	 */
	public Estimate getEstimateForCategoryId(int categoryId) {
		return estimatesPerCategory.get(categoryId);
	}
}
