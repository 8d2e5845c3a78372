/*
 * Shows a transparent SurfaceView as a system-type window and animates it from a render thread
 * started at construction. Callers queue sequences of RenderRequest frames with requestRender() or
 * requestHighPriorityRender(); each slot holds one pending sequence, and a newer one replaces it.
 * Rendering runs only while mStatus has both surface_created and resumed bits, set by the
 * SurfaceHolder callbacks and resume(); release() ends the loop. For each frame whose dstRect
 * changed, the window is moved by posting mUpdateViewRunnable to the main looper, whose layout()
 * call is redirected into WindowManager params, and the frame is drawn at the surface origin.
 */
package jp.co.dalteza.view;

import android.content.Context;
import android.graphics.BitmapFactory;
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

/**
 * Typical order is addToLayer(), then resume(); surfaceCreated() arrives from the holder once the
 * window is shown.
 */
public class SystemLayerAnimationView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    protected static final String TAG = "SystemLayerAnimationView";
    protected static final String LAYER_NAME = "Droid Search";
    /**
     * Used as the frame interval when a request's renderInterval is negative.
     */
    protected static final int MIN_RENDER_INTERVAL = 16;// 60fps(1,000ms/60fps = 16ms(小数点以下は切り捨て))

    protected WindowManager mWinManager;
    protected Display mDefaultDisplay;

    protected Thread mRenderThread;
    /**
     * Makes addToLayer() and removeFromLayer() idempotent, and layout() only updates the window
     * while it is true.
     */
    protected boolean mViewDisplayed = false;
    protected Handler mHandler;
    protected WindowManager.LayoutParams mParams;
    protected Object mRenderMutex = new Object();
    /**
     * Holds at most one sequence: requestRender() overwrites index 0 rather than appending.
     */
    protected ArrayList<RenderRequest[]> mRenderRequestList = new ArrayList<RenderRequest[]>(1);
    protected ArrayList<RenderRequest[]> mHighPriorityRenderRequestList = new ArrayList<RenderRequest[]>(1);
    /**
     * Bit set built from STATUS values; read by the render thread and written under mRenderMutex.
     */
    protected int mStatus = STATUS.init;
    /**
     * Starts empty, so the first frame with a non-empty dstRect moves the window.
     */
    protected Rect mLastRenderRect = new Rect();
    /**
     * Locked on itself; written by the render thread, read by mUpdateViewRunnable on the main
     * thread.
     */
    private final Rect mPendingWindowRect = new Rect();
    /**
     * True only during mUpdateViewRunnable's layout() call, which makes layout() update window
     * params instead of laying out the view.
     */
    private boolean mWindowLayoutUpdating = false;
    /**
     * Posted to the main looper. It feeds mPendingWindowRect, which the render thread fills with
     * screen coordinates, into layout(), which converts them to window coordinates.
     */
    protected Runnable mUpdateViewRunnable = new Runnable() {

        @Override
        public void run() {
            // Copied under the lock so the render thread can overwrite the pending rect without
            // the main thread seeing half an update.
            Rect srcRect = new Rect();
            synchronized (mPendingWindowRect) {
                srcRect.set(mPendingWindowRect);
            }

            mWindowLayoutUpdating = true;
            try {
                SystemLayerAnimationView.this.layout(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
            } finally {
                // Reset in finally so an exception in layout() cannot leave later system layout
                // passes redirected.
                mWindowLayoutUpdating = false;
            }
        }
    };

    /**
     * Bits 1 and 2 are set with |=, and their complements are applied with &=. Example: status 3 &
     * paused (~2) gives 1, still created but no longer usable.
     */
    protected static interface STATUS {
        int init = 0;
        int surface_created = 1;
        int resumed = 2;
        // masks that clear the corresponding flag
        int paused = ~resumed;
        int surface_destroyed = ~surface_created;
        int released = 4;
    }

    public SystemLayerAnimationView(Context context) {
        super(context);
        initialize();
    }

    public SystemLayerAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SystemLayerAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * The render thread starts here and sleeps on mRenderMutex until the status becomes usable and
     * a request is queued.
     */
    protected void initialize() {
        Context context = getContext();

        mWinManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDefaultDisplay = mWinManager.getDefaultDisplay();

        mRenderThread = new Thread(this);
        mRenderThread.start();

        // Bound to the main looper because window layout updates are posted here from the render
        // thread.
        mHandler = new Handler(context.getMainLooper());

        // 背景色を透過で上書きするための設定
        setZOrderOnTop(true);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSPARENT);
    }

    public void addToLayer() {
        // Defaults are built once and reused by later calls.
        if (mParams == null) {
            mParams = new WindowManager.LayoutParams();
            initDefaultParams(mParams);
        }

        addToLayer(mParams);
    }

    /**
     * Ignored while already displayed. The given params become mParams and are later changed in
     * place by layout().
     */
    public void addToLayer(WindowManager.LayoutParams params) {
        if (!mViewDisplayed) {
            mParams = params;
            mWinManager.addView(SystemLayerAnimationView.this, params);
            mViewDisplayed = true;
        }
    }

    /**
     * Leaves mStatus unchanged; the surface_created bit is cleared by surfaceDestroyed() when the
     * holder reports it.
     */
    public void removeFromLayer() {
        if (mViewDisplayed) {
            mWinManager.removeView(this);
            mViewDisplayed = false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.d(TAG, "surfaceCreated");

        // notify wakes the render thread if it is waiting for a usable status.
        synchronized (mRenderMutex) {
            mStatus |= STATUS.surface_created;
            mRenderMutex.notify();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.d(TAG, "surfaceDestroyed");

        synchronized (mRenderMutex) {
            mStatus &= STATUS.surface_destroyed;
            mRenderMutex.notify();
        }
    }

    public void resume() {
        synchronized (mRenderMutex) {
            mStatus |= STATUS.resumed;
            mRenderMutex.notify();
        }
    }

    public void pause() {
        synchronized (mRenderMutex) {
            mStatus &= STATUS.paused;
            mRenderMutex.notify();
        }
    }

    /**
     * pause() re-enters the same monitor. Example: status 3 becomes 1 after pause, then 5; the
     * loop sees bit 4 at its next check and exits.
     */
    public void release() {
        synchronized (mRenderMutex) {
            pause();

            mStatus |= STATUS.released;
            mRenderMutex.notify();
        }
    }

    /**
     * Example on a display 1080 wide: l=100, r=300 gives params.x = 100 - 540 = -440 and width
     * 200.
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        if (!mWindowLayoutUpdating) {
            super.layout(l, t, r, b);
        } else if (mViewDisplayed) {
            WindowManager.LayoutParams params = mParams;

            params.x = changePosScreenToWindow(l, mDefaultDisplay.getWidth());
            params.y = changePosScreenToWindow(t, mDefaultDisplay.getHeight());
            params.width = r - l;
            params.height = b - t;

            mWinManager.updateViewLayout(this, params);
        }
    }

    /**
     * Dropped without effect unless the status is usable. A sequence still waiting is replaced,
     * not queued behind.
     */
    public void requestRender(RenderRequest[] renderRquests) {
        if (isUsable(mStatus)) {
            synchronized (mRenderRequestList) {
                if (mRenderRequestList.size() == 0) {
                    mRenderRequestList.add(renderRquests);
                } else {
                    mRenderRequestList.set(0, renderRquests);
                }
            }
            synchronized (mRenderMutex) {
                mRenderMutex.notify();
            }
        }
    }

    public void requestHighPriorityRender(RenderRequest[] renderRquests) {
        if (isUsable(mStatus)) {
            synchronized (mHighPriorityRenderRequestList) {
                if (mHighPriorityRenderRequestList.size() == 0) {
                    mHighPriorityRenderRequestList.add(renderRquests);
                } else {
                    mHighPriorityRenderRequestList.set(0, renderRquests);
                }
            }
            synchronized (mRenderMutex) {
                mRenderMutex.notify();
            }
        }
    }

    @Override
    public void run() {
        RenderRequest[] currentRenderRequests = null;
        final Object mutex = mRenderMutex;
        SurfaceHolder holder = getHolder();
        Context context = getContext();
        final ArrayList<RenderRequest[]> renderRequestList = mRenderRequestList;
        final ArrayList<RenderRequest[]> highPriorityRenderRequestList = mHighPriorityRenderRequestList;
        Rect lastRenderRect = mLastRenderRect;

        while ((mStatus & STATUS.released) == 0) {
            synchronized (mutex) {
                // A single wait, not a loop: after waking, the body runs once and may find no
                // request, in which case it returns here.
                if (!isUsable(mStatus) || ((highPriorityRenderRequestList.size() == 0) && (renderRequestList.size() == 0))) {
                    try {
                        mutex.wait();
                    } catch (InterruptedException e) {
                        LogUtil.e(TAG, e.getLocalizedMessage());
                    }
                }
            }

            // high priority requests take precedence over normal ones
            synchronized (highPriorityRenderRequestList) {
                if (highPriorityRenderRequestList.size() > 0) {
                    currentRenderRequests = highPriorityRenderRequestList.remove(0);
                } else {
                    currentRenderRequests = null;
                }
            }
            if (currentRenderRequests == null) {
                synchronized (renderRequestList) {
                    if (renderRequestList.size() > 0) {
                        currentRenderRequests = renderRequestList.remove(0);
                    } else {
                        currentRenderRequests = null;
                    }
                }
            }

            if (currentRenderRequests != null) {
                for (int index = 0, count = currentRenderRequests.length; index < count; index++) {
                    // Sizes are read without the list lock; a high-priority sequence queued
                    // mid-sequence discards the remaining frames, since currentRenderRequests is
                    // cleared below.
                    RenderRequest currentRenderRequest = currentRenderRequests[index];

                    // a newly queued high priority request interrupts the current sequence
                    if (highPriorityRenderRequestList.size() > 0) {
                        break;
                    }

                    final long renderStartTime = System.currentTimeMillis();
                    // The window moves only when the target rect changes. The pending rect holds
                    // screen coordinates until layout() converts them.
                    if (!lastRenderRect.equals(currentRenderRequest.dstRect)) {
                        lastRenderRect.set(currentRenderRequest.dstRect);
                        synchronized (mPendingWindowRect) {
                            mPendingWindowRect.set(lastRenderRect);
                        }

                        // The move is posted asynchronously, so the window may be moved just
                        // before or after this frame is posted.
                        mHandler.post(mUpdateViewRunnable);
                    }

                    Canvas canvas = holder.lockCanvas();
                    // No canvas, for example after the surface went away, ends the current
                    // sequence; its remaining frames are dropped.
                    if (canvas == null) {
                        break;
                    }
                    // Clears to fully transparent so the previous frame does not show through.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    try {
                        if (currentRenderRequest instanceof RenderRequest.BitmapRenderRequest) {
                            renderBitmap(context, canvas, (RenderRequest.BitmapRenderRequest) currentRenderRequest);
                        } else if (currentRenderRequest instanceof RenderRequest.DrawableRenderRequest) {
                            renderDrawable(context, canvas, (RenderRequest.DrawableRenderRequest) currentRenderRequest);
                        } else if (currentRenderRequest instanceof RenderRequest.StringRenderRequest) {
                            renderString(context, canvas, (RenderRequest.StringRenderRequest) currentRenderRequest);
                        } else {
                            render(context, canvas, currentRenderRequest);
                        }
                    } finally {
                        // In finally so the canvas is posted even if a renderer throws.
                        holder.unlockCanvasAndPost(canvas);
                    }

                    final long renderEndTime = System.currentTimeMillis();
                    // Sleeps for the rest of the interval. Example: interval 50, drawing took 12
                    // ms, sleep 38; drawing took 60 ms, sleep 0. An interval of 0 never sleeps.
                    final long renderInterval = currentRenderRequest.renderInterval < 0 ? MIN_RENDER_INTERVAL : currentRenderRequest.renderInterval;
                    long currentRenderInterval;

                    if (renderEndTime - renderStartTime > renderInterval) {
                        currentRenderInterval = 0;
                    } else {
                        currentRenderInterval = renderInterval - (renderEndTime - renderStartTime);
                    }

                    try {
                        Thread.sleep(currentRenderInterval);
                    } catch (InterruptedException e) {
                        LogUtil.e(TAG, e.getLocalizedMessage());
                    }
                }
            }

            // Clears the sequence so an interrupted one is not resumed on the next pass.
            currentRenderRequests = null;
        }
    }

    /**
     * Uses a system-error window type with wrap-content size, a transparent format and flags that
     * allow layout over the whole screen and beyond its limits.
     */
    protected static void initDefaultParams(WindowManager.LayoutParams params) {
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSPARENT;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.setTitle(LAYER_NAME);
    }

    /**
     * Example: status 1 gives false, 3 true, 7 true; the released bit does not affect it.
     */
    protected static boolean isUsable(int status) {
        return (((status & STATUS.surface_created) != 0) && ((status & STATUS.resumed) != 0));
    }

    /**
     * Queries the default display on each call, so a size change is picked up.
     */
    protected static int changeXposScreenToWindow(Context context, int xPos) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        return changePosScreenToWindow(xPos, windowManager.getDefaultDisplay().getWidth());
    }

    protected static int changeYposScreenToWindow(Context context, int yPos) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        return changePosScreenToWindow(yPos, windowManager.getDefaultDisplay().getHeight());
    }

    /**
     * Integer division: pos 0 on a 1920 screen gives -960; with size 1081 the half is 540.
     */
    protected static int changePosScreenToWindow(int pos, int screenSize) {
        return pos - screenSize / 2;
    }

    protected static void renderBitmap(Context context, Canvas canvas, RenderRequest.BitmapRenderRequest renderRequest) {
        // Copied so the request's own rect, which lastRenderRect is compared with, stays
        // unchanged; offset to 0,0 because the window itself is placed at dstRect.
        Rect dstRect = new Rect(renderRequest.dstRect);
        dstRect.offsetTo(0, 0);
        canvas.drawBitmap(renderRequest.bitmap, renderRequest.srcRect, dstRect, renderRequest.paint);
    }

    protected static void renderDrawable(Context context, Canvas canvas, RenderRequest.DrawableRenderRequest renderRequest) {
        // Decoded once and cached in the request, so frames that reuse it skip decoding. On
        // OutOfMemoryError the bitmap stays null and an empty cleared frame is posted.
        if (renderRequest.bitmap == null) {
            try {
                renderRequest.bitmap = BitmapFactory.decodeResource(context.getResources(), renderRequest.drawableResourceId, renderRequest.options);
            } catch (OutOfMemoryError e) {
                LogUtil.e(TAG, e.getLocalizedMessage());
            }
        }
        if (renderRequest.bitmap != null) {
            Rect dstRect = new Rect(renderRequest.dstRect);
            dstRect.offsetTo(0, 0);
            canvas.drawBitmap(renderRequest.bitmap, renderRequest.srcRect, dstRect, renderRequest.paint);
        }
    }

    protected static void renderString(Context context, Canvas canvas, RenderRequest.StringRenderRequest renderRequest) {
        LogUtil.w(TAG, "renderString: No implementation");
    }

    protected static void render(Context context, Canvas canvas, RenderRequest renderRequest) {
        LogUtil.w(TAG, "render: No implementation");
    }
}
