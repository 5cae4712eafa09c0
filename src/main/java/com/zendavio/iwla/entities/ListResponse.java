package com.zendavio.iwla.entities;

import java.util.ArrayList;

/**
 * Answer of the list services.
 */
public class ListResponse<T> {

	private ArrayList<T> listData;

	public ArrayList<T> getListData() {
		return listData;
	}
}
