package jp.co.dalteza.droidsearch.droid3D;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.dalteza.glsurfaceview.GLDrawView;

/**
 * The droid drawn in 3D on a GLDrawView: a green block (placeholder shape) 48dp wide and 64dp
 * high, placed by its center.
 */
public class Droid3DCG implements GLDrawView.DrawParts {
	private static final int DroidWidthDip = 48;
	private static final int DroidHeightDip = 64;
	// a unit cube around the origin, drawn as 12 triangles
	private static final float[] CubeVertices = {
		-0.5f, -0.5f, -0.5f,	0.5f, -0.5f, -0.5f,	0.5f, 0.5f, -0.5f,	-0.5f, 0.5f, -0.5f,
		-0.5f, -0.5f, 0.5f,	0.5f, -0.5f, 0.5f,	0.5f, 0.5f, 0.5f,	-0.5f, 0.5f, 0.5f,
	};
	private static final short[] CubeIndices = {
		0, 1, 2, 0, 2, 3,	4, 6, 5, 4, 7, 6,	0, 4, 5, 0, 5, 1,
		3, 2, 6, 3, 6, 7,	0, 3, 7, 0, 7, 4,	1, 5, 6, 1, 6, 2,
	};

	private GLDrawView mView;
	private int mDroidWidth;
	private int mDroidHeight;
	private float mX, mY, mZ;
	private FloatBuffer mVertexBuffer;
	private ShortBuffer mIndexBuffer;

	public Droid3DCG(GLDrawView view) {
		mView = view;
		mDroidWidth = getDroidWidth(view.getContext());
		mDroidHeight = getDroidHeight(view.getContext());

		mVertexBuffer = ByteBuffer.allocateDirect(CubeVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mVertexBuffer.put(CubeVertices).position(0);
		mIndexBuffer = ByteBuffer.allocateDirect(CubeIndices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		mIndexBuffer.put(CubeIndices).position(0);
	}

	/**
	 * Width of the droid in pixels.
	 */
	public int getDroidWidth(Context context) {
		return (int) (DroidWidthDip * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Height of the droid in pixels.
	 */
	public int getDroidHeight(Context context) {
		return (int) (DroidHeightDip * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Puts the droid's center at (x, y) in view pixels, z back from the screen, and draws a new
	 * frame.
	 */
	public void moveTo(int x, int y, float z) {
		synchronized (this) {
			mX = x;
			mY = y;
			mZ = z;
		}
		mView.requestRender();
	}

	@Override
	public void onDraw(GL10 gl) {
		float x, y, z;

		synchronized (this) {
			x = mX;
			y = mY;
			z = mZ;
		}

		gl.glPushMatrix();
		gl.glTranslatef(x, y, -z);
		gl.glScalef(mDroidWidth, mDroidHeight, mDroidWidth);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glColor4f(0.64f, 0.78f, 0.22f, 1f);
		gl.glDrawElements(GL10.GL_TRIANGLES, CubeIndices.length, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glPopMatrix();
	}
}
