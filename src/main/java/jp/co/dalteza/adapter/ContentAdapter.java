/*
 * Backs a list or spinner with media-store rows of up to three kinds (images, video, audio),
 * merged into one list ordered newest first by date_modified. initialize starts one asynchronous
 * CursorCreator query per kind. endDataCreation stores each returned cursor and, once all have
 * arrived and ContentView.setAdapter has asked, attaches the adapter to the view. getItem redoes
 * the merge from the first rows on each call, with compareData choosing the kind whose current row
 * is newest, so cursor positions are state that getItem moves.
 */
package jp.co.dalteza.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import jp.co.dalteza.util.CursorCreator;
import jp.co.dalteza.util.DataCreator;
import jp.co.dalteza.util.LogUtil;

public abstract class ContentAdapter extends BaseAdapter implements ListAdapter, SpinnerAdapter, DataCreator.DataCreatorIf {
	public static final String TAG = "ContentViewAdapter";
	/**
	 * Column indexes shared by every row of mProjections.
	 */
	protected static final int CURSOR_INDEX_ID = 0;
	protected static final int CURSOR_INDEX_DATE_MODIFIED = 1;
	protected static final int CURSOR_INDEX_DATA = 2;
	/**
	 * These three arrays and mDataCursor are indexed by media type: 0 images, 1 video, 2 audio.
	 */
	protected static final Uri[] mTargetUris = { MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI };
	protected static final String[] mSortOrders = { "date_modified DESC", "date_modified DESC",
			"date_modified DESC" };
	protected static final String[][] mProjections = {
			{ MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATA },
			{ MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DATA },
			{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.DATA } };
	protected ContentView mContentView;
	/**
	 * True once every requested cursor has arrived; while true, initialize starts no queries.
	 */
	protected boolean mDataPreparedFlag = false;
	protected boolean mRequestSetAdapter = false;

	protected CursorData[] mDataCursor;
	protected DataSetObserver mObserver;
	protected Context mContext;
	protected CursorCreator mCreator;
	protected int mFirstVisibleItem = 0;
	protected int mVisibleItemCount = 0;

	public ContentAdapter(Context context, ContentView contentView) {
		mContentView = contentView;
		mContext = context;

		// Query results come back to this adapter through endDataCreation; the creator stays
		// resumed until finalize.
		mCreator = new CursorCreator(context, this);
		mCreator.resume();
	}

	public abstract void initialize();

	/**
	 * Types missing from mediaTypes stay null in mDataCursor and count as absent. Each request id
	 * is stored so endDataCreation can route its cursor. Example: {0, 2} queries images and audio
	 * only.
	 */
	protected void initialize(int[] mediaTypes) {
		LogUtil.i(TAG, ".initialize<S>");
		if (mDataPreparedFlag == false) {
			mDataCursor = new CursorData[3];
			for (int i = 0; i < mediaTypes.length; i++) {
				mDataCursor[mediaTypes[i]] = new CursorData();
				CursorCreator.RequestParam param = new CursorCreator.RequestParam();
				param.requestType = 0;
				param.targetUri = mTargetUris[mediaTypes[i]];
				param.projection = mProjections[mediaTypes[i]];
				param.sortOrder = mSortOrders[mediaTypes[i]];
				mDataCursor[mediaTypes[i]].requestId = mCreator.queryAsync(param);
			}
		}
		LogUtil.i(TAG, ".initialize<E>");
	}

	/**
	 * prevCompData[i] holds the date of type i's current row. A value of 0 means read it from the
	 * cursor, and Long.MIN_VALUE means absent or exhausted and also clears enableNext[i]. The
	 * largest value wins, with ties going to the lower index, and the winner is reset to 0 so the
	 * next call rereads its advanced cursor. Example: images at 300, video at 200 and audio absent
	 * give [300, 200, MIN] and return 0.
	 */
	public int compareData(CursorData[] cursorData, Object[] prevCompData, boolean[] enableNext) {
		int ret = -1;
		for (int i = 0; i < 3; i++) {
			if (prevCompData[i] == null) {
				prevCompData[i] = Long.valueOf(0);
			}
			if (((Long) prevCompData[i]).longValue() == 0) {
				if (mDataCursor[i] != null) {
					// Past the last row, a cursor's position equals its count.
					if (mDataCursor[i].cursor.getPosition() < mDataCursor[i].cursor.getCount()) {
						prevCompData[i] = mDataCursor[i].cursor.getLong(CURSOR_INDEX_DATE_MODIFIED);
					} else {
						prevCompData[i] = Long.valueOf(Long.MIN_VALUE);
						enableNext[i] = false;
					}
				} else {
					prevCompData[i] = Long.valueOf(Long.MIN_VALUE);
					enableNext[i] = false;
				}
			}
		}
		if (((Long) prevCompData[0] >= (Long) prevCompData[2]) && ((Long) prevCompData[0] >= (Long) prevCompData[1])) {
			ret = 0;
		} else if (((Long) prevCompData[1] >= (Long) prevCompData[0]) && ((Long) prevCompData[1] >= (Long) prevCompData[2])) {
			ret = 1;
		} else {
			ret = 2;
		}
		prevCompData[ret] = Long.valueOf(0);
		return ret;
	}

	@Override
	public int getCount() {
		int ret = 0;

		for (int i = 0; i < mDataCursor.length; i++) {
			if (mDataCursor[i] != null && mDataCursor[i].cursor != null) {
				ret += mDataCursor[i].cursor.getCount();
			}
		}

		return ret;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False while any requested cursor has not yet arrived.
		boolean ret = true;
		for (int i = 0; i < mDataCursor.length; i++) {
			if (mDataCursor[i] != null && mDataCursor[i].cursor == null) {
				ret = false;
				break;
			}
		}
		LogUtil.d(TAG, ".areAllItemsEnabled: " + ret);
		return ret;
	}

	/**
	 * Rewinds every created cursor, so each slot must already hold one, then advances the winning
	 * cursor once per position, costing time in proportion to position. Returns null past the last
	 * merged row. Example: with images {300, 100} and video {200}, position 1 steps images to 100,
	 * then [100, 200, MIN] returns video.
	 */
	@Override
	public Object getItem(int position) {
		ContentAdapterItem ret = null;
		Object[] prevCompData = new Object[3];
		boolean[] enableNext = new boolean[3];
		int compPosition = 0;

		for (int i = 0; i < 3; i++) {
			enableNext[i] = true;
			if (mDataCursor[i] != null) {
				mDataCursor[i].cursor.moveToFirst();
			}
		}

		while (compPosition <= position) {
			int mediaType = compareData(mDataCursor, prevCompData, enableNext);
			if (compPosition == position) {
				if (mediaType < 3) {
					ret = new ContentAdapterItem();
					ret.mediaType = mediaType;
					ret.cursorPosition = mDataCursor[mediaType].cursor.getPosition();
					ret.mpId = mDataCursor[mediaType].cursor.getLong(CURSOR_INDEX_ID);
					ret.filepath = mDataCursor[mediaType].cursor.getString(CURSOR_INDEX_DATA);
				}
				break;
			} else {
				compPosition++;
				enableNext[mediaType] = mDataCursor[mediaType].cursor.moveToNext();

				if ((enableNext[0] == false) && (enableNext[1] == false) && (enableNext[2] == false)) {
					break;
				}
			}
		}

		return ret;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Only one observer is kept; unregister clears it whatever observer is passed.
		mObserver = observer;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mObserver = null;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void startDataCreation(int requestId) {

	}

	@Override
	public void endDataCreation(int requestId, DataCreator.RequestParam param) {
		LogUtil.i(TAG, ".endDataCreation<S>");
		if (param instanceof CursorCreator.RequestParam) {
			CursorCreator.RequestParam tempParam = (CursorCreator.RequestParam) param;
			boolean completedFlag = true;
			for (int i = 0; i < mDataCursor.length; i++) {
				if (mDataCursor[i] != null) {
					if (mDataCursor[i].requestId == requestId) {
						mDataCursor[i].cursor = (Cursor) tempParam.returnObject;
						mDataCursor[i].cursor.moveToFirst();
					} else {
						// Completion requires every other requested slot to already hold its
						// cursor.
						if (mDataCursor[i].cursor == null) {
							completedFlag = false;
						}
					}
				}
			}

			mDataPreparedFlag = completedFlag;
			// Uses the same monitor as ContentView.setAdapter, so a request made there is served
			// either there, when mDataPreparedFlag is already true, or here.
			synchronized (this) {
				if (completedFlag && mRequestSetAdapter) {
					mContentView.mAdapterView.setAdapter(this);
					mRequestSetAdapter = false;
				}
			}
		}
		LogUtil.i(TAG, ".endDataCreation<E>");
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		mCreator.suspend();
	}
}
