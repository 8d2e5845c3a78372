/*
 * Window layer backed by a plain ImageView. drawTransactionEnd composites the queued draw items
 * into one new ARGB_8888 bitmap and shows it as the view's image. drawTransactionStart detaches
 * and recycles the previous composite before clearing the queue, so each transaction starts from
 * an empty image.
 */
package jp.co.dalteza.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class SystemLayerImageView extends AbstractSystemLayerView {
    private ArrayList<AbstractDrawData> mDrawDataList = new ArrayList<AbstractDrawData>();
    /**
     * The composite currently shown. It is owned here and recycled at the next
     * drawTransactionStart.
     */
    private Bitmap mBitmap;
    private ImageView mView;

    protected static class DrawData extends AbstractDrawData {
        /**
         * True only for bitmaps decoded here from resources. Caller-supplied bitmaps are drawn but
         * never recycled.
         */
        public boolean enableRecycle = false;
        public Bitmap bitmap;
        public Paint paint;
    }

    public SystemLayerImageView(Context context) {
        super(context);
        initialize();
    }

    @Override
    public View getView(Context context) {
        if (mView == null) {
            mView = new ImageView(context);
        }

        return mView;
    }

    @Override
    public void drawTransactionStart(Context context) {
        // The view drops the composite before it is recycled, so the view never holds a recycled
        // bitmap.
        mView.setImageBitmap(null);
        if(mBitmap != null){
            mBitmap.recycle();
            mBitmap = null;
        }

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

        // Keeps the caller's bitmap by reference without copying it. The bitmap must therefore
        // stay unrecycled and unchanged until drawTransactionEnd.
        data.bitmap = bitmap;
        data.paint = paint;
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
        // A positive fixed size is used as it is. Otherwise getVirtualRect derives a size from the
        // flags and the queued items. A null result ends the transaction with no image, leaving
        // the view blank after drawTransactionStart.
        if((mParams.width > 0) && (mParams.height > 0)){
            mBitmap = Bitmap.createBitmap(mParams.width, mParams.height, Bitmap.Config.ARGB_8888);
        }else{
            Rect dstRect = getVirtualRect(context, mParams.width, mParams.height, mDrawDataList);

            if(dstRect != null){
                setSize(dstRect.width(), dstRect.height());
            }else{
                return;
            }

            mBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(mBitmap);

        // Items are drawn at their dstRect inside the composite in queue order, so later items
        // cover earlier ones.
        for(AbstractDrawData absData : mDrawDataList){
            DrawData data = (DrawData)absData;
            // Drawn with the item's paint; the rotation fields are not applied.
            canvas.drawBitmap(data.bitmap, data.srcRect, data.dstRect, data.paint);

            // Decoded resources are freed right after compositing, since the composite keeps their
            // pixels.
            if(data.enableRecycle){
                data.bitmap.recycle();
            }
        }

        mView.setImageBitmap(mBitmap);
    }
}
