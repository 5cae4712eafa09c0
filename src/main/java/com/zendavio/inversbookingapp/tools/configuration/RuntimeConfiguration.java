/*
 * Roots the configuration tree in four sections: general, map, navigation menu and reservation.
 */
package com.zendavio.inversbookingapp.tools.configuration;

import java.io.Serializable;

public class RuntimeConfiguration implements Serializable {

    private GeneralConfiguration general;

    private MapConfiguration map;

    private NavigationMenuConfiguration navigationMenu;

    private ReservationConfiguration reservation;

    /**
     * Each section getter creates an empty section on first access and keeps it, so callers can
     * chain calls without null checks. An empty section then answers from its own getters'
     * defaults.
     */
    public GeneralConfiguration getGeneralConfiguration() {
        if (general == null) {
            general = new GeneralConfiguration();
        }

        return general;
    }

    public MapConfiguration getMapConfiguration() {
        if (map == null) {
            map = new MapConfiguration();
        }

        return map;
    }

    public NavigationMenuConfiguration getNavigationMenuConfiguration() {
        if (navigationMenu == null) {
            navigationMenu = new NavigationMenuConfiguration();
        }

        return navigationMenu;
    }

    public ReservationConfiguration getReservationConfiguration() {
        if (reservation == null) {
            reservation = new ReservationConfiguration();
        }

        return reservation;
    }
}
