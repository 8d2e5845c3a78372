/*
 * Settings group that lists the in-house apps known to the user setting provider, with one
 * switch-like button per app bound to that app's enable flag in the setting entry. Rows are
 * fetched from the provider by position. Toggling a button writes the new state under the app's
 * package name, which the listener finds in a tag set when the row was built.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.droidsearch.provider.UserSettingProvider;
import jp.co.dalteza.util.LogUtil;

public class InHouseAppGroupAdapter extends SettingElvAdapter.GroupAdapter implements CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "InHouseAppGroupAdapter";
	private static final String NAME = "InHouseAppGroupAdapter";
	private static final String CHILD_INHOUSE_APP = "InHouseApp";
	private static final String CHILD_VIEW_POSITION_TAG = "position";

	public InHouseAppGroupAdapter(Context context, SettingElvAdapter baseAdapter, SettingEntry entry) {
		super(context, baseAdapter, entry);
	}

	@Override
	public Object getChild(int childPosition) {
		// May return null; getChildView then returns no view for that position.
		return UserSettingProvider.getInHouseApp(mContext, childPosition);
	}

	@Override
	public long getChildId(int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View ret = null;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		UserSettingProvider.InHouseApp childData = (UserSettingProvider.InHouseApp) getChild(childPosition);

		if (childData != null) {
			// Each row is inflated from that app's own layout resource, so convertView is never
			// reused.
			ViewGroup layout = (ViewGroup) inflater.inflate(childData.resId, null);
			ret = layout;
			CompoundButton tempCompButton = (CompoundButton) layout.findViewById(R.id.CompoundButtonItem);

			// Apps that are not installed appear disabled and cannot be toggled, but they still
			// show their stored state.
			if(!childData.installed){
				tempCompButton.setEnabled(false);
				ret.setEnabled(false);
			}
			// The checked state is set before the listener is attached, so building a row never
			// writes the setting back.
			tempCompButton.setChecked(mEntry.getInHouseAppEnable(childData.packageName, false));
			tempCompButton.setOnCheckedChangeListener(this);
			tempCompButton.setTag(CHILD_VIEW_POSITION_TAG.hashCode(), childPosition);
			tempCompButton.setTag(CHILD_INHOUSE_APP.hashCode(), childData);

			// A null or empty app name falls back to the app's default name resource.
			if (childData.name == null || childData.name.length() == 0) {
				tempCompButton.setText(childData.defNameResId);
			} else {
				tempCompButton.setText(childData.name);
			}

			ret.setTag(CHILD_VIEW_POSITION_TAG.hashCode(), childPosition);
		}

		return ret;
	}

	@Override
	public int getChildrenCount() {
		return UserSettingProvider.getInHouseAppCount(mContext);
	}

	@Override
	public View getGroupView(boolean isExpanded, View convertView, ViewGroup parent) {
		LayoutInflater inflater = null;
		ViewGroup layout = null;

		if (convertView == null) {
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (ViewGroup) inflater.inflate(R.layout.textview_item, parent, false);
		} else {
			layout = (ViewGroup) convertView;
		}

		View ret = layout;
		TextView tempTextView = (TextView) layout.findViewById(R.id.TextViewItem);
		tempTextView.setText(R.string.InHouseApp);

		return ret;
	}

	@Override
	public boolean isChildSelectable(int childPosition) {
		return true;
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * The app is read from the button's tag, which getChildView sets on each button. A failing
	 * write is only logged, and the button keeps its new state.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		UserSettingProvider.InHouseApp inHouseApp = (UserSettingProvider.InHouseApp) buttonView.getTag(CHILD_INHOUSE_APP.hashCode());

		try {
			mEntry.setInHouseAppEnable(inHouseApp.packageName, isChecked);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getLocalizedMessage());
		}
	}

}
