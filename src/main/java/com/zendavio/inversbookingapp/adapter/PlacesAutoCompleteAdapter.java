/*
 * Feeds an autocomplete text view with place suggestions fetched through Tools.autocomplete. The
 * filter queries in the background with the typed text, the location set through setLocation and
 * the API key given to the constructor. publishResults then swaps in the whole result list and
 * tells the view to redraw. getCount, getItem and getView all read that list, and each row splits
 * a suggestion's text at its commas into a name line and a details line.
 */
package com.zendavio.inversbookingapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.tools.PlacesQueryResult;
import com.zendavio.inversbookingapp.tools.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<PlacesQueryResult> implements Filterable {

    /**
     * Assigned only in publishResults, while getCount and getItem read it directly.
     */
    private ArrayList<PlacesQueryResult> resultList;
    /**
     * Null until setLocation is called, and passed as is to every query.
     */
    private Location location;
    private String api_key;
    private LayoutInflater inflater;

    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId, String api_key) {
        super(context, R.layout.autocomplete_item);
        this.api_key = api_key;
        // The inflater is taken from the context, so the context must be an Activity or the cast
        // fails.
        inflater = ((Activity)context).getLayoutInflater();
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public PlacesQueryResult getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.autocomplete_item, null);

        TextView tvName = (TextView)layout.findViewById(R.id.autocomplete_item_textView_name);
        TextView tvDetails = (TextView)layout.findViewById(R.id.autocomplete_item_textView_details);

        // The split also trims spaces around each comma, so "Main St 5 , Springfield,Country"
        // gives three parts. The first part becomes the name and the rest are joined back as
        // "Springfield, Country". Arrays.asList returns a fixed-size list, so it is copied before
        // remove(0).
        List<String> items = Arrays.asList(getItem(position).toString().split("\\s*,\\s*"));
        ArrayList<String> itemsList = new ArrayList<>(items);
        tvName.setText(itemsList.remove(0));

        // A suggestion without commas has no details, so the details line is hidden rather than
        // shown empty.
        if (itemsList.size() == 0) {
            tvDetails.setVisibility(View.GONE);
        } else {
            tvDetails.setVisibility(View.VISIBLE);
            tvDetails.setText(TextUtils.join(", ", itemsList));
        }

        return layout;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values unset and count at 0, so publishResults keeps
                // the old list but invalidates the view.
                if (constraint != null) {
                    // Retrieve the autocomplete results. This runs on a worker thread, so the
                    // adapter's list is replaced in publishResults.
                    ArrayList<PlacesQueryResult> results = Tools.autocomplete(constraint.toString(), getLocation(), api_key, getContext());

                    // Assign the data to the FilterResults
                    filterResults.values = results;
                    filterResults.count = results.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null) {
                    resultList = (ArrayList<PlacesQueryResult>) results.values;
                }
                // With no results the data set is invalidated instead of redrawn, so the dropdown
                // drops its rows.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }
}
