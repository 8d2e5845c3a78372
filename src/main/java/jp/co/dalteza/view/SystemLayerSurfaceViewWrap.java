/*
 * Draws queued bitmaps onto a SurfaceView placed inside one FrameLayout cell of an inflated
 * layout, and resizes that SurfaceView to fit each frame. drawTransactionStart waits on
 * mSurfaceMutex until the surface exists and any earlier canvas is posted, then locks and clears a
 * canvas. The draw overloads queue DrawData, and drawTransactionEnd resolves a MATCH_PARENT or
 * WRAP_CONTENT size, draws, posts and recycles the bitmaps it decoded. setSize writes the cell's
 * layout params and posts UpdatePositionRunnable, which applies them through mHandler while the
 * view is displayed.
 */
package jp.co.dalteza.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.util.LogUtil;

public class SystemLayerSurfaceViewWrap extends AbstractSystemLayerView implements SurfaceHolder.Callback {
    private FrameLayout mSurfaceParentLayout;
    private SurfaceView mSurfaceView;
    /**
     * Size of the SurfaceView inside its cell; setSize writes it and UpdatePositionRunnable
     * applies it.
     */
    private FrameLayout.LayoutParams mSurfaceParams;
    private SurfaceHolder mSurfaceHolder;
    private boolean mSurfaceCreated = false;
    /**
     * Guards mSurfaceCreated and mLockedCanvas; drawTransactionStart waits on it, and the surface
     * callbacks and drawTransactionEnd notify it.
     */
    private Object mSurfaceMutex = new Object();
    /**
     * Non-null only from a successful lockCanvas until unlockCanvasAndPost; while it is set, a new
     * drawTransactionStart waits.
     */
    private Canvas mLockedCanvas = null;
    private ArrayList<AbstractDrawData> mDrawDataList = new ArrayList<AbstractDrawData>();
    /**
     * A single shared instance; each run applies whatever mSurfaceParams hold at that moment.
     */
    private UpdatePositionRunnable mUpdatePosRunnable = new UpdatePositionRunnable();

    public SystemLayerSurfaceViewWrap(Context context) {
        super(context);

        initialize();

        // mSurfaceView is assigned only in getView, so getView must have run before this line.
        this.mSurfaceHolder = this.mSurfaceView.getHolder();
        this.mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        this.mSurfaceHolder.addCallback(this);
    }

    /**
     * On the first call, inflates R.layout.droid with no parent, adds a new SurfaceView with
     * WRAP_CONTENT params to the cell_0202 FrameLayout, and returns the root. Later calls return
     * mView instead and depend on it holding that root.
     */
    @Override
    @SuppressLint("InflateParams")
    public View getView(Context context) {
        ViewGroup root;

        if (this.mSurfaceView == null) {
            root = (ViewGroup) ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.droid, null);

            this.mSurfaceParentLayout = (FrameLayout) root.findViewById(R.id.cell_0202);
            this.mSurfaceView = new SurfaceView(context);
            this.mSurfaceParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            this.mSurfaceParentLayout.addView(this.mSurfaceView, this.mSurfaceParams);
        } else {
            root = (ViewGroup) this.mView;
        }

        return root;
    }

    /**
     * Locks and clears a canvas for a new frame. It waits for surfaceCreated if needed, or for a
     * notify from drawTransactionEnd if a canvas is still held. An interrupt is logged and the
     * method returns without locking a new canvas.
     */
    @Override
    public void drawTransactionStart(Context context) {
        if (this.mViewDisplayed) {
            SurfaceHolder holder = this.mSurfaceHolder;

            synchronized (this.mSurfaceMutex) {
                if (!this.mSurfaceCreated) {
                    // The flag is checked again after each wake-up, because surfaceDestroyed also
                    // calls notifyAll.
                    while (!this.mSurfaceCreated) {
                        try {
                            this.mSurfaceMutex.wait();
                            this.mLockedCanvas = holder.lockCanvas();
                        } catch (InterruptedException e) {
                            LogUtil.e("droidSearch", e.toString());
                            return;
                        }
                    }
                } else {
                    if (this.mLockedCanvas != null) {
                        try {
                            this.mSurfaceMutex.wait();
                        } catch (InterruptedException e) {
                            LogUtil.e("droidSearch", e.toString());
                            return;
                        }
                    }
                    // lockCanvas returns null without a ready surface, and drawTransactionEnd then
                    // skips drawing and posting.
                    this.mLockedCanvas = holder.lockCanvas();
                }
            }

            if (this.mLockedCanvas != null) {
                // CLEAR mode wipes every pixel to transparent before the new frame is drawn.
                this.mLockedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

            // Each frame starts with an empty queue.
            this.mDrawDataList.clear();
        }
    }

    @Override
    public void draw(Bitmap bitmap, Paint paint, Rect src, Rect dst) {
        this.draw(bitmap, paint, src, dst, 0, 0, 0);
    }

    @Override
    public void draw(Resources res, int resId, BitmapFactory.Options ops, Paint paint, Rect src, Rect dst) {
        this.draw(res, resId, ops, paint, src, dst, 0, 0, 0);
    }

    /**
     * The rects are copied, so later changes by the caller do not affect the queued draw; the
     * caller's bitmap is never recycled here.
     */
    @Override
    public void draw(Bitmap bitmap, Paint paint, Rect src, Rect dst, float rotation, int centerX, int centerY) {
        DrawData data = new DrawData();

        data.bitmap = bitmap;
        data.paint = paint;
        data.srcRect = new Rect(src);
        data.dstRect = new Rect(dst);
        data.drawRotation = rotation;
        data.rotateCenterX = centerX;
        data.rotateCenterY = centerY;

        this.mDrawDataList.add(data);
    }

    /**
     * The decoded bitmap is owned here and recycled after drawing or when the transaction ends.
     */
    @Override
    public void draw(Resources res, int resId, BitmapFactory.Options ops, Paint paint, Rect src, Rect dst, float rotation, int centerX, int centerY) {
        DrawData data = new DrawData();

        data.bitmap = BitmapFactory.decodeResource(res, resId, ops);
        data.paint = paint;
        data.enableRecycle = true;
        data.srcRect = new Rect(src);
        data.dstRect = new Rect(dst);
        data.drawRotation = rotation;
        data.rotateCenterX = centerX;
        data.rotateCenterY = centerY;

        this.mDrawDataList.add(data);
    }

    /**
     * Draws only while displayed and holding a canvas. The post, the notify, the recycling of
     * decoded bitmaps and the clearing of the queue always run.
     */
    @Override
    public void drawTransactionEnd(Context context) {
        if (this.mViewDisplayed && this.mLockedCanvas != null) {
            // Negative sizes are MATCH_PARENT (-1) or WRAP_CONTENT (-2); a positive size is kept.
            if (this.mParams.width < 0 || this.mParams.height < 0) {
                // A positive side keeps 0..size; a negative side starts at 0 until it is resolved
                // below.
                Rect dstRect = new Rect(0, 0, Math.max(this.mParams.width, 0), Math.max(this.mParams.height, 0));
                int orgWidth = this.mParams.width;
                int orgHeight = this.mParams.height;

                if (this.mParams.width == ViewGroup.LayoutParams.MATCH_PARENT || this.mParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    Display display = this.mWinManager.getDefaultDisplay();
                    Point displaySize = new Point();

                    display.getSize(displaySize);

                    if (this.mParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                        dstRect.left = 0;
                        dstRect.right = displaySize.x;
                    }

                    if (this.mParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                        dstRect.top = 0;
                        dstRect.bottom = displaySize.y;
                    }
                }
                // Takes the union of the queued dstRects: (10,20)-(50,60) and (30,0)-(80,40) give
                // (10,0)-(80,60), that is 70 by 60.
                if (this.mParams.width == ViewGroup.LayoutParams.WRAP_CONTENT || this.mParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    Rect wrapContentRect = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);

                    for (AbstractDrawData absData : this.mDrawDataList) {
                        DrawData data = (DrawData) absData;

                        if (data.dstRect.top < wrapContentRect.top) {
                            wrapContentRect.top = data.dstRect.top;
                        }

                        if (data.dstRect.bottom > wrapContentRect.bottom) {
                            wrapContentRect.bottom = data.dstRect.bottom;
                        }

                        if (data.dstRect.left < wrapContentRect.left) {
                            wrapContentRect.left = data.dstRect.left;
                        }

                        if (data.dstRect.right > wrapContentRect.right) {
                            wrapContentRect.right = data.dstRect.right;
                        }
                    }

                    if (this.mParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        dstRect.left = wrapContentRect.left;
                        dstRect.right = wrapContentRect.right;
                    }

                    if (this.mParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        dstRect.top = wrapContentRect.top;
                        dstRect.bottom = wrapContentRect.bottom;
                    }
                }
                // The overridden setSize below resizes only the SurfaceView; the mode values are
                // then put back so the next frame is sized again.
                setSize(dstRect.width(), dstRect.height());
                this.mParams.width = orgWidth;
                this.mParams.height = orgHeight;
            }
            // Each item is saved and restored on its own, so its rotation does not carry over to
            // later items.
            for (AbstractDrawData absData : this.mDrawDataList) {
                DrawData data = (DrawData) absData;

                this.mLockedCanvas.save();
                this.mLockedCanvas.rotate(absData.drawRotation, absData.rotateCenterX, absData.rotateCenterY);
                // data.paint is passed unchanged, so no transparency setting is applied here and a
                // null paint draws the bitmap as it is.
                this.mLockedCanvas.drawBitmap(data.bitmap, data.srcRect, data.dstRect, data.paint);
                this.mLockedCanvas.restore();
                if (data.enableRecycle) {
                    data.bitmap.recycle();
                }
            }
        }

        // Posts the frame and wakes one drawTransactionStart that is waiting for the canvas.
        synchronized (this.mSurfaceMutex) {
            if (this.mLockedCanvas != null) {
                this.mSurfaceHolder.unlockCanvasAndPost(this.mLockedCanvas);
                this.mLockedCanvas = null;
            }
            this.mSurfaceMutex.notify();
        }

        // Recycles decoded bitmaps that were never drawn because the view was hidden or no canvas
        // was locked.
        for (AbstractDrawData absData : this.mDrawDataList) {
            DrawData data = (DrawData) absData;

            if (data.enableRecycle && data.bitmap != null && !data.bitmap.isRecycled()) {
                data.bitmap.recycle();
            }
        }
        this.mDrawDataList.clear();
    }

    /**
     * Resizes only the SurfaceView inside its cell. The params are written at once but applied
     * only when the posted runnable runs, and nothing is posted while the view is not displayed.
     */
    @Override
    public void setSize(int width, int height) {
        this.mSurfaceParams.width = width;
        this.mSurfaceParams.height = height;

        synchronized (this.mRenderMutex) {
            if (this.mViewDisplayed) {
                this.mHandler.post(this.mUpdatePosRunnable);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // 未サポート
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (mSurfaceMutex) {
            this.mSurfaceCreated = true;
            // Wakes every waiting drawTransactionStart so that it can lock a canvas.
            this.mSurfaceMutex.notifyAll();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (mSurfaceMutex) {
            this.mSurfaceCreated = false;
            // Waiters wake, find the flag false and wait again.
            this.mSurfaceMutex.notifyAll();
        }
    }

    /**
     * Checks mViewDisplayed again when it runs, because the view may have been hidden after the
     * post.
     */
    protected class UpdatePositionRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (mRenderMutex) {
                if (mViewDisplayed) {
                    mSurfaceParentLayout.updateViewLayout(mSurfaceView, mSurfaceParams);
                }
            }
        }

    }

    /**
     * One queued draw; the rects, rotation and centre come from AbstractDrawData, and
     * enableRecycle marks bitmaps decoded by this class.
     */
    protected static class DrawData extends AbstractDrawData {
        public Bitmap bitmap;
        public Paint paint;
        public boolean enableRecycle = false;

        public DrawData() {
        }
    }
}
