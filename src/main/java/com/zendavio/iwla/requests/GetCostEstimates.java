/*
 * Requests an EstimateResult with a GET on CostEstimates, sending six named parameters: the
 * customer's id, categoryIds, from, until, km and insurance.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Response;
import com.zendavio.iwla.entities.Customer;
import com.zendavio.iwla.entities.EstimateResult;
import com.zendavio.iwla.session.Session;
import com.zendavio.iwla.tools.Tools;

import java.util.Date;

public abstract class GetCostEstimates extends GsonRequest<EstimateResult> {

	private static final String NAME = "CostEstimates";

	/**
	 * customer is dereferenced for its id, so it must be non-null; categoryIds is sent as one
	 * String rather than a list.
	 */
	public GetCostEstimates(Session session, Customer customer, String categoryIds, Date from, Date until, int km, boolean insurance, Response.ErrorListener errorListener) {
		super(session, Method.GET, NAME, EstimateResult.class, errorListener, Tools.newParam("customerId", customer.getId()), Tools.newParam("categoryIds", categoryIds),
				Tools.newParam("from", from), Tools.newParam("until", until), Tools.newParam("km", km), Tools.newParam("insurance", insurance));
	}
}
