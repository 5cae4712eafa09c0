package com.zendavio.iwla.geojson;

/**
 * Properties of a Feature. The text may come as desc (plain) or description (HTML); each getter
 * falls back to the other key.
 */
public class Properties {

	private Integer locationId;
	private String title;
	private String desc;
	private String description;

	public Integer getLocationId() {
		return locationId;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc != null ? desc : description;
	}

	public String getDescription() {
		return description != null ? description : desc;
	}
}
