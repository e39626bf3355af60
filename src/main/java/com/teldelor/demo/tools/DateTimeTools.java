/*
 * Static helpers that shift Date instants between zones by formatting and re-parsing them, count
 * day boundaries between dates, and render epoch-second timestamps as dates, time ranges and
 * durations. The locale comes from getLocale, which prefers the one held by the app's database
 * helper. The string formatters fix their zone to GMT, except getLocalDateFormat; durationTime
 * also reads its hour and minute fields in the device zone.
 */
package com.teldelor.demo.tools;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.teldelor.demo.R;
import com.teldelor.demo.models.BaseEventModel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class DateTimeTools {


    /**
     * Built when the class loads, which calls getLocale and so reads AppDelegate.instance; that
     * instance must exist before this class is first used.
     */
    static final DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, getLocale());

    public static Date convertToGMTTime(Date date) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.ENGLISH);
        Date dateTime = new Date(date.getTime());
        // The text is written in the default zone but read back as GMT, shifting the instant by
        // that zone's offset: at UTC+3, 12:00 GMT prints as 03:00:00 PM and parses as 15:00 GMT.
        String dateStr = inputFormat.format(date);

        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            dateTime = inputFormat.parse(dateStr);
        } catch (ParseException e) {
            Crashlytics.logException(e);
        }

        return dateTime;

    }


    public static Date convertToLocalTime(Date date) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.ENGLISH);
        // Writing and reading in the same UTC zone gives back the same instant with its
        // milliseconds dropped, since the pattern stops at seconds.
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateTime = new Date(date.getTime());
        String dateStr = inputFormat.format(date);

        try {
            dateTime = inputFormat.parse(dateStr);
        } catch (ParseException e) {
            Log.d("DateUtils", "error: ", e);
        }
        return dateTime;

    }

    public static Date convertToUTCTime(Date date) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.ENGLISH);
        // Same UTC round trip as convertToLocalTime; a parse failure is also reported to
        // Crashlytics.
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateTime = new Date(date.getTime());
        String dateStr = inputFormat.format(date);
        try {
            dateTime = inputFormat.parse(dateStr);
        } catch (ParseException e) {
            Crashlytics.logException(e);
            Log.d("DateUtils", "error: ", e);
        }
        return dateTime;

    }


    public static Locale getLocale() {

        Locale currentLocale = Locale.getDefault();

        // Falls back to the device default while the database helper is null.
        if (AppDelegate.instance.getDbHelper() != null) {
            currentLocale = AppDelegate.instance.getDbHelper().getCurrentLocale();
        }

        return currentLocale;

    }

    /*
    Метод вернет разницу между двумя конкретными датами в днях. Цифра 0 предполагает, что это один день
     */
    public static int daysDiff(Date date1, Date date2) {

        int result = 0;

        if (((date1 == null) || (date2 == null))) {
            return 0;
        }

        // Whole days since the epoch for each date, cut at UTC midnights: 23:00 and 01:00 UTC on
        // consecutive days give 1, while 00:00 and 23:59 on one day give 0.
        long diff = (date2.getTime() / (1000 * 60 * 60 * 24)) - (date1.getTime() / (1000 * 60 * 60 * 24));

        result = (int) diff;

        return result;
    }

    public static String getDateFormat(Date date, String dateFormat) {

        String result;

        // This default keeps a dot between month and year, and the English locale fixes the month
        // names regardless of getLocale.
        String currentFormat = dateFormat != null ? dateFormat : "dd MMMM.yyyy"; // Формат по умолчанию

        DateFormat simpleDateFormat = new SimpleDateFormat(currentFormat, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        result = simpleDateFormat.format(date);

        return result;
    }

    public static String getDateFormat(long date, String dateFormat) {

        String result;

        String currentFormat = dateFormat != null ? dateFormat : "dd MMMM yyyy"; // Формат по умолчанию

        Locale currentLocale = DateTimeTools.getLocale();

        DateFormat simpleDateFormat = new SimpleDateFormat(currentFormat, currentLocale);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Input is in epoch seconds: 86400 formats as 2 January 1970 in GMT, with month names from
        // getLocale.
        result = simpleDateFormat.format(new Date(date * 1000));

        return result;
    }

    public static String getLocalDateFormat(long date, String dateFormat) {

        String result;

        String currentFormat = dateFormat != null ? dateFormat : "dd MMMM.yyyy"; // Формат по умолчанию
        Locale currentLocale = DateTimeTools.getLocale();

        // No zone is set here, so the device's default zone decides the date shown.
        Date dateTime = new Date(date * 1000);
        DateFormat simpleDateFormat = new SimpleDateFormat(currentFormat, currentLocale);

        result = simpleDateFormat.format(dateTime);

        return result;

    }

    /**
     * Both bounds are epoch seconds; each is printed as a short GMT time through the shared
     * formatter, which gets its zone set on every call.
     */
    public static String timeDiapasone(long start, long end) {

        Date date1 = new Date(start * 1000);
        Date date2 = new Date(end * 1000);

        String result = "";

        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        result += format.format(date1);
        result += " - ";
        result += format.format(date2);

        return result;
    }

    public static String durationTime(BaseEventModel eventModel) {

        Date startTime = new Date(eventModel.getStartTime() * 1000L);
        Date endTime = new Date(eventModel.getEndTime() * 1000L);

        Calendar cal = GregorianCalendar.getInstance();
        Context context = AppDelegate.instance.getContext();
        String duration = context.getString(R.string._duration_time);
        cal.setTime(startTime);
        // Hours and minutes are read in the device zone, while the times appended below are
        // printed in GMT.
        int hourStart = cal.get(Calendar.HOUR_OF_DAY);
        int minuteStart = cal.get(Calendar.MINUTE);
        cal.setTime(endTime);
        int hourEnd = cal.get(Calendar.HOUR_OF_DAY);
        int minuteEnd = cal.get(Calendar.MINUTE);
        int hours = hourEnd - hourStart;
        int minutes = 0;
        // Borrows an hour when the end minute is smaller, then adds 24 if hours went negative,
        // keeping hours within 0 to 23: 22:50 to 01:10 gives -21, -22 after borrowing, then 2
        // hours and 20 minutes.
        if (minuteStart > minuteEnd) {
            minutes = (60 - minuteStart) + minuteEnd;
            hours--;
        } else {
            minutes = minuteEnd - minuteStart;
        }
        if (hours < 0) {
            hours += 24;
        }
        // A zero hour or minute part is left out; values above one pick the plural resource.
        if (hours > 0) {
            duration += " " + String.valueOf(hours) + " " + (hours > 1 ? context.getString(R.string.hours) : context.getString(R.string.hour));
        }
        if (minutes > 0) {
            duration += " " + String.valueOf(minutes) + " " + (minutes > 1 ? context.getString(R.string.minutes) : context.getString(R.string.minute));
        }
        final DateFormat formatTime = DateFormat.getTimeInstance(DateFormat.SHORT, getLocale());
        formatTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        duration += "\n";
        duration += formatTime.format(startTime);
        duration += " - ";
        duration += formatTime.format(endTime);
        return duration;
    }

    public static final long SECOND_MILLIS = 1000;

    public static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;

    public static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;

    public static final long DAY_MILLIS = 24 * HOUR_MILLIS;
}
