package com.zendavio.iwla.entities;

import java.util.List;

public class Profile {

	private List<Customer> customers;
	private boolean moreCustomers;
	private Systemuser systemuser;

	public List<Customer> getCustomers() {
		return customers;
	}

	/**
	 * @return true if the user may act for more customers than the profile lists
	 */
	public boolean hasMoreCustomers() {
		return moreCustomers;
	}

	public Systemuser getSystemuser() {
		return systemuser;
	}
}
