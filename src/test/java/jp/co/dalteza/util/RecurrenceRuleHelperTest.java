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
public class RecurrenceRuleHelperTest {
    private static final long DayMS = 24L * 60 * 60 * 1000;

    @Test
    public void monthlyByMonthDayStopsAtCountOrTerm() {
        assertEquals(Arrays.asList("2024-01-15 00:00", "2024-03-15 00:00", "2024-05-15 00:00"),
                expand("FREQ=MONTHLY;INTERVAL=2;BYMONTHDAY=15;COUNT=3", 365 * DayMS));
        // without COUNT the term (100 days from 10 January) ends the expansion
        assertEquals(Arrays.asList("2024-01-15 00:00", "2024-03-15 00:00"),
                expand("FREQ=MONTHLY;INTERVAL=2;BYMONTHDAY=15", 100 * DayMS));
    }

    private static List<String> expand(String rule, long maxTermMS) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(utc);
        Calendar start = Calendar.getInstance(utc);
        start.clear();
        start.set(2024, Calendar.JANUARY, 10, 0, 0, 0);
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
