package jp.co.dalteza.droidsearch.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.Time;
import android.util.TimeFormatException;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dalteza.provider.Database;
import jp.co.dalteza.provider.EntrySchema;
import jp.co.dalteza.provider.TableContentProvider;
import jp.co.dalteza.util.LogUtil;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class TalkDataProvider extends TableContentProvider {
    private static final String TAG = "droidSearch";

    private static final String DATABASE_NAME = "talk_data.db";
    /**
     * Evaluates to 65536 and is handed unchanged to the Database helper.
     */
    private static final int DATABASE_VERSION = 1 << 16;

    private static final String AUTHORITY = "jp.co.dalteza.droidSearch.TalkDataProvider";
    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    private static final String[] MIME_SUBTYPES = {"talk_data"};
    /**
     * Order matters: TABLE_NAMES is built from this array index by index, and openDatabase
     * registers tables in this order.
     */
    private static final EntrySchema[] ENTRY_SCHEMAS = {InstalledXmlEntry.SCHEMA, TalkDataEntry.SCHEMA};
    private static final String[] TABLE_NAMES;
    /**
     * Asset file names parsed at startup when ExpandTalkDataRunnable is given no stream.
     */
    private static final String[] PRESET_TALK_DATA_XMLS = {
            "preset_talk_data.xml",
    };

    static {
        // Runs after ENTRY_SCHEMAS is assigned because static initializers execute in textual
        // order, so TABLE_NAMES[i] is always the table of ENTRY_SCHEMAS[i].
        int talkDataEntryCount = ENTRY_SCHEMAS.length;
        ArrayList<String> tableNameList = new ArrayList<String>();

        for (int iCount = 0; iCount < talkDataEntryCount; iCount++) {
            tableNameList.add(ENTRY_SCHEMAS[iCount].getTableName());
        }

        TABLE_NAMES = tableNameList.toArray(new String[0]);
    }

    /**
     * Element ids are looked up by local name in startElement and endElement; talk_data, content
     * and condtion trigger handling, while content_array is mapped but has no case.
     */
    private static final int ElmTalkData = 0;
    private static final int ElmContentArray = 1;
    private static final int ElmContent = 2;
    private static final int ElmCondtion = 3;
    private static final HashMap<String, Integer> XmlElementMap = new HashMap<String, Integer>();

    /**
     * Attribute ids are looked up by qualified name, which equals the plain name for unprefixed
     * attributes.
     */
    private static final int AttrName = 0;
    private static final int AttrDatetime = 1;
    private static final int AttrLang = 2;
    private static final int AttrValue = 3;
    private static final HashMap<String, Integer> XmlAttributeMap = new HashMap<String, Integer>();

    static {
        XmlElementMap.put("talk_data", ElmTalkData);
        XmlElementMap.put("content_array", ElmContentArray);
        XmlElementMap.put("content", ElmContent);
        XmlElementMap.put("condtion", ElmCondtion);

        XmlAttributeMap.put("name", AttrName);
        XmlAttributeMap.put("datetime", AttrDatetime);
        XmlAttributeMap.put("lang", AttrLang);
        XmlAttributeMap.put("value", AttrValue);
    }

    /**
     * Last talk_data id handed out in this process; zero means not yet seeded from the table.
     */
    private static long NextContentId = 0;

    /**
     * Synchronized on the class, so concurrent parser threads in one process never receive the
     * same id from this counter.
     */
    public static synchronized long getNextContentId(Context context) {
        if (NextContentId == 0) {
            Cursor c = null;

            try {
                // Sorts by _id descending with a one-row limit so the first row carries the
                // largest id; for example, a maximum _id of 41 makes this call return 42 and later
                // calls 43, 44 and so on.
                c = query(context.getContentResolver(),
                        "talk_data",
                        new String[]{BaseColumns._ID},
                        null,
                        null,
                        BaseColumns._ID + " desc limit 1");

                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        // On an empty table or a null cursor the counter stays 0, so the increment
                        // below yields 1 and later calls no longer query.
                        NextContentId = c.getLong(0);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return ++NextContentId;
    }

    public static void registerContentObserver(ContentResolver cr, String tableName, boolean notifyForDescendents, ContentObserver observer) {
        // A null table name observes the base URI; with notifyForDescendents true that covers
        // changes to every table.
        Uri uri = (tableName == null) ? BASE_URI : Uri.withAppendedPath(BASE_URI, tableName);
        cr.registerContentObserver(uri, notifyForDescendents, observer);
    }

    public static void unregisterContentObserver(ContentResolver cr, ContentObserver observer) {
        cr.unregisterContentObserver(observer);
    }

    /**
     * The table name becomes the last path segment, which is how the provider's mapping picks the
     * table.
     */
    public static Cursor query(ContentResolver cr, String tableName, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Uri uri = Uri.withAppendedPath(BASE_URI, tableName);
        return cr.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public static int update(ContentResolver cr, final String tableName, final ContentValues values, final String where, final String[] selectionArgs) {
        Uri uri = Uri.withAppendedPath(BASE_URI, tableName);
        return cr.update(uri, values, where, selectionArgs);
    }

    /**
     * Fire-and-forget: each call starts its own thread, the row count is discarded, and no
     * ordering is kept between separate calls.
     */
    public static void updateAsync(final ContentResolver cr, final String tableName, final ContentValues values, final String where, final String[] selectionArgs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                update(cr, tableName, values, where, selectionArgs);
            }
        }).start();
    }

    public static Uri insert(ContentResolver cr, final String tableName, final ContentValues values) {
        Uri uri = Uri.withAppendedPath(BASE_URI, tableName);
        return cr.insert(uri, values);
    }

    /**
     * Starts a new thread per call and drops the returned URI, so callers cannot learn the new
     * row's location.
     */
    public static void insertAsync(final ContentResolver cr, final String tableName, final ContentValues values) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                insert(cr, tableName, values);
            }
        }).start();
    }

    /**
     * Returns the number of rows the resolver reports as deleted.
     */
    public static int delete(final ContentResolver cr, final String tableName, final String where, final String[] selectionArgs) {
        int type = 0;
        Uri uri = Uri.withAppendedPath(BASE_URI, tableName);
        type = cr.delete(uri, where, selectionArgs);
        return type;
    }

    public static void deleteAsync(final ContentResolver cr, final String tableName, final String where, final String[] selectionArgs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                delete(cr, tableName, where, selectionArgs);
            }
        }).start();
    }

    /**
     * Parses the given stream on the caller's thread because run() is invoked directly rather than
     * through a Thread.
     */
    public static void expandTalkData(Context context, InputStream talkDataStream) {
        new ExpandTalkDataRunnable(context, talkDataStream).run();
    }

    /**
     * Any exception during setup is swallowed, so a failure leaves the provider without mappings
     * and without the preset parse.
     */
    @Override
    protected void openDatabase() {
        Database database = null;

        try {
            database = new TalkDatabase(getContext(), DATABASE_NAME, DATABASE_VERSION);
            setDatabase(database);

            // Every table is registered under the single MIME subtype at index 0.
            for (int iCount = 0; iCount < ENTRY_SCHEMAS.length; iCount++) {
                addMapping(AUTHORITY,
                        ENTRY_SCHEMAS[iCount].getTableName(),
                        MIME_SUBTYPES[0],
                        ENTRY_SCHEMAS[iCount]);
            }

            // The preset parse goes to a worker thread because it queries, deletes and inserts
            // through the resolver.
            new Thread(new ExpandTalkDataRunnable(getContext(), null)).start();
        } catch (Exception e) {
        }
    }

    /**
     * Exposes the helper held in the inherited mDatabase field after openDatabase has set it.
     */
    public SQLiteOpenHelper getDatabase() {
        return mDatabase;
    }

    /**
     * Supplies the shared static schema, MIME and table-name arrays to the Database base class;
     * the arrays are returned directly, not copied.
     */
    public static final class TalkDatabase extends Database {
        public TalkDatabase(Context context, String name, int dbVersion) {
            super(context, name, dbVersion);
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

    /**
     * Holds per-parse state across SAX callbacks, so one instance must not parse two streams at
     * the same time.
     */
    private static class ExpandTalkDataRunnable implements Runnable, ContentHandler {
        /**
         * These constants hide the outer class ones with the same values; the switch cases in this
         * class use these.
         */
        private static final int ElmTalkData = 0;
        private static final int ElmContentArray = 1;
        private static final int ElmContent = 2;
        private static final int ElmCondtion = 3;

        private static final int AttrName = 0;
        private static final int AttrDatetime = 1;
        private static final int AttrLang = 2;
        private static final int AttrValue = 3;

        private Context mContext;
        private InputStream mTalkDataStream;

        /**
         * Id of the file being installed, copied into each talk_data row as its xml_id.
         */
        private long mXmlId;
        private InstalledXmlEntry mNewXmlEntry;
        private TalkDataEntry mTalkDataEntry;

        /**
         * True only while the current file is being installed; gates content and condition
         * handling and error logging.
         */
        private boolean mNeedParse = false;
        /**
         * True when no single installed_xml row matched, so the file record is inserted instead of
         * updated.
         */
        private boolean mNeedInsert = false;

        public ExpandTalkDataRunnable(Context context, InputStream talkDataStream) {
            if (context == null) {
                throw new NullPointerException("context is null");
            }

            mContext = context;
            mTalkDataStream = talkDataStream;
        }

        /**
         * With no stream given, opens, parses and closes each preset asset in turn, reusing the
         * mTalkDataStream field for each one.
         */
        @Override
        public void run() {
            AssetManager assetManager = mContext.getAssets();

            if (mTalkDataStream == null) {
                for (String presetFile : PRESET_TALK_DATA_XMLS) {
                    try {
                        mTalkDataStream = assetManager.open(presetFile);
                        if (mTalkDataStream != null) {
                            parseTalkData();
                            mTalkDataStream.close();
                        }
                    } catch (IOException e) {
                        // Logs only if the last parsed file was being installed, because
                        // mNeedParse keeps its value from the previous parse.
                        if (mNeedParse) {
                            LogUtil.e(TAG, e.getLocalizedMessage());
                        }
                    }
                }
            } else {
                parseTalkData();
            }
        }

        /**
         * Resets the file record and insert flag per stream so a skipped file writes nothing to
         * installed_xml.
         */
        private void parseTalkData() {
            mNewXmlEntry = null;
            mNeedInsert = false;

            try {
                Xml.parse(mTalkDataStream, Xml.Encoding.UTF_8, this);
            } catch (SAXException e) {
                if (mNeedParse) {
                    LogUtil.e(TAG, e.getLocalizedMessage());
                }
            } catch (Exception e) {
                if (mNeedParse) {
                    LogUtil.e(TAG, e.getLocalizedMessage());
                }
            }

            // The file record is written even if parsing stopped with an exception after the
            // talk_data element set it.
            if (mNewXmlEntry != null) {
                ContentValues values = InstalledXmlEntry.entryToValues(mNewXmlEntry);
                if (mNeedInsert) {
                    TalkDataProvider.insert(mContext.getContentResolver(), "installed_xml", values);
                } else {
                    TalkDataProvider.update(mContext.getContentResolver(), "installed_xml", values,
                            "_id=?",
                            new String[]{String.valueOf(mNewXmlEntry.id)});
                }
            }
        }

        @Override
        public void setDocumentLocator(Locator locator) {
        }

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
        }

        @Override
        public void characters(char[] chars, int start, int length) throws SAXException {
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
        }

        /**
         * Only the close of a content element acts; conditions read since its start are already
         * attached to mTalkDataEntry.
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            Integer elementId = XmlElementMap.get(localName);

            if (elementId != null) {
                switch (elementId) {
                    case ElmContent:
                        if (mNeedParse) {
                            if (mTalkDataEntry != null) {
                                // Ids come from the process-wide counter rather than from the
                                // insert, so they continue after the table's current maximum.
                                mTalkDataEntry.id = getNextContentId(mContext);
                                ContentValues values = TalkDataEntry.entryToValues(mTalkDataEntry);
                                TalkDataProvider.insert(mContext.getContentResolver(), "talk_data", values);
                                // Clearing the entry makes conditions that appear outside a
                                // content element be ignored.
                                mTalkDataEntry = null;
                            }
                        }
                        break;
                }
            }
        }

        /**
         * Content and condtion elements are handled only after a talk_data element has decided to
         * install this file.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            Integer elementId = XmlElementMap.get(localName);

            if (elementId != null) {
                switch (elementId) {
                    case ElmTalkData:
                        parseTalkDataElement(atts);
                        break;
                    case ElmContent:
                        if (mNeedParse) {
                            parseContentElement(atts);
                        }
                        break;
                    case ElmCondtion:
                        if (mNeedParse) {
                            parseConditionElement(atts);
                        }
                        break;
                }
            }
        }

        /**
         * Builds the file record from the name and datetime attributes, then decides whether the
         * file needs installing by comparing it with the stored installed_xml row.
         */
        private void parseTalkDataElement(Attributes atts) {
            int attrCount = atts.getLength();
            InstalledXmlEntry tempXmlEntry = new InstalledXmlEntry();
            Cursor c = null;
            boolean needInstall = false;

            for (int iCount = 0; iCount < attrCount; iCount++) {
                Integer attrId = XmlAttributeMap.get(atts.getQName(iCount));

                if (attrId != null) {
                    switch (attrId) {
                        case AttrName:
                            tempXmlEntry.name = atts.getValue(iCount);
                            // The file id is the String hash of the name, so two names with equal
                            // hashes share one installed_xml row and one set of talk_data rows.
                            tempXmlEntry.id = tempXmlEntry.name.hashCode();
                            break;
                        case AttrDatetime:
                            try {
                                Time time = new Time();
                                // Expects an RFC 3339 timestamp; if parsing fails, the error is
                                // logged and datetimeMS keeps its prior value.
                                time.parse3339(atts.getValue(iCount));
                                tempXmlEntry.datetimeMS = time.toMillis(true);
                            } catch (TimeFormatException e) {
                                LogUtil.e(TAG, e.getLocalizedMessage());
                            }
                            break;
                    }
                }
            }

            // XMLが更新されていたらマッチしたテーブルの要素を削除
            c = TalkDataProvider.query(mContext.getContentResolver(), "installed_xml",
                    null,
                    "_id=?",
                    new String[]{String.valueOf(tempXmlEntry.id)},
                    null);

            try {
                if (c != null) {
                    // Only exactly one matching row counts as installed; zero rows, or any other
                    // count, leads to a fresh install and an insert.
                    if (c.getCount() == 1) {
                        c.moveToFirst();

                        // If the datetime column is missing, the file is reinstalled but the
                        // record is updated, since mNeedInsert stays false.
                        int datetimeIndex = c.getColumnIndex("datetime");

                        if (datetimeIndex >= 0) {
                            long datetime = c.getLong(datetimeIndex);

                            // Only a strictly newer timestamp triggers reinstall; for example, a
                            // stored value of 1000 with a file value of 1000 skips it, while 1001
                            // reinstalls.
                            if (tempXmlEntry.datetimeMS > datetime) {
                                needInstall = true;
                            }
                        } else {
                            needInstall = true;
                        }
                    } else {
                        needInstall = true;
                        mNeedInsert = true;
                    }
                } else {
                    needInstall = true;
                    mNeedInsert = true;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // Deleting by xml_id before new content arrives keeps the file's rows from being
            // duplicated on reinstall.
            if (needInstall) {
                mNewXmlEntry = tempXmlEntry;
                mNeedParse = true;
                mXmlId = tempXmlEntry.id;

                TalkDataProvider.delete(mContext.getContentResolver(), "talk_data",
                        "xml_id=?",
                        new String[]{String.valueOf(tempXmlEntry.id)});
            } else {
                // Skipping the file turns off content handling for the rest of this document.
                mNeedParse = false;

                // Any error the parser then raises from the closed stream is caught in
                // parseTalkData and, with mNeedParse false, is not logged.
                if (mTalkDataStream != null) {
                    try {
                        mTalkDataStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /**
         * Starts a new talk_data row tied to the current file; the name attribute is read but
         * ignored, value becomes the content and lang the language code.
         */
        private void parseContentElement(Attributes atts) {
            int attrCount = atts.getLength();

            mTalkDataEntry = new TalkDataEntry();
            mTalkDataEntry.xmlId = mXmlId;

            for (int iCount = 0; iCount < attrCount; iCount++) {
                Integer attrId = XmlAttributeMap.get(atts.getQName(iCount));

                if (attrId != null) {
                    switch (attrId) {
                        case AttrName:
                            break;
                        case AttrValue:
                            mTalkDataEntry.content = atts.getValue(iCount);
                            break;
                        case AttrLang:
                            mTalkDataEntry.langCode = atts.getValue(iCount);
                            break;
                    }
                }
            }
        }

        /**
         * Adds a name and value pair to the open content entry; conditions outside a content
         * element, or those lacking either attribute, are dropped.
         */
        private void parseConditionElement(Attributes atts) {
            if (mTalkDataEntry != null) {
                String name = null;
                String value = null;
                int attrCount = atts.getLength();

                for (int iCount = 0; iCount < attrCount; iCount++) {
                    Integer attrId = XmlAttributeMap.get(atts.getQName(iCount));

                    if (attrId != null) {
                        switch (attrId) {
                            case AttrName:
                                name = atts.getValue(iCount);
                                break;
                            case AttrValue:
                                value = atts.getValue(iCount);
                                break;
                        }
                    }
                }

                // A later condition with the same name is passed to setCondValue again; what that
                // does with the earlier value rests on TalkDataEntry.
                if (name != null && value != null) {
                    mTalkDataEntry.setCondValue(name, value);
                }
            }
        }
    }
}
