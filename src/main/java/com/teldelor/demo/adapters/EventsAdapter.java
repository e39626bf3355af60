/*
 * Shows events in a list, with each row giving an HTML-rendered title, a compact date range and a
 * location. setEvents sorts the list by start time and then replaces the adapter's contents.
 * getView reuses row views through a Holder kept in each view's tag. checkValue matches on the
 * title.
 */
package com.teldelor.demo.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.adapters.base.CustomArrayAdapter;
import com.teldelor.demo.models.Event;
import com.teldelor.demo.tools.DateTimeTools;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

public class EventsAdapter extends CustomArrayAdapter<Event> {
    private LayoutInflater inflater;

    public EventsAdapter(Context context) {
        super(context, 0);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Event event = getItem(position);
        Holder holder;
        View view;

        if (convertView == null) {
            holder = new Holder();
            view = inflater.inflate(R.layout.exhibitions_list_item, parent, false);
            holder.title = view.findViewById(R.id.title);
            holder.date = view.findViewById(R.id.date);
            holder.location = view.findViewById(R.id.location);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (Holder) view.getTag();
        }

        // The fromHtml overload that takes a flags argument exists only from API level N, so older
        // devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.title.setText(Html.fromHtml(event.getTitle(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.title.setText(Html.fromHtml(event.getTitle()));
        }

        // Start and end are in seconds, so they are multiplied by 1000 to get the milliseconds
        // that DateTime expects.
        DateTime a = new DateTime(event.getStart() * 1000L);
        DateTime b = new DateTime(event.getEnd() * 1000L);
        boolean dayEqual = a.getDayOfMonth() == b.getDayOfMonth();
        boolean monthEqual = a.getMonthOfYear() == b.getMonthOfYear();
        boolean yearEqual = a.getYear() == b.getYear();
        String pattern = "";

        // The start date keeps only the parts that differ from the end. For example, if start is
        // day 3 and end is day 5 of the same month and year, the pattern is just "dd", so the text
        // is the start day, " - ", and then the full end date. A start and end on the same date
        // give an empty pattern.
        if (!dayEqual || !monthEqual || !yearEqual) {
            pattern = "dd";
        }
        if (!monthEqual || !yearEqual) {
            pattern += " MMMM";
        }
        if (!yearEqual) {
            pattern += " yyyy";
        }
        // An empty pattern means the start is not shown, so the text is only the end date.
        String patternNotEmpty = TextUtils.isEmpty(pattern) ? "" : DateTimeTools.getDateFormat(event.getStart(), pattern) + " - ";
        String start = patternNotEmpty + DateTimeTools.getDateFormat(event.getEnd(), "dd MMMM yyyy");
        holder.date.setText(start);

        holder.location.setText(event.getLocation());

        return view;
    }

    @Override
    protected boolean checkValue(String value, Event o) {
        // Matches when the title contains the value, ignoring case.
        return o.getTitle().toLowerCase().contains(value.toLowerCase());
    }

    public void setEvents(List<Event> events) {
        // Sorts the caller's list in place, earliest start first.
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event e1, Event e2) {
                return (int) (e1.getStart() - e2.getStart());
            }
        });
        // Notifications are off during clear so that emptying the list does not refresh the view
        // by itself. They are back on before addAll, which then delivers the single refresh.
        setNotifyOnChange(false);
        clear();
        setNotifyOnChange(true);
        addAll(events);
    }

    static class Holder {
        TextView title;
        TextView date;
        TextView location;
    }
}
