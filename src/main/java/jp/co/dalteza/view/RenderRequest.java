package jp.co.dalteza.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One frame of a SystemLayerAnimationView sequence: what to draw, where on the screen, and how
 * long the frame stays before the next one.
 */
public class RenderRequest {
    /**
     * Destination in screen coordinates. The overlay window is moved to this rect.
     */
    public Rect dstRect = new Rect();
    /**
     * Part of the source to draw; null draws the whole source.
     */
    public Rect srcRect = null;
    public Paint paint = null;
    /**
     * Milliseconds from the start of this frame to the next one. A negative value means the
     * shortest interval (16 ms).
     */
    public long renderInterval = -1;

    /**
     * Draws a bitmap the caller already holds.
     */
    public static class BitmapRenderRequest extends RenderRequest {
        public Bitmap bitmap;
    }

    /**
     * Draws a drawable resource. It is decoded with options on the first render and kept in
     * bitmap.
     */
    public static class DrawableRenderRequest extends RenderRequest {
        public int drawableResourceId;
        public BitmapFactory.Options options;
        public Bitmap bitmap;
    }

    /**
     * Draws a string (not drawn yet by SystemLayerAnimationView).
     */
    public static class StringRenderRequest extends RenderRequest {
    }
}
