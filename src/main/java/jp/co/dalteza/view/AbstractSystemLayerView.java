/*
 * Base class for an overlay window added directly to the WindowManager. A subclass builds the
 * window's main view through getView, and the window can carry extra support views that move with
 * it. Requests from setPosition are checked, stored in mNextPosition and handed through
 * wait/notify on mRenderMutex to a background thread running this object's run. That thread
 * converts the request to window coordinates, writes mParams and posts UpdatePositionRunnable to a
 * main-looper Handler, which lays out the main view and each support view at its stored offset.
 * Screen coordinates here count from the top left and window coordinates from the screen centre. A
 * subclass must call initialize before show or setPosition, because the window manager, view,
 * handler and render thread are created there.
 */
package jp.co.dalteza.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.MediaUtil;

public abstract class AbstractSystemLayerView implements Runnable {
    protected static final String LAYER_NAME = "AbstractSystemLayerView";
    protected static final String TAG = LAYER_NAME;
    protected Context mContext = null;
    /**
     * Layout of the main window in centre-based window coordinates; setters change it in place,
     * and a change reaches the screen through UpdatePositionRunnable or at the next show.
     */
    protected WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
    /**
     * Keyed by the support view itself, so registering the same view again updates its entry
     * instead of adding a second one.
     */
    protected HashMap<View, SupportViewData> mSupportViewDataMap = new HashMap<View, SupportViewData>();
    protected WindowManager mWinManager = null;
    protected View mView;
    /**
     * Created on the main looper in initialize, so runnables posted to it run on the main thread.
     */
    protected Handler mHandler = null;
    /**
     * True between show and hide; read and written under mRenderMutex so the render thread and
     * UpdatePositionRunnable see the same state.
     */
    protected boolean mViewDisplayed = false;
    protected Thread mRenderThread = null;
    /**
     * Guards mNextPosition, mViewDisplayed and mSupportViewDataMap, and is also the monitor the
     * render thread waits on and setPosition notifies.
     */
    protected Object mRenderMutex = new Object();
    /**
     * Pending position in screen coordinates, or null when none; setPosition writes it, run takes
     * and clears it, and show reads it.
     */
    protected Point mNextPosition = null;
    /**
     * One instance is reused for every post, so several posts queued before it runs all apply the
     * latest mParams.
     */
    private UpdatePositionRunnable mUpdatePosRunnable = new UpdatePositionRunnable();

    // ウィンドウに表示するViewをサポートするViewの情報を示すクラス
    protected static class SupportViewData {
        public View mSupportView;
        public WindowManager.LayoutParams mParams;
        /**
         * Offsets in window coordinates from the main window's mParams.x and y;
         * UpdatePositionRunnable adds them to the main position on every move.
         */
        public int mOffsetXFromMainView;
        public int mOffsetYFromMainView;
    }

    /**
     * One drawing step: the srcRect part of an image placed at dstRect and turned by drawRotation
     * about (rotateCenterX, rotateCenterY); getVirtualRect reads only dstRect.
     */
    protected static abstract class AbstractDrawData {
        public Rect srcRect;
        public Rect dstRect;
        public float drawRotation = 0;
        public int rotateCenterX;
        public int rotateCenterY;
    }

    /**
     * Runs on the main thread through mHandler and does nothing once hidden, since the views are
     * then not in the window manager.
     */
    private class UpdatePositionRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (mRenderMutex) {
                if (mViewDisplayed) {
                    WindowManager windowManager = mWinManager;

                    windowManager.updateViewLayout(mView, mParams);

                    // サポートしているViewの位置も更新する
                    Collection<SupportViewData> supportViewCollection = mSupportViewDataMap.values();

                    for (SupportViewData supportViewData : supportViewCollection) {
                        // Example: main window at x 100 with offset 30 puts the support view at x
                        // 130, so it keeps its place as the main window moves.
                        supportViewData.mParams.x = mParams.x + supportViewData.mOffsetXFromMainView;
                        supportViewData.mParams.y = mParams.y + supportViewData.mOffsetYFromMainView;

                        windowManager.updateViewLayout(supportViewData.mSupportView, supportViewData.mParams);
                    }
                }
            }
        }

    }

    public AbstractSystemLayerView(Context context) {
        mContext = context;
    }

    /**
     * Fetches the window manager, starts the render thread, builds the main view through the
     * subclass and sets the default params; the thread only waits until a position is set, so it
     * can start before mView and mHandler exist.
     */
    protected void initialize() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        mWinManager = windowManager;

        mRenderThread = new Thread(this);
        mRenderThread.start();

        mView = getView(mContext);
        mHandler = new Handler(mContext.getMainLooper());

        initDefaultParams();
    }

    /**
     * Called once from initialize; the returned view becomes mView, the window's content.
     */
    public abstract View getView(Context context);

    public abstract void draw(Bitmap bitmap, Paint drawPaint, Rect srcRect, Rect dstRect, float rotation, int rotateCenterX, int rotateCenterY);

    public abstract void draw(Bitmap bitmap, Paint drawPaint, Rect srcRect, Rect dstRect);

    public abstract void draw(Resources res, int resId, BitmapFactory.Options opts, Paint drawPaint, Rect srcRect, Rect dstRect, float rotation, int rotateCenterX,
                              int rotateCenterY);

    public abstract void draw(Resources res, int resId, BitmapFactory.Options opts, Paint drawPaint, Rect srcRect, Rect dstRect);

    public abstract void drawTransactionStart(Context context);

    public abstract void drawTransactionEnd(Context context);

    /**
     * mView exists only after initialize.
     */
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        mView.setOnTouchListener(onTouchListener);
    }

    /**
     * Example for a 1080-wide screen and a 200-wide window: x must lie strictly between -50 and
     * 1130, so -60 keeps the current x; with width WRAP_CONTENT the quarter margin is 0 and the
     * range is 0 to 1080, both ends excluded.
     */
    public void setPosition(int x, int y) {
        synchronized (mRenderMutex) {
            mNextPosition = new Point();

            // The range check uses these metrics, while the coordinate conversion reads the
            // default display's size.
            DisplayMetrics displayMetrics = MediaUtil.getDefaultDisplayMetrics(mContext);

            // xチェック
            if ((x > (-mParams.width / 4)) && (x < (displayMetrics.widthPixels + mParams.width / 4))) {
                mNextPosition.x = x;
            } else {
                // 要求値が異常値の場合は現在の値を設定する
                mNextPosition.x = changeXposWindowToScreen(mContext, mParams.x);
            }

            // yチェック
            if ((y > (-mParams.height / 4)) && (y < (displayMetrics.heightPixels + mParams.height / 4))) {
                mNextPosition.y = y;
            } else {
                // 要求値が異常値の場合は現在の値を設定する
                mNextPosition.y = changeYposWindowToScreen(mContext, mParams.y);
            }

            // Wakes the render thread, which converts and applies the position; the caller does
            // not wait for it.
            mRenderMutex.notify();
        }
    }

    /**
     * Reflects the last applied position, not one still pending in mNextPosition.
     */
    public int getPositionX() {
        return changeXposWindowToScreen(mContext, mParams.x);
    }

    public int getPositionY() {
        return changeYposWindowToScreen(mContext, mParams.y);
    }

    /**
     * The size goes straight into mParams; while shown it is applied by posting the update
     * runnable, otherwise at the next show.
     */
    public void setSize(int width, int height) {
        mParams.width = width;
        mParams.height = height;

        synchronized (mRenderMutex) {
            if (mViewDisplayed) {
                mHandler.post(mUpdatePosRunnable);
            }
        }
    }

    /**
     * Same effect as setSize but final, so an override of setSize does not change it.
     */
    public final void setSizeFinal(int width, int height) {
        mParams.width = width;
        mParams.height = height;

        synchronized (mRenderMutex) {
            if (mViewDisplayed) {
                mHandler.post(mUpdatePosRunnable);
            }
        }
    }

    /**
     * Clearing FLAG_NOT_FOCUSABLE lets the window take key focus; the default params set that
     * flag, so the window starts unfocusable.
     */
    public void setFocusable(boolean focusable) {
        if (focusable) {
            mParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        synchronized (mRenderMutex) {
            if (mViewDisplayed) {
                mHandler.post(mUpdatePosRunnable);
            }
        }
    }

    /**
     * Clickable means touchable, with FLAG_NOT_TOUCH_MODAL sending touches outside the window to
     * the windows behind it; not clickable sets FLAG_NOT_TOUCHABLE so every touch passes through.
     */
    public void setClickable(boolean clickable) {
        if (clickable) {
            mParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            mParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        synchronized (mRenderMutex) {
            if (mViewDisplayed) {
                mHandler.post(mUpdatePosRunnable);
            }
        }
    }

    /**
     * True clears FLAG_LAYOUT_NO_LIMITS so the window is kept within the screen; false lets it
     * extend past the edges, as the defaults do.
     */
    public void setLayoutInScreen(boolean layot) {
        if (layot) {
            mParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            mParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }

        synchronized (mRenderMutex) {
            if (mViewDisplayed) {
                mHandler.post(mUpdatePosRunnable);
            }
        }
    }

    public int getWidth() {
        return mParams.width;
    }

    public int getHeight() {
        return mParams.height;
    }

    /**
     * A pending position goes into mParams first so the window appears there; mNextPosition is not
     * cleared, the render thread clears it when it takes it, and a second show while shown does
     * nothing.
     */
    public void show() {
        synchronized (mRenderMutex) {
            if (!mViewDisplayed) {
                // x,y座標の設定
                if (mNextPosition != null) {
                    Context context = mContext;

                    mParams.x = changeXposScreenToWindow(context, mNextPosition.x);
                    mParams.y = changeYposScreenToWindow(context, mNextPosition.y);
                }

                // Adds the view with the current mParams, so size and flag changes made while
                // hidden take effect here.
                mWinManager.addView(mView, mParams);
                mViewDisplayed = true;
            }
        }
    }

    /**
     * Removes only the main view; support views stay added until unregisterSupportView.
     */
    public void hide() {
        synchronized (mRenderMutex) {
            if (mViewDisplayed) {
                mWinManager.removeView(mView);
                mViewDisplayed = false;
            }
        }
    }

    // 指定のviewをサポートするViewとして登録する
    public void registerSupportView(View supportView, WindowManager.LayoutParams params) {
        // Offsets are taken from the given params against the main window in window coordinates,
        // e.g. support x 130 with main x 100 stores 30. A new view is added at once, even while
        // the main view is hidden; an already registered one is updated in place.
        synchronized (mRenderMutex) {
            SupportViewData supportViewData;

            supportViewData = mSupportViewDataMap.get(supportView);
            boolean alreadyRegistered = (supportViewData != null);

            if (supportViewData == null) {
                supportViewData = new SupportViewData();
                mSupportViewDataMap.put(supportView, supportViewData);
            }

            supportViewData.mSupportView = supportView;
            supportViewData.mParams = params;
            supportViewData.mOffsetXFromMainView = params.x - mParams.x;
            supportViewData.mOffsetYFromMainView = params.y - mParams.y;

            if (alreadyRegistered) {
                mWinManager.updateViewLayout(supportView, params);
            } else {
                mWinManager.addView(supportView, params);
            }
        }
    }

    // 指定のviewをサポートするViewとして登録する
    public void registerSupportView(View supportView, WindowManager.LayoutParams params, int offsetXFromMainView, int offsetYFromMainView) {
        // Here the offsets are given, and the caller's params.x and y are overwritten with main
        // position plus offset, e.g. main 100 and offset 30 give 130.
        synchronized (mRenderMutex) {
            SupportViewData supportViewData;

            supportViewData = mSupportViewDataMap.get(supportView);
            boolean alreadyRegistered = (supportViewData != null);

            if (supportViewData == null) {
                supportViewData = new SupportViewData();
                mSupportViewDataMap.put(supportView, supportViewData);
            }

            supportViewData.mSupportView = supportView;
            supportViewData.mParams = params;
            params.x = mParams.x + offsetXFromMainView;
            params.y = mParams.y + offsetYFromMainView;
            supportViewData.mOffsetXFromMainView = offsetXFromMainView;
            supportViewData.mOffsetYFromMainView = offsetYFromMainView;

            if (alreadyRegistered) {
                mWinManager.updateViewLayout(supportView, params);
            } else {
                mWinManager.addView(supportView, params);
            }
        }
    }

    // 指定のviewがサポートするViewとして登録されているならば解除する
    public void unregisterSupportView(View supportView) {
        // removeView is called only for views found in the map, so passing an unregistered view
        // does nothing.
        synchronized (mRenderMutex) {
            if (mSupportViewDataMap.remove(supportView) != null) {
                mWinManager.removeView(supportView);
            }
        }
    }

    @Override
    public void run() {
        // Render thread loop with no exit. Taking and clearing mNextPosition inside the lock makes
        // several setPosition calls made before the thread wakes collapse into the latest one.
        Point nextPosition;
        Context context = mContext;
        UpdatePositionRunnable updatePosRunnable = mUpdatePosRunnable;

        for (; ; ) {
            synchronized (mRenderMutex) {
                if (mNextPosition == null) {
                    try {
                        // Waits only when nothing is pending; an interrupt is logged and the loop
                        // goes on, and a still null position is skipped by the check below.
                        mRenderMutex.wait();
                    } catch (InterruptedException e) {
                        LogUtil.e(TAG, e.getLocalizedMessage());
                    }
                }

                nextPosition = mNextPosition;
                mNextPosition = null;
            }

            if (nextPosition != null) {
                // 位置設定
                mParams.x = changeXposScreenToWindow(context, nextPosition.x);
                mParams.y = changeYposScreenToWindow(context, nextPosition.y);

                mHandler.post(updatePosRunnable);
            }
        }
    }

    protected void initDefaultParams() {
        // A system overlay window type, shown above other apps' windows.
        mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // 位置(x,yの座標系は、実際の座標っぽい)
        mParams.x = 0;
        mParams.y = 0;
        // 大きさ(サイズ指定は実際のdp単位っぽい)
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 透明
        mParams.format = PixelFormat.TRANSLUCENT;
        // フラグ
        mParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // With the flags above the window never takes focus, passes outside touches on and may
        // extend past the screen edges; setFocusable, setClickable and setLayoutInScreen toggle
        // parts of this.
        mParams.setTitle(LAYER_NAME);
    }

    // スクリーン位置のX位置をWindow位置に変換する
    protected static int changeXposScreenToWindow(Context context, int xPos) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Example: x 100 on a 1080-wide display gives window x -440; integer halving drops the odd
        // pixel, so a 1081 width also subtracts 540.
        return changePosScreenToWindow(xPos, windowManager.getDefaultDisplay().getWidth());
    }

    // スクリーン位置のY位置をWindow位置に変換する
    protected static int changeYposScreenToWindow(Context context, int yPos) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        return changePosScreenToWindow(yPos, windowManager.getDefaultDisplay().getHeight());
    }

    // スクリーン位置のXY位置をWindow位置に変換する
    protected static int changePosScreenToWindow(int Pos, int screenSize) {
        // Windowの位置はスクリーンの中心位置を基準とする
        return Pos - (screenSize / 2);
    }

    // Window位置のX位置をスクリーン位置に変換する
    protected static int changeXposWindowToScreen(Context context, int xPos) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Inverse of the screen-to-window step: window x -440 on a 1080-wide display gives screen
        // x 100.
        return changePosWindowToScreen(xPos, windowManager.getDefaultDisplay().getWidth());
    }

    // Window位置のY位置をスクリーン位置に変換する
    protected static int changeYposWindowToScreen(Context context, int yPos) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        return changePosWindowToScreen(yPos, windowManager.getDefaultDisplay().getHeight());
    }

    // Window位置のXY位置をスクリーン位置に変換する
    protected static int changePosWindowToScreen(int Pos, int screenSize) {
        // Windowの位置はスクリーンの中心位置を基準とする
        return Pos + (screenSize / 2);
    }

    /**
     * Bounds for a width and height that may be the layout constants MATCH_PARENT (-1) or
     * WRAP_CONTENT (-2); returns null unless at least one of them is negative, and a non-negative
     * one keeps the span 0 to that value.
     */
    protected static Rect getVirtualRect(Context context, int width, int height, List<AbstractDrawData> drawDataList) {
        Rect virtualRect = null;

        if ((width < 0) || (height < 0)) {
            // Negative sizes start at 0 so each constant case below overwrites only its own axis.
            virtualRect = new Rect(0, 0, Math.max(width, 0), Math.max(height, 0));

            if ((width == WindowManager.LayoutParams.MATCH_PARENT) || (height == WindowManager.LayoutParams.MATCH_PARENT)) {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point displaySize = new Point();

                // MATCH_PARENT takes the full display size on that axis, e.g. 0 to 1080.
                display.getSize(displaySize);

                if (width == WindowManager.LayoutParams.MATCH_PARENT) {
                    virtualRect.left = 0;
                    virtualRect.right = displaySize.x;
                }

                if (height == WindowManager.LayoutParams.MATCH_PARENT) {
                    virtualRect.top = 0;
                    virtualRect.bottom = displaySize.y;
                }
            }

            if ((width == WindowManager.LayoutParams.WRAP_CONTENT) || (height == WindowManager.LayoutParams.WRAP_CONTENT)) {
                // Starts inverted so the first dstRect sets every side; with an empty list the
                // sides stay at these extremes.
                Rect wrapContentRect = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);

                // Union of all dstRects, e.g. (10,20,50,60) and (0,40,30,90) give (0,20,50,90).
                for (AbstractDrawData drawData : drawDataList) {
                    if (drawData.dstRect.top < wrapContentRect.top) {
                        wrapContentRect.top = drawData.dstRect.top;
                    }

                    if (drawData.dstRect.bottom > wrapContentRect.bottom) {
                        wrapContentRect.bottom = drawData.dstRect.bottom;
                    }

                    if (drawData.dstRect.left < wrapContentRect.left) {
                        wrapContentRect.left = drawData.dstRect.left;
                    }

                    if (drawData.dstRect.right > wrapContentRect.right) {
                        wrapContentRect.right = drawData.dstRect.right;
                    }
                }

                if (width == WindowManager.LayoutParams.WRAP_CONTENT) {
                    virtualRect.left = wrapContentRect.left;
                    virtualRect.right = wrapContentRect.right;
                }

                if (height == WindowManager.LayoutParams.WRAP_CONTENT) {
                    virtualRect.top = wrapContentRect.top;
                    virtualRect.bottom = wrapContentRect.bottom;
                }
            }
        }

        return virtualRect;
    }
}
