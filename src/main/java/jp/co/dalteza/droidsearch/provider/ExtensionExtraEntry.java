package jp.co.dalteza.droidsearch.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;

import java.util.ArrayList;

import jp.co.dalteza.provider.Entry;
import jp.co.dalteza.provider.EntrySchema;

/**
 * Row of the extension_extra table. extension_id is declared indexed, and ExtensionEntry keeps a
 * list of these in memory only.
 */
@Entry.Table(ExtensionExtraEntry.TABLE_NAME)
public class ExtensionExtraEntry extends EntryImpl {
    // extension_id カラム名
    @Entry.Column(value = EXTENSION_ID, indexed = true)
    public long extensionId;
    // extra_type カラム名
    @Entry.Column(EXTRA_TYPE)
    public int extraType;
    // extra_name カラム名
    @Entry.Column(EXTRA_NAME)
    public String extraName;
    // extra_value カラム名
    @Entry.Column(EXTRA_VALUE)
    public String extraValue;

    // テーブル名
    public static final String TABLE_NAME = "extension_extra";
    // ID カラム名
    public static final String _ID = BaseColumns._ID;

    // extension_id カラム名
    public static final String EXTENSION_ID = "extension_id";
    public static final String EXTRA_TYPE = "extra_type";
    // extra_name カラム名
    public static final String EXTRA_NAME = "extra_name";
    // extra_value カラム名
    public static final String EXTRA_VALUE = "extra_value";

    // EntrySchemaオブジェクト
    public static final EntrySchema SCHEMA = new EntrySchema(ExtensionExtraEntry.class);

    @Override
    public int getEntryType() {
        return 0;
    }

    /**
     * テーブルを変更する
     *
     * @param db          データベース
     * @param oldVersion  変更前のバージョン
     * @param newVersion  変更後のバージョン
     * @return ret        true: 変更完了, false: 変更できなかった
     */
    public static boolean changeTable(UserSettingProvider db, Integer oldVersion, Integer newVersion){
        // ret is never set to false, so this always returns true.
        boolean ret = true;

        Context context = db.getContext();
        ContentResolver resolver = context.getContentResolver();

        // テーブルからカーソル取得
        Cursor cursor = UserSettingProvider.query(resolver, TABLE_NAME, null, null, null, null);

        // カーソルnull出ない場合のみ処理継続
        if(cursor != null) {

            int count = cursor.getCount();

            // The entry is shared by all rows. Each row is read into its own ContentValues before
            // the table is dropped.
            ExtensionExtraEntry entry = new ExtensionExtraEntry();
            ArrayList<ContentValues> values = new ArrayList<ContentValues>();

            if (cursor.getCount() > 0) {

                for (int iCount = 0; iCount < count; iCount++) {

                    cursor.moveToPosition(iCount);

                    // After loading the old row, id is renumbered to position + 1. For three rows,
                    // the ids become 1, 2 and 3.
                    SCHEMA.cursorToObject(cursor, entry);

                    // インデックス カラム更新
                    entry.id = iCount + 1;
                    // スキーマを設定
                    ContentValues value = new ContentValues();
                    SCHEMA.objectToValues(entry, value);
                    values.add(value);
                }

            }

            // データベースからSQLiteDatabaseインスタンス取得
            SQLiteDatabase sqlite = db.getDatabase().getWritableDatabase();
            sqlite.acquireReference();

            // テーブル削除
            SCHEMA.dropTables(sqlite);
            // テーブル作成
            SCHEMA.createTables(sqlite);
            // The table has been dropped and created again here. The loop below inserts the rows
            // that were read before the drop.
            sqlite.releaseReference();

            for (ContentValues value : values) {
                // インサート
                UserSettingProvider.insert(resolver, TABLE_NAME, value);
            }

            // カーソル閉じる
            cursor.close();

        }

        return ret;
    }

    /**
     * EntryからBundle形式に変換
     * 
     * @param from
     *            これを変換する
     * @param to
     *            これのキーにデータを入れてく
     */
    public static void entryToBundle(ExtensionExtraEntry from, Bundle to) {
        // Skipped when either argument is null.
        if ((from != null) && (to != null)) {
            to.putLong(_ID, from.id);
            to.putLong(EXTENSION_ID, from.extensionId);
            to.putInt(EXTRA_TYPE, from.extraType);
            to.putString(EXTRA_NAME, from.extraName);
            to.putString(EXTRA_VALUE, from.extraValue);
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
    public static ExtensionExtraEntry entryFromBundle(ExtensionExtraEntry to, Bundle from) {
        // A null bundle, or one whose _ID is 0 or missing, leaves to as it is, and to may be null.
        ExtensionExtraEntry entry = to;

        if (from != null) {

            long id = from.getLong(_ID);

            if (id != 0) {

                // A new entry is created only when to is null and the bundle holds an id.
                if (entry == null) {
                    entry = new ExtensionExtraEntry();
                }

                entry.id = id;
                entry.extensionId = from.getLong(EXTENSION_ID);
                entry.extraType = from.getInt(EXTRA_TYPE);
                entry.extraName = from.getString(EXTRA_NAME);
                entry.extraValue = from.getString(EXTRA_VALUE);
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
    public static ExtensionExtraEntry cursorToEntry(Cursor cursor) {
        // Uses the current row of an already positioned cursor. All five columns must be present.
        // A null cursor gives null.
        ExtensionExtraEntry entry = null;

        if (cursor != null) {
            entry = new ExtensionExtraEntry();

            // ID
            entry.id = cursor.getLong(cursor.getColumnIndex(_ID));

            // extension_id
            entry.extensionId = cursor.getLong(cursor.getColumnIndex(EXTENSION_ID));

            // extra_type
            entry.extraType = cursor.getInt(cursor.getColumnIndex(EXTRA_TYPE));

            // extra_name
            entry.extraName = cursor.getString(cursor.getColumnIndex(EXTRA_NAME));

            // extra_value
            entry.extraValue = cursor.getString(cursor.getColumnIndex(EXTRA_VALUE));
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
    public static ExtensionExtraEntry cursorToEntry(Cursor cursor, int index) {
        ExtensionExtraEntry entry = null;

        // An index outside 0..count-1 returns null and leaves the cursor where it was.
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
    public static ContentValues entryToValues(ExtensionExtraEntry entry) {
        // entry must not be null. _ID is included even when it is 0.
        ContentValues ret = new ContentValues();

        // ID
        ret.put(_ID, entry.id);

        // extension_id
        ret.put(EXTENSION_ID, entry.extensionId);

        // extra_type
        ret.put(EXTRA_TYPE, entry.extraType);

        // extra_name
        ret.put(EXTRA_NAME, entry.extraName);

        // extra_value
        ret.put(EXTRA_VALUE, entry.extraValue);

        return ret;
    }

    /**
     * CursorからContentValues形式に変換
     * 
     * @param cursor
     *            カーソル
     * @return ContentValues
     */
    public static ContentValues cursorToValues(Cursor cursor) {
        // A null cursor gives null. Otherwise the current row is copied, and all columns must be
        // present.
        ContentValues ret = null;

        if (cursor != null) {
            ret = new ContentValues();

            // ID
            ret.put(_ID, cursor.getLong(cursor.getColumnIndex(_ID)));

            // extension_id
            ret.put(EXTENSION_ID, cursor.getLong(cursor.getColumnIndex(EXTENSION_ID)));

            // extra_type
            ret.put(EXTRA_TYPE, cursor.getInt(cursor.getColumnIndex(EXTRA_TYPE)));

            // extra_name
            ret.put(EXTRA_NAME, cursor.getString(cursor.getColumnIndex(EXTRA_NAME)));

            // extra_value
            ret.put(EXTRA_VALUE, cursor.getString(cursor.getColumnIndex(EXTRA_VALUE)));
        }

        return ret;
    }
}
