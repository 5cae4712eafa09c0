/*
 * Renders reservations in a list with sticky headers that group rows by the month in which each
 * reservation starts. Each row shows the price when one is known, plus a time text and a place
 * text. Their form depends on the freeFloating flag given at construction. Station-based bookings
 * show the span, the city and the location. Free-floating ones show the vehicle name and licence
 * plate, with a time text chosen by whether the booking has ended or is in use. getHeaderId and
 * getHeaderView both derive from the start date, so rows of one month share one header.
 */
package com.zendavio.inversbookingapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.Reservation;
import com.zendavio.iwla.enums.UsageStateType;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ReservationListAdapter extends ArrayAdapter<Reservation> implements StickyListHeadersAdapter {

    private String currencySymbol;
    private LayoutInflater inflater;
    /**
     * Chooses between the two row forms in getView for every row.
     */
    private boolean freeFloating;

    /**
     * Short locale time format, used only for the reserved-until text.
     */
    private DateFormat timeFormat;

    public ReservationListAdapter(Context context, int textViewResourceId, boolean freeFloating, String currencySymbol) {
        super(context, textViewResourceId);
        this.currencySymbol = currencySymbol;
        inflater = ((Activity)getContext()).getLayoutInflater();
        this.freeFloating = freeFloating;

        timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Reservation reservation = getItem(position);

        View v = inflater.inflate(R.layout.my_reservations_item, null);
        TextView textViewTime = (TextView) v.findViewById(R.id.reservation_group_text_view_time);
        TextView textViewLocation = (TextView) v.findViewById(R.id.reservation_group_text_view_location);
        TextView priceView = (TextView)v.findViewById(R.id.reservation_group_textView_price);


        // A null price hides the price view, so unpriced reservations show no amount.
        Double actualPrice = reservation.getActualPrice();
        if (actualPrice != null) {
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(Tools.formatMoneyAmount(actualPrice, currencySymbol));
        } else {
            priceView.setVisibility(View.GONE);
        }

        if (!freeFloating) {
            textViewTime.setText(Tools.createTimeSpanString(reservation.getFromCalendar(), reservation.getUntilCalendar(), true, true, getContext()));
            textViewLocation.setText(reservation.getCity().getName() + ",\n" + reservation.getLocation().getName());
        } else {
            textViewLocation.setText(reservation.getItem().getName() + ",\n" + reservation.getItem().getLicencePlate());
            // The order of checks matters. An ended booking shows its full span whatever its usage
            // state. Otherwise a booking not in use shows when it is reserved until, and one in
            // use shows the time since it started.
            if (Calendar.getInstance().after(reservation.getUntilCalendar())) {
                textViewTime.setText(Tools.createTimeSpanString(reservation.getFromCalendar(), reservation.getUntilCalendar(), true, true, getContext()));
            } else if (!reservation.getUsageState().equals(UsageStateType.CurrentlyInUse)) {
                textViewTime.setText(MessageFormat.format(getContext().getString(R.string.reserved_until_x), timeFormat.format(reservation.getUntilUtc())));
            } else {
                textViewTime.setText(Tools.getTimeBetweenString(reservation.getFromCalendar(), false, getContext().getString(R.string.started_at_x), getContext()));
            }
        }


        return v;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final View v = inflater.inflate(R.layout.reservations_section_header, parent, false);
        final Reservation reservation = getItem(position);
        // The header title is the full month name and the year in the default locale, built with a
        // new formatter on each call.
        String s = new SimpleDateFormat("MMMM yyyy").format(reservation.getFromUtc());
        TextView tv = (TextView)v.findViewById(R.id.reservations_section_header_title);
        tv.setText(s);
        return v;
    }

    @Override
    public long getHeaderId(int position) {
        final Reservation reservation = getItem(position);
        Calendar begin = reservation.getFromCalendar();
        // Concatenates the zero-based month index and the year as decimal digits, so month index 3
        // joins the year's digits behind "3". Rows with equal ids share one header.
        String s = "" + begin.get(Calendar.MONTH) + begin.get(Calendar.YEAR);
        return Long.valueOf(s);
    }
}
