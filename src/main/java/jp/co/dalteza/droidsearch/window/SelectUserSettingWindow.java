/*
 * Lets the user pick a stored setting profile from an icon gallery and apply it, with a list of
 * quick on/off switches under it. A background thread queries the profiles from
 * UserSettingProvider into mCursor. The gallery adapter reads mCursor under MUTEX, and the query's
 * results reach the gallery through mHandler on the main thread. A ContentObserver re-runs the
 * query whenever the "setting" content changes. The observer is registered in the constructor and
 * again on a show that follows a hide; hide unregisters it and closes the cursor. The OK button
 * applies the selected profile with Common.changeModeAsync, and both buttons then hide the window.
 */
package jp.co.dalteza.droidsearch.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

import jp.co.dalteza.droidsearch.Common;
import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.adapter.DataCommGroupAdapter;
import jp.co.dalteza.droidsearch.adapter.DisplayGroupAdapter;
import jp.co.dalteza.droidsearch.adapter.TitleIconAdapter;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.droidsearch.provider.UserSettingProvider;
import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.MediaUtil;
import jp.co.dalteza.window.AbstractWindow;

@SuppressLint("InflateParams")
public class SelectUserSettingWindow extends AbstractWindow implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {
	private static String TAG = SelectUserSettingWindow.class.getSimpleName();
	/**
	 * Guards mCursor, which the query thread replaces while the main thread reads and closes it.
	 */
	private static Object MUTEX = new Object();
	/**
	 * Keeps overlapping queries in queryAsync running one at a time.
	 */
	private static Object QUERY_MUTEX = new Object();
	private TextView mTitleTextView;
	/**
	 * The gallery's only DataSetObserver; calling onChanged makes the gallery re-read getCount and
	 * rebuild its views.
	 */
	private DataSetObserver mObserver;
	/**
	 * Rows with _id>0 from the "setting" content, newest first; null before the first query
	 * finishes and after hide.
	 */
	private Cursor mCursor;
	/**
	 * Bound to the main looper, so the query and thumbnail threads post their view updates to the
	 * UI thread.
	 */
	private Handler mHandler;
	private Gallery mSelectUserSettingGallery;
	private UserSettingIconAdapter mAdapter;
	/**
	 * Null while hidden: the profiles are watched only while the window shows.
	 */
	private SettingEntryObserver mSettingEntryObserver;

	public SelectUserSettingWindow(Context context) {
		super(context);

		mHandler = new Handler(context.getMainLooper());
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// UserSettingで表示されている設定の変更をする機能と同じ機能を変更できるようなレイアウト
		ViewGroup mainWindowFrame = getWindowFrame();
		// Inflating with the frame as parent attaches the layout, which is why it is read back as
		// the frame's first child just below.
		inflater.inflate(R.layout.select_user_setting, mainWindowFrame);

		ViewGroup mainLayout = (ViewGroup) mainWindowFrame.getChildAt(0);

		// OK、Cancelボタン表示、キャプション
		setShowButtonType(Show_Button_OkCancel);
		// -1 and -2 are the button types that selectButton later receives; -1 is the change (OK)
		// button and -2 the close button.
		setButtonText(-1, R.string.change_str);
		setButtonText(-2, R.string.close_str);
		setTitle(R.string.SelectUserSetting);

		// 切り替え設定アイコン表示部
		mSelectUserSettingGallery = (Gallery) mainLayout
				.findViewById(R.id.SelectUserSettingGallery);
		// Creating the adapter starts the first query, so the gallery fills without waiting for a
		// content change.
		mAdapter = new UserSettingIconAdapter();
		mSelectUserSettingGallery.setAdapter(mAdapter);
		mSelectUserSettingGallery.setOnItemSelectedListener(this);

		// 表示名
		mTitleTextView = (TextView) mainLayout
				.findViewById(R.id.SelectUserSettingName);

		// シンプルスイッチリストビュー作成
		ExpandableListView listView = (ExpandableListView) mainLayout
				.findViewById(R.id.SimpleSwitchListView);
		ExpandableListAdapter adapter = new SimpleSwitchAdapter();
		// The switch list is one group whose children come from the SimpleSwitchAdapter position
		// walk; the profile observer is registered right after this.
		listView.setAdapter(adapter);

		// ユーザー設定リストの更新がある場合に通知させる
		UserSettingProvider.registerContentObserver(
				context.getContentResolver(), "setting",
				true, mSettingEntryObserver = new SettingEntryObserver(mHandler));
	}

	@Override
	public void show() {
		// Shown again after a hide: watch and reload the profiles, which may have changed.
		if (mSettingEntryObserver == null) {
			UserSettingProvider.registerContentObserver(
					mContext.getContentResolver(), "setting",
					true, mSettingEntryObserver = new SettingEntryObserver(mHandler));
			// A reload is needed because hide closed the cursor and any changes made while hidden
			// went unobserved.
			mAdapter.queryAsync();
		}
		super.show();
	}

	@Override
	public void hide() {
		// Hidden, the window neither watches nor holds the profiles; the gallery is told it is empty.
		if (mSettingEntryObserver != null) {
			UserSettingProvider.unregisterContentObserver(mContext.getContentResolver(), mSettingEntryObserver);
			mSettingEntryObserver = null;
		}
		// Closing under MUTEX keeps a running query thread from swapping the cursor in the middle
		// of the close.
		synchronized (MUTEX) {
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		}
		if (mObserver != null) {
			// With mCursor now null, getCount reports 0, so the gallery drops any views that would
			// read the closed cursor.
			mObserver.onChanged();
		}
		super.hide();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// 選択中のアイテムの設定名を表示する
		if (arg1 != null && arg1.getTag() != null) {
			SettingEntry entry = (SettingEntry) arg1.getTag();
			if (entry.settingName != null) {
				mTitleTextView.setText(entry.settingName);
			}
		}
	}

	@Override
	protected void selectButton(int aButtonType) {
		// On OK with nothing selected, the method returns before hide, so the window stays open.
		if (aButtonType == -1) {
			View selectView = mSelectUserSettingGallery.getSelectedView();

			if (selectView == null) {
				return;
			}

			// OKを押した際はカレントの項目名に変更する。
			SettingEntry entry = (SettingEntry) selectView.getTag();
			// The entry comes from the selected view's tag, which getView set to the row at that
			// position.
			Common.changeModeAsync(mContext, entry);
		}

		// Reached by close (-2) and by OK with a selection; both end by unregistering the observer
		// and closing the cursor.
		hide();
	}

	@SuppressLint("ViewHolder")
	private class UserSettingIconAdapter implements SpinnerAdapter {

		/**
		 * Each adapter starts loading as soon as it is built, before the gallery registers its
		 * observer.
		 */
		public UserSettingIconAdapter() {
			queryAsync();
		}

		private void queryAsync() {
			// Each call starts a new thread; QUERY_MUTEX makes overlapping queries run one at a time,
			// and the last one leaves its cursor in mCursor.
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (QUERY_MUTEX) {
						// Sorting by _id DESC puts the newest profile at gallery position 0.
						Cursor cursor = UserSettingProvider.query(
								mContext.getContentResolver(),
								"setting", null,
								"_id>0", null, "_id DESC");

						// A null cursor changes nothing on screen and keeps the current cursor;
						// an empty one hides the window and shows Description_01 instead of
						// notifying.
						if (cursor != null) {
							// The count is read before MUTEX is taken; it decides both whether to
							// move to the first row and which post below runs.
							int count = cursor.getCount();
							synchronized (MUTEX) {
								// The previous cursor is closed as the new one replaces it, so
								// only one stays open.
								if (mCursor != null) {
									mCursor.close();
								}
								mCursor = cursor;
								if (count > 0) {
									cursor.moveToFirst();
								}
							}
							if (count > 0) {
								// Posted because the observer drives the gallery's views, which
								// must change on the main thread.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (mObserver != null) {
											mObserver.onChanged();
										}
									}
								});
							} else {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										// An empty result is stored first and then closed again by
										// this hide, which also unregisters the observer, so the
										// window shows no profiles until it is shown again.
										hide();

										Toast.makeText(mContext,
												R.string.Description_01,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
				}
			}).start();
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getView(position, convertView, parent);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Only one observer is kept: registering replaces it, and unregistering clears it
			// whatever the argument.
			mObserver = observer;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mObserver = null;
		}

		@Override
		public int getCount() {
			synchronized (MUTEX) {
				// Returns 0 when there is no cursor, so the gallery is empty before the first load
				// and after hide.
				return mCursor == null ? 0 : mCursor.getCount();
			}
		}

		@Override
		public Object getItem(int position) {
			Object ret;

			synchronized (MUTEX) {
				// Moves the shared cursor and copies the row into a new SettingEntry under the
				// same lock, so another thread cannot move the cursor between the two steps.
				mCursor.moveToPosition(position);

				ret = SettingEntry.cursorToEntry(mCursor);
			}

			return ret;
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, which is why hasStableIds reports false.
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return R.layout.select_user_setting_item;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LogUtil.d(TAG, "getView: position=" + position + ", convertView="
					+ convertView);

			ViewGroup ret = null;
			if (convertView instanceof ViewGroup) {
				ret = (ViewGroup) convertView;
			}

			// The entry is fetched first because both the icon lookup and the view tag need it.
			final SettingEntry entry = (SettingEntry) getItem(position);

			// レイアウト作成
			ret = (ViewGroup) ((LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.select_user_setting_item, null);

			// アイコン設定
			final ImageView iconImageView = (ImageView) ret
					.findViewById(R.id.TitleIcon);
			final View titleTextView = ret
					.findViewById(R.id.Title);
			// The item's own title is hidden; the name of the selected item is shown in
			// mTitleTextView by onItemSelected instead.
			titleTextView.setVisibility(View.GONE);

			// A settingIcon that matches a bundled icon gives a non-zero resource id; 0 means it
			// is treated as media and thumbnailed instead.
			int resourceId = TitleIconAdapter
					.getIconResourceId(entry.settingIcon);
			LogUtil.i(TAG, "getView: resourceId=" + resourceId);
			if (resourceId != 0) {
				iconImageView.setImageResource(resourceId);
			} else {
				// The thumbnail loads off the main thread; the bitmap, or no_image if none came
				// back, is posted back to the main thread to set on the view.
				new Thread(new Runnable() {
					@Override
					public void run() {
						final Bitmap fBitmap = MediaUtil.getMicroThumbnail(
								mContext, entry.settingIcon, null, null);
						if (fBitmap != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									iconImageView.setImageBitmap(fBitmap);
								}
							});
						} else {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									iconImageView
											.setImageResource(R.drawable.no_image);
								}
							});
						}
					}
				}).start();
			}

			LogUtil.d(TAG, "getView: name=" + entry.settingName);

			// onItemSelected and selectButton both read the entry back from this tag.
			ret.setTag(entry);

			return ret;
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
			synchronized (MUTEX) {
				return mCursor == null || mCursor.getCount() == 0;
			}
		}

	}

	private class SimpleSwitchAdapter extends BaseExpandableListAdapter
			implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
		/**
		 * The order fixes the position ranges: this array's classes in turn, then the in-house
		 * apps after them.
		 */
		private Class[] SimpleSwitchClasses = { DisplayGroupAdapter.class,
				DataCommGroupAdapter.class, };

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object ret = null;

			int size = SimpleSwitchClasses.length;
			// Walks the classes and subtracts each count. For example, with counts 3 and 2,
			// position 4 becomes 1 in the second class, and position 6 becomes 1 among the
			// in-house apps.
			for (int i = 0; i < size; i++) {
				try {
					Method switchableChildCountMethod = SimpleSwitchClasses[i]
							.getMethod("switchableChildCount");
					int switchableChildCount = (Integer) switchableChildCountMethod
							.invoke(null);
					if (childPosition < switchableChildCount) {
						Method isEnableChildMethod = SimpleSwitchClasses[i]
								.getMethod("isEnableChild", Context.class,
										int.class);
						// For a switch child the item is its current Boolean state, read through
						// the class's isEnableChild.
						ret = (boolean) ((Boolean) isEnableChildMethod.invoke(
								null, mContext, childPosition));
						break;
					} else {
						childPosition -= switchableChildCount;
					}
				} catch (Exception e) {
					// If a reflective call fails, that class's count is not subtracted and the
					// next class is tried with the same position.
					LogUtil.e(TAG, e.getLocalizedMessage());
				}
			}

			if (ret == null) {
				// No class claimed the position, so what is left of it indexes the in-house apps.
				ret = UserSettingProvider.getInHouseApp(mContext,
						childPosition);
			}

			return ret;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// For a switch child the id is its name string resource, which getChildView uses as
			// the button text; in-house app positions give 0.
			int ret = 0;

			int size = SimpleSwitchClasses.length;
			for (int i = 0; i < size; i++) {
				try {
					Method switchableChildCountMethod = SimpleSwitchClasses[i]
							.getMethod("switchableChildCount");
					int switchableChildCount = (Integer) switchableChildCountMethod
							.invoke(null);
					if (childPosition < switchableChildCount) {
						Method getChildNameResIdMethod = SimpleSwitchClasses[i]
								.getMethod("getChildNameResId", int.class);
						ret = (Integer) getChildNameResIdMethod.invoke(null,
								childPosition);
						break;
					} else {
						childPosition -= switchableChildCount;
					}
				} catch (Exception e) {
					LogUtil.e(TAG, e.getLocalizedMessage());
				}
			}

			return ret;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewGroup ret = null;

			Object childObj = getChild(groupPosition, childPosition);
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// In-house apps get an OFF/ON button row; every other child is a Boolean shown as a
			// compound button.
			if (childObj instanceof UserSettingProvider.InHouseApp) {
				UserSettingProvider.InHouseApp inHouseApp = (UserSettingProvider.InHouseApp) getChild(groupPosition,
						childPosition);

				ret = (ViewGroup) inflater.inflate(
						R.layout.straight_two_button_item, null);

				TextView textView = (TextView) ret
						.findViewById(R.id.TextViewItem);
				TextView disableButton = (TextView) ret
						.findViewById(R.id.ButtonItem1);
				TextView enableButton = (TextView) ret
						.findViewById(R.id.ButtonItem2);
				// An app that is not installed is shown with its row and both buttons disabled.
				if (inHouseApp.installed) {
					// nothing to do
				} else {
					ret.setEnabled(false);
					textView.setEnabled(false);
					disableButton.setEnabled(false);
					enableButton.setEnabled(false);
				}

				// An empty or missing name falls back to the app's default name resource.
				if (inHouseApp.name != null && inHouseApp.name.length() != 0) {
					textView.setText(inHouseApp.name);
				} else {
					textView.setText(inHouseApp.defNameResId);
				}

				disableButton.setText("OFF");
				disableButton.setOnClickListener(this);
				// The tag carries the app to onClick, where the button's id chooses OFF or ON.
				disableButton.setTag(inHouseApp);

				enableButton.setText("ON");
				enableButton.setOnClickListener(this);
				enableButton.setTag(inHouseApp);
			} else {
				int resId = (int) getChildId(groupPosition, childPosition);
				boolean enable = ((Boolean) childObj).booleanValue();

				ret = (ViewGroup) inflater.inflate(
						R.layout.compoundbutton_child_item_none_margin, null);

				CompoundButton compButton = (CompoundButton) ret
						.findViewById(R.id.CompoundButtonItem);
				compButton.setText(resId);
				// The button's id is set to the flat child position so that onCheckedChanged can
				// map it back through the same walk.
				compButton.setId(childPosition);
				// The state is set before the listener is attached, so showing the row does not
				// call setChildState.
				compButton.setChecked(enable);
				compButton.setOnCheckedChangeListener(this);
			}

			return ret;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int ret = 0;

			int size = SimpleSwitchClasses.length;
			for (int i = 0; i < size; i++) {
				try {
					Method switchableChildCountMethod = SimpleSwitchClasses[i]
							.getMethod("switchableChildCount");
					ret += (Integer) switchableChildCountMethod.invoke(null);
				} catch (Exception e) {
					LogUtil.e(TAG, e.getLocalizedMessage());
				}
			}

			// The total is every class's switchable count plus the in-house app count, which
			// matches the ranges the position walk uses.
			ret += UserSettingProvider.getInHouseAppCount(mContext);

			return ret;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			// A single group whose header is the SimpleSwitch title.
			return 1;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ViewGroup ret = (ViewGroup) ((LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.textview_item, null);
			((TextView) ret.findViewById(R.id.TextViewItem))
					.setText(R.string.SimpleSwitch);

			return ret;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children are not selectable; all interaction goes through their buttons.
			return false;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// This is the flat position stored as the view id in getChildView, not a layout id.
			int childPosition = buttonView.getId();

			int size = SimpleSwitchClasses.length;
			for (int i = 0; i < size; i++) {
				try {
					Method switchableChildCountMethod = SimpleSwitchClasses[i]
							.getMethod("switchableChildCount");
					int switchableChildCount = (Integer) switchableChildCountMethod
							.invoke(null);
					if (childPosition < switchableChildCount) {
						Method setChildStateMethod = SimpleSwitchClasses[i]
								.getMethod("setChildState", Context.class,
										int.class, boolean.class);
						// The new state is written through the owning class's static
						// setChildState, using the position relative to that class.
						setChildStateMethod
								.invoke(null, mContext, childPosition,
										isChecked);
						break;
					} else {
						childPosition -= switchableChildCount;
					}
				} catch (Exception e) {
					LogUtil.e(TAG, e.getLocalizedMessage());
				}
			}
		}

		@Override
		public void onClick(View view) {
			UserSettingProvider.InHouseApp houseApp = (UserSettingProvider.InHouseApp) view.getTag();

			// ButtonItem1 is labelled OFF and ButtonItem2 ON, so they pass false and true
			// respectively.
			switch (view.getId()) {
			case R.id.ButtonItem1:
				UserSettingProvider.runInstalledInHouseApp(mContext, houseApp,
						false);
				break;
			case R.id.ButtonItem2:
				UserSettingProvider.runInstalledInHouseApp(mContext, houseApp,
						true);
				break;
			}
		}
	}

	private class SettingEntryObserver extends ContentObserver {

		public SettingEntryObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			// Any change under "setting", descendants included, reloads the profiles on a new
			// thread, replacing and closing the previous cursor.
			mAdapter.queryAsync();
		}
	}
}
