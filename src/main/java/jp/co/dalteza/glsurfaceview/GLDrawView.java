package jp.co.dalteza.glsurfaceview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView that draws the parts added to it, in the order they were added, on a transparent
 * background. A frame is drawn on each requestRender().
 */
public class GLDrawView extends GLSurfaceView {
    private ArrayList<DrawParts> mDrawPartsList = new ArrayList<DrawParts>();

    /**
     * Something GLDrawView draws. onDraw runs on the GL thread with coordinates in view pixels,
     * the origin at the top left.
     */
    public static interface DrawParts {
        public void onDraw(GL10 gl);
    }

    public GLDrawView(Context context) {
        super(context);
    }

    /**
     * Starts the GL thread. With a null glContext an OpenGL ES 1 GLContext is made for this view.
     * Call once, before the view is attached.
     */
    public void startRenderer(GLContext glContext, Context context) {
        if (glContext == null) {
            glContext = new GLContext(this, context, 1);
        }

        // RGBA with a depth buffer, so the overlay shows what lies behind where nothing is drawn.
        setEGLContextClientVersion(glContext.getGLVersion());
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setRenderer(glContext);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void addDrawParts(DrawParts drawParts) {
        synchronized (mDrawPartsList) {
            mDrawPartsList.add(drawParts);
        }
        requestRender();
    }

    /**
     * Called by GLContext on the GL thread for each frame.
     */
    void drawParts(GL10 gl) {
        DrawParts[] drawPartsArray;

        synchronized (mDrawPartsList) {
            drawPartsArray = mDrawPartsList.toArray(new DrawParts[mDrawPartsList.size()]);
        }

        for (DrawParts drawParts : drawPartsArray) {
            drawParts.onDraw(gl);
        }
    }
}
