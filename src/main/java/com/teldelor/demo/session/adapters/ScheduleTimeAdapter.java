/*
 * Lays out a grid with one row per hour, from 7:00 to 23:00, and three category columns, showing
 * the sessions that start in each slot for the selected day. The constructor fills the caller's
 * map, keyed by UTC start-of-day, category id and start hour, but only when the nav button is 0 at
 * that moment. getView filters by the current nav button: 0 shows every session, 1 shows none, and
 * any other value shows only favorites. setDay and setSelectedNavButton redraw the grid but never
 * rebuild the index.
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

public class ScheduleTimeAdapter extends BaseAdapter{
	private static final String TAG = "ScheduleTimeAdapter";

	private static class Holder{public TextView title;public View marker;}
	Context context;
	DateTime day;
	/**
	 * Day key, then category id, then start hour, then session.
	 */
	Map<DateTime, Map<Long, Map<Integer, Session>>> days;
	int selectedNavButton;
	/**
	 * Only the first three entries become columns, through position % 3. With fewer entries,
	 * lookups for the missing columns throw an exception that is caught and read as empty.
	 */
	ArrayList<SessionTrack> categories;
	LayoutInflater inflater;
    DBHelper dbHelper;

	public ScheduleTimeAdapter(Context context, ArrayList<SessionTrack> categories,
		Map<DateTime, Map<Long, Map<Integer, Session>>> days, int selectedNavButton){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.categories = categories;
		this.days = days;
		this.selectedNavButton = selectedNavButton;
        dbHelper = AppDelegate.instance.getDbHelper();
        prepareDays(days);
	}

	@Override
	public int getCount() {
		// 17 hour rows times 3 columns.
		return 51;
	}

	@Override
	public Object getItem(int position) {
		// three category columns per hour row, starting at 7:00
		int hour = (int) (position/3)+7;
		Session session = null;
		try{
			session = days.get(getDay()).get(categories.get(position%3).getId()).get(hour);
		}catch (NullPointerException | IndexOutOfBoundsException e){
            Crashlytics.logException(e);
		}
		return session;
	}

	@Override
	public long getItemId(int position) {
		int hour = (int) (position/3)+7;
		try{
			// Returns the session's id, or 0 when the slot is empty.
			return days.get(getDay()).get(categories.get(position%3).getId()).get(hour).getId();
		}catch (NullPointerException | IndexOutOfBoundsException e){
            Crashlytics.logException(e);
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)	{
		int hour = (int) (position/3)+7;
		int selectedButton = getSelectedNavButton();
		Session session = null;

		// Button 0 takes any session. Button 1 skips both branches, so the slot stays empty. Other
		// values keep favorites only.
		if(selectedButton == 0)
			try{
				session = days.get(getDay()).get(categories.get(position % 3).getId()).get(hour);
			}catch (NullPointerException | IndexOutOfBoundsException e){
                Crashlytics.logException(e);
			}
		else if(getSelectedNavButton() != 1) {
			try {
				session = days.get(getDay()).get(categories.get(position % 3).getId()).get(hour);

				if (!session.isFavorite())
					session = null;
			} catch (NullPointerException | IndexOutOfBoundsException e) {
                Crashlytics.logException(e);
			}
		}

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

		// Reading categories.get(0) here is outside any try, so an empty category list makes
		// getView throw.
		Log.d(TAG, categories.get(0).getTitle()+" day "+day+" hour "+hour+" position "+position+" event "+session);
		if(session != null){
			holder.title.setText(session.getTitle());
			// The colour comes from the column's category object, not from a database lookup.
			String categoryColor = categories.get(position%3).getColor();
			holder.marker.setBackgroundColor(TextUtils.isEmpty(categoryColor) ? Color.LTGRAY : Color.parseColor(categoryColor));
			holder.title.setBackgroundColor(context.getResources().getColor(R.color.schedule_gray));

			Date startDate = new Date(session.getStartTime()*1000);
			Date endDate = new Date(session.getEndTime()*1000);
			Log.d(TAG, startDate.toString()+" : "+endDate.toString());
        }else {
			// Clears recycled rows so an empty slot does not show stale content.
			holder.title.setText("");
			holder.title.setBackgroundColor(0);
			holder.marker.setBackgroundColor(0);
		}

		return convertView;
	}

	public void setDay(DateTime day) {
		this.day = day;
		notifyDataSetChanged();
	}
	public DateTime getDay() {
		return day;
	}
	/**
	 * Changes only the filtering in getView; the index built at construction is left as it was.
	 */
	public void setSelectedNavButton(int selectedButton) {
		this.selectedNavButton = selectedButton;
		notifyDataSetChanged();
	}
	public int getSelectedNavButton() {
		return selectedNavButton;
	}

	private void prepareDays(Map<DateTime, Map<Long, Map<Integer, Session>>> days){
		DateTime date;
		// For any other nav button the caller's map is used exactly as passed.
		if(getSelectedNavButton() == 0) {
            for(SessionTrack category : categories) {
				Log.d(TAG, String.valueOf(selectedNavButton));
                ArrayList<Session> events = dbHelper.getEventsByCategoryId(category.getId());

				for (Session event : events) {
					// Keys use UTC, seconds converted to milliseconds. setDay must receive a UTC
					// midnight DateTime to match them, and a later event in the same category and
					// hour replaces an earlier one.
					date = new DateTime(event.getStartTime() * 1000, DateTimeZone.UTC);
					DateTime key = date.withTimeAtStartOfDay();
					Map<Long, Map<Integer, Session>> day = days.get(key);

					if (day == null) {
						day = new HashMap<>();
						days.put(key, day);
					}

					Map<Integer, Session> track = day.get(category.getId());
					if (track == null) {
						track = new HashMap<>();
						day.put(category.getId(), track);
					}

					track.put(date.getHourOfDay(), event);
				}
			}
		}
	}
}
