package jp.co.dalteza.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * ContentProvider over the tables of one Database. addMapping makes content://AUTHORITY/table
 * reach the whole table and content://AUTHORITY/table/# one row by _id. Every change notifies
 * content://AUTHORITY/table.
 */
public abstract class TableContentProvider extends ContentProvider {
    private static final String ID = "_id";

    protected SQLiteOpenHelper mDatabase;

    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // UriMatcherのコード/2がこのリストの位置、奇数なら1行指定
    private final ArrayList<Mapping> mMappings = new ArrayList<Mapping>();

    /**
     * Called from onCreate: makes the Database, calls setDatabase and addMapping.
     */
    protected abstract void openDatabase();

    @Override
    public boolean onCreate() {
        openDatabase();
        return true;
    }

    public void setDatabase(Database database) {
        mDatabase = database;
    }

    public void addMapping(String authority, String table, String mimeSubtype, EntrySchema schema) {
        int code = mMappings.size() * 2;

        mMappings.add(new Mapping(Uri.parse("content://" + authority + "/" + table), table, mimeSubtype));
        mUriMatcher.addURI(authority, table, code);
        mUriMatcher.addURI(authority, table + "/#", code + 1);
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        Mapping mapping = mMappings.get(code / 2);
        return ((code % 2 == 0) ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + mapping.mimeSubtype;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        Mapping mapping = mMappings.get(code / 2);
        if (code % 2 != 0) {
            selection = whereWithId(selection);
            selectionArgs = argsWithId(uri, selectionArgs);
        }

        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor cursor = db.query(mapping.table, projection, selection, selectionArgs, null, null, sortOrder);
        // 行をここで読み込んでおく。呼び出し側がこの後テーブルを作り直しても結果は変わらない
        cursor.getCount();
        cursor.setNotificationUri(getContext().getContentResolver(), mapping.tableUri);
        return cursor;
    }

    /**
     * An _id in values is kept as given, negative ones too; table/# sets it from the URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        Mapping mapping = mMappings.get(code / 2);
        ContentValues rowValues = (values != null) ? new ContentValues(values) : new ContentValues();
        if (code % 2 != 0) {
            rowValues.put(ID, Long.parseLong(uri.getLastPathSegment()));
        }

        long rowId;
        try {
            // insert()の-1は失敗と_id -1の行の区別がつかないのでinsertOrThrowを使う
            rowId = mDatabase.getWritableDatabase().insertOrThrow(mapping.table, null, rowValues);
        } catch (SQLException e) {
            return null;
        }

        notifyChange(mapping);
        return Uri.withAppendedPath(mapping.tableUri, String.valueOf(rowId));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        Mapping mapping = mMappings.get(code / 2);
        if (code % 2 != 0) {
            selection = whereWithId(selection);
            selectionArgs = argsWithId(uri, selectionArgs);
        }

        int count = mDatabase.getWritableDatabase().update(mapping.table, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(mapping);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        Mapping mapping = mMappings.get(code / 2);
        if (code % 2 != 0) {
            selection = whereWithId(selection);
            selectionArgs = argsWithId(uri, selectionArgs);
        }

        int count = mDatabase.getWritableDatabase().delete(mapping.table, selection, selectionArgs);
        if (count > 0) {
            notifyChange(mapping);
        }
        return count;
    }

    private int match(Uri uri) {
        int code = mUriMatcher.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private void notifyChange(Mapping mapping) {
        getContext().getContentResolver().notifyChange(mapping.tableUri, null);
    }

    private static String whereWithId(String selection) {
        return (selection == null || selection.length() == 0) ? ID + "=?" : ID + "=? AND (" + selection + ")";
    }

    private static String[] argsWithId(Uri uri, String[] selectionArgs) {
        int size = (selectionArgs != null) ? selectionArgs.length : 0;
        String[] args = new String[size + 1];
        args[0] = uri.getLastPathSegment();
        if (size > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, size);
        }
        return args;
    }

    private static final class Mapping {
        final Uri tableUri;
        final String table;
        final String mimeSubtype;

        Mapping(Uri tableUri, String table, String mimeSubtype) {
            this.tableUri = tableUri;
            this.table = table;
            this.mimeSubtype = mimeSubtype;
        }
    }
}
