/*
 * Provider modes: no free floating, free floating plus stations, or free floating only.
 */
package com.zendavio.iwla.enums;

public enum FreeFloatingMode {
	NoFreeFloating, FreeFloatingAndStations, FreeFloatingOnly
}
