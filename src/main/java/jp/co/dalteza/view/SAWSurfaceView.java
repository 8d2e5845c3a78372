/*
 * A SurfaceView shown as a floating window through WindowManager, which draws queued bitmaps on a
 * background render thread. initialize is not called by the constructors; it sets the window
 * parameters, starts the thread and registers the surface callbacks. Surface callbacks, resume,
 * pause and release update a status bit field under one lock and notify the thread, and
 * requestRender appends to a queue under the same lock. The thread draws only while the surface
 * exists and the view is resumed, then posts a window resize to the main thread.
 */
package jp.co.dalteza.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.ArrayList;

import jp.co.dalteza.util.LogUtil;

public class SAWSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    protected static final int MIN_RENDER_INTERVAL = 1000 / 60;
    protected static final String TAG = "SAWSurfaceView";
    protected boolean mViewDisplayed = false;
    protected WindowManager mWinManager;
    protected WindowManager.LayoutParams mParams;
    protected Display mDefaultDisplay;
    private Handler mHandler;
    /**
     * Guards mStatus and the request queue, and the render thread is the only one that waits on
     * it.
     */
    private Object mRenderMutex = new Object();
    /**
     * Bit field built from STATUS: bit 0 means surface created, bit 1 resumed and bit 2 released.
     */
    private int mStatus = STATUS.init;
    private ArrayList<RenderRequest> mRenderRequestList = new ArrayList<RenderRequest>(1);

    public SAWSurfaceView(Context context) {
        super(context);
    }

    public SAWSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SAWSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public SAWSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void initialize() {
        Context context = getContext();
        mWinManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDefaultDisplay = mWinManager.getDefaultDisplay();

        mParams = new WindowManager.LayoutParams();
        initDefaultParams(mParams);

        mHandler = new Handler(context.getMainLooper());
        // The thread can start before the holder callback is registered, because it waits until
        // both the surface and resume bits are set.
        new Thread(new RenderRunnable()).start();

        // Drawn above other content. With the translucent format, pixels cleared to transparent
        // show what lies beneath.
        setZOrderOnTop(true);

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSLUCENT);
    }

    public void resume() {
        synchronized (mRenderMutex) {
            // Example: with the surface already created, status 1 becomes 1 | 2 = 3, which
            // isUsable accepts.
            mStatus |= STATUS.resumed;
            mRenderMutex.notify();
        }
    }

    public void pause() {
        synchronized (mRenderMutex) {
            // Clears only the resumed bit, so queued requests are kept and drawn after the next
            // resume. Example: 3 & ~2 = 1.
            mStatus &= ~STATUS.resumed;
            mRenderMutex.notify();
        }
    }

    public void release() {
        synchronized (mRenderMutex) {
            // The lock is re-entrant, so pause can take it again from inside this block.
            pause();

            // No code clears this bit, so once it is set the render thread ends and the view
            // cannot draw again.
            mStatus |= STATUS.released;
            mRenderMutex.notify();
        }
    }

    public void addToLayer() {
        addToLayer(mParams);
    }

    public void addToLayer(WindowManager.LayoutParams params) {
        if (!mViewDisplayed) {
            mParams = params;

            mWinManager.addView(this, params);
            mViewDisplayed = true;
        }
    }

    public void removeFromLayer() {
        if (mViewDisplayed) {
            mWinManager.removeView(this);
            mViewDisplayed = false;
        }
    }

    public boolean isShow() {
        return mViewDisplayed;
    }

    public void layout(int xPos, int yPos) {
        if (mViewDisplayed) {
            WindowManager.LayoutParams params = mParams;
            int xPosNew = changePosScreenToWindow(xPos, mDefaultDisplay.getWidth());
            int yPosNew = changePosScreenToWindow(yPos, mDefaultDisplay.getHeight());

            params.x = xPosNew;
            params.y = yPosNew;
            mWinManager.updateViewLayout(this, params);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.d(TAG, "surfaceCreated");
        synchronized (mRenderMutex) {
            mStatus |= STATUS.surface_created;
            mRenderMutex.notify();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.d(TAG, "surfaceDestroyed");
        synchronized (mRenderMutex) {
            mStatus &= ~STATUS.surface_created;
            mRenderMutex.notify();
        }
    }

    /**
     * Requests are queued even while the view is unusable, so they pile up while paused or without
     * a surface. Each one is drawn once, oldest first.
     */
    public void requestRender(Bitmap bitmap) {
        synchronized (mRenderMutex) {
            RenderRequest request = new RenderRequest();
            request.mBitmap = bitmap;

            mRenderRequestList.add(request);

            mRenderMutex.notify();
        }
    }

    protected static void initDefaultParams(WindowManager.LayoutParams params) {
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * Both bits must be set; the caller checks the released bit separately.
     */
    private static boolean isUsable(int status) {
        return (status & STATUS.surface_created) != 0 && (status & STATUS.resumed) != 0;
    }

    protected static int changeXposScreenToWindow(Context context, int xPos) {
        WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return changePosScreenToWindow(xPos, winMgr.getDefaultDisplay().getWidth());
    }

    protected static int changeYposScreenToWindow(Context context, int yPos) {
        WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return changePosScreenToWindow(yPos, winMgr.getDefaultDisplay().getHeight());
    }

    protected static int changePosScreenToWindow(int pos, int screenSize) {
        return pos - screenSize / 2;
    }

    /**
     * Holds one bitmap to draw and implements the Request marker interface.
     */
    public static class RenderRequest implements Request {
        private Bitmap mBitmap;
    }

    private interface STATUS {
        int init = 0;
        int resumed = 1 << 1;
        /**
         * paused and surface_destroyed are complement masks, matching the &= ~ used to clear those
         * bits.
         */
        int paused = ~resumed;
        int surface_created = 1;
        int surface_destroyed = ~surface_created;
        int released = 1 << 2;
    }

    private class RenderRunnable implements Runnable {
        @Override
        public void run() {
            final Object mutex = mRenderMutex;
            final SurfaceHolder holder = getHolder();
            final ArrayList<RenderRequest> requestList = mRenderRequestList;

            // The outer loop ends once the released bit is seen. The inner wait also wakes on
            // release and then breaks out below.
            while ((mStatus & STATUS.released) == 0) {
                synchronized (mutex) {
                    // Waits while not released and either the view is unusable or the queue is
                    // empty. The condition is re-checked after every wake, because any status
                    // change also notifies.
                    while ((mStatus & STATUS.released) == 0 && (!isUsable(mStatus) || requestList.size() == 0)) {
                        try {
                            mutex.wait();
                        } catch (InterruptedException e) {
                            LogUtil.e(TAG, e.getLocalizedMessage());
                        }
                    }

                    // released while waiting: stop the render thread
                    if ((mStatus & STATUS.released) != 0) {
                        break;
                    }
                }

                RenderRequest request = null;

                // same lock as requestRender, which adds to the list
                synchronized (mutex) {
                    if (requestList.size() > 0) {
                        // Only this thread removes requests, so taking from the head gives
                        // first-in, first-out order.
                        request = requestList.remove(0);
                    }
                }

                if (request != null) {
                    Bitmap bitmap = request.mBitmap;
                    final int width = bitmap.getWidth();
                    final int height = bitmap.getHeight();
                    // The same rectangle serves as source and destination, so the bitmap is drawn
                    // unscaled at the top-left corner.
                    Rect src = new Rect(0, 0, width, height);

                    Canvas canvas = holder.lockCanvas();
                    if (canvas == null) {
                        // The surface went away after the usable check, so this frame is skipped.
                        continue;
                    }
                    // CLEAR mode wipes the previous frame to full transparency before the new
                    // bitmap is drawn.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvas.drawBitmap(bitmap, src, src, null);

                    // Window layout changes run on the main thread. The bitmap's width and height
                    // become the window size, applied only while the view is displayed.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            WindowManager.LayoutParams params = mParams;

                            params.width = width;
                            params.height = height;
                            if (mViewDisplayed) {
                                mWinManager.updateViewLayout(SAWSurfaceView.this, params);
                            }
                        }
                    });

                    // The queued resize runs later on the main thread, independently of this post.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
