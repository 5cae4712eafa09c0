/*
 * Feeds a sticky-header list in the navigation drawer from entries that are either reservations or
 * plain titled items, each belonging to a section. getView picks the layout by whether an entry
 * carries a reservation. getHeaderView and getHeaderId turn each entry's section into the header
 * above it, so entries with the same section id form one group. The freeFloating flag switches
 * reservation rows between item text (name, plate, timing) and station text (city, location, time
 * span).
 */
package com.zendavio.inversbookingapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.entities.NavigationDrawerListItem;
import com.zendavio.inversbookingapp.entities.NavigationDrawerListSection;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.enums.UsageStateType;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class NavigationDrawerAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context context;
    // Layout Inflater
    private LayoutInflater inflater;
    // List<Elements>
    private ArrayList<NavigationDrawerListItem> listItems;
    /**
     * A short, locale-dependent time format used for reservation end times.
     */
    private DateFormat timeFormat;

    private boolean freeFloating = false;

    public NavigationDrawerAdapter(Context context, ArrayList<NavigationDrawerListItem> listItems, boolean freeFloating) {

        this.context = context;
        this.freeFloating = freeFloating;
        inflater = LayoutInflater.from(context);
        this.listItems = listItems;
        this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    public void addListItem(NavigationDrawerListItem object) {
        listItems.add(object);
        notifyDataSetChanged();
    }

    /**
     * Empties and refills the existing list instead of replacing the reference, so the shared list
     * object stays the same.
     */
    public void setListItems(ArrayList<NavigationDrawerListItem> items) {
        listItems.clear();
        listItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an entry's id changes when entries before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused. Each call inflates the layout for the entry's kind, because
        // rows of both kinds share the list.
        View v = null;

        NavigationDrawerListItem listItem = listItems.get(position);

        // A non-null reservation makes the entry a reservation row; otherwise only the title is
        // shown.
        if (listItem.getReservation() != null) {
            Reservation reservation = listItem.getReservation();
            v = inflater.inflate(R.layout.navigation_drawer_item_reservation, parent, false);

            TextView cityView = (TextView) v.findViewById(R.id.navigation_drawer_item_reservation_textView_city);
            TextView locationView = (TextView) v.findViewById(R.id.navigation_drawer_item_reservation_textView_location);
            TextView timesView = (TextView) v.findViewById(R.id.navigation_drawer_item_reservation_textView_times);

            if (freeFloating) {
                cityView.setText(reservation.getItem().getName());
                locationView.setText(reservation.getItem().getLicencePlate());

                // A reservation not yet in use shows the time it is reserved until, formatted with
                // timeFormat. One in use shows the time since it started, through the started_at_x
                // template.
                if (!reservation.getUsageState().equals(UsageStateType.CurrentlyInUse)) {
                    timesView.setText(MessageFormat.format(context.getString(R.string.reserved_until_x), timeFormat.format(reservation.getUntilUtc())));
                } else {
                    timesView.setText(Tools.getTimeBetweenString(reservation.getFromCalendar(), true, context.getString(R.string.started_at_x), context));
                }

            } else {
                // In station mode the rows show city, location name and the span from start to
                // end, so reservation, city and location must all be non-null.
                cityView.setText(reservation.getCity().getName());
                locationView.setText(reservation.getLocation().getName());
                timesView.setText(Tools.createTimeSpanString(reservation.getFromCalendar(),
                        reservation.getUntilCalendar(), true, true, context));
            }
        } else {
            v = inflater.inflate(R.layout.navigation_drawer_item, parent, false);

            TextView text1 = (TextView) v.findViewById(R.id.navigation_drawer_item_textView_title);
            text1.setText(listItem.getTitle());
        }

        return v;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The header text comes from the section of the entry at this position.
        NavigationDrawerListSection section = listItems.get(position).getSection();
        View v = inflater.inflate(R.layout.navigation_drawer_section_header, parent, false);

        TextView tv = (TextView) v.findViewById(R.id.navigation_drawer_section_header_title);
        tv.setText(section.getTitle());

        return v;
    }

    @Override
    public long getHeaderId(int position) {
        // The sticky list groups consecutive entries with equal ids under one header. A section's
        // entries must therefore sit next to each other, or its header appears more than once.
        return listItems.get(position).getSection().getId();
    }
}
