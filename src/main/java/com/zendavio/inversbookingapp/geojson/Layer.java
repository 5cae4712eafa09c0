/*
 * Immutable description of one map layer, built from parsed XML. The constructor takes every
 * attribute in one fixed order, and the getters return them unchanged. Nothing is validated or
 * converted here, so colour strings and resource names are interpreted by whoever reads them.
 * LayersXmlParser passes its arguments in exactly this order, so adding or reordering a field
 * means changing both places.
 */
package com.zendavio.inversbookingapp.geojson;

/**
 * A GeoJSON map layer as listed in res/raw/layers.xml. The id is the menu item id, the cluster
 * group of the layer's markers and the cache key of its downloaded features. Names are resource
 * names (string for the title, drawable for the icons); colours are "#RRGGBB" or "#AARRGGBB".
 */
public class Layer {

    private int id;
    private String titleName;
    private String url;
    /**
     * Whether the layer starts switched on; false when the XML omits the attribute.
     */
    private boolean defaultActiveInDrive;
    private String iconName;
    private String fillColor;
    private String strokeColor;
    /**
     * Line width for the layer's shapes; 0 when the XML gives none.
     */
    private float strokeWidth;
    private String clusterIconName;
    /**
     * Whether cluster markers show their size; false when the attribute is absent.
     */
    private boolean showClusterMarkerSize;
    private String clusterMarkerTextColor;
    private String clusterMarkerInnerColor;
    private String clusterMarkerOuterColor;
    /**
     * Size of the cluster markers; 0 when the XML omits it.
     */
    private int clusterMarkerSize;

    /**
     * Every field is set once here and there are no setters, so a Layer never changes after
     * construction.
     */
    public Layer(int id, String titleName, String url, boolean defaultActiveInDrive, String iconName,
                 String fillColor, String strokeColor, float strokeWidth, String clusterIconName,
                 boolean showClusterMarkerSize, String clusterMarkerTextColor, String clusterMarkerInnerColor,
                 String clusterMarkerOuterColor, int clusterMarkerSize) {
        this.id = id;
        this.titleName = titleName;
        this.url = url;
        this.defaultActiveInDrive = defaultActiveInDrive;
        this.iconName = iconName;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.clusterIconName = clusterIconName;
        this.showClusterMarkerSize = showClusterMarkerSize;
        this.clusterMarkerTextColor = clusterMarkerTextColor;
        this.clusterMarkerInnerColor = clusterMarkerInnerColor;
        this.clusterMarkerOuterColor = clusterMarkerOuterColor;
        this.clusterMarkerSize = clusterMarkerSize;
    }

    public int getId() {
        return id;
    }

    public String getTitleName() {
        return titleName;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDefaultActiveInDrive() {
        return defaultActiveInDrive;
    }

    public String getIconName() {
        return iconName;
    }

    public String getFillColor() {
        return fillColor;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public String getClusterIconName() {
        return clusterIconName;
    }

    public boolean isShowClusterMarkerSize() {
        return showClusterMarkerSize;
    }

    public String getClusterMarkerTextColor() {
        return clusterMarkerTextColor;
    }

    public String getClusterMarkerInnerColor() {
        return clusterMarkerInnerColor;
    }

    public String getClusterMarkerOuterColor() {
        return clusterMarkerOuterColor;
    }

    public int getClusterMarkerSize() {
        return clusterMarkerSize;
    }
}
