/*
 * Binds map elements to list rows that show a name, a detail line and an image. An element is
 * either a location holding bookable items or a single item. The detail line joins optional parts
 * taken from state set outside the row: cost estimates keyed by category, the user's location for
 * distances, and a configuration flag for zero fuel levels. When the adapter is built from the
 * list fragment, clicks on a row and on its bubble icon go to that fragment. When it is built from
 * a plain context, the bubble is hidden and no click handlers are attached.
 */
package com.zendavio.inversbookingapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.fragments.MapElementListFragment;
import com.zendavio.inversbookingapp.tools.PrivateCache;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.Estimate;
import com.zendavio.iwla.entities.MapElement;
import com.zendavio.iwla.session.VolleySingleton;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Map;

/**
 * Adapter for MapElement.
 */
public class MapElementAdapter extends ArrayAdapter<MapElement> {

    /**
     * Keyed by category id, and a location's first category selects its estimate. While this is
     * null, no price is shown.
     */
    private Map<Integer, Estimate> costEstimates;

    private String baseUrl;
    /**
     * The user's position used for distance text; while it is null, distances are left out.
     */
    private Location location;

    private NumberFormat nf;

    private MapElementListFragment mapElementListFragment;

    private String currencySymbol;
    /**
     * Whether a fuel level of exactly 0 is shown; it is read once from the runtime configuration
     * when the adapter is built.
     */
    private boolean showZeroFuelLevel = false;

    public MapElementAdapter(Context context, int textViewResourceId, String currencySymbol, String baseUrl) {
        super(context, textViewResourceId);
        this.currencySymbol = currencySymbol;
        this.baseUrl = baseUrl;
        nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(1);
        showZeroFuelLevel = PrivateCache.getInstance().getRuntimeConfiguration(context).getGeneralConfiguration().getShowZeroFuelLevel();
    }

    public MapElementAdapter(MapElementListFragment mapElementListFragment, int textViewResourceId , String currencySymbol, String baseUrl) {
        // The fragment's activity serves as context, and getView casts it to Activity to get the
        // inflater.
        super(mapElementListFragment.getActivity(), textViewResourceId);
        this.mapElementListFragment = mapElementListFragment;
        this.currencySymbol = currencySymbol;
        this.baseUrl = baseUrl;
        nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(1);
        showZeroFuelLevel = PrivateCache.getInstance().getRuntimeConfiguration(mapElementListFragment).getGeneralConfiguration().getShowZeroFuelLevel();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Recycled rows are reused, so every text, image and listener below is set again on each
        // call, which replaces the previous element's data.
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(R.layout.location_item, parent, false);
        }

        TextView tvName = (TextView) row.findViewById(R.id.location_item_textView_name);
        TextView tvAvailability = (TextView) row.findViewById(R.id.location_item_textView_availability);

        final MapElement mapElement = getItem(position);

        // Stays empty when either position is unknown; each branch checks its length before adding
        // a separator or template.
        String distanceString = "";
        if (location != null && mapElement.getPosition() != null) {
            distanceString = Tools.formatDistance(location, mapElement.getPosition().toLocation(), getContext());
        }

        tvName.setText(mapElement.getName());
        switch (mapElement.getType()) {
            case Location:
                if (distanceString.length() > 0) {
                    distanceString = MessageFormat.format(getContext().getString(R.string.distance_x), distanceString);
                }
                // A single available item is shown by its name, plus " - " and its price when an
                // estimate exists for the location's first category. Any other count is formatted
                // into the x_items_available string instead.
                if (mapElement.getNumberOfAvailableItems() == 1) {
                    String costString = "";
                    if (costEstimates != null && costEstimates.get(mapElement.getCategories().get(0)) != null) {
                        Estimate estimate = costEstimates.get(mapElement.getCategories().get(0));
                        costString = " - " + Tools.formatMoneyAmount(estimate.getTotal(), currencySymbol);
                    }
                    tvAvailability.setText(mapElement.getRepresentativeItem().getName() + costString + distanceString);
                } else {
                    tvAvailability.setText(MessageFormat.format(
                            getContext().getString(R.string.x_items_available), mapElement.getNumberOfAvailableItems()) + distanceString);
                }
                break;
            case Item:
                String fuelString = "";
                Integer fuelLevel = mapElement.getRepresentativeItem().getFuelLevel();
                // Only 0 to 100 counts as a fuel level, and 0 counts only when showZeroFuelLevel
                // is set. So 0 with the flag off, -1 or 120 add nothing. The leading line break
                // puts the fuel level on its own line under the plate and distance.
                if (fuelLevel != null && fuelLevel >= 0 && fuelLevel <= 100 && (fuelLevel != 0 || showZeroFuelLevel)) {
                    fuelString += "\n" + MessageFormat.format(getContext().getString(R.string.x_precent_fuelled), fuelLevel);
                }
                if (distanceString.length() > 0) {
                    distanceString = " - " + distanceString;
                }
                tvAvailability.setText(mapElement.getRepresentativeItem().getLicencePlate()
                        + distanceString
                        + fuelString);

                break;
        }

        ImageView ivElement = (ImageView) row.findViewById(R.id.location_item_imageView_element);
        // The image is requested at 500 by 500, with dummy drawables passed for both the item and
        // the location case.
        VolleySingleton.getInstance().loadImage(baseUrl, mapElement, ivElement,
                R.drawable.item_dummy, R.drawable.item_dummy,
                R.drawable.location_dummy, R.drawable.location_dummy,
                500, 500);

        ImageView ivBubble = (ImageView) row.findViewById(R.id.location_item_imageView_bubble);

        // The listeners capture this row's element and position, and they are replaced on each
        // rebind because rows are recycled.
        if (mapElementListFragment != null) {
            ivBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapElementListFragment.onMarkerInListClicked(mapElement);
                }
            });

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking the row keeps the list's selection on the clicked element before
                    // the fragment handles it.
                    if (parent instanceof ListView) {
                        ListView listView = (ListView) parent;
                        listView.setItemChecked(position, true);
                    }
                    mapElementListFragment.onListItemClicked(mapElement);
                }
            });
        } else {
            ivBubble.setVisibility(View.INVISIBLE);
        }


        return row;
    }

    /**
     * Does not redraw; rows pick up the new prices the next time they are bound, for example after
     * setLocation.
     */
    public void setCostEstimates(Map<Integer, Estimate> costEstimates) {
        this.costEstimates = costEstimates;
    }

    /**
     * Redraws at once so every row's distance follows the new position.
     */
    public void setLocation(Location location) {
        this.location = location;
        notifyDataSetChanged();
    }

}
