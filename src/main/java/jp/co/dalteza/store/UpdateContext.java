package jp.co.dalteza.store;

import android.os.Parcel;

/**
 * Parcelable wrapper for an Entry to update. Same type codes and parcel layout as DeleteContext:
 * 1 image, 2 video, 3 media group.
 */
public class UpdateContext extends DeleteContext {
    public static final Creator<UpdateContext> CREATOR = new Creator<UpdateContext>() {
        @Override
        public UpdateContext createFromParcel(Parcel in) {
            return new UpdateContext(in);
        }

        @Override
        public UpdateContext[] newArray(int size) {
            return new UpdateContext[size];
        }
    };

    public UpdateContext(Parcel in) {
        super(in);
    }
}
