package jp.co.dalteza.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Table layout read from an Entry class: the Table annotation names the table, and every
 * Column field of the class and its superclasses is one column. _id is always the INTEGER
 * PRIMARY KEY. A subclass may re-declare @Column("_id"); such fields share the one column.
 */
public class EntrySchema {
    private static final String ID = "_id";

    private final String mTableName;
    private final ArrayList<ColumnInfo> mColumns = new ArrayList<ColumnInfo>();

    public EntrySchema(Class<? extends Entry> clazz) {
        Entry.Table table = clazz.getAnnotation(Entry.Table.class);
        mTableName = (table != null) ? table.value() : null;

        // スーパークラスから順にカラムを並べる
        ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            classes.add(0, c);
        }

        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                Entry.Column column = field.getAnnotation(Entry.Column.class);
                if (column == null) {
                    continue;
                }

                field.setAccessible(true);
                ColumnInfo info = findColumn(column.value());
                if (info == null) {
                    info = new ColumnInfo(column.value(), column.indexed(), field.getType());
                    mColumns.add(info);
                }
                // 同名カラムはサブクラスのフィールドを先頭にする(書き出しは先頭から、読み込みは全部へ)
                info.fields.add(0, field);
            }
        }
    }

    public String getTableName() {
        return mTableName;
    }

    public void createTables(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append(mTableName).append(" (").append(ID).append(" INTEGER PRIMARY KEY");

        for (ColumnInfo info : mColumns) {
            if (!ID.equals(info.name)) {
                sql.append(", ").append(info.name).append(' ').append(getSqlType(info.type));
            }
        }
        sql.append(')');
        db.execSQL(sql.toString());

        for (ColumnInfo info : mColumns) {
            if (info.indexed && !ID.equals(info.name)) {
                db.execSQL("CREATE INDEX IF NOT EXISTS " + mTableName + "_" + info.name + "_index ON "
                        + mTableName + " (" + info.name + ")");
            }
        }
    }

    public void dropTables(SQLiteDatabase db) {
        // テーブルのインデックスも一緒に削除される
        db.execSQL("DROP TABLE IF EXISTS " + mTableName);
    }

    /**
     * Reads the cursor's current row. Columns missing from the cursor leave their fields as they
     * are.
     */
    public <T extends Entry> T cursorToObject(Cursor cursor, T object) {
        for (ColumnInfo info : mColumns) {
            int index = cursor.getColumnIndex(info.name);
            if (index < 0) {
                continue;
            }

            Object value;
            Class<?> type = info.type;
            if (type == String.class) {
                value = cursor.isNull(index) ? null : cursor.getString(index);
            } else if (type == byte[].class) {
                value = cursor.isNull(index) ? null : cursor.getBlob(index);
            } else if (type == int.class) {
                value = cursor.getInt(index);
            } else if (type == long.class) {
                value = cursor.getLong(index);
            } else {
                value = cursor.getDouble(index);
            }
            info.set(object, value);
        }

        return object;
    }

    /**
     * Writes every column, _id too, into values.
     */
    public void objectToValues(Entry object, ContentValues values) {
        for (ColumnInfo info : mColumns) {
            Object value = info.get(object);
            Class<?> type = info.type;
            if (type == String.class) {
                values.put(info.name, (String) value);
            } else if (type == byte[].class) {
                values.put(info.name, (byte[]) value);
            } else if (type == int.class) {
                values.put(info.name, (Integer) value);
            } else if (type == long.class) {
                values.put(info.name, (Long) value);
            } else {
                values.put(info.name, (Double) value);
            }
        }
    }

    /**
     * Sets the fields of the columns values holds; other fields are left as they are. A null
     * value gives 0 for a number field.
     */
    public void valuesToObject(Entry object, ContentValues values) {
        for (ColumnInfo info : mColumns) {
            if (!values.containsKey(info.name)) {
                continue;
            }

            Object value;
            Class<?> type = info.type;
            if (type == String.class) {
                value = values.getAsString(info.name);
            } else if (type == byte[].class) {
                value = values.getAsByteArray(info.name);
            } else if (type == int.class) {
                Integer number = values.getAsInteger(info.name);
                value = (number != null) ? number : 0;
            } else if (type == long.class) {
                Long number = values.getAsLong(info.name);
                value = (number != null) ? number : 0L;
            } else {
                Double number = values.getAsDouble(info.name);
                value = (number != null) ? number : 0.0;
            }
            info.set(object, value);
        }
    }

    private ColumnInfo findColumn(String name) {
        for (ColumnInfo info : mColumns) {
            if (info.name.equals(name)) {
                return info;
            }
        }
        return null;
    }

    private static String getSqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == byte[].class) {
            return "BLOB";
        } else if (type == double.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    private static final class ColumnInfo {
        final String name;
        final boolean indexed;
        final Class<?> type;
        final ArrayList<Field> fields = new ArrayList<Field>();

        ColumnInfo(String name, boolean indexed, Class<?> type) {
            this.name = name;
            this.indexed = indexed;
            this.type = type;
        }

        Object get(Entry object) {
            try {
                return fields.get(0).get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Entry object, Object value) {
            try {
                for (Field field : fields) {
                    field.set(object, value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
