package jp.co.dalteza.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the user-setting provider of the app jp.co.dalteza.CustomLockScreen, which is
 * another program on a device and missing here; for runs and tests under Robolectric only.
 * <p>
 * Serves authority "jp.co.dalteza.CustomLockScreen.UserSettingProvider" with the three tables the
 * "append from CLS" import reads, kept in an in-memory SQLite database that lives as long as the
 * provider instance:
 * <ul>
 * <li>content://AUTHORITY/setting: _id, setting_name, setting_icon, setting_audio_volume,
 * setting_timeout_bl, setting_bl_brightness, enable_wifi, enable_wimax, enable_mobile_network,
 * enable_tethering, enable_bluetooth, enable_gps, enable_autorotatescreen,
 * enable_automatic_brightness, enable_keyguard, enable_inhouse_app_01 .. enable_inhouse_app_20</li>
 * <li>content://AUTHORITY/extension: _id, setting_id, extension_type, package_name, class_name,
 * action_name, data</li>
 * <li>content://AUTHORITY/extension_extra: _id, extension_id, extra_type, extra_name, extra_value</li>
 * </ul>
 * query passes projection, selection, selectionArgs and sortOrder to SQLite as given; insert keeps
 * a given _id and returns the new row's Uri; update and delete change nothing. Row Uris (/table/#)
 * are not served.
 * <p>
 * Register it in a test or in the start (test code, not the app's manifest), with the package
 * installed so the app offers the import:
 * <pre>
 * Robolectric.setupContentProvider(CustomLockScreenProviderStub.class, CustomLockScreenProviderStub.AUTHORITY);
 * PackageInfo info = new PackageInfo();
 * info.packageName = "jp.co.dalteza.CustomLockScreen";
 * info.applicationInfo = new ApplicationInfo();
 * info.applicationInfo.packageName = info.packageName;
 * Shadows.shadowOf(context.getPackageManager()).installPackage(info);
 * </pre>
 * then insert its settings through the ContentResolver.
 */
public class CustomLockScreenProviderStub extends ContentProvider {
	public static final String AUTHORITY = "jp.co.dalteza.CustomLockScreen.UserSettingProvider";
	private static final String[] TABLES = { "setting", "extension", "extension_extra" };

	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// name null: an in-memory database
		mOpenHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				StringBuilder setting = new StringBuilder("CREATE TABLE setting (_id INTEGER PRIMARY KEY, setting_name TEXT, setting_icon TEXT, "
						+ "setting_audio_volume TEXT, setting_timeout_bl INTEGER, setting_bl_brightness INTEGER, enable_wifi INTEGER, "
						+ "enable_wimax INTEGER, enable_mobile_network INTEGER, enable_tethering INTEGER, enable_bluetooth INTEGER, "
						+ "enable_gps INTEGER, enable_autorotatescreen INTEGER, enable_automatic_brightness INTEGER, enable_keyguard INTEGER");
				for (int i = 1; i <= 20; i++) {
					setting.append(String.format(", enable_inhouse_app_%02d INTEGER", i));
				}
				db.execSQL(setting.append(")").toString());
				db.execSQL("CREATE TABLE extension (_id INTEGER PRIMARY KEY, setting_id INTEGER, extension_type INTEGER, "
						+ "package_name TEXT, class_name TEXT, action_name TEXT, data TEXT)");
				db.execSQL("CREATE TABLE extension_extra (_id INTEGER PRIMARY KEY, extension_id INTEGER, extra_type INTEGER, "
						+ "extra_name TEXT, extra_value TEXT)");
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

	private static String getTable(Uri uri) {
		String table = uri.getPath().substring(1);
		for (String name : TABLES) {
			if (name.equals(table)) {
				return name;
			}
		}
		throw new IllegalArgumentException("Unknown Uri: " + uri);
	}
}
