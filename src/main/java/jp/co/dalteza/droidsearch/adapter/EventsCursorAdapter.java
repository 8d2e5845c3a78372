/*
 * Loads calendar events from a content URI and builds an in-memory MatrixCursor for display. Rows
 * with a LAST_DATE are copied as they are. Rows without one but with an RRULE are expanded into
 * one row per occurrence through RecurrenceRuleHelper, which calls back into
 * LocalRecurrenceRuleHandler. All rows are then sorted by DTSTART and the result replaces the
 * adapter's cursor on the main thread. The raw query cursor stays open in mCursorFromDB until the
 * next query or release.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import jp.co.dalteza.util.RecurrenceRuleHelper;

public class EventsCursorAdapter extends CommonCursorAdapter {
	private Cursor mCursorFromDB;

	/**
	 * This is 20 years of 365.25 days: 31,557,600,000 ms per year × 20 = 631,152,000,000 ms.
	 */
	private static final long MaxEventRecurrenceTermMS = (long) (20L * 365.25 * 24 * 60 * 60 * 1000);
	private long mMaxEventRecurrenceTermMS = MaxEventRecurrenceTermMS;
	/**
	 * Start of the term that recurring events are expanded over, or -1 for each event's own start.
	 */
	private long mRecurrenceStartMS = -1;

	/**
	 * The handler is kept across queries. Its DTSTART/DTEND column indexes are looked up once and
	 * reused by later queries.
	 */
	private LocalRecurrenceRuleHandler mRecurrenceRuleHandler = new LocalRecurrenceRuleHandler();

	public EventsCursorAdapter(Context context, AbstractCommonAdapter.CommonAdapterCallback callback) {
		super(context, callback);
	}

	/**
	 * This sets how far recurrences are expanded. It is measured from each event's start, or from
	 * the recurrence start if one is set.
	 */
	public void setMaxRecurrenceTermMS(long maxEventRecurrenceTermMS) {
		mMaxEventRecurrenceTermMS = maxEventRecurrenceTermMS;
	}

	/**
	 * Recurring events are then expanded over the term from this start, not from their own start:
	 * occurrences before it are left out.
	 */
	public void setRecurrenceStartMS(long recurrenceStartMS) {
		mRecurrenceStartMS = recurrenceStartMS;
	}

	@Override
	@SuppressLint("InlinedApi")
	public void query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ContentResolver cr = mContext.getContentResolver();
		Cursor tempCursor = null;

		try {
			// A null or empty result skips everything up to the finally block, so the displayed
			// cursor is left unchanged.
			tempCursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);

			if ((tempCursor != null) && (tempCursor.getCount() > 0)) {
				// 臨時のカーソルを作成
				String[] allColumnNames = tempCursor.getColumnNames();
				MatrixCursor expandedRecurrenceCursor = new MatrixCursor(tempCursor.getColumnNames());
				ArrayList<String> columnValues = new ArrayList<String>();
				ArrayList<String[]> rows = new ArrayList<String[]>();

				// The handler is pointed at this query's row list and source cursor. Its callbacks
				// then copy from the current tempCursor row.
				mRecurrenceRuleHandler.mExpandedRows = rows;
				mRecurrenceRuleHandler.mOriginalCursor = tempCursor;

				// 再発イベント分をカーソルに追加する
				tempCursor.moveToFirst();
				while (!tempCursor.isAfterLast()) {
					// These indexes are set only while still -1, so the first query's column
					// layout is used from then on.
					if (mRecurrenceRuleHandler.mDTStartIndex < 0) {
						mRecurrenceRuleHandler.mDTStartIndex = tempCursor.getColumnIndex(Events.DTSTART);
					}

					if (mRecurrenceRuleHandler.mDTEndIndex < 0) {
						mRecurrenceRuleHandler.mDTEndIndex = tempCursor.getColumnIndex(Events.DTEND);
					}

					String lastDate = tempCursor.getString(tempCursor.getColumnIndex(Events.LAST_DATE));

					// 最終日付がある場合は、tempCursorから値をそのままコピーする
					if (lastDate != null) {
						// Each column is read as a String, so the MatrixCursor holds text values
						// for every row.
						columnValues.clear();
						int columnSize = allColumnNames.length;

						for (int columnIndex = 0; columnIndex < columnSize; columnIndex++) {
							columnValues.add(tempCursor.getString(columnIndex));
						}

						rows.add(columnValues.toArray(new String[0]));
					} else {
						// A row with neither LAST_DATE nor RRULE adds no row at all.
						String rRule = tempCursor.getString(tempCursor.getColumnIndex(Events.RRULE));

						// RRULEがある場合のみ再発イベントを展開する
						if (rRule != null) {
							Calendar startDate = Calendar.getInstance();
							startDate.setTimeInMillis(Long.parseLong(tempCursor.getString(tempCursor.getColumnIndex(Events.DTSTART))));
							RecurrenceRuleHelper helper = new RecurrenceRuleHelper();

							// This makes expansion end at recurrence start plus the maximum term.
							// For example, an event start of 1,000, a recurrence start of 5,000
							// and a maximum of 10,000 give a term of 14,000, ending at 15,000.
							long termMS = (mRecurrenceStartMS < 0) ? mMaxEventRecurrenceTermMS : mRecurrenceStartMS + mMaxEventRecurrenceTermMS - startDate.getTimeInMillis();

							helper.parseRecurrenceRules(startDate, termMS, rRule, mRecurrenceRuleHandler, expandedRecurrenceCursor);
						}
					}

					tempCursor.moveToNext();
				}

				// Occurrences follow the row they were expanded from, so the rows are put in DTSTART
				// order here.
				final int dtStartIndex = mRecurrenceRuleHandler.mDTStartIndex;
				// Each DTSTART string is parsed as a long, so the order is numeric rather than
				// text order.
				Collections.sort(rows, new Comparator<String[]>() {
					@Override
					public int compare(String[] lhs, String[] rhs) {
						return Long.valueOf(lhs[dtStartIndex]).compareTo(Long.valueOf(rhs[dtStartIndex]));
					}
				});
				for (String[] row : rows) {
					expandedRecurrenceCursor.addRow(row);
				}

				// Unregistering first keeps the observer registered only once, for the latest URI
				// and its descendants.
				cr.unregisterContentObserver(mObserver);
				cr.registerContentObserver(uri, true, mObserver);
				// The cursor swap and notifyDataSetChanged run on the main thread. From any other
				// thread they are posted to mHandler instead.
				if (Thread.currentThread().equals(mContext.getMainLooper().getThread())) {
					if (mCursor != null) {
						mCursor.close();
					}

					mCursor = expandedRecurrenceCursor;
					notifyDataSetChanged();
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mCursor != null) {
								mCursor.close();
							}

							mCursor = expandedRecurrenceCursor;
							notifyDataSetChanged();
						}
					});
				}
			}
		} finally {
			// The previous query cursor is closed here, even when the new result is empty.
			if (mCursorFromDB != null) {
				mCursorFromDB.close();
			}

			// The new query cursor is kept open until the next query or release, even when it is
			// null or empty.
			mCursorFromDB = tempCursor;
		}
	}

	/**
	 * The cursor read from the calendar store is closed too.
	 */
	@Override
	public void release() {
		super.release();
		if (mCursorFromDB != null) {
			mCursorFromDB.close();
		}
	}

	/**
	 * This callback target receives each expanded occurrence from RecurrenceRuleHelper while the
	 * source row is current in mOriginalCursor.
	 */
	private class LocalRecurrenceRuleHandler implements RecurrenceRuleHelper.RecurrenceRuleHandler {
		private int mDTStartIndex = -1;
		private int mDTEndIndex = -1;
		private ArrayList<String[]> mExpandedRows;
		private Cursor mOriginalCursor;

		@Override
		public void addRecurrenceEvent(Calendar addEventDateTime, Object userData) {
			// 再発イベント用のカーソルに追加する
			if ((mExpandedRows != null) && (mOriginalCursor != null) && (addEventDateTime.getTimeInMillis() >= mRecurrenceStartMS)) {
				// When no recurrence start is set, the limit is -1, so no occurrence at a
				// non-negative time is dropped.
				ArrayList<String> columnValues = new ArrayList<String>();

				int columnSize = mOriginalCursor.getColumnCount();
				for (int columnIndex = 0; columnIndex < columnSize; columnIndex++) {
					// Both DTSTART and DTEND get the occurrence time. Every other column is copied
					// from the source event row.
					if (columnIndex == mDTStartIndex) {
						columnValues.add(String.valueOf(addEventDateTime.getTimeInMillis()));
					} else if (columnIndex == mDTEndIndex) {
						columnValues.add(String.valueOf(addEventDateTime.getTimeInMillis()));
					} else {
						columnValues.add(mOriginalCursor.getString(columnIndex));
					}
				}

				mExpandedRows.add(columnValues.toArray(new String[0]));
			}
		}
	}
}
