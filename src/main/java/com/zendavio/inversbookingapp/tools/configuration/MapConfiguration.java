/*
 * Provides map display settings: start position and zoom, marker clustering, the colors of free,
 * question and reserved cluster markers, and the geofence outline and fill. The Integer and
 * Boolean getters fill a null field from Android resources and keep that value, so the first call
 * decides it. The color and center getters cache nothing. They parse the field on every call and,
 * if parsing throws for any reason, return the resource value instead, so a bad configured string
 * quietly yields the default.
 */
package com.zendavio.inversbookingapp.tools.configuration;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.zendavio.inversbookingapp.R;

import java.io.Serializable;
import java.util.ArrayList;

public class MapConfiguration implements Serializable {

    private Integer mapStartZoom;
    private Integer mapOffersInExtract;
    private Integer geoFenceStrokeWidth;
    private Integer clusterMarkerSize;
    private Boolean clusterMarkerShowSize;
    private String clusterMarkerFreeTextColor;
    private String clusterMarkerFreeInnerColor;
    private String clusterMarkerFreeOuterColor;
    private String clusterMarkerQuestionTextColor;
    private String clusterMarkerQuestionInnerColor;
    private String clusterMarkerQuestionOuterColor;
    private String clusterMarkerReservedTextColor;
    private String clusterMarkerReservedInnerColor;
    private String clusterMarkerReservedOuterColor;
    private String geoFenceFillColor;
    private String geoFenceStrokeColor;
    /**
     * Read with latitude at index 0 and longitude at index 1; any further elements are ignored.
     */
    private ArrayList<Double> mapStartLatLngCenter;

    /**
     * Resource values that differ by device configuration are fixed at whatever the first call
     * saw, because the result is stored in the field.
     */
    public Boolean getClusterMarkerShowSize(Context context) {
        if (clusterMarkerShowSize == null) {
            clusterMarkerShowSize = context.getResources().getBoolean(R.bool.showClusterSize);
        }

        return clusterMarkerShowSize;
    }

    public Integer getClusterMarkerSize(Context context) {
        if (clusterMarkerSize == null) {
            clusterMarkerSize = context.getResources().getInteger(R.integer.cluster_marker_size);
        }

        return clusterMarkerSize;
    }

    public Integer getGeoFenceStrokeWidth(Context context) {
        if (geoFenceStrokeWidth == null) {
            geoFenceStrokeWidth = context.getResources().getInteger(R.integer.geo_fence_stroke_width);
        }

        return geoFenceStrokeWidth;
    }

    public Integer getMapOffersInExtract(Context context) {
        if (mapOffersInExtract == null) {
            mapOffersInExtract = context.getResources().getInteger(R.integer.map_offers_in_extract);
        }

        return mapOffersInExtract;
    }

    /**
     * Builds a new LatLng on each call; for example, the list [48.1, 11.6] gives LatLng(48.1,
     * 11.6).
     */
    public LatLng getMapStartLatLngCenter(Context context) {
        Double lat;
        Double lng;

        // A null list, a list with fewer than two elements, or a null element throws here and
        // sends control to the resource fallback.
        try {
            lat = mapStartLatLngCenter.get(0).doubleValue();
            lng = mapStartLatLngCenter.get(1).doubleValue();
        } catch (Exception e) {
            // The resource string is read as "lat,lng", for example "48.1,11.6". Double.valueOf
            // trims surrounding whitespace, so "48.1, 11.6" works too. A malformed resource is not
            // caught, and its exception leaves the method.
            String[] latLngArray = context.getResources().getString(R.string.map_start_lat_lng_center).split(",");
            lat = Double.valueOf(latLngArray[0]);
            lng = Double.valueOf(latLngArray[1]);
        }

        return new LatLng(lat, lng);
    }

    public Integer getMapStartZoom(Context context) {
        if (mapStartZoom == null) {
            mapStartZoom = context.getResources().getInteger(R.integer.map_start_zoom);
        }

        return mapStartZoom;
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; for example, "#FF0000"
     * gives 0xFFFF0000, opaque red. A null field or an unrecognized string throws and falls back
     * to the resource color, and the result is not stored.
     */
    public int getClusterMarkerFreeInnerColor(Context context) {
        int freeInnerColor;

        try {
            freeInnerColor = Color.parseColor(clusterMarkerFreeInnerColor);
        } catch (Exception e) {
            freeInnerColor = context.getResources().getColor(R.color.cluster_marker_free_inner);
        }

        return freeInnerColor;
    }

    public int getClusterMarkerFreeOuterColor(Context context) {
        int freeOuterColor;

        try {
            freeOuterColor = Color.parseColor(clusterMarkerFreeOuterColor);
        } catch (Exception e) {
            freeOuterColor = context.getResources().getColor(R.color.cluster_marker_free_outer);
        }

        return freeOuterColor;
    }

    public int getClusterMarkerFreeTextColor(Context context) {
        int freeTextColor;

        try {
            freeTextColor = Color.parseColor(clusterMarkerFreeTextColor);
        } catch (Exception e) {
            freeTextColor = context.getResources().getColor(R.color.cluster_marker_free_text);
        }

        return freeTextColor;
    }

    /**
     * Question markers use their own three colors, resolved by the same parse-or-fallback scheme
     * as the free ones.
     */
    public int getClusterMarkerQuestionInnerColor(Context context) {
        int questionInnerColor;

        try {
            questionInnerColor = Color.parseColor(clusterMarkerQuestionInnerColor);
        } catch (Exception e) {
            questionInnerColor = context.getResources().getColor(R.color.cluster_marker_question_inner);
        }

        return questionInnerColor;
    }

    public int getClusterMarkerQuestionOuterColor(Context context) {
        int questionOuterColor;

        try {
            questionOuterColor = Color.parseColor(clusterMarkerQuestionOuterColor);
        } catch (Exception e) {
            questionOuterColor = context.getResources().getColor(R.color.cluster_marker_question_outer);
        }

        return questionOuterColor;
    }

    public int getClusterMarkerQuestionTextColor(Context context) {
        int questionTextColor;

        try {
            questionTextColor = Color.parseColor(clusterMarkerQuestionTextColor);
        } catch (Exception e) {
            questionTextColor = context.getResources().getColor(R.color.cluster_marker_question_text);
        }

        return questionTextColor;
    }

    /**
     * Reserved markers follow the same parse-or-fallback scheme with their own resource colors.
     */
    public int getClusterMarkerReservedInnerColor(Context context) {
        int reservedInnerColor;

        try {
            reservedInnerColor = Color.parseColor(clusterMarkerReservedInnerColor);
        } catch (Exception e) {
            reservedInnerColor = context.getResources().getColor(R.color.cluster_marker_reserved_inner);
        }

        return reservedInnerColor;
    }

    public int getClusterMarkerReservedOuterColor(Context context) {
        int reservedOuterColor;

        try {
            reservedOuterColor = Color.parseColor(clusterMarkerReservedOuterColor);
        } catch (Exception e) {
            reservedOuterColor = context.getResources().getColor(R.color.cluster_marker_reserved_outer);
        }

        return reservedOuterColor;
    }

    public int getClusterMarkerReservedTextColor(Context context) {
        int reservedTextColor;

        try {
            reservedTextColor = Color.parseColor(clusterMarkerReservedTextColor);
        } catch (Exception e) {
            reservedTextColor = context.getResources().getColor(R.color.cluster_marker_reserved_text);
        }

        return reservedTextColor;
    }

    /**
     * The alpha byte of a "#AARRGGBB" value is kept in the returned int; for example, "#4000FF00"
     * gives 0x4000FF00.
     */
    public int getGeoFenceFillColor(Context context) {
        int fillColor;

        try {
            fillColor = Color.parseColor(geoFenceFillColor);
        } catch (Exception e) {
            fillColor = context.getResources().getColor(R.color.geo_fence_fill);
        }

        return fillColor;
    }

    /**
     * Only the color is handled here; the stroke width comes from getGeoFenceStrokeWidth, which
     * caches its resource default, while this color is parsed again on each call.
     */
    public int getGeoFenceStrokeColor(Context context) {
        int strokeColor;

        try {
            strokeColor = Color.parseColor(geoFenceStrokeColor);
        } catch (Exception e) {
            strokeColor = context.getResources().getColor(R.color.geo_fence_stroke);
        }

        return strokeColor;
    }
}
