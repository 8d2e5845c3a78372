package jp.co.dalteza.droidsearch.provider;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;

import java.lang.reflect.Method;
import java.util.ArrayList;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.provider.Database;
import jp.co.dalteza.provider.EntrySchema;
import jp.co.dalteza.provider.TableContentProvider;
import jp.co.dalteza.util.LogUtil;

public class UserSettingProvider extends TableContentProvider {
	private static final String TAG = "UserSettingProvider";

	private static final String AUTHORITY = "jp.co.dalteza.droidSearch.UserSettingProvider";
	/**
	 * Authority of the second provider that appendUserSettingsFromCustomLockScreen reads rows
	 * from; it is only read, never written.
	 */
	private static final String CLS_AUTHORITY = "jp.co.dalteza.CustomLockScreen.UserSettingProvider";
	private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
	private static final Uri CLS_BASE_URI = Uri.parse("content://" + CLS_AUTHORITY);

	private static final String DATABASE_NAME = "user_setting.db";
	// LOCAL_DATABASE_VERSIONは有効な値域内での改修バージョンを表し、変更があったらインクリメントしていく
	private static final int DATABASE_VERSION = 0x00010000;
	private static final int LOCAL_DATABASE_VERSION = 3;

	private static final String[] MIME_SUBTYPES = { "user_setting" };
	private static final EntrySchema[] ENTRY_SCHEMAS = { ManageDataEntry.SCHEMA, SettingEntry.SCHEMA, AccountsSyncEntry.SCHEMA, ExtensionEntry.SCHEMA, ExtensionExtraEntry.SCHEMA };
	/**
	 * Order matters: openDatabase calls changeTable on these classes in exactly this order during
	 * an upgrade.
	 */
	private static final Class[] ENTRY_CLASSES = { SettingEntry.class, AccountsSyncEntry.class, ExtensionEntry.class, ExtensionExtraEntry.class };// ManageDataEntryは含めない

	/**
	 * Cached id counters, one pair per table; 0 means not yet seeded, so the next getter call
	 * queries the table first. Positive counters only grow and negative ones only shrink while the
	 * process lives.
	 */
	private static long NEXT_USER_SETTING_ID = 0;
	private static long NEXT_TEMP_USER_SETTING_ID = 0;
	private static long NEXT_EXTENSION_ID = 0;
	private static long NEXT_TEMP_EXTENSION_ID = 0;
	private static long NEXT_EXTENSION_EXTRA_ID = 0;
	private static long NEXT_TEMP_EXTENSION_EXTRA_ID = 0;
	private static long NEXT_ACCOUNTS_ID = 0;
	private static long NEXT_TEMP_ACCOUNTS_ID = 0;

	/**
	 * Index in this array is the extension type value, matching ActivityVal, ServiceVal and
	 * BroadcastIntentVal below.
	 */
	private static final String[] ExtensionTypeStrs = { "Activity", "Service", "BroadcastIntent" };
	/**
	 * Index in this array is the extra type value, matching BooleanVal through StringVal below, so
	 * "Int" at index 6 is IntVal.
	 */
	private static final String[] ExtensionExtraTypeStrs = { "Boolean", "Byte", "Char", "CharSequence", "Double", "Float", "Int", "Long", "Short", "String" };
	// ExtensionExtraTypeStrsに対応した入力タイプ
	private static final int[] ExtensionExtraInputType = { 0, 2, 1, 1, 2, 2, 2, 2, 2, 1 };

	// AudioTypeResources、AudioTypes、AudioTypeStrsは同じ順序で対応する
	private static final int[] AudioTypeResources = { R.string.VolumeNormal, R.string.VolumeVibration, R.string.VolumeSilent };
	/**
	 * getRingerMode(String) matches a name in AudioTypeStrs and returns the mode at the same index
	 * here.
	 */
	private static final int[] AudioTypes = { AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT };
	private static final String[] AudioTypeStrs = { "AudioManager.RINGER_MODE_NORMAL", "AudioManager.RINGER_MODE_VIBRATE", "AudioManager.RINGER_MODE_SILENT" };

	/**
	 * Shared mutable objects: getInHouseAppCount sets their installed flag and name, and nothing
	 * in this class sets installed back to false.
	 */
	private static final InHouseApp[] IN_HOUSE_APP_PACKAGES = new InHouseApp[] {
			// PrivacyFilter用
			new InHouseApp("jp.co.dalteza.PrivacyFilter", "jp.co.dalteza.PrivacyFilter.PrivacyFilterExportService", "service_command.load_privacy_filter_color",
					"service_command.stop_privacy_filter", R.string.InHouseApp_PrivacyFilter, 1, R.layout.compoundbutton_child_item),
			// LabelDecoration用
			new InHouseApp("jp.co.dalteza.LabelDecoration", "jp.co.dalteza.LabelDecoration.LabelService", "service_command.start_label", "service_command.stop_label",
					R.string.InHouseApp_LabelDecoration, 1, R.layout.compoundbutton_child_item),
	};

	/**
	 * Package checked by isInstalledCustomLockScreen, which fills in its installed flag, label and
	 * icon; its class and action names are empty.
	 */
	public static final InHouseApp CLS_HOUSE_APP = new InHouseApp("jp.co.dalteza.CustomLockScreen", "", "", "", 0, 1, R.layout.compoundbutton_child_item);

	/**
	 * Must stay declared after ENTRY_SCHEMAS, because static initializers run in textual order and
	 * getEntrySchemaTableNames reads that array.
	 */
	private static final String[] TABLE_NAMES = getEntrySchemaTableNames();

	public static final int DISABLE = 0;
	public static final int ENABLE = 1;

	/**
	 * Extra type codes used by runExtension; each equals the index of its name in
	 * ExtensionExtraTypeStrs.
	 */
	private static final int BooleanVal = 0;
	private static final int ByteVal = 1;
	private static final int CharVal = 2;
	private static final int CharSequenceVal = 3;
	private static final int DoubleVal = 4;
	private static final int FloatVal = 5;
	private static final int IntVal = 6;
	private static final int LongVal = 7;
	private static final int ShortVal = 8;
	private static final int StringVal = 9;

	/**
	 * Launch type codes used by runExtension and runInstalledInHouseApp; each equals the index of
	 * its name in ExtensionTypeStrs.
	 */
	private static final int ActivityVal = 0;
	private static final int ServiceVal = 1;
	private static final int BroadcastIntentVal = 2;

	/**
	 * 0未満ならばテンポラリなデータであることを表すメソッド
	 * 
	 * @param _id
	 * 
	 * @return 0未満ならばテンポラリなデータであることを表す
	 */
	public static boolean isTempId(long _id) {
		// Zero is not temporary; the temp id getters count down from -1, so temporary ids never
		// collide with permanent ones.
		return (_id < 0) ? true : false;
	}

	/**
	 * On first use the counter is seeded from the largest positive _id in setting, then
	 * incremented, so with a stored maximum of 5 the calls return 6, 7, and so on without querying
	 * again. With no positive rows the counter stays 0 and the first result is 1. Synchronized on
	 * the class so two callers never get the same id.
	 */
	public synchronized static long getNextUserSettingId(Context context) {
		// TODO : このメソッド必要か？
		if (NEXT_USER_SETTING_ID == 0) {
			Cursor cursor = null;
			try {
				cursor = query(context.getContentResolver(), "setting", new String[] { "_id" }, "_id>0", null,
						"_id desc limit 1");
				if ((cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToFirst();
					NEXT_USER_SETTING_ID = cursor.getLong(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		NEXT_USER_SETTING_ID++;
		return NEXT_USER_SETTING_ID;
	}

	/**
	 * Mirror of getNextUserSettingId on the negative side: seeded from the smallest negative _id
	 * and decremented, so a stored minimum of -3 gives -4, then -5; an empty result gives -1.
	 */
	public synchronized static long getNextTempUserSettingId(Context context) {
		// TODO : このメソッド必要か？
		if (NEXT_TEMP_USER_SETTING_ID == 0) {
			Cursor cursor = null;
			try {
				cursor = query(context.getContentResolver(), "setting", new String[] { "_id" }, "_id<0", null,
						"_id asc limit 1");
				if ((cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToFirst();
					NEXT_TEMP_USER_SETTING_ID = cursor.getLong(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		NEXT_TEMP_USER_SETTING_ID--;
		return NEXT_TEMP_USER_SETTING_ID;
	}

	/**
	 * Same scheme as getNextUserSettingId, for the extension table; a stored maximum of 9 gives 10
	 * next.
	 */
	public synchronized static long getNextExtensionId(Context context) {
		// TODO : このメソッド必要か？
		if (NEXT_EXTENSION_ID == 0) {
			Cursor cursor = null;
			try {
				cursor = query(context.getContentResolver(), "extension", new String[] { "_id" }, "_id>0", null,
						"_id desc limit 1");
				if ((cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToFirst();
					NEXT_EXTENSION_ID = cursor.getLong(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		NEXT_EXTENSION_ID++;
		return NEXT_EXTENSION_ID;
	}

	/**
	 * Same downward scheme as getNextTempUserSettingId, for the extension table.
	 */
	public synchronized static long getNextTempExtensionId(Context context) {
		// TODO : このメソッド必要か？
		if (NEXT_TEMP_EXTENSION_ID == 0) {
			Cursor cursor = null;
			try {
				cursor = query(context.getContentResolver(), "extension", new String[] { "_id" }, "_id<0", null,
						"_id asc limit 1");
				if ((cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToFirst();
					NEXT_TEMP_EXTENSION_ID = cursor.getLong(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		NEXT_TEMP_EXTENSION_ID--;
		return NEXT_TEMP_EXTENSION_ID;
	}

	/**
	 * Same upward scheme as getNextUserSettingId, for the extension_extra table.
	 */
	public synchronized static long getNextExtensionExtraId(Context context) {
		// TODO : このメソッド必要か？
		if (NEXT_EXTENSION_EXTRA_ID == 0) {
			Cursor cursor = null;
			try {
				cursor = query(context.getContentResolver(), "extension_extra", new String[] { "_id" },
						"_id>0", null,
						"_id desc limit 1");
				if ((cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToFirst();
					NEXT_EXTENSION_EXTRA_ID = cursor.getLong(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		NEXT_EXTENSION_EXTRA_ID++;
		return NEXT_EXTENSION_EXTRA_ID;
	}

	/**
	 * Same downward scheme as getNextTempUserSettingId, for the extension_extra table.
	 */
	public synchronized static long getNextTempExtensionExtraId(Context context) {
		// TODO : このメソッド必要か？
		if (NEXT_TEMP_EXTENSION_EXTRA_ID == 0) {
			Cursor cursor = null;
			try {
				cursor = query(context.getContentResolver(), "extension_extra", new String[] { "_id" },
						"_id<0", null,
						"_id asc limit 1");
				if ((cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToFirst();
					NEXT_TEMP_EXTENSION_EXTRA_ID = cursor.getLong(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		NEXT_TEMP_EXTENSION_EXTRA_ID--;
		return NEXT_TEMP_EXTENSION_EXTRA_ID;
	}

	/**
	 * Same upward scheme as getNextUserSettingId, for the accounts_sync table.
	 */
	public synchronized static long getNextAccountsId(Context context) {
		// TODO : このメソッド必要か？
		if (NEXT_ACCOUNTS_ID == 0) {
			Cursor cursor = null;
			try {
				cursor = query(context.getContentResolver(), "accounts_sync", new String[] { "_id" }, "_id>0",
						null,
						"_id desc limit 1");
				if ((cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToFirst();
					NEXT_ACCOUNTS_ID = cursor.getLong(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		NEXT_ACCOUNTS_ID++;
		return NEXT_ACCOUNTS_ID;
	}

	/**
	 * Same downward scheme as getNextTempUserSettingId, for the accounts_sync table.
	 */
	public synchronized static long getNextTempAccountsId(Context context) {
		// TODO : このメソッド必要か？
		if (NEXT_TEMP_ACCOUNTS_ID == 0) {
			Cursor cursor = null;
			try {
				cursor = query(context.getContentResolver(), "accounts_sync", new String[] { "_id" }, "_id<0",
						null,
						"_id asc limit 1");
				if ((cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToFirst();
					NEXT_TEMP_ACCOUNTS_ID = cursor.getLong(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		NEXT_TEMP_ACCOUNTS_ID--;
		return NEXT_TEMP_ACCOUNTS_ID;
	}

	public static void registerContentObserver(ContentResolver cr, String accessTableName, boolean notifyForDescendents, ContentObserver observer) {
		// A null table name watches the bare authority URI, so with notifyForDescendents true
		// every table of this provider triggers the observer.
		Uri trgUri = (accessTableName == null) ? BASE_URI : Uri.withAppendedPath(BASE_URI, accessTableName);
		cr.registerContentObserver(trgUri, notifyForDescendents, observer);
	}

	public static void unregisterContentObserver(ContentResolver cr, ContentObserver observer) {
		cr.unregisterContentObserver(observer);
	}

	public static Cursor query(ContentResolver cr, String accessTableName, String[] selectValue, String where, String[] whereValue, String orderBy) {
		Uri trgUri = Uri.withAppendedPath(BASE_URI, accessTableName);
		Cursor retCursor = cr.query(trgUri, selectValue, where, whereValue, orderBy);

		return retCursor;
	}

	public static int update(final ContentResolver cr, final String accessTableName, final ContentValues values, final String where, final String[] whereValue) {
		Uri trgUri = Uri.withAppendedPath(BASE_URI, accessTableName);
		int ret = cr.update(trgUri, values, where, whereValue);
		return ret;
	}

	/**
	 * Runs update on a new thread and discards the row count; the caller gets no result and no
	 * exception from that thread.
	 */
	public static void updateAsync(final ContentResolver cr, final String accessTableName, final ContentValues values, final String where, final String[] whereValue) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				update(cr, accessTableName, values, where, whereValue);
			}
		}).start();
	}

	public static Uri insert(ContentResolver cr, String accessTableName, ContentValues values) {
		Uri trgUri = Uri.withAppendedPath(BASE_URI, accessTableName);
		Uri ret = cr.insert(trgUri, values);
		return ret;
	}

	/**
	 * Fire-and-forget insert on its own thread; the new row's Uri is dropped.
	 */
	public static void insertAsync(final ContentResolver cr, final String accessTableName, final ContentValues values) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				insert(cr, accessTableName, values);
			}
		}).start();
	}

	public static int delete(ContentResolver cr, String accessTableName, String where, String[] whereValue) {
		int iRet = 0;
		Uri trgUri = Uri.withAppendedPath(BASE_URI, accessTableName);
		iRet = cr.delete(trgUri, where, whereValue);

		return iRet;
	}

	/**
	 * Fire-and-forget delete on its own thread; the deleted count is dropped.
	 */
	public static void deleteAsync(final ContentResolver cr, final String accessTableName, final String where, final String[] whereValue) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				delete(cr, accessTableName, where, whereValue);
			}
		}).start();
	}

	/**
	 * Refreshes the installed flag and label of each in-house entry from PackageManager. A missing
	 * package is skipped silently, yet ret still counts it, so the result is the size of
	 * IN_HOUSE_APP_PACKAGES.
	 */
	public static int getInHouseAppCount(Context context) {
		PackageManager pm = context.getPackageManager();
		int ret = 0;

		for (InHouseApp houseApp : IN_HOUSE_APP_PACKAGES) {
			try {
				ApplicationInfo appInfo = pm.getApplicationInfo(houseApp.packageName, 0);

				if (appInfo != null) {
					houseApp.installed = true;
					houseApp.name = appInfo.loadLabel(pm).toString();
				}
			} catch (PackageManager.NameNotFoundException ignore) {
			}
			ret++;
		}

		return ret;
	}

	/**
	 * Index counts only entries whose installed flag is set, so the flags must be refreshed first
	 * by getInHouseAppCount. With the first entry absent and the second installed, index 0 returns
	 * the second; an index past the installed ones returns null.
	 */
	public static InHouseApp getInstalledInHouseApp(Context context, int index) {
		InHouseApp ret = null;

		for (InHouseApp houseApp : IN_HOUSE_APP_PACKAGES) {
			if (houseApp.installed) {
				index--;
				if (index < 0) {
					ret = houseApp;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Index into the full array, installed or not; an index outside 0..length-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static InHouseApp getInHouseApp(Context context, int index) {
		return IN_HOUSE_APP_PACKAGES[index];
	}

	/**
	 * Sends each installed app its enable or disable action, chosen per package from the setting
	 * entry, which defaults to disabled.
	 */
	public static void runInstalledAllInHouseApp(Context context, SettingEntry entry) {
		// インストール状態を更新する
		getInHouseAppCount(context);

		for (InHouseApp houseApp : IN_HOUSE_APP_PACKAGES) {
			if (houseApp.installed) {
				runInstalledInHouseApp(context, houseApp, entry.getInHouseAppEnable(houseApp.packageName, false));
			}
		}
	}

	/**
	 * Explicit intent to packageName/className whose action is the enable or disable action. Type
	 * 1 starts a service and type 2 broadcasts; any other type builds the intent but sends
	 * nothing.
	 */
	public static void runInstalledInHouseApp(Context context, InHouseApp houseApp, boolean isEnable) {
		Intent intent = new Intent();
		intent.setClassName(houseApp.packageName, houseApp.className);
		if (isEnable) {
			intent.setAction(houseApp.enableActionName);
		} else {
			intent.setAction(houseApp.disableActionName);
		}

		switch (houseApp.type) {
		case ServiceVal:
			context.startService(intent);
			break;
		case BroadcastIntentVal:
			context.sendBroadcast(intent);
			break;
		}
	}

	/**
	 * Besides returning true when the package is found, caches its label and icon on the shared
	 * CLS_HOUSE_APP for later display.
	 */
	public static boolean isInstalledCustomLockScreen(Context context) {
		PackageManager pm = context.getPackageManager();
		boolean ret = false;

		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(CLS_HOUSE_APP.packageName, 0);

			if (appInfo != null) {
				CLS_HOUSE_APP.installed = true;
				CLS_HOUSE_APP.name = appInfo.loadLabel(pm).toString();
				CLS_HOUSE_APP.icon = appInfo.loadIcon(pm);
				ret = true;
			}
		} catch (PackageManager.NameNotFoundException ignore) {
		}

		return ret;
	}

	/**
	 * Copies every setting row of the second authority into this provider with fresh positive ids,
	 * and its extension and extra rows with them. Each level looks up its children by the source
	 * _id, then inserts the children with the new parent id before inserting the parent row. Any
	 * exception stops the copy and returns false; rows already inserted stay in place.
	 */
	public static synchronized boolean appendUserSettingsFromCustomLockScreen(Context context) {
		ContentResolver cr = context.getContentResolver();
		boolean ret = true;
		Cursor userSettingCursor = null;

		try {
			Uri uri = Uri.withAppendedPath(CLS_BASE_URI, "setting");
			userSettingCursor = cr.query(uri, null, null, null, null);

			if ((userSettingCursor != null) && (userSettingCursor.getCount() > 0)) {
				userSettingCursor.moveToFirst();

				for (int i = 0, sizeI = userSettingCursor.getCount(); i < sizeI; i++) {
					// Source id is kept only to find child rows; the copied row gets
					// newUserSettingId.
					long originalUserSettingId = userSettingCursor.getLong(userSettingCursor.getColumnIndex("_id"));
					long newUserSettingId = getNextUserSettingId(context);
					Cursor extensionCursor = null;

					try {
						uri = Uri.withAppendedPath(CLS_BASE_URI, "extension");
						extensionCursor = cr.query(uri, null, "setting_id=?",
								new String[] { String.valueOf(originalUserSettingId), }, null);

						if ((extensionCursor != null) && (extensionCursor.getCount() > 0)) {
							extensionCursor.moveToFirst();

							for (int j = 0, sizeJ = extensionCursor.getCount(); j < sizeJ; j++) {
								long originalExtensionId = extensionCursor.getLong(extensionCursor.getColumnIndex("_id"));
								// Id is taken before the extras are copied so that each extra can
								// point at it.
								long newExtensionId = getNextExtensionId(context);
								Cursor extensionExtraCursor = null;

								try {
									uri = Uri.withAppendedPath(CLS_BASE_URI, "extension_extra");
									extensionExtraCursor = cr.query(uri, null, "extension_id=?", new String[] { String.valueOf(originalExtensionId), }, null);

									if ((extensionExtraCursor != null) && (extensionExtraCursor.getCount() > 0)) {
										extensionExtraCursor.moveToFirst();

										for (int k = 0, sizeK = extensionExtraCursor.getCount(); k < sizeK; k++) {
											// Copies the current row's columns, then overwrites
											// _id and the parent link so that the source ids never
											// reach this database.
											ContentValues values = ExtensionExtraEntry.cursorToValues(extensionExtraCursor);
											values.put("_id", getNextExtensionExtraId(context));
											values.put("extension_id", newExtensionId);
											insert(cr, "extension_extra", values);
											extensionExtraCursor.moveToNext();
										}
									}
								} finally {
									if (extensionExtraCursor != null) {
										extensionExtraCursor.close();
									}
								}

								ContentValues values = ExtensionEntry.cursorToValues(extensionCursor);
								values.put("_id", newExtensionId);
								values.put("setting_id", newUserSettingId);
								insert(cr, "extension", values);
								extensionCursor.moveToNext();
							}
						}
					} finally {
						if (extensionCursor != null) {
							extensionCursor.close();
						}
					}

					// Reading the parent row is safe here because the nested loops moved only the
					// child cursors, not userSettingCursor.
					ContentValues values = SettingEntry.cursorToValues(userSettingCursor);
					values.put("_id", newUserSettingId);
					insert(cr, "setting", values);
					userSettingCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			ret = false;
		} finally {
			if (userSettingCursor != null) {
				userSettingCursor.close();
			}
		}

		return ret;
	}

	/**
	 * An out-of-range value, negative ones included, is logged and yields null instead of
	 * throwing.
	 */
	public static String getExtensionTypeStr(int extensionType) {
		String ret = null;

		try {
			ret = ExtensionTypeStrs[extensionType];
		} catch (IndexOutOfBoundsException ex) {
			LogUtil.e(TAG, ex.getLocalizedMessage());
		}

		return ret;
	}

	public static int getExtensionTypeSize() {
		return ExtensionTypeStrs.length;
	}

	/**
	 * Case-insensitive lookup, so "service" gives 1; no match, including null, gives -1.
	 */
	public static int getExtensionType(String extensionTypeStr) {
		int ret = -1;
		int size = ExtensionTypeStrs.length;

		for (int i = 0; i < size; i++) {
			if (ExtensionTypeStrs[i].equalsIgnoreCase(extensionTypeStr)) {
				ret = i;
				break;
			}
		}

		return ret;
	}

	/**
	 * Case-insensitive lookup in ExtensionExtraTypeStrs; "long" gives 7 and an unknown name or
	 * null gives -1.
	 */
	public static int getExtensionExtraType(String extensionExtraTypeStr) {
		int ret = -1;
		int size = ExtensionExtraTypeStrs.length;

		for (int i = 0; i < size; i++) {
			if (ExtensionExtraTypeStrs[i].equalsIgnoreCase(extensionExtraTypeStr)) {
				ret = i;
				break;
			}
		}

		return ret;
	}

	public static int getExtensionExtraTypeSize() {
		return ExtensionExtraTypeStrs.length;
	}

	public static String getExtensionExtraTypeStr(int extensionExtraType) {
		String ret = null;

		try {
			ret = ExtensionExtraTypeStrs[extensionExtraType];
		} catch (IndexOutOfBoundsException ex) {
			LogUtil.e(TAG, ex.getLocalizedMessage());
		}

		return ret;
	}

	/**
	 * Looks up the input type paired with an extra type, for example 9 (String) gives 1; an
	 * out-of-range index is logged and gives 0.
	 */
	public static int getExtensionExtraInputType(int extensionType) {
		int ret = 0;

		try {
			ret = ExtensionExtraInputType[extensionType];
		} catch (IndexOutOfBoundsException ex) {
			LogUtil.e(TAG, ex.getLocalizedMessage());
		}

		return ret;
	}

	/**
	 * Builds an explicit intent from an extension row: every extra is parsed by its type code and
	 * added, then action and data are set only when non-empty, and the launch type picks activity,
	 * service or broadcast. A value that fails to parse throws out of this method before anything
	 * is launched.
	 */
	public static void runExtension(Context context, ExtensionEntry extensionEntry) {
		Intent intent = new Intent();

		for (ExtensionExtraEntry extra : extensionEntry.mExtensionExtraEntryList) {
			switch (extra.extraType) {
			case BooleanVal:
				intent.putExtra(extra.extraName, Boolean.parseBoolean(extra.extraValue));
				break;
			case ByteVal:
				// Byte values are parsed as hexadecimal: "7f" gives 127, while "ff" exceeds the
				// byte range and throws NumberFormatException.
				intent.putExtra(extra.extraName, Byte.parseByte(extra.extraValue, 16));
				break;
			case CharVal:
				// Only the first character is used; an empty value throws
				// StringIndexOutOfBoundsException.
				intent.putExtra(extra.extraName, extra.extraValue.charAt(0));
				break;
			case CharSequenceVal:
				// The cast selects the CharSequence overload of putExtra, so the receiver reads it
				// with getCharSequenceExtra rather than getStringExtra.
				intent.putExtra(extra.extraName, (CharSequence) extra.extraValue);
				break;
			case DoubleVal:
				intent.putExtra(extra.extraName, Double.parseDouble(extra.extraValue));
				break;
			case FloatVal:
				intent.putExtra(extra.extraName, Float.parseFloat(extra.extraValue));
				break;
			case IntVal:
				intent.putExtra(extra.extraName, Integer.parseInt(extra.extraValue));
				break;
			case LongVal:
				intent.putExtra(extra.extraName, Long.parseLong(extra.extraValue));
				break;
			case ShortVal:
				intent.putExtra(extra.extraName, Short.parseShort(extra.extraValue));
				break;
			case StringVal:
				intent.putExtra(extra.extraName, extra.extraValue);
				break;
			}
		}

		if ((extensionEntry.actionName != null) && (extensionEntry.actionName.length() > 0)) {
			intent.setAction(extensionEntry.actionName);
		}

		if ((extensionEntry.data != null) && (extensionEntry.data.length() > 0)) {
			Uri dataUri = Uri.parse(extensionEntry.data);
			intent.setData(dataUri);
		}
		intent.setClassName(extensionEntry.packageName, extensionEntry.className);

		switch (extensionEntry.extensionType) {
		case ActivityVal:
			try {
				// NEW_TASK lets startActivity work when context is not an Activity; a missing
				// activity is only logged.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				LogUtil.e(TAG, ex.getLocalizedMessage());
			}

			break;
		case ServiceVal:
			context.startService(intent);
			break;
		// An extension type outside 0..2 falls through the switch and nothing is sent.
		case BroadcastIntentVal:
			context.sendBroadcast(intent);
			break;
		}
	}

	public static int getRingerModeSize() {
		return AudioTypeResources.length;
	}

	/**
	 * index is a position shared by AudioTypeResources, AudioTypes and AudioTypeStrs; values
	 * outside 0..2 throw.
	 */
	public static int getRingerModeResource(int index) {
		return AudioTypeResources[index];
	}

	public static String getRingerModeStr(int index) {
		return AudioTypeStrs[index];
	}

	/**
	 * Case-insensitive match on the constant's name, so "audiomanager.ringer_mode_vibrate" returns
	 * RINGER_MODE_VIBRATE; an unmatched or null name falls back to RINGER_MODE_SILENT.
	 */
	public static int getRingerMode(String audioType) {
		int ret = AudioManager.RINGER_MODE_SILENT;
		int size = AudioTypeStrs.length;

		for (int i = 0; i < size; i++) {
			if (AudioTypeStrs[i].equalsIgnoreCase(audioType)) {
				ret = AudioTypes[i];
				break;
			}
		}

		return ret;
	}

	public static int getRingerMode(int index) {
		return AudioTypes[index];
	}

	@Override
	protected void openDatabase() {
		try {
			Database db = new UserSettingDatabase(getContext(), DATABASE_NAME, DATABASE_VERSION);
			setDatabase(db);

			// MIME TYPEを登録する
			for (int iCount = 0; iCount < ENTRY_SCHEMAS.length; iCount++) {
				// Every table is registered under the same single MIME subtype.
				addMapping(AUTHORITY, ENTRY_SCHEMAS[iCount].getTableName(), MIME_SUBTYPES[0], ENTRY_SCHEMAS[iCount]);
			}

			new Thread(new Runnable() {

				@Override
				public void run() {
					ContentResolver cr = getContext().getContentResolver();
					// -1 means manage_data could not be queried, 0 means no version row yet, and
					// otherwise it is the last stored LOCAL_DATABASE_VERSION.
					int iCurrentDBVer = getDatabaseVersion(cr);

					if (iCurrentDBVer < 0) {
						// 異常、ManageDataテーブルが作られていないのでテーブルを作成する
						SQLiteDatabase database = mDatabase.getWritableDatabase();
						// The reference is held only while manage_data's tables are created and
						// then released.
						database.acquireReference();
						ManageDataEntry.SCHEMA.createTables(database);
						database.releaseReference();
					}

					if (LOCAL_DATABASE_VERSION > iCurrentDBVer) {
						// 本体のバージョンが超えているのでSetting,AccountsSync,Extension,ExtensionExtraの順で変更をかける
						Class[] ThreeIntTypeParam = new Class[] { UserSettingProvider.class, Integer.class, Integer.class };
						for (Class entryClass : ENTRY_CLASSES) {
							try {
								Method changeTableMethod = entryClass.getMethod("changeTable", ThreeIntTypeParam);
								// With a stored version of 1 each class gets changeTable(this, 1,
								// 3). A class lacking the method, or one whose upgrade throws, is
								// logged and the remaining classes still run.
								changeTableMethod.invoke(null, UserSettingProvider.this, iCurrentDBVer, LOCAL_DATABASE_VERSION);
							} catch (Exception ignore) {
								LogUtil.e(TAG, ignore.getLocalizedMessage());
							}
						}

					}

					// Written even when an upgrade step failed, so the same step is not tried
					// again on the next start.
					setDatabaseVersion(cr, LOCAL_DATABASE_VERSION);
				}
			}).start();
		} catch (Exception e) {
			// nothing to do
		}
	}

	public SQLiteOpenHelper getDatabase() {
		return mDatabase;
	}

	/**
	 * Collects each schema's table name in ENTRY_SCHEMAS order, giving the array that
	 * UserSettingDatabase.getTableName returns.
	 */
	private static String[] getEntrySchemaTableNames() {
		int size = ENTRY_SCHEMAS.length, iCount = 0;
		ArrayList<String> tables = new ArrayList<String>();
		for (iCount = 0; iCount < size; iCount++) {
			tables.add(ENTRY_SCHEMAS[iCount].getTableName());
		}

		String[] tableNames = tables.toArray(new String[0]);
		return tableNames;
	}

	/**
	 * Reads the version column named by ManageDataEntry.getKeyName(0). An SQLiteException leaves
	 * the cursor null and gives -1; an empty table or a null cursor gives 0.
	 */
	private static int getDatabaseVersion(ContentResolver cr) {
		int ret = 0;
		String versionName = ManageDataEntry.getKeyName(0);
		Cursor cursor = null;

		try {
			cursor = query(cr, "manage_data", new String[] { versionName }, null, null, null);
		} catch (SQLiteException ex) {
			ret = -1;
		}

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				ret = cursor.getInt(cursor.getColumnIndex(versionName));
			}

			cursor.close();
		}

		return ret;
	}

	/**
	 * Replaces the stored version by updating the row whose column equals the old value, or
	 * inserts the first row when the table is empty; a null cursor makes it do nothing.
	 */
	private static void setDatabaseVersion(ContentResolver cr, int version) {
		String versionName = ManageDataEntry.getKeyName(0);
		Cursor cursor = query(cr, "manage_data", new String[] { versionName }, null, null, null);

		if (cursor != null) {
			ContentValues values = new ContentValues();
			values.put(versionName, version);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				update(cr, "manage_data", values, versionName + "=?", new String[] { cursor.getString(cursor.getColumnIndex(versionName)), });
			} else {
				insert(cr, "manage_data", values);
			}

			cursor.close();
		}
	}

	/**
	 * Supplies the provider's schemas, MIME subtype and table names to the Database base class,
	 * which builds the tables from them.
	 */
	public static final class UserSettingDatabase extends Database {

		public UserSettingDatabase(Context context, String name, int version) {
			super(context, name, version);
		}

		@Override
		public EntrySchema[] getEntrySchema() {
			return ENTRY_SCHEMAS;
		}

		@Override
		public String[] getMimeSubType() {
			return MIME_SUBTYPES;
		}

		@Override
		public String[] getTableName() {
			return TABLE_NAMES;
		}

	}

	/**
	 * Description of a companion package and how to switch it; name, installed and icon begin
	 * empty and are filled by the PackageManager lookups above.
	 */
	public static final class InHouseApp {
		public String packageName;
		public String className;
		public String enableActionName;
		public String disableActionName;
		/**
		 * String resource id given at construction; name later holds the label PackageManager
		 * reports.
		 */
		public int defNameResId;
		public String name;
		/**
		 * Launch type code as in runInstalledInHouseApp: 1 starts a service, 2 sends a broadcast.
		 */
		public int type;
		public int resId;
		public boolean installed = false;
		public Drawable icon;

		public InHouseApp(String packageName, String className, String enableActionName, String disableActionName, int defNameResId, int type, int resId) {
			this.packageName = packageName;
			this.className = className;
			this.enableActionName = enableActionName;
			this.disableActionName = disableActionName;
			this.type = type;
			this.resId = resId;
			this.defNameResId = defNameResId;
		}
	}
}
