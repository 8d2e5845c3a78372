package jp.co.dalteza.util;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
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
public class RecurrenceRuleHelperTest {
    private static final long DayMS = 24L * 60 * 60 * 1000;

    @Test
    public void monthlyByMonthDayStopsAtCountOrTerm() throws Exception {
        assertEquals(Arrays.asList("2024-01-15 08:00", "2024-03-15 08:00", "2024-05-15 08:00"),
                expand("2024-01-10 08:00", "FREQ=MONTHLY;INTERVAL=2;BYMONTHDAY=15;COUNT=3", 365 * DayMS));
        // without COUNT the term (100 days from 10 January) ends the expansion
        assertEquals(Arrays.asList("2024-01-15 08:00", "2024-03-15 08:00"),
                expand("2024-01-10 08:00", "FREQ=MONTHLY;INTERVAL=2;BYMONTHDAY=15", 100 * DayMS));
    }

    @Test
    public void yearlyByMonthDayKeepsTheStartTime() throws Exception {
        assertEquals(Arrays.asList("2024-01-25 08:00", "2025-01-25 08:00"),
                expand("2024-01-10 08:00", "FREQ=YEARLY;BYMONTHDAY=25", 700 * DayMS));
    }

    @Test
    public void untilAfterTodayEndsTheSeriesAtUntil() throws Exception {
        // next year, so UNTIL lies ahead of the current time
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        assertEquals(Arrays.asList(year + "-01-15 08:00", year + "-02-15 08:00", year + "-03-15 08:00"),
                expand(year + "-01-10 08:00", "FREQ=MONTHLY;BYMONTHDAY=15;UNTIL=" + year + "0401T000000Z", 365 * DayMS));
    }

    @Test
    public void withoutByListStepsByTheFrequencyFromTheStart() throws Exception {
        assertEquals(Arrays.asList("2024-01-07 08:00", "2024-01-08 08:00", "2024-01-09 08:00", "2024-01-10 08:00"),
                expand("2024-01-07 08:00", "FREQ=DAILY;COUNT=4", 365 * DayMS));
        assertEquals(Arrays.asList("2024-01-07 08:00", "2024-01-21 08:00", "2024-02-04 08:00"),
                expand("2024-01-07 08:00", "FREQ=WEEKLY;INTERVAL=2", 35 * DayMS));
    }

    @Test
    public void weeklyByDayGivesTheListedWeekdaysAtTheStartTime() throws Exception {
        // 8 January 2024 is a Monday
        assertEquals(Arrays.asList("2024-01-08 15:30", "2024-01-10 15:30", "2024-01-15 15:30", "2024-01-17 15:30"),
                expand("2024-01-08 15:30", "FREQ=WEEKLY;BYDAY=MO,WE", 14 * DayMS));
    }

    @Test
    public void weeklyByDayGoesOnIntoTheNextYear() throws Exception {
        // 23 December 2024 is a Monday
        assertEquals(Arrays.asList("2024-12-23 15:30", "2024-12-30 15:30", "2025-01-06 15:30", "2025-01-13 15:30"),
                expand("2024-12-23 15:30", "FREQ=WEEKLY;BYDAY=MO", 28 * DayMS));
    }

    @Test
    public void yearlyByMonthAndByYearDayStartAtMidnight() throws Exception {
        assertEquals(Arrays.asList("2024-03-08 00:00", "2025-03-08 00:00"),
                expand("2024-01-08 15:30", "FREQ=YEARLY;BYMONTH=3", 700 * DayMS));
        // day 100 is 9 April in the leap year 2024 and 10 April in 2025
        assertEquals(Arrays.asList("2024-04-09 00:00", "2025-04-10 00:00"),
                expand("2024-01-08 15:30", "FREQ=YEARLY;BYYEARDAY=100", 700 * DayMS));
    }

    /**
     * Expands the rule from the given UTC start ("yyyy-MM-dd HH:mm") and returns the occurrences
     * as UTC text.
     */
    private static List<String> expand(String start, String rule, long maxTermMS) throws ParseException {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar startDate = Calendar.getInstance(format.getTimeZone());
        startDate.setTime(format.parse(start));
        final List<String> dates = new ArrayList<String>();
        new RecurrenceRuleHelper().parseRecurrenceRules(startDate, maxTermMS, rule, new RecurrenceRuleHelper.RecurrenceRuleHandler() {
            @Override
            public void addRecurrenceEvent(Calendar itemDate, Object userData) {
                dates.add(format.format(itemDate.getTime()));
            }
        }, null);
        return dates;
    }
}
