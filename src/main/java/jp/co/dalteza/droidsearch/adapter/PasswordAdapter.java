/*
 * Shows stored password entries in an expandable list: each cursor row is a group titled by its
 * item_name column, and each group has two child rows, for the account name and the password. The
 * constructor starts a background thread that loads the cursor from PasswordManager, and once it
 * arrives the single registered observer is told on the main looper. Every cursor access happens
 * under the adapter's monitor, because that thread swaps the cursor while the list may be drawing.
 * Child values are decrypted only to measure them and are shown masked. Button clicks pass the
 * encrypted value or the group position to OnActionListener.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.secure.PasswordManager;

@SuppressLint("InflateParams")
public class PasswordAdapter implements ExpandableListAdapter, View.OnClickListener {
	/**
	 * Bit flags for the invisibleStatus argument, which can be ORed together; for example, 5 (1|4)
	 * hides the change and copy buttons and leaves the remove button visible.
	 */
	public static final int INVISIBLE_CHANGE_ITEM = 0x00000001;
	public static final int INVISIBLE_REMOVE_ITEM = 0x00000002;
	public static final int INVISIBLE_COPY_PASSWORD = 0x00000004;
	/**
	 * Keys for View.setTag/getTag, taken from string hash codes. They let the copy button carry
	 * its encrypted value and the group buttons carry their group position to onClick.
	 */
	private static final int SecretDataTag = "view.tag.secret_data".hashCode();
	private static final int TargetDataTag = "view.tag.target_data".hashCode();
	/**
	 * Shown in place of an empty or undecryptable value, so the password field still shows four
	 * masking characters.
	 */
	private static final String DefaultSecretValue = "\r\r\r\r";
	/**
	 * Cursor column names read for child positions 0 and 1. ChildItemNameOrder holds the matching
	 * label at the same index, so the two arrays must keep the same length and order, and
	 * getChildrenCount returns this length.
	 */
	private static final String[] ChildItemOrder = { "account_name", "password" };
	private static final int[] ChildItemNameOrder = { R.string.account_name_str, R.string.password_str };

	private Context mContext = null;
	private OnActionListener mOnActionListener = null;
	private Handler mMainLooperHandler = null;
	private DataSetObserver mObserver = null;
	private Cursor mListCursor = null;
	private PasswordManager mPasswordManager = null;
	/**
	 * Bit set of INVISIBLE_* flags, fixed at construction.
	 */
	private int mInvisibleStatus = 0;

	public interface OnActionListener {
		public void onClickCopyButton(String encryptString);

		public void onClickChangeButton(int groupPosition);

		public void onClickRemoveButton(int groupPosition);
	}

	public PasswordAdapter(Context context, OnActionListener onActionListener, int invisibleStatus) {
		mContext = context;
		mOnActionListener = onActionListener;
		mInvisibleStatus = invisibleStatus;
		mMainLooperHandler = new Handler(context.getMainLooper());
		mPasswordManager = PasswordManager.getInstance(context);

		// Starts the first load; until it finishes, mListCursor is null and the adapter reports
		// zero groups.
		updateCursorAsync();
	}

	/**
	 * Replaces mListCursor with a fresh query result on a new thread, holding the adapter's
	 * monitor so readers never see the swap half done. The observer is read inside the same lock
	 * and notified through the main-looper handler, because list views must be updated on the UI
	 * thread.
	 */
	private void updateCursorAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (PasswordAdapter.this) {
					mListCursor = mPasswordManager.getItems(null, null);
					// Copied to a final local so the posted runnable notifies the observer
					// registered at query time, even if that observer is unregistered before the
					// post runs.
					final DataSetObserver fObserver = mObserver;
					if (fObserver != null) {
						mMainLooperHandler.post(new Runnable() {
							@Override
							public void run() {
								fObserver.onChanged();
							}
						});
					}
				}
			}
		}).start();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized (this) {
			// Only one observer is kept; registering another replaces it.
			mObserver = observer;
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (this) {
			// Clears the observer whatever argument is passed, since at most one is held.
			mObserver = null;
		}
	}

	@Override
	public boolean isEmpty() {
		synchronized (this) {
			boolean ret = true;
			if (mListCursor == null) {
				ret = true;
			} else {
				ret = (mListCursor.getCount() == 0);
			}
			return ret;
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getGroupCount() {
		synchronized (this) {
			int ret = 0;
			if (mListCursor != null) {
				ret = mListCursor.getCount();
			}
			return ret;
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group has the same two children, whatever the cursor row holds.
		return ChildItemOrder.length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		synchronized (this) {
			Cursor ret = null;
			if (mListCursor != null) {
				// The cursor itself is returned, positioned at the row, so that position holds
				// only until the next call that moves it.
				mListCursor.moveToPosition(groupPosition);
				ret = mListCursor;
			}
			return ret;
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		synchronized (this) {
			String ret = null;
			if (mListCursor != null) {
				mListCursor.moveToPosition(groupPosition);
				// Reads the column whose index equals childPosition from the row.
				ret = mListCursor.getString(childPosition);
			}
			return ret;
		}
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View ret = null;

		// Read once so both button checks in this call use the same flag set.
		final int invisibleStatus = mInvisibleStatus;

		// Reuses the recycled row when the list supplies one; otherwise inflates password_group
		// without a parent.
		if (convertView != null) {
			ret = convertView;
		} else {
			ret = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.password_group, null);
		}

		synchronized (this) {
			// With no cursor loaded yet, the view is returned without its title or its button
			// setup.
			if (mListCursor != null) {
				mListCursor.moveToPosition(groupPosition);
				((TextView) ret.findViewById(R.id.textview_password_group)).setText(mListCursor.getString(mListCursor
						.getColumnIndex("item_name")));

				Button changeButton = (Button) ret.findViewById(R.id.btn_password_group_change);
				// The group position is stored on the button so onClick can report which row was
				// tapped. It is rewritten on every bind because recycled views move between
				// positions.
				changeButton.setTag(TargetDataTag, Integer.valueOf(groupPosition));
				changeButton.setOnClickListener(this);
				if ((invisibleStatus & INVISIBLE_CHANGE_ITEM) != 0) {
					changeButton.setVisibility(View.GONE);
				} else {
					changeButton.setVisibility(View.VISIBLE);
				}

				Button removeButton = (Button) ret.findViewById(R.id.btn_password_group_remove);
				removeButton.setTag(TargetDataTag, Integer.valueOf(groupPosition));
				removeButton.setOnClickListener(this);
				if ((invisibleStatus & INVISIBLE_REMOVE_ITEM) != 0) {
					removeButton.setVisibility(View.GONE);
				} else {
					removeButton.setVisibility(View.VISIBLE);
				}
			}
		}

		return ret;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View ret = null;

		final int invisibleStatus = mInvisibleStatus;

		if (convertView != null) {
			ret = (LinearLayout) convertView;
		} else {
			ret = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.password_child_item, null);
		}

		synchronized (this) {
			if (mListCursor != null) {
				mListCursor.moveToPosition(groupPosition);
				PasswordManager passwordManager = PasswordManager.getInstance(mContext);
				// The stored value is encrypted; it is decrypted here only to size the mask.
				String encryptedItem = mListCursor.getString(mListCursor.getColumnIndex(ChildItemOrder[childPosition]));
				String item = passwordManager.getDecryptData(encryptedItem);
				if (item == null || item.length() == 0) {
					item = DefaultSecretValue;
				} else {
					// The regex '.' matches each character except line terminators, so a
					// 6-character password is shown as 6 carriage returns and its real text never
					// reaches the view.
					item = item.replaceAll(".", "\r");
				}

				((TextView) ret.findViewById(R.id.textview_child_name)).setText(ChildItemNameOrder[childPosition]);
				((TextView) ret.findViewById(R.id.textview_password)).setText(item);

				Button copyButton = (Button) ret.findViewById(R.id.btn_copy_password);
				// The encrypted value, not the plain text, rides on the button and is passed to
				// onClickCopyButton.
				copyButton.setTag(SecretDataTag, encryptedItem);
				copyButton.setOnClickListener(this);
				if ((invisibleStatus & INVISIBLE_COPY_PASSWORD) != 0) {
					copyButton.setVisibility(View.GONE);
				} else {
					copyButton.setVisibility(View.VISIBLE);
				}
			}
		}

		return ret;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		// 何もしない
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		// 何もしない
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		// ~0L is all ones, so the masks keep both ids whole. The group id goes to the high 32 bits
		// and the child id to the low bits; for example, group 2 and child 1 give (2 << 32) | 1 =
		// 8589934593.
		return (groupId & ~0L) << 32 | (childId & ~0L);
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return groupId;
	}

	@Override
	public void onClick(View v) {
		// Dispatches by button id; each branch does nothing if its tag is missing or no listener
		// was given.
		switch (v.getId()) {
		case R.id.btn_copy_password: {
			String encryptData = (String) v.getTag(SecretDataTag);
			if (encryptData != null && mOnActionListener != null) {
				mOnActionListener.onClickCopyButton(encryptData);
			}
		}
			break;

		case R.id.btn_password_group_change: {
			Integer targetIndex = (Integer) v.getTag(TargetDataTag);
			if (targetIndex != null && mOnActionListener != null) {
				mOnActionListener.onClickChangeButton(targetIndex.intValue());
			}
		}
			break;

		case R.id.btn_password_group_remove: {
			Integer targetIndex = (Integer) v.getTag(TargetDataTag);
			if (targetIndex != null && mOnActionListener != null) {
				mOnActionListener.onClickRemoveButton(targetIndex.intValue());
			}
		}
			break;
		}
	}
}
