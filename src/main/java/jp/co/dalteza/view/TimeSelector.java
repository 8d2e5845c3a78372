/*
 * Lets the user pick a time of day with three drop-down spinners, hour 0 to 23, minute 0 to 59 and
 * second 0 to 59, each followed by a unit label in one horizontal row. Every constructor runs
 * layout, which creates the spinners, adapters and labels and picks Japanese or English text from
 * the default locale, and only then attaches the adapters. Each adapter shows item i as the number
 * i, so the selected position is itself the value that getHour, getMinute and getSecond read and
 * their setters write.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.Locale;

import jp.co.dalteza.util.MediaUtil;

public class TimeSelector extends LinearLayout{
	private static final String HOUR_PROMPT_JA = "時";
	private static final String MINUTE_PROMPT_JA = "分";
	private static final String SECOND_PROMPT_JA = "秒";
	private static final String HOUR_PROMPT_EN = "Hour";
	private static final String MINUTE_PROMPT_EN = "Minute";
	private static final String SECOND_PROMPT_EN = "Second";
	private static final String NTH_HOUR_STR_JA = "時";
	private static final String NTH_MINUTE_STR_JA  = "分";
	private static final String NTH_SECOND_STR_JA  = "秒";
	private static final String NTH_HOUR_STR_EN  = " : ";
	private static final String NTH_MINUTE_STR_EN  = " : ";
	private static final String NTH_SECOND_STR_EN  = " ";
	private static final int FONT_SIZE = 16;
	/**
	 * Drop-down row width in density-independent units; getDropDownView multiplies it by the
	 * screen density, e.g. 80 at density 2.0 gives 160 px.
	 */
	private static final int DIALOG_WIDTH = 80;
	
	/**
	 * Used to build every child view and to read the density; it is assigned before layout runs
	 * because layout needs it.
	 */
	private Context mOwnerContext;
	private Spinner mHourSpinner;
	private Spinner mMinuteSpinner;
	private Spinner mSecondSpinner;
	private TextView mNthHourTextView;
	private TextView mNthMinuteTextView;
	private TextView mNthSecondTextView;
	
	private HourSpinnerAdapter mHourSpinnerAdapter;
	private MinuteSpinnerAdapter mMinuteSpinnerAdapter;
	private SecondSpinnerAdapter mSecondSpinnerAdapter;
	
	public TimeSelector(Context context) {
		super(context);
		mOwnerContext = context;
		// layout must run before setAdapter because it creates both the spinners and the adapters;
		// all four constructors repeat these same steps.
		layout();
		mHourSpinner.setAdapter(mHourSpinnerAdapter);
		mMinuteSpinner.setAdapter(mMinuteSpinnerAdapter);
		mSecondSpinner.setAdapter(mSecondSpinnerAdapter);
	}
	
	public TimeSelector(Context context, AttributeSet attrs){
		super(context, attrs);
		mOwnerContext = context;
		layout();
		mHourSpinner.setAdapter(mHourSpinnerAdapter);
		mMinuteSpinner.setAdapter(mMinuteSpinnerAdapter);
		mSecondSpinner.setAdapter(mSecondSpinnerAdapter);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TimeSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mOwnerContext = context;
		layout();
		mHourSpinner.setAdapter(mHourSpinnerAdapter);
		mMinuteSpinner.setAdapter(mMinuteSpinnerAdapter);
		mSecondSpinner.setAdapter(mSecondSpinnerAdapter);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TimeSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mOwnerContext = context;
		layout();
		mHourSpinner.setAdapter(mHourSpinnerAdapter);
		mMinuteSpinner.setAdapter(mMinuteSpinnerAdapter);
		mSecondSpinner.setAdapter(mSecondSpinnerAdapter);
	}

	private void layout(){
		Locale userLocale = Locale.getDefault();
		
		mHourSpinner = new Spinner(mOwnerContext);
		mMinuteSpinner = new Spinner(mOwnerContext);
		mSecondSpinner = new Spinner(mOwnerContext);

		mHourSpinnerAdapter = new HourSpinnerAdapter();
		mMinuteSpinnerAdapter = new MinuteSpinnerAdapter();
		mSecondSpinnerAdapter = new SecondSpinnerAdapter();
		
		mNthHourTextView = new TextView(mOwnerContext);
		mNthMinuteTextView = new TextView(mOwnerContext);
		mNthSecondTextView = new TextView(mOwnerContext);
		
		mNthHourTextView.setTextSize(FONT_SIZE);
		mNthMinuteTextView.setTextSize(FONT_SIZE);
		mNthSecondTextView.setTextSize(FONT_SIZE);
		
		String[] prompts;
		// Only an exact match with ja_JP or plain ja takes the Japanese strings; a Japanese locale
		// with another country, a variant or a script falls to English.
		if(userLocale.equals(Locale.JAPAN) || userLocale.equals(Locale.JAPANESE)){
			mNthHourTextView.setText(NTH_HOUR_STR_JA);
			mNthMinuteTextView.setText(NTH_MINUTE_STR_JA);
			mNthSecondTextView.setText(NTH_SECOND_STR_JA);
			prompts = new String[]{HOUR_PROMPT_JA, MINUTE_PROMPT_JA, SECOND_PROMPT_JA};
		}else{
			mNthHourTextView.setText(NTH_HOUR_STR_EN);
			mNthMinuteTextView.setText(NTH_MINUTE_STR_EN);
			mNthSecondTextView.setText(NTH_SECOND_STR_EN);			
			prompts = new String[]{HOUR_PROMPT_EN, MINUTE_PROMPT_EN, SECOND_PROMPT_EN};
		}
		
		// Parallel arrays keep each spinner, its prompt and its label at the same index, so the
		// loop adds hour, label, minute, label, second, label in that order.
		Spinner[] spinnerOrders = new Spinner[]{mHourSpinner, mMinuteSpinner, mSecondSpinner};
		TextView[] viewOrders = new TextView[]{mNthHourTextView, mNthMinuteTextView, mNthSecondTextView};
		
		setOrientation(LinearLayout.HORIZONTAL);
		
		for(int iCount = 0; iCount < spinnerOrders.length; iCount++){
			// The prompt is the title the spinner shows when it lists its choices as a dialog.
			spinnerOrders[iCount].setPrompt(prompts[iCount]);
			
			addView(spinnerOrders[iCount], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			addView(viewOrders[iCount], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}		
	}
	
	/**
	 * Any value other than View.VISIBLE, View.GONE included, makes that spinner and its label
	 * INVISIBLE, so hidden fields still keep their space in the row.
	 */
	public void setVisible(int hourVisible, int minuteVisible, int secondVisible){
		if(hourVisible == View.VISIBLE){
			mHourSpinner.setVisibility(View.VISIBLE);
			mNthHourTextView.setVisibility(View.VISIBLE);
		}else{
			mHourSpinner.setVisibility(View.INVISIBLE);
			mNthHourTextView.setVisibility(View.INVISIBLE);
		}
		
		if(minuteVisible == View.VISIBLE){
			mMinuteSpinner.setVisibility(View.VISIBLE);
			mNthMinuteTextView.setVisibility(View.VISIBLE);
		}else{
			mMinuteSpinner.setVisibility(View.INVISIBLE);
			mNthMinuteTextView.setVisibility(View.INVISIBLE);
		}
		
		if(secondVisible == View.VISIBLE){
			mSecondSpinner.setVisibility(View.VISIBLE);
			mNthSecondTextView.setVisibility(View.VISIBLE);
		}else{
			mSecondSpinner.setVisibility(View.INVISIBLE);
			mNthSecondTextView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Position equals value because item i shows i, so no conversion is needed in either
	 * direction.
	 */
	public int getHour(){return mHourSpinner.getSelectedItemPosition();};
	public int getMinute(){return mMinuteSpinner.getSelectedItemPosition();};
	public int getSecond(){return mSecondSpinner.getSelectedItemPosition();};
	/**
	 * Values go straight in as positions, so the valid ranges are 0 to 23 for hours and 0 to 59
	 * for minutes and seconds.
	 */
	public void setHour(int hour){mHourSpinner.setSelection(hour);};
	public void setMinute(int minute){mMinuteSpinner.setSelection(minute);};
	public void setSecond(int second){mSecondSpinner.setSelection(second);};

	/**
	 * Fixed list of 24 hours; observer registration is ignored because the data never changes, and
	 * isEmpty is always false.
	 */
	private class HourSpinnerAdapter implements SpinnerAdapter{
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {
			return 24;
		}

		@Override
		public Object getItem(int position) {
			// Item, id and shown text all carry the same number, the position.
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
			// A new TextView is built on each call with its text colour set to black.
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
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// Builds the row through getView and only widens it, so the closed spinner and its
			// list show the same text and size.
			TextView ret = (TextView)getView(position, convertView, parent); 
			ret.setWidth((int)(DIALOG_WIDTH * MediaUtil.getDensity(mOwnerContext)));
			return ret;
		}
	}
	
	/**
	 * Same as the hour adapter except for its 60 entries, 0 to 59.
	 */
	private class MinuteSpinnerAdapter implements SpinnerAdapter{
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {
			return 60;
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
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			TextView ret = (TextView)getView(position, convertView, parent); 
			ret.setWidth((int)(DIALOG_WIDTH * MediaUtil.getDensity(mOwnerContext)));
			return ret;
		}
	}
	
	/**
	 * Same as the minute adapter: 60 entries, 0 to 59, for seconds.
	 */
	private class SecondSpinnerAdapter implements SpinnerAdapter{
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {
			return 60;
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
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			TextView ret = (TextView)getView(position, convertView, parent); 
			ret.setWidth((int)(DIALOG_WIDTH * MediaUtil.getDensity(mOwnerContext)));
			return ret;
		}
	}
}
