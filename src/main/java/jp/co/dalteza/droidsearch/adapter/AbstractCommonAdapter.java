package jp.co.dalteza.droidsearch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;

/**
 * Serves the same items as a list (one row per item) and as an expandable list (one group per
 * item, each with a single child). Rows are built by the callback.
 */
public abstract class AbstractCommonAdapter extends BaseAdapter implements ExpandableListAdapter {
	protected Context mContext;
	protected CommonAdapterCallback mCallback;

	public AbstractCommonAdapter(Context context, CommonAdapterCallback callback){
		mContext = context;
		mCallback = callback;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mCallback.getView(position, convertView, parent);
	}

	@Override
	public int getGroupCount() {
		return getCount();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getItem(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return getItemId(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return mCallback.getGroupView(groupPosition, isExpanded, convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return mCallback.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		// same layout as ExpandableListView's packed positions: group in the upper 32 bits
		return 0x8000000000000000L | ((groupId & 0x7FFFFFFFL) << 32) | (childId & 0xFFFFFFFFL);
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return (groupId & 0x7FFFFFFFL) << 32;
	}

	/**
	 * Only onDatabaseChange and getView are required. Group and child rows fall back to the
	 * plain row of the group's item.
	 */
	public static abstract class CommonAdapterCallback {
		public abstract void onDatabaseChange(Object selfObject, boolean selfChange);

		public abstract View getView(int index, View convertView, ViewGroup parent);

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			return getView(groupPosition, convertView, parent);
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			return getView(groupPosition, convertView, parent);
		}
	}
}
