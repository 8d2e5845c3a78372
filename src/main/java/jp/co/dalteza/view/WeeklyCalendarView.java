package jp.co.dalteza.view;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One week row of MonthlyCalendarView: seven day cells of equal width, Sunday first.
 */
public class WeeklyCalendarView extends LinearLayout {
    static final int DaysPerWeek = 7;

    private ArrayList<DailyCalendarView> mDailyViews = new ArrayList<DailyCalendarView>(DaysPerWeek);

    public WeeklyCalendarView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);

        for (int day = 0; day < DaysPerWeek; day++) {
            DailyCalendarView dailyView = new DailyCalendarView(context);

            mDailyViews.add(dailyView);
            addView(dailyView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public List<DailyCalendarView> getAllDailyCalendarViews() {
        return Collections.unmodifiableList(mDailyViews);
    }
}
