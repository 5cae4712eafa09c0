/*
 * Kinds of entity: an item, a location or a category.
 */
package com.zendavio.iwla.enums;

public enum EntityType {
	Item, Location, Category
}
