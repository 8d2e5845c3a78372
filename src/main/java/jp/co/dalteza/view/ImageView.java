/*
 * An ImageView that decodes a bitmap on a new background thread and hands it to the main thread
 * through a Handler bound to the context's main looper. Each call starts its own thread, so with
 * overlapping calls the image that finishes decoding last is shown, not the one requested last.
 */
package jp.co.dalteza.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;

public class ImageView extends android.widget.ImageView {
    private Handler mHandler;

    public ImageView(Context context) {
        super(context);
        // Every constructor creates the handler, because both async setters post through it.
        mHandler = new Handler(context.getMainLooper());
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler(context.getMainLooper());
    }

    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHandler = new Handler(context.getMainLooper());
    }

    @TargetApi(21)
    public ImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mHandler = new Handler(context.getMainLooper());
    }

    public void setImageResourceAsync_2(final int resId) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Decoding runs off the main thread, and a null result from the decoder is passed
                // on unchanged to setImageBitmap.
                final Bitmap fBitmap = BitmapFactory.decodeResource(getResources(), resId);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setImageBitmap(fBitmap);
                    }
                });
            }
        });
        t.start();
    }

    public void setImageAsync(final String path) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The path is read as a file system path.
                final Bitmap fBitmap = BitmapFactory.decodeFile(path);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setImageBitmap(fBitmap);
                    }
                });
            }
        });
        t.start();
    }
}
