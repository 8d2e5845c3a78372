/*
 * Expands a recurrence rule of semicolon-separated NAME=VALUE parts, in the style of the iCalendar
 * RRULE format, into concrete occurrence times and hands each one to a caller-supplied callback.
 * parseRecurrenceRules stores the start, the time span, the callback and the user data. It sends
 * each part through a reflection table to a private action method that sets one field, and only
 * after every part is applied does it call makeAdditionalRecurrenceDates. That method fixes an
 * exclusive end bound and picks one generator: the first BY list that was given, or the bare
 * frequency. It then sorts the millisecond values returned and delivers up to COUNT of them in
 * order. All rule state lives in instance fields that nothing resets, so values from one rule
 * string remain for the next call on the same instance.
 */
package jp.co.dalteza.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

public class RecurrenceRuleHelper {
    /**
     * Tag for LogUtil.e; parse failures in this class are logged under it and processing goes on
     * with the next part or item.
     */
    private static final String TAG = "RecurrenceRuleHelper";
    /**
     * Frequency codes stored in mFreqType by actionFreq. Dates come only from DAILY through
     * YEARLY, and DAILY only when no BY list is given; NONE and the sub-daily codes yield nothing
     * in any generator.
     */
    private static final int FreqNONE = 0;
    private static final int FreqSECONDLY = 1;
    private static final int FreqMINUTELY = 2;
    private static final int FreqHOURLY = 3;
    private static final int FreqDAILY = 4;
    private static final int FreqWEEKLY = 5;
    private static final int FreqMONTHLY = 6;
    private static final int FreqYEARLY = 7;

    /**
     * Maps an exact, case-sensitive rule name to the private method that parses its value;
     * parseRecurrenceRules skips names not in the map.
     */
    private static final HashMap<String, Method> sActionMap = new HashMap<String, Method>();
    /**
     * Two-letter weekday codes mapped to Calendar's DAY_OF_WEEK constants (SUNDAY is 1 through
     * SATURDAY 7), used by BYDAY and WKST.
     */
    private static final HashMap<String, Integer> sWeekdayMap = new HashMap<String, Integer>();

    static {
        // The methods are looked up by name and by a String parameter, so renaming an action
        // method or changing its parameter makes getDeclaredMethod throw here. The catch only
        // logs, and every put after the failing one, the weekday codes included, is skipped.
        try {
            sActionMap.put("FREQ", RecurrenceRuleHelper.class.getDeclaredMethod("actionFreq", String.class));
            sActionMap.put("UNTIL", RecurrenceRuleHelper.class.getDeclaredMethod("actionUntil", String.class));
            sActionMap.put("COUNT", RecurrenceRuleHelper.class.getDeclaredMethod("actionCount", String.class));
            sActionMap.put("INTERVAL", RecurrenceRuleHelper.class.getDeclaredMethod("actionInterval", String.class));
            sActionMap.put("BYSECOND", RecurrenceRuleHelper.class.getDeclaredMethod("actionBySecond", String.class));
            sActionMap.put("BYMINUTE", RecurrenceRuleHelper.class.getDeclaredMethod("actionByMinute", String.class));
            sActionMap.put("BYHOUR", RecurrenceRuleHelper.class.getDeclaredMethod("actionByHour", String.class));
            sActionMap.put("BYDAY", RecurrenceRuleHelper.class.getDeclaredMethod("actionByDay", String.class));
            sActionMap.put("BYMONTHDAY", RecurrenceRuleHelper.class.getDeclaredMethod("actionByMonthday", String.class));
            sActionMap.put("BYYEARDAY", RecurrenceRuleHelper.class.getDeclaredMethod("actionByYearday", String.class));
            sActionMap.put("BYWEEKNO", RecurrenceRuleHelper.class.getDeclaredMethod("actionByWeekNo", String.class));
            sActionMap.put("BYMONTH", RecurrenceRuleHelper.class.getDeclaredMethod("actionByMonth", String.class));
            sActionMap.put("BYSETPOS", RecurrenceRuleHelper.class.getDeclaredMethod("actionBySetpos", String.class));
            sActionMap.put("WKST", RecurrenceRuleHelper.class.getDeclaredMethod("actionWKST", String.class));

            sWeekdayMap.put("SU", Calendar.SUNDAY);
            sWeekdayMap.put("MO", Calendar.MONDAY);
            sWeekdayMap.put("TU", Calendar.TUESDAY);
            sWeekdayMap.put("WE", Calendar.WEDNESDAY);
            sWeekdayMap.put("TH", Calendar.THURSDAY);
            sWeekdayMap.put("FR", Calendar.FRIDAY);
            sWeekdayMap.put("SA", Calendar.SATURDAY);
        } catch (NoSuchMethodException e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Receives each generated occurrence in ascending time order, together with the userData given
     * to parseRecurrenceRules.
     */
    public interface RecurrenceRuleHandler {
        void addRecurrenceEvent(Calendar itemDate, Object userData);
    }

    private RecurrenceRuleHandler mRruleHandler;
    private Calendar mStartDateCalendar;
    /**
     * Length of the generation window after the start, in milliseconds; the window ends earlier if
     * UNTIL falls inside it.
     */
    private long mMaxTermMS;
    private Object mUserData;
    private int mFreqType = FreqNONE;
    /**
     * Null means there is no UNTIL bound; otherwise this is the end of the window whenever it
     * comes before the start plus mMaxTermMS.
     */
    private Calendar mUntilDate = null;
    /**
     * Caps how many sorted occurrences reach the handler; the default Integer.MAX_VALUE acts as no
     * limit.
     */
    private int mCount = Integer.MAX_VALUE;
    private int mInterval = 1;
    private ArrayList<Short> mBySecondList = null;
    private ArrayList<Short> mByMinuteList = null;
    private ArrayList<Short> mByHourList = null;
    /**
     * Stored as raw strings such as "MO" or "2MO" and parsed only during generation. From this
     * list down, null means the part was absent, while a non-null list, even an empty one, counts
     * as given when makeAdditionalRecurrenceDates chooses a generator.
     */
    private ArrayList<String> mByDayList = null;
    private ArrayList<Short> mByMonthDayList = null;
    private ArrayList<Short> mByYearDayList = null;
    private ArrayList<Short> mByWeekNoList = null;
    private ArrayList<Short> mByMonthList = null;
    private ArrayList<Short> mBySetPosList = null;
    private int mByWkSt = Calendar.SUNDAY;

    /**
     * Does nothing unless the start, the rule and the handler are all non-null. The start Calendar
     * is kept by reference and only read. The handler is called synchronously, before this method
     * returns.
     */
    public void parseRecurrenceRules(Calendar startDateCalendar, long maxTermMS, String rRule, RecurrenceRuleHandler handler, Object userData) {
        if (startDateCalendar != null && handler != null && rRule != null) {
            mStartDateCalendar = startDateCalendar;
            mMaxTermMS = maxTermMS;
            mRruleHandler = handler;
            mUserData = userData;

            String[] rRuleArray = rRule.split(";");

            // A rule made only of semicolons, such as ";;", splits to an empty array, so
            // generation is skipped. An empty string splits to one empty part, which matches no
            // name, and generation then runs with whatever fields are already set.
            if (rRuleArray.length > 0) {
                String[] rRuleNameAndValue;
                Method method;
                for (String s : rRuleArray) {
                    // The limit of 2 keeps any later '=' inside the value, so
                    // "UNTIL=TZID=Zone:..." passes "TZID=Zone:..." to actionUntil.
                    rRuleNameAndValue = s.split("=", 2);
                    method = sActionMap.get(rRuleNameAndValue[0]);

                    if (method != null) {
                        try {
                            // A part without '=' gives a one-element array, so index 1 throws
                            // ArrayIndexOutOfBoundsException. That exception, and any exception
                            // from the action method (wrapped by invoke), lands in the catch below
                            // and is logged, and the remaining parts are still applied.
                            method.invoke(this, rRuleNameAndValue[1]);
                        } catch (Exception e) {
                            LogUtil.e(TAG, e.getLocalizedMessage());
                        }
                    }
                }

                // All parts are applied before generating, so their order in the rule does not
                // matter, except that a repeated name overwrites the earlier value.
                makeAdditionalRecurrenceDates();
            }
        }
    }

    private void makeAdditionalRecurrenceDates() {
        // The end is the start, truncated to whole seconds, plus maxTermMS, or UNTIL when that is
        // earlier. For a start of 10:00:00.750 and maxTermMS 86400000, the end is 10:00:00.000 the
        // next day.
        Calendar endDateCalendar = Calendar.getInstance(mStartDateCalendar.getTimeZone());
        endDateCalendar.set(mStartDateCalendar.get(Calendar.YEAR), mStartDateCalendar.get(Calendar.MONTH), mStartDateCalendar.get(Calendar.DAY_OF_MONTH), mStartDateCalendar.get(Calendar.HOUR_OF_DAY),
                mStartDateCalendar.get(Calendar.MINUTE), mStartDateCalendar.get(Calendar.SECOND));
        endDateCalendar.set(Calendar.MILLISECOND, 0);
        endDateCalendar.setTimeInMillis(endDateCalendar.getTimeInMillis() + mMaxTermMS);
        // From here the end may be mUntilDate itself, which is only read. Every generator treats
        // the end as exclusive: a time equal to it is never produced.
        if (mUntilDate != null && mUntilDate.getTimeInMillis() < endDateCalendar.getTimeInMillis()) {
            endDateCalendar = mUntilDate;
        }

        // A COUNT of 0 or below lets the generators run unbounded up to the end. The delivery loop
        // at the bottom tests i < mCount, so in that case nothing reaches the handler.
        long leftCount = (mCount > 0) ? mCount : Long.MAX_VALUE;
        // The same truncated start is both the base that generators step from and the lower bound
        // below which candidates are dropped.
        Calendar currentTargetDate = Calendar.getInstance(mStartDateCalendar.getTimeZone());
        currentTargetDate.set(mStartDateCalendar.get(Calendar.YEAR), mStartDateCalendar.get(Calendar.MONTH), mStartDateCalendar.get(Calendar.DAY_OF_MONTH), mStartDateCalendar.get(Calendar.HOUR_OF_DAY), mStartDateCalendar.get(Calendar.MINUTE),
                mStartDateCalendar.get(Calendar.SECOND));
        currentTargetDate.set(Calendar.MILLISECOND, 0);

        ArrayList<Long> recurrenceDateArray = null;

        // Only the first non-null list in this order picks the generator; any other BY lists given
        // alongside it are not consulted.
        if (mByDayList != null) {
            recurrenceDateArray = getDateCalendarByDayList(currentTargetDate, endDateCalendar, leftCount, recurrenceDateArray);
        } else if (mByMonthDayList != null) {
            recurrenceDateArray = getDateCalendarByMonthDayList(currentTargetDate, endDateCalendar, leftCount, recurrenceDateArray);
        } else if (mByYearDayList != null) {
            recurrenceDateArray = getDateCalendarByYearDayList(currentTargetDate, endDateCalendar, leftCount, recurrenceDateArray);
        } else if (mByWeekNoList != null) {

        } else if (mByMonthList != null) {
            recurrenceDateArray = getDateCalendarByMonthList(currentTargetDate, endDateCalendar, leftCount, recurrenceDateArray);
        } else if (mBySetPosList != null) {

        } else {
            // Reached when none of the BY lists from BYDAY to BYSETPOS was given.
            recurrenceDateArray = getDateCalendarByFreq(currentTargetDate, endDateCalendar, leftCount);
        }

        if (recurrenceDateArray != null) {
            // Generators append one ascending run per listed item, so BYDAY=TU,MO weekly gives all
            // Tuesdays and then all Mondays. Sorting merges the runs so that the COUNT cut below
            // keeps the earliest overall. Duplicates are kept, so BYMONTHDAY=5,5 delivers each
            // date twice.
            Collections.sort(recurrenceDateArray);

            // This one Calendar is reset and passed for every occurrence, so a handler that needs
            // the value later must copy it rather than keep the reference.
            Calendar tempCalendar = Calendar.getInstance(mStartDateCalendar.getTimeZone());
            int size = recurrenceDateArray.size();

            // Generators cap each item separately at leftCount, so the list can hold up to the
            // number of items times COUNT entries; this loop delivers at most COUNT of them.
            for (int i = 0; i < mCount && i < size; i++) {
                tempCalendar.setTimeInMillis(recurrenceDateArray.get(i));
                mRruleHandler.addRecurrenceEvent(tempCalendar, mUserData);
            }
        }
    }

    /**
     * The caller passes null for recurrenceDateArray; a non-null value would return an empty list.
     * Plain items like "FR" give every such weekday per period for WEEKLY, MONTHLY and YEARLY.
     * Prefixed items like "2MO" or "-1FR" give one ordinal weekday per month or year for MONTHLY
     * and YEARLY.
     */
    private ArrayList<Long> getDateCalendarByDayList(Calendar currentTargetDate, Calendar endDateCalendar, long leftCount, ArrayList<Long> recurrenceDateArray) {
        ArrayList<Long> dateMSList = new ArrayList<Long>();

        long startDateMS = currentTargetDate.getTimeInMillis();
        long endDateMS = endDateCalendar.getTimeInMillis();

        if (recurrenceDateArray == null) {
            Integer weeklyIndexInteger = null;
            String weekday = null;
            int weekdayIndex = 0;
            int diff = 0;
            Calendar tempCalendar;
            long tempCalendarMS;
            int addCount;
            boolean isEnd;

            for (String dayItem : mByDayList) {
                try {
                    // The last two characters are the weekday code. An item shorter than two
                    // characters, such as the empty item in "MO,,TU", throws
                    // StringIndexOutOfBoundsException. That is caught below as
                    // IndexOutOfBoundsException, and only that item is skipped.
                    weekday = dayItem.substring(dayItem.length() - 2);
                    Integer weekdayInteger = sWeekdayMap.get(weekday);
                    if (weekdayInteger == null) {
                        LogUtil.e(TAG, "ByDay: " + dayItem + " has unknown weekday");
                        continue;
                    }
                    weekdayIndex = weekdayInteger;
                    addCount = 0;

                    // An item equal to its own last two characters has no numeric prefix.
                    if (dayItem.equals(weekday)) {

                        // diff is the day offset from the start's weekday to the target and can be
                        // negative. A Wednesday start (4) with FR (6) gives +2. With MO (2) it
                        // gives -2, whose first result falls before the start and is dropped by
                        // the lower-bound check.
                        diff = weekdayIndex - currentTargetDate.get(Calendar.DAY_OF_WEEK);
                        tempCalendar = (Calendar) currentTargetDate.clone();

                        switch (mFreqType) {
                            // Plain weekdays under DAILY produce nothing.
                            case FreqDAILY:
                                break;

                            case FreqWEEKLY:
                                // Worked case: a Wednesday 10:00:00 start with INTERVAL=2 and
                                // BYDAY=FR gives the start day plus 2, 16, 30 days and so on, each
                                // at 10:00:00, until the end or leftCount is reached.
                                for (int i = 0; addCount < leftCount; i++) {
                                    // Days past the month's last day roll into the next month
                                    // and year because the Calendar is lenient. The start's time
                                    // of day is kept.
                                    tempCalendar.set(currentTargetDate.get(Calendar.YEAR), currentTargetDate.get(Calendar.MONTH), currentTargetDate.get(Calendar.DAY_OF_MONTH) + mInterval * i * 7 + diff);
                                    tempCalendarMS = tempCalendar.getTimeInMillis();

                                    // Candidates rise with i, so the first one at or past the end
                                    // finishes this item.
                                    if (tempCalendarMS >= endDateMS) {
                                        break;
                                    } else if (tempCalendarMS >= startDateMS) {
                                        addCount++;
                                        dateMSList.add(tempCalendarMS);
                                    }

                                }
                                break;

                            case FreqMONTHLY:
                                // weeklyIndex is declared in this case, but it shares the switch
                                // block's scope, so the YEARLY case also uses it and assigns it
                                // before use.
                                int weeklyIndex = 1;
                                isEnd = false;
                                // For each mInterval-th month, ordinals 1, 2, 3 and so on are
                                // requested until the call returns null, which this loop takes as
                                // the end of that month. The month value may run past 11 and is
                                // passed on as is. A result at or past the end stops the outer
                                // loop through isEnd.
                                for (int i = 0; addCount < leftCount && !isEnd; i++) {
                                    weeklyIndex = 1;
                                    while (addCount < leftCount) {
                                        tempCalendar = CalendarUtil.getWDayAtOrderWeek(currentTargetDate.getTimeZone(), currentTargetDate.get(Calendar.YEAR),
                                                currentTargetDate.get(Calendar.MONTH) + mInterval * i, weeklyIndex, weekdayIndex);

                                        if (tempCalendar == null) {
                                            break;
                                        } else {
                                            tempCalendarMS = tempCalendar.getTimeInMillis();

                                            if (tempCalendarMS >= endDateMS) {
                                                isEnd = true;
                                                break;
                                            } else if (tempCalendarMS >= startDateMS) {
                                                addCount++;
                                                dateMSList.add(tempCalendarMS);
                                            }

                                            weeklyIndex++;
                                        }
                                    }
                                }
                                break;

                            // Same ordinal walk as MONTHLY, but always in the start's month,
                            // stepping mInterval years at a time.
                            case FreqYEARLY:
                                isEnd = false;
                                for (int i = 0; addCount < leftCount && !isEnd; i++) {
                                    weeklyIndex = 1;
                                    while (addCount < leftCount) {
                                        tempCalendar = CalendarUtil.getWDayAtOrderWeek(currentTargetDate.getTimeZone(), currentTargetDate.get(Calendar.YEAR) + mInterval * i, currentTargetDate
                                                .get(Calendar.MONTH), weeklyIndex, weekdayIndex);

                                        if (tempCalendar == null) {
                                            break;
                                        } else {
                                            tempCalendarMS = tempCalendar.getTimeInMillis();

                                            if (tempCalendarMS >= endDateMS) {
                                                isEnd = true;
                                                break;
                                            } else if (tempCalendarMS >= startDateMS) {
                                                addCount++;
                                                dateMSList.add(tempCalendarMS);
                                            }

                                            weeklyIndex++;
                                        }
                                    }
                                }
                                break;
                        }
                    } else {
                        // a numeric prefix such as "2MO" selects the n-th weekday
                        weeklyIndexInteger = Integer.parseInt(dayItem.substring(0, dayItem.length() - weekday.length()));

                        switch (mFreqType) {
                            // Prefixed weekdays under WEEKLY, DAILY or any other frequency produce
                            // nothing.
                            case FreqWEEKLY:
                                break;

                            case FreqMONTHLY:
                                // Each mInterval-th month yields at most one date, the requested
                                // ordinal weekday.
                                for (int i = 0; addCount < leftCount; i++) {
                                    tempCalendar = CalendarUtil.getWDayAtOrderWeek(currentTargetDate.getTimeZone(), currentTargetDate.get(Calendar.YEAR),
                                            currentTargetDate.get(Calendar.MONTH) + mInterval * i, weeklyIndexInteger, weekdayIndex);

                                    if (tempCalendar != null) {
                                        tempCalendarMS = tempCalendar.getTimeInMillis();

                                        if (tempCalendarMS >= endDateMS) {
                                            break;
                                        } else if (tempCalendarMS >= startDateMS) {
                                            addCount++;
                                            dateMSList.add(tempCalendarMS);
                                        }
                                    } else if (getMonthStartMS(currentTargetDate.getTimeZone(), currentTargetDate.get(Calendar.YEAR),
                                            currentTargetDate.get(Calendar.MONTH) + mInterval * i) >= endDateMS) {
                                        break;
                                    }
                                }
                                break;

                            case FreqYEARLY:
                                // YEARLY form: the n-th weekday in the start's month of each
                                // mInterval-th year, with the same month-start stop when no date
                                // comes back.
                                for (int i = 0; addCount < leftCount; i++) {
                                    tempCalendar = CalendarUtil.getWDayAtOrderWeek(currentTargetDate.getTimeZone(), currentTargetDate.get(Calendar.YEAR) + mInterval * i, currentTargetDate
                                            .get(Calendar.MONTH), weeklyIndexInteger, weekdayIndex);

                                    if (tempCalendar != null) {
                                        tempCalendarMS = tempCalendar.getTimeInMillis();

                                        if (tempCalendarMS >= endDateMS) {
                                            break;
                                        } else if (tempCalendarMS >= startDateMS) {
                                            addCount++;
                                            dateMSList.add(tempCalendarMS);
                                        }
                                    } else if (getMonthStartMS(currentTargetDate.getTimeZone(), currentTargetDate.get(Calendar.YEAR) + mInterval * i,
                                            currentTargetDate.get(Calendar.MONTH)) >= endDateMS) {
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    LogUtil.e(TAG, e.getLocalizedMessage());
                } catch (NumberFormatException e) {
                    LogUtil.e(TAG, "ByDay: " + dayItem + " causes NumberFormatException");
                }
            }
        }

        return dateMSList;
    }

    /**
     * With no BY list, the n-th occurrence is n times mInterval days, weeks, months or years after
     * the start, at its time of day. A start day missing from a month gives that month's last day.
     * Frequencies below a day yield nothing.
     */
    private ArrayList<Long> getDateCalendarByFreq(Calendar currentTargetDate, Calendar endDateCalendar, long leftCount) {
        ArrayList<Long> dateMSList = new ArrayList<Long>();
        int field;
        // Weekly steps are counted in days, seven per interval.
        int step = mInterval;

        switch (mFreqType) {
            case FreqDAILY:
                field = Calendar.DATE;
                break;
            case FreqWEEKLY:
                field = Calendar.DATE;
                step = mInterval * 7;
                break;
            case FreqMONTHLY:
                field = Calendar.MONTH;
                break;
            case FreqYEARLY:
                field = Calendar.YEAR;
                break;
            // Also reached with FreqNONE, when no FREQ part was given or its value was not
            // recognised.
            default:
                return dateMSList;
        }

        for (int i = 0; i < leftCount; i++) {
            // Each candidate is added to a fresh clone of the start rather than to the previous
            // candidate, so month-end clamping does not carry forward. A monthly start on the 31st
            // gives the 30th in a following 30-day month and the 31st again in the next 31-day
            // one. Stepping from the previous result would stay on the 30th.
            Calendar tempCalendar = (Calendar) currentTargetDate.clone();
            tempCalendar.add(field, step * i);

            // Candidates rise with i, so the first one at or past the exclusive end stops the
            // loop; this is the only stop when leftCount is Long.MAX_VALUE.
            if (tempCalendar.getTimeInMillis() >= endDateCalendar.getTimeInMillis()) {
                break;
            }
            dateMSList.add(tempCalendar.getTimeInMillis());
        }

        return dateMSList;
    }

    /**
     * Midnight on the 1st of the given month in the zone; clear() also zeroes milliseconds. Under
     * the default lenient Calendar a month past 11 rolls into later years, so month 13 of a year
     * gives February of the next.
     */
    private static long getMonthStartMS(TimeZone timeZone, int year, int month) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.clear();
        calendar.set(year, month, 1, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * MONTHLY yields each listed day in every mInterval-th month. YEARLY yields that day in the
     * start's month of every mInterval-th year, at the start's time of day. Each item has its own
     * cap of leftCount.
     */
    private ArrayList<Long> getDateCalendarByMonthDayList(Calendar currentTargetDate, Calendar endDateCalendar, long leftCount, ArrayList<Long> recurrenceDateArray) {
        ArrayList<Long> dateMSList = null;

        if (recurrenceDateArray == null) {
            long startDateMS = currentTargetDate.getTimeInMillis();
            long endDateMS = endDateCalendar.getTimeInMillis();
            int addCount;
            Calendar tempCalendar;
            long tempCalendarMS;

            dateMSList = new ArrayList<Long>();

            // Each Short is unboxed to int, and each item runs its own sequence from the start.
            for (int dayItem : mByMonthDayList) {
                addCount = 0;
                tempCalendar = (Calendar) currentTargetDate.clone();
                tempCalendar.set(Calendar.MILLISECOND, 0);

                // Frequencies other than MONTHLY and YEARLY produce nothing for the item.
                switch (mFreqType) {
                    case FreqMONTHLY:
                        for (int i = 0; addCount < leftCount; i++) {
                            // The start's time of day stays. A day past the month's length rolls
                            // forward under the lenient Calendar, so 31 in a 30-day month yields
                            // the 1st of the next month. Candidates before the start are dropped,
                            // so BYMONTHDAY=5 with a start on the 10th begins in the next month.
                            tempCalendar.set(currentTargetDate.get(Calendar.YEAR), currentTargetDate.get(Calendar.MONTH) + mInterval * i, dayItem);
                            tempCalendarMS = tempCalendar.getTimeInMillis();

                            if (tempCalendarMS >= endDateMS) {
                                break;
                            } else if (tempCalendarMS >= startDateMS) {
                                addCount++;
                                dateMSList.add(tempCalendarMS);
                            }
                        }
                        break;

                    case FreqYEARLY:
                        for (int i = 0; addCount < leftCount; i++) {
                            // The month stays the start's month; only the year steps.
                            tempCalendar.set(currentTargetDate.get(Calendar.YEAR) + mInterval * i, currentTargetDate.get(Calendar.MONTH), dayItem);
                            tempCalendarMS = tempCalendar.getTimeInMillis();

                            if (tempCalendarMS >= endDateMS) {
                                break;
                            } else if (tempCalendarMS >= startDateMS) {
                                addCount++;
                                dateMSList.add(tempCalendarMS);
                            }
                        }
                        break;
                }
            }
        }

        return dateMSList;
    }

    /**
     * Only YEARLY produces dates here: each listed day of the year, at midnight, in every
     * mInterval-th year from the start's year.
     */
    private ArrayList<Long> getDateCalendarByYearDayList(Calendar currentTargetDate, Calendar endDateCalendar, long leftCount, ArrayList<Long> recurrenceDateArray) {
        ArrayList<Long> dateMSList = null;

        if (recurrenceDateArray == null) {
            long startDateMS = currentTargetDate.getTimeInMillis();
            long endDateMS = endDateCalendar.getTimeInMillis();
            int addCount = 0;

            dateMSList = new ArrayList<Long>();

            switch (mFreqType) {
                case FreqYEARLY:
                    Calendar tempCalendar;
                    long tempCalendarMS;
                    boolean isEnd = false;
                    for (int i = 0; addCount < leftCount; i++) {
                        // An empty list, which results when every BYYEARDAY value failed to parse,
                        // would never raise addCount, so without this check the loop would not
                        // end.
                        if (mByYearDayList.isEmpty()) {
                            break;
                        }
                        // Items are tried in listed order. The first one at or past the end stops
                        // all generation through isEnd, so items listed after it in that year are
                        // not tried.
                        for (int dayItem : mByYearDayList) {
                            tempCalendar = (Calendar) currentTargetDate.clone();
                            // Unlike BYDAY and BYMONTHDAY, the time of day is reset to midnight. A
                            // listed day equal to the start's own day therefore falls before the
                            // start and is dropped, unless the start itself is at midnight.
                            tempCalendar.set(Calendar.HOUR_OF_DAY, 0);
                            tempCalendar.set(Calendar.MINUTE, 0);
                            tempCalendar.set(Calendar.SECOND, 0);
                            tempCalendar.set(Calendar.MILLISECOND, 0);
                            tempCalendar.set(Calendar.YEAR, currentTargetDate.get(Calendar.YEAR) + mInterval * i);
                            // Set last, DAY_OF_YEAR makes the calendar resolve the date from the
                            // year and the day of year instead of the cloned month and day. Under
                            // leniency, 366 in a non-leap year rolls to January 1st of the
                            // following year.
                            tempCalendar.set(Calendar.DAY_OF_YEAR, dayItem);
                            tempCalendarMS = tempCalendar.getTimeInMillis();

                            if (tempCalendarMS >= endDateMS) {
                                isEnd = true;
                                break;
                            } else if (tempCalendarMS >= startDateMS) {
                                addCount++;
                                dateMSList.add(tempCalendarMS);
                            }
                        }

                        // Checked after each year, because the inner loop does not test leftCount;
                        // one year's items can therefore push addCount past leftCount before this
                        // stops the outer loop.
                        if (addCount >= leftCount || isEnd) {
                            break;
                        }
                    }
                    break;
            }
        }

        return dateMSList;
    }

    /**
     * Only YEARLY produces dates here: each listed month, on the start's day of month at midnight,
     * in every mInterval-th year.
     */
    private ArrayList<Long> getDateCalendarByMonthList(Calendar currentTargetDate, Calendar endDateCalendar, long leftCount, ArrayList<Long> recurrenceDateArray) {
        ArrayList<Long> dateMSList = null;

        if (recurrenceDateArray == null) {
            long startDateMS = currentTargetDate.getTimeInMillis();
            long endDateMS = endDateCalendar.getTimeInMillis();
            int addCount = 0;

            dateMSList = new ArrayList<Long>();

            switch (mFreqType) {
                case FreqYEARLY:
                    Calendar tempCalendar;
                    long tempCalendarMS;
                    boolean isEnd = false;
                    for (int i = 0; addCount < leftCount; i++) {
                        // Without items addCount would never grow, so the outer loop needs this
                        // exit.
                        if (mByMonthList.isEmpty()) {
                            break;
                        }
                        for (int dayItem : mByMonthList) {
                            tempCalendar = (Calendar) currentTargetDate.clone();
                            tempCalendar.set(Calendar.HOUR_OF_DAY, 0);
                            tempCalendar.set(Calendar.MINUTE, 0);
                            tempCalendar.set(Calendar.SECOND, 0);
                            tempCalendar.set(Calendar.MILLISECOND, 0);
                            tempCalendar.set(Calendar.YEAR, currentTargetDate.get(Calendar.YEAR) + mInterval * i);
                            // BYMONTH values run 1 to 12 while Calendar months start at 0, so 1
                            // becomes January (0).
                            tempCalendar.set(Calendar.MONTH, dayItem - 1);
                            tempCalendarMS = tempCalendar.getTimeInMillis();

                            if (tempCalendarMS >= endDateMS) {
                                isEnd = true;
                                break;
                            } else if (tempCalendarMS >= startDateMS) {
                                addCount++;
                                dateMSList.add(tempCalendarMS);
                            }
                        }

                        if (addCount >= leftCount || isEnd) {
                            break;
                        }
                    }
                    break;
            }
        }

        return dateMSList;
    }

    /**
     * Matching is exact and case-sensitive; an unknown value leaves the earlier frequency in
     * place.
     */
    private void actionFreq(String value) {
        if (value.equals("SECONDLY")) {
            mFreqType = FreqSECONDLY;
        } else if (value.equals("MINUTELY")) {
            mFreqType = FreqMINUTELY;
        } else if (value.equals("HOURLY")) {
            mFreqType = FreqHOURLY;
        } else if (value.equals("DAILY")) {
            mFreqType = FreqDAILY;
        } else if (value.equals("WEEKLY")) {
            mFreqType = FreqWEEKLY;
        } else if (value.equals("MONTHLY")) {
            mFreqType = FreqMONTHLY;
        } else if (value.equals("YEARLY")) {
            mFreqType = FreqYEARLY;
        }
    }

    /**
     * Three forms are accepted: "TZID=zone:" followed by the time, a time ending in Z read as UTC,
     * or a bare time read in the default zone.
     */
    private void actionUntil(String value) {
        final String tzStr = "TZID=";
        TimeZone timezone = null;
        int separateIndex;

        if (value.startsWith(tzStr)) {
            // Without a colon the zone stays null and the existing mUntilDate is left unchanged.
            // An unknown zone ID makes TimeZone.getTimeZone return GMT.
            separateIndex = value.indexOf(":");

            if (separateIndex >= 0) {
                timezone = TimeZone.getTimeZone(value.substring(tzStr.length(), separateIndex));
                value = value.substring(separateIndex + 1);
            }
        } else if (value.endsWith("Z")) {
            timezone = TimeZone.getTimeZone("UTC");
        } else {
            timezone = TimeZone.getDefault();
        }

        if (timezone != null) {
            // getInstance starts at the current time; the set calls below overwrite the date and
            // clock fields, and the milliseconds are cleared afterwards.
            mUntilDate = Calendar.getInstance(timezone);

            // For "yyyyMMddTHHmmss" the T sits at index 8, so hour, minute and second come from
            // characters 9–10, 11–12 and 13–14. A trailing Z lies beyond them and is ignored.
            int timeStartSeparateIndex = value.indexOf("T");

            // value is formatted as yyyyMMdd or yyyyMMddTHHmmss
            if (timeStartSeparateIndex >= 0) {
                mUntilDate.set(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(4, 6)) - 1, Integer.parseInt(value.substring(6, 8)), Integer.parseInt(value.substring(
                        timeStartSeparateIndex + 1, timeStartSeparateIndex + 1 + 2)), Integer.parseInt(value.substring(timeStartSeparateIndex + 1 + 2, timeStartSeparateIndex + 1 + 4)), Integer.parseInt(value
                        .substring(timeStartSeparateIndex + 1 + 4, timeStartSeparateIndex + 1 + 6)));
            } else {
                // A date-only value means midnight of that day in the chosen zone.
                mUntilDate.set(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(4, 6)) - 1, Integer.parseInt(value.substring(6, 8)), 0, 0, 0);
            }

            // set leaves milliseconds alone, so without this the bound would carry the current
            // clock's milliseconds.
            mUntilDate.set(Calendar.MILLISECOND, 0);
        }
    }

    /**
     * A value that is not an integer falls back to no limit. Zero or a negative value is stored as
     * given and then suppresses delivery in makeAdditionalRecurrenceDates.
     */
    private void actionCount(String value) {
        try {
            mCount = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "Count: " + value + " causes NumberFormatException");
            mCount = Integer.MAX_VALUE;
        }
    }

    /**
     * Zero, negative or unparseable values fall back to 1, so the generators always step forward.
     */
    private void actionInterval(String value) {
        try {
            int interval = Integer.parseInt(value);
            if (interval > 0) {
                mInterval = interval;
            } else {
                LogUtil.e(TAG, "Interval: " + value + " is not positive");
                mInterval = 1;
            }
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "Interval: " + value + " causes NumberFormatException");
            mInterval = 1;
        }
    }

    /**
     * Every BY action follows this pattern. A repeated part replaces the earlier list instead of
     * extending it, and a value that fails to parse is logged and skipped, so a list can end up
     * non-null yet empty.
     */
    private void actionBySecond(String value) {
        ArrayList<Short> bySecondList = mBySecondList;
        if (bySecondList == null) {
            bySecondList = new ArrayList<Short>();
            mBySecondList = bySecondList;
        } else {
            bySecondList.clear();
        }

        String[] bySeconds = value.split(",");
        for (String bySecond : bySeconds) {
            try {
                bySecondList.add(Short.parseShort(bySecond));
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, "BySecond: " + bySecond + " causes NumberFormatException");
            }
        }
    }

    private void actionByMinute(String value) {
        ArrayList<Short> byMinuteList = mByMinuteList;
        if (byMinuteList == null) {
            byMinuteList = new ArrayList<Short>();
            mByMinuteList = byMinuteList;
        } else {
            byMinuteList.clear();
        }

        String[] byMinutes = value.split(",");
        for (String byMinute : byMinutes) {
            try {
                byMinuteList.add(Short.parseShort(byMinute));
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, "ByMinute: " + byMinute + " causes NumberFormatException");
            }
        }
    }

    private void actionByHour(String value) {
        ArrayList<Short> byHourList = mByHourList;
        if (byHourList == null) {
            byHourList = new ArrayList<Short>();
            mByHourList = byHourList;
        } else {
            byHourList.clear();
        }

        String[] byHours = value.split(",");
        for (String byHour : byHours) {
            try {
                byHourList.add(Short.parseShort(byHour));
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, "ByHour: " + byHour + " causes NumberFormatException");
            }
        }
    }

    /**
     * Items are stored unparsed and untrimmed. With "MO, TU", the item " TU" does not equal its
     * last two characters, so it is treated as prefixed; its prefix " " then fails to parse and
     * the item is skipped.
     */
    private void actionByDay(String value) {
        ArrayList<String> byDayList = mByDayList;
        if (byDayList == null) {
            byDayList = new ArrayList<String>();
            mByDayList = byDayList;
        } else {
            byDayList.clear();
        }

        String[] byDays = value.split(",");
        for (String byDay : byDays) {
            byDayList.add(byDay);
        }
    }

    /**
     * Values become days of the month in the BYMONTHDAY generator; Short.parseShort rejects
     * anything outside -32768 to 32767.
     */
    private void actionByMonthday(String value) {
        ArrayList<Short> byMonthDayList = mByMonthDayList;
        if (byMonthDayList == null) {
            byMonthDayList = new ArrayList<Short>();
            mByMonthDayList = byMonthDayList;
        } else {
            byMonthDayList.clear();
        }

        String[] byMonthDays = value.split(",");
        for (String byMonthDay : byMonthDays) {
            try {
                byMonthDayList.add(Short.parseShort(byMonthDay));
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, "ByMonthday: " + byMonthDay + " causes NumberFormatException");
            }
        }
    }

    /**
     * Values become DAY_OF_YEAR settings in the BYYEARDAY generator.
     */
    private void actionByYearday(String value) {
        ArrayList<Short> byYearDayList = mByYearDayList;
        if (byYearDayList == null) {
            byYearDayList = new ArrayList<Short>();
            mByYearDayList = byYearDayList;
        } else {
            byYearDayList.clear();
        }

        String[] byYearDays = value.split(",");
        for (String byYearDay : byYearDays) {
            try {
                byYearDayList.add(Short.parseShort(byYearDay));
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, "ByYearday: " + byYearDay + " causes NumberFormatException");
            }
        }
    }

    private void actionByWeekNo(String value) {
        ArrayList<Short> byWeekNoList = mByWeekNoList;
        if (byWeekNoList == null) {
            byWeekNoList = new ArrayList<Short>();
            mByWeekNoList = byWeekNoList;
        } else {
            byWeekNoList.clear();
        }

        String[] byWeekNos = value.split(",");
        for (String byWeekNo : byWeekNos) {
            try {
                byWeekNoList.add(Short.parseShort(byWeekNo));
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, "ByWeekNo: " + byWeekNo + " causes NumberFormatException");
            }
        }
    }

    /**
     * Month numbers here run 1 to 12 and are converted to Calendar's zero-based months during
     * generation.
     */
    private void actionByMonth(String value) {
        ArrayList<Short> byMonthList = mByMonthList;
        if (byMonthList == null) {
            byMonthList = new ArrayList<Short>();
            mByMonthList = byMonthList;
        } else {
            byMonthList.clear();
        }

        String[] byMonths = value.split(",");
        for (String byMonth : byMonths) {
            try {
                byMonthList.add(Short.parseShort(byMonth));
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, "ByMonth: " + byMonth + " causes NumberFormatException");
            }
        }
    }

    private void actionBySetpos(String value) {
        ArrayList<Short> bySetPosList = mBySetPosList;
        if (bySetPosList == null) {
            bySetPosList = new ArrayList<Short>();
            mBySetPosList = bySetPosList;
        } else {
            bySetPosList.clear();
        }

        String[] bySetPoses = value.split(",");
        for (String bySetPos : bySetPoses) {
            try {
                bySetPosList.add(Short.parseShort(bySetPos));
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, "BySetPos: " + bySetPos + " causes NumberFormatException");
            }
        }
    }

    /**
     * An unknown code makes get return null. Unboxing that into the int field throws
     * NullPointerException, which parseRecurrenceRules catches around invoke and logs, leaving
     * mByWkSt unchanged.
     */
    private void actionWKST(String value) {
        mByWkSt = sWeekdayMap.get(value);
    }
}
