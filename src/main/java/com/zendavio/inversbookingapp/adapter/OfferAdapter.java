/*
 * Shows reservation offers as rows with a title, a detail line and an image. An offer is either
 * class-booked, standing for a category, or tied to one item. The price comes from the estimate
 * map by the offer's category id and is left out when the map or the entry is missing. Rows are
 * recycled, so each branch sets the text and visibility of every view it uses again.
 */
package com.zendavio.inversbookingapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.Estimate;
import com.zendavio.iwla.entities.ReservationOffer;
import com.zendavio.iwla.session.VolleySingleton;

import java.util.List;
import java.util.Map;

public class OfferAdapter extends ArrayAdapter<ReservationOffer> {

    private Context context;
    private String baseUrl;

    private Map<Integer, Estimate> estimateMap;
    private String currencySymbol;

    public OfferAdapter(Context context, String baseUrl, List<ReservationOffer> objects, Map<Integer, Estimate> estimateMap, String currencySymbol) {
        // The resource id is 0 because getView inflates offer_row itself and never uses a default
        // layout.
        super(context, 0, objects);
        this.context = context;
        this.baseUrl = baseUrl;
        this.estimateMap = estimateMap;
        this.currencySymbol = currencySymbol;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = ((Activity) context).getLayoutInflater();
            v = vi.inflate(R.layout.offer_row, parent, false);
        }

        ReservationOffer o = getItem(position);

        String costString = "";
        if (estimateMap != null) {
            Estimate estimate = estimateMap.get(o.getCategory().getId());
            if (estimate != null) {
                costString = Tools.formatMoneyAmount(estimate.getTotal(), currencySymbol);
            }
        }

        // A class-booked offer shows the category name and the price only. With no price, the
        // details line turns invisible but keeps its space, and the subtitle is removed.
        if (o.isClassbooked()) {
            ((TextView) v.findViewById(R.id.offer_row_text_view_title)).setText(o.getCategory().getName());

            TextView tvDetails = (TextView)v.findViewById(R.id.offer_row_text_view_details);
            tvDetails.setText(costString);
            if (costString.isEmpty()) {
                tvDetails.setVisibility(View.INVISIBLE);
            } else {
                tvDetails.setVisibility(View.VISIBLE);
            }
            ((TextView) v.findViewById(R.id.offer_row_text_view_sub_title)).setVisibility(View.GONE);
        } else {
            ((TextView) v.findViewById(R.id.offer_row_text_view_title)).setText(o.getItem().getName());

            // The separator is added only when both parts exist. A price and a remark give "price
            // - remark"; an empty price gives the remark alone.
            if (!costString.isEmpty() && !o.getItem().getRemark().isEmpty()) {
                costString += " - ";
            }

            TextView tvDetails = (TextView)v.findViewById(R.id.offer_row_text_view_details);
            tvDetails.setText(costString + o.getItem().getRemark());
            // Set back to visible because a recycled row may come from a class-booked offer that
            // hid it.
            tvDetails.setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.offer_row_text_view_sub_title)).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.offer_row_text_view_sub_title)).setText(o.getItem().getLicencePlate());
        }

        // The image is loaded for every row, whatever kind of offer it is, at 200 by 200.
        VolleySingleton.getInstance().loadImage(baseUrl, o,
                (ImageView) v.findViewById(R.id.offer_row_imageView_car),
                R.drawable.item_dummy, R.drawable.item_dummy,
                200, 200);

        return v;
    }
}
