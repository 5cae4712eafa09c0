/*
 * Chooses the icon for a cluster of map markers, based on the cluster group of its first marker.
 * Map-element clusters get a "reserved" icon when no element has available items and a "free" icon
 * otherwise. The icon is a drawable, a drawable passed with the marker count, or a generated
 * bitmap whose colours and size come from the runtime configuration. Every other group value is
 * used to look up a layer from the MapUser, and that layer's icon name, colours and flags decide
 * the icon.
 */
package com.zendavio.inversbookingapp.tools;

import android.content.Context;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.geojson.Layer;
import com.zendavio.inversbookingapp.interfaces.MapUser;
import com.zendavio.iwla.entities.MapElement;

import java.util.List;

public class MyClusterOptionsProvider implements ClusterOptionsProvider {

    /**
     * Cluster group value that marks map-element markers; any other value is treated as a layer
     * lookup key.
     */
    public static final int CLUSTER_GROUP_MAP_ITEMS = 200;

    private Context context;
    private MapUser mapUser;

    public MyClusterOptionsProvider(MapUser mapUser) {
        this.mapUser = mapUser;
        this.context = mapUser.getContext();
    }

    /**
     * The marker list must not be empty, since the first marker decides the group. All markers in
     * a cluster are assumed to share that group.
     */
    @Override
    public ClusterOptions getClusterOptions(List<Marker> markers) {

        ClusterOptions options = new ClusterOptions();

        //*** REPLACE ICON ***
        // get cluster group of first marker:
        int clusterGroup = markers.get(0).getClusterGroup();

        // Es sind in diesem Cluster nur Map Element Marker
        if(clusterGroup == CLUSTER_GROUP_MAP_ITEMS) {
            // Starts true and flips on the first element with available items, so a single free
            // element makes the whole cluster "free"; the loop stops there.
            boolean hasOnlyReservedItems = true;
            for(Marker marker : markers) {
                // Every marker in this group must carry a MapElement as its data, or the cast
                // throws ClassCastException.
                MapElement mapElement = (MapElement)marker.getData();
                // Gibt es ein freies Element?
                if(mapElement.getNumberOfAvailableItems() > 0){
                    hasOnlyReservedItems = false;
                    break;
                }
            }
            // Alle Elemente sind reserviert
            if(hasOnlyReservedItems) {
                // The resource flag picks between drawable-based icons and fully generated
                // bitmaps; the runtime configuration is read anew from preferences on each call.
                if(context.getResources().getBoolean(R.bool.useCustomClusterMarker)) {
                    if(PrivateCache.getInstance().getRuntimeConfiguration(context).getMapConfiguration().getClusterMarkerShowSize(context)) {
                        // The count is passed as text, for example "" + 5 gives "5" for five
                        // markers.
                        options.icon(BitmapDescriptorFactory.fromBitmap(Tools.drawTextToBitmap(context, R.drawable.ic_cluster_reserved, PrivateCache.getInstance().getRuntimeConfiguration(context).getMapConfiguration().getClusterMarkerQuestionTextColor(context), "" + markers.size())));
                    } else {
                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_cluster_reserved));
                    }
                } else {
                    // When the configuration hides the size, an empty string is passed instead of
                    // the count, so the bitmap shows no number.
                    options.icon(BitmapDescriptorFactory.fromBitmap(Tools.drawTextToBitmap(context, PrivateCache.getInstance().getRuntimeConfiguration(context).getMapConfiguration().getClusterMarkerQuestionTextColor(context), PrivateCache.getInstance().getRuntimeConfiguration(context).getMapConfiguration().getClusterMarkerQuestionInnerColor(context), PrivateCache.getInstance().getRuntimeConfiguration(context).getMapConfiguration().getClusterMarkerQuestionOuterColor(context), PrivateCache.getInstance().getRuntimeConfiguration(context).getMapConfiguration().getClusterMarkerSize(context), PrivateCache.getInstance().getRuntimeConfiguration(context).getMapConfiguration().getClusterMarkerShowSize(context) ? "" + markers.size() : "")));
                }
                // Es gibt mindestens ein freies Element
            } else {
                if(context.getResources().getBoolean(R.bool.useCustomClusterMarker)) {
                    if(PrivateCache.getInstance().getRuntimeConfiguration(context).getMapConfiguration().getClusterMarkerShowSize(context)) {
                        options.icon(BitmapDescriptorFactory.fromBitmap(Tools.drawTextToBitmap(context, R.drawable.ic_cluster_free, PrivateCache.getInstance().getRuntimeConfiguration(context).getMapConfiguration().getClusterMarkerFreeTextColor(context), "" + markers.size())));
                    } else {
                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_cluster_free));
                    }
                } else {
                    options.icon(BitmapDescriptorFactory.fromBitmap(Tools.drawTextToBitmap(context, PrivateCache.getInstance().getRuntimeConfiguration(context).getMapConfiguration().getClusterMarkerFreeTextColor(context), PrivateCache.getInstance().getRuntimeConfiguration(context).getMapConfiguration().getClusterMarkerFreeInnerColor(context), PrivateCache.getInstance().getRuntimeConfiguration(context).getMapConfiguration().getClusterMarkerFreeOuterColor(context), PrivateCache.getInstance().getRuntimeConfiguration(context).getMapConfiguration().getClusterMarkerSize(context), PrivateCache.getInstance().getRuntimeConfiguration(context).getMapConfiguration().getClusterMarkerShowSize(context) ? "" + markers.size() : "")));
                }
            }
            // Es sind Elemente aus einem Layer
        } else {
            // The layer lookup uses the cluster group as its key.
            Layer layer = mapUser.getLayers().get(clusterGroup);
            // A named cluster icon takes precedence over the layer's colour settings.
            if (layer.getClusterIconName() != null) {
                // getIdentifier returns 0 when no drawable with that name exists in this package.
                int resId = context.getResources().getIdentifier(layer.getClusterIconName(), "drawable", context.getPackageName());
                if (layer.isShowClusterMarkerSize()) {
                    // Layer clusters with a custom icon reuse the "free" text colour from the
                    // runtime configuration.
                    options.icon(BitmapDescriptorFactory.fromBitmap(Tools.drawTextToBitmap(context, resId, PrivateCache.getInstance().getRuntimeConfiguration(context).getMapConfiguration().getClusterMarkerFreeTextColor(context), "" + markers.size())));
                } else {
                    options.icon(BitmapDescriptorFactory.fromResource(resId));
                }
            } else {
                // Colours, size and the show-size flag all come from the layer rather than the
                // runtime configuration.
                options.icon(BitmapDescriptorFactory.fromBitmap(Tools.drawTextToBitmap(context, layer.getClusterMarkerTextColor(), layer.getClusterMarkerInnerColor(), layer.getClusterMarkerOuterColor(), layer.getClusterMarkerSize(), layer.isShowClusterMarkerSize() ? "" + markers.size() : "")));
            }
        }

        return options;
    }

}
