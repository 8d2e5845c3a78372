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
 * Row of the extension table. mExtensionExtraEntryList has no column annotation, so none of the
 * converters below read or write it.
 */
@Entry.Table(ExtensionEntry.TABLE_NAME)
public class ExtensionEntry extends EntryImpl {
    // setting_id カラム名
    @Entry.Column(SETTING_ID)
    public long settingId;
    // extension_type カラム名
    @Entry.Column(EXTENSION_TYPE)
    public int extensionType;
    @Entry.Column(PACKAGE_NAME)
    public String packageName;
    // class_name カラム名
    @Entry.Column(CLASS_NAME)
    public String className;
    // action_name カラム名
    @Entry.Column(ACTION_NAME)
    public String actionName;
    // data カラム名
    @Entry.Column(DATA)
    public String data;

    // extra項目
    public ArrayList<ExtensionExtraEntry> mExtensionExtraEntryList = new ArrayList<>();

    // テーブル名
    public static final String TABLE_NAME = "extension";
    // ID カラム名
    public static final String _ID = BaseColumns._ID;

    // setting_id カラム名
    public static final String SETTING_ID = "setting_id";
    // extension_type カラム名
    public static final String EXTENSION_TYPE = "extension_type";
    public static final String PACKAGE_NAME = "package_name";
    // class_name カラム名
    public static final String CLASS_NAME = "class_name";
    // action_name カラム名
    public static final String ACTION_NAME = "action_name";
    // data カラム名
    public static final String DATA = "data";

    // EntrySchemaオブジェクト
    public static final EntrySchema SCHEMA = new EntrySchema(ExtensionEntry.class);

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

            // One entry and one ContentValues are reused for every row, so each row overwrites the
            // fields set by the one before. A copy of the values is kept for each row.
            ExtensionEntry entry = new ExtensionEntry();
            ContentValues value = new ContentValues();
            ArrayList<ContentValues> valueList = new ArrayList<>();

            // With zero rows, the recreated table is left empty.
            if (cursor.getCount() > 0) {

                for (int iCount = 0; iCount < count; iCount++) {

                    cursor.moveToPosition(iCount);

                    // The old row's fields are read first, then id is replaced by position + 1.
                    // Position 0 gets _id 1 and position 4 gets _id 5, so ids run 1..count with no
                    // gaps.
                    SCHEMA.cursorToObject(cursor, entry);

                    // インデックス カラム更新
                    entry.id = iCount + 1;
                    // スキーマを設定
                    SCHEMA.objectToValues(entry, value);
                    valueList.add(new ContentValues(value));
                }

            }

            // カーソル閉じる
            cursor.close();

            // データベースからSQLiteDatabaseインスタンス取得
            SQLiteDatabase sqlite = db.getDatabase().getWritableDatabase();
            sqlite.acquireReference();

            // テーブル削除
            SCHEMA.dropTables(sqlite);
            // テーブル作成
            SCHEMA.createTables(sqlite);
            // At this point the table has been dropped and created again. The inserts below use the
            // rows that were read before the drop.
            sqlite.releaseReference();

            // インサート
            for (ContentValues rowValue : valueList) {
                UserSettingProvider.insert(resolver, TABLE_NAME, rowValue);
            }

        }

        return ret;
    }

    /**
     * EntryからBundle形式に変換
     *
     * @param from これを変換する
     * @param to   これのキーにデータを入れてく
     */
    public static void entryToBundle(ExtensionEntry from, Bundle to) {
        // Does nothing if either argument is null. The extra entry list is not copied.
        if ((from != null) && (to != null)) {
            to.putLong(_ID, from.id);
            to.putLong(SETTING_ID, from.settingId);
            to.putInt(EXTENSION_TYPE, from.extensionType);
            to.putString(PACKAGE_NAME, from.packageName);
            to.putString(CLASS_NAME, from.className);
            to.putString(ACTION_NAME, from.actionName);
            to.putString(DATA, from.data);
        }
    }

    /**
     * BundleからEntry形式に変換
     *
     * @param to   Entry形式
     * @param from Bundle形式
     * @return 引数の to を返却
     */
    public static ExtensionEntry entryFromBundle(ExtensionEntry to, Bundle from) {
        // Returns to unchanged, which may be null, when from is null or its _ID is 0.
        // Bundle.getLong gives 0 for a missing key, so a bundle without _ID is ignored.
        ExtensionEntry entry = to;

        if (from != null) {

            long id = from.getLong(_ID);

            if (id != 0) {

                // A new entry is made only when to is null and the bundle holds a non-zero id.
                if (entry == null) {
                    entry = new ExtensionEntry();
                }

                entry.id = id;
                entry.settingId = from.getLong(SETTING_ID);
                entry.extensionType = from.getInt(EXTENSION_TYPE);
                entry.packageName = from.getString(PACKAGE_NAME);
                entry.className = from.getString(CLASS_NAME);
                entry.actionName = from.getString(ACTION_NAME);
                entry.data = from.getString(DATA);
            }
        }

        return entry;
    }

    /**
     * カーソル(Cursor)からEntry形式に変換
     *
     * @param cursor Entry形式に変換したいカーソル
     * @return Entry 全項目が格納されたEntry形式のインスタンス
     */
    public static ExtensionEntry cursorToEntry(Cursor cursor) {
        // Reads the cursor's current row, so the cursor must already be positioned. Every column
        // must be in the projection. A null cursor gives null.
        ExtensionEntry entry = null;

        if (cursor != null) {
            entry = new ExtensionEntry();

            // ID
            entry.id = cursor.getLong(cursor.getColumnIndex(_ID));

            // setting_id
            entry.settingId = cursor.getLong(cursor.getColumnIndex(SETTING_ID));

            // extension_type
            entry.extensionType = cursor.getInt(cursor.getColumnIndex(EXTENSION_TYPE));

            // package_name
            entry.packageName = cursor.getString(cursor.getColumnIndex(PACKAGE_NAME));

            // class_name
            entry.className = cursor.getString(cursor.getColumnIndex(CLASS_NAME));

            // action_name
            entry.actionName = cursor.getString(cursor.getColumnIndex(ACTION_NAME));

            // data
            entry.data = cursor.getString(cursor.getColumnIndex(DATA));
        }

        return entry;
    }

    /**
     * カーソル(Cursor)からEntry形式に変換
     *
     * @param cursor Entry形式に変換したいカーソル
     * @param index カーソル内インデックス番号
     * @return Entry 全項目が格納されたEntry形式のインスタンス
     */
    public static ExtensionEntry cursorToEntry(Cursor cursor, int index) {
        ExtensionEntry entry = null;

        // Index must be in 0..count-1. Otherwise the result is null and the cursor is not moved.
        if (cursor != null && index >= 0 && index < cursor.getCount()) {
            cursor.moveToPosition(index);
            entry = cursorToEntry(cursor);
        }

        return entry;
    }

    /**
     * EntryからContentValues形式に変換
     *
     * @param entry Entry形式
     * @return ContentValues
     */
    public static ContentValues entryToValues(ExtensionEntry entry) {
        // entry must not be null. _ID is always written, including an id of 0.
        ContentValues ret = new ContentValues();

        // ID
        ret.put(_ID, entry.id);

        // setting_id
        ret.put(SETTING_ID, entry.settingId);

        // extension_type
        ret.put(EXTENSION_TYPE, entry.extensionType);

        // package_name
        ret.put(PACKAGE_NAME, entry.packageName);

        // class_name
        ret.put(CLASS_NAME, entry.className);

        // action_name
        ret.put(ACTION_NAME, entry.actionName);

        // data
        ret.put(DATA, entry.data);

        return ret;
    }

    /**
     * CursorからContentValues形式に変換
     *
     * @param cursor カーソル
     * @return ContentValues
     */
    public static ContentValues cursorToValues(Cursor cursor) {
        // A null cursor gives null. Otherwise the current row is copied, and every column must be
        // in the projection.
        ContentValues ret = null;

        if (cursor != null) {
            ret = new ContentValues();

            // ID
            ret.put(_ID, cursor.getLong(cursor.getColumnIndex(_ID)));

            // setting_id
            ret.put(SETTING_ID, cursor.getLong(cursor.getColumnIndex(SETTING_ID)));

            // extension_type
            ret.put(EXTENSION_TYPE, cursor.getInt(cursor.getColumnIndex(EXTENSION_TYPE)));

            // package_name
            ret.put(PACKAGE_NAME, cursor.getString(cursor.getColumnIndex(PACKAGE_NAME)));

            // class_name
            ret.put(CLASS_NAME, cursor.getString(cursor.getColumnIndex(CLASS_NAME)));

            // action_name
            ret.put(ACTION_NAME, cursor.getString(cursor.getColumnIndex(ACTION_NAME)));

            // data
            ret.put(DATA, cursor.getString(cursor.getColumnIndex(DATA)));
        }

        return ret;
    }
}
