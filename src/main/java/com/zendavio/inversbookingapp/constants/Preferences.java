/*
 * Names the SharedPreferences keys the app uses and wraps typed reads and writes for them. These
 * cover map mode and traffic flags for two maps, automatic login, the stored login name, password
 * and customer id, and the standard booking length. Each getter supplies a default when its key is
 * absent. Each setter writes through commit, which persists synchronously before returning.
 */
package com.zendavio.inversbookingapp.constants;

import android.content.SharedPreferences;

import com.zendavio.inversbookingapp.enums.MapMode;

public class Preferences {

    // Shared Preferences Constants
    public static final String SP_AUTOMATIC_LOGIN = "automatic_login";

    public static final String SP_DEFAULT_LOGIN = "defaultLogin";
    public static final String SP_DEFAULT_NAME = "defaultName";
    public static final String SP_DEFAULT_PASSWORD= "defaultPassword";
    public static final String SP_DEFAULT_CUSTOMER = "defaultCustomer";
    public static final String SP_STD_BOOKING_LENGTH = "std_booking_length_string";

    /**
     * These keys are reached only through the accessors below, unlike the public SP_ keys.
     */
    private static final String MAP_MODE = "mapMode";
    private static final String DRIVE_MAP_MODE = "driveMapMode";
    private static final String MAP_TRAFFIC = "mapTraffic";
    private static final String DRIVE_MAP_TRAFFIC = "driveMapTraffic";


    public static final MapMode getMapMode(SharedPreferences sp) {
        // The stored enum name is turned back into a MapMode, and a missing key falls back to
        // Normal. A stored string matching no constant makes valueOf throw.
        return MapMode.valueOf(sp.getString(MAP_MODE, MapMode.Normal.name()));
    }
    public static final MapMode getDriveMapMode(SharedPreferences sp) {
        return MapMode.valueOf(sp.getString(DRIVE_MAP_MODE, MapMode.Normal.name()));
    }

    public static final void setMapMode(SharedPreferences sp, MapMode mapMode) {
        sp.edit().putString(MAP_MODE, mapMode.name()).commit();
    }

    public static final void setDriveMapMode(SharedPreferences sp, MapMode mapMode) {
        sp.edit().putString(DRIVE_MAP_MODE, mapMode.name()).commit();
    }

    public static final boolean getMapTraffic(SharedPreferences sp) {
        return sp.getBoolean(MAP_TRAFFIC, false);
    }

    public static final boolean getDriveMapTraffic(SharedPreferences sp) {
        return sp.getBoolean(DRIVE_MAP_TRAFFIC, false);
    }

    public static final void setMapTraffic(SharedPreferences sp, boolean mapTraffic) {
        sp.edit().putBoolean(MAP_TRAFFIC, mapTraffic).commit();
    }

    public static final void setDriveMapTraffic(SharedPreferences sp, boolean mapTraffic) {
        sp.edit().putBoolean(DRIVE_MAP_TRAFFIC, mapTraffic).commit();
    }

    /**
     * Reads the SP_AUTOMATIC_LOGIN flag and returns false when it was never set.
     */
    public static final Boolean getDefaultLogin(SharedPreferences sp) {
        return sp.getBoolean(SP_AUTOMATIC_LOGIN, false);
    }

    public static final void setDefaultLogin(SharedPreferences sp, boolean defaultLogin) {
        sp.edit().putBoolean(Preferences.SP_AUTOMATIC_LOGIN, defaultLogin).commit();
    }

    public static final String getDefaultName(SharedPreferences sp) {
        return sp.getString(Preferences.SP_DEFAULT_NAME, "");
    }

    public static final void setDefaultName(SharedPreferences sp, String defaultName) {
        sp.edit().putString(Preferences.SP_DEFAULT_NAME, defaultName).commit();
    }

    public static final String getDefaultPassword(SharedPreferences sp) {
        return sp.getString(Preferences.SP_DEFAULT_PASSWORD, "");
    }

    public static final void setDefaultPassword(SharedPreferences sp, String defaultPassword) {
        sp.edit().putString(Preferences.SP_DEFAULT_PASSWORD, defaultPassword).commit();
    }

    /**
     * A result of -1 means no customer id has been stored.
     */
    public static final int getDefaultCustomerId(SharedPreferences sp) {
        return sp.getInt(Preferences.SP_DEFAULT_CUSTOMER, -1);
    }

    public static final void setDefaultCustomerId(SharedPreferences sp, int customerId) {
        sp.edit().putInt(Preferences.SP_DEFAULT_CUSTOMER, customerId).commit();
    }

    public static final int getStdBookingLength(SharedPreferences sp) {
        // The length is stored as a string and parsed here, defaulting to "1". A non-numeric
        // stored value makes parseInt throw NumberFormatException.
        return Integer.parseInt(sp.getString(SP_STD_BOOKING_LENGTH, "1"));
    }



}
