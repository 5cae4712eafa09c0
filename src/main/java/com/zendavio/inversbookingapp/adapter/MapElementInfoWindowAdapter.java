/*
 * Builds the inside of Google Maps info windows for markers whose data is a map element or a
 * GeoJSON feature; other markers get null. A window is drawn once from the returned view, so an
 * image that arrives later shows only if the window is opened again. The first time an element is
 * opened, its image is requested with this object as listener. onResponse then records the element
 * id and re-shows the last opened marker. That call runs getInfoContents again, which now loads
 * the image straight into the view. Estimates, the last known location and the zero-fuel flag feed
 * the description text.
 */
package com.zendavio.inversbookingapp.adapter;

import android.content.Context;
import android.location.Location;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.Estimate;
import com.zendavio.iwla.entities.Item;
import com.zendavio.iwla.entities.MapElement;
import com.zendavio.iwla.enums.MapElementType;
import com.zendavio.iwla.geojson.Feature;
import com.zendavio.iwla.session.VolleySingleton;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

public class MapElementInfoWindowAdapter implements GoogleMap.InfoWindowAdapter, ImageLoader.ImageListener {

    private Context context;
    private String baseUrl;
    private Map<Integer, Estimate> estimateMap;

    private boolean showZeroFuelLevel;

    private String currencySymbol;

    /**
     * The marker whose window was built last; onResponse reads its element id and re-shows it. A
     * marker opened before the image arrives takes its place.
     */
    private Marker lastClickedMarker;

    /**
     * The user's location for item distances; while it is null, the distance is left out.
     */
    private Location lastLocation;

    /**
     * The image size in pixels; both loading paths below request the same size.
     */
    private static final int MAX_HEIGHT = 350;
    private static final int MAX_WIDTH = 350;

    /**
     * Ids of elements whose image has arrived at least once. The list is created on first use and
     * only grows, with one entry per image that arrives.
     */
    ArrayList<Integer> loadedImages;

    public MapElementInfoWindowAdapter(Context context, String baseUrl, Map<Integer, Estimate> estimateMap, String currencySymbol) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.estimateMap = estimateMap;
        this.currencySymbol = currencySymbol;
        showZeroFuelLevel = PrivateCache.getInstance().getRuntimeConfiguration(context).getGeneralConfiguration().getShowZeroFuelLevel();
    }

    public void setEstimateMap(Map<Integer, Estimate> estimateMap) {
        this.estimateMap = estimateMap;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    /**
     * Returning null keeps the default window frame, and getInfoContents supplies only the content
     * inside it.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        if (marker.getData() instanceof MapElement) {
            MapElement mapElement = (MapElement) marker.getData();

            Item item = mapElement.getRepresentativeItem();

            View v = LayoutInflater.from(context).inflate(R.layout.map_info, null);


            lastClickedMarker = marker;
            ImageView iv = (ImageView) v.findViewById(R.id.map_info_imageViewItems);
            if (loadedImages == null) {
                loadedImages = new ArrayList<Integer>();
            }
            // Known ids load straight into the view. Taking the listener path again would make
            // each response re-show the window, which rebuilds it and requests the image again.
            if (loadedImages.contains(mapElement.getId())) {
                VolleySingleton.getInstance().loadImage(baseUrl, mapElement, iv,
                        R.drawable.item_dummy, R.drawable.item_dummy,
                        R.drawable.location_dummy, R.drawable.location_dummy,
                        MAX_WIDTH, MAX_HEIGHT);
            } else {
                // Get the ImageLoader through the singleton class.
                ImageLoader imageLoader = VolleySingleton.getInstance().getImageLoader(context);
                // Load from network or cache; onResponse redraws the info window once the image is there
                imageLoader.get(VolleySingleton.createImageUrl(baseUrl, mapElement, MAX_WIDTH, MAX_HEIGHT), this);
            }

            TextView tvTitle = (TextView) v.findViewById(R.id.map_info_textViewTitle);
            tvTitle.setText(mapElement.getName());

            // Locations show no distance row. A single available item shows its name and the
            // estimate price of the location's first category; any other count shows the number of
            // items.
            if (mapElement.getType() == MapElementType.Location) {
                if (mapElement.getNumberOfAvailableItems() == 1) {
                    String costText = "";
                    if (estimateMap != null) {
                        Estimate estimate = estimateMap.get(mapElement.getCategories().get(0));
                        if (estimate != null) {
                            costText = " - " + Tools.formatMoneyAmount(estimate.getTotal(), currencySymbol);
                        }
                    }
                    TextView tvDesc = (TextView) v.findViewById(R.id.map_info_textViewDesc);
                    tvDesc.setText(mapElement.getRepresentativeItem().getName() + costText);
                } else {
                    TextView tvDesc = (TextView) v.findViewById(R.id.map_info_textViewDesc);
                    tvDesc.setText(MessageFormat.format(context.getString(R.string.x_items_available), mapElement.getNumberOfAvailableItems()));
                }
                v.findViewById(R.id.map_info_textViewDistance).setVisibility(View.GONE);
            } else {

                TextView tvDesc = (TextView) v.findViewById(R.id.map_info_textViewDesc);

                String distanceString = "";
                if (lastLocation != null) {
                    distanceString = Tools.formatDistance(mapElement.getPosition().toLocation(), lastLocation, context);
                }
                String costText = "";
                if (estimateMap != null) {
                    Estimate estimate = estimateMap.get(mapElement.getCategories().get(0));
                    if (estimate != null) {
                        costText = Tools.formatMoneyAmount(estimate.getTotal(), currencySymbol);
                    }
                }
                // A plate, a distance and a price give "plate - distance" on the first line and
                // the price on the second; without a distance the separator is dropped too.
                String desc = item.getLicencePlate() + (distanceString.isEmpty() ? "" : " - " + distanceString);
                if (!costText.isEmpty()) {
                    desc += "\n" + costText;
                }
                tvDesc.setText(desc);

                Integer fuelLevel = item.getFuelLevel();
                // The distance view holds the fuel level here: any value from 1 to 100, or 0 only
                // when showZeroFuelLevel is set. Any other value hides the view.
                if ((fuelLevel != null && fuelLevel > 0 && fuelLevel <= 100)
                        || (fuelLevel != null && fuelLevel == 0 && showZeroFuelLevel)) {
                    String fuelString = MessageFormat.format(context.getString(R.string.x_precent_fuelled), fuelLevel);
                    TextView tvDistance = (TextView) v.findViewById(R.id.map_info_textViewDistance);
                    tvDistance.setText(fuelString);
                } else {
                    v.findViewById(R.id.map_info_textViewDistance).setVisibility(View.GONE);
                }

            }

            return v;
        } else if (marker.getData() instanceof Feature) {
            Feature feature = (Feature) marker.getData();

            String title = feature.getProperties().getTitle();
            String desc = feature.getProperties().getDescription();
            // Features without a title get null, so the map falls back to its default content for
            // that marker.
            if (title == null) {
                return null;
            }

            View v = LayoutInflater.from(context).inflate(R.layout.map_poi, null);

            TextView tvTitle = (TextView) v.findViewById(R.id.map_poi_textViewTitle);
            TextView tvDesc = (TextView) v.findViewById(R.id.map_poi_textViewDesc);

            tvTitle.setText(title);
            if (desc != null) {
                // The description is parsed as HTML, so tags in the feature data render as
                // formatting.
                tvDesc.setText(Html.fromHtml(desc), TextView.BufferType.SPANNABLE);
            } else {
                tvDesc.setVisibility(View.GONE);
            }

            return v;
        } else {
            return null;
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }

    @Override
    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean immediate) {
        // Volley can first call back with no bitmap while a request is pending. Only a real bitmap
        // marks the element as loaded and re-shows the window.
        if (imageContainer.getBitmap() != null) {
            loadedImages.add(((MapElement) lastClickedMarker.getData()).getId());
            // The window is re-shown only if it is still open, so a closed window is not popped
            // back up.
            if (lastClickedMarker != null && lastClickedMarker.isInfoWindowShown()) {
                lastClickedMarker.showInfoWindow();
            }
        }
    }
}
