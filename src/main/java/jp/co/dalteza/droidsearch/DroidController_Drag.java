package jp.co.dalteza.droidsearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;

import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.view.AbstractSystemLayerView;

/**
 * Moves the droid with the finger. Each action image is held for 200 ms, while the droid is
 * redrawn at every touch update in between.
 */
public class DroidController_Drag extends AbstractDroidController {
	protected static class DragData {
		public DroidImageData[] imageDataArray;
		public int offsetX;
		public int offsetY;
	}

	protected ArrayList<DragData> mDataList = new ArrayList<DragData>();
	protected static final int MaxDrawIntervalMS = 200;
	protected static final int AnimationFps = 5;
	protected boolean mAnimationEnd = false;
	protected int mTouchX = 0;
	protected int mTouchY = 0;

	public DroidController_Drag(Context context, AbstractSystemLayerView droidView, Object animationCtrlMutex, Object threadCtrlMutex) {
		super(context, droidView, animationCtrlMutex, threadCtrlMutex);
	}

	@Override
	public void workStart(WorkParam param) {
		int startX = param.arg1;
		int startY = param.arg2;
		DragData dragData = new DragData();

		mTouchX = startX;
		mTouchY = startY;
		dragData.imageDataArray = AnimationImageProvider.getActionDroidImageDataArray();
		// This offset keeps the grab point under the finger. Example: droid at (300, 500) and
		// touch at (320, 540) give offset (-20, -40).
		dragData.offsetX = mDroidView.getPositionX() - startX;
		dragData.offsetY = mDroidView.getPositionY() - startY;
		mAnimationEnd = false;
		work(dragData);
	}

	@Override
	public void workEnd() {
		LogUtil.d("droidSearch", "workEnd");
		mAnimationEnd = true;
		synchronized (mAnimationCtrlMutex) {
			mAnimationCtrlMutex.notify();
		}
	}

	@Override
	boolean isWorking() {
		return false;
	}

	@Override
	public void workIntercept(WorkParam param) {
		if (param.obj instanceof MotionEvent) {
			MotionEvent event = (MotionEvent) param.obj;
			mTouchX = (int) event.getRawX();
			mTouchY = (int) event.getRawY();

			synchronized (mAnimationCtrlMutex) {
				// Wakes the wait in work() so the droid is redrawn at the new touch position
				// without waiting out the frame.
				mAnimationCtrlMutex.notify();
			}
		}
	}

	public void work(DragData data) {
		Context context = mContext;
		DroidImageData[] imageDataArray = null;
		int animationSize = 0;
		int animationCount = 0;
		int offsetX = 0;
		int offsetY = 0;
		Rect srcRect = new Rect();
		AbstractSystemLayerView droidView = mDroidView;
		long startAnimeTimeMS;
		long intervalAnimeTimeMS;
		Bitmap droidBitmap;

		if (data != null) {
			imageDataArray = data.imageDataArray;
			animationSize = imageDataArray.length;
			animationCount = 0;
			offsetX = data.offsetX;
			offsetY = data.offsetY;
		}

		while (mAnimationEnd == false) {
			startAnimeTimeMS = System.currentTimeMillis();

			// Modulo cycles through the images. The same bitmap is reused for every redraw within
			// one 200 ms frame.
			droidBitmap = imageDataArray[animationCount % animationSize].getBitmap(context);

			while (mAnimationEnd == false && data != null) {
				LogUtil.d("droidSearch", "TouchXY=(" + mTouchX + ", " + mTouchY + "), offsetXY=(" + offsetX + ", " + offsetY + ")");

				droidView.setPosition(mTouchX + offsetX, mTouchY + offsetY);
				droidView.drawTransactionStart(context);

				srcRect.set(0, 0, droidBitmap.getWidth(), droidBitmap.getHeight());
				droidView.draw(droidBitmap, null, srcRect, srcRect);

				droidView.drawTransactionEnd(context);

				intervalAnimeTimeMS = System.currentTimeMillis() - startAnimeTimeMS;

				if (MaxDrawIntervalMS > intervalAnimeTimeMS) {
					synchronized (mAnimationCtrlMutex) {
						try {
							// Waits only the rest of the 200 ms frame, and a notify ends it early.
							// Example: 60 ms spent drawing leaves a 140 ms wait.
							mAnimationCtrlMutex.wait(MaxDrawIntervalMS - intervalAnimeTimeMS);
						} catch (InterruptedException e) {
						}
					}

					intervalAnimeTimeMS = System.currentTimeMillis() - startAnimeTimeMS;
				}

				// Once the frame time is used up, the next image is drawn.
				if (MaxDrawIntervalMS <= intervalAnimeTimeMS) {
					break;
				}
			}

			animationCount++;
		}

		if (mListener != null) {
			// Reports -1 when stopped by workEnd, 0 otherwise.
			mListener.finish(this, mAnimationEnd ? -1 : 0);
		}
		mAnimationEnd = false;
	}
}
