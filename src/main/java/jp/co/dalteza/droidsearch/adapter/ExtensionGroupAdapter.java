/*
 * Shows the extensions belonging to one setting as child rows of an expandable settings list, with
 * a fixed "add" row first and one row per extension after it. A background thread queries the
 * "extension" table for this setting's id and posts the new cursor to the main thread, where the
 * old cursor is closed and the list adapter is told to redraw. A content observer on the same
 * table starts that query again on every change, so the rows follow edits and deletes. Clicks open
 * the edit activity or confirm a delete, and the check box moves the entry into or out of the
 * setting's extension list. release() must be called to stop observing and close the last cursor.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import jp.co.dalteza.droidsearch.Common;
import jp.co.dalteza.droidsearch.ExtensionEditActivity;
import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.provider.ExtensionEntry;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.droidsearch.provider.UserSettingProvider;

public class ExtensionGroupAdapter extends SettingElvAdapter.GroupAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private static final String NAME = "ExtensionGroupAdapter";
	/**
	 * Static, so every instance of this adapter runs its background queries one at a time, never
	 * in parallel.
	 */
	private static final Object CURSOR_MUTEX = new Object();
	/**
	 * The setting id is passed as a bound argument, which keeps it out of the selection text
	 * itself.
	 */
	private static final String SEARCH_EXTENSION = "setting_id=?";

	private Handler mHandler;
	private long mSettingId;
	private Cursor mCursor;
	private SettingEntry mEntry;
	private CursorObserver mCursorObserver;

	public ExtensionGroupAdapter(Context context, SettingElvAdapter elvAdapter, SettingEntry entry) {
		super(context, elvAdapter, entry);

		mHandler = new Handler(context.getMainLooper());
		mEntry = entry;
		mSettingId = entry.id;
		
		// The observer's callbacks run on the main-thread handler, and each change calls
		// updateCursorAsync again.
		UserSettingProvider.registerContentObserver(context.getContentResolver(), "extension", false, mCursorObserver = new CursorObserver(mHandler));

		updateCursorAsync();
	}

	/**
	 * Only the query runs off the main thread; mCursor is read and replaced only inside the posted
	 * runnable, so the view methods see a cursor that does not change while they draw.
	 */
	public void updateCursorAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (CURSOR_MUTEX) {
					ContentResolver cr = mContext.getContentResolver();

					final Cursor newCursor = UserSettingProvider.query(cr, "extension", null, SEARCH_EXTENSION, new String[]{String.valueOf(mSettingId)}, null);
					
					if(newCursor != null){
						// Moving to the first row here also runs the query's first fill on the
						// worker thread instead of during drawing.
						newCursor.moveToFirst();
					}

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The old cursor is closed only after the new one is ready, so no
							// frame ever reads a closed cursor.
							if (mCursor != null) {
								mCursor.close();
							}
							mCursor = newCursor;
							mElvAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}).start();

	}

	@Override
	public Object getChild(int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ret;

		// Position 0 is always the "add" row, whether or not any cursor is loaded yet.
		if (childPosition == 0) {
			ret = inflater.inflate(R.layout.textview_item_none_margin, parent, false);

			((TextView) ret.findViewById(R.id.TextViewItem)).setText(R.string.AddUserExtension);
			ret.setOnClickListener(this);
		} else {
			// the first child is the "add" item, so cursor rows start at the second child
			int cursorPosition = childPosition - 1;
			Cursor cursor = mCursor;

			cursor.moveToPosition(cursorPosition);
			ExtensionEntry entry = ExtensionEntry.cursorToEntry(cursor);

			ret = inflater.inflate(R.layout.compoundbutton_button_button_child_item, parent, false);

			CompoundButton tempCompButton = (CompoundButton) ret.findViewById(R.id.CompoundButtonItem);
			// The check box starts out checked when the row's setting id matches the setting this
			// group shows.
			if (entry.settingId == mSettingId) {
				tempCompButton.setChecked(true);
			} else {
				tempCompButton.setChecked(false);
			}
			// The entry is kept in each widget's tag so that onClick and onCheckedChanged can tell
			// which row fired.
			tempCompButton.setTag(entry);
			tempCompButton.setOnCheckedChangeListener(this);
			tempCompButton.setText(getItemChildText(cursor));

			Button changeButton = (Button) ret.findViewById(R.id.ButtonItem1);
			changeButton.setTag(entry);
			changeButton.setText(R.string.Change);
			changeButton.setOnClickListener(this);
			Button deleteButton = (Button) ret.findViewById(R.id.ButtonItem2);
			deleteButton.setTag(entry);
			deleteButton.setText(R.string.Delete);
			deleteButton.setOnClickListener(this);

			ret.setTag(entry);
			// The row itself does nothing when clicked; only its check box and two buttons
			// respond.
			ret.setOnClickListener(null);

		}

		return ret;
	}

	@Override
	public int getChildrenCount() {
		// One more than the cursor's row count, for the "add" row: with 3 extensions there are 4
		// children, and positions 1 to 3 read cursor rows 0 to 2.
		return mCursor == null? 1: mCursor.getCount() + 1;
	}

	@Override
	public View getGroupView(boolean isExpanded, View convertView, ViewGroup parent) {
		Context context = mContext;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.textview_item, parent, false);
		}

		View ret = convertView;

		((TextView) ret.findViewById(R.id.TextViewItem)).setText(R.string.UserExtension);

		return ret;
	}

	@Override
	public boolean isChildSelectable(int childPosition) {
		// Until the first query finishes, only the "add" row can be selected.
		return (childPosition == 0) || (mCursor != null);
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Stops the observer first, so no new query is started while the cursor is being closed.
	 */
	@Override
	public void release() {
		UserSettingProvider.unregisterContentObserver(mContext.getContentResolver(), mCursorObserver);
		if (mCursor != null) {
			mCursor.close();
		}
	}

	/**
	 * Returns the class_name column, or an empty string when that value is null or empty.
	 */
	private static String getItemChildText(Cursor cursor) {
		StringBuilder builder = new StringBuilder();
		String className = cursor.getString(cursor.getColumnIndex("class_name"));

		if (className != null && className.length() > 0) {
			builder.append(className);
		}

		return builder.toString();
	}

	@Override
	public void onClick(View v) {
		ExtensionEntry entry = (ExtensionEntry) v.getTag();

		// Clicks on the "add" row have no matching id, so they also fall to the default branch and
		// open ExtensionEditActivity.
		switch (v.getId()) {
			case R.id.ButtonItem1:
			default:
				Bundle extentionBundle = new Bundle();
				Bundle settingBundle = new Bundle();
				Intent intent = new Intent();
				Context context = mContext;

				ExtensionEntry.entryToBundle(entry, extentionBundle);

				intent.setClass(context, ExtensionEditActivity.class);
				intent.putExtra("intent.bundle.extension-entry", extentionBundle);
				SettingEntry.entryToBundle(mEntry, settingBundle);
				intent.putExtra("intent.bundle.setting-entry", settingBundle);
				context.startActivity(intent);

				break;
			case R.id.ButtonItem2:
				// The delete runs only when the dialog's positive button is pressed; any other
				// button just dismisses the dialog.
				Common.showConfirmDialog(mContext, 0, mContext.getText(R.string.Delete), mContext.getText(R.string.WantToDelete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Common.extensionDeleteAsync(mContext, entry);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								dialog.dismiss();
								break;
						}
					}
				});
				
				break;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		ExtensionEntry entry = (ExtensionEntry) buttonView.getTag();

		if(entry != null){
			if (isChecked) {
				entry.settingId = mSettingId;
				// Removing the entry before adding it again puts it at the end of the list and
				// keeps a repeated check from adding it twice.
				mEntry.mExtensionEntryList.remove(entry);
				mEntry.mExtensionEntryList.add(entry);
			} else {
				// Unchecking sets the entry's setting id to 0 but leaves it in
				// mExtensionEntryList.
				entry.settingId = 0;
			}
		}
	}

	/**
	 * Tied to this adapter instance, so each change to the table requeries only this setting's
	 * extensions.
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
