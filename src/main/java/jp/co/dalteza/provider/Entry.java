package jp.co.dalteza.provider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Base of one table row. EntrySchema reads the Table and Column annotations at run time to build
 * the table and to move values between the row object, a Cursor and ContentValues.
 */
public abstract class Entry {
    // _id カラム。サブクラスが@Column("_id")のフィールドを宣言した場合はそちらが優先される
    @Column("_id")
    public long id;

    public abstract int getEntryType();

    /**
     * テーブル名
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Table {
        String value();
    }

    /**
     * カラム名。indexedがtrueならインデックスを作成する
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Column {
        String value();

        boolean indexed() default false;
    }
}
