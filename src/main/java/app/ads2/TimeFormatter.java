/*
 * Turns millisecond timestamps into relative labels such as "just now", minutes, hours,
 * "yesterday", a weekday or a date, in styled or plain wording. formatSmartTime chooses the
 * compact styled form up to five calendar days back and the dated form beyond that. Day gaps use
 * Julian day numbers, each in its own GMT offset, so they count calendar days rather than 24-hour
 * spans.
 */
package app.ads2;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import app.android.util.MessageFormatter;

import java.util.Calendar;

import app.res3.StringRes;

public class TimeFormatter {
    /**
     * Minutes and seconds, with hours when needed: 125 gives "02:05" and 3725 gives "1:02:05".
     */
    public static CharSequence formatDuration(long seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }

    /**
     * Local wall-clock seconds: UTC milliseconds plus the zone offset at that instant, so UTC+2
     * adds 7200 seconds. The result is not a true epoch value.
     */
    public static long getLocalTimeSeconds() {
        Calendar mCal = Calendar.getInstance();
        long t = mCal.getTimeInMillis();
        long offsetMs = mCal.getTimeZone().getOffset(t);
        return (t + offsetMs) / 1000;
    }

    /**
     * Returns a formatted time that takes into account the encompassing date ranges.
     */
    public static CharSequence formatSmartTime(Context context, long time) {
        long now = System.currentTimeMillis();
        Time t = new Time();
        t.set(time);
        Time nowTime = new Time();
        nowTime.set(now);

        int julianDay = Time.getJulianDay(time, t.gmtoff);
        long diffDays = Time.getJulianDay(now, nowTime.gmtoff) - julianDay;

        // Times up to five calendar days back, and future times (negative gaps), use the compact
        // styled wording.
        if (diffDays <= 5) {
            return formatTimeAgoStyled(context, time, true);
        } else {
            return formatTimeAgo(context, time);
        }
    }

    /**
     * Describes how long ago the given time was, switching to a date once it lies before yesterday.
     */
    public static CharSequence formatTimeAgo(Context context, long time) {
        long now = System.currentTimeMillis();
        long timeAgo = now - time;
        long minutesAgo = timeAgo / DateUtils.MINUTE_IN_MILLIS;
        long hoursAgo = timeAgo / DateUtils.HOUR_IN_MILLIS;
        Time t = new Time();
        t.set(time);
        Time nowTime = new Time();
        nowTime.set(now);

        int julianDay = Time.getJulianDay(time, t.gmtoff);
        long diffDays = Time.getJulianDay(now, nowTime.gmtoff) - julianDay;

        String timeStr;
        // Future times give a negative gap and also land here.
        if (timeAgo < 300 * DateUtils.SECOND_IN_MILLIS) { // Less than 5 minutes ago, or in the future
            return context.getString(StringRes.time_just_now);
        } else if (minutesAgo < 60) {
            // Any gap from 5 up to 59 minutes reaches this branch, so minutesAgo is never 1 here
            // and the minutes format is always used.
            if (minutesAgo == 1) { // less than 60 minutes ago, but more than 5 minutes ago
                timeStr = context.getString(StringRes.time_one_minute_ago);
            } else {
                timeStr = MessageFormatter.format(context.getString(StringRes.time_minutes_ago_format), minutesAgo);
            }
        } else if (diffDays == 0) { // earlier on the same day
            if (hoursAgo == 1) {
                timeStr = context.getString(StringRes.time_one_hour_ago);
            } else {
                timeStr = MessageFormatter.format(context.getString(StringRes.time_hours_ago_format), hoursAgo);
            }
        } else if (diffDays == 1) {
            timeStr = context.getString(StringRes.time_yesterday);
        } else if (diffDays < 7) {
            timeStr = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_WEEKDAY);
        } else if (diffDays < 365) { // within the last year, so the year is left out
            timeStr = DateUtils.formatDateTime(context, time,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR);
        } else {
            timeStr = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_ABBREV_MONTH);
        }
        return timeStr;
    }

    public static CharSequence formatTimeAgoPlain(Context context, long time) {
        return formatTimeAgoStyled(context, time, false);
    }

    /**
     * Both arrays use slots 0 to 2 for plural minute, hour and day formats and slots 3 to 5 for
     * the singular ones. In the styled array the singular slots reuse the plural formats, which
     * are filled with the count through MessageFormatter.
     */
    public static CharSequence formatTimeAgoStyled(Context context, long time, boolean addSpans) {
        int[] FORMAT_PAIR_TITLE_RESOURCE_IDS = {
                StringRes.time_minutes_styled_format,
                StringRes.time_hours_styled_format,
                StringRes.time_days_styled_format,
                StringRes.time_minutes_styled_format,
                StringRes.time_hours_styled_format,
                StringRes.time_days_styled_format
        };
        int[] FORMAT_PAIR_TITLE_RESOURCE_IDS_PLAIN = {
                StringRes.time_minutes_format,
                StringRes.time_hours_format,
                StringRes.time_days_format,
                StringRes.time_one_minute,
                StringRes.time_one_hour,
                StringRes.time_one_day
        };

        int[] formatIds = FORMAT_PAIR_TITLE_RESOURCE_IDS;
        if (!addSpans) {
            formatIds = FORMAT_PAIR_TITLE_RESOURCE_IDS_PLAIN;
        }

        long now = System.currentTimeMillis();
        long timeAgo = now - time;
        long minutesAgo = timeAgo / DateUtils.MINUTE_IN_MILLIS;
        long hoursAgo = timeAgo / DateUtils.HOUR_IN_MILLIS;
        Time t = new Time();
        t.set(time);
        Time nowTime = new Time();
        nowTime.set(now);

        int julianDay = Time.getJulianDay(time, t.gmtoff);
        long diffDays = Time.getJulianDay(now, nowTime.gmtoff) - julianDay;

        String timeStr;
        // Future times and anything under two minutes show the one-minute form.
        if (minutesAgo <= 1) {
            timeStr = context.getString(formatIds[3]);
            if (addSpans) {
                timeStr = MessageFormatter.format(timeStr, 1);
            }
        } else if (hoursAgo < 1) {
            timeStr = MessageFormatter.format(context.getString(formatIds[0]), minutesAgo);
        } else if (hoursAgo < 24) {
            // 90 minutes gives hoursAgo 1, so the singular hour slot is used.
            if (hoursAgo == 1) {
                timeStr = context.getString(formatIds[4]);
                if (addSpans) {
                    timeStr = MessageFormatter.format(timeStr, hoursAgo);
                }
            } else {
                timeStr = MessageFormatter.format(context.getString(formatIds[1]), hoursAgo);
            }
        } else {
            // Past 24 hours the day count comes from the calendar, so 25 hours across two
            // midnights shows 2 days.
            if (diffDays == 1) {
                timeStr = context.getString(formatIds[5]);
                if (addSpans) {
                    timeStr = MessageFormatter.format(timeStr, diffDays);
                }
            } else {
                timeStr = MessageFormatter.format(context.getString(formatIds[2]), diffDays);
            }
        }

        return timeStr;
    }
}
