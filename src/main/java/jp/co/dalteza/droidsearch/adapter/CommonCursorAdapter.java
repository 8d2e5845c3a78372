/*
 * Adapter over a Cursor from a ContentResolver query, watching the queried URI so database changes
 * reach the callback. query runs the query on the calling thread, moves the content observer to
 * the new URI and then swaps the cursor on the main thread, closing the one it replaces; called
 * off the main thread, it posts the swap and waits for it. queryAsync runs query on a new thread
 * so its caller never blocks, and release ends the observation and closes the cursor.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

public class CommonCursorAdapter extends AbstractCommonAdapter {
	protected Cursor mCursor;
	protected Handler mHandler;
	protected LocalContentObserver mObserver;

	public CommonCursorAdapter(Context context, CommonAdapterCallback callback){
		super(context, callback);
		
		mHandler = new Handler(context.getMainLooper());
		mObserver = new LocalContentObserver(mHandler);
	}
	
	public void query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder){
		Context context = mContext;
		final ContentResolver cr = context.getContentResolver();
		final Cursor tempCursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
		// Unregistering first keeps a single registration, so only the latest URI and its
		// descendants trigger onChange.
		cr.unregisterContentObserver(mObserver);
		cr.registerContentObserver(uri, true, mObserver);
		
		if (Thread.currentThread().equals(context.getMainLooper().getThread())) {
			if(mCursor != null){
				mCursor.close();
			}
			mCursor = tempCursor;
			notifyDataSetChanged();
		} else {
			// swap the cursor on the UI thread and block until it has been done
			synchronized (this) {
				// The posted task closes the old cursor and wakes this thread under the same
				// monitor; holding it while posting keeps notify from running before wait.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (CommonCursorAdapter.this) {
							if(mCursor != null){
								mCursor.close();
							}
							mCursor = tempCursor;

							CommonCursorAdapter.this.notify();
						}
						
						// Runs after the waiting thread has been woken, outside the monitor.
						notifyDataSetChanged();
					}
				});
				try {
					wait();
				} catch (Exception e) {
				}
			}
		}
	}

	public void queryAsync(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder){
		new Thread(new Runnable() {
			@Override
			public void run() {
				query(uri, projection, selection, selectionArgs, sortOrder);
			}
		}).start();
	}

	/**
	 * Stops watching the queried URI and closes the cursor. Call it on the UI thread once the
	 * adapter is no longer shown.
	 */
	public void release(){
		mContext.getContentResolver().unregisterContentObserver(mObserver);
		if(mCursor != null){
			mCursor.close();
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getItem(groupPosition);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows exist only for positions below the cursor's count; with no cursor nothing is
		// selectable.
		return mCursor != null && mCursor.getCount() > groupPosition;
	}

	@Override
	public int getCount() {
		return mCursor == null ? 0 : mCursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		// Returns the shared cursor moved to the row, so a later getItem call moves the same
		// object an earlier caller is holding.
		mCursor.moveToPosition(position);
		return mCursor;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEnabled(int position) {
		return mCursor != null && mCursor.getCount() > position;
	}
	
	/**
	 * Built with the main-looper Handler, so onChange is delivered on the main thread and
	 * forwarded to the callback together with this adapter.
	 */
	protected class LocalContentObserver extends ContentObserver{

		public LocalContentObserver(Handler handler) {
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			mCallback.onDatabaseChange(CommonCursorAdapter.this, selfChange);
		}
	}
}
