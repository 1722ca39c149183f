package app.ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The current time is read once per test instance, so every offset below is measured from the
     * same instant.
     */
    private final long now = System.currentTimeMillis();

    @Test
    public void timeAgoSaysJustNowThenMinutesThenADate() {
        assertEquals("Just now", TimeFormatter.formatTimeAgo(context, now - 2 * DateUtils.MINUTE_IN_MILLIS).toString());
        // A time an hour in the future also reads as just now, as does anything two minutes old.
        assertEquals("Just now", TimeFormatter.formatTimeAgo(context, now + DateUtils.HOUR_IN_MILLIS).toString());
        assertEquals("30 minutes ago", TimeFormatter.formatTimeAgo(context, now - 30 * DateUtils.MINUTE_IN_MILLIS).toString());
        String longAgo = TimeFormatter.formatTimeAgo(context, now - 40 * DateUtils.DAY_IN_MILLIS).toString();
        // Forty days back falls out of relative wording into a plain date.
        assertFalse(longAgo, longAgo.contains("ago"));
    }

    @Test
    public void plainAndStyledTimesCountMinutesHoursAndDays() {
        assertEquals("1 minute ago", TimeFormatter.formatTimeAgoPlain(context, now - 30 * DateUtils.SECOND_IN_MILLIS).toString());
        assertEquals("1 hour ago", TimeFormatter.formatTimeAgoPlain(context, now - 61 * DateUtils.MINUTE_IN_MILLIS).toString());
        assertEquals("3 hours ago", TimeFormatter.formatTimeAgoPlain(context, now - 3 * DateUtils.HOUR_IN_MILLIS).toString());
        assertEquals("3 days ago", TimeFormatter.formatTimeAgoPlain(context, now - 3 * DateUtils.DAY_IN_MILLIS).toString());
        // An age of zero rounds up to one minute in the short form.
        assertEquals("1m", TimeFormatter.formatTimeAgoStyled(context, now, true).toString());
        assertEquals("45m", TimeFormatter.formatTimeAgoStyled(context, now - 45 * DateUtils.MINUTE_IN_MILLIS, true).toString());
        assertEquals("5h", TimeFormatter.formatTimeAgoStyled(context, now - 5 * DateUtils.HOUR_IN_MILLIS, true).toString());
    }
}
