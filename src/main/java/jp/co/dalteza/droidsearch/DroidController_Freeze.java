package jp.co.dalteza.droidsearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import jp.co.dalteza.view.AbstractSystemLayerView;

/**
 * Draws the standing droid once, rotated for its position, and holds it for a random 0 to 4999 ms.
 */
public class DroidController_Freeze extends AbstractDroidController {
	protected static class FreezeData {
	}

	protected static final int MaxDrawIntervalMS = 1000 / DroidController_Freeze.AnimationFps;
	protected static final int AnimationFps = 30;
	protected boolean mAnimationEnd = false;

	public DroidController_Freeze(Context context, AbstractSystemLayerView droidView, Object animationCtrlMutex, Object threadCtrlMutex) {
		super(context, droidView, animationCtrlMutex, threadCtrlMutex);
	}

	@Override
	public void workStart(WorkParam param) {
		mAnimationEnd = false;
		work();
	}

	@Override
	public void workEnd() {
		mAnimationEnd = true;
		synchronized (mAnimationCtrlMutex) {
			// Wakes the wait in work() so the freeze ends at once.
			mAnimationCtrlMutex.notify();
		}
	}

	@Override
	boolean isWorking() {
		return false;
	}

	public void work() {
		Context context = mContext;
		DroidImageData droidImageData = AnimationImageProvider.getStandDroidImageData();
		Bitmap droidBitmap;
		Rect srcRect = new Rect();
		AbstractSystemLayerView droidView = mDroidView;
		// Math.random() is below 1.0, so this is 0 to 4999 ms, and 0 means no pause.
		int freezeIntervalMS = (int) (Math.random() * 5000.0);
		Common.DroidRotateInfo rotateInfo;

		droidBitmap = droidImageData.getBitmap(context);
		srcRect.set(0, 0, droidBitmap.getWidth(), droidBitmap.getHeight());
		rotateInfo = Common.getDroidRotateInfo(context, mDroidView.getPositionX(), mDroidView.getPositionY(), srcRect, mDefaultDisplayRect);

		droidView.drawTransactionStart(context);
		droidView.draw(droidBitmap, null, srcRect, rotateInfo.dstRect, rotateInfo.rotation, rotateInfo.rotateCenterX, rotateInfo.rotateCenterY);
		droidView.drawTransactionEnd(context);

		synchronized (mAnimationCtrlMutex) {
			if (mAnimationEnd == false) {
				try {
					// wait(0)は無期限に待つため、0msの場合は待たない
					if (freezeIntervalMS > 0) {
						mAnimationCtrlMutex.wait(freezeIntervalMS);
					}
				} catch (InterruptedException e) {
				}
			}
		}

		if (mListener != null) {
			// Reports -1 when cut short by workEnd, 0 when the time ran out.
			mListener.finish(this, mAnimationEnd ? -1 : 0);
		}
		mAnimationEnd = false;
	}
}
