/*
 * Location settings group whose rows are switch-like buttons bound by reflection to public int
 * fields of the setting entry, with 1 for on and 0 for off. CHILD_TEXT_RESOURCES and
 * CHILD_ENTRY_FIELDS are parallel arrays indexed by child position, so a new row needs an entry in
 * both. At present there is a single row.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.lang.reflect.Field;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.util.LogUtil;

public class LocationServiceGroupAdapter extends SettingElvAdapter.GroupAdapter implements
		CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "LocationServiceGroupAdapter";
	/**
	 * Row labels. Their length sets the child count, and each label's resource id doubles as that
	 * row's id.
	 */
	private static final int[] CHILD_TEXT_RESOURCES = {
		R.string.EnableGPS
	};
	/**
	 * Names of public int fields of the entry, matched by index to the labels above. getField only
	 * finds public fields.
	 */
	private static final String[] CHILD_ENTRY_FIELDS = {
		"enableGps"
	};
	private static final String NAME = "LocationServiceGroupAdapter";
	private static final String CHILD_VIEW_POSITION_TAG = "position";

	public LocationServiceGroupAdapter(Context context, SettingElvAdapter baseAdapter, SettingEntry entry) {
		super(context, baseAdapter, entry);
	}

	@Override
	public Object getChild(int childPosition) {
		// No child data object; each row is described entirely by the two arrays.
		return null;
	}

	@Override
	public long getChildId(int childPosition) {
		return CHILD_TEXT_RESOURCES[childPosition];
	}

	@Override
	public View getChildView(int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View ret = null;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.compoundbutton_child_item, parent, false);
		ret = layout;
		CompoundButton tempCompButton = (CompoundButton) layout.findViewById(R.id.CompoundButtonItem);
		tempCompButton.setText(CHILD_TEXT_RESOURCES[childPosition]);

		try {
			// Any value other than 1 shows as unchecked. A missing or unreadable field is only
			// logged and leaves the button in its layout default.
			Field target = mEntry.getClass().getField(CHILD_ENTRY_FIELDS[childPosition]);
			int enableValue = target.getInt(mEntry);
			tempCompButton.setChecked((enableValue == 1) ? true : false);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getLocalizedMessage());
		}

		// The position tag must be set before any toggle so that onCheckedChanged can find the
		// field. setChecked above runs before the listener exists, so building a row writes
		// nothing back.
		tempCompButton.setTag(CHILD_VIEW_POSITION_TAG.hashCode(), childPosition);
		tempCompButton.setOnCheckedChangeListener(this);

		return ret;
	}

	@Override
	public int getChildrenCount() {
		return CHILD_TEXT_RESOURCES.length;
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
		tempTextView.setText(R.string.LocationService);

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

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Example: position 0 maps to the field enableGps, which is set to 1 when the button is
		// checked and 0 when it is not. A failed write is only logged.
		int childPosition = (Integer) buttonView.getTag(CHILD_VIEW_POSITION_TAG.hashCode());

		try {
			Field target = mEntry.getClass().getField(CHILD_ENTRY_FIELDS[childPosition]);
			target.setInt(mEntry, isChecked ? 1 : 0);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getLocalizedMessage());
		}
	}

}
