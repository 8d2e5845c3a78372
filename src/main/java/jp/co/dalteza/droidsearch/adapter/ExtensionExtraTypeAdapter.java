/*
 * Presents the extension extra types held by UserSettingProvider as one TextView per item, for a
 * list or a spinner. The count and the text both come from UserSettingProvider's static accessors
 * on each call. Normal and dropdown views differ only in the layout and TextView ids given to the
 * constructor, and both are built by getViewInner.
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

import jp.co.dalteza.droidsearch.provider.UserSettingProvider;

public class ExtensionExtraTypeAdapter implements ListAdapter, SpinnerAdapter {
	private Context mContext;
	private int mLayoutRes;
	private int mLayoutResForDropdown;
	private int mTextViewRes;
	private int mTextViewResForDropdown;

	public ExtensionExtraTypeAdapter(Context context, int layoutRes, int textViewRes) {
		this(context, layoutRes, textViewRes, layoutRes, textViewRes);
	}

	public ExtensionExtraTypeAdapter(Context context, int layoutRes, int textViewRes, int layoutResForDropdown, int textViewResForDropdown) {
		mContext = context;
		mLayoutRes = layoutRes;
		mTextViewRes = textViewRes;
		mLayoutResForDropdown = layoutResForDropdown;
		mTextViewResForDropdown = textViewResForDropdown;
	}

	@Override
	public int getCount() {
		// The count is read on each call rather than cached, so it reflects the provider's current
		// size.
		return UserSettingProvider.getExtensionExtraTypeSize();
	}

	@Override
	public Object getItem(int position) {
		return UserSettingProvider.getExtensionExtraTypeStr(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id. Since hasStableIds is false, ids are not expected to
		// follow items.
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
	 * Observers are not stored, so this adapter never sends change notifications itself.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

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

	/**
	 * convertView is reused when given; otherwise the layout is inflated with no parent. The text
	 * comes from the provider for this position.
	 */
	private View getViewInner(int position, View convertView, int layoutRes, int textViewRes) {
		View ret = convertView;

		if (ret == null) {
			ret = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutRes, null);
		}

		if (ret != null) {
			TextView textView = (TextView) ret.findViewById(textViewRes);

			textView.setText(UserSettingProvider.getExtensionExtraTypeStr(position));
		}
		// Each returned view is tagged with its current position.
		ret.setTag(position);

		return ret;
	}
}
