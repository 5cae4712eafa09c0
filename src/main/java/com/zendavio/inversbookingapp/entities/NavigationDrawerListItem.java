/*
 * Holds one navigation drawer entry: a title, an id, the section it belongs to, and an optional
 * reservation and additional content that the drawer can act on.
 */
package com.zendavio.inversbookingapp.entities;

import com.zendavio.inversbookingapp.tools.configuration.AdditionalContent;
import com.zendavio.iwla.entities.Reservation;

public class NavigationDrawerListItem {
	private String title;
	private int id;
	private NavigationDrawerListSection section;
	private Reservation reservation;
	private AdditionalContent additionalContent;

	/**
	 * The constructor sets all five values and the class has no setters, so an item's contents
	 * stay fixed after it is built.
	 */
	public NavigationDrawerListItem(String title, int id, NavigationDrawerListSection section, Reservation reservation, AdditionalContent additionalContent) {
		this.title = title;
		this.id = id;
		this.section = section;
		this.reservation = reservation;
		this.additionalContent = additionalContent;
	}

	public int getId() {
		return id;
	}
	
	public Reservation getReservation() {
		return reservation;
	}
	
	public NavigationDrawerListSection getSection() {
		return section;
	}

	public String getTitle() {
		return this.title;
	}
	
	public AdditionalContent getAdditionalContent() {
		return additionalContent;
	}
}
