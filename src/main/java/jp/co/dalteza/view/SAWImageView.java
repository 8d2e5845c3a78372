/*
 * An ImageView shown as its own floating window through WindowManager rather than inside a layout.
 * The constructors do not call initialize, and it must run before addToLayer or layout because it
 * sets the window manager, display and default parameters. addToLayer and removeFromLayer toggle a
 * displayed flag, so a repeated call does nothing. layout moves the shown window, turning screen
 * coordinates into offsets from the screen centre.
 */
package jp.co.dalteza.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

public class SAWImageView extends android.widget.ImageView {
    /**
     * Integer division gives 16 ms.
     */
    protected static final int MIN_RENDER_INTERVAL = 1000 / 60;
    protected static final String TAG = "SAWImageView";
    protected boolean mViewDisplayed = false;
    protected WindowManager mWinManager;
    protected WindowManager.LayoutParams mParams;
    protected Display mDefaultDisplay;

    public SAWImageView(Context context) {
        super(context);
    }

    public SAWImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SAWImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public SAWImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void initialize() {
        Context context = getContext();
        mWinManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDefaultDisplay = mWinManager.getDefaultDisplay();

        mParams = new WindowManager.LayoutParams();
        initDefaultParams(mParams);
    }

    public void addToLayer() {
        addToLayer(mParams);
    }

    /**
     * The given parameters replace the stored ones, so later layout calls move the window using
     * them.
     */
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

    /**
     * Does nothing until the view has been added. Example: on a 1080 x 1920 display, (600, 400)
     * becomes x = 60, y = -560.
     */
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

    protected static void initDefaultParams(WindowManager.LayoutParams params) {
        // A full-screen, translucent overlay window that wraps its content. FLAG_LAYOUT_NO_LIMITS
        // lets it be placed partly off screen.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * Reads the display size on each call rather than caching it.
     */
    protected static int changeXposScreenToWindow(Context context, int xPos) {
        WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return changePosScreenToWindow(xPos, winMgr.getDefaultDisplay().getWidth());
    }

    protected static int changeYposScreenToWindow(Context context, int yPos) {
        WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return changePosScreenToWindow(yPos, winMgr.getDefaultDisplay().getHeight());
    }

    /**
     * Half the size uses integer division, so a size of 1081 subtracts 540.
     */
    protected static int changePosScreenToWindow(int pos, int screenSize) {
        return pos - screenSize / 2;
    }
}
