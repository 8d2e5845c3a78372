/*
 * Draws queued bitmaps onto a translucent SurfaceView in transactions. drawTransactionStart waits
 * on mSurfaceMutex until the surface exists and any earlier canvas has been posted, then locks and
 * clears a canvas. The draw overloads only queue DrawData entries. drawTransactionEnd resolves a
 * MATCH_PARENT or WRAP_CONTENT size, draws each entry with its own rotation, posts the canvas and
 * recycles the bitmaps it decoded. The surface callbacks and drawTransactionEnd wake waiters
 * through that same mutex. A preference listener keeps the alpha of mDrawPaint in step with the
 * transparency setting, and every draw uses that alpha.
 */
package jp.co.dalteza.view;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;

import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.PreferenceUtil;

public class SystemLayerSurfaceView extends AbstractSystemLayerView implements SurfaceHolder.Callback, SharedPreferences.OnSharedPreferenceChangeListener {
    private WindowManager.LayoutParams mSurfaceViewParams = new WindowManager.LayoutParams();
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private boolean mSurfaceCreated = false;
    /**
     * Guards mSurfaceCreated and mLockedCanvas, and is the monitor drawTransactionStart waits on;
     * surfaceCreated, surfaceDestroyed and drawTransactionEnd notify it.
     */
    private Object mSurfaceMutex = new Object();
    /**
     * Non-null only between a successful lockCanvas in drawTransactionStart and
     * unlockCanvasAndPost in drawTransactionEnd; a non-null value makes the next start wait.
     */
    private Canvas mLockedCanvas = null;
    private ArrayList<AbstractDrawData> mDrawDataList = new ArrayList<AbstractDrawData>();
    /**
     * Black paint whose alpha is (100 - rate) * 255 / 100 for the transparency rate: rate 0 gives
     * 255, rate 40 gives 153 and rate 100 gives 0. It is used when a draw passes no paint, and its
     * alpha is copied into paints that are passed.
     */
    private Paint mDrawPaint = new Paint();

    public SystemLayerSurfaceView(Context context) {
        super(context);

        initialize();

        this.mSurfaceView = (SurfaceView) getView(context);
        this.mSurfaceHolder = this.mSurfaceView.getHolder();
        this.mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        // Registering the callback lets surfaceCreated and surfaceDestroyed flip mSurfaceCreated,
        // which drawTransactionStart waits on.
        this.mSurfaceHolder.addCallback(this);

        // From here on, a change to the transparency rate recomputes the alpha in
        // onSharedPreferenceChanged.
        PreferenceUtil.registerOnSharedPreferenceChangeListener(this.mContext, "droid_setting", this);
        this.mDrawPaint.setARGB((100 - PreferenceUtil.readPrefInt(this.mContext,
                "droid_setting",
                "pref.droid_transparent_rate", 0)) * 255 / 100, 0, 0, 0);
    }

    /**
     * After the base defaults, sets mSurfaceViewParams to a 1x1 translucent window that takes no
     * focus, lets touches outside it reach windows behind, and may extend past the screen edges.
     */
    @Override
    protected void initDefaultParams() {
        super.initDefaultParams();

        this.mSurfaceViewParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        this.mSurfaceViewParams.width = 1;
        this.mSurfaceViewParams.height = 1;
        this.mSurfaceViewParams.format = PixelFormat.TRANSLUCENT;
        this.mSurfaceViewParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * Creates the SurfaceView once and caches it in mView, so every call returns the same
     * instance.
     */
    @Override
    public View getView(Context context) {
        if (this.mView == null) {
            this.mView = new SurfaceView(context);
        }

        return this.mView;
    }

    /**
     * Locks and clears a canvas for a new frame. If the surface does not exist yet, it waits until
     * notified and calls lockCanvas after each wake-up. If a canvas is still locked from an
     * unfinished transaction, it waits once for a notify and then locks. An interrupt is logged
     * and the method returns without locking a new canvas.
     */
    @Override
    public void drawTransactionStart(Context context) {
        // While the view is not displayed, no canvas is locked; drawTransactionEnd still clears
        // the queue.
        if (this.mViewDisplayed) {
            SurfaceHolder holder = this.mSurfaceHolder;

            synchronized (this.mSurfaceMutex) {
                if (!this.mSurfaceCreated) {
                    // The flag is checked again after each wake-up, because notifyAll also comes
                    // from surfaceDestroyed.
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
                    // A canvas still held means the previous transaction has not ended; the wait
                    // ends at the notify in drawTransactionEnd or at a surface callback.
                    if (this.mLockedCanvas != null) {
                        try {
                            this.mSurfaceMutex.wait();
                        } catch (InterruptedException e) {
                            LogUtil.e("droidSearch", e.toString());
                            return;
                        }
                    }
                    // lockCanvas returns null when no surface is ready, and a null canvas makes
                    // drawTransactionEnd skip drawing and posting.
                    this.mLockedCanvas = holder.lockCanvas();
                }
            }

            if (this.mLockedCanvas != null) {
                // CLEAR mode sets every pixel to fully transparent, so nothing from the previous
                // frame shows behind the new draws.
                this.mLockedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

            this.mDrawDataList.clear();
        }
    }

    /**
     * Same as the rotating overload with rotation 0 about (0, 0).
     */
    @Override
    public void draw(Bitmap bitmap, Paint paint, Rect src, Rect dst) {
        this.draw(bitmap, paint, src, dst, 0, 0, 0);
    }

    @Override
    public void draw(Resources res, int resId, BitmapFactory.Options ops, Paint paint, Rect src, Rect dst) {
        this.draw(res, resId, ops, paint, src, dst, 0, 0, 0);
    }

    /**
     * Queues a bitmap owned by the caller. Both rects are copied, so later changes by the caller
     * do not move the queued draw, and enableRecycle stays false, so this class never recycles the
     * bitmap.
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
     * Decodes the resource at once and marks the result for recycling after it is drawn or when
     * the transaction ends.
     */
    @Override
    public void draw(Resources res, int resId, BitmapFactory.Options ops, Paint paint, Rect src, Rect dst, float rotation, int centerX, int centerY) {
        DrawData data = new DrawData();

        data.bitmap = BitmapFactory.decodeResource(res, resId, ops);
        data.enableRecycle = true;
        data.paint = paint;
        data.srcRect = new Rect(src);
        data.dstRect = new Rect(dst);
        data.drawRotation = rotation;
        data.rotateCenterX = centerX;
        data.rotateCenterY = centerY;

        this.mDrawDataList.add(data);
    }

    /**
     * Draws the queue only when the view is displayed and a canvas is locked. The post, the
     * notify, the recycling of decoded bitmaps and the clearing of the queue run in every case.
     */
    @Override
    public void drawTransactionEnd(Context context) {
        if (this.mViewDisplayed && this.mLockedCanvas != null) {
            // A negative side is a ViewGroup.LayoutParams size mode rather than pixels, so the
            // view is given concrete pixels for this frame.
            if (this.mParams.width < 0 || this.mParams.height < 0) {
                // A positive side keeps its pixel size as 0..size; a negative side stays at 0
                // until it is resolved below.
                Rect dstRect = new Rect(0, 0, Math.max(this.mParams.width, 0), Math.max(this.mParams.height, 0));
                int orgWidth = this.mParams.width;
                int orgHeight = this.mParams.height;

                // A MATCH_PARENT side takes the display size; a WRAP_CONTENT side is measured
                // from the draw data.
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
                // Takes the union of every queued dstRect: (10,20)-(50,60) and (30,0)-(80,40) give
                // (10,0)-(80,60), that is 70 by 60.
                if (this.mParams.width == ViewGroup.LayoutParams.WRAP_CONTENT || this.mParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    // Starts inverted so the first entry sets every edge.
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
                setSize(dstRect.width(), dstRect.height());
                // The mode values are put back so the next transaction works out its size again
                // from its own draws.
                this.mParams.width = orgWidth;
                this.mParams.height = orgHeight;
            }
            // Each item is drawn between its own save/restore, so a rotation applies only to that
            // item.
            Paint drawPaint;

            for (AbstractDrawData absData : this.mDrawDataList) {
                DrawData data = (DrawData) absData;
                drawPaint = data.paint;

                if (drawPaint != null) {
                    // The caller's paint is changed in place: its RGB is kept and its alpha is
                    // replaced, so 0xFF3366CC with alpha 153 becomes ARGB (153, 0x33, 0x66, 0xCC).
                    int color = drawPaint.getColor();

                    drawPaint.setARGB(
                            this.mDrawPaint.getAlpha(),
                            (color & 0x00FF0000) >> 16,
                            (color & 0x0000FF00) >> 8,
                            (color & 0x000000FF));
                } else {
                    // With no paint, mDrawPaint is used; for a colour bitmap only its alpha has an
                    // effect.
                    drawPaint = this.mDrawPaint;
                }

                this.mLockedCanvas.save();
                this.mLockedCanvas.rotate(absData.drawRotation, absData.rotateCenterX, absData.rotateCenterY);
                this.mLockedCanvas.drawBitmap(data.bitmap, data.srcRect, data.dstRect, drawPaint);
                this.mLockedCanvas.restore();
                // The later loop sees isRecycled and skips this bitmap.
                if (data.enableRecycle) {
                    data.bitmap.recycle();
                }
            }
        }

        // unlockCanvasAndPost shows the frame; notify wakes one drawTransactionStart that is
        // waiting for the canvas to be released.
        synchronized (this.mSurfaceMutex) {
            if (this.mLockedCanvas != null) {
                this.mSurfaceHolder.unlockCanvasAndPost(this.mLockedCanvas);
                this.mLockedCanvas = null;
            }
            this.mSurfaceMutex.notify();
        }

        // Recycles decoded bitmaps that were never drawn, such as those queued while the view was
        // hidden or no canvas was locked.
        for (AbstractDrawData absData : this.mDrawDataList) {
            DrawData data = (DrawData) absData;

            if (data.enableRecycle && data.bitmap != null && !data.bitmap.isRecycled()) {
                data.bitmap.recycle();
            }
        }
        this.mDrawDataList.clear();
    }

    @Override
    public void setPosition(int x, int y) {
        super.setPosition(x, y);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // 未サポート
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (mSurfaceMutex) {
            this.mSurfaceCreated = true;
            // notifyAll wakes every waiting drawTransactionStart, and each then calls lockCanvas.
            this.mSurfaceMutex.notifyAll();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (mSurfaceMutex) {
            this.mSurfaceCreated = false;
            // Waiters wake, call lockCanvas, find the flag false and wait again.
            this.mSurfaceMutex.notifyAll();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the transparency key changes mDrawPaint; the new alpha takes effect at the next
        // drawTransactionEnd.
        if (key.equals("pref.droid_transparent_rate")) {
            this.mDrawPaint.setARGB((100 - PreferenceUtil.readPrefInt(this.mContext,
                    "droid_setting",
                    "pref.droid_transparent_rate", 0)) * 255 / 100, 0, 0, 0);
        }
    }

    /**
     * One queued draw; the rects, rotation and centre come from AbstractDrawData. enableRecycle is
     * true only for bitmaps this class decoded.
     */
    protected static class DrawData extends AbstractDrawData {
        public Bitmap bitmap;
        public Paint paint;
        public boolean enableRecycle = false;

        public DrawData() {
        }
    }
}
