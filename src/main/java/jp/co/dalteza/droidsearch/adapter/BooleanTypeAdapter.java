/*
 * Feeds a fixed two-item list, true then false, to a spinner or list, using one layout for the
 * closed view and a second, by default the same, for dropdown rows. Both paths go through
 * getViewInner, which inflates when no view is recycled, writes the value's text into the given
 * TextView and tags the row with that text. The static getBooleanTypePosition helpers map a
 * boolean or its string form to a row index, for example to preselect a spinner entry.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class BooleanTypeAdapter implements ListAdapter, SpinnerAdapter{
	/**
	 * Index 0 holds true and index 1 false, in step with BOOLEAN_TYPES, so a position means the
	 * same value in both arrays.
	 */
	private static final String[] BOOLEAN_TYPES_STR = new String[]{Boolean.TRUE.toString(), Boolean.FALSE.toString()};
	private static final Boolean[] BOOLEAN_TYPES = new Boolean[]{Boolean.TRUE, Boolean.FALSE};
	
	private Context mContext;
	private int mLayoutRes;
	private int mTextViewRes;
	private int mLayoutResForDropdown;
	private int mTextViewResForDropdown;
	
	/**
	 * Returns 0 for true and 1 for false; 0 is also the fallback when no entry matches.
	 */
	public static int getBooleanTypePosition(boolean booleanType){
		int ret=0;
		int size=BOOLEAN_TYPES.length;
		
		for(int i=0;i<size;i++){
			if(BOOLEAN_TYPES[i] == booleanType){
				ret=i;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Matching is case-sensitive with equals, so "false" gives 1 while "False", "FALSE" or null
	 * fall through to 0, the position of true.
	 */
	public static int getBooleanTypePosition(String booleanType){
		int ret=0;
		int size=BOOLEAN_TYPES_STR.length;
		
		for(int i=0;i<size;i++){
			if(BOOLEAN_TYPES_STR[i].equals(booleanType)){
				ret=i;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Uses the main layout and text view for the dropdown rows as well.
	 */
	public BooleanTypeAdapter(Context context, int layoutRes, int textViewRes){
		this(context, layoutRes, textViewRes, layoutRes, textViewRes);
	}

	public BooleanTypeAdapter(Context context, int layoutRes, int textViewRes, int layoutResForDropdown, int textViewResForDropdown){
		mContext=context;
		mLayoutRes=layoutRes;
		mTextViewRes=textViewRes;
		mLayoutResForDropdown=layoutResForDropdown;
		mTextViewResForDropdown=textViewResForDropdown;
	}
	
	@Override
	public int getCount() {
		return BOOLEAN_TYPES.length;
	}

	@Override
	public Object getItem(int position) {
		return BOOLEAN_TYPES[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return mLayoutRes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getViewInner(position, convertView, mLayoutRes, mTextViewRes);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * The items never change, so no observer is kept or notified.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getViewInner(position, convertView, mLayoutResForDropdown, mTextViewResForDropdown);
	}

	private View getViewInner(int position, View convertView, int layoutRes, int textViewRes) {
		View ret=convertView;
		
		if(ret == null){
			// Inflated without a parent, so no container supplies layout parameters for the row's
			// root.
			ret = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutRes, null);
		}
		
		if(ret != null){
			TextView textView = (TextView) ret.findViewById(textViewRes);
			textView.setText(BOOLEAN_TYPES_STR[position]);
		}

		// The tag carries the shown text, "true" or "false", for callers that read the row's value
		// from the view.
		ret.setTag(BOOLEAN_TYPES_STR[position]);
		return ret;
	}

}
