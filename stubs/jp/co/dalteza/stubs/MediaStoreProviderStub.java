package jp.co.dalteza.stubs;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for the device's media store (MediaStore), which is another program on a device and
 * missing here; for runs and tests under Robolectric only.
 * <p>
 * Serves authority "media" with the external images, video and audio tables
 * (content://media/external/TYPE/media), each with the columns ContentAdapter reads: _id,
 * date_modified and _data, kept in SQLite as SqliteProviderStub says. Nothing else is served.
 * <p>
 * Register it in a test or in the start (test code, not the app's manifest):
 * <pre>
 * Robolectric.setupContentProvider(MediaStoreProviderStub.class, MediaStore.AUTHORITY);
 * </pre>
 */
public class MediaStoreProviderStub extends SqliteProviderStub {
	private static final String[] Tables = {"images", "video", "audio"};

	@Override
	protected void createTables(SQLiteDatabase db) {
		for (String table : Tables) {
			db.execSQL("CREATE TABLE " + table + " (" + MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ MediaStore.MediaColumns.DATE_MODIFIED + " INTEGER, " + MediaStore.MediaColumns.DATA + " TEXT)");
		}
	}

	/**
	 * external/TYPE/media gives the table TYPE.
	 */
	@Override
	protected String getTable(Uri uri) {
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
