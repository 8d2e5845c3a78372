/*
 * Lists saved settings from UserSettingProvider for selection. Position 0 adds a new setting,
 * position 1 imports from the custom lock screen app when it is installed, and the rest are rows
 * of the setting table. A ContentObserver on that table calls updateCursorAsync, which requeries
 * on a worker thread under CURSOR_MUTEX and then posts to the main thread to set the count and
 * notify. Until the first update is posted, only the add item shows. Views carry their item in the
 * tag because getItem returns null, and release stops observing and closes the cursor.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.droidsearch.provider.UserSettingProvider;
import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.MediaUtil;

public class UserSettingAdapter implements ListAdapter {
	public static final int INDEX_FOR_ADD_NEW_SETTING = 0;
	private static final String TAG = "UserSettingAdapter";

	/**
	 * INIT until a requery starts, UPDATING while it runs, UPDATED after; the enabled checks read
	 * this state.
	 */
	private static final int INIT = 0;
	private static final int UPDATING = 1;
	private static final int UPDATED = 2;
	private static final String SELECTION = "_id>0"; // idに0はこない前提(先頭を追加用にするため)
	/**
	 * Static, so every instance shares it; it guards mCursor, mCount and mObserver across the
	 * worker and main threads.
	 */
	private static final Object CURSOR_MUTEX = new Object();

	private Context mContext;
	private Handler mHandler;
	private Cursor mCursor;
	private int mStatus = INIT;
	private DataSetObserver mObserver;
	/**
	 * Whether the lock screen import row takes position 1. It is set on the worker thread before
	 * each query.
	 */
	private boolean mInstalledCLS = false;
	// the count the list was last told about: it changes on the main thread only, with the notification
	private int mCount = 1;
	private CursorObserver mCursorObserver;

	public UserSettingAdapter(Context context) {
		mContext = context;
		mHandler = new Handler(mContext.getMainLooper());
		// Changes to the setting table start a requery through the main-looper handler; the
		// observer is kept so release can unregister it.
		UserSettingProvider.registerContentObserver(context.getContentResolver(), "setting", false, mCursorObserver = new CursorObserver(mHandler));
	}

	/**
	 * Stops the requery on changes and closes the cursor. The owner calls it when it is destroyed.
	 */
	public void release() {
		UserSettingProvider.unregisterContentObserver(mContext.getContentResolver(), mCursorObserver);
		synchronized (CURSOR_MUTEX) {
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}

	public void updateCursorAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Checked outside the lock, before the query, so the posted count uses the newest
				// result.
				mInstalledCLS = UserSettingProvider.isInstalledCustomLockScreen(mContext);

				synchronized (CURSOR_MUTEX) {
					mStatus = UPDATING;

					ContentResolver cr = mContext.getContentResolver();

					// The old cursor is closed before the new query. getView takes the same lock,
					// so it does not read while the cursor is being swapped.
					if (mCursor != null) {
						mCursor.close();
					}

					mCursor = UserSettingProvider.query(cr, "setting", null, SELECTION, null, null);
					if (mCursor != null && mCursor.getCount() > 0) {
						mCursor.moveToFirst();
					}

					mStatus = UPDATED;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (CURSOR_MUTEX) {
								// E.g. three rows with the lock screen app installed give 3 + 1 +
								// 1 = 5; a null cursor still leaves the add item.
								mCount = (mCursor != null ? mCursor.getCount() : 0) + 1 + (mInstalledCLS ? 1 : 0);
								if (mObserver != null) {
									mObserver.onChanged();
								}
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// True only after a requery has finished, while isEnabled already accepts UPDATING.
		return mStatus == UPDATED;
	}

	@Override
	public boolean isEnabled(int i) {
		return mStatus != INIT;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int i) {
		// Items are read from view tags instead: null for the add item, CLS_HOUSE_APP for the
		// import row, or a SettingEntry.
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getItemViewType(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// A new view is inflated on every call and convertView is ignored, so the async icon set
		// below cannot land on a view reused for another position.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.select_user_setting_item, viewGroup, false);
		View ret = layout;
		final ImageView iconImageView = (ImageView) layout.findViewById(R.id.TitleIcon);
		TextView textView = (TextView) layout.findViewById(R.id.Title);

		if (i == 0) {
			// context save 設定追加用
			iconImageView.setImageResource(android.R.drawable.btn_plus);
			textView.setText(R.string.AddUserSetting);
			ret.setTag(null);
		} else if (mInstalledCLS && i == 1) {
			// custom lock screen 取り込み用
			iconImageView.setImageDrawable(UserSettingProvider.CLS_HOUSE_APP.icon);
			textView.setText(String.format(mContext.getString(R.string.AppendFromCLS), UserSettingProvider.CLS_HOUSE_APP.name));
			ret.setTag(UserSettingProvider.CLS_HOUSE_APP);
		} else {
			synchronized (CURSOR_MUTEX) {
				// Converts the list position to a row index. E.g. with the import row present,
				// position 3 gives 3 - 2 = 1.
				i = i - ((mInstalledCLS ? 1 : 0) + 1);
				mCursor.move(i);
				final SettingEntry entry = SettingEntry.cursorToEntry(mCursor, i);

				if (entry != null) {
					LogUtil.d(TAG, "Setting id = " + entry.id);
					// A built-in icon name maps to a drawable. Any other value is decoded as a
					// thumbnail off the main thread and set on this view when it is ready.
					int resourceId = TitleIconAdapter.getIconResourceId(entry.settingIcon);
					if (resourceId != 0) {
						iconImageView.setImageResource(resourceId);
					} else {
						new Thread(new Runnable() {
							@Override
							public void run() {
								final Bitmap fBitmap = MediaUtil.getMicroThumbnail(mContext, entry.settingIcon, null, null);
								if (fBitmap != null) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											iconImageView.setImageBitmap(fBitmap);
										}
									});
								}
							}
						}).start();
					}
					textView.setText(entry.settingName);
					ret.setTag(entry);
				}
			}
		}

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
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver dataSetObserver) {
		// Stored under the lock so the posted notification sees a settled value; only one observer
		// is kept.
		synchronized (CURSOR_MUTEX) {
			mObserver = dataSetObserver;
			CURSOR_MUTEX.notifyAll();
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
		synchronized (CURSOR_MUTEX) {
			mObserver = null;
		}
	}

	/**
	 * Runs on mHandler's looper and only starts another background requery.
	 */
	private class CursorObserver extends ContentObserver {
		public CursorObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			updateCursorAsync();
		}
	}
}
