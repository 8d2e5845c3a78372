/*
 * Window layer that renders through a GLDrawView. The bitmap and resource draw overloads do
 * nothing; only draw3D queues items, each holding a DroidImageData with its paint, rectangles and
 * rotation. drawTransactionStart clears the queue and draw3D fills it. When the layer is
 * displayed, drawTransactionEnd derives a MATCH_PARENT or WRAP_CONTENT window size from the
 * display or the queued items, then asks the GL view to render. The constructor caches the view
 * from getView and listens for the transparency preference.
 */
package jp.co.dalteza.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;

import jp.co.dalteza.droidsearch.DroidImageData;
import jp.co.dalteza.glsurfaceview.GLDrawView;
import jp.co.dalteza.util.PreferenceUtil;

public class SystemLayerGLSurfaceView extends AbstractSystemLayerView implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The inherited mView cast once in the constructor, and the view that requestRender goes
     * through.
     */
    private GLDrawView mGLDrawView;
    /**
     * Items queued by draw3D. They are kept after drawTransactionEnd, which reads them only for
     * WRAP_CONTENT sizing.
     */
    private ArrayList<AbstractDrawData> mDrawDataList = new ArrayList<AbstractDrawData>();
    /**
     * Black paint whose alpha follows the transparency preference.
     */
    private Paint mDrawPaint = new Paint();
    /**
     * Separate window parameters filled in initDefaultParams, distinct from the mParams that
     * drawTransactionEnd reads.
     */
    private WindowManager.LayoutParams mSurfaceViewParams = new WindowManager.LayoutParams();

    protected static class DrawData extends AbstractDrawData {
        public DroidImageData imageData;
        public Paint paint;
    }

    public SystemLayerGLSurfaceView(Context context) {
        super(context);
        initialize();

        mGLDrawView = (GLDrawView) getView(context);

        PreferenceUtil.registerOnSharedPreferenceChangeListener(mContext, "droid_setting", this);
    }

    @Override
    protected void initDefaultParams() {
        super.initDefaultParams();

        // Sets up a 1 by 1 translucent system-error window. It takes no focus, lets touches
        // outside it pass through, and may lay out over the whole screen, past its edges and in
        // fullscreen.
        mSurfaceViewParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        mSurfaceViewParams.width = 1;
        mSurfaceViewParams.height = 1;
        mSurfaceViewParams.format = PixelFormat.TRANSLUCENT;

        mSurfaceViewParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    @Override
    public View getView(Context context) {
        if (mView == null) {
            // Created once and reused on later calls.
            mView = new GLDrawView(context);
        }

        return mView;
    }

    /**
     * Clears the items queued by draw3D in the previous transaction from mDrawDataList.
     */
    @Override
    public void drawTransactionStart(Context context) {
        mDrawDataList.clear();
    }

    /**
     * The four 2D overloads accept their input and drop it. This layer draws only what draw3D
     * queues.
     */
    @Override
    public void draw(Bitmap bitmap, Paint paint, Rect srcRect, Rect dstRect) {

    }

    @Override
    public void draw(Resources res, int id, BitmapFactory.Options options, Paint paint, Rect srcRect, Rect dstRect) {

    }

    @Override
    public void draw(Bitmap bitmap, Paint paint, Rect srcRect, Rect dstRect, float drawRotation, int drawRotateCenterX,
            int drawRotateCenterY) {

    }

    @Override
    public void draw(Resources res, int id, BitmapFactory.Options options, Paint paint, Rect srcRect, Rect dstRect, float drawRotation,
            int drawRotateCenterX, int drawRotateCenterY) {

    }

    /**
     * Same as the full overload with no rotation and a pivot at 0,0.
     */
    public void draw3D(DroidImageData imageData, Paint paint, Rect srcRect, Rect dstRect) {
        draw3D(imageData, paint, srcRect, dstRect, 0f, 0, 0);
    }

    public void draw3D(DroidImageData imageData, Paint paint, Rect srcRect, Rect dstRect, float drawRotation, int drawRotateCenterX,
            int drawRotateCenterY) {
        // Stores the DroidImageData reference as given. The rectangles are copied, so later
        // changes by the caller do not move the queued item.
        DrawData data = new DrawData();

        data.imageData = imageData;
        data.paint = paint;
        data.srcRect = new Rect(srcRect);
        data.dstRect = new Rect(dstRect);
        data.drawRotation = drawRotation;
        data.rotateCenterX = drawRotateCenterX;
        data.rotateCenterY = drawRotateCenterY;

        mDrawDataList.add(data);
    }

    @Override
    public void drawTransactionEnd(Context context) {
        // Nothing is sized or rendered while the layer is hidden, and the queued items stay until
        // the next drawTransactionStart.
        if (mViewDisplayed) {
            // The negative MATCH_PARENT or WRAP_CONTENT flags trigger sizing. Math.max keeps any
            // positive dimension as it is.
            if ((mParams.width < 0) || (mParams.height < 0)) {
                Rect dstRect = new Rect(0, 0, Math.max(mParams.width, 0), Math.max(mParams.height, 0));
                int orgWidth = mParams.width;
                int orgHeight = mParams.height;

                if ((mParams.width == ViewGroup.LayoutParams.MATCH_PARENT) || (mParams.height == ViewGroup.LayoutParams.MATCH_PARENT)) {
                    // 画面のサイズで表示
                    Display display = mWinManager.getDefaultDisplay();
                    Point displaySize = new Point();

                    display.getSize(displaySize);

                    if (mParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                        dstRect.left = 0;
                        dstRect.right = displaySize.x;
                    }

                    if (mParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                        dstRect.top = 0;
                        dstRect.bottom = displaySize.y;
                    }
                }

                if ((mParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) || (mParams.height == ViewGroup.LayoutParams.WRAP_CONTENT)) {
                    // 画面内にWrapしているので、アンカーポイントを画面内の可能性がある
                    Rect wrapContentRect = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);

                    // Builds the union of all queued destination rectangles. For example,
                    // (0,10)-(60,40) and (20,0)-(80,30) give (0,0)-(80,40), an 80 by 40 window.
                    for (AbstractDrawData absData : mDrawDataList) {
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

                    if (mParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        dstRect.left = wrapContentRect.left;
                        dstRect.right = wrapContentRect.right;
                    }

                    if (mParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        dstRect.top = wrapContentRect.top;
                        dstRect.bottom = wrapContentRect.bottom;
                    }
                }

                // Applies the derived size, then writes the original flags back so the next commit
                // derives the size again.
                setSize(dstRect.width(), dstRect.height());
                mParams.width = orgWidth;
                mParams.height = orgHeight;
            }

            // Asks the GL view for a new frame after any resize.
            mGLDrawView.requestRender();
        }
    }

    @Override
    public void setPosition(int x, int y) {
        super.setPosition(x, y);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("pref.droid_transparent_rate")) {
            // Uses the same formula as SystemLayerDrawImageView, but a missing preference defaults
            // to rate 100 here, giving alpha (100 - 100) * 255 / 100 = 0.
            mDrawPaint.setARGB((100 - PreferenceUtil.readPrefInt(mContext, "droid_setting", "pref.droid_transparent_rate", 100)) * 255 / 100, 0, 0, 0);
        }
    }
}
