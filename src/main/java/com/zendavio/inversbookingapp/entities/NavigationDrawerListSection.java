package com.zendavio.inversbookingapp.entities;

/**
 * Section of the drawer list. The id is the sticky header id, so items of one section share a
 * header.
 */
public class NavigationDrawerListSection {
	private String title;
	private int id;

	public NavigationDrawerListSection(String title, int id) {
		this.title = title;
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public int getId() {
		return id;
	}
}
