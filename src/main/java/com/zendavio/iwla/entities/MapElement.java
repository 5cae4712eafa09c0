/*
 * Serializable record for one map marker. Its type says whether it is a location or a
 * free-floating item, and the other fields describe what is available there, its position and its
 * city.
 */
package com.zendavio.iwla.entities;

import com.zendavio.iwla.enums.MapElementType;

import java.io.Serializable;
import java.util.List;

/**
 * A location or a free-floating item shown on the map.
 */
public class MapElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private MapElementType type;
	private String name;
	private String description;
	private int numberOfAvailableItems;
	/**
	 * A single Item that stands for this element and gives access to item details such as fuel
	 * level and licence plate.
	 */
	private Item representativeItem;
	private GPSPosition position;
	/** Ids of the categories available here. */
	private List<Integer> categories;
	private int cityId;

	public int getId() {
		return id;
	}

	public MapElementType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getNumberOfAvailableItems() {
		return numberOfAvailableItems;
	}

	public Item getRepresentativeItem() {
		return representativeItem;
	}

	public GPSPosition getPosition() {
		return position;
	}

	public List<Integer> getCategories() {
		return categories;
	}

	public int getCityId() {
		return cityId;
	}
}
