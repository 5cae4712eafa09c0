package com.zendavio.iwla.session;

import com.zendavio.iwla.entities.Customer;
import com.zendavio.iwla.entities.Reservation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Data of the session that the app shares between its screens.
 */
public class Cache {

	private Customer selectedCustomer;
	private ArrayList<Reservation> reservations = new ArrayList<Reservation>();

	public Customer getSelectedCustomer() {
		return selectedCustomer;
	}

	/**
	 * @return true if the customer differs (by id) from the one selected before
	 */
	public boolean setSelectedCustomer(Customer customer) {
		boolean changed = selectedCustomer == null ? customer != null : !selectedCustomer.equals(customer);
		selectedCustomer = customer;
		return changed;
	}

	/**
	 * @return the cached list itself, so changes to it change the cache
	 */
	public ArrayList<Reservation> getReservations() {
		return reservations;
	}

	public void setReservations(ArrayList<Reservation> reservations) {
		this.reservations = reservations;
	}

	/**
	 * Sorts the reservations by begin, latest first, so upcoming and running reservations come
	 * before ended ones.
	 */
	public void sortReservations() {
		Collections.sort(reservations, new Comparator<Reservation>() {

			@Override
			public int compare(Reservation lhs, Reservation rhs) {
				return rhs.getFromUtc().compareTo(lhs.getFromUtc());
			}
		});
	}
}
