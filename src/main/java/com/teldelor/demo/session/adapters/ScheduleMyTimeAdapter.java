/*
 * Shows one row per hour, from 7:00 through 23:00, for the selected day, filled with the user's
 * confirmed meetings and favorite sessions read from the database. The constructor builds two
 * nested indexes into the maps the caller passes in. The outer key is a UTC start-of-day, the
 * middle key is always 0, and the inner key is the hour of the start time. setDay picks which day
 * key getItem and getView look up, and those lookups only find entries when the key equals a UTC
 * midnight key built by prepareDays. When a meeting and a session share an hour, the meeting is
 * what getItem returns and what getView draws.
 */
package com.teldelor.demo.session.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.teldelor.demo.R;
import com.teldelor.demo.models.Meeting;
import com.teldelor.demo.models.Session;
import com.teldelor.demo.models.SessionTrack;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.db.DBHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ScheduleMyTimeAdapter extends BaseAdapter {
    private static final String TAG = "ScheduleMyTimeAdapter";

    /**
     * Cached in each row's tag so recycled rows skip the findViewById lookups.
     */
    private static class Holder{public TextView title;public View marker;}

    Context context;
    DateTime day;
    /**
     * Day key, then track key 0, then hour, then session; the constructor adds entries to the
     * caller's map.
     */
    Map<DateTime, Map<Integer, Map<Integer, Session>>> days;
    /**
     * Same layout as days, holding confirmed meetings instead of sessions.
     */
    Map<DateTime, Map<Integer, Map<Integer, Meeting>>> daysMeetings;
    int selectedNavButton;
    LayoutInflater inflater;
    DBHelper dbHelper;

    public ScheduleMyTimeAdapter(Context context, Map<DateTime, Map<Integer, Map<Integer, Session>>> days, Map<DateTime, Map<Integer, Map<Integer, Meeting>>> daysMeetings, int selectedNavButton){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.days = days;
        this.daysMeetings = daysMeetings;
        this.selectedNavButton = selectedNavButton;
        dbHelper = AppDelegate.instance.getDbHelper();
        // Must run after dbHelper is assigned, since both index builders query it.
        prepareDays();
    }

    @Override
    public int getCount() {
        // Fixed 17 rows: position 0 is hour 7 and position 16 is hour 23. Items stored for hours 0
        // to 6 are never shown.
        return 17;
    }

    @Override
    public Object getItem(int position) {
        // one row per hour, starting at 7:00
        int hour = position + 7;
        Meeting meeting = null;
        try {
            // A day or hour with no entry makes a chained get hit null and throw
            // NullPointerException. It is caught and logged, so every empty slot also reaches
            // Crashlytics.
            meeting = daysMeetings.get(getDay()).get(0).get(hour);
        }catch (NullPointerException | IndexOutOfBoundsException e){
            Crashlytics.logException(e);
        }
        // A session is returned only when no meeting holds the hour and the session is a favorite;
        // otherwise the result is the meeting, which may be null.
        if (meeting == null) {
            try {
                Session session = days.get(getDay()).get(0).get(hour);
                if (session.isFavorite()) {
                    return session;
                }
            }catch (NullPointerException | IndexOutOfBoundsException e){
                Crashlytics.logException(e);
            }
        }
        return meeting;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int hour = position + 7;
        Holder holder;

        if(convertView == null){
            holder = new Holder();
            convertView = inflater.inflate(R.layout.schedule_hours_item, parent, false);
            holder.title = convertView.findViewById(com.facebook.R.id.title);
            holder.marker = convertView.findViewById(R.id.marker);
            convertView.setTag(holder);
        }else {
            holder = (Holder) convertView.getTag();
        }

        Session session = null;

        // Non-favorite sessions are dropped so only favorites are drawn.
        try {
            session = days.get(getDay()).get(0).get(hour);
            if (!session.isFavorite()) {
                session = null;
            }
        }catch (NullPointerException | IndexOutOfBoundsException e){
            Crashlytics.logException(e);
        }

        Meeting meeting = null;

        try {
            meeting = daysMeetings.get(getDay()).get(0).get(hour);
        }catch (NullPointerException | IndexOutOfBoundsException e){
            Crashlytics.logException(e);
        }

        Log.d(TAG, " day "+day+" hour "+hour+" position "+position+" event "+session+" meerring "+meeting);

        // The marker takes the category colour from the database, or light gray when that string
        // is empty.
        if(session != null){
            holder.title.setText(session.getTitle());
            String categoryColor = dbHelper.getEventCategoryColorByCategoryTitle(session.getCategoryTitle());
            holder.marker.setBackgroundColor(TextUtils.isEmpty(categoryColor) ? Color.LTGRAY : Color.parseColor(categoryColor));
            holder.title.setBackgroundColor(context.getResources().getColor(R.color.schedule_gray));

            Date startDate = new Date(session.getStartTime()*1000);
            Date endDate = new Date(session.getEndTime()*1000);
            Log.d(TAG, startDate.toString()+" : "+endDate.toString());
        }

        // This is applied after the session branch, so a meeting in the same hour overwrites the
        // session's title and marker with its own title and a green marker.
        if(meeting != null){
            holder.title.setText(meeting.getTitle());
            holder.marker.setBackgroundColor(Color.parseColor("#41B351"));
            holder.title.setBackgroundColor(context.getResources().getColor(R.color.schedule_gray));
            Date startDate = new Date(meeting.getStartTime()*1000);
            Date endDate = new Date(meeting.getEndTime()*1000);
            Log.d(TAG, startDate.toString()+" : "+endDate.toString());
        }

        // Recycled rows keep the previous row's text and colours, so empty hours must be cleared
        // explicitly.
        if(meeting == null && session == null){
            holder.title.setText("");
            holder.marker.setBackgroundColor(0);
            holder.title.setBackgroundColor(0);
        }

        return convertView;
    }

    public void prepareDays(){
        prepareDays(days);
        prepareDaysMeeting(daysMeetings);
    }

    /**
     * Joda DateTime equality compares instant and zone, so the value passed here must be a UTC
     * midnight. For example, a session starting 9:30 UTC is keyed at that day's UTC midnight and
     * hour 9, and shows at position 2.
     */
    public void setDay(DateTime day) {
        this.day = day;
        notifyDataSetChanged();
    }

    public DateTime getDay() {
        return day;
    }


    private void prepareDays(Map<DateTime, Map<Integer, Map<Integer, Session>>> days){
        for (SessionTrack category : dbHelper.getAllEventCategories()){
            ArrayList<Session> events = dbHelper.getEventsByCategoryId(category.getId());
            Log.d(TAG, category.getTitle()+" "+events.size());
            DateTime date;
            for (Session event : events){
                // Start times are in seconds, hence the multiply to milliseconds. Both the day key
                // and the hour are taken in UTC.
                date = new DateTime(event.getStartTime()*1000, DateTimeZone.UTC);
                DateTime key = date.withTimeAtStartOfDay();
                Map<Integer, Map<Integer, Session>> day = days.get(key);
                if(day == null){
                    day = new HashMap<>();
                    days.put(key, day);
                }

                // Every session goes under the single track key 0, whatever its category.
                Map<Integer, Session> track = day.get(0);
                if(track == null){
                    track = new HashMap<>();
                    day.put(0, track);
                }

                // Two events starting in the same hour share one slot, and the later one iterated
                // replaces the earlier.
                track.put(date.getHourOfDay(), event);
            }
        }
    }

    private void prepareDaysMeeting(Map<DateTime, Map<Integer, Map<Integer, Meeting>>> daysMeeting){
        DateTime date;
        // Only meetings with Confirmed status are indexed.
        for(Meeting meeting : dbHelper.getMeetingsByStatus(Meeting.MeetingStatus.Confirmed)){
            date = new DateTime(meeting.getStartTime()*1000, DateTimeZone.UTC);
            DateTime key = date.withTimeAtStartOfDay();
            Map<Integer, Map<Integer, Meeting>> day = daysMeeting.get(key);
            if(day == null){
                day = new HashMap<>();
                daysMeeting.put(key, day);
            }

            Map<Integer, Meeting> track = day.get(0);
            if(track == null){
                track = new HashMap<>();
                day.put(0, track);
            }

            track.put(date.getHourOfDay(), meeting);
        }
    }

}
