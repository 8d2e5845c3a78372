package jp.co.dalteza.droidsearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import jp.co.dalteza.view.AbstractSystemLayerView;

/**
 * Plays each explosion image once over the droid images, at most one frame per 200 ms, then
 * reports to the listener.
 */
public class DroidController_Explosion extends AbstractDroidController {
	protected static class ActionData {
		public DroidImageData[] imageDataArray;
	}

	protected static final int MaxDrawIntervalMS = 200;
	protected static final int AnimationFps = 5;
	protected boolean mAnimationEnd = false;

	public DroidController_Explosion(Context context, AbstractSystemLayerView droidView, Object animationCtrlMutex, Object threadCtrlMutex) {
		super(context, droidView, animationCtrlMutex, threadCtrlMutex);
	}

	@Override
	public void workStart(WorkParam param) {
		ActionData actionData = new ActionData();

		actionData.imageDataArray = AnimationImageProvider.getActionDroidImageDataArray();
		mAnimationEnd = false;
		work(actionData);
	}

	@Override
	public void workEnd() {
		// There is no notify here, so a stop takes effect only after the current wait of up to 200
		// ms ends.
		mAnimationEnd = true;
	}

	@Override
	boolean isWorking() {
		return false;
	}

	public void work(ActionData data) {
		Context context = mContext;
		DroidImageData[] imageDataArray = null;
		int animationSize = 0;
		int animationCount = 0;
		DroidImageData[] explosionImageDataArray = null;
		int exlosionAnimationSize = 0;
		int exlosionAnimationCount = 0;
		Rect srcRect = new Rect();
		Rect srcExplosionRect = new Rect();
		AbstractSystemLayerView droidView = mDroidView;
		long startAnimeTimeMS;
		long intervalAnimeTimeMS;
		Bitmap droidBitmap;
		Bitmap droidExplosionBitmap;

		if (data != null) {
			imageDataArray = data.imageDataArray;
			explosionImageDataArray = AnimationImageProvider.getExplosionDroidImageDataArray();
			animationSize = imageDataArray.length;
			animationCount = 0;
			exlosionAnimationSize = explosionImageDataArray.length;
			exlosionAnimationCount = 0;
		}

		while (mAnimationEnd == false && data != null) {
			startAnimeTimeMS = System.currentTimeMillis();

			droidView.drawTransactionStart(context);
			droidBitmap = imageDataArray[animationCount % animationSize].getBitmap(context);
			srcRect.set(0, 0, droidBitmap.getWidth(), droidBitmap.getHeight());
			droidView.draw(droidBitmap, null, srcRect, srcRect);

			// Not wrapped with modulo, because the loop stops once the index reaches the array
			// length. Each explosion image is drawn exactly once.
			droidExplosionBitmap = explosionImageDataArray[exlosionAnimationCount].getBitmap(context);
			srcExplosionRect.set(0, 0, droidExplosionBitmap.getWidth(), droidExplosionBitmap.getHeight());
			droidView.draw(droidExplosionBitmap, null, srcExplosionRect, srcExplosionRect);

			droidView.drawTransactionEnd(context);

			animationCount += 1;
			exlosionAnimationCount += 1;
			intervalAnimeTimeMS = System.currentTimeMillis() - startAnimeTimeMS;

			// Checked before the wait, so finish is reported right after the last frame without a
			// further delay.
			if (exlosionAnimationCount == exlosionAnimationSize) {
				break;
			}

			if (MaxDrawIntervalMS > intervalAnimeTimeMS) {
				synchronized (mAnimationCtrlMutex) {
					try {
						mAnimationCtrlMutex.wait(MaxDrawIntervalMS - intervalAnimeTimeMS);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		if (mListener != null) {
			// Reports -1 when stopped by workEnd, 0 when all explosion frames were shown.
			mListener.finish(this, mAnimationEnd ? -1 : 0);
		}
		mAnimationEnd = false;
	}
}
