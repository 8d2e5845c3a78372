/*
 * Maps the accounts_sync table. Each annotated field is one column, named by the constants below.
 * SCHEMA is built from these annotations once, when the class loads. setting_id is the only column
 * marked as indexed.
 */
package jp.co.dalteza.droidsearch.provider;

import android.provider.BaseColumns;

import jp.co.dalteza.provider.Entry;
import jp.co.dalteza.provider.EntrySchema;

@Entry.Table(AccountsSyncEntry.TABLE_NAME)
public class AccountsSyncEntry extends EntryImpl {
    // account_name カラム名
    @Entry.Column(ACCOUNT_NAME)
    public String accountName;
    // account_type カラム名
    @Entry.Column(ACCOUNT_TYPE)
    public int accountType;
    // setting_id カラム名
    @Entry.Column(value = SETTING_ID, indexed = true)
    public long settingId;

    // テーブル名
    public static final String TABLE_NAME = "accounts_sync";
    // ID カラム名
    public static final String _ID = BaseColumns._ID;

    // account_name カラム名
    public static final String ACCOUNT_NAME = "account_name";
    // account_type カラム名
    public static final String ACCOUNT_TYPE = "account_type";
    // setting_id カラム名
    public static final String SETTING_ID = "setting_id";

    // EntrySchemaオブジェクト
    public static final EntrySchema SCHEMA = new EntrySchema(AccountsSyncEntry.class);

    @Override
    public int getEntryType() {
        // Every instance reports entry type 0, the same value the other entries in this package
        // return.
        return 0;
    }
}
