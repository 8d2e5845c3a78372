/*
 * Maps one row of the talk_data table onto public fields: an XML id, a language code, content
 * text, six date, time and API-version condition strings, and twenty extra condition strings. The
 * row is copied between the entry and a Bundle, a Cursor and ContentValues, each keyed by the same
 * column-name constants. A static reflection table, built at class load, links each condition
 * column name to its field, so setCondValue can assign a condition by column name without a
 * switch. The Bundle and ContentValues copies also carry the inherited id under _id, and reading a
 * Bundle back is skipped when that id is 0.
 */
package jp.co.dalteza.droidsearch.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.HashMap;

import jp.co.dalteza.provider.Entry;
import jp.co.dalteza.provider.EntrySchema;
import jp.co.dalteza.util.LogUtil;

@Entry.Table(TalkDataEntry.TABLE_NAME)
public class TalkDataEntry extends EntryImpl {
    /**
     * Declared before TABLE_NAME. The order does no harm because TABLE_NAME is a compile-time
     * constant, inlined wherever it is used.
     */
    public static final EntrySchema SCHEMA = new EntrySchema(TalkDataEntry.class);
    public static final String TABLE_NAME = "talk_data";
    /**
     * These column names are also the Bundle keys in entryToBundle and entryFromBundle and the
     * ContentValues keys in entryToValues, so renaming one changes all three formats at once.
     */
    public static final String XML_ID = "xml_id";
    public static final String LANG_CODE = "lang_code";
    public static final String CONTENT = "content";
    public static final String COND_YEAR = "cond_year";
    public static final String COND_MONTH = "cond_month";
    public static final String COND_DAY = "cond_day";
    public static final String COND_HOUR = "cond_hour";
    public static final String COND_MINUTE = "cond_minute";
    public static final String COND_APIVER = "cond_apiver";
    public static final String EXT_COND_01 = "ext_cond_01";
    public static final String EXT_COND_02 = "ext_cond_02";
    public static final String EXT_COND_03 = "ext_cond_03";
    public static final String EXT_COND_04 = "ext_cond_04";
    public static final String EXT_COND_05 = "ext_cond_05";
    public static final String EXT_COND_06 = "ext_cond_06";
    public static final String EXT_COND_07 = "ext_cond_07";
    public static final String EXT_COND_08 = "ext_cond_08";
    public static final String EXT_COND_09 = "ext_cond_09";
    public static final String EXT_COND_10 = "ext_cond_10";
    public static final String EXT_COND_11 = "ext_cond_11";
    public static final String EXT_COND_12 = "ext_cond_12";
    public static final String EXT_COND_13 = "ext_cond_13";
    public static final String EXT_COND_14 = "ext_cond_14";
    public static final String EXT_COND_15 = "ext_cond_15";
    public static final String EXT_COND_16 = "ext_cond_16";
    public static final String EXT_COND_17 = "ext_cond_17";
    public static final String EXT_COND_18 = "ext_cond_18";
    public static final String EXT_COND_19 = "ext_cond_19";
    public static final String EXT_COND_20 = "ext_cond_20";
    /**
     * Key for the inherited id field. It has no column annotation here, yet every copy method
     * reads or writes it.
     */
    public static final String _ID = "_id";
    /**
     * Maps column name to public field for the cond_* and ext_cond_* columns only. xml_id,
     * lang_code, content and _id are absent, so setCondValue refuses them. Filled once in the
     * static block and only read afterwards.
     */
    private static final HashMap<String, Field> FieldMap = new HashMap<String, Field>();

    static {
        // getField finds public fields only, so each target must stay public. One try wraps every
        // put, so a missing field ends the block early and leaves every later key unmapped; the
        // only sign is a printed stack trace.
        try {
            FieldMap.put(COND_YEAR, TalkDataEntry.class.getField("condYear"));
            FieldMap.put(COND_MONTH, TalkDataEntry.class.getField("condMonth"));
            FieldMap.put(COND_DAY, TalkDataEntry.class.getField("condDay"));
            FieldMap.put(COND_HOUR, TalkDataEntry.class.getField("condHour"));
            FieldMap.put(COND_MINUTE, TalkDataEntry.class.getField("condMinute"));
            FieldMap.put(COND_APIVER, TalkDataEntry.class.getField("condApiVer"));

            FieldMap.put(EXT_COND_01, TalkDataEntry.class.getField("extCond01"));
            FieldMap.put(EXT_COND_02, TalkDataEntry.class.getField("extCond02"));
            FieldMap.put(EXT_COND_03, TalkDataEntry.class.getField("extCond03"));
            FieldMap.put(EXT_COND_04, TalkDataEntry.class.getField("extCond04"));
            FieldMap.put(EXT_COND_05, TalkDataEntry.class.getField("extCond05"));
            FieldMap.put(EXT_COND_06, TalkDataEntry.class.getField("extCond06"));
            FieldMap.put(EXT_COND_07, TalkDataEntry.class.getField("extCond07"));
            FieldMap.put(EXT_COND_08, TalkDataEntry.class.getField("extCond08"));
            FieldMap.put(EXT_COND_09, TalkDataEntry.class.getField("extCond09"));
            FieldMap.put(EXT_COND_10, TalkDataEntry.class.getField("extCond10"));
            FieldMap.put(EXT_COND_11, TalkDataEntry.class.getField("extCond11"));
            FieldMap.put(EXT_COND_12, TalkDataEntry.class.getField("extCond12"));
            FieldMap.put(EXT_COND_13, TalkDataEntry.class.getField("extCond13"));
            FieldMap.put(EXT_COND_14, TalkDataEntry.class.getField("extCond14"));
            FieldMap.put(EXT_COND_15, TalkDataEntry.class.getField("extCond15"));
            FieldMap.put(EXT_COND_16, TalkDataEntry.class.getField("extCond16"));
            FieldMap.put(EXT_COND_17, TalkDataEntry.class.getField("extCond17"));
            FieldMap.put(EXT_COND_18, TalkDataEntry.class.getField("extCond18"));
            FieldMap.put(EXT_COND_19, TalkDataEntry.class.getField("extCond19"));
            FieldMap.put(EXT_COND_20, TalkDataEntry.class.getField("extCond20"));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored as long, unlike every other column here, so the copy methods use putLong and getLong
     * for it.
     */
    @Entry.Column(XML_ID)
    public long xmlId;
    @Entry.Column(LANG_CODE)
    public String langCode;
    @Entry.Column(CONTENT)
    public String content;
    /**
     * Condition columns from here down are Strings, and each one can also be set by name through
     * FieldMap and setCondValue.
     */
    @Entry.Column(COND_YEAR)
    public String condYear;
    @Entry.Column(COND_MONTH)
    public String condMonth;
    @Entry.Column(COND_DAY)
    public String condDay;
    @Entry.Column(COND_HOUR)
    public String condHour;
    @Entry.Column(COND_MINUTE)
    public String condMinute;
    @Entry.Column(COND_APIVER)
    public String condApiVer;
    @Entry.Column(EXT_COND_01)
    public String extCond01;
    @Entry.Column(EXT_COND_02)
    public String extCond02;
    @Entry.Column(EXT_COND_03)
    public String extCond03;
    @Entry.Column(EXT_COND_04)
    public String extCond04;
    @Entry.Column(EXT_COND_05)
    public String extCond05;
    @Entry.Column(EXT_COND_06)
    public String extCond06;
    @Entry.Column(EXT_COND_07)
    public String extCond07;
    @Entry.Column(EXT_COND_08)
    public String extCond08;
    @Entry.Column(EXT_COND_09)
    public String extCond09;
    @Entry.Column(EXT_COND_10)
    public String extCond10;
    @Entry.Column(EXT_COND_11)
    public String extCond11;
    @Entry.Column(EXT_COND_12)
    public String extCond12;
    @Entry.Column(EXT_COND_13)
    public String extCond13;
    @Entry.Column(EXT_COND_14)
    public String extCond14;
    @Entry.Column(EXT_COND_15)
    public String extCond15;
    @Entry.Column(EXT_COND_16)
    public String extCond16;
    @Entry.Column(EXT_COND_17)
    public String extCond17;
    @Entry.Column(EXT_COND_18)
    public String extCond18;
    @Entry.Column(EXT_COND_19)
    public String extCond19;
    @Entry.Column(EXT_COND_20)
    public String extCond20;

    /**
     * Writes the inherited id and every column into toBundle under its column name, replacing any
     * values already held for those keys. Null string fields are stored as null values. Does
     * nothing if either argument is null.
     */
    public static void entryToBundle(TalkDataEntry fromEntry, Bundle toBundle) {
        if ((fromEntry != null) && (toBundle != null)) {
            toBundle.putLong(_ID, fromEntry.id);
            toBundle.putLong(XML_ID, fromEntry.xmlId);
            toBundle.putString(CONTENT, fromEntry.content);
            toBundle.putString(LANG_CODE, fromEntry.langCode);
            toBundle.putString(COND_YEAR, fromEntry.condYear);
            toBundle.putString(COND_MONTH, fromEntry.condMonth);
            toBundle.putString(COND_DAY, fromEntry.condDay);
            toBundle.putString(COND_HOUR, fromEntry.condHour);
            toBundle.putString(COND_MINUTE, fromEntry.condMinute);
            toBundle.putString(COND_APIVER, fromEntry.condApiVer);

            toBundle.putString(EXT_COND_01, fromEntry.extCond01);
            toBundle.putString(EXT_COND_02, fromEntry.extCond02);
            toBundle.putString(EXT_COND_03, fromEntry.extCond03);
            toBundle.putString(EXT_COND_04, fromEntry.extCond04);
            toBundle.putString(EXT_COND_05, fromEntry.extCond05);
            toBundle.putString(EXT_COND_06, fromEntry.extCond06);
            toBundle.putString(EXT_COND_07, fromEntry.extCond07);
            toBundle.putString(EXT_COND_08, fromEntry.extCond08);
            toBundle.putString(EXT_COND_09, fromEntry.extCond09);
            toBundle.putString(EXT_COND_10, fromEntry.extCond10);
            toBundle.putString(EXT_COND_11, fromEntry.extCond11);
            toBundle.putString(EXT_COND_12, fromEntry.extCond12);
            toBundle.putString(EXT_COND_13, fromEntry.extCond13);
            toBundle.putString(EXT_COND_14, fromEntry.extCond14);
            toBundle.putString(EXT_COND_15, fromEntry.extCond15);
            toBundle.putString(EXT_COND_16, fromEntry.extCond16);
            toBundle.putString(EXT_COND_17, fromEntry.extCond17);
            toBundle.putString(EXT_COND_18, fromEntry.extCond18);
            toBundle.putString(EXT_COND_19, fromEntry.extCond19);
            toBundle.putString(EXT_COND_20, fromEntry.extCond20);
        }
    }

    /**
     * Reverse of entryToBundle. Bundle.getLong returns 0 for a missing _id key, so a bundle with
     * no id, or with id 0, leaves toEntry untouched and returns it, which may be null. Example: id
     * 5 with toEntry null gives a new entry with id 5 and its fields read from the bundle, and any
     * missing string key reads as null.
     */
    public static TalkDataEntry entryFromBundle(TalkDataEntry toEntry, Bundle fromBundle) {
        TalkDataEntry ret = toEntry;

        if (fromBundle != null) {
            long id = fromBundle.getLong(_ID);

            // Only a non-zero id counts as a stored entry; no other field is read unless this
            // check passes.
            if (id != 0) {
                // When the caller passes an entry, it is overwritten in place and returned, not
                // copied.
                if (toEntry == null) {
                    ret = new TalkDataEntry();
                }

                ret.id = id;
                ret.xmlId = fromBundle.getLong(XML_ID);
                ret.content = fromBundle.getString(CONTENT);
                ret.langCode = fromBundle.getString(LANG_CODE);
                ret.condYear = fromBundle.getString(COND_YEAR);
                ret.condMonth = fromBundle.getString(COND_MONTH);
                ret.condDay = fromBundle.getString(COND_DAY);
                ret.condHour = fromBundle.getString(COND_HOUR);
                ret.condMinute = fromBundle.getString(COND_MINUTE);
                ret.condApiVer = fromBundle.getString(COND_APIVER);

                ret.extCond01 = fromBundle.getString(EXT_COND_01);
                ret.extCond02 = fromBundle.getString(EXT_COND_02);
                ret.extCond03 = fromBundle.getString(EXT_COND_03);
                ret.extCond04 = fromBundle.getString(EXT_COND_04);
                ret.extCond05 = fromBundle.getString(EXT_COND_05);
                ret.extCond06 = fromBundle.getString(EXT_COND_06);
                ret.extCond07 = fromBundle.getString(EXT_COND_07);
                ret.extCond08 = fromBundle.getString(EXT_COND_08);
                ret.extCond09 = fromBundle.getString(EXT_COND_09);
                ret.extCond10 = fromBundle.getString(EXT_COND_10);
                ret.extCond11 = fromBundle.getString(EXT_COND_11);
                ret.extCond12 = fromBundle.getString(EXT_COND_12);
                ret.extCond13 = fromBundle.getString(EXT_COND_13);
                ret.extCond14 = fromBundle.getString(EXT_COND_14);
                ret.extCond15 = fromBundle.getString(EXT_COND_15);
                ret.extCond16 = fromBundle.getString(EXT_COND_16);
                ret.extCond17 = fromBundle.getString(EXT_COND_17);
                ret.extCond18 = fromBundle.getString(EXT_COND_18);
                ret.extCond19 = fromBundle.getString(EXT_COND_19);
                ret.extCond20 = fromBundle.getString(EXT_COND_20);
            }
        }

        return ret;
    }

    /**
     * Reads the row the cursor is currently on and does not move it, so the caller must position
     * the cursor first; the indexed overload does this. Every column name read here must be in the
     * cursor's projection, since getColumnIndex returns -1 for a missing one. Returns null only
     * for a null cursor.
     */
    public static TalkDataEntry cursorToEntry(Cursor cursor) {
        TalkDataEntry ret = null;

        if (cursor != null) {
            ret = new TalkDataEntry();

            ret.id = cursor.getLong(cursor.getColumnIndex(_ID));
            ret.xmlId = cursor.getLong(cursor.getColumnIndex(XML_ID));
            ret.content = cursor.getString(cursor.getColumnIndex(CONTENT));
            ret.langCode = cursor.getString(cursor.getColumnIndex(LANG_CODE));
            ret.condYear = cursor.getString(cursor.getColumnIndex(COND_YEAR));
            ret.condMonth = cursor.getString(cursor.getColumnIndex(COND_MONTH));
            ret.condDay = cursor.getString(cursor.getColumnIndex(COND_DAY));
            ret.condHour = cursor.getString(cursor.getColumnIndex(COND_HOUR));
            ret.condMinute = cursor.getString(cursor.getColumnIndex(COND_MINUTE));
            ret.condApiVer = cursor.getString(cursor.getColumnIndex(COND_APIVER));

            ret.extCond01 = cursor.getString(cursor.getColumnIndex(EXT_COND_01));
            ret.extCond02 = cursor.getString(cursor.getColumnIndex(EXT_COND_02));
            ret.extCond03 = cursor.getString(cursor.getColumnIndex(EXT_COND_03));
            ret.extCond04 = cursor.getString(cursor.getColumnIndex(EXT_COND_04));
            ret.extCond05 = cursor.getString(cursor.getColumnIndex(EXT_COND_05));
            ret.extCond06 = cursor.getString(cursor.getColumnIndex(EXT_COND_06));
            ret.extCond07 = cursor.getString(cursor.getColumnIndex(EXT_COND_07));
            ret.extCond08 = cursor.getString(cursor.getColumnIndex(EXT_COND_08));
            ret.extCond09 = cursor.getString(cursor.getColumnIndex(EXT_COND_09));
            ret.extCond10 = cursor.getString(cursor.getColumnIndex(EXT_COND_10));
            ret.extCond11 = cursor.getString(cursor.getColumnIndex(EXT_COND_11));
            ret.extCond12 = cursor.getString(cursor.getColumnIndex(EXT_COND_12));
            ret.extCond13 = cursor.getString(cursor.getColumnIndex(EXT_COND_13));
            ret.extCond14 = cursor.getString(cursor.getColumnIndex(EXT_COND_14));
            ret.extCond15 = cursor.getString(cursor.getColumnIndex(EXT_COND_15));
            ret.extCond16 = cursor.getString(cursor.getColumnIndex(EXT_COND_16));
            ret.extCond17 = cursor.getString(cursor.getColumnIndex(EXT_COND_17));
            ret.extCond18 = cursor.getString(cursor.getColumnIndex(EXT_COND_18));
            ret.extCond19 = cursor.getString(cursor.getColumnIndex(EXT_COND_19));
            ret.extCond20 = cursor.getString(cursor.getColumnIndex(EXT_COND_20));
        }

        return ret;
    }

    /**
     * Example: with 3 rows, indexes 0 to 2 return an entry, while 3 or -1 return null. The cursor
     * is left moved to index, and later reads on it will see that position.
     */
    public static TalkDataEntry cursorToEntry(Cursor cursor, int index) {
        TalkDataEntry ret = null;

        if (cursor != null && (index >= 0 && index < cursor.getCount())) {
            cursor.moveToPosition(index);
            ret = cursorToEntry(cursor);
        }

        return ret;
    }

    /**
     * Unlike the other copy methods, this one has no null check, so a null entry throws
     * NullPointerException. The result includes _id, so the entry's id, even 0, is written along
     * with the columns.
     */
    public static ContentValues entryToValues(TalkDataEntry entry) {
        ContentValues ret = new ContentValues();

        ret.put(_ID, entry.id);
        ret.put(XML_ID, entry.xmlId);
        ret.put(CONTENT, entry.content);
        ret.put(LANG_CODE, entry.langCode);
        ret.put(COND_YEAR, entry.condYear);
        ret.put(COND_MONTH, entry.condMonth);
        ret.put(COND_DAY, entry.condDay);
        ret.put(COND_HOUR, entry.condHour);
        ret.put(COND_MINUTE, entry.condMinute);
        ret.put(COND_APIVER, entry.condApiVer);

        ret.put(EXT_COND_01, entry.extCond01);
        ret.put(EXT_COND_02, entry.extCond02);
        ret.put(EXT_COND_03, entry.extCond03);
        ret.put(EXT_COND_04, entry.extCond04);
        ret.put(EXT_COND_05, entry.extCond05);
        ret.put(EXT_COND_06, entry.extCond06);
        ret.put(EXT_COND_07, entry.extCond07);
        ret.put(EXT_COND_08, entry.extCond08);
        ret.put(EXT_COND_09, entry.extCond09);
        ret.put(EXT_COND_10, entry.extCond10);
        ret.put(EXT_COND_11, entry.extCond11);
        ret.put(EXT_COND_12, entry.extCond12);
        ret.put(EXT_COND_13, entry.extCond13);
        ret.put(EXT_COND_14, entry.extCond14);
        ret.put(EXT_COND_15, entry.extCond15);
        ret.put(EXT_COND_16, entry.extCond16);
        ret.put(EXT_COND_17, entry.extCond17);
        ret.put(EXT_COND_18, entry.extCond18);
        ret.put(EXT_COND_19, entry.extCond19);
        ret.put(EXT_COND_20, entry.extCond20);

        return ret;
    }

    /**
     * Sets, by reflection through FieldMap, the condition field whose column name is key. Returns
     * true only when a mapped field was set. An unmapped key such as content or xml_id returns
     * false, and so does a reflection failure, after its message is logged. Example:
     * setCondValue("cond_month", "12") sets condMonth to "12" and returns true.
     */
    public boolean setCondValue(String key, String value) {
        boolean ret = false;
        Field targetField = FieldMap.get(key);

        if (targetField != null) {
            try {
                // Every mapped field is a String, so a String value fits any key the map holds.
                targetField.set(this, value);
                ret = true;
            } catch (IllegalArgumentException e) {
                LogUtil.e("droidSearch", e.getLocalizedMessage());
            } catch (IllegalAccessException e) {
                LogUtil.e("droidSearch", e.getLocalizedMessage());
            }
        }

        return ret;
    }

    /**
     * Returns the fixed value 0, the same as ManageDataEntry.
     */
    @Override
    public int getEntryType() {
        return 0;
    }
}
