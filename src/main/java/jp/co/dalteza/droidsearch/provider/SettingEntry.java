/*
 * Maps rows of the setting table to SettingEntry objects and back, converting between Cursor,
 * ContentValues and Bundle forms with one column-name constant per value. The static converters
 * copy each column by name, and SCHEMA, built from the @Entry annotations on this class, drives
 * the generic copy, drop and create steps in changeTable. changeTable rebuilds the table in a
 * fixed order: it reads every old row into memory, drops and recreates the table, then inserts the
 * saved rows through UserSettingProvider with renumbered ids and ENABLE_KEYGUARD set to 0. A
 * static map from package-name strings to two of the int flag fields lets callers read and write
 * those flags by package name through reflection.
 */
package jp.co.dalteza.droidsearch.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dalteza.provider.Entry;
import jp.co.dalteza.provider.EntrySchema;
import jp.co.dalteza.util.LogUtil;

/**
 * Binds this class to the table named by TABLE_NAME.
 */
@Entry.Table(SettingEntry.TABLE_NAME)
public class SettingEntry extends EntryImpl {
	/**
	 * Also used as the log tag for every LogUtil.e call here, and as the table argument to
	 * UserSettingProvider.query and insert in changeTable.
	 */
	public static final String TABLE_NAME = "setting";
	/**
	 * Key for the id field, which this class inherits rather than declares. It is written as a
	 * long in Bundles and ContentValues and read with getLong.
	 */
	public static final String _ID = "_id";
	public static final String SETTING_NAME = "setting_name";
	public static final String SETTING_ICON = "setting_icon";
	public static final String SETTING_AUDIO_VOLUME = "setting_audio_volume";
	public static final String SETTING_TIMEOUT_BL = "setting_timeout_bl";
	public static final String SETTING_BL_BRIGHTNESS = "setting_bl_brightness";
	public static final String ENABLE_WIFI = "enable_wifi";
	public static final String ENABLE_WIMAX = "enable_wimax";
	public static final String ENABLE_MOBILE_NETWORK = "enable_mobile_network";
	public static final String ENABLE_TETHERING = "enable_tethering";
	public static final String ENABLE_BLUETOOTH = "enable_bluetooth";
	public static final String ENABLE_GPS = "enable_gps";
	public static final String ENABLE_AUTO_ROTATE_SCREEN = "enable_autorotatescreen";
	public static final String ENABLE_AUTOMATIC_BRIGHTNESS = "enable_automatic_brightness";
	public static final String ENABLE_KEYGUARD = "enable_keyguard";
	/**
	 * The twenty in-house flags all follow one pattern. Only 01 and 02 can be reached by package
	 * name, through MemberMap.
	 */
	public static final String ENABLE_INHOUSE_APP_01 = "enable_inhouse_app_01";
	public static final String ENABLE_INHOUSE_APP_02 = "enable_inhouse_app_02";
	public static final String ENABLE_INHOUSE_APP_03 = "enable_inhouse_app_03";
	public static final String ENABLE_INHOUSE_APP_04 = "enable_inhouse_app_04";
	public static final String ENABLE_INHOUSE_APP_05 = "enable_inhouse_app_05";
	public static final String ENABLE_INHOUSE_APP_06 = "enable_inhouse_app_06";
	public static final String ENABLE_INHOUSE_APP_07 = "enable_inhouse_app_07";
	public static final String ENABLE_INHOUSE_APP_08 = "enable_inhouse_app_08";
	public static final String ENABLE_INHOUSE_APP_09 = "enable_inhouse_app_09";
	public static final String ENABLE_INHOUSE_APP_10 = "enable_inhouse_app_10";
	public static final String ENABLE_INHOUSE_APP_11 = "enable_inhouse_app_11";
	public static final String ENABLE_INHOUSE_APP_12 = "enable_inhouse_app_12";
	public static final String ENABLE_INHOUSE_APP_13 = "enable_inhouse_app_13";
	public static final String ENABLE_INHOUSE_APP_14 = "enable_inhouse_app_14";
	public static final String ENABLE_INHOUSE_APP_15 = "enable_inhouse_app_15";
	public static final String ENABLE_INHOUSE_APP_16 = "enable_inhouse_app_16";
	public static final String ENABLE_INHOUSE_APP_17 = "enable_inhouse_app_17";
	public static final String ENABLE_INHOUSE_APP_18 = "enable_inhouse_app_18";
	public static final String ENABLE_INHOUSE_APP_19 = "enable_inhouse_app_19";
	public static final String ENABLE_INHOUSE_APP_20 = "enable_inhouse_app_20";

	/**
	 * Maps a package-name string to the public int field that holds its flag. The static block
	 * below fills it once, and it is only read after that. Any package name not in the map makes
	 * getInHouseAppEnable return its default and makes setInHouseAppEnable do nothing.
	 */
	private static final HashMap<String, Field> MemberMap = new HashMap<String, Field>();
	static {
		// Class.getField finds only public fields, so both target fields must stay public and keep
		// these exact names. If the first lookup throws, the second put is never reached and the
		// map stays empty.
		try {
			MemberMap.put("jp.co.dalteza.PrivacyFilter", SettingEntry.class.getField("enableInHouseApp01"));
			MemberMap.put("jp.co.dalteza.LabelDecoration", SettingEntry.class.getField("enableInHouseApp02"));
		} catch (NoSuchFieldException e) {
			LogUtil.e(TABLE_NAME, e.getLocalizedMessage());
		}
	}
	/**
	 * Static initializers run in textual order, so MemberMap is filled before SCHEMA is built.
	 * changeTable uses SCHEMA for cursorToObject, objectToValues, dropTables and createTables.
	 */
	public static final EntrySchema SCHEMA = new EntrySchema(SettingEntry.class);
	
	/**
	 * fromVersion and toVersion are not read, so the same rebuild runs for any version pair. ret
	 * is never changed, so every path returns true.
	 */
	public static boolean changeTable(UserSettingProvider provider, Integer fromVersion, Integer toVersion){
		boolean ret = true;
		Context context = provider.getContext();
		ContentResolver cr = context.getContentResolver();
		// The old rows are all read from this cursor before the table is dropped, so the query
		// must stay ahead of dropTables.
		Cursor oldTableCursor = UserSettingProvider.query(cr, TABLE_NAME, null, null, null, null); 
		// If the query yields no cursor, the table is neither dropped nor recreated and its
		// contents stay as they were.
		if(oldTableCursor != null){
			// The row count is taken once here and bounds the copy loop.
			int size = oldTableCursor.getCount();
			// One entry object is reused for every row. cursorToObject overwrites its mapped
			// fields each time, so nothing carries over from one row to the next.
			SettingEntry tempEntry = new SettingEntry();
			// One ContentValues instance is reused for every row. objectToValues writes into the
			// same object for each row, and ENABLE_KEYGUARD is put again after it. A copy of it
			// is kept for each row.
			ContentValues values = new ContentValues();
			// Holds one snapshot per old row. After the cursor is closed and the table is dropped,
			// this list is the only copy of the old rows until the inserts finish.
			ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
			
			// 端末のキーガードは無効に設定
			values.put(SettingEntry.ENABLE_KEYGUARD, 0);
			
			// An empty table still goes through drop and create below, so it ends up empty with
			// the schema's current columns.
			if(oldTableCursor.getCount() > 0){
				for(int i = 0 ; i < size ; i++){
					// Positions the cursor on row i, so cursorToObject reads that row.
					oldTableCursor.moveToPosition(i);
					SCHEMA.cursorToObject(oldTableCursor, tempEntry);
					// Ids are renumbered densely in cursor order, starting at 1. For example, old
					// rows with ids 3, 7 and 12, returned in that order, are reinserted with ids
					// 1, 2 and 3.
					tempEntry.id = i + 1;
					
					// This can write ENABLE_KEYGUARD from tempEntry's stored value, which is why
					// the put on the next line must come after this call.
					SCHEMA.objectToValues(tempEntry, values);
					// Every reinserted row gets 0 in this column, whatever the old row held.
					values.put(SettingEntry.ENABLE_KEYGUARD, 0);
					
					// The copy constructor takes a snapshot of the current values. Adding values
					// itself would put the same object in the list for every row, so every element
					// would end up holding the last row.
					valuesList.add(new ContentValues(values));
				}
			}
			
			// The cursor is closed before the table it reads is dropped.
			oldTableCursor.close();
			
			// getDatabase comes from UserSettingProvider. acquireReference keeps this database
			// object open across the drop and create steps.
			SQLiteDatabase database = provider.getDatabase().getWritableDatabase();
			database.acquireReference();
			
			// Dropping first and then creating leaves the table with the schema's current layout
			// and no rows. The saved rows are added back only by the loop below.
			SCHEMA.dropTables(database);
			SCHEMA.createTables(database);
			
			// The rows are reinserted through the ContentResolver below, not through this database
			// handle, so the reference is released before the copy loop.
			database.releaseReference();
			
			// Each saved row is inserted one at a time through the ContentResolver, with the
			// renumbered _ID included in its values.
			for(ContentValues rowValues : valuesList){
				UserSettingProvider.insert(cr, TABLE_NAME, rowValues);
			}
		}
		return ret;
	}
	
	/**
	 * Does nothing if either argument is null. Column names are used as Bundle keys, with id as a
	 * long, the three setting strings as Strings and the rest as ints, matching what
	 * entryFromBundle reads back. It does not copy the two lists or mExpandedExtensionList.
	 */
	public static void entryToBundle(SettingEntry fromEntry, Bundle toBundle){
		if(fromEntry != null && toBundle != null){
			toBundle.putLong(_ID, fromEntry.id);
			toBundle.putString(SETTING_NAME, fromEntry.settingName);
			toBundle.putString(SETTING_ICON, fromEntry.settingIcon);
			toBundle.putString(SETTING_AUDIO_VOLUME, fromEntry.settingAudioVolume);
			toBundle.putInt(ENABLE_WIFI, fromEntry.enableWifi);
			toBundle.putInt(ENABLE_WIMAX, fromEntry.enableWimax);
			toBundle.putInt(ENABLE_MOBILE_NETWORK, fromEntry.enableMobileNetwork);
			toBundle.putInt(ENABLE_TETHERING, fromEntry.enableTethering);
			toBundle.putInt(ENABLE_BLUETOOTH, fromEntry.enableBluetooth);
			toBundle.putInt(ENABLE_GPS, fromEntry.enableGps);
			toBundle.putInt(ENABLE_AUTO_ROTATE_SCREEN, fromEntry.enableAutoRotateScreen);
			toBundle.putInt(ENABLE_AUTOMATIC_BRIGHTNESS, fromEntry.enableAutomaticBrightness);
			toBundle.putInt(SETTING_TIMEOUT_BL, fromEntry.settingTimeoutBlSecond);
			toBundle.putInt(SETTING_BL_BRIGHTNESS, fromEntry.settingBlBrightness);
			toBundle.putInt(ENABLE_KEYGUARD, fromEntry.enableKeyguard);
			toBundle.putInt(ENABLE_INHOUSE_APP_01, fromEntry.enableInHouseApp01);
			toBundle.putInt(ENABLE_INHOUSE_APP_02, fromEntry.enableInHouseApp02);
			toBundle.putInt(ENABLE_INHOUSE_APP_03, fromEntry.enableInHouseApp03);
			toBundle.putInt(ENABLE_INHOUSE_APP_04, fromEntry.enableInHouseApp04);
			toBundle.putInt(ENABLE_INHOUSE_APP_05, fromEntry.enableInHouseApp05);
			toBundle.putInt(ENABLE_INHOUSE_APP_06, fromEntry.enableInHouseApp06);
			toBundle.putInt(ENABLE_INHOUSE_APP_07, fromEntry.enableInHouseApp07);
			toBundle.putInt(ENABLE_INHOUSE_APP_08, fromEntry.enableInHouseApp08);
			toBundle.putInt(ENABLE_INHOUSE_APP_09, fromEntry.enableInHouseApp09);
			toBundle.putInt(ENABLE_INHOUSE_APP_10, fromEntry.enableInHouseApp10);
			toBundle.putInt(ENABLE_INHOUSE_APP_11, fromEntry.enableInHouseApp11);
			toBundle.putInt(ENABLE_INHOUSE_APP_12, fromEntry.enableInHouseApp12);
			toBundle.putInt(ENABLE_INHOUSE_APP_13, fromEntry.enableInHouseApp13);
			toBundle.putInt(ENABLE_INHOUSE_APP_14, fromEntry.enableInHouseApp14);
			toBundle.putInt(ENABLE_INHOUSE_APP_15, fromEntry.enableInHouseApp15);
			toBundle.putInt(ENABLE_INHOUSE_APP_16, fromEntry.enableInHouseApp16);
			toBundle.putInt(ENABLE_INHOUSE_APP_17, fromEntry.enableInHouseApp17);
			toBundle.putInt(ENABLE_INHOUSE_APP_18, fromEntry.enableInHouseApp18);
			toBundle.putInt(ENABLE_INHOUSE_APP_19, fromEntry.enableInHouseApp19);
			toBundle.putInt(ENABLE_INHOUSE_APP_20, fromEntry.enableInHouseApp20);
		}
	}

	/**
	 * A Bundle whose _ID is 0, or that has no _ID key (getLong then gives 0), is treated as
	 * holding no entry, and toEntry is returned unchanged, even if it is null. Otherwise toEntry
	 * is filled in place and returned, or a new entry is created when toEntry is null. Missing int
	 * keys read as 0 and missing string keys as null. For example, a Bundle filled by
	 * entryToBundle from an entry with id 5 gives back an entry with id 5; one with id 0 gives
	 * back toEntry.
	 */
	public static SettingEntry entryFromBundle(SettingEntry toEntry, Bundle fromBundle){
		SettingEntry ret = toEntry;
		if(fromBundle != null){
			long id = fromBundle.getLong(_ID);
			if(id != 0){
				if(toEntry == null){
					ret = new SettingEntry();
				}
				ret.id = id;
				ret.settingName = fromBundle.getString(SETTING_NAME);
				ret.settingIcon = fromBundle.getString(SETTING_ICON);
				ret.settingAudioVolume = fromBundle.getString(SETTING_AUDIO_VOLUME);
				ret.enableWifi = fromBundle.getInt(ENABLE_WIFI);
				ret.enableWimax = fromBundle.getInt(ENABLE_WIMAX);
				ret.enableMobileNetwork = fromBundle.getInt(ENABLE_MOBILE_NETWORK);
				ret.enableTethering = fromBundle.getInt(ENABLE_TETHERING);
				ret.enableBluetooth = fromBundle.getInt(ENABLE_BLUETOOTH);
				ret.enableGps = fromBundle.getInt(ENABLE_GPS);
				ret.enableAutoRotateScreen = fromBundle.getInt(ENABLE_AUTO_ROTATE_SCREEN);
				ret.enableAutomaticBrightness = fromBundle.getInt(ENABLE_AUTOMATIC_BRIGHTNESS);
				ret.settingTimeoutBlSecond = fromBundle.getInt(SETTING_TIMEOUT_BL);
				ret.settingBlBrightness = fromBundle.getInt(SETTING_BL_BRIGHTNESS);
				ret.enableKeyguard = fromBundle.getInt(ENABLE_KEYGUARD);
				ret.enableInHouseApp01 = fromBundle.getInt(ENABLE_INHOUSE_APP_01);
				ret.enableInHouseApp02 = fromBundle.getInt(ENABLE_INHOUSE_APP_02);
				ret.enableInHouseApp03 = fromBundle.getInt(ENABLE_INHOUSE_APP_03);
				ret.enableInHouseApp04 = fromBundle.getInt(ENABLE_INHOUSE_APP_04);
				ret.enableInHouseApp05 = fromBundle.getInt(ENABLE_INHOUSE_APP_05);
				ret.enableInHouseApp06 = fromBundle.getInt(ENABLE_INHOUSE_APP_06);
				ret.enableInHouseApp07 = fromBundle.getInt(ENABLE_INHOUSE_APP_07);
				ret.enableInHouseApp08 = fromBundle.getInt(ENABLE_INHOUSE_APP_08);
				ret.enableInHouseApp09 = fromBundle.getInt(ENABLE_INHOUSE_APP_09);
				ret.enableInHouseApp10 = fromBundle.getInt(ENABLE_INHOUSE_APP_10);
				ret.enableInHouseApp11 = fromBundle.getInt(ENABLE_INHOUSE_APP_11);
				ret.enableInHouseApp12 = fromBundle.getInt(ENABLE_INHOUSE_APP_12);
				ret.enableInHouseApp13 = fromBundle.getInt(ENABLE_INHOUSE_APP_13);
				ret.enableInHouseApp14 = fromBundle.getInt(ENABLE_INHOUSE_APP_14);
				ret.enableInHouseApp15 = fromBundle.getInt(ENABLE_INHOUSE_APP_15);
				ret.enableInHouseApp16 = fromBundle.getInt(ENABLE_INHOUSE_APP_16);
				ret.enableInHouseApp17 = fromBundle.getInt(ENABLE_INHOUSE_APP_17);
				ret.enableInHouseApp18 = fromBundle.getInt(ENABLE_INHOUSE_APP_18);
				ret.enableInHouseApp19 = fromBundle.getInt(ENABLE_INHOUSE_APP_19);
				ret.enableInHouseApp20 = fromBundle.getInt(ENABLE_INHOUSE_APP_20);
			}
		}
		return ret;
	}
	
	/**
	 * Reads the row the cursor is currently on, so the caller must position it first.
	 * getColumnIndex returns -1 for a column that is not in the cursor, so the cursor must include
	 * every column listed here. Returns null only for a null cursor.
	 */
	public static SettingEntry cursorToEntry(Cursor cursor){
		SettingEntry ret = null;
		if(cursor != null){
			ret = new SettingEntry();
			ret.id = cursor.getLong(cursor.getColumnIndex(_ID));
			ret.settingName = cursor.getString(cursor.getColumnIndex(SETTING_NAME));
			ret.settingIcon = cursor.getString(cursor.getColumnIndex(SETTING_ICON));
			ret.settingAudioVolume = cursor.getString(cursor.getColumnIndex(SETTING_AUDIO_VOLUME));
			ret.enableWifi = cursor.getInt(cursor.getColumnIndex(ENABLE_WIFI));
			ret.enableWimax = cursor.getInt(cursor.getColumnIndex(ENABLE_WIMAX));
			ret.enableMobileNetwork = cursor.getInt(cursor.getColumnIndex(ENABLE_MOBILE_NETWORK));
			ret.enableTethering = cursor.getInt(cursor.getColumnIndex(ENABLE_TETHERING));
			ret.enableBluetooth = cursor.getInt(cursor.getColumnIndex(ENABLE_BLUETOOTH));
			ret.enableGps = cursor.getInt(cursor.getColumnIndex(ENABLE_GPS));
			ret.enableAutoRotateScreen = cursor.getInt(cursor.getColumnIndex(ENABLE_AUTO_ROTATE_SCREEN));
			ret.enableAutomaticBrightness = cursor.getInt(cursor.getColumnIndex(ENABLE_AUTOMATIC_BRIGHTNESS));
			ret.settingTimeoutBlSecond = cursor.getInt(cursor.getColumnIndex(SETTING_TIMEOUT_BL));
			ret.settingBlBrightness = cursor.getInt(cursor.getColumnIndex(SETTING_BL_BRIGHTNESS));
			ret.enableKeyguard = cursor.getInt(cursor.getColumnIndex(ENABLE_KEYGUARD));
			ret.enableInHouseApp01 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_01));
			ret.enableInHouseApp02 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_02));
			ret.enableInHouseApp03 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_03));
			ret.enableInHouseApp04 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_04));
			ret.enableInHouseApp05 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_05));
			ret.enableInHouseApp06 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_06));
			ret.enableInHouseApp07 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_07));
			ret.enableInHouseApp08 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_08));
			ret.enableInHouseApp09 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_09));
			ret.enableInHouseApp10 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_10));
			ret.enableInHouseApp11 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_11));
			ret.enableInHouseApp12 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_12));
			ret.enableInHouseApp13 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_13));
			ret.enableInHouseApp14 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_14));
			ret.enableInHouseApp15 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_15));
			ret.enableInHouseApp16 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_16));
			ret.enableInHouseApp17 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_17));
			ret.enableInHouseApp18 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_18));
			ret.enableInHouseApp19 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_19));
			ret.enableInHouseApp20 = cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_20));
		}
		return ret;
	}

	/**
	 * Moves the cursor to the given position as a side effect. Returns null for a null cursor or a
	 * position outside 0 to getCount() - 1. For example, position 3 on a two-row cursor returns
	 * null and leaves the cursor where it was.
	 */
	public static SettingEntry cursorToEntry(Cursor cursor, int position){
		SettingEntry ret = null;
		
		if(cursor != null ){
			if(position >= 0 && position < cursor.getCount()){
				cursor.moveToPosition(position);
				
				ret = cursorToEntry(cursor);
			}
		}
		
		return ret;
	}
	
	/**
	 * entry is dereferenced right away, so a null argument throws NullPointerException. The result
	 * includes _ID, so an insert with these values carries the entry's id.
	 */
	public static ContentValues entryToValues(SettingEntry entry){
		ContentValues ret = new ContentValues();
		
		ret.put(_ID, entry.id);
		ret.put(SETTING_NAME, entry.settingName);
		ret.put(SETTING_ICON, entry.settingIcon);
		ret.put(SETTING_AUDIO_VOLUME, entry.settingAudioVolume);
		ret.put(ENABLE_WIFI, entry.enableWifi);
		ret.put(ENABLE_WIMAX, entry.enableWimax);
		ret.put(ENABLE_MOBILE_NETWORK, entry.enableMobileNetwork);
		ret.put(ENABLE_TETHERING, entry.enableTethering);
		ret.put(ENABLE_BLUETOOTH, entry.enableBluetooth);
		ret.put(ENABLE_GPS, entry.enableGps);
		ret.put(ENABLE_AUTO_ROTATE_SCREEN, entry.enableAutoRotateScreen);
		ret.put(ENABLE_AUTOMATIC_BRIGHTNESS, entry.enableAutomaticBrightness);
		ret.put(SETTING_TIMEOUT_BL, entry.settingTimeoutBlSecond);
		ret.put(SETTING_BL_BRIGHTNESS, entry.settingBlBrightness);
		ret.put(ENABLE_KEYGUARD, entry.enableKeyguard);
		ret.put(ENABLE_INHOUSE_APP_01, entry.enableInHouseApp01);
		ret.put(ENABLE_INHOUSE_APP_02, entry.enableInHouseApp02);
		ret.put(ENABLE_INHOUSE_APP_03, entry.enableInHouseApp03);
		ret.put(ENABLE_INHOUSE_APP_04, entry.enableInHouseApp04);
		ret.put(ENABLE_INHOUSE_APP_05, entry.enableInHouseApp05);
		ret.put(ENABLE_INHOUSE_APP_06, entry.enableInHouseApp06);
		ret.put(ENABLE_INHOUSE_APP_07, entry.enableInHouseApp07);
		ret.put(ENABLE_INHOUSE_APP_08, entry.enableInHouseApp08);
		ret.put(ENABLE_INHOUSE_APP_09, entry.enableInHouseApp09);
		ret.put(ENABLE_INHOUSE_APP_10, entry.enableInHouseApp10);
		ret.put(ENABLE_INHOUSE_APP_11, entry.enableInHouseApp11);
		ret.put(ENABLE_INHOUSE_APP_12, entry.enableInHouseApp12);
		ret.put(ENABLE_INHOUSE_APP_13, entry.enableInHouseApp13);
		ret.put(ENABLE_INHOUSE_APP_14, entry.enableInHouseApp14);
		ret.put(ENABLE_INHOUSE_APP_15, entry.enableInHouseApp15);
		ret.put(ENABLE_INHOUSE_APP_16, entry.enableInHouseApp16);
		ret.put(ENABLE_INHOUSE_APP_17, entry.enableInHouseApp17);
		ret.put(ENABLE_INHOUSE_APP_18, entry.enableInHouseApp18);
		ret.put(ENABLE_INHOUSE_APP_19, entry.enableInHouseApp19);
		ret.put(ENABLE_INHOUSE_APP_20, entry.enableInHouseApp20);

		return ret;
	}
	
	/**
	 * Same column reads as cursorToEntry, but it fills ContentValues directly with no entry object
	 * in between. The cursor must already be on the wanted row and must include every column
	 * listed.
	 */
	public static ContentValues cursorToValues(Cursor cursor){
		ContentValues ret = null;
		
		if(cursor != null ){
			ret = new ContentValues();
			
			ret.put(_ID, cursor.getLong(cursor.getColumnIndex(_ID)));
			ret.put(SETTING_NAME, cursor.getString(cursor.getColumnIndex(SETTING_NAME)));
			ret.put(SETTING_ICON, cursor.getString(cursor.getColumnIndex(SETTING_ICON)));
			ret.put(SETTING_AUDIO_VOLUME, cursor.getString(cursor.getColumnIndex(SETTING_AUDIO_VOLUME)));
			ret.put(ENABLE_WIFI, cursor.getInt(cursor.getColumnIndex(ENABLE_WIFI)));
			ret.put(ENABLE_WIMAX, cursor.getInt(cursor.getColumnIndex(ENABLE_WIMAX)));
			ret.put(ENABLE_MOBILE_NETWORK, cursor.getInt(cursor.getColumnIndex(ENABLE_MOBILE_NETWORK)));
			ret.put(ENABLE_TETHERING, cursor.getInt(cursor.getColumnIndex(ENABLE_TETHERING)));
			ret.put(ENABLE_BLUETOOTH, cursor.getInt(cursor.getColumnIndex(ENABLE_BLUETOOTH)));
			ret.put(ENABLE_GPS, cursor.getInt(cursor.getColumnIndex(ENABLE_GPS)));
			ret.put(ENABLE_AUTO_ROTATE_SCREEN, cursor.getInt(cursor.getColumnIndex(ENABLE_AUTO_ROTATE_SCREEN)));
			ret.put(ENABLE_AUTOMATIC_BRIGHTNESS, cursor.getInt(cursor.getColumnIndex(ENABLE_AUTOMATIC_BRIGHTNESS)));
			ret.put(SETTING_TIMEOUT_BL, cursor.getInt(cursor.getColumnIndex(SETTING_TIMEOUT_BL)));
			ret.put(SETTING_BL_BRIGHTNESS, cursor.getInt(cursor.getColumnIndex(SETTING_BL_BRIGHTNESS)));
			ret.put(ENABLE_KEYGUARD, cursor.getInt(cursor.getColumnIndex(ENABLE_KEYGUARD)));
			ret.put(ENABLE_INHOUSE_APP_01, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_01)));
			ret.put(ENABLE_INHOUSE_APP_02, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_02)));
			ret.put(ENABLE_INHOUSE_APP_03, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_03)));
			ret.put(ENABLE_INHOUSE_APP_04, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_04)));
			ret.put(ENABLE_INHOUSE_APP_05, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_05)));
			ret.put(ENABLE_INHOUSE_APP_06, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_06)));
			ret.put(ENABLE_INHOUSE_APP_07, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_07)));
			ret.put(ENABLE_INHOUSE_APP_08, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_08)));
			ret.put(ENABLE_INHOUSE_APP_09, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_09)));
			ret.put(ENABLE_INHOUSE_APP_10, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_10)));
			ret.put(ENABLE_INHOUSE_APP_11, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_11)));
			ret.put(ENABLE_INHOUSE_APP_12, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_12)));
			ret.put(ENABLE_INHOUSE_APP_13, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_13)));
			ret.put(ENABLE_INHOUSE_APP_14, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_14)));
			ret.put(ENABLE_INHOUSE_APP_15, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_15)));
			ret.put(ENABLE_INHOUSE_APP_16, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_16)));
			ret.put(ENABLE_INHOUSE_APP_17, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_17)));
			ret.put(ENABLE_INHOUSE_APP_18, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_18)));
			ret.put(ENABLE_INHOUSE_APP_19, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_19)));
			ret.put(ENABLE_INHOUSE_APP_20, cursor.getInt(cursor.getColumnIndex(ENABLE_INHOUSE_APP_20)));
		}
		
		return ret;
	}
	
	/**
	 * Each annotated field is tied to the column named in its annotation. The static converters
	 * above list these same fields by hand, so a new column has to be added both here and in each
	 * converter.
	 */
	@Entry.Column(SETTING_NAME)
	public String settingName;
	@Entry.Column(SETTING_ICON)
	public String settingIcon;
	@Entry.Column(SETTING_AUDIO_VOLUME)
	public String settingAudioVolume;
	/**
	 * The field name and the column name differ. The column key is SETTING_TIMEOUT_BL, and that
	 * key is what every converter uses.
	 */
	@Entry.Column(SETTING_TIMEOUT_BL)
	public int settingTimeoutBlSecond;
	@Entry.Column(SETTING_BL_BRIGHTNESS)
	public int settingBlBrightness;
	/**
	 * The enable flags are stored as ints. getInHouseAppEnable reads 1 as true and any other value
	 * as false, and setInHouseAppEnable writes only 1 or 0.
	 */
	@Entry.Column(ENABLE_WIFI)
	public int enableWifi;
	@Entry.Column(ENABLE_WIMAX)
	public int enableWimax;
	@Entry.Column(ENABLE_MOBILE_NETWORK)
	public int enableMobileNetwork;
	@Entry.Column(ENABLE_TETHERING)
	public int enableTethering;
	@Entry.Column(ENABLE_BLUETOOTH)
	public int enableBluetooth;
	@Entry.Column(ENABLE_GPS)
	public int enableGps;
	@Entry.Column(ENABLE_AUTO_ROTATE_SCREEN)
	public int enableAutoRotateScreen;
	@Entry.Column(ENABLE_AUTOMATIC_BRIGHTNESS)
	public int enableAutomaticBrightness;
	@Entry.Column(ENABLE_KEYGUARD)
	public int enableKeyguard;
	/**
	 * Looked up by this exact name in the static block. Renaming it makes getField throw, which is
	 * logged, and the package-name lookups stop working.
	 */
	@Entry.Column(ENABLE_INHOUSE_APP_01)
	public int enableInHouseApp01;
	/**
	 * Also looked up by name in the static block, after enableInHouseApp01.
	 */
	@Entry.Column(ENABLE_INHOUSE_APP_02)
	public int enableInHouseApp02;
	@Entry.Column(ENABLE_INHOUSE_APP_03)
	public int enableInHouseApp03;
	@Entry.Column(ENABLE_INHOUSE_APP_04)
	public int enableInHouseApp04;
	@Entry.Column(ENABLE_INHOUSE_APP_05)
	public int enableInHouseApp05;
	@Entry.Column(ENABLE_INHOUSE_APP_06)
	public int enableInHouseApp06;
	@Entry.Column(ENABLE_INHOUSE_APP_07)
	public int enableInHouseApp07;
	@Entry.Column(ENABLE_INHOUSE_APP_08)
	public int enableInHouseApp08;
	@Entry.Column(ENABLE_INHOUSE_APP_09)
	public int enableInHouseApp09;
	@Entry.Column(ENABLE_INHOUSE_APP_10)
	public int enableInHouseApp10;
	@Entry.Column(ENABLE_INHOUSE_APP_11)
	public int enableInHouseApp11;
	@Entry.Column(ENABLE_INHOUSE_APP_12)
	public int enableInHouseApp12;
	@Entry.Column(ENABLE_INHOUSE_APP_13)
	public int enableInHouseApp13;
	@Entry.Column(ENABLE_INHOUSE_APP_14)
	public int enableInHouseApp14;
	@Entry.Column(ENABLE_INHOUSE_APP_15)
	public int enableInHouseApp15;
	@Entry.Column(ENABLE_INHOUSE_APP_16)
	public int enableInHouseApp16;
	@Entry.Column(ENABLE_INHOUSE_APP_17)
	public int enableInHouseApp17;
	@Entry.Column(ENABLE_INHOUSE_APP_18)
	public int enableInHouseApp18;
	@Entry.Column(ENABLE_INHOUSE_APP_19)
	public int enableInHouseApp19;
	@Entry.Column(ENABLE_INHOUSE_APP_20)
	public int enableInHouseApp20;
	
	public ArrayList<AccountsSyncEntry> mAccountsSyncEntryList = new ArrayList<AccountsSyncEntry>();
	public ArrayList<ExtensionEntry> mExtensionEntryList = new ArrayList<ExtensionEntry>();
	public boolean mExpandedExtensionList = false;
	
	/**
	 * Returns the fixed type code 0 for this entry class.
	 */
	@Override
	public int getEntryType() {
		return 0;
	}

	/**
	 * Returns defaultValue for a package name not in MemberMap, or if reading the field throws,
	 * which is only logged. Otherwise the stored int decides the result: 1 gives true, and 0 or 2
	 * give false.
	 */
	public boolean getInHouseAppEnable(String packageName, boolean defaultValue){
		boolean ret = defaultValue;
		Field field = MemberMap.get(packageName);
		if(field != null){
			try {
				if(field.getInt(this) == 1){
					ret = true;
				}else{
					ret = false;
				}
			} catch (Exception e) {
				LogUtil.e(TABLE_NAME, e.getLocalizedMessage());
			}
		}
		return ret;
	}
	
	/**
	 * For a mapped package name, sets the field to 1 or 0 on this object only; nothing here writes
	 * it back to the table. An unmapped name does nothing, and a failed reflective write is only
	 * logged.
	 */
	public void setInHouseAppEnable(String packageName, boolean enable){
		Field field = MemberMap.get(packageName);
		if(field != null){
			int value = 0;
			
			if(enable){
				value = 1;
			}
			
			try {
				field.setInt(this, value);
			} catch (Exception e) {
				LogUtil.e(TABLE_NAME, e.getLocalizedMessage());
			}
		}
	}
}
