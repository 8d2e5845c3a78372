package jp.co.dalteza.store;

import android.os.Parcel;

/**
 * Parcelable wrapper for an Entry to upload. Same type codes and parcel layout as DeleteContext:
 * 1 image, 2 video, 3 media group.
 */
public class UploadContext extends DeleteContext {
    public static final Creator<UploadContext> CREATOR = new Creator<UploadContext>() {
        @Override
        public UploadContext createFromParcel(Parcel in) {
            return new UploadContext(in);
        }

        @Override
        public UploadContext[] newArray(int size) {
            return new UploadContext[size];
        }
    };

    public UploadContext(Parcel in) {
        super(in);
    }
}
