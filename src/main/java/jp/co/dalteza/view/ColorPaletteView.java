/*
 * Draws a square palette centred in the view, one point per pixel, each coloured by
 * getPaletteColor. On ACTION_UP inside that square it reports the colour under the finger to the
 * listener. The square's bounds are recorded in onDraw and reused by the touch code, so touches
 * before the first draw fall in an empty rect and are ignored.
 */
package jp.co.dalteza.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPaletteView extends View{
    private static final String TAG = "ColorPaletteView";
    private OnColorSelectedListener mColorSelectedListener;
    private RectF mColorPaletteRectF = new RectF();

    public ColorPaletteView(Context context) {
        super(context);
        initialize();
    }

    public ColorPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ColorPaletteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @TargetApi(21)
    public ColorPaletteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private synchronized void initialize(){
        getContext();
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener){
        mColorSelectedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(event.getAction() == MotionEvent.ACTION_UP){
            if(mColorPaletteRectF.contains(event.getX(), event.getY())){
                if(mColorSelectedListener != null){
                    mColorSelectedListener.onColorSelected(getPaletteColor(event.getX(), event.getY()));
                }
            }
        }

        // Returns true for every event so the gesture stays with this view and its ACTION_UP
        // arrives here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();
        // Largest centred square: a 1200x1024 canvas gives drawSize 1024 and offsetX 88.
        float drawSize = Math.min(canvasWidth, canvasHeight);
        float dotColorWidth = drawSize / 4096.0f; // colorは各4096段階用意
        float dotColorHeight = drawSize / 4096.0f; // colorは各4096段階用意
        // Colour steps per pixel, e.g. 4 on a 1024 square, so each loop below runs once per pixel,
        // 1024 times per axis.
        float drawColorIntervalX = 1.0f / dotColorWidth; // 点1つあたりのcolor
        float drawColorIntervalY = 1.0f / dotColorHeight; // 点1つあたりのcolor
        float offsetX = (canvasWidth - drawSize) / 2.0f;
        float offsetY = (canvasHeight - drawSize) / 2.0f;

        mColorPaletteRectF.set(offsetX, offsetY, offsetX + drawSize, offsetY + drawSize);

        PointF drawPointF = new PointF(offsetX, offsetY);
        Paint drawPaint = new Paint();
        // Each point fills its own pixel, not a blend over the four around it.
        drawPaint.setAntiAlias(false);
        float drawXPos;
        float drawYPos;

        for(float i = 0; i < 4096; i += drawColorIntervalX) {
            drawXPos = drawPointF.x;
            for(float j = 0; j < 4096; j += drawColorIntervalY){
                drawXPos = drawPointF.x;
                drawYPos = drawPointF.y;
                drawPaint.setColor(getPaletteColor(drawXPos, drawYPos));

                canvas.drawPoint(drawXPos, drawYPos, drawPaint);
                // Each inner pass moves one pixel down; the outer pass then moves one pixel right
                // and back to the top.
                drawPointF.offset(0, 1);
            }
            drawPointF.set(drawXPos + 1, offsetY);
        }
    }

    /**
     * The opaque colour drawn on the pixel at (x, y): the product of the pixel's colour steps from
     * the palette's top left, e.g. 0xff000000 in the first row and column.
     */
    private int getPaletteColor(float x, float y){
        // Example on a 1024 square: a pixel 10 right of and 20 below the top left gives steps 40
        // and 80 and colour 0xff000000 | 3200, that is 0xff000c80; for steps below 4096 the
        // product stays below 2^24 and leaves the alpha byte at 0xff.
        float drawColorInterval = 1.0f / (mColorPaletteRectF.width() / 4096.0f);
        int colorX = (int)(((int)x - (int)mColorPaletteRectF.left) * drawColorInterval);
        int colorY = (int)(((int)y - (int)mColorPaletteRectF.top) * drawColorInterval);
        return 0xff000000 | (colorX * colorY);
    }

    public static interface OnColorSelectedListener{
        public void onColorSelected(int color);
    }
}
