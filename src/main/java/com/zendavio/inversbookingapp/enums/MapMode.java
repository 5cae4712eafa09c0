package com.zendavio.inversbookingapp.enums;

/**
 * Map type chosen in the map menus. The names are stored in the preferences, so they must not
 * change.
 */
public enum MapMode {
    Normal,
    Hybrid,
    Satellite,
    Terrain
}
