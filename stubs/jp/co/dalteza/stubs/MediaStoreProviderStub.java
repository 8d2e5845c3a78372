package jp.co.dalteza.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for the device's media store (MediaStore), which is another program on a device and
 * missing here; for runs and tests under Robolectric only.
 * <p>
 * Serves authority "media" with the external images, video and audio tables
 * (content://media/external/TYPE/media), each with the columns ContentAdapter reads: _id,
 * date_modified and _data, kept in an in-memory SQLite database that lives as long as the provider
 * instance. query passes projection, selection, selectionArgs and sortOrder to SQLite as given;
 * insert returns the new row's Uri. Nothing else is served.
 * <p>
 * Register it in a test or in the start (test code, not the app's manifest):
 * <pre>
 * Robolectric.setupContentProvider(MediaStoreProviderStub.class, MediaStore.AUTHORITY);
 * </pre>
 */
public class MediaStoreProviderStub extends ContentProvider {
	private static final String[] Tables = {"images", "video", "audio"};

	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// name null: an in-memory database
		mOpenHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String table : Tables) {
					db.execSQL("CREATE TABLE " + table + " (" + MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ MediaStore.MediaColumns.DATE_MODIFIED + " INTEGER, " + MediaStore.MediaColumns.DATA + " TEXT)");
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mOpenHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, mOpenHelper.getWritableDatabase().insertOrThrow(getTable(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * external/TYPE/media gives the table TYPE.
	 */
	private static String getTable(Uri uri) {
		if (uri.getPathSegments().size() == 3 && "external".equals(uri.getPathSegments().get(0))
				&& "media".equals(uri.getPathSegments().get(2))) {
			for (String table : Tables) {
				if (table.equals(uri.getPathSegments().get(1))) {
					return table;
				}
			}
		}
		throw new IllegalArgumentException("Unknown Uri: " + uri);
	}
}
