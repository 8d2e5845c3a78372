/*
 * Builds the settings screen's expandable list from a sequence of GroupAdapter objects, each of
 * which supplies one group's header and children. setSettingInfo creates the groups in display
 * order, adding some only when the matching Common feature check passes. It gives each group the
 * same SettingEntry, so edits made through any group land in that shared object. Every
 * BaseExpandableListAdapter call is forwarded by group position to the group at that index in
 * mGroupAdapterList, and release forwards to each group in turn.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dalteza.droidsearch.Common;
import jp.co.dalteza.droidsearch.provider.SettingEntry;

public class SettingElvAdapter extends BaseExpandableListAdapter {
	protected Context mContext = null;
	protected Object mQueryMutex = new Object();

	protected Cursor mAccountsyncEntryCursor = null;
	protected Cursor mExtensionEntryCursor = null;

	protected SettingEntry mEntry = null;
	/**
	 * Display order of the groups; group position n maps to index n.
	 */
	protected final ArrayList<GroupAdapter> mGroupAdapterList = new ArrayList<SettingElvAdapter.GroupAdapter>();
	/**
	 * Groups keyed by getName, used only to find one to replace.
	 */
	protected final HashMap<String, GroupAdapter> mGroupAdapterMap = new HashMap<String, SettingElvAdapter.GroupAdapter>();

	public SettingElvAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Until this runs, no groups are registered and getGroupCount returns 0.
	 */
	public void setSettingInfo(SettingEntry entry) {
		final Context context = mContext;
		mEntry = entry;

		// データ通信、ロケーション設定のグループを生成する
		registerGroupAdapter(new DataCommGroupAdapter(context, this, mEntry));
		// 位置情報サービスのグループ
		if (Common.isEnableGps()) {
			registerGroupAdapter(new LocationServiceGroupAdapter(context, this, mEntry));
		}
		// ディスプレイのグループを生成する
		registerGroupAdapter(new DisplayGroupAdapter(context, this, mEntry));
		// 音声のグループを生成する
		registerGroupAdapter(new AudioVolumeGroupAdapter(context, this, mEntry));
		// アプリのセキュリティグループを生成する
		if (Common.isEnableKeyguard()) {
			registerGroupAdapter(new SecurityGroupAdapter(context, this, mEntry));
		}
		// アカウントと同期のグループを生成する
		if (Common.isEnableAccountsSync()) {
			registerGroupAdapter(new AccountsSyncGroupAdapter(context, this, mEntry));
		}
		// アプリ内アプリ設定
		registerGroupAdapter(new InHouseAppGroupAdapter(context, this, mEntry));

		// 拡張項目グループを生成する
		registerGroupAdapter(new ExtensionGroupAdapter(context, this, mEntry));
	}

	/**
	 * The owner calls this when it is destroyed.
	 */
	public void release() {
		for (GroupAdapter groupAdapter : mGroupAdapterList) {
			groupAdapter.release();
		}
	}

	/**
	 * Keeps the list and the name map in step. A group whose getName matches an existing one
	 * replaces it, and the new one is appended at the end of the list rather than taking the old
	 * slot. Calling setSettingInfo again therefore rebuilds the same order without duplicates.
	 */
	private void registerGroupAdapter(GroupAdapter groupAdapter) {
		String groupName = groupAdapter.getName();

		GroupAdapter tempAdapter = mGroupAdapterMap.get(groupName);

		if (tempAdapter != null) {
			mGroupAdapterList.remove(tempAdapter);
		}

		mGroupAdapterMap.put(groupName, groupAdapter);
		mGroupAdapterList.add(groupAdapter);
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#getChild(int, int)
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Positions are not range-checked here; an out-of-range group position throws from
		// ArrayList.get.
		return mGroupAdapterList.get(groupPosition).getChild(childPosition);
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#getChildId(int, int)
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return mGroupAdapterList.get(groupPosition).getChildId(childPosition);
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return mGroupAdapterList.get(groupPosition).getChildView(childPosition, isLastChild, convertView, parent);
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#getChildrenCount(int)
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroupAdapterList.get(groupPosition).getChildrenCount();
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#getGroup(int)
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return mGroupAdapterList.get(groupPosition);
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#getGroupCount()
	 */
	@Override
	public int getGroupCount() {
		return mGroupAdapterList.size();
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#getGroupId(int)
	 */
	@Override
	public long getGroupId(int groupPosition) {
		// The position doubles as the id, which fits with hasStableIds returning false.
		return groupPosition;
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return mGroupAdapterList.get(groupPosition).getGroupView(isExpanded, convertView, parent);
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#isChildSelectable(int, int)
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return mGroupAdapterList.get(groupPosition).isChildSelectable(childPosition);
	}

	/**
	 * Base for one group of the settings list. Subclasses work with child positions local to their
	 * group, while the outer adapter resolves the group position. Every group shares the context,
	 * parent adapter and SettingEntry given at construction.
	 */
	public abstract static class GroupAdapter {
		protected Context mContext = null;
		protected SettingElvAdapter mElvAdapter = null;
		protected SettingEntry mEntry = null;

		public GroupAdapter(Context context, SettingElvAdapter elvAdapter, SettingEntry entry) {
			mContext = context;
			mElvAdapter = elvAdapter;
			mEntry = entry;
		}

		public abstract String getName();

		public abstract Object getChild(int childPosition);

		public abstract long getChildId(int childPosition);

		public abstract View getChildView(int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getChildrenCount();

		public abstract View getGroupView(boolean isExpanded, View convertView, ViewGroup parent);

		public abstract boolean isChildSelectable(int childPosition);

		/**
		 * Frees what the group holds open. SettingElvAdapter.release calls it for every group.
		 */
		public void release() {
		}
	}
}
