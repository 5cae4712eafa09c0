package com.zendavio.inversbookingapp.interfaces;

import android.content.Context;
import android.util.SparseArray;

import com.zendavio.inversbookingapp.geojson.Layer;

/**
 * A screen showing a clustered map. MyClusterOptionsProvider reads the layers by cluster group,
 * which is the layer id.
 */
public interface MapUser {

    Context getContext();

    SparseArray<Layer> getLayers();
}
