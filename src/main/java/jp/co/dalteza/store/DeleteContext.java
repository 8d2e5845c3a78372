/*
 * Wraps one media entry (image, video or media group) with an integer type tag so it can cross
 * process boundaries as a Parcelable, such as in the delete call of a provider service's binder
 * interface. Each constructor fixes the tag from its input: a read Parcel, an existing Entry's
 * concrete class, or a tag plus ContentValues mapped onto a new entry through that type's SCHEMA.
 * writeToParcel writes the tag first and then lets the concrete entry write itself; the Parcel
 * constructor reads in that same order. Any tag or entry class outside the three known ones is
 * rejected with IllegalArgumentException.
 */
package jp.co.dalteza.store;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import jp.co.dalteza.provider.Entry;

public class DeleteContext implements Parcelable {
    public static final String TAG = "DeleteContext";
    public static final int VERSION = 100;

    /**
     * Type tag that picks which concrete column class mEntry holds and how it is parcelled.
     */
    protected int mEntryType;
    /**
     * Always one of the three concrete column classes, matching mEntryType.
     */
    protected Entry mEntry;

    /**
     * Required by the Parcelable contract so Android can rebuild instances, and arrays of them, on
     * the receiving side.
     */
    public static final Creator<DeleteContext> CREATOR = new Creator<DeleteContext>() {
        @Override
        public DeleteContext createFromParcel(Parcel in) {
            return new DeleteContext(in);
        }

        @Override
        public DeleteContext[] newArray(int size) {
            return new DeleteContext[size];
        }
    };

    public DeleteContext(Parcel in){
        // The tag must be read first because writeToParcel writes it before the entry's own
        // fields.
        mEntryType = in.readInt();
        switch(mEntryType){
            case NwMediaStore.EntryType.Images:
                mEntry = new NwMediaStore.NwImageColumns();
                ((NwMediaStore.NwImageColumns)mEntry).readFromParcel(in);
                break;
            case NwMediaStore.EntryType.Video:
                mEntry = new NwMediaStore.NwVideoColumns();
                ((NwMediaStore.NwVideoColumns)mEntry).readFromParcel(in);
                break;
            case NwMediaStore.EntryType.MediaGroup:
                mEntry = new NwMediaStore.NwMediaGroupColumns();
                ((NwMediaStore.NwMediaGroupColumns)mEntry).readFromParcel(in);
                break;
            default:
                throw new IllegalArgumentException("Unknown entry type");
        }
    }

    /**
     * The tag is taken from the entry's runtime class rather than passed in, so a type mismatch
     * cannot occur here.
     */
    public DeleteContext(Entry entry) {
        if (entry instanceof NwMediaStore.NwImageColumns) {
            mEntryType = NwMediaStore.EntryType.Images;
        } else if (entry instanceof NwMediaStore.NwVideoColumns) {
            mEntryType = NwMediaStore.EntryType.Video;
        } else if (entry instanceof NwMediaStore.NwMediaGroupColumns) {
            mEntryType = NwMediaStore.EntryType.MediaGroup;
        } else {
            throw new IllegalArgumentException("Unknown entry type");
        }

        mEntry = entry;
    }

    /**
     * !!Attention: a member of ContentValues is only a member of NwImageColumns, a member of NwVideoColumns, a member of NwMediaGroupColumns.
     *
     * @param entryType 1 for image, 2 for video, 3 for media group.
     * @param values    ContentValues of the entry to delete.
     */
    public DeleteContext(int entryType, ContentValues values) {
        mEntryType = entryType;

        switch(mEntryType) {
            case NwMediaStore.EntryType.Images:
                mEntry = new NwMediaStore.NwImageColumns();
                // Only keys the schema knows are expected in values, per the note above.
                NwMediaStore.NwImageColumns.SCHEMA.valuesToObject(mEntry, values);
                break;
            case NwMediaStore.EntryType.Video:
                mEntry = new NwMediaStore.NwVideoColumns();
                NwMediaStore.NwVideoColumns.SCHEMA.valuesToObject(mEntry, values);
                break;
            case NwMediaStore.EntryType.MediaGroup:
                mEntry = new NwMediaStore.NwMediaGroupColumns();
                NwMediaStore.NwMediaGroupColumns.SCHEMA.valuesToObject(mEntry, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown entry type");
        }
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mEntryType);
        switch(mEntryType) {
            case NwMediaStore.EntryType.Images:
                ((NwMediaStore.NwImageColumns)mEntry).writeToParcel(dest, flags);
                break;
            case NwMediaStore.EntryType.Video:
                ((NwMediaStore.NwVideoColumns)mEntry).writeToParcel(dest, flags);
                break;
            case NwMediaStore.EntryType.MediaGroup:
                ((NwMediaStore.NwMediaGroupColumns)mEntry).writeToParcel(dest, flags);
                break;
            default:
                throw new IllegalArgumentException("Unknown entry type");
        }
    }
}
