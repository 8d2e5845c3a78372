/*
 * Stores named credential items in a local SQLite database, encrypting each account name, password
 * and extra field through a SecureController before writing and decrypting them on read. One
 * shared instance owns the database helper and the current controller. setPassword or
 * changePassword install the key, and a verification row in the manage table, encrypted from a
 * fixed constant, lets checkPassword test a candidate key without touching items. Items are keyed
 * by the hash code of their name, so every lookup, duplicate check and delete goes through that
 * derived id. Methods that manage the key or address an item by name synchronize on the database
 * helper, so key changes and item writes do not interleave.
 */
package jp.co.dalteza.secure;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.dalteza.provider.Database;
import jp.co.dalteza.provider.Entry;
import jp.co.dalteza.provider.EntrySchema;

public class PasswordManager {
	/**
	 * Set once by getInstance; the Context from the first call is the one kept for the life of the
	 * process.
	 */
	private static PasswordManager Instance;
	private static final String DB_NAME = "passwd.db";
	/**
	 * Prefixed to every plaintext before encryption and stripped by byte length after decryption;
	 * the manage table stores it encrypted so that a key can be tested.
	 */
	private static final String MAGIC_COOKIE = "w9d=euDF";
	/**
	 * Placeholder clause used with the hash-code string of an item name to address one row.
	 */
	private static final String SELECTION_ID = ItemColumns._ID + "=?";

	public static final String TABLE_MANAGE_INFO = "manage";
	public static final String TABLE_ITEM_INFO = "item";
	/**
	 * Schema for the key-verification table; setPassword and changePassword delete its rows and
	 * insert one.
	 */
	@Entry.Table(TABLE_MANAGE_INFO)
	public static class ManageColumns extends Entry {
		@Override
		public int getEntryType() {
			return 0;
		}

		public static final String DATA = "data";
		@Entry.Column(value = DATA, indexed=true)
		public String itemName;

		public static final EntrySchema SCHEMA = new EntrySchema(ManageColumns.class);
	}	
	
	/**
	 * Schema for credential rows; every text column except the item name holds Base64 ciphertext.
	 */
	@Entry.Table(TABLE_ITEM_INFO)
	public static class ItemColumns extends Entry {
		public static final String _ID = "_id";
		public static final String ITEM_NAME = "item_name";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String PASSWORD = "password";
		public static final String ADDITIONAL_DATA_NAME = "additional_data_name";
		public static final String ADDITIONAL_DATA = "additional_data";
		public static final EntrySchema SCHEMA = new EntrySchema(ItemColumns.class);

		@Override
		public int getEntryType() {
			return 0;
		}

		/**
		 * Filled from itemName.hashCode() when items are written, not by the database.
		 */
		@Entry.Column(value = _ID, indexed = true)
		public long id;
		@Entry.Column(ITEM_NAME)
		public String itemName;
		@Entry.Column(ACCOUNT_NAME)
		public String accountName;
		@Entry.Column(PASSWORD)
		public String password;
		@Entry.Column(ADDITIONAL_DATA_NAME)
		public String additionalDataName;
		@Entry.Column(ADDITIONAL_DATA)
		public String additionalData;
	}

	private static final String[] MIME_SUBTYPES = new String[] {
			"passwdmgr"
	};
	private static final EntrySchema[] ENTRY_SCHEMAS = new EntrySchema[] { 
			ManageColumns.SCHEMA, ItemColumns.SCHEMA 
	};
	private static final String[] COLUMNS_ID = new String[] { 
		ItemColumns._ID
	 };
	
	/**
	 * Built from ENTRY_SCHEMAS in the same order, so index 0 is the manage table and index 1 the
	 * item table.
	 */
	private static final String[] TABLE_NAMES;
	static {
		int manageInfoCount = ENTRY_SCHEMAS.length;
		ArrayList<String> manageInfoArray = new ArrayList<String>();
		for (int i = 0; i < manageInfoCount; i++) {
			manageInfoArray.add(ENTRY_SCHEMAS[i].getTableName());
		}
		
		TABLE_NAMES = manageInfoArray.toArray(new String[0]);
	}
	
	private Context mContext;
	private PasswordDatabase mPasswordDB;
	/**
	 * Holds the key used by getItem, getDecryptData and registerItem; replaced wholesale when
	 * changePassword succeeds.
	 */
	private SecureController mSecController = new SecureController();
	private PasswordManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Synchronized so that concurrent first calls create one instance and one database helper.
	 */
	public static synchronized PasswordManager getInstance(Context context){
		if(Instance == null){
			Instance = new PasswordManager(context);
			Instance.extendData();
		}
		
		return Instance;
	}
	
	/**
	 * Creates the database helper only when absent; the result is always true.
	 */
	private boolean extendData(){
		if(mPasswordDB == null){
        	mPasswordDB = new PasswordDatabase(mContext, DB_NAME, 1);
        }
		
		return true;
	}
	
	/**
	 * Returns raw rows with ciphertext columns; callers decrypt each row through getItem(Cursor,
	 * ...).
	 */
	public Cursor getItems(String selection, String[] selectionArgs){
        return query(null, selection, selectionArgs, null);
	}
	
	public String getDecryptData(String encryptData){
		return getDecryptText(mSecController, encryptData);
	}
	
	/**
	 * Installs the key on the shared controller, then replaces any verification row; deleting
	 * first keeps the manage table to a single row. The returned flag comes from the controller
	 * alone, and the database writes do not affect it.
	 */
	public boolean setPassword(byte[] encryptKey){
		boolean ret = mSecController.setPassword(encryptKey, 4);
		
		synchronized (mPasswordDB) {
			ContentValues values = new ContentValues();

			// getEncryptText adds the constant as a prefix again, so the stored plaintext is the
			// constant twice in a row.
			values.put(ManageColumns.DATA, getEncryptText(mSecController, MAGIC_COOKIE));
			
			mPasswordDB.getWritableDatabase().delete(ManageColumns.SCHEMA.getTableName(), null, null);
			mPasswordDB.getWritableDatabase().insert(ManageColumns.SCHEMA.getTableName(), null, values);
		}
		
		return ret;
	}
	
	/**
	 * True when the manage table has any row, which means a key has been set since the last
	 * removeAllData.
	 */
	public boolean isSetPassword(){
		boolean ret = false;
		
		synchronized (mPasswordDB) {
			Cursor cursor = mPasswordDB.getReadableDatabase().query(ManageColumns.SCHEMA.getTableName(), null, null, null, null, null, null);
			if(cursor != null){
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					cursor.getString(0);
					cursor.getString(1);
					ret = true;
				}
				
				cursor.close();
			}
		}
		
		return ret;	
	}
	
	/**
	 * Uses a throwaway controller, so a wrong candidate never replaces the active key. Decryption
	 * strips one copy of the stored constant, so a matching key yields exactly the constant and
	 * the equals test passes.
	 */
	public boolean checkPassword(byte[] encryptKey){
		boolean ret = false;
		SecureController secController = new SecureController();
		secController.setPassword(encryptKey, 4);
		
		synchronized (mPasswordDB) {
			Cursor tempCursor = mPasswordDB.getReadableDatabase().query(ManageColumns.SCHEMA.getTableName(), null, null, null, null, null, null);
			if(tempCursor != null){
				if(tempCursor.getCount() > 0){
					String data = null;
					tempCursor.moveToFirst();
					data = getDecryptText(secController, tempCursor.getString(tempCursor.getColumnIndex(ManageColumns.DATA)));
					if(MAGIC_COOKIE.equals(data)){
						ret = true;
					}
				}
				
				tempCursor.close();
			}
		}
		
		return ret;	
	}
	
	/**
	 * Verifies the old key, then re-encrypts every item under the new key and rewrites the
	 * verification row. The result is 0 when all rows succeed or when the old key does not match.
	 * Otherwise it is minus the number of rows that could not be decrypted; for example, it is -2
	 * if two of five rows had a null or undecryptable field, and those rows are not rewritten.
	 */
	public int changePassword(byte[] newEncryptKey, byte[] oldEncryptKey){
		int ret = 0;
		
		synchronized (mPasswordDB) {
			// checkPassword locks the same monitor again, which Java's reentrant locking allows.
			if(checkPassword(oldEncryptKey)){
				SecureController newSecController = new SecureController();
				newSecController.setPassword(newEncryptKey, 4);
				
				SecureController oldSecController = new SecureController();
				oldSecController.setPassword(oldEncryptKey, 4);
				
				Cursor tempCursor = query(null, null, null, null);
				if(tempCursor != null){
					int count = tempCursor.getCount();
					String tempValue;
					
					if(count > 0){
						tempCursor.moveToFirst();
						
						for(int i = 0; i < count; i++){
							String tempItemName = tempCursor.getString(tempCursor.getColumnIndex(ItemColumns.ITEM_NAME));
							String tempEncryptAccountName = tempCursor.getString(tempCursor.getColumnIndex(ItemColumns.ACCOUNT_NAME));
							byte[] tempAccountName = null;
							if(tempEncryptAccountName != null){
								tempAccountName = getDecryptData(oldSecController, tempEncryptAccountName);
							}
							tempValue = tempCursor.getString(tempCursor.getColumnIndex(ItemColumns.PASSWORD));
							byte[] tempPassword = null;
							if(tempValue != null){
								tempPassword = getDecryptData(oldSecController, tempValue);
							}
							tempValue = tempCursor.getString(tempCursor.getColumnIndex(ItemColumns.ADDITIONAL_DATA_NAME));
							byte[] tempAdditionalDataName = null;
							if(tempValue != null){
								tempAdditionalDataName = getDecryptData(oldSecController, tempValue);
							}
							tempValue = tempCursor.getString(tempCursor.getColumnIndex(ItemColumns.ADDITIONAL_DATA));
							byte[] tempAdditionalData = null;
							if(tempValue != null){
								tempAdditionalData = getDecryptData(oldSecController, tempValue);
							}
							
							// A row is rewritten only when all four fields decrypt; one failure is
							// enough to skip it.
							if((tempAccountName != null) && (tempPassword != null) && (tempAdditionalDataName != null) && (tempAdditionalData != null)){
								ContentValues values = new ContentValues();
								
								// The row keeps its existing hash-code id, so the update replaces
								// it in place.
								values.put(ItemColumns._ID, tempItemName.hashCode());
								values.put(ItemColumns.ITEM_NAME, tempItemName);
								values.put(ItemColumns.ACCOUNT_NAME, getEncryptText(newSecController, new String(tempAccountName)));
								values.put(ItemColumns.PASSWORD, getEncryptText(newSecController, new String(tempPassword)));
								values.put(ItemColumns.ADDITIONAL_DATA_NAME, getEncryptText(newSecController, new String(tempAdditionalDataName)));
								values.put(ItemColumns.ADDITIONAL_DATA, getEncryptText(newSecController, new String(tempAdditionalData)));
								
								update(values, SELECTION_ID, new String[] { 
										String.valueOf(tempItemName.hashCode()) 
								});
							}else{
								ret--;
							}
							
							tempCursor.moveToNext();
						}
					}
					
					tempCursor.close();
				}
				
                ContentValues values = new ContentValues();
				
				values.put(ManageColumns.DATA, getEncryptText(newSecController, MAGIC_COOKIE));
				
				mPasswordDB.getWritableDatabase().delete(ManageColumns.SCHEMA.getTableName(), null, null);
				mPasswordDB.getWritableDatabase().insert(ManageColumns.SCHEMA.getTableName(), null, values);
				// Assigned only after the rewrite, so the shared key switches once the item rows
				// and the verification row are under the new key.
				mSecController = newSecController;
			}
		}
		
		return ret;
	}

	/**
	 * Refuses a duplicate: any existing row with the same name hash makes it return false without
	 * writing. Two different names whose hash codes match are treated as the same item.
	 */
	public boolean registerItem(String itemName, String accountName, String password, String additionalDataName, String additionalData){
		boolean ret = true;
		
		synchronized (mPasswordDB) {
			String idString = String.valueOf(itemName.hashCode());
			
			Cursor tempCursor = query(COLUMNS_ID, SELECTION_ID, new String[] { idString }, null);
			if(tempCursor != null){
				if(tempCursor.getCount() > 0){
					ret = false;
				}
				
				tempCursor.close();
			}
			
			if(ret){
				ContentValues values = new ContentValues();

				values.put(ItemColumns._ID, idString);
				values.put(ItemColumns.ITEM_NAME, itemName);
				values.put(ItemColumns.ACCOUNT_NAME, getEncryptText(mSecController, accountName));
				values.put(ItemColumns.PASSWORD, getEncryptText(mSecController, password));
				values.put(ItemColumns.ADDITIONAL_DATA_NAME, getEncryptText(mSecController, additionalDataName));
				values.put(ItemColumns.ADDITIONAL_DATA, getEncryptText(mSecController, additionalData));
				
				insert(values);
			}
		}
		
		return ret;
	}

	/**
	 * Returns false when no row with this name's hash id exists.
	 */
	public boolean unregisterItem(String itemName){
		boolean ret = true;
		
		synchronized (mPasswordDB) {
			String idString = String.valueOf(itemName.hashCode());
			
			int deleteCount = delete(SELECTION_ID, new String[] { 
					String.valueOf(idString) 
			});
			
			if(deleteCount == 0){
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Needs exactly one matching row. The output builders are cleared and refilled only when all
	 * four fields decrypt; otherwise they are left as passed in.
	 */
	public boolean getItem(String itemName, StringBuilder accountName, StringBuilder password, StringBuilder additionalDataName, StringBuilder additionalData){
		boolean ret = false;
		
		synchronized (mPasswordDB) {
			String idString = String.valueOf(itemName.hashCode());
			
			Cursor tempCursor = query(null, ItemColumns._ID + "=?", new String[] { 
					idString
			}, null);
			
			if(tempCursor != null){
				if(tempCursor.getCount() == 1){
					tempCursor.moveToFirst();
					
					String tempValue = tempCursor.getString(tempCursor.getColumnIndex(ItemColumns.ACCOUNT_NAME));
					byte[] tempAccountName = getDecryptData(mSecController, tempValue);
					tempValue = tempCursor.getString(tempCursor.getColumnIndex(ItemColumns.PASSWORD));
					byte[] tempPassword = getDecryptData(mSecController, tempValue);
					tempValue = tempCursor.getString(tempCursor.getColumnIndex(ItemColumns.ADDITIONAL_DATA_NAME));
					byte[] tempAdditionalDataName = getDecryptData(mSecController, tempValue);
					tempValue = tempCursor.getString(tempCursor.getColumnIndex(ItemColumns.ADDITIONAL_DATA));
					byte[] tempAdditionalData = getDecryptData(mSecController, tempValue);
					
					if((tempAccountName != null) && (tempPassword != null) && (tempAdditionalDataName != null) && (tempAdditionalData != null)){
						accountName.delete(0, accountName.length());
						accountName.append(new String(tempAccountName));
						password.delete(0, password.length());
						password.append(new String(tempPassword));
						additionalDataName.delete(0, additionalDataName.length());
						additionalDataName.append(new String(tempAdditionalDataName));
						additionalData.delete(0, additionalData.length());
						additionalData.append(new String(tempAdditionalData));
						
						ret = true;
					}
				}

				tempCursor.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must have positioned it; the outputs change
	 * only on full success.
	 */
	public boolean getItem(Cursor cursor, StringBuilder accountName, StringBuilder password, StringBuilder additionalDataName, StringBuilder additionalData){
		boolean ret = false;
		
		if(cursor != null){
			String tempValue = cursor.getString(cursor.getColumnIndex(ItemColumns.ACCOUNT_NAME));
			byte[] tempAccountName = getDecryptData(mSecController, tempValue);
			tempValue = cursor.getString(cursor.getColumnIndex(ItemColumns.PASSWORD));
			byte[] tempPassword = getDecryptData(mSecController, tempValue);
			tempValue = cursor.getString(cursor.getColumnIndex(ItemColumns.ADDITIONAL_DATA_NAME));
			byte[] tempAdditionalDataName = getDecryptData(mSecController, tempValue);
			tempValue = cursor.getString(cursor.getColumnIndex(ItemColumns.ADDITIONAL_DATA));
			byte[] tempAdditionalData = getDecryptData(mSecController, tempValue);

			if((tempAccountName != null) && (tempPassword != null) && (tempAdditionalDataName != null) && (tempAdditionalData != null)){
				accountName.delete(0, accountName.length());
				accountName.append(new String(tempAccountName));
				password.delete(0, password.length());
				password.append(new String(tempPassword));
				additionalDataName.delete(0, additionalDataName.length());
				additionalDataName.append(new String(tempAdditionalDataName));
				additionalData.delete(0, additionalData.length());
				additionalData.append(new String(tempAdditionalData));
				
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Decrypts one named column of the current row into result; result is untouched on failure.
	 */
	public boolean getItem(Cursor cursor, String columnName, StringBuilder result){
		boolean ret = false;
		
		if(cursor != null){
			String tempValue = cursor.getString(cursor.getColumnIndex(columnName));
			byte[] tempDecryptValue = getDecryptData(mSecController, tempValue);
			if(tempDecryptValue != null){
				result.delete(0, result.length());
				result.append(new String(tempDecryptValue));
				
				ret = true;
			}
		}
		
		return ret;
	}

    private Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = mPasswordDB.getReadableDatabase();
        return database.query(ItemColumns.SCHEMA.getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * The transaction commits only if setTransactionSuccessful is reached; an exception skips that
     * call, and endTransaction in finally rolls back. update and delete follow the same pattern.
     */
    private long insert(ContentValues values) {
        SQLiteDatabase database = mPasswordDB.getWritableDatabase();
        try {
            database.beginTransaction();
            long ret = database.insert(ItemColumns.SCHEMA.getTableName(), null, values);
            database.setTransactionSuccessful();
            return ret;
        } finally {
            database.endTransaction();
        }
    }

    private long update(ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = mPasswordDB.getWritableDatabase();
        try {
            database.beginTransaction();
            long ret = database.update(ItemColumns.SCHEMA.getTableName(), values, selection, selectionArgs);
            database.setTransactionSuccessful();
            return ret;
        } finally {
            database.endTransaction();
        }
    }
    
    private int delete(String where, String[] selectionArgs) {
        SQLiteDatabase database = mPasswordDB.getWritableDatabase();
        try {
            database.beginTransaction();
            int ret = database.delete(ItemColumns.SCHEMA.getTableName(), where, selectionArgs);
            database.setTransactionSuccessful();
            return ret;
        } finally {
            database.endTransaction();
        }
    }
    
    /**
     * Empties both tables in one transaction, so afterwards isSetPassword is false and no items
     * remain; the in-memory controller keeps its key.
     */
    public void removeAllData(){
    	SQLiteDatabase database = mPasswordDB.getWritableDatabase();
        try {
            database.beginTransaction();
            
            for(EntrySchema schema : ENTRY_SCHEMAS){
            	database.delete(schema.getTableName(), null, null);
            }
            
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Copies fields as stored, with no encryption. The two additional fields are added only when
     * both are non-null, which leaves them out of an update otherwise.
     */
    public static ContentValues changeToContentValues(ItemColumns entry){
    	ContentValues values = new ContentValues();

    	values.put(ItemColumns._ID, entry.id);
    	values.put(ItemColumns.ITEM_NAME, entry.itemName);
    	values.put(ItemColumns.ACCOUNT_NAME, entry.accountName);
    	values.put(ItemColumns.PASSWORD, entry.password);

    	if((entry.additionalDataName != null) &&
    			(entry.additionalData != null)){
    		values.put(ItemColumns.ADDITIONAL_DATA_NAME, entry.additionalDataName);
    		values.put(ItemColumns.ADDITIONAL_DATA, entry.additionalData);
    	}
    	
    	return values;
    }

    /**
     * Applies the same pairing rule as changeToContentValues; a null outIntent is replaced by a
     * new Intent.
     */
    public static Intent changeToIntent(ItemColumns entry, Intent outIntent){
    	if(null == outIntent){
    		outIntent = new Intent();
    	}

    	outIntent.putExtra(ItemColumns._ID, entry.id);
    	outIntent.putExtra(ItemColumns.ITEM_NAME, entry.itemName);
    	outIntent.putExtra(ItemColumns.ACCOUNT_NAME, entry.accountName);
    	outIntent.putExtra(ItemColumns.PASSWORD, entry.password);

    	if((entry.additionalDataName != null) &&
    			(entry.additionalData != null)){
    		outIntent.putExtra(ItemColumns.ADDITIONAL_DATA_NAME, entry.additionalDataName);
    		outIntent.putExtra(ItemColumns.ADDITIONAL_DATA, entry.additionalData);
    	}
    	
    	return outIntent;
    }
    
    /**
     * Tolerates projections that lack a column: when one is absent, the id becomes -1 and text
     * fields become null.
     */
    public static ItemColumns changeToEntry(Cursor cursor, ItemColumns outEntry){
    	if(null == outEntry){
    		outEntry = new ItemColumns();
    	}

    	int columnIndex = cursor.getColumnIndex(ItemColumns._ID);
    	outEntry.id = (columnIndex >= 0) ? cursor.getLong(columnIndex) : -1;
    	columnIndex = cursor.getColumnIndex(ItemColumns.ITEM_NAME);
    	outEntry.itemName = (columnIndex >= 0) ? cursor.getString(columnIndex) : null;
    	columnIndex = cursor.getColumnIndex(ItemColumns.ACCOUNT_NAME);
    	outEntry.accountName = (columnIndex >= 0) ? cursor.getString(columnIndex) : null;
    	columnIndex = cursor.getColumnIndex(ItemColumns.PASSWORD);
    	outEntry.password = (columnIndex >= 0) ? cursor.getString(columnIndex) : null;

    	columnIndex = cursor.getColumnIndex(ItemColumns.ADDITIONAL_DATA_NAME);
    	outEntry.additionalDataName = (columnIndex >= 0) ? cursor.getString(columnIndex) : null;
    	columnIndex = cursor.getColumnIndex(ItemColumns.ADDITIONAL_DATA);
    	outEntry.additionalData = (columnIndex >= 0) ? cursor.getString(columnIndex) : null;

    	return outEntry;
    }
    
    private static byte[] getEncryptData(SecureController secController, String plainText){
    	// Example: plaintext "abc" becomes the constant followed by "abc", which is encrypted and
    	// then Base64-encoded with Base64.DEFAULT, which inserts line breaks in long output. Bytes
    	// use the platform default charset.
    	return Base64.encode(secController.encryptData((MAGIC_COOKIE + plainText).getBytes()), Base64.DEFAULT);
    }
    
    private static String getEncryptText(SecureController secController, String plainText){
    	String ret = null;
    	byte[] encryptData = getEncryptData(secController, plainText);
    	
    	if(encryptData != null){
    		ret = new String(encryptData);
    	}
    	
    	return ret;
    }
    
    /**
     * Reverses getEncryptData by dropping as many leading bytes as the constant has; only
     * checkPassword compares the content itself.
     */
    private static byte[] getDecryptData(SecureController secController, String encryptData){
    	byte[] ret = null;
    	byte[] decoded64Data = Base64.decode(encryptData, Base64.DEFAULT);
    	
    	if(decoded64Data != null){
    		byte[] decryptData = secController.decryptData(decoded64Data);
    		if(decryptData != null){
    			// strip the leading magic cookie
    			ret = Arrays.copyOfRange(decryptData, MAGIC_COOKIE.getBytes().length, decryptData.length);
    		}
    	}
    	
    	return ret;
    }
    
    private static String getDecryptText(SecureController secController, String encryptData){
    	String ret = null;
    	byte[] data = getDecryptData(secController, encryptData);
    	
    	if(data != null){
    		ret = new String(data);
    	}
    	
    	return ret;
    }

    /**
     * A missing id extra defaults to 0, unlike the -1 that the cursor variant gives.
     */
    public static ItemColumns changeToEntry(Intent intent, ItemColumns outEntry){
    	if(null == outEntry){
    		outEntry = new ItemColumns();
    	}

    	outEntry.id = intent.getLongExtra(ItemColumns._ID, 0l);
    	outEntry.itemName = intent.getStringExtra(ItemColumns.ITEM_NAME);
    	outEntry.accountName = intent.getStringExtra(ItemColumns.ACCOUNT_NAME);
    	outEntry.password = intent.getStringExtra(ItemColumns.PASSWORD);
    	outEntry.additionalDataName = intent.getStringExtra(ItemColumns.ADDITIONAL_DATA_NAME);
    	outEntry.additionalData = intent.getStringExtra(ItemColumns.ADDITIONAL_DATA);

    	return outEntry;
    }

	/**
	 * Supplies the shared schema, MIME subtype and table-name arrays to the Database base class.
	 */
	public static final class PasswordDatabase extends Database {
		public PasswordDatabase(Context context, String databaseName,
				int databaseVersion) {
			super(context, databaseName, databaseVersion);
		}

		@Override
		public EntrySchema[] getEntrySchema() {
			return ENTRY_SCHEMAS;
		}

		@Override
		public String[] getMimeSubType() {
			return MIME_SUBTYPES;
		}

		@Override
		public String[] getTableName() {
			return TABLE_NAMES;
		}
	}
}
