/*
 * Pairs one asynchronous query's request id with the cursor it returns, and closes that cursor
 * when collected.
 */
package jp.co.dalteza.adapter;

import android.database.Cursor;

public class CursorData {
	public Cursor cursor;
	public int requestId;
	public String sortColumnName;

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (cursor != null) {
			cursor.close();
		}
	}
}
