/*
 * Creates a system-layer GL surface view that starts a renderer on its drawing view with the
 * application context, then attaches a Droid3DCG drawing part built from that same view.
 */
package jp.co.dalteza.droidsearch.droid3D;

import android.content.Context;

import jp.co.dalteza.glsurfaceview.GLDrawView;
import jp.co.dalteza.view.SystemLayerGLSurfaceView;

public class SystemLayerDroid3DView extends SystemLayerGLSurfaceView {
	private Droid3DCG mDroid3DCG;

	public SystemLayerDroid3DView(Context context) {
		super(context);

		GLDrawView glDrawView = (GLDrawView) getView(context);
		// The renderer is started before the Droid3DCG part is created and added, so the part
		// joins a view whose renderer is already running.
		glDrawView.startRenderer(null, context.getApplicationContext());
		mDroid3DCG = new Droid3DCG(glDrawView);
		glDrawView.addDrawParts(mDroid3DCG);
	}
}
