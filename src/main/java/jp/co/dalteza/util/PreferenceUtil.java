package jp.co.dalteza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

/**
 * Reads and writes single values of a named SharedPreferences file (MODE_PRIVATE). The overloads
 * without a file name use the package's default shared preferences.
 */
public class PreferenceUtil {

	private static SharedPreferences getPref(Context context, String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	private static SharedPreferences getDefaultPref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean readPrefBoolean(Context context, String file, String key, boolean defValue) {
		return getPref(context, file).getBoolean(key, defValue);
	}

	public static int readPrefInt(Context context, String file, String key, int defValue) {
		return getPref(context, file).getInt(key, defValue);
	}

	public static int readPrefInt(Context context, String key, int defValue) {
		return getDefaultPref(context).getInt(key, defValue);
	}

	public static long readPrefLong(Context context, String file, String key, long defValue) {
		return getPref(context, file).getLong(key, defValue);
	}

	/** 文字列を取得
	 * 
	 * @return 存在しない場合はnull
	 */
	public static String readPrefString(Context context, String file, String key) {
		return getPref(context, file).getString(key, null);
	}

	public static void writePref(Context context, String file, String key, boolean value) {
		getPref(context, file).edit().putBoolean(key, value).apply();
	}

	public static void writePref(Context context, String file, String key, int value) {
		getPref(context, file).edit().putInt(key, value).apply();
	}

	public static void writePref(Context context, String key, int value) {
		getDefaultPref(context).edit().putInt(key, value).apply();
	}

	public static void writePref(Context context, String file, String key, long value) {
		getPref(context, file).edit().putLong(key, value).apply();
	}

	public static void writePref(Context context, String file, String key, String value) {
		getPref(context, file).edit().putString(key, value).apply();
	}

	public static void registerOnSharedPreferenceChangeListener(Context context, String file, OnSharedPreferenceChangeListener listener) {
		// SharedPreferences keeps listeners weakly; callers hold them as fields (services, views)
		getPref(context, file).registerOnSharedPreferenceChangeListener(listener);
	}
}
