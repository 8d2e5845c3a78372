package jp.co.dalteza.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The part the provider stand-ins (other programs' content providers, missing here) share; for runs
 * and tests under Robolectric only.
 * <p>
 * Keeps the tables a subclass creates in an in-memory SQLite database that lives as long as the
 * provider instance. query passes projection, selection, selectionArgs and sortOrder to SQLite as
 * given; insert returns the new row's Uri; changes notify observers of the Uri; update and delete
 * change nothing.
 */
public abstract class SqliteProviderStub extends ContentProvider {
	private SQLiteOpenHelper mOpenHelper;

	protected abstract void createTables(SQLiteDatabase db);

	/**
	 * @throws IllegalArgumentException for a Uri the stand-in does not serve
	 */
	protected abstract String getTable(Uri uri);

	@Override
	public boolean onCreate() {
		// name null: an in-memory database
		mOpenHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				createTables(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mOpenHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mOpenHelper.getWritableDatabase().insertOrThrow(getTable(uri), null, values);
		Uri rowUri = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
