/*
 * A horizontal year, month and day picker built from three Spinners, each fed by its own
 * SpinnerAdapter. Child order and separator text follow the default locale. Changing the year or
 * month rebuilds the day list from the month length and leap-year result, and tries to keep the
 * chosen day. All getters and setters use raw spinner positions: the year position is the year
 * number itself, while month and day positions start at 0.
 */
package jp.co.dalteza.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import jp.co.dalteza.util.CalendarUtil;
import jp.co.dalteza.util.MediaUtil;

public class DateSelector extends LinearLayout {
    /**
     * Passed to TextView.setTextSize(float), which reads the value as scaled pixels.
     */
    private static final int FONT_SIZE = 16;
    /**
     * Width of each drop-down row in density-independent units, converted to pixels in
     * getDropDownView.
     */
    private static final int DIALOG_WIDTH = 80;
    private static final String YEAR_PROMPT_JA = "年";
    private static final String YEAR_PROMPT_EN = "year";
    private static final String MONTH_PROMPT_JA = "月";
    private static final String MONTH_PROMPT_EN = "month";
    private static final String DAY_PROMPT_JA = "日";
    private static final String DAY_PROMPT_EN = "day";
    /**
     * The NTH_ strings are placed after each spinner as a suffix or separator, while the _PROMPT
     * strings become the spinner prompts.
     */
    private static final String NTH_YEAR_STR_JA = "年";
    private static final String NTH_YEAR_STR_EN = " / ";
    private static final String NTH_MONTH_STR_JA = "月";
    private static final String NTH_MONTH_STR_EN = " / ";
    private static final String NTH_DAY_STR_JA = "日";
    private static final String NTH_DAY_STR_EN = "";

    private Spinner mYearSpinner = null;
    private Spinner mMonthSpinner = null;
    private Spinner mDaySpinner = null;
    private TextView mNthYearTextView = null;
    private TextView mNthMonthTextView = null;
    private TextView mNthDayTextView = null;

    private YearSpinnerAdapter mYearSpinnerAdapter = null;
    private MonthSpinnerAdapter mMonthSpinnerAdapter = null;
    private DaySpinnerAdapter mDaySpinnerAdapter = null;

    /**
     * Every child view and adapter row is created with this context, so it must be assigned before
     * layout() runs.
     */
    private Context mOwnerContext = null;

    /**
     * Changing the year or the month reloads the day adapter. This keeps the day count matched to
     * the month and to February in leap years.
     */
    private AdapterView.OnItemSelectedListener mItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        // Only year and month spinners get this listener, so the setSelection call inside
        // setDaySpinner does not call back into it.
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent.equals(mYearSpinner)) {
                setDaySpinner();
            } else if (parent.equals(mMonthSpinner)) {
                setDaySpinner();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    public DateSelector(Context context) {
        super(context);

        mOwnerContext = context;

        // layout() must run first because it creates the spinners and adapters the later calls
        // use. The day list is set last because it reads the year and month selections.
        layout();
        setYearSpinner();
        setMonthSpinner();
        setDaySpinner();
    }

    public DateSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        mOwnerContext = context;

        layout();
        setYearSpinner();
        setMonthSpinner();
        setDaySpinner();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DateSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mOwnerContext = context;

        layout();
        setYearSpinner();
        setMonthSpinner();
        setDaySpinner();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DateSelector(Context context, AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mOwnerContext = context;

        layout();
        setYearSpinner();
        setMonthSpinner();
        setDaySpinner();
    }

    private void setYearSpinner() {
        mYearSpinner.setAdapter(mYearSpinnerAdapter);
    }

    private void setMonthSpinner() {
        mMonthSpinner.setAdapter(mMonthSpinnerAdapter);
    }

    /**
     * Works out the month length from the current year and month positions, reloads the day
     * adapter with that count, then restores the previous day where it still fits.
     */
    private void setDaySpinner() {
        int daySize = 0;
        // Read before setAdapter, which moves the selection back to the first item.
        int dayPosition = mDaySpinner.getSelectedItemPosition();
        int yearPosition = mYearSpinner.getSelectedItemPosition();
        int monthPosition = mMonthSpinner.getSelectedItemPosition();

        // The year position is passed as the year number, since the year adapter shows each
        // position unchanged.
        boolean leapYearFlag = CalendarUtil.isLeapYear(yearPosition);
        // Month positions 0–11 line up with the Calendar month constants, which are also 0-based.
        switch (monthPosition) {
            case Calendar.JANUARY:
            case Calendar.MARCH:
            case Calendar.MAY:
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.OCTOBER:
            case Calendar.DECEMBER: {
                daySize = 31;
                break;
            }
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER: {
                daySize = 30;
                break;
            }
            case Calendar.FEBRUARY: {
                daySize = leapYearFlag ? 29 : 28;
                break;
            }
            // Any position outside 0–11, such as INVALID_POSITION when nothing is selected, gets
            // 30 days.
            default: {
                daySize = 30;
                break;
            }
        }

        mDaySpinnerAdapter.setDaySize(daySize);
        mDaySpinner.setAdapter(mDaySpinnerAdapter);
        // setAdapter selects day 1, so the picked day is selected again, or the month's last day
        // when the month has fewer days.
        mDaySpinner.setSelection(Math.max(0, Math.min(dayPosition, daySize - 1)));
    }

    /**
     * Builds the children and arranges them in locale order, each spinner followed by its
     * separator TextView.
     */
    private void layout() {
        Locale locale = Locale.getDefault();
        Spinner spinnerOrders[] = null;
        TextView viewOrders[] = null;
        String prompts[] = null;

        // create child views
        mYearSpinner = new Spinner(mOwnerContext);
        mYearSpinner.setOnItemSelectedListener(mItemSelectedListener);
        mMonthSpinner = new Spinner(mOwnerContext);
        mMonthSpinner.setOnItemSelectedListener(mItemSelectedListener);
        mDaySpinner = new Spinner(mOwnerContext);
        mYearSpinnerAdapter = new YearSpinnerAdapter();
        mMonthSpinnerAdapter = new MonthSpinnerAdapter();
        mDaySpinnerAdapter = new DaySpinnerAdapter();
        mNthYearTextView = new TextView(mOwnerContext);
        mNthMonthTextView = new TextView(mOwnerContext);
        mNthDayTextView = new TextView(mOwnerContext);
        mNthYearTextView.setTextSize(FONT_SIZE);
        mNthMonthTextView.setTextSize(FONT_SIZE);
        mNthDayTextView.setTextSize(FONT_SIZE);

        // Only an exact match with Locale.JAPAN or Locale.JAPANESE uses the year-month-day order.
        // Any other locale, including other Japanese variants, takes the month/day/year branch.
        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            mNthYearTextView.setText(NTH_YEAR_STR_JA);
            mNthMonthTextView.setText(NTH_MONTH_STR_JA);
            mNthDayTextView.setText(NTH_DAY_STR_JA);

            spinnerOrders = new Spinner[]{mYearSpinner, mMonthSpinner, mDaySpinner};
            viewOrders = new TextView[]{mNthYearTextView, mNthMonthTextView, mNthDayTextView};
            prompts = new String[]{YEAR_PROMPT_JA, MONTH_PROMPT_JA, DAY_PROMPT_JA};
        } else {
            mNthYearTextView.setText(NTH_YEAR_STR_EN);
            mNthMonthTextView.setText(NTH_MONTH_STR_EN);
            mNthDayTextView.setText(NTH_DAY_STR_EN);

            spinnerOrders = new Spinner[]{mMonthSpinner, mDaySpinner, mYearSpinner};
            // TextViews are paired by slot, not by name. The month gets " / ", the day gets the
            // year view's " / ", and the year gets the empty day text, which gives "M / D / Y".
            viewOrders = new TextView[]{mNthMonthTextView, mNthYearTextView, mNthDayTextView};
            prompts = new String[]{MONTH_PROMPT_EN, DAY_PROMPT_EN, YEAR_PROMPT_EN};
        }

        // Relayout child views
        setOrientation(LinearLayout.HORIZONTAL);
        // spinnerOrders, viewOrders and prompts have the same length and order, so one index walks
        // all three.
        for (int iCount = 0; iCount < spinnerOrders.length; iCount++) {
            spinnerOrders[iCount].setPrompt(prompts[iCount]);
            addView(spinnerOrders[iCount], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(viewOrders[iCount], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The position is the year itself, e.g. position 2024 is the year 2024.
     */
    public int getYear() {
        return mYearSpinner.getSelectedItemPosition();
    }

    /**
     * Returns 0 for January through 11 for December, matching Calendar.MONTH.
     */
    public int getMonth() {
        return mMonthSpinner.getSelectedItemPosition();
    }

    /**
     * Returns 0 for the first day of the month, one less than the number shown.
     */
    public int getDay() {
        return mDaySpinner.getSelectedItemPosition();
    }

    /**
     * Changing the year or month selection goes through the item listener, which rebuilds and
     * clamps the day list.
     */
    public void setYear(int year) {
        mYearSpinner.setSelection(year);
    }

    public void setMonth(int month) {
        mMonthSpinner.setSelection(month);
    }

    public void setDay(int day) {
        mDaySpinner.setSelection(day);
    }

    /**
     * Turns each position into a year label, so the year list starts at 0 and its count never
     * changes, and no observers are kept.
     */
    private class YearSpinnerAdapter implements SpinnerAdapter {
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            // With one row per integer position, any year up to Integer.MAX_VALUE - 1 can be
            // selected.
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return new Integer(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built on every call and convertView is ignored.
            TextView ret = new TextView(mOwnerContext);

            ret.setTextSize(FONT_SIZE);
            ret.setText(String.valueOf(position));
            ret.setTextColor(Color.BLACK);

            return ret;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView ret = (TextView) getView(position, convertView, parent);
            // The row width is DIALOG_WIDTH times the factor from MediaUtil.getDensity. For
            // example, a factor of 2.0 gives 160 pixels.
            ret.setWidth((int) (DIALOG_WIDTH * MediaUtil.getDensity(mOwnerContext)));
            return ret;
        }
    }

    /**
     * Has a fixed twelve months, with each row showing its position plus one.
     */
    private class MonthSpinnerAdapter implements SpinnerAdapter {

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            return 12;
        }

        @Override
        public Object getItem(int position) {
            return new Integer(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView ret = new TextView(mOwnerContext);

            ret.setTextSize(FONT_SIZE);
            // The label is one-based while the position stays zero-based, so position 0 shows "1".
            ret.setText(String.valueOf(position + 1));
            ret.setTextColor(Color.BLACK);

            return ret;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView ret = (TextView) getView(position, convertView, parent);
            ret.setWidth((int) (DIALOG_WIDTH * MediaUtil.getDensity(mOwnerContext)));
            return ret;
        }
    }

    /**
     * Unlike the other adapters, its count changes, so it keeps a single observer to tell the
     * Spinner when the day count is replaced.
     */
    private class DaySpinnerAdapter implements SpinnerAdapter {
        private DataSetObserver mDataSetObserver = null;
        private int mDaySize = 0;
        private boolean mOnChanged = false;

        /**
         * Notifies the observer at once if one is registered. Otherwise it sets mOnChanged so the
         * change is reported when an observer registers.
         */
        public void setDaySize(int daySize) {
            mDaySize = daySize;

            if (mDataSetObserver != null) {
                mDataSetObserver.onChanged();
            } else {
                mOnChanged = true;
            }
        }

        /**
         * Only the latest observer is kept. Once mOnChanged is set it stays set, so every later
         * registration also triggers onChanged.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mDataSetObserver = observer;
            if (mOnChanged) {
                mDataSetObserver.onChanged();
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Clears the stored observer whatever argument is passed.
            mDataSetObserver = null;
        }

        @Override
        public int getCount() {
            // Zero until setDaySize is first called, then 28–31.
            return mDaySize;
        }

        @Override
        public Object getItem(int position) {
            return new Integer(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView ret = new TextView(mOwnerContext);

            ret.setTextSize(FONT_SIZE);
            ret.setText(String.valueOf(position + 1));
            ret.setTextColor(Color.BLACK);

            return ret;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView ret = (TextView) getView(position, convertView, parent);
            ret.setWidth((int) (DIALOG_WIDTH * MediaUtil.getDensity(mOwnerContext)));
            return ret;
        }
    }
}
