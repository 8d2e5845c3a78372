/*
 * Base class for a controller that animates a view over the screen from its own thread, which
 * subclasses implement in run. The class holds the state subclasses share: the view, a display
 * rectangle for edge checks, an action code, a listener, and two lock objects that the creator may
 * share between controllers. resume starts a new thread under the thread lock. suspend clears the
 * resumed flag and notifies on that lock, so a waiting thread can wake and see it should stop.
 * Static helpers convert between screen coordinates and window coordinates, whose origin is the
 * display centre.
 */
package jp.co.dalteza.droidsearch;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowManager;

import jp.co.dalteza.view.AbstractSystemLayerView;

/**
 * Droidのアニメーションを制御するクラス。
 */
public abstract class AbstractDroidController implements Runnable{

    protected Context mContext = null;
    protected OnControlListener mListener = null;
    protected AbstractSystemLayerView mDroidView = null;
    /**
     * Lock passed in by the creator so several controllers can share it; created privately when
     * null.
     */
    protected Object mAnimationCtrlMutex;
    protected Object mCtrlThreadMutex;
    protected Thread mControlThread;
    /**
     * Guarded by mCtrlThreadMutex; it is the flag a running thread must poll to notice suspend.
     */
    protected boolean mResumed = false;
    /**
     * While null, inEdgeOfScreen always returns false.
     */
    protected Rect mDefaultDisplayRect = null;
    /**
     * Stored for subclasses; not read in this class.
     */
    protected int mAndroidAct = 0;

    /**
     * 状態変化時通知用のリスナ。
     */
    public interface OnControlListener {
        /** 正常な終了 */
        public static final int Normal = 0;
        /** キャンセルによる終了 */
        public static final int Canceled = -1;

        /**
         * アクション要求
         * 
         * @param controller
         * @param workParam
         */
        void requestAction(AbstractDroidController controller, WorkParam workParam);

        /**
         * 制御終了通知。
         * 
         * @param controller
         * @param arrivedState
         *            終了状態
         */
        void finish(AbstractDroidController controller, int arrivedState);
    }

    /**
     * Generic what/arg1/arg2/obj carrier passed to workStart and requestAction; clear resets it so
     * one instance can be reused.
     */
    public static class WorkParam {
        public int what;
        public int arg1;
        public int arg2;
        public Object obj;

        public void clear() {
            what = 0;
            arg1 = 0;
            arg2 = 0;
            obj = null;
        }
    }

    public AbstractDroidController(Context context, AbstractSystemLayerView droidView, Object animationCtrlMutex,
            Object ctrlThreadMutex) {
        mContext = context;
        mDroidView = droidView;
        // Falling back to a fresh object guarantees synchronized blocks always have a non-null
        // target.
        mAnimationCtrlMutex = animationCtrlMutex != null ? animationCtrlMutex : new Object();
        mCtrlThreadMutex = ctrlThreadMutex != null ? ctrlThreadMutex : new Object();
    }

    /**
     * 現在のスクリーン範囲を設定する。
     * 
     * @param newDefaultDisplayRect
     */
    public void updateDefaultDisplayRect(Rect newDefaultDisplayRect) {
        mDefaultDisplayRect = newDefaultDisplayRect;
    }

    /**
     * 横端のサイズを取得。
     */
    protected int sizeOfHorizontalEdge() {
        // Height is the margin kept from the top and bottom edges; width is the margin kept from
        // the left and right.
        return mDroidView.getHeight();
    }

    /**
     * 縦端のサイズを取得。
     */
    protected int sizeOfVerticalEdge() {
        return mDroidView.getWidth();
    }

    /**
     * droidが画面端に近いかどうか。 droidの現在位置が画面内であるかを検出して、画面がはみ出しているようであれば、trueを返す。
     */
    protected boolean inEdgeOfScreen() {
        boolean ret = false;

        Rect displayRect = mDefaultDisplayRect;
        if (displayRect != null) {
            int posX = mDroidView.getPositionX();
            int posY = mDroidView.getPositionY();

            // Rect.contains excludes the right and bottom edges, so a position exactly on them
            // counts as off screen.
            if (!displayRect.contains(posX, posY)) {
                // 完全にスクリーン外
                ret = true;
            } else {
                Rect marginRect = new Rect();
                int vEdge = sizeOfVerticalEdge();
                int hEdge = sizeOfHorizontalEdge();
                // Example: display 0,0,1080,1920 and a 100x100 view give margin 100,100,980,1820,
                // so position (50,500) is on screen but near the edge and returns true; if the
                // view exceeds half the display, the margin rect is empty and contains always
                // fails.
                marginRect.set(displayRect.left + vEdge, displayRect.top + hEdge, displayRect.right - vEdge, displayRect.bottom
                        - hEdge);
                if (!marginRect.contains(posX, posY)) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * droidを動かすのに必要なスレッドを準備する。
     */
    public void resume() {
        synchronized (mCtrlThreadMutex) {
            // Repeated resume calls start no second thread while one is marked running.
            if (mResumed == false) {
                mResumed = true;
                // A new Thread each time because a finished Thread cannot be started again.
                mControlThread = new Thread(this);
                mControlThread.start();
            }
        }
    }

    /**
     * スレッドを中断状態にする。中断までは時間的なラグがあることに注意する。
     */
    public void suspend() {
        synchronized (mCtrlThreadMutex) {
            if (mResumed == true) {
                mResumed = false;
                // notify wakes one thread waiting on this lock; the thread stops only when its own
                // loop checks mResumed, hence the lag.
                mCtrlThreadMutex.notify();
            }
        }
    }

    /**
     * 完了通知用のリスナを設定。
     * 
     * @param ctrlListener
     */
    public void setOnControlListener(OnControlListener ctrlListener) {
        mListener = ctrlListener;
    }

    /**
     * 振る舞いを設定。
     * 
     * @param androidAct
     */
    public void setAndroidAction(int androidAct) {
        mAndroidAct = androidAct;
    }

    /**
     * スレッドの実装。
     */
    @Override
    public void run() {
    }

    /**
     * アニメーション実行中かどうかを返す。
     */
    abstract boolean isWorking();

    /**
     * アニメーションの開始を指示する。
     */
    abstract void workStart(WorkParam workParam);

    /**
     * アニメーションの完了を指示する。
     */
    abstract void workEnd();

    /**
     * 外部からの干渉に対応するためのAPI。
     */
    public void workIntercept(WorkParam workParam) {

    }

    /**
     * スクリーン系からウィンドウ系へXポジションを変換。
     * 
     * @param context
     *            コンテキスト
     * @param xPos
     *            元のXポジション
     */
    protected static int changeXposScreenToWindow(Context context, int xPos) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Example: display width 1080, xPos 540 gives 0 and xPos 0 gives -540.
        return changePosScreenToWindow(xPos, windowManager.getDefaultDisplay().getWidth());
    }

    /**
     * スクリーン系からウィンドウ系へYポジションを変換。
     * 
     * @param context
     *            コンテキスト
     * @param yPos
     *            元のYポジション
     */
    protected static int changeYposScreenToWindow(Context context, int yPos) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        return changePosScreenToWindow(yPos, windowManager.getDefaultDisplay().getHeight());
    }

    /**
     * スクリーン系からウィンドウ系へポジションを変換。 スクリーンサイズの半分を減算する。
     * 
     * @param pos
     * @param screenSize
     *            スクリーンサイズ
     */
    protected static int changePosScreenToWindow(int pos, int screenSize) {
        // Integer division: an odd size such as 1081 uses half 540.
        return pos - (screenSize / 2);
    }

    /**
     * ウィンドウ系からスクリーン系へXポジションを変換。
     * 
     * @param context
     *            コンテキスト
     * @param xPos
     *            元のXポジション
     */
    protected static int changeXposWindowToScreen(Context context, int xPos) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        return changePosWindowToScreen(xPos, windowManager.getDefaultDisplay().getWidth());
    }

    /**
     * ウィンドウ系からスクリーン系へYポジションを変換。
     * 
     * @param context
     *            コンテキスト
     * @param yPos
     *            元のYポジション
     */
    protected static int changeYposWindowToScreen(Context context, int yPos) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        return changePosWindowToScreen(yPos, windowManager.getDefaultDisplay().getHeight());
    }

    /**
     * ウィンドウ系からスクリーン系へポジションを変換。 スクリーンサイズの半分を加算する。
     * 
     * @param pos
     * @param screenSize
     *            スクリーンサイズ
     */
    protected static int changePosWindowToScreen(int pos, int screenSize) {
        // Exact inverse of changePosScreenToWindow for the same size, because both use the same
        // truncated half.
        return pos + (screenSize / 2);
    }

}
