package jp.co.dalteza.glsurfaceview;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of a GLDrawView: clears to transparent and has the view draw its parts, in view
 * pixels with the origin at the top left. A part's z moves it back from the screen.
 */
public class GLContext implements GLSurfaceView.Renderer {
    private static final float MaxDepth = 10000f;

    private GLDrawView mView;
    private int mGLVersion;

    /**
     * @param view the view whose parts are drawn
     * @param context application context (this renderer reads no resources)
     * @param glVersion OpenGL ES version of the EGL context; the parts draw with the 1.x API
     */
    public GLContext(GLDrawView view, Context context, int glVersion) {
        mView = view;
        mGLVersion = glVersion;
    }

    int getGLVersion() {
        return mGLVersion;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0f, 0f, 0f, 0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0f, width, height, 0f, -MaxDepth, MaxDepth);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        mView.drawParts(gl);
    }
}
