/*
 * A View that hands drawing to an OnDrawListener and can redraw itself on a timer. The listener
 * draws on the canvas and returns a delay in milliseconds. A positive value posts an invalidate on
 * the main thread after that delay, which calls onDraw again and keeps the loop running. Zero or
 * less stops it.
 */
package jp.co.dalteza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class DrawImageView extends View {
    protected Handler mHandler = null;
    protected OnDrawListener mDrawListener = null;
    /**
     * Calls invalidate() only, which runs a new onDraw pass.
     */
    private Runnable mRedrawRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public DrawImageView(Context context) {
        super(context);
        // Bound to the main looper, so the redraw runnable runs on the UI thread.
        mHandler = new Handler(context.getMainLooper());
    }

    public DrawImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler(context.getMainLooper());
    }

    public DrawImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHandler = new Handler(context.getMainLooper());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawListener != null) {
            long redrawTimingMS = mDrawListener.onDrawImage(canvas);
            // Example: a return of 33 asks for the next frame about 33 ms later. 0 or a negative
            // value posts nothing.
            if (redrawTimingMS > 0) {
                mHandler.postDelayed(mRedrawRunnable, redrawTimingMS);
            }
        }
    }

    public void setOnDrawListener(OnDrawListener listener) {
        mDrawListener = listener;
    }

    /**
     * onDrawImage draws on the canvas and returns the delay in milliseconds until the next redraw.
     */
    public interface OnDrawListener {
        int onDrawImage(Canvas canvas);
    }
}
