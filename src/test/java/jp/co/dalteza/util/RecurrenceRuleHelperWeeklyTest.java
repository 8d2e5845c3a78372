package jp.co.dalteza.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecurrenceRuleHelperWeeklyTest {
    private static final long DayMS = 24L * 60 * 60 * 1000;

    @Test
    public void weeklyByDayGivesTheListedWeekdaysAtTheStartTime() {
        // 8 January 2024 is a Monday
        assertEquals(Arrays.asList("2024-01-08 15:30", "2024-01-10 15:30", "2024-01-15 15:30", "2024-01-17 15:30"),
                expand(2024, Calendar.JANUARY, 8, "FREQ=WEEKLY;BYDAY=MO,WE", 14 * DayMS));
    }

    @Test
    public void weeklyByDayGoesOnIntoTheNextYear() {
        // 23 December 2024 is a Monday
        assertEquals(Arrays.asList("2024-12-23 15:30", "2024-12-30 15:30", "2025-01-06 15:30", "2025-01-13 15:30"),
                expand(2024, Calendar.DECEMBER, 23, "FREQ=WEEKLY;BYDAY=MO", 28 * DayMS));
    }

    @Test
    public void yearlyByMonthAndByYearDayStartAtMidnight() {
        assertEquals(Arrays.asList("2024-03-08 00:00", "2025-03-08 00:00"),
                expand(2024, Calendar.JANUARY, 8, "FREQ=YEARLY;BYMONTH=3", 700 * DayMS));
        // day 100 is 9 April in the leap year 2024 and 10 April in 2025
        assertEquals(Arrays.asList("2024-04-09 00:00", "2025-04-10 00:00"),
                expand(2024, Calendar.JANUARY, 8, "FREQ=YEARLY;BYYEARDAY=100", 700 * DayMS));
    }

    /**
     * Expands the rule from 15:30 UTC on the given day and returns the occurrences as UTC text.
     */
    private static List<String> expand(int year, int month, int day, String rule, long maxTermMS) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(utc);
        Calendar start = Calendar.getInstance(utc);
        start.clear();
        start.set(year, month, day, 15, 30, 0);
        final List<String> dates = new ArrayList<String>();
        new RecurrenceRuleHelper().parseRecurrenceRules(start, maxTermMS, rule, new RecurrenceRuleHelper.RecurrenceRuleHandler() {
            @Override
            public void addRecurrenceEvent(Calendar itemDate, Object userData) {
                dates.add(format.format(itemDate.getTime()));
            }
        }, null);
        return dates;
    }
}
