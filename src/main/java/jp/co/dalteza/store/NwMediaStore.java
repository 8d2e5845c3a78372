/*
 * Defines the client-side contract of a content provider for network media: its authority, table
 * names, content URIs, URI option segments and one Entry subclass per table, whose @Column fields
 * describe that table's columns. Callers build URIs from the public constants, and the static
 * helpers in the nested classes wrap ContentResolver query, insert, update and delete calls on
 * those URIs. Requests aimed at the backing service append the action_to_service segment, plus the
 * service type for insert and update, while synchronize appends sync to the service information
 * URI. The image and audio helpers read cached local file paths from the provider and set a path
 * column to null when its file cannot be used. Each table class except the service information one
 * writes its fields to a Parcel and reads them back in one fixed order.
 */
package jp.co.dalteza.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import jp.co.dalteza.provider.Entry;
import jp.co.dalteza.provider.EntrySchema;
import jp.co.dalteza.util.LogUtil;

/**
 * Holds only constants and static nested classes, with no instance state, so it is used through
 * its static members alone.
 */
public class NwMediaStore {
    /**
     * サービスで提供するContentProviderのauthority。
     */
    public static final String AUTHORITY = "jp.co.dalteza.providers.NwMediaProvider";

    /**
     * ContentProviderを提供するサービスのインテントアクション
     */
    public static final String CONTENT_PROVIDE_SERVICE_INTENT_ACTION = "jp.co.dalteza.providers.NwMediaProvider.ContentProvideService";

    /**
     * pathセグメントに含まれているtableを参照する位置
     */
    public interface PathIndex {
        /**
         * pathセグメントに含まれているtableを参照する位置
         */
        public static final int PATH_INDEX_TABLE = 0;
        /**
         * pathセグメントに含まれているidを参照する位置
         */
        public static final int PATH_INDEX_ID = 1;
        /**
         * pathセグメントに含まれているaddition情報を参照する位置
         */
        public static final int PATH_INDEX_ADDITION = 2;
    }

    /**
     * Values returned by the getEntryType overrides: ServiceInfoColumns returns ServiceInfo,
     * NwMediaGroupColumns returns MediaGroup, and the image, video and audio classes return
     * Images, Video and Audio.
     */
    public interface EntryType {
        public static final int ServiceInfo = 0;
        public static final int Images = 1;
        public static final int Video = 2;
        public static final int MediaGroup = 3;
        public static final int Audio = 4;
    }

    /**
     * テーブル名のセグメント('テーブル名')
     */
    public static final String TABLE_SERVICE_INFORMATION = "service_information";
    public static final String TABLE_MEDIA_GROUP = "media_group";
    public static final String TABLE_NW_IMAGES = "nw_images";
    public static final String TABLE_NW_VIDEO = "nw_video";
    public static final String TABLE_NW_AUDIO = "nw_audio";

    /**
     * 実体情報を直接保持しているテーブル名のセグメント(例：'実体テーブル名/sync')
     */
    public static final String TABLE_SERVICE_INFORMATION_SYNC = "service_information";

    /**
     * テーブルのパラメータに付加されるオプションセグメント　　実体情報を直接保持しているテーブルに使われる(例：'実体テーブル名/オプションセグメント')
     */
    public static final String URI_SEGMENT_SYNC = "sync";

    /**
     * テーブルのパラメータに付加されるオプションセグメント　　サービスへ通知する可能性があるAPIで使われる(例：'テーブル名/オプションセグメント')
     */
    public static final String URI_SEGMENT_ACT_TO_SERVICE = "action_to_service";

    /**
     * Log tag used when getData cannot open a cached file.
     */
    private static final String TAG = NwMediaStore.class.getSimpleName();

    /**
     * Root URI built from AUTHORITY; each table URI below appends one table segment to it.
     */
    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri NW_IMAGES_URI = Uri.withAppendedPath(BASE_URI, TABLE_NW_IMAGES);

    public static final Uri NW_VIDEO_URI = Uri.withAppendedPath(BASE_URI, TABLE_NW_VIDEO);

    public static final Uri NW_AUDIO_URI = Uri.withAppendedPath(BASE_URI, TABLE_NW_AUDIO);

    public static final Uri NW_MEDIA_GROUP_URI = Uri.withAppendedPath(BASE_URI, TABLE_MEDIA_GROUP);

    public static final Uri NW_SERVICE_INFO_URI = Uri.withAppendedPath(BASE_URI, TABLE_SERVICE_INFORMATION);

    /**
     * Media table URIs in image, video, audio order, the same order as NW_MEDIA_ENTRY_SCHEMAS, so
     * index i in one array and index i in the other refer to the same table.
     */
    public static final Uri[] NW_MEDIA_URIS = new Uri[]{NW_IMAGES_URI, NW_VIDEO_URI, NW_AUDIO_URI};

    /**
     * Schemas of all five tables: service information first, then media groups, then the three
     * media tables. Reading this array makes each nested class load and build its SCHEMA.
     */
    public static final EntrySchema[] NW_ALL_ENTRY_SCHEMAS = {ServiceInfoColumns.SCHEMA, NwMediaGroupColumns.SCHEMA,
            NwImageColumns.SCHEMA, NwVideoColumns.SCHEMA, NwAudioColumns.SCHEMA
    };

    public static final EntrySchema[] NW_MEDIA_ENTRY_SCHEMAS = {
            NwImageColumns.SCHEMA, NwVideoColumns.SCHEMA, NwAudioColumns.SCHEMA
    };

    public static class NwMediaColumns extends Entry implements MediaStore.MediaColumns {
        /**
         * _id, original_id and media_group_id are the only columns declared with indexed = true in
         * this class.
         */
        @Column(indexed = true, value = "_id")
        public long id;
        @Column("date_added")
        public long dateAdded;
        @Column("date_modified")
        public long dateModified;
        @Column("title")
        public String title;
        @Column("mime_type")
        public String mimeType;
        @Column("_size")
        public int size;
        @Column("service_type")
        public String serviceType;
        @Column(indexed = true, value = "original_id")
        public String originalId;
        @Column(indexed = true, value = "media_group_id")
        public long mediaGroupId;
        @Column("options")
        public String options;
        @Column("_data")
        public String data;
        @Column("thumbnail_url")
        public String thumbnailUrl;
        @Column("local_cache_data")
        public String localCacheData;
        @Column("local_thumbnail_url")
        public String localCacheThumbnailUrl;

        public static final String ORIGINAL_ID = "original_id";

        public static final String MEDIA_GROUP_ID = "media_group_id";

        public static final String OPTIONS = "options";

        public static final String DATA = "_data";

        public static final String SERVICE_TYPE = "service_type";

        public static final String LOCAL_CACHE_DATA = "local_cache_data";

        public static final String LOCAL_CACHE_THUMBNAIL_URL = "local_thumbnail_url";

        public static final String THUMBNAIL_URL = "thumbnail_url";

        @Override
        public int getEntryType() {
            // Returns the literal 0; NwImageColumns, NwVideoColumns and NwAudioColumns each
            // override this with their own EntryType constant.
            return 0;
        }

        /**
         * Requests a sync for all service types by passing a null filter to the two-argument
         * overload, which then sends no selection.
         */
        public static void synchronize(ContentResolver cr) {
            NwMediaColumns.synchronize(cr, null);
        }

        /**
         * Sends a sync request as a query on the service information URI with the sync segment
         * appended, projecting only service_type and optionally filtered to one service type.
         */
        public static void synchronize(ContentResolver cr, String serviceType) {
            Cursor cursor = null;
            String selection = null;
            String[] selectArgs = null;

            // With a type such as "svc" the selection becomes "service_type=?" with args {"svc"};
            // the value is bound as an argument and is not pasted into the SQL text.
            if (serviceType != null) {
                selection = SERVICE_TYPE + "=?";
                selectArgs = new String[]{serviceType};
            }

            try {
                // 同期要求発行
                cursor = cr.query(Uri.withAppendedPath(NwMediaStore.NW_SERVICE_INFO_URI, URI_SEGMENT_SYNC), new String[]{SERVICE_TYPE}, selection, selectArgs, null);
            } finally {
                // The rows are never read, because only the call itself matters. The cursor is
                // closed at once, and a null cursor from the provider passes without error.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
    }

    /**
     * Row of the service information table: a service type, a description, an options string and
     * icons in three sizes. Unlike the other table classes it has no Parcel methods.
     */
    @Entry.Table(TABLE_SERVICE_INFORMATION)
    public static class ServiceInfoColumns extends Entry {
        /**
         * Built from this class's annotations when the class loads; NW_ALL_ENTRY_SCHEMAS refers to
         * it.
         */
        public static final EntrySchema SCHEMA = new EntrySchema(ServiceInfoColumns.class);
        @Column("service_type")
        public String serviceType;
        @Column("description")
        public String description;
        @Column("options")
        public String options;
        /**
         * The L, M and S icons are stored as raw byte arrays in their own columns.
         */
        @Column("service_icon_l")
        public byte[] serviceIconL;
        @Column("service_icon_m")
        public byte[] serviceIconM;
        @Column("service_icon_s")
        public byte[] serviceIconS;

        public static final String SERVICE_TYPE = "service_type";
        public static final String DESCRIPTION = "description";
        public static final String OPTIONS = "options";
        public static final String SERVICE_ICON_L = "service_icon_l";
        public static final String SERVICE_ICON_M = "service_icon_m";
        public static final String SERVICE_ICON_S = "service_icon_s";

        @Override
        public int getEntryType() {
            return EntryType.ServiceInfo;
        }
    }

    /**
     * Row of the media_group table. The media tables point to a row here through their
     * media_group_id column.
     */
    @Entry.Table(TABLE_MEDIA_GROUP)
    public static class NwMediaGroupColumns extends Entry {
        public static final EntrySchema SCHEMA = new EntrySchema(NwMediaGroupColumns.class);

        @Column(indexed = true, value = "original_id")
        public String originalId;
        @Column("group_name")
        public String groupName;
        @Column("media_count")
        public int mediaCount;
        @Column("date_added")
        public long dateAdded;
        @Column("date_modified")
        public long dateModified;
        @Column("service_type")
        public String serviceType;
        @Column("description")
        public String description;
        /**
         * The Java fields are named serviceIcon* but map to the media_group_icon_* columns; the
         * MEDIA_GROUP_ICON_* constants below give the column names.
         */
        @Column("media_group_icon_l")
        public byte[] serviceIconL;
        @Column("media_group_icon_m")
        public byte[] serviceIconM;
        @Column("media_group_icon_s")
        public byte[] serviceIconS;
        @Column("options")
        public String options;

        /**
         * Declares _ID itself because, unlike the media classes, this class does not implement
         * MediaStore.MediaColumns.
         */
        public static final String _ID = "_id";
        public static final String ORIGINAL_ID = "original_id";
        public static final String GROUP_NAME = "group_name";
        public static final String MEDIA_COUNT = "media_count";
        public static final String DATE_ADDED = "date_added";
        public static final String DATE_MODIFIED = "date_modified";
        public static final String SERVICE_TYPE = "service_type";
        public static final String DESCRIPTION = "description";
        public static final String MEDIA_GROUP_ICON_L = "media_group_icon_l";
        public static final String MEDIA_GROUP_ICON_M = "media_group_icon_m";
        public static final String MEDIA_GROUP_ICON_S = "media_group_icon_s";
        public static final String OPTIONS = "options";

        @Override
        public int getEntryType() {
            return EntryType.MediaGroup;
        }

        /**
         * Writes the id field from Entry followed by this class's fields. readFromParcel must read
         * them in exactly this order and with the same types, or every later value is misread.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.id);
            dest.writeString(this.originalId);
            dest.writeString(this.groupName);
            dest.writeInt(this.mediaCount);
            dest.writeLong(this.dateAdded);
            dest.writeLong(this.dateModified);
            dest.writeString(this.serviceType);
            dest.writeString(this.description);
            // Each icon is written as an explicit int length and then the array, so the three icon
            // arrays must not be null here. A 3-byte icon, for example, writes 3 and then the
            // array.
            dest.writeInt(this.serviceIconL.length);
            dest.writeByteArray(this.serviceIconL);
            dest.writeInt(this.serviceIconM.length);
            dest.writeByteArray(this.serviceIconM);
            dest.writeInt(this.serviceIconS.length);
            dest.writeByteArray(this.serviceIconS);
            dest.writeString(this.options);
        }

        /**
         * Mirror of writeToParcel: the same fields in the same order and with the same types, so a
         * Parcel from writeToParcel rebuilds an equal row.
         */
        public void readFromParcel(Parcel src) {
            this.id = src.readLong();
            this.originalId = src.readString();
            this.groupName = src.readString();
            this.mediaCount = src.readInt();
            this.dateAdded = src.readLong();
            this.dateModified = src.readLong();
            this.serviceType = src.readString();
            this.description = src.readString();
            // The explicit length read here sizes the new array before readByteArray fills it. The
            // length must match the stored array, or readByteArray fails.
            this.serviceIconL = new byte[src.readInt()];
            src.readByteArray(this.serviceIconL);
            this.serviceIconM = new byte[src.readInt()];
            src.readByteArray(this.serviceIconM);
            this.serviceIconS = new byte[src.readInt()];
            src.readByteArray(this.serviceIconS);
            this.options = src.readString();
        }

        /**
         * Asks the service side to delete one media group by sending the delete to the media_group
         * URI with action_to_service appended. The id is bound through "_id=?", for example args
         * {"7"} for id 7.
         */
        public static void deleteFromService(ContentResolver cr, long id) {
            Uri tempUri = Uri.withAppendedPath(NwMediaStore.NW_MEDIA_GROUP_URI, URI_SEGMENT_ACT_TO_SERVICE);
            cr.delete(tempUri, "_id=?", new String[]{Long.toString(id)});
        }

        /**
         * Insert URI has the shape media_group/action_to_service/serviceType under BASE_URI, so
         * the service type travels in the path and is not among the values.
         */
        public static void insertToService(ContentResolver cr, String serviceType, ContentValues values) {
            Uri tempUri = Uri.withAppendedPath(NwMediaStore.NW_MEDIA_GROUP_URI, URI_SEGMENT_ACT_TO_SERVICE);
            tempUri = Uri.withAppendedPath(tempUri, serviceType);
            cr.insert(tempUri, values);
        }

        /**
         * Same URI shape as insertToService; selection and selectionArgs are passed to the
         * resolver unchanged.
         */
        public static void updateToService(ContentResolver cr, String serviceType, ContentValues values, String selection, String[] selectionArgs) {
            Uri tempUri = Uri.withAppendedPath(NwMediaStore.NW_MEDIA_GROUP_URI, URI_SEGMENT_ACT_TO_SERVICE);
            tempUri = Uri.withAppendedPath(tempUri, serviceType);

            cr.update(tempUri, values, selection, selectionArgs);
        }
    }

    /**
     * Row of the nw_images table: the shared media columns plus capture time, description, privacy
     * flag, location and orientation.
     */
    @Entry.Table(TABLE_NW_IMAGES)
    public static class NwImageColumns extends NwMediaColumns implements MediaStore.Images.ImageColumns {
        public static final EntrySchema SCHEMA = new EntrySchema(NwImageColumns.class);
        @Column("datetaken")
        public long dateTaken;
        @Column("description")
        public String description;
        @Column("isprivate")
        public int isPrivate;
        @Column("latitude")
        public double latitude;
        @Column("longitude")
        public double longitude;
        @Column("orientation")
        public int orientation;

        public NwImageColumns() {
        }

        public NwImageColumns(ContentValues values) {
        }

        @Override
        public int getEntryType() {
            return EntryType.Images;
        }

        /**
         * Writes the inherited columns first and then the image-only ones. readFromParcel depends
         * on this exact order, including size, an int, coming before mimeType.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.id);
            dest.writeLong(this.dateAdded);
            dest.writeLong(this.dateModified);
            dest.writeString(this.title);
            dest.writeInt(this.size);
            dest.writeString(this.mimeType);
            dest.writeString(this.serviceType);
            dest.writeString(this.originalId);
            dest.writeLong(this.mediaGroupId);
            dest.writeString(this.options);
            dest.writeString(this.data);
            dest.writeString(this.thumbnailUrl);
            dest.writeString(this.localCacheData);
            dest.writeString(this.localCacheThumbnailUrl);
            dest.writeLong(this.dateTaken);
            dest.writeString(this.description);
            dest.writeInt(this.isPrivate);
            dest.writeDouble(this.latitude);
            dest.writeDouble(this.longitude);
            dest.writeInt(this.orientation);
        }

        /**
         * Reads in the order writeToParcel wrote; adding a field means adding it at the same
         * position in both methods.
         */
        public void readFromParcel(Parcel src) {
            this.id = src.readLong();
            this.dateAdded = src.readLong();
            this.dateModified = src.readLong();
            this.title = src.readString();
            this.size = src.readInt();
            this.mimeType = src.readString();
            this.serviceType = src.readString();
            this.originalId = src.readString();
            this.mediaGroupId = src.readLong();
            this.options = src.readString();
            this.data = src.readString();
            this.thumbnailUrl = src.readString();
            this.localCacheData = src.readString();
            this.localCacheThumbnailUrl = src.readString();
            this.dateTaken = src.readLong();
            this.description = src.readString();
            this.isPrivate = src.readInt();
            this.latitude = src.readDouble();
            this.longitude = src.readDouble();
            this.orientation = src.readInt();
        }

        /**
         * Asks the service side to delete one image by id through the images URI with
         * action_to_service appended, with the id bound as an argument.
         */
        public static void deleteFromService(ContentResolver cr, long id) {
            Uri tempUri = Uri.withAppendedPath(NwMediaStore.NW_IMAGES_URI, URI_SEGMENT_ACT_TO_SERVICE);
            cr.delete(tempUri, "_id=?", new String[]{Long.toString(id)});
        }

        /**
         * Builds nw_images/action_to_service/serviceType under BASE_URI and inserts the given
         * values there.
         */
        public static void insertToService(ContentResolver cr, String serviceType, ContentValues values) {
            Uri tempUri = Uri.withAppendedPath(NwMediaStore.NW_IMAGES_URI, URI_SEGMENT_ACT_TO_SERVICE);
            tempUri = Uri.withAppendedPath(tempUri, serviceType);
            cr.insert(tempUri, values);
        }

        /**
         * Same URI as insertToService; the caller's selection and arguments are passed through as
         * given.
         */
        public static void updateToService(ContentResolver cr, String serviceType, ContentValues values, String selection, String[] selectionArgs) {
            Uri tempUri = Uri.withAppendedPath(NwMediaStore.NW_IMAGES_URI, URI_SEGMENT_ACT_TO_SERVICE);
            tempUri = Uri.withAppendedPath(tempUri, serviceType);

            cr.update(tempUri, values, selection, selectionArgs);
        }

        /**
         * Decodes the image's cached local thumbnail file into a Bitmap with the given options.
         * Returns null when no row matches, the cached path is empty, or decoding fails, and in
         * the last two cases it also clears the cached path in the provider.
         */
        public static Bitmap getThumbnail(ContentResolver cr, long Id, BitmapFactory.Options options) {
            Bitmap ret = null;
            // The id is joined into the selection text, so id 42 gives "_id=42"; since Id is a
            // long, the text is always a plain number.
            Cursor cursor = cr.query(NW_IMAGES_URI, new String[]{LOCAL_CACHE_THUMBNAIL_URL, THUMBNAIL_URL}, "_id=" + Id, null, null);
            try {
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    // Only column 0, the local cache path, is used; the thumbnail_url column is
                    // fetched but not read.
                    String thumbnailUrl = cursor.getString(0);

                    if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
                        ret = BitmapFactory.decodeFile(thumbnailUrl, options);
                    }

                    // A null Bitmap covers both an empty path and a decode failure, so an empty
                    // path also causes an update that sets the column to null.
                    if (ret == null) {
                        // キャッシュが読めないのでキャッシュパスをクリア
                        ContentValues values = new ContentValues();

                        values.put(LOCAL_CACHE_THUMBNAIL_URL, (String) null);
                        cr.update(NW_IMAGES_URI, values, "_id=" + Id, null);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return ret;
        }

        /**
         * Opens the image's cached local data file and returns the stream, which the caller owns
         * and must close. Returns null when no row matches, the cache path is null or empty, the
         * file is missing, or opening it fails.
         */
        public static InputStream getData(ContentResolver cr, long Id) {
            InputStream ret = null;
            Cursor cursor = cr.query(NW_IMAGES_URI, new String[]{LOCAL_CACHE_DATA, NwMediaColumns.DATA}, "_id=" + Id, null, null);
            try {
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String dataUrl = cursor.getString(0);

                    // Column 0 is the local cache path; the _data column in column 1 is not read
                    // here.
                    if (dataUrl != null && dataUrl.length() > 0) {
                        File outFile = new File(dataUrl);
                        if (outFile.exists()) {
                            try {
                                ret = new FileInputStream(outFile);
                            } catch (FileNotFoundException e) {
                                // An open failure on a file that exists only logs and returns
                                // null, and the cache path is left in place.
                                LogUtil.e(TAG, e.getLocalizedMessage());
                            }
                        } else {
                            // キャッシュファイルが無いのでキャッシュパスをクリア
                            ContentValues values = new ContentValues();

                            // Only a missing file clears local_cache_data, so the next call skips
                            // the file check and returns null directly.
                            values.put(LOCAL_CACHE_DATA, (String) null);
                            cr.update(NW_IMAGES_URI, values, "_id=" + Id, null);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return ret;
        }
    }

    /**
     * Row of the nw_video table: the shared media columns plus capture time, description, privacy
     * flag, location and duration.
     */
    @Entry.Table(TABLE_NW_VIDEO)
    public static class NwVideoColumns extends NwMediaColumns implements MediaStore.Video.VideoColumns {
        public static final EntrySchema SCHEMA = new EntrySchema(NwVideoColumns.class);
        @Column("datetaken")
        public long dateTaken;
        @Column("description")
        public String description;
        @Column("isprivate")
        public int isPrivate;
        @Column("latitude")
        public double latitude;
        @Column("longitude")
        public double longitude;
        /**
         * Duration column, held as a long in milliseconds.
         */
        @Column("duration")
        public long durationMSec;

        public NwVideoColumns() {
        }

        public NwVideoColumns(ContentValues values) {
        }

        @Override
        public int getEntryType() {
            return EntryType.Video;
        }

        /**
         * Same field order as the image class for the shared and capture fields, but durationMSec,
         * written as a long, takes orientation's place at the end.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.id);
            dest.writeLong(this.dateAdded);
            dest.writeLong(this.dateModified);
            dest.writeString(this.title);
            dest.writeInt(this.size);
            dest.writeString(this.mimeType);
            dest.writeString(this.serviceType);
            dest.writeString(this.originalId);
            dest.writeLong(this.mediaGroupId);
            dest.writeString(this.options);
            dest.writeString(this.data);
            dest.writeString(this.thumbnailUrl);
            dest.writeString(this.localCacheData);
            dest.writeString(this.localCacheThumbnailUrl);
            dest.writeLong(this.dateTaken);
            dest.writeString(this.description);
            dest.writeInt(this.isPrivate);
            dest.writeDouble(this.latitude);
            dest.writeDouble(this.longitude);
            dest.writeLong(this.durationMSec);
        }

        /**
         * Must mirror writeToParcel field by field and type by type.
         */
        public void readFromParcel(Parcel src) {
            this.id = src.readLong();
            this.dateAdded = src.readLong();
            this.dateModified = src.readLong();
            this.title = src.readString();
            this.size = src.readInt();
            this.mimeType = src.readString();
            this.serviceType = src.readString();
            this.originalId = src.readString();
            this.mediaGroupId = src.readLong();
            this.options = src.readString();
            this.data = src.readString();
            this.thumbnailUrl = src.readString();
            this.localCacheData = src.readString();
            this.localCacheThumbnailUrl = src.readString();
            this.dateTaken = src.readLong();
            this.description = src.readString();
            this.isPrivate = src.readInt();
            this.latitude = src.readDouble();
            this.longitude = src.readDouble();
            this.durationMSec = src.readLong();
        }

        /**
         * Deletes one video on the service side through the video URI with action_to_service
         * appended, binding the id as an argument.
         */
        public static void deleteFromService(ContentResolver cr, long id) {
            Uri tempUri = Uri.withAppendedPath(NwMediaStore.NW_VIDEO_URI, URI_SEGMENT_ACT_TO_SERVICE);
            cr.delete(tempUri, "_id=?", new String[]{Long.toString(id)});
        }

        /**
         * Builds nw_video/action_to_service/serviceType under BASE_URI for the insert.
         */
        public static void insertToService(ContentResolver cr, String serviceType, ContentValues values) {
            Uri tempUri = Uri.withAppendedPath(NwMediaStore.NW_VIDEO_URI, URI_SEGMENT_ACT_TO_SERVICE);
            tempUri = Uri.withAppendedPath(tempUri, serviceType);
            cr.insert(tempUri, values);
        }

        /**
         * Same URI shape as insertToService; the selection is passed through unchanged.
         */
        public static void updateToService(ContentResolver cr, String serviceType, ContentValues values, String selection, String[] selectionArgs) {
            Uri tempUri = Uri.withAppendedPath(NwMediaStore.NW_VIDEO_URI, URI_SEGMENT_ACT_TO_SERVICE);
            tempUri = Uri.withAppendedPath(tempUri, serviceType);

            cr.update(tempUri, values, selection, selectionArgs);
        }

        public static Bitmap getThumbnail(ContentResolver cr, long Id, BitmapFactory.Options options) {
            return null;
        }

        public static InputStream getData(ContentResolver cr, long Id) {
            return null;
        }
    }

    /**
     * Row of the nw_audio table: the shared media columns plus duration, track number and artist.
     */
    @Entry.Table(TABLE_NW_AUDIO)
    public static class NwAudioColumns extends NwMediaColumns implements MediaStore.Audio.AudioColumns {
        public static final EntrySchema SCHEMA = new EntrySchema(NwAudioColumns.class);
        @Column("duration")
        public long durationMSec;
        @Column("track")
        public int track;
        @Column("artist")
        public String artist;

        public NwAudioColumns() {
        }

        public NwAudioColumns(ContentValues values) {
        }

        @Override
        public int getEntryType() {
            return EntryType.Audio;
        }

        /**
         * After the shared columns come duration as a long, track as an int and artist as a
         * string, and readFromParcel must read them in that order.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.id);
            dest.writeLong(this.dateAdded);
            dest.writeLong(this.dateModified);
            dest.writeString(this.title);
            dest.writeInt(this.size);
            dest.writeString(this.mimeType);
            dest.writeString(this.serviceType);
            dest.writeString(this.originalId);
            dest.writeLong(this.mediaGroupId);
            dest.writeString(this.options);
            dest.writeString(this.data);
            dest.writeString(this.thumbnailUrl);
            dest.writeString(this.localCacheData);
            dest.writeString(this.localCacheThumbnailUrl);
            dest.writeLong(this.durationMSec);
            dest.writeInt(this.track);
            dest.writeString(this.artist);
        }

        /**
         * Reads in the same order writeToParcel wrote; an order mismatch would shift every later
         * field.
         */
        public void readFromParcel(Parcel src) {
            this.id = src.readLong();
            this.dateAdded = src.readLong();
            this.dateModified = src.readLong();
            this.title = src.readString();
            this.size = src.readInt();
            this.mimeType = src.readString();
            this.serviceType = src.readString();
            this.originalId = src.readString();
            this.mediaGroupId = src.readLong();
            this.options = src.readString();
            this.data = src.readString();
            this.thumbnailUrl = src.readString();
            this.localCacheData = src.readString();
            this.localCacheThumbnailUrl = src.readString();
            this.durationMSec = src.readLong();
            this.track = src.readInt();
            this.artist = src.readString();
        }

        /**
         * Deletes one audio row on the service side by id through the audio URI with
         * action_to_service appended.
         */
        public static void deleteFromService(ContentResolver cr, long id) {
            Uri tempUri = Uri.withAppendedPath(NwMediaStore.NW_AUDIO_URI, URI_SEGMENT_ACT_TO_SERVICE);
            cr.delete(tempUri, "_id=?", new String[]{Long.toString(id)});
        }

        /**
         * Builds nw_audio/action_to_service/serviceType under BASE_URI and inserts the values
         * there.
         */
        public static void insertToService(ContentResolver cr, String serviceType, ContentValues values) {
            Uri tempUri = Uri.withAppendedPath(NwMediaStore.NW_AUDIO_URI, URI_SEGMENT_ACT_TO_SERVICE);
            tempUri = Uri.withAppendedPath(tempUri, serviceType);
            cr.insert(tempUri, values);
        }

        /**
         * Same URI as insertToService; selection and arguments go to the resolver as given.
         */
        public static void updateToService(ContentResolver cr, String serviceType, ContentValues values, String selection, String[] selectionArgs) {
            Uri tempUri = Uri.withAppendedPath(NwMediaStore.NW_AUDIO_URI, URI_SEGMENT_ACT_TO_SERVICE);
            tempUri = Uri.withAppendedPath(tempUri, serviceType);

            cr.update(tempUri, values, selection, selectionArgs);
        }

        /**
         * Works like the image version but on the audio table: it decodes the cached thumbnail
         * path from column 0 and, when the result is null, sets local_thumbnail_url to null for
         * that id.
         */
        public static Bitmap getThumbnail(ContentResolver cr, long Id, BitmapFactory.Options options) {
            Bitmap ret = null;
            Cursor cursor = cr.query(NW_AUDIO_URI, new String[]{LOCAL_CACHE_THUMBNAIL_URL, THUMBNAIL_URL}, "_id=" + Id, null, null);
            try {
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String thumbnailUrl = cursor.getString(0);

                    if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
                        ret = BitmapFactory.decodeFile(thumbnailUrl, options);
                    }

                    // Reached on an empty path as well as on a failed decode, since both leave ret
                    // null.
                    if (ret == null) {
                        // キャッシュが読めないのでキャッシュパスをクリア
                        ContentValues values = new ContentValues();

                        values.put(LOCAL_CACHE_THUMBNAIL_URL, (String) null);
                        cr.update(NW_AUDIO_URI, values, "_id=" + Id, null);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return ret;
        }

        /**
         * Works like the image version on the audio table: it returns an open stream, which the
         * caller must close, or null, and it clears local_cache_data only when the file does not
         * exist.
         */
        public static InputStream getData(ContentResolver cr, long Id) {
            InputStream ret = null;
            Cursor cursor = cr.query(NW_AUDIO_URI, new String[]{LOCAL_CACHE_DATA, NwMediaColumns.DATA}, "_id=" + Id, null, null);
            try {
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String dataUrl = cursor.getString(0);

                    if (dataUrl != null && dataUrl.length() > 0) {
                        File outFile = new File(dataUrl);
                        if (outFile.exists()) {
                            try {
                                ret = new FileInputStream(outFile);
                            } catch (FileNotFoundException e) {
                                LogUtil.e(TAG, e.getLocalizedMessage());
                            }
                        } else {
                            // キャッシュファイルが無いのでキャッシュパスをクリア
                            ContentValues values = new ContentValues();

                            values.put(LOCAL_CACHE_DATA, (String) null);
                            // The update targets only the row with this id, through the same
                            // "_id=" selection as the query.
                            cr.update(NW_AUDIO_URI, values, "_id=" + Id, null);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return ret;
        }
    }
}
