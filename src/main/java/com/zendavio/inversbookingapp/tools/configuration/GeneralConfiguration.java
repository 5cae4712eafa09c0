/*
 * Supplies general app settings, each read through a getter that substitutes a default when its
 * field is null. Some getters take a Context and fall back to Android resources, while others fall
 * back to fixed values or a constant. In both cases the default is written into the field, so it
 * is resolved once per object, and later calls return the cached value even when they pass another
 * Context. No method here sets a field except to store such a default.
 */
package com.zendavio.inversbookingapp.tools.configuration;

import android.content.Context;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.tools.Tools;

import java.io.Serializable;

public class GeneralConfiguration implements Serializable {

    private String baseUrl;
    private String placesApiKey;
    private String placesApiBase;
    private Boolean packageVcs;
    private Boolean enableStartDirectly;
    private Boolean usePrices;
    private Boolean showZeroFuelLevel;
    private Boolean useKM;
    private Integer vcsTimeout;
    private Boolean loadEstimateJustInTime;

    public String getBaseUrl(Context context) {
        if (baseUrl == null) {
            baseUrl = context.getResources().getString(R.string.base_url);
        }

        return baseUrl;
    }

    public Boolean getPackageVcs(Context context) {
        if (packageVcs == null) {
            packageVcs = context.getResources().getBoolean(R.bool.packageVCS);
        }

        return packageVcs;
    }

    public Integer getVcsTimeout(Context context) {
        if (vcsTimeout == null) {
            vcsTimeout = context.getResources().getInteger(R.integer.vcs_timeout);
        }

        return vcsTimeout;
    }

    /**
     * Unlike the other getters this has no fallback: it returns null when the field is unset, and
     * the Context argument is never read.
     */
    public String getPlacesApiKey(Context context) {
        return placesApiKey;
    }

    /**
     * The base URL of the Places web service, without a trailing slash.
     */
    public String getPlacesApiBase() {
        if (placesApiBase == null) {
            placesApiBase = Tools.PLACES_API_BASE;
        }

        return placesApiBase;
    }

    public Boolean getEnableStartDirectly() {
        if (enableStartDirectly == null) {
            enableStartDirectly = false;
        }

        return enableStartDirectly;
    }

    public Boolean getUsePrices() {
        if (usePrices == null) {
            usePrices = false;
        }

        return usePrices;
    }

    public Boolean getShowZeroFuelLevel() {
        if (showZeroFuelLevel == null) {
            showZeroFuelLevel = true;
        }

        return showZeroFuelLevel;
    }

    /**
     * Returns a primitive, so the cached Boolean is unboxed; it defaults to true.
     */
    public boolean getUseKM() {
        if (useKM == null) {
            useKM = true;
        }

        return useKM;
    }

    public Boolean getLoadEstimateJustInTime() {
        if (loadEstimateJustInTime == null) {
            loadEstimateJustInTime = false;
        }

        return loadEstimateJustInTime;
    }
}
