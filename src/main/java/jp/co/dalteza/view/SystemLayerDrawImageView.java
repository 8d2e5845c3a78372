/*
 * Collects bitmap draw requests into a pending list between drawTransactionStart and
 * drawTransactionEnd, then paints them onto a DrawImageView overlay whose draw callback is
 * onDrawImage. drawTransactionEnd recycles any bitmaps the previous commit still holds, moves the
 * pending items into mCommitDrawDataList while locked on that list, and posts an invalidate.
 * onDrawImage holds the same lock while it sizes the window for MATCH_PARENT or WRAP_CONTENT,
 * draws each item to both the screen canvas and an off-screen cache, recycles the item bitmaps and
 * empties the list. Later redraws with nothing committed replay the cache, and a transparency
 * preference sets the alpha that items are drawn with.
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
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.MediaUtil;
import jp.co.dalteza.util.PreferenceUtil;

public class SystemLayerDrawImageView extends AbstractSystemLayerView implements DrawImageView.OnDrawListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created lazily by getView. drawTransactionEnd posts invalidates to it, so getView must have
     * run before the first commit.
     */
    private DrawImageView mView;
    /**
     * Items queued since the last drawTransactionStart. Its DrawData objects are handed to
     * mCommitDrawDataList by reference, not copied.
     */
    private ArrayList<AbstractDrawData> mDrawDataList = new ArrayList<AbstractDrawData>();
    /**
     * Items waiting for onDrawImage, and also the lock shared by drawTransactionEnd and
     * onDrawImage. It is emptied after each draw, which is how onDrawImage tells a fresh commit
     * from a plain redraw.
     */
    private ArrayList<AbstractDrawData> mCommitDrawDataList = new ArrayList<AbstractDrawData>();
    /**
     * Copy of the last drawn frame at the canvas size, replayed when a redraw has no new items.
     */
    private Bitmap mCachedBitmap;
    private Paint mCachedPaint;
    /**
     * Black paint whose alpha comes from the transparency preference and is copied onto every
     * item's paint.
     */
    private Paint mDrawPaint = new Paint();

    /**
     * One queued draw. enableRecycle marks bitmaps this class owns, meaning copies or decoded
     * resources, which it recycles once they are drawn or replaced.
     */
    protected static class DrawData extends AbstractDrawData {
        public boolean enableRecycle = false;
        public Bitmap bitmap;
        public Paint paint;
    }

    public SystemLayerDrawImageView(Context context) {
        super(context);
        initialize();

        PreferenceUtil.registerOnSharedPreferenceChangeListener(mContext, "droid_setting", this);
        // Alpha is (100 - rate) * 255 / 100 with integer division. Rate 0, which is also the
        // default, gives 255, rate 40 gives 60 * 255 / 100 = 153, and rate 100 gives 0.
        mDrawPaint.setARGB((100 - PreferenceUtil.readPrefInt(mContext, "droid_setting", "pref.droid_transparent_rate", 0)) * 255 / 100, 0, 0, 0);
    }

    @Override
    public View getView(Context context) {
        if (mView == null) {
            mView = new DrawImageView(context);
            mView.setOnDrawListener(this);
        }

        return mView;
    }

    @Override
    public void drawTransactionStart(Context context) {
        // Clears only the pending list. The same objects may still sit in mCommitDrawDataList, and
        // their bitmaps are recycled there, not here.
        mDrawDataList.clear();
    }

    @Override
    public void draw(Bitmap bitmap, Paint paint, Rect srcRect, Rect dstRect) {
        draw(bitmap, paint, srcRect, dstRect, 0f, 0, 0);
    }

    @Override
    public void draw(Resources res, int id, BitmapFactory.Options options, Paint paint, Rect srcRect, Rect dstRect) {
        draw(res, id, options, paint, srcRect, dstRect, 0f, 0, 0);
    }

    @Override
    public void draw(Bitmap bitmap, Paint paint, Rect srcRect, Rect dstRect, float drawRotation, int drawRotateCenterX,
            int drawRotateCenterY) {
        DrawData data = new DrawData();

        // Queues a private copy because the copy is recycled after drawing, so the caller's bitmap
        // is left usable. A bitmap with no config is copied as ARGB_8888.
        data.bitmap = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
        LogUtil.d("AbstractSystemLayerView", "bitmap = " + bitmap.hashCode() + ", copy bitmap = " + data.bitmap.hashCode());
        LogUtil.printStackTrace();
        data.paint = paint;
        data.enableRecycle = true;
        data.srcRect = new Rect(srcRect);
        data.dstRect = new Rect(dstRect);
        data.drawRotation = drawRotation;
        data.rotateCenterX = drawRotateCenterX;
        data.rotateCenterY = drawRotateCenterY;

        mDrawDataList.add(data);
    }

    @Override
    public void draw(Resources res, int id, BitmapFactory.Options options, Paint paint, Rect srcRect, Rect dstRect, float drawRotation,
            int drawRotateCenterX, int drawRotateCenterY) {
        DrawData data = new DrawData();

        // Decodes a fresh bitmap on every call, so it is owned here and marked for recycling too.
        data.bitmap = BitmapFactory.decodeResource(res, id, options);
        data.paint = paint;
        data.enableRecycle = true;
        data.srcRect = new Rect(srcRect);
        data.dstRect = new Rect(dstRect);
        data.drawRotation = drawRotation;
        data.rotateCenterX = drawRotateCenterX;
        data.rotateCenterY = drawRotateCenterY;

        mDrawDataList.add(data);
    }

    @Override
    public void drawTransactionEnd(Context context) {
        // Uses the same lock as onDrawImage, so a draw never sees the committed list half
        // replaced.
        synchronized (mCommitDrawDataList) {
            // delete bitmap memory
            for (AbstractDrawData drawData : mCommitDrawDataList) {
                DrawData data = (DrawData) drawData;
                // onDrawImage clears the committed list after drawing, so anything still in it was
                // never drawn. Those owned bitmaps are freed here before the new items replace
                // them.
                if (data.enableRecycle && (data.bitmap != null)) {
                    data.bitmap.recycle();
                }
            }
            // delete draw data
            mCommitDrawDataList.clear();
            // prepare draw data
            mCommitDrawDataList.addAll(mDrawDataList);
            // redraw image
            mView.postInvalidate();
        }
    }

    /**
     * Draw callback registered with DrawImageView in getView. It does nothing unless the layer is
     * displayed, and it always returns 0.
     */
    @Override
    public int onDrawImage(Canvas imageCanvas) {
        synchronized (mCommitDrawDataList) {
            if (mViewDisplayed) {
                // Original layout values. A negative width or height is the MATCH_PARENT or
                // WRAP_CONTENT flag, and these values are written back into mParams after setSize
                // below.
                int orgWidth = mParams.width;
                int orgHeight = mParams.height;
                int orgX = changeXposWindowToScreen(mContext, mParams.x);
                int orgY = changeYposWindowToScreen(mContext, mParams.y);
                int halfOrgWidth = orgWidth / 2;
                int halfOrgHeight = orgHeight / 2;
                int slideX = 0;
                int slideY = 0;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    // Android4.4以上の場合、画面からWrapContentなどViewが見切れる場合があるので、
                    // 該当する場合は移動量を算出し考慮する
                    DisplayMetrics displayMetrics = MediaUtil.getDefaultDisplayMetrics(mContext);

                    // The window is treated as centred on (orgX, orgY). For example, orgX 50 with
                    // width 200 puts the left edge at -50, so slideX is -50. On a 1080-pixel-wide
                    // screen, orgX 1000 puts the right edge at 1100, so slideX is 20. The vertical
                    // slide works the same way.
                    if((orgX - halfOrgWidth) < 0){
                        slideX = orgX - halfOrgWidth;
                    }else if((orgX + halfOrgWidth) > displayMetrics.widthPixels){
                        slideX = orgX + halfOrgWidth - displayMetrics.widthPixels;
                    }

                    if((orgY - halfOrgHeight) < 0){
                        slideY = orgY - halfOrgHeight;
                    }else if((orgY + halfOrgHeight) > displayMetrics.heightPixels){
                        slideY = orgY + halfOrgHeight - displayMetrics.heightPixels;
                    }
                }

                // A non-empty list is a fresh commit to draw. An empty one is a redraw, served
                // from the cache.
                if (mCommitDrawDataList.size() > 0) {
                    // Both flags are negative, so this branch runs when a size must be derived.
                    // Math.max keeps any dimension that is already positive and turns a flagged
                    // one into 0 until it is filled in below.
                    if ((mParams.width < 0) || (mParams.height < 0)) {
                        Rect dstRect = new Rect(0, 0, Math.max(mParams.width, 0), Math.max(mParams.height, 0));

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

                            // Builds the union of every item's destination rectangle. For example,
                            // items at (10,20)-(110,70) and (50,0)-(150,40) give (10,0)-(150,70),
                            // a 140 by 70 window. The list is non-empty here, so the MAX and MIN
                            // seeds are always replaced.
                            for (AbstractDrawData absData : mCommitDrawDataList) {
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

                        // Applies the derived size, then restores the original flags so the next
                        // commit still sees them, whatever setSize stored.
                        setSize(dstRect.width(), dstRect.height());
                        mParams.width = orgWidth;
                        mParams.height = orgHeight;
                    }

                    // Keeps the cache the same size as the current canvas. A size change recycles
                    // the old cache and allocates a new one.
                    if(mCachedBitmap == null){
                        mCachedBitmap = Bitmap.createBitmap(imageCanvas.getWidth(), imageCanvas.getHeight(), Bitmap.Config.ARGB_8888);
                    }else{
                        if((mCachedBitmap.getWidth() != imageCanvas.getWidth()) || (mCachedBitmap.getHeight() != imageCanvas.getHeight())){
                            mCachedBitmap.recycle();
                            mCachedBitmap = Bitmap.createBitmap(imageCanvas.getWidth(), imageCanvas.getHeight(), Bitmap.Config.ARGB_8888);
                        }
                    }

                    // 描画内容をキャッシュにも描き、次回の再描画に使う
                    Canvas cacheBitmapCanvas = new Canvas(mCachedBitmap);
                    // Cleared on each commit so the cache holds only this commit's items.
                    cacheBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    for (AbstractDrawData absData : mCommitDrawDataList) {
                        DrawData data = (DrawData) absData;
                        Paint drawPaint = null;
                        if (data.paint != null) {
                            // Keeps the item paint's RGB but forces the preference alpha, and this
                            // writes into the caller's Paint object itself. For example, colour
                            // 0x80FF8000 at rate 40 becomes alpha 153 with red 0xFF, green 0x80
                            // and blue 0x00.
                            int colorVal = data.paint.getColor();
                            drawPaint = data.paint;
                            drawPaint.setARGB(mDrawPaint.getAlpha(), (0xFF0000 & colorVal) >> 16, (0x00FF00 & colorVal) >> 8, 0x0000FF & colorVal);
                        } else {
                            // With no item paint, mDrawPaint is used, which carries the preference
                            // alpha on black.
                            drawPaint = mDrawPaint;
                        }

                        int rotateCenterX = imageCanvas.getWidth() / 2;
                        int rotateCenterY = imageCanvas.getHeight() / 2;
                        // Rotation is around the canvas centre, not the queued rotateCenterX/Y. Each
                        // item is saved and restored on its own, so its rotation does not carry over
                        // to later items. The screen pivot includes the slide; the cache pivot does
                        // not.
                        imageCanvas.save();
                        cacheBitmapCanvas.save();
                        imageCanvas.rotate(absData.drawRotation, rotateCenterX + slideX, rotateCenterY + slideY);
                        cacheBitmapCanvas.rotate(absData.drawRotation, rotateCenterX, rotateCenterY);
                        // Each item is offset by a quarter of its source size and uses only the
                        // width and height of its queued dstRect, not its left and top. For
                        // example, a 200 by 80 source with a 100 by 40 dstRect lands at
                        // (50,20)-(150,60), plus the slide on screen.
                        float paddingRate = 0.25f;
                        int diffX = (int) ((float) data.srcRect.width() * paddingRate);
                        int diffY = (int) ((float) data.srcRect.height() * paddingRate);

                        Rect drawDstRect = new Rect(
                                diffX + slideX, diffY + slideY,
                                data.dstRect.width() + diffX + slideX, data.dstRect.height() + diffY + slideY);
                        if (!data.bitmap.isRecycled()) {
                            imageCanvas.drawBitmap(data.bitmap, data.srcRect, drawDstRect, drawPaint);

                            drawDstRect = new Rect(
                                    diffX, diffY,
                                    data.dstRect.width() + diffX, data.dstRect.height() + diffY);
                            cacheBitmapCanvas.drawBitmap(data.bitmap, data.srcRect, drawDstRect, drawPaint);
                            // Each owned bitmap is freed right after its single draw. Later frames
                            // come from mCachedBitmap, so it is not needed again.
                            if (data.enableRecycle) {
                                data.bitmap.recycle();
                            }
                        }
                        cacheBitmapCanvas.restore();
                        imageCanvas.restore();
                    }
                    // Emptying the list marks the commit as drawn. The next invalidate then takes
                    // the replay branch, and drawTransactionEnd finds nothing left to recycle.
                    mCommitDrawDataList.clear();
                } else {
                    // 描画した画像をもう一度描画する
                    if(mCachedBitmap != null){
                        // Replays the whole cached frame shifted by the current slide, so it
                        // follows the window's clamping. Nothing is drawn before the first commit
                        // creates the cache.
                        Rect srcRect = new Rect(0, 0, mCachedBitmap.getWidth(), mCachedBitmap.getHeight());
                        Rect dstRect = new Rect(
                                slideX, slideY,
                                mCachedBitmap.getWidth() + slideX, mCachedBitmap.getHeight() + slideY);
                        imageCanvas.drawBitmap(mCachedBitmap, srcRect, dstRect, mCachedPaint);
                    }
                }
            }
        }

        return 0;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys in the droid_setting preferences are ignored.
        if (key.equals("pref.droid_transparent_rate")) {
            // Same formula and default as the constructor.
            mDrawPaint.setARGB((100 - PreferenceUtil.readPrefInt(mContext, "droid_setting", "pref.droid_transparent_rate", 0)) * 255 / 100, 0, 0, 0);
        }
    }
}
