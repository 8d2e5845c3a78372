package jp.co.dalteza.stubs;

import android.database.sqlite.SQLiteDatabase;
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
public class CustomLockScreenProviderStub extends SqliteProviderStub {
	public static final String AUTHORITY = "jp.co.dalteza.CustomLockScreen.UserSettingProvider";
	private static final String[] TABLES = { "setting", "extension", "extension_extra" };

	@Override
	protected void createTables(SQLiteDatabase db) {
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
	protected String getTable(Uri uri) {
		String table = uri.getPath().substring(1);
		for (String name : TABLES) {
			if (name.equals(table)) {
				return name;
			}
		}
		throw new IllegalArgumentException("Unknown Uri: " + uri);
	}
}
