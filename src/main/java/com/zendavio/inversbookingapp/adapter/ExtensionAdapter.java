/*
 * Lists extension lengths, given as whole minutes, as day/hour/minute rows whose state rests on
 * two shared values. The first is a max that marks the length equal to it as not available and
 * greys out every length at or above it. The second is the position of a row whose request is
 * running; that row shows a spinner and becomes the only clickable row. Both setters redraw the
 * list, so getView and isEnabled always read the same state.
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

import org.joda.time.DurationFieldType;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;

public class ExtensionAdapter extends ArrayAdapter<Integer> {

    private LayoutInflater inflater;
    private PeriodFormatter daysHoursMinutes;
    /**
     * Long.MAX_VALUE means no limit, so every length stays enabled until setMax is called.
     */
    private long max = Long.MAX_VALUE;
    /**
     * -1 means no request is running; any value of zero or more locks the list to that row.
     */
    private int actualLoading = -1;

    public ExtensionAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        inflater = ((Activity) context).getLayoutInflater();
        daysHoursMinutes = Tools.getPeriodFormatter(context);
    }

    public int getActualLoading() {
        return actualLoading;
    }

    public void setActualLoading(int actualLoading) {
        this.actualLoading = actualLoading;
        notifyDataSetChanged();
    }

    public void setMax(int max) {
        this.max = max;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call, so the disabled state and grey text set below
        // never carry over to another row.
        View v = inflater.inflate(R.layout.extension_item, null);

        TextView name = (TextView) v.findViewById(R.id.extension_item_textView_name);

        // Converts minutes to the milliseconds Joda's Period expects, e.g. 90 becomes 5,400,000.
        long value = getItem(position).longValue() * 1000L * 60L;

        // Normalizing to days, hours and minutes folds larger amounts upward, so 1500 minutes
        // prints as 1 day 1 hour rather than 25 hours.
        String text = daysHoursMinutes.print(new Period(value).normalizedStandard(PeriodType.forFields(new DurationFieldType[]{
                DurationFieldType.days(),
                DurationFieldType.hours(),
                DurationFieldType.minutes()
        })));
        name.setText(text);

        if (position == actualLoading) {
            v.findViewById(R.id.extension_item_progressBar).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.extension_item_progressBar).setVisibility(View.GONE);
        }

        if (getItem(position) == max) {
            v.findViewById(R.id.extension_item_textView_not_available).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.extension_item_textView_not_available).setVisibility(View.GONE);
        }

        if (getItem(position) >= max) {
            v.setEnabled(false);
            name.setTextColor(getContext().getResources().getColor(R.color.secondary_text));
        }
        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        // While a request runs, only its own row accepts clicks, so no second length can be
        // picked.
        if (actualLoading >= 0) {
            return position == actualLoading;
        } else {
            return getItem(position) < max;
        }
    }

}
