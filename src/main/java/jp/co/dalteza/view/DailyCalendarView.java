package jp.co.dalteza.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One day cell of MonthlyCalendarView: the day of the month above a row of item views. A cell
 * outside the shown month has no date and shows no number.
 */
public class DailyCalendarView extends LinearLayout {
    private static final int ItemSizeDip = 12;

    private TextView mDayTextView;
    private LinearLayout mItemLayout;

    public DailyCalendarView(Context context) {
        super(context);

        float density = getResources().getDisplayMetrics().density;

        setOrientation(VERTICAL);
        setMinimumHeight((int) (48 * density));
        setPadding(2, 2, 2, 2);

        mDayTextView = new TextView(context);
        mDayTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(mDayTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mItemLayout = new LinearLayout(context);
        mItemLayout.setOrientation(HORIZONTAL);
        mItemLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(mItemLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Day of the month shown in this cell, or 0 for a cell outside the shown month.
     */
    void setDay(int day) {
        mDayTextView.setText((day > 0) ? String.valueOf(day) : "");
    }

    public int getDateItemCount() {
        return mItemLayout.getChildCount();
    }

    /**
     * Adds an item, shown as a small square, e.g. a mark for a day with schedules.
     */
    public void addDateItemView(View itemView) {
        int itemSize = (int) (ItemSizeDip * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(itemSize, itemSize);

        params.setMargins(1, 1, 1, 1);
        mItemLayout.addView(itemView, params);
    }

    public void removeAllDateItemViews() {
        mItemLayout.removeAllViews();
    }
}
