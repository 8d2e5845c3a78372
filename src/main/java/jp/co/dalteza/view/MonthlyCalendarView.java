package jp.co.dalteza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Month grid: up to six week rows of day cells, Sunday first. Rows the month does not reach are
 * hidden. Shows the current month until setMonth is called.
 */
public class MonthlyCalendarView extends LinearLayout {
    private static final int MaxWeeks = 6;

    private ArrayList<WeeklyCalendarView> mWeeklyViews = new ArrayList<WeeklyCalendarView>(MaxWeeks);
    private int mYear;
    private int mMonth;
    /**
     * Cells before the 1st of the month in the first row.
     */
    private int mFirstDayOffset;

    public MonthlyCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);

        for (int week = 0; week < MaxWeeks; week++) {
            WeeklyCalendarView weeklyView = new WeeklyCalendarView(getContext());

            mWeeklyViews.add(weeklyView);
            addView(weeklyView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        setMonth(Calendar.getInstance());
    }

    /**
     * Shows the month holding the given date. Item views in the cells are kept.
     */
    public void setMonth(Calendar month) {
        Calendar date = Calendar.getInstance();

        date.clear();
        date.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        mYear = date.get(Calendar.YEAR);
        mMonth = date.get(Calendar.MONTH);
        mFirstDayOffset = date.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;

        int daysInMonth = date.getActualMaximum(Calendar.DAY_OF_MONTH);
        int cell = 0;

        for (WeeklyCalendarView weeklyView : mWeeklyViews) {
            // A row is shown when at least one of its cells is a day of the month.
            weeklyView.setVisibility((cell < mFirstDayOffset + daysInMonth) ? VISIBLE : GONE);

            for (DailyCalendarView dailyView : weeklyView.getAllDailyCalendarViews()) {
                int day = cell - mFirstDayOffset + 1;

                dailyView.setDay(((day >= 1) && (day <= daysInMonth)) ? day : 0);
                cell++;
            }
        }
    }

    /**
     * The cell of the given day, or null when the day is not in the shown month.
     */
    public DailyCalendarView getDailyCalendarView(Calendar date) {
        if ((date.get(Calendar.YEAR) != mYear) || (date.get(Calendar.MONTH) != mMonth)) {
            return null;
        }

        int cell = mFirstDayOffset + date.get(Calendar.DATE) - 1;

        return mWeeklyViews.get(cell / WeeklyCalendarView.DaysPerWeek).getAllDailyCalendarViews()
                .get(cell % WeeklyCalendarView.DaysPerWeek);
    }

    public List<WeeklyCalendarView> getAllWeeklyCalendarViews() {
        return Collections.unmodifiableList(mWeeklyViews);
    }
}
