/*
 * Abstract SQLite open helper whose subclasses supply the table schemas. Creating the database
 * creates each schema's tables. An upgrade drops every schema's tables and recreates them,
 * discarding all stored rows.
 */
package jp.co.dalteza.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class Database extends SQLiteOpenHelper {
    public Database(Context context, String name, int dbVersion) {
        super(context, name, null, dbVersion);
    }

    public abstract EntrySchema[] getEntrySchema();

    public abstract String[] getTableName();

    public abstract String[] getMimeSubType();

    @Override
    public void onCreate(SQLiteDatabase db) {
        EntrySchema[] entry = getEntrySchema();
        // A null schema array creates no tables.
        if (entry != null) {
            for (int iTableCount = 0; iTableCount < entry.length; iTableCount++) {
                entry[iTableCount].createTables(db);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        EntrySchema[] entry = getEntrySchema();
        // TODO 要検討。マイグレーション処理でいいのか
        if (entry != null) {
            for (int iTableCount = 0; iTableCount < entry.length; iTableCount++) {
                entry[iTableCount].dropTables(db);
            }
        }
        // Rebuilding after the drop leaves empty tables in the current schema.
        onCreate(db);
    }
}
