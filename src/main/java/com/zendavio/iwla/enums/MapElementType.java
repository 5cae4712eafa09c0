/*
 * Kinds of map element: a location or an item.
 */
package com.zendavio.iwla.enums;

public enum MapElementType {
	Location, Item
}
