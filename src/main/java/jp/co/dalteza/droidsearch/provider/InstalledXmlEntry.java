/*
 * Maps the installed_xml table, which holds a name and a long datetime per row. Static helpers
 * convert an entry to and from Bundle, Cursor and ContentValues, keyed by the same column-name
 * constants. An id of 0 in a Bundle means there is no entry. SCHEMA is built from the annotated
 * fields when the class loads.
 */
package jp.co.dalteza.droidsearch.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;

import jp.co.dalteza.provider.Entry;
import jp.co.dalteza.provider.EntrySchema;

@Entry.Table(InstalledXmlEntry.TABLE_NAME)
public class InstalledXmlEntry extends EntryImpl {

    // name カラム
    @Entry.Column(NAME)
    public String name;
    // 日時カラム
    @Entry.Column(DATETIME)
    public long datetimeMS;
    // テーブル名
    public static final String TABLE_NAME = "installed_xml";
    // ID カラム名
    public static final String _ID = BaseColumns._ID;
    // name カラム名
    public static final String NAME = "name";
    // 日時カラム名
    public static final String DATETIME = "datetime";

    // EntrySchemaオブジェクト
    public static final EntrySchema SCHEMA = new EntrySchema(InstalledXmlEntry.class);

    @Override
    public int getEntryType() {
        // Every instance reports entry type 0.
        return 0;
    }

    /**
     * EntryからBundle形式に変換
     *
     * @param from
     *            これを変換する
     * @param to
     *            これのキーにデータを入れてく
     */
    public static void entryToBundle(InstalledXmlEntry from, Bundle to) {
        // If either argument is null, nothing is written. The id goes under _ID so that
        // entryFromBundle can check it later.
        if ((from != null) && (to != null)) {
            to.putLong(_ID, from.id);
            to.putString(NAME, from.name);
            to.putLong(DATETIME, from.datetimeMS);
        }
    }

    /**
     * BundleからEntry形式に変換
     *
     * @param to
     *            Entry形式
     * @param from
     *            Bundle形式
     * @return 引数の to を返却
     */
    public static InstalledXmlEntry entryFromBundle(InstalledXmlEntry to, Bundle from) {
        InstalledXmlEntry entry = to;

        if (from != null) {

            // A Bundle with no _ID key reads as 0 here, the same as a stored id of 0.
            long id = from.getLong(_ID);

            // When the id is 0, the Bundle is ignored and to is returned unchanged. For example,
            // passing null and a Bundle without _ID returns null.
            if (id != 0) {

                // A new entry is created only when the caller passed none and the Bundle holds a
                // nonzero id.
                if (entry == null) {
                    entry = new InstalledXmlEntry();
                }

                entry.id = id;
                entry.name = from.getString(NAME);
                entry.datetimeMS = from.getLong(DATETIME);
            }
        }

        return entry;
    }

    /**
     * カーソル(Cursor)からEntry形式に変換
     *
     * @param cursor
     *            Entry形式に変換したいカーソル
     * @return Entry 全項目が格納されたEntry形式のインスタンス
     */
    public static InstalledXmlEntry cursorToEntry(Cursor cursor) {
        InstalledXmlEntry entry = null;

        // A null cursor gives null. The cursor must already be positioned on a row before this is
        // called.
        if (cursor != null) {
            entry = new InstalledXmlEntry();

            // ID
            entry.id = cursor.getLong(cursor.getColumnIndex(_ID));

            // name
            entry.name = cursor.getString(cursor.getColumnIndex(NAME));

            // datetime
            entry.datetimeMS = cursor.getLong(cursor.getColumnIndex(DATETIME));
        }

        return entry;
    }

    /**
     * カーソル(Cursor)からEntry形式に変換
     *
     * @param cursor
     *            Entry形式に変換したいカーソル
     * @param index
     *            カーソル内インデックス番号
     * @return Entry 全項目が格納されたEntry形式のインスタンス
     */
    public static InstalledXmlEntry cursorToEntry(Cursor cursor, int index) {
        InstalledXmlEntry entry = null;

        // An index outside 0 to count-1 returns null and leaves the cursor where it was; a count
        // of 3 accepts 0, 1 and 2. A valid index moves the cursor, and it stays on that row
        // afterwards.
        if (cursor != null && index >= 0 && index < cursor.getCount()) {
            cursor.moveToPosition(index);
            entry = cursorToEntry(cursor);
        }

        return entry;
    }

    /**
     * EntryからContentValues形式に変換
     *
     * @param entry
     *            Entry形式
     * @return ContentValues
     */
    public static ContentValues entryToValues(InstalledXmlEntry entry) {
        // The id is put under _ID along with name and datetime, so the values carry the row's key
        // as well as its data.
        ContentValues ret = new ContentValues();

        // ID
        ret.put(_ID, entry.id);

        // name
        ret.put(NAME, entry.name);

        // datetime
        ret.put(DATETIME, entry.datetimeMS);

        return ret;
    }
}
