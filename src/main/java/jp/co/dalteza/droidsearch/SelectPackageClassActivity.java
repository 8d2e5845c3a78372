/*
 * Lets the user pick one activity or service of any installed package, and returns its package
 * name, class name and an extension-type string to the caller as the activity result. An
 * expandable list shows one group per installed package, and each group's children are that
 * package's activities followed by its services, read by reflection. Group rows are inflated blank
 * and queued. A background thread takes them newest-first, loads each package's icon, and posts
 * label and icon back on the UI thread. The adapter's start launches that thread, and stop ends it
 * and empties the shared package data under the queue's lock.
 */
package jp.co.dalteza.droidsearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.dalteza.droidsearch.provider.UserSettingProvider;
import jp.co.dalteza.util.LogUtil;

public class SelectPackageClassActivity extends Activity implements ExpandableListView.OnChildClickListener {
	private static final String TAG = "SelectPackageClassActivity";
	public static final String TAG_PACKAGE_NAME = "TAG_PACKAGE_NAME";
	public static final String TAG_CLASS_NAME = "TAG_CLASS_NAME";
	public static final String TAG_EXTENSION_TYPE = "TAG_EXTENSION_TYPE";
	/**
	 * Asks getPackageInfo for activity, receiver and service arrays, though only the fields listed
	 * in TARGET_FIELDS are ever read as children.
	 */
	private static final int SEARCH_INFO = PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES;
	private static final HashMap<String, Boolean> SUPPORT_SELECT = new HashMap<String, Boolean>();
	/**
	 * These five arrays are parallel: index i names the PackageInfo array field, its element
	 * class, its row icon and the element fields holding package and class name. The same i also
	 * picks UserSettingProvider.getExtensionTypeStr(i) in getChildView, so activities map to type
	 * 0 and services to type 1.
	 */
	private static final String[] TARGET_FIELDS = { "activities", "services", };
	private static final Class[] TARGET_FIELD_CLASSES = { ActivityInfo.class, ServiceInfo.class };
	private static final int[] TARGET_FIELD_RESOURCES = { R.drawable.icon_activity, R.drawable.icon_service };
	private static final String[] TARGET_FIELD_PACKAGE_FIELDS = { "packageName", "packageName" };
	private static final String[] TARGET_FIELD_CLASS_FIELDS = { "name", "name" };

	private PackageClassAdapter mPackageClassAdapter;

	static {
		// Marks only the first TARGET_FIELDS.length extension types as selectable. For example,
		// with four provider types, indices 0 and 1 map to true and 2 and 3 map to false.
		int supportSize = TARGET_FIELDS.length;
		int size = UserSettingProvider.getExtensionTypeSize();
		for (int i = 0; i < size; i++) {
			if (i < supportSize) {
				SUPPORT_SELECT.put(UserSettingProvider.getExtensionTypeStr(i), true);
			} else {
				SUPPORT_SELECT.put(UserSettingProvider.getExtensionTypeStr(i), false);
			}
		}
	}

	/**
	 * Returns false for any string the static block did not register, not only for those mapped to
	 * false.
	 */
	public static boolean isSupportExtensionType(String extensionTypeStr) {
		boolean ret = false;
		Boolean tempRet = SUPPORT_SELECT.get(extensionTypeStr);
		if (tempRet != null) {
			ret = tempRet;
		}
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_package_class);

		ExpandableListView selectPackageClassListView = (ExpandableListView) findViewById(R.id.SelectPackageClassList);

		selectPackageClassListView.setChildIndicator(null);
		selectPackageClassListView.setAdapter(mPackageClassAdapter = new PackageClassAdapter(this));

		// Sets the running flag and spawns the worker thread; group rows queued by getGroupView
		// are filled only while that thread runs.
		mPackageClassAdapter.start();

		selectPackageClassListView.setOnChildClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Wakes the worker so it can exit, and empties the package list, so later adapter queries
		// see zero groups.
		mPackageClassAdapter.stop();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// まずは情報を生成
		Intent retIntent = new Intent();
		// The keys are the same TAG_*.hashCode() values that getChildView uses when storing these
		// tags on the clicked row.
		retIntent.putExtra(TAG_PACKAGE_NAME, (String) v.getTag(TAG_PACKAGE_NAME.hashCode()));
		retIntent.putExtra(TAG_CLASS_NAME, (String) v.getTag(TAG_CLASS_NAME.hashCode()));
		retIntent.putExtra(TAG_EXTENSION_TYPE, (String) v.getTag(TAG_EXTENSION_TYPE.hashCode()));

		setResult(RESULT_OK, retIntent);

		finish();

		return true;
	}

	/**
	 * Groups come from the installed-package list fetched once in the constructor. Children come
	 * from per-package detail info fetched with SEARCH_INFO.
	 */
	private static class PackageClassAdapter extends BaseExpandableListAdapter {
		private Context mContext;
		private PackageManager mPackageManager;
		// 画面表示用の情報
		private List<PackageInfo> mPackageList;
		// 詳細情報
		private HashMap<String, PackageInfo> mDetailPackageInfoMap = new HashMap<String, PackageInfo>();

		/**
		 * mStarted is written by the UI thread and read by the worker. mContainerList is both the
		 * work queue and the lock shared by the two threads.
		 */
		private ExpandRunnable mExpandRunnable = new ExpandRunnable();
		private boolean mStarted = false;
		private ArrayList<RunnableContainer> mContainerList = new ArrayList<SelectPackageClassActivity.PackageClassAdapter.RunnableContainer>();

		public PackageClassAdapter(Context context) {
			mContext = context;
			mPackageManager = context.getPackageManager();
			// Flags 0 returns packages without component arrays, so children always come from
			// getDetailPackageInfo instead of this list.
			mPackageList = mPackageManager.getInstalledPackages(0);
		}

		public void start() {
			mStarted = true;
			new Thread(mExpandRunnable).start();
		}

		public void stop() {
			mStarted = false;
			// Clearing under the queue lock pairs with the worker's mStarted check in the same
			// lock, so the worker cannot read the list after it is emptied.
			synchronized (mContainerList) {
				mContainerList.clear();
				mContainerList.notify();

				mDetailPackageInfoMap.clear();
				mPackageList.clear();
			}
		}

		/**
		 * Looks up the map by package name and, if nothing is found, queries PackageManager with
		 * SEARCH_INFO. The result is null when that query throws, for instance because the package
		 * is no longer installed.
		 */
		private PackageInfo getDetailPackageInfo(int groupPosition) {
			PackageInfo ret = mPackageList.get(groupPosition);
			ret = mDetailPackageInfoMap.get(ret.packageName);

			if (ret == null) {
				Intent intent = new Intent();
				intent.setPackage(mPackageList.get(groupPosition).packageName);
				PackageInfo tempInfo = mPackageList.get(groupPosition);
				try {
					ret = mPackageManager.getPackageInfo(tempInfo.packageName, SEARCH_INFO);
				} catch (Exception e) {
					LogUtil.e(TAG, e.getLocalizedMessage());
				}
			}

			return ret;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object ret = null;
			PackageInfo detailInfo = getDetailPackageInfo(groupPosition);

			// Treats the arrays as one list in TARGET_FIELDS order by subtracting each array's
			// length. Example: with 3 activities and 2 services, position 4 is not below 3, so it
			// becomes 1 and returns services[1]. A null array throws inside the try and is skipped
			// with the position unchanged. Past the end, the result is null.
			for (String field : TARGET_FIELDS) {
				try {
					Object holder = PackageInfo.class.getField(field).get(detailInfo);
					int holderLen = Array.getLength(holder);

					if (childPosition < holderLen) {
						ret = Array.get(holder, childPosition);
						break;
					} else {
						childPosition -= holderLen;
					}
				} catch (Exception e) {
					LogUtil.e(TAG, e.getLocalizedMessage());
				}
			}

			return ret;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
			final Context context = mContext;
			final Object childObject = getChild(groupPosition, childPosition);
			// Reuses the recycled row when one is given and inflates only when v is null.
			ViewGroup ret = (ViewGroup) v;

			if (ret == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				ret = (ViewGroup) inflater.inflate(R.layout.imageview_textview_item, parent, false);
			}

			ImageView imageView = (ImageView) ret.findViewById(R.id.ImageViewItem);
			TextView textView = (TextView) ret.findViewById(R.id.TextViewItem);

			int classFieldSize = SelectPackageClassActivity.TARGET_FIELD_CLASSES.length;
			// Picks the first TARGET_FIELD_CLASSES entry the child casts to, and uses that index
			// for tags, icon and extension type. A null child passes cast, then throws in the
			// second try; the error is logged and the loop ends.
			for (int i = 0; i < classFieldSize; i++) {
				Class classInfo = SelectPackageClassActivity.TARGET_FIELD_CLASSES[i];
				try {
					SelectPackageClassActivity.TARGET_FIELD_CLASSES[i].cast(childObject);
				} catch (ClassCastException e) {// class型が異なっていた場合
					continue;
				}

				try {
					// 情報をtagに保存
					ret.setTag(TAG_PACKAGE_NAME.hashCode(), (String) classInfo.cast(childObject).getClass().getField(TARGET_FIELD_PACKAGE_FIELDS[i]).get(childObject));
					ret.setTag(TAG_CLASS_NAME.hashCode(), (String) classInfo.cast(childObject).getClass().getField(TARGET_FIELD_CLASS_FIELDS[i]).get(childObject));
					ret.setTag(TAG_EXTENSION_TYPE.hashCode(), UserSettingProvider.getExtensionTypeStr(i));

					// アイコン設定
					imageView.setImageResource(SelectPackageClassActivity.TARGET_FIELD_RESOURCES[i]);

					// タイトル設定
					textView.setText((String) classInfo.cast(childObject).getClass().getField(TARGET_FIELD_CLASS_FIELDS[i]).get(childObject));
				} catch (Exception e) {
					LogUtil.e(TAG, e.getLocalizedMessage());
				}

				break;
			}

			return ret;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Sums the lengths of the arrays in TARGET_FIELDS. A null array or null detail info
			// throws, is caught and adds nothing, so a package without components reports 0
			// children.
			int ret = 0;
			PackageInfo detailInfo = getDetailPackageInfo(groupPosition);

			for (String field : TARGET_FIELDS) {
				try {
					Object holder = PackageInfo.class.getField(field).get(detailInfo);
					int holderLen = Array.getLength(holder);

					ret += holderLen;
				} catch (Exception e) {
					LogUtil.e(TAG, e.getLocalizedMessage());
				}
			}
			return ret;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mPackageList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mPackageList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
			final Context context = mContext;
			RunnableContainer container = new RunnableContainer();
			ArrayList<RunnableContainer> containerList = mContainerList;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates a new row on every call instead of reusing v, so each queued container owns
			// its own layout until the worker fills it.
			ViewGroup ret = (ViewGroup) inflater.inflate(R.layout.imageview_textview_item, parent, false);

			// アイコンと名前はExpandRunnableで設定
			container.layout = ret;
			container.groupPosition = groupPosition;
			synchronized (containerList) {
				// Inserting at the front while the worker removes from the front makes the most
				// recently requested rows load first; notify wakes the worker if it is waiting on
				// an empty queue.
				containerList.add(0, container);
				containerList.notify();
			}

			return ret;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Pairs a blank group row with the group position whose label and icon belong in it.
		 */
		private static class RunnableContainer {
			public ViewGroup layout;
			public int groupPosition;
		}

		private class ExpandRunnable implements Runnable {
			@Override
			public void run() {
				RunnableContainer container = null;
				ArrayList<RunnableContainer> containerList = mContainerList;

				while (mStarted) {
					synchronized (containerList) {
						if (mStarted && containerList.size() == 0) {
							try {
								// Released by notify from getGroupView or stop. The flag check
								// after waking lets stop end the loop.
								containerList.wait();
								if (!mStarted) {
									break;
								}
							} catch (Exception e) {
							}
						}
					}

					synchronized (containerList) {
						if (containerList.size() > 0) {
							container = containerList.remove(0);
						}
					}

					if (container != null) {
						final ViewGroup layout = container.layout;
						final int fGroupPosition = container.groupPosition;
						final ImageView imageView = (ImageView) layout.findViewById(R.id.ImageViewItem);
						final TextView textView = (TextView) layout.findViewById(R.id.TextViewItem);

						final PackageInfo packageInfo;
						// Checks the flag and reads the package list in one lock, so stop cannot
						// clear the list between the two steps.
						synchronized (containerList) {
							if (!mStarted) {
								break;
							}
							packageInfo = getDetailPackageInfo(fGroupPosition);
						}
						// A null here means the package-info query failed, and the row stays
						// blank.
						if (packageInfo == null) {
							continue;
						}
						// Loads the icon on the worker thread. The label is loaded inside the
						// posted runnable.
						final Drawable iconDrawable = packageInfo.applicationInfo.loadIcon(mPackageManager);

						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Falls back to the package name when the label is null.
								CharSequence applicationName = packageInfo.applicationInfo.loadLabel(mPackageManager);

								if (applicationName != null) {
									textView.setText(applicationName);
								} else {
									textView.setText(packageInfo.packageName);
								}

								imageView.setImageDrawable(iconDrawable);
							}
						});
					}
				}
			}
		}
	}
}
