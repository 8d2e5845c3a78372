/*
 * Presents several Cursors as one, interleaving their rows by a sort column named per source, as
 * in a k-way merge. The merged row is the current row of the source holding the smallest value for
 * Asc, or the largest for Desc. moveToFirst and moveToLast put each source on its first or last
 * row and choose among them. moveToNext and moveToPrevious step only the chosen source and choose
 * again, and moveToPosition restarts from the nearer end. mExpectMoveTo records which direction
 * the sources are arranged for. The result is sorted only when each source is already ordered that
 * way.
 */
package jp.co.dalteza.util;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

public class MergedCursor implements Cursor {
	// 参照するCursor
	private Cursor[] mCursors;
	// 現在の参照位置のCursor
	private int mCurrentCursorIndex = -1;
	// 現在、どこの位置を参照しているか
	private int mCurrentPosition = -1;

	// sort(0:Asc, 1:Desc)
	private int mSortType = SortType.Asc;
	// sort用データのカラム位置
	private int[] mSortColumIndexes;
	// 次に移動する方向
	private int mExpectMoveTo = MoveTo.Init;
	// sortableColumnのタイプ情報
	private int mSortableColumnType = FieldType.Null;

	/**
	 * cursors and sortableColumns are indexed in step, so sortableColumns needs at least as many
	 * entries as cursors. Null entries in cursors are skipped by the loops over sources. clone
	 * copies only the array, so the sources themselves are shared, and close closes them.
	 */
	public MergedCursor(Cursor[] cursors, String[] sortableColumns, int sort) {
		mCursors = cursors.clone();
		mSortType = sort;

		// Sources stand on their first rows, so getColumnType can read a value.
		moveToFirst();

		// When this runs, moveToFirst has read no sort value yet, because the type field still
		// held Null. The type is fixed here, once, from the sources' first rows, and requery does
		// not recompute it.
		mSortableColumnType = getColumnType(cursors, sortableColumns);
		mSortColumIndexes = new int[cursors.length];
		int size = cursors.length;
		for (int i = 0; i < size; i++) {
			// Each source gets its own index for its own column name, so sort columns may sit at
			// different positions, and a missing column gives -1.
			mSortColumIndexes[i] = (cursors[i] != null) ? cursors[i].getColumnIndex(sortableColumns[i]) : -1;
		}
		// Stands before the first row, so the first moveToNext moves to it.
		mExpectMoveTo = MoveTo.Init;
		mCurrentPosition = -1;
	}

	@Override
	public void close() {
		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				mCursors[i].close();
			}
		}
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		Cursor tempCursor = MergedCursor.getCurrentCursor(mCursors, mCurrentCursorIndex);
		// Unlike the value getters, this one does nothing when no row is current.
		if (tempCursor != null) {
			tempCursor.copyStringToBuffer(columnIndex, buffer);
		}
	}

	@Override
	public void deactivate() {
		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				mCursors[i].deactivate();
			}
		}
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		// Needs a current row: at index -1 getCurrentCursor yields null and this call throws
		// NullPointerException, and the same holds for each getter below that forwards to the
		// current source.
		Cursor tempCursor = MergedCursor.getCurrentCursor(mCursors, mCurrentCursorIndex);
		return tempCursor.getBlob(columnIndex);
	}

	@Override
	public int getColumnCount() {
		int ret = 0;

		// Metadata comes from the first non-null source only, here and in the column methods
		// below, while getters pass column indexes unchanged to whichever source is current, so
		// the sources need the same column layout.
		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				ret = mCursors[i].getColumnCount();
				break;
			}
		}

		return ret;
	}

	@Override
	public int getColumnIndex(String columnName) {
		int ret = 0;

		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				ret = mCursors[i].getColumnIndex(columnName);
				break;
			}
		}

		return ret;
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		int ret = 0;

		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				ret = mCursors[i].getColumnIndexOrThrow(columnName);
				break;
			}
		}

		return ret;
	}

	@Override
	public String getColumnName(int columnIndex) {
		String ret = null;

		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				ret = mCursors[i].getColumnName(columnIndex);
				break;
			}
		}

		return ret;
	}

	@Override
	public String[] getColumnNames() {
		String[] ret = null;

		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				ret = mCursors[i].getColumnNames();
				break;
			}
		}

		return ret;
	}

	@Override
	public int getCount() {
		// Sums live counts on each call, and moveToPosition and isLast rely on it rather than on a
		// cached total.
		int ret = 0;

		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				ret += mCursors[i].getCount();
			}
		}

		return ret;
	}

	@Override
	public double getDouble(int columnIndex) {
		Cursor tempCursor = MergedCursor.getCurrentCursor(mCursors, mCurrentCursorIndex);
		return tempCursor.getDouble(columnIndex);
	}

	@Override
	public Bundle getExtras() {
		// Extras are read from the current source only, though setExtras writes them to every
		// source.
		Cursor tempCursor = MergedCursor.getCurrentCursor(mCursors, mCurrentCursorIndex);
		return tempCursor.getExtras();
	}

	@Override
	public float getFloat(int columnIndex) {
		Cursor tempCursor = MergedCursor.getCurrentCursor(mCursors, mCurrentCursorIndex);
		return tempCursor.getFloat(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) {
		Cursor tempCursor = MergedCursor.getCurrentCursor(mCursors, mCurrentCursorIndex);
		return tempCursor.getInt(columnIndex);
	}

	@Override
	public long getLong(int columnIndex) {
		Cursor tempCursor = MergedCursor.getCurrentCursor(mCursors, mCurrentCursorIndex);
		return tempCursor.getLong(columnIndex);
	}

	@Override
	public int getPosition() {
		// The position is -1 before the first row and getCount() after the last, as moveToPosition
		// and the step methods set it.
		return mCurrentPosition;
	}

	@Override
	public short getShort(int columnIndex) {
		Cursor tempCursor = MergedCursor.getCurrentCursor(mCursors, mCurrentCursorIndex);
		return tempCursor.getShort(columnIndex);
	}

	@Override
	public String getString(int columnIndex) {
		Cursor tempCursor = MergedCursor.getCurrentCursor(mCursors, mCurrentCursorIndex);
		return tempCursor.getString(columnIndex);
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		// True when any source asks for all move calls.
		boolean ret = false;

		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				ret |= mCursors[i].getWantsAllOnMoveCalls();
			}
		}

		return ret;
	}

	@Override
	public boolean isAfterLast() {
		// True only when every non-null source is after its last row. With no non-null source it
		// stays true. isFirst follows the same all-sources rule, and isBeforeFirst and isLast
		// also answer from the position.
		boolean ret = true;

		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				ret &= mCursors[i].isAfterLast();
			}
		}

		return ret;
	}

	@Override
	public boolean isBeforeFirst() {
		// Position decides first, so the merged cursor reports before-first after construction
		// even though the sources stand on their first rows.
		if (mCurrentPosition < 0) {
			return true;
		}
		boolean ret = true;

		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				ret &= mCursors[i].isBeforeFirst();
			}
		}

		return ret;
	}

	@Override
	public boolean isClosed() {
		// True only when every non-null source is closed, and also when there is no non-null
		// source.
		boolean ret = true;

		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				ret &= mCursors[i].isClosed();
			}
		}

		return ret;
	}

	@Override
	public boolean isFirst() {
		boolean ret = true;

		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				ret &= mCursors[i].isFirst();
			}
		}

		return ret;
	}

	@Override
	public boolean isLast() {
		// Example: with 5 rows, position 4 is last; otherwise every source must itself be on its
		// last row.
		if (getCount() > 0 && mCurrentPosition == getCount() - 1) {
			return true;
		}
		boolean ret = true;

		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				ret &= mCursors[i].isLast();
			}
		}

		return ret;
	}

	@Override
	public boolean isNull(int columnIndex) {
		Cursor tempCursor = MergedCursor.getCurrentCursor(mCursors, mCurrentCursorIndex);
		return tempCursor.isNull(columnIndex);
	}

	@Override
	public boolean move(int offset) {
		// The offset is relative to the merged position: at position 2, move(-3) asks for -1 and
		// fails, leaving the cursor before the first row.
		return moveToPosition(mCurrentPosition + offset);
	}

	@Override
	public boolean moveToFirst() {
		// カーソルをリセットしておく
		boolean ret = false;

		// sort用の情報を構築
		int size = mCursors.length;
		// Any value other than Asc is treated as Desc.
		int tempSortType = (mSortType == SortType.Asc) ? SortType.Asc : SortType.Desc;
		Object[] values = new Object[size];

		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				// Every source is moved to its first row. An empty source records no value. Only
				// when no source has a row, ret stays false and the position and current index
				// are left as they were.
				if (!mCursors[i].moveToFirst()) {
					continue;
				}
				ret = true;

				// The sort value is read with this source's own column index and boxed by one
				// getter for all sources, so compareValues sees matching types.
				switch (mSortableColumnType) {
				case FieldType.Blob:
					values[i] = mCursors[i].getBlob(mSortColumIndexes[i]);
					break;
				case FieldType.Double:
					values[i] = mCursors[i].getDouble(mSortColumIndexes[i]);
					break;
				case FieldType.Float:
					values[i] = mCursors[i].getFloat(mSortColumIndexes[i]);
					break;
				case FieldType.Integer:
					values[i] = mCursors[i].getInt(mSortColumIndexes[i]);
					break;
				case FieldType.Long:
					values[i] = mCursors[i].getLong(mSortColumIndexes[i]);
					break;
				case FieldType.Short:
					values[i] = mCursors[i].getShort(mSortColumIndexes[i]);
					break;
				case FieldType.String:
					values[i] = mCursors[i].getString(mSortColumIndexes[i]);
					break;
				default:
					values[i] = null;
					break;
				}
			}
		}

		// The other sources stay on their first rows, so the next forward step only has to advance
		// the chosen one.
		if (ret) {
			mExpectMoveTo = MoveTo.Next;
			mCurrentPosition = 0;
			mCurrentCursorIndex = decideCurrentCursorIndex(values, tempSortType);
		} else {
			mExpectMoveTo = MoveTo.Init;
		}

		return ret;
	}

	@Override
	public boolean moveToLast() {
		// カーソルをリセットしておく
		boolean ret = false;

		// sort用の情報を構築
		int size = mCursors.length;
		// Reversed so that the largest value wins for Asc: sources [1,4] and [2,3] end on 4 and 3,
		// and the 4 in source 0 becomes the last row at position 3.
		int tempSortType = (mSortType == SortType.Asc) ? SortType.Desc : SortType.Asc;
		Object[] values = new Object[size];

		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				if (!mCursors[i].moveToLast()) {
					continue;
				}
				ret = true;

				switch (mSortableColumnType) {
				case FieldType.Blob:
					values[i] = mCursors[i].getBlob(mSortColumIndexes[i]);
					break;
				case FieldType.Double:
					values[i] = mCursors[i].getDouble(mSortColumIndexes[i]);
					break;
				case FieldType.Float:
					values[i] = mCursors[i].getFloat(mSortColumIndexes[i]);
					break;
				case FieldType.Integer:
					values[i] = mCursors[i].getInt(mSortColumIndexes[i]);
					break;
				case FieldType.Long:
					values[i] = mCursors[i].getLong(mSortColumIndexes[i]);
					break;
				case FieldType.Short:
					values[i] = mCursors[i].getShort(mSortColumIndexes[i]);
					break;
				case FieldType.String:
					values[i] = mCursors[i].getString(mSortColumIndexes[i]);
					break;
				default:
					values[i] = null;
					break;
				}
			}
		}

		if (ret) {
			mExpectMoveTo = MoveTo.Prev;
			mCurrentPosition = getCount() - 1;
			mCurrentCursorIndex = decideCurrentCursorIndex(values, tempSortType);
		} else {
			mExpectMoveTo = MoveTo.Init;
		}

		return ret;
	}

	@Override
	public boolean moveToNext() {
		boolean ret = true;

		// Example, Asc, with sources A=[1,4] and B=[2,3]: after moveToFirst, A is chosen. Each
		// step moves only the chosen source, giving values {4,2}, then {4,3}, then {4,null}, so B,
		// B and A are chosen at positions 1 to 3. The next step finds all values null and returns
		// false at position 4.
		if (mExpectMoveTo == MoveTo.Next) {
			// sort用の情報を構築
			int size = mCursors.length;
			Object[] values = new Object[size];

			Cursor currentCursor = MergedCursor.getCurrentCursor(mCursors, mCurrentCursorIndex);
			// After running past the end the index is -1, so later calls return false and the
			// position stays at the count.
			if (currentCursor == null) {
				return false;
			}
			// A source moved past its last row shows up through isAfterLast below, which turns its
			// value into null so it can no longer be chosen.
			currentCursor.moveToNext();

			for (int i = 0; i < size; i++) {
				if (mCursors[i] != null) {
					switch (mSortableColumnType) {
					case FieldType.Blob:
						values[i] = mCursors[i].isAfterLast() ? null : mCursors[i].getBlob(mSortColumIndexes[i]);
						break;
					case FieldType.Double:
						values[i] = mCursors[i].isAfterLast() ? null : mCursors[i].getDouble(mSortColumIndexes[i]);
						break;
					case FieldType.Float:
						values[i] = mCursors[i].isAfterLast() ? null : mCursors[i].getFloat(mSortColumIndexes[i]);
						break;
					case FieldType.Integer:
						values[i] = mCursors[i].isAfterLast() ? null : mCursors[i].getInt(mSortColumIndexes[i]);
						break;
					case FieldType.Long:
						values[i] = mCursors[i].isAfterLast() ? null : mCursors[i].getLong(mSortColumIndexes[i]);
						break;
					case FieldType.Short:
						values[i] = mCursors[i].isAfterLast() ? null : mCursors[i].getShort(mSortColumIndexes[i]);
						break;
					case FieldType.String:
						values[i] = mCursors[i].isAfterLast() ? null : mCursors[i].getString(mSortColumIndexes[i]);
						break;
					default:
						values[i] = null;
						break;
					}
				}
			}

			mCurrentPosition++;
			mCurrentCursorIndex = decideCurrentCursorIndex(values, mSortType);
			// False once every value is null, that is, once all sources are past their rows.
			ret = (mCurrentCursorIndex >= 0);
		} else {
			// After moveToLast or backward steps, the sources stand for a backward merge, so the
			// forward step is rebuilt from an end through moveToPosition. From Init this also
			// serves as the first step after construction.
			ret = moveToPosition(mCurrentPosition + 1);
		}

		return ret;
	}

	@Override
	public boolean moveToPosition(int position) {
		int size = getCount();
		boolean ret;
		int moveSize;
		int moveTo;

		// Starts from the nearer end. Example: with 10 rows, position 7 starts at the last row and
		// steps back 10 - 1 - 7 = 2 times, while position 3 steps forward 3 times.
		// A position outside the rows fails and leaves the cursor before the first or after the
		// last row.
		if (position < 0 || position >= size) {
			mCurrentPosition = (position < 0) ? -1 : size;
			mCurrentCursorIndex = -1;
			mExpectMoveTo = MoveTo.Init;
			return false;
		}
		// size / 2 uses integer division: with 9 rows, positions 0 to 3 start from the first row
		// and 4 to 8 from the last.
		if (position < size / 2) // from first
		{
			moveTo = MoveTo.Next;
			ret = moveToFirst();
			moveSize = position;
		} else // from last
		{
			moveTo = MoveTo.Prev;
			ret = moveToLast();
			moveSize = size - 1 - position;
		}

		if (ret) {
			// Each step takes the direct path, since moveToFirst and moveToLast set the expected
			// direction. A failed step makes the result false, but the loop keeps going.
			for (int i = 0; i < moveSize; i++) {
				switch (moveTo) {
				case MoveTo.Next:
					ret &= moveToNext();
					break;
				case MoveTo.Prev:
					ret &= moveToPrevious();
					break;
				}
			}
		}

		return ret;
	}

	@Override
	public boolean moveToPrevious() {
		boolean ret = true;

		if (mExpectMoveTo == MoveTo.Prev) {
			// sort用の情報を構築
			int size = mCursors.length;
			Object[] values = new Object[size];

			// Only the current source steps back, and the others still stand on the rows they
			// held.
			MergedCursor.getCurrentCursor(mCursors, mCurrentCursorIndex).moveToPrevious();

			// isBeforeFirst marks a source with no rows left going backward, so its value becomes
			// null.
			for (int i = 0; i < size; i++) {
				if (mCursors[i] != null) {
					switch (mSortableColumnType) {
					case FieldType.Blob:
						values[i] = mCursors[i].isBeforeFirst() ? null : mCursors[i].getBlob(mSortColumIndexes[i]);
						break;
					case FieldType.Double:
						values[i] = mCursors[i].isBeforeFirst() ? null : mCursors[i].getDouble(mSortColumIndexes[i]);
						break;
					case FieldType.Float:
						values[i] = mCursors[i].isBeforeFirst() ? null : mCursors[i].getFloat(mSortColumIndexes[i]);
						break;
					case FieldType.Integer:
						values[i] = mCursors[i].isBeforeFirst() ? null : mCursors[i].getInt(mSortColumIndexes[i]);
						break;
					case FieldType.Long:
						values[i] = mCursors[i].isBeforeFirst() ? null : mCursors[i].getLong(mSortColumIndexes[i]);
						break;
					case FieldType.Short:
						values[i] = mCursors[i].isBeforeFirst() ? null : mCursors[i].getShort(mSortColumIndexes[i]);
						break;
					case FieldType.String:
						values[i] = mCursors[i].isBeforeFirst() ? null : mCursors[i].getString(mSortColumIndexes[i]);
						break;
					default:
						values[i] = null;
						break;
					}
				}
			}

			mCurrentPosition--;
			// The reversed order picks the largest remaining value for Asc, which is the row that
			// comes just before in the merged order.
			mCurrentCursorIndex = decideCurrentCursorIndex(values, (mSortType == SortType.Asc) ? SortType.Desc : SortType.Asc);
			ret = (mCurrentCursorIndex >= 0);
		} else {
			// When the sources are arranged for forward steps or Init, the step is rebuilt through
			// moveToPosition instead.
			ret = moveToPosition(mCurrentPosition - 1);
		}

		return ret;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		// The same observer is registered with each non-null source.
		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				mCursors[i].registerContentObserver(observer);
			}
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				mCursors[i].registerDataSetObserver(observer);
			}
		}
	}

	@Override
	public boolean requery() {
		// True only if every source requeries; the merged position is not reset, so callers should
		// move again afterwards.
		boolean ret = true;

		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				ret &= mCursors[i].requery();
			}
		}

		return ret;
	}

	@Override
	public Bundle respond(Bundle extras) {
		// Sent to the current source only.
		Cursor tempCursor = MergedCursor.getCurrentCursor(mCursors, mCurrentCursorIndex);
		return tempCursor.respond(extras);
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				mCursors[i].setNotificationUri(cr, uri);
			}
		}
	}

	@Override
	public void setExtras(Bundle extras) {
		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				mCursors[i].setExtras(extras);
			}
		}
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				mCursors[i].unregisterContentObserver(observer);
			}
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		int size = mCursors.length;
		for (int i = 0; i < size; i++) {
			if (mCursors[i] != null) {
				mCursors[i].unregisterDataSetObserver(observer);
			}
		}
	}

	/*
	 * 概要:各種get呼び出しを順に試して、sort用カラムの型を識別
	 * android.database.Cursorはカーソルの移動が位置単位なので、
	 * DBカーソル状態では存在しないデータ領域にアクセスするようなケースを想定
	 */
	private static int getColumnType(Cursor[] cursors, String[] sortableColumns) {
		// The type reported by getType decides first. For a null value, getters are tried in the
		// order Integer, Long, Short, String, Float, Double, Blob, and the first that does not
		// throw decides the type. An IndexOutOfBoundsException abandons
		// that cursor and moves on to the next one. Null is returned when no cursor decides.
		int ret = FieldType.Null;

		int size = cursors.length;
		for (int i = 0; i < size; i++) {
			if (cursors[i] != null) {
				int sortableColumnIndex = cursors[i].getColumnIndex(sortableColumns[i]);

				if (sortableColumnIndex >= 0) {
					try {
						// Integer storage maps to Long and float storage to Double, so no value is
						// narrowed when compared.
						switch (cursors[i].getType(sortableColumnIndex)) {
						case Cursor.FIELD_TYPE_INTEGER:
							return FieldType.Long;
						case Cursor.FIELD_TYPE_FLOAT:
							return FieldType.Double;
						case Cursor.FIELD_TYPE_STRING:
							return FieldType.String;
						case Cursor.FIELD_TYPE_BLOB:
							return FieldType.Blob;
						default:
							break;
						}
						cursors[i].getInt(sortableColumnIndex);
						return FieldType.Integer;
					} catch (IndexOutOfBoundsException e) {
					} catch (Exception e) {
						try {
							cursors[i].getLong(sortableColumnIndex);
							return FieldType.Long;
						} catch (IndexOutOfBoundsException e1) {
						} catch (Exception e1) {
							try {
								cursors[i].getShort(sortableColumnIndex);
								return FieldType.Short;
							} catch (IndexOutOfBoundsException e2) {
							} catch (Exception e2) {
								try {
									cursors[i].getString(sortableColumnIndex);
									return FieldType.String;
								} catch (IndexOutOfBoundsException e3) {
								} catch (Exception e3) {
									try {
										cursors[i].getFloat(sortableColumnIndex);
										return FieldType.Float;
									} catch (IndexOutOfBoundsException e4) {
									} catch (Exception e4) {
										try {
											cursors[i].getDouble(sortableColumnIndex);
											return FieldType.Double;
										} catch (IndexOutOfBoundsException e5) {
										} catch (Exception e5) {
											try {
												cursors[i].getBlob(sortableColumnIndex);
												return FieldType.Blob;
											} catch (IndexOutOfBoundsException e6) {
											} catch (Exception e6) {
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Yields null for -1 or any other out-of-range index, and also when the chosen slot holds a
	 * null source.
	 */
	private static Cursor getCurrentCursor(Cursor[] cursors, int currentCursorIndex) {
		Cursor ret = null;

		if (currentCursorIndex >= 0 && currentCursorIndex < cursors.length) {
			ret = cursors[currentCursorIndex];
		}

		return ret;
	}

	/**
	 * Picks the source whose value is the smallest for Asc, or the largest for Desc.
	 * Null entries are skipped, ties keep the lower index, and -1 means every entry was null.
	 * Example: values {5, null, 3} with Asc yield 2.
	 */
	private static int decideCurrentCursorIndex(Object[] values, int sortType) {
		int ret = -1;

		int size = values.length;
		for (int i = 0; i < size; i++) {
			if (values[i] != null) {
				if (ret < 0) // 初期
				{
					ret = i;
				} else {
					int comparison = compareValues(values[i], values[ret]);

					if (sortType == SortType.Asc) // Asc
					{
						if (comparison < 0) {
							ret = i;
						}
					} else // Desc
					{
						if (comparison > 0) {
							ret = i;
						}
					}
				}
			}
		}

		return ret;
	}

	@SuppressWarnings("unchecked")
	private static int compareValues(Object a, Object b) {
		// Byte arrays compare byte by byte as unsigned values, then by length: {0x01,0xFF} beats
		// {0x01,0x02} since 255 - 2 = 253, and {0x01} sorts before {0x01,0x00}.
		if (a instanceof byte[] && b instanceof byte[]) {
			byte[] x = (byte[]) a;
			byte[] y = (byte[]) b;
			int n = Math.min(x.length, y.length);
			for (int k = 0; k < n; k++) {
				int d = (x[k] & 0xff) - (y[k] & 0xff);
				if (d != 0) {
					return d;
				}
			}
			return x.length - y.length;
		}
		// Other values all come from one getter, so they share a boxed type such as Long or String
		// and compareTo accepts them.
		return ((Comparable<Object>) a).compareTo(b);
	}

	public static int getSortType(String order) {
		int ret = SortType.Asc;

		// order must not be null. After trimming, a trailing "desc" word in any case gives Desc,
		// so "name DESC " yields Desc and anything else yields Asc.
		String dest = order.trim().toLowerCase();

		if (dest.matches("(?s)(.*\\s)?desc")) {
			ret = SortType.Desc;
		}

		return ret;
	}

	/**
	 * With Null, no getter runs, every sort value stays null and decideCurrentCursorIndex never
	 * picks a source, so no row becomes current.
	 */
	private interface FieldType {
		public static final int Blob = 0;
		public static final int Float = 1;
		public static final int Double = 2;
		public static final int Integer = 3;
		public static final int Long = 4;
		public static final int Null = 5;
		public static final int Short = 6;
		public static final int String = 7;
	}

	/**
	 * Next is set by moveToFirst and Prev by moveToLast. Init is set when moveToFirst or
	 * moveToLast finds no rows, on an out-of-range position, and after construction.
	 */
	private interface MoveTo {
		public static final int Init = 0;
		public static final int Next = 1;
		public static final int Prev = 2;
	}

	/**
	 * These are the values of the constructor's sort argument, and getSortType derives one from an
	 * order string.
	 */
	public interface SortType {
		public static final int Asc = 0;
		public static final int Desc = 1;
	}

	@Override
	public int getType(int columnIndex) {
		Cursor tempCursor = MergedCursor.getCurrentCursor(mCursors, mCurrentCursorIndex);
		return tempCursor.getType(columnIndex);
	}

	@Override
	public Uri getNotificationUri() {
		// The sources' notification URIs are not consulted.
		return null;
	}
}
