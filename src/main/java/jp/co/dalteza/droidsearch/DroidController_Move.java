/*
 * Moves the droid view across the display toward a target that is partly random, cycling its
 * animation frames as it goes. workStart picks the target from mAndroidAct, which is either
 * anywhere on screen or along or toward the screen edges. It also picks a random duration and a
 * left- or right-facing frame set, then calls work on the same thread. work steps the position
 * once per frame, draws the next bitmap and waits on mAnimationCtrlMutex between frames. workEnd
 * sets mAnimationEnd and notifies that mutex so the loop wakes and stops; the listener then gets 0
 * for a natural finish or -1 for a stop through workEnd.
 */
package jp.co.dalteza.droidsearch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import jp.co.dalteza.view.AbstractSystemLayerView;

public class DroidController_Move extends AbstractDroidController {
	// 最大描画間隔(ms)
	protected static final int MaxDrawIntervalMS = 200;

	// アニメーションFPS
	protected static final int AnimationFps = 5;

	// 移動時間の上下限リミット
	protected static final int MinMoveTimeMS = 2000;
	protected static final int MaxMoveTimeMS = 10000;

	// Droidの通常移動速度
	protected static int NormalMovementXpx = 0;
	protected static int NormalMovementYpx = 0;

	/**
	 * One move request: workStart fills it and work reads it, and work also counts moveTimeMS down
	 * in place.
	 */
	protected static class MoveData {
		public int startPosX;
		public int startPosY;

		public int targetPosX;
		public int targetPosY;

		public int movementXpx;
		public int movementYpx;
		/**
		 * work indexes this modulo its length, so it must hold at least one frame.
		 */
		public DroidImageData[] imageDataArray;

		public int moveTimeMS;
		public int animationFPS = 0; // 0の場合デフォルトFPSとする
	}

	/**
	 * Stop flag set by workEnd. workStart clears it, and work clears it again on exit so the next
	 * move can run.
	 */
	protected boolean mAnimationEnd = false;

	public DroidController_Move(Context context, AbstractSystemLayerView droidView, Object animationCtrlMutex, Object ctrlThreadMutex) {
		super(context, droidView, animationCtrlMutex, ctrlThreadMutex);

		Resources res = context.getResources();
		NormalMovementXpx = res.getDimensionPixelSize(R.dimen.NormalMovementX);
		NormalMovementYpx = res.getDimensionPixelSize(R.dimen.NormalMovementY);
	}

	@Override
	public void workStart(WorkParam workParam) {
		Rect rect = mDefaultDisplayRect;
		int currentDroidPosX = mDroidView.getPositionX();
		int currentDroidPosY = mDroidView.getPositionY();
		MoveData moveParam = new MoveData();

		moveParam.startPosX = currentDroidPosX;
		moveParam.startPosY = currentDroidPosY;

		// For any other action the target keeps its default of 0,0.
		switch (mAndroidAct) {
		case Common.ANDROID_ACTION_UNLIMIT:
			// ランダムで移動
			moveParam.targetPosX = (int) (rect.width() * Math.random());
			moveParam.targetPosY = (int) (rect.height() * Math.random());
			break;
		case Common.ANDROID_ACTION_ACT_ON_EDGE:
			int verticalEdgeSize = sizeOfVerticalEdge();
			int horizontalEdgeSize = sizeOfHorizontalEdge();
			if (inEdgeOfScreen()) {
				// 画面端にいる場合はその他端に移動する
				if (currentDroidPosX > verticalEdgeSize && currentDroidPosX < (rect.width() - verticalEdgeSize)) {
					if (currentDroidPosY < horizontalEdgeSize) {
						moveParam.targetPosX = (int) (rect.width() * Math.random());
						moveParam.targetPosY = (int) (horizontalEdgeSize * Math.random());
					} else if (currentDroidPosY >= (rect.height() - horizontalEdgeSize)) {
						moveParam.targetPosX = (int) (rect.width() * Math.random());
						moveParam.targetPosY = (rect.height() - horizontalEdgeSize) + (int) (horizontalEdgeSize * Math.random());
					}
				} else if (currentDroidPosY > horizontalEdgeSize && currentDroidPosY < (rect.height() - horizontalEdgeSize)) {
					if (currentDroidPosX <= verticalEdgeSize) {
						moveParam.targetPosX = (int) (verticalEdgeSize * Math.random());
						moveParam.targetPosY = (int) (rect.height() * Math.random());
					} else {
						moveParam.targetPosX = (rect.width() - verticalEdgeSize) + (int) (verticalEdgeSize * Math.random());
						moveParam.targetPosY = (int) (rect.height() * Math.random());
					}
				} else {
					moveParam.targetPosX = (int) (rect.width() * Math.random());
					moveParam.targetPosY = (int) (rect.height() * Math.random());
				}
			} else {
				// 画面端にいない場合は近い方の画面端に移動する
				if (currentDroidPosX > verticalEdgeSize && currentDroidPosX < (rect.width() - verticalEdgeSize)) {
					moveParam.targetPosX = (currentDroidPosX < (rect.width() / 2)) ? 0 : rect.width();
				} else if (currentDroidPosX <= verticalEdgeSize) {
					moveParam.targetPosX = (int) (verticalEdgeSize * Math.random());
				} else {
					moveParam.targetPosX = (int) (rect.width() * Math.random());
				}

				if (currentDroidPosY > horizontalEdgeSize && currentDroidPosY < (rect.height() - horizontalEdgeSize)) {
					moveParam.targetPosY = (currentDroidPosY < (rect.height() / 2)) ? 0 : rect.height();
				} else if (currentDroidPosY <= horizontalEdgeSize) {
					moveParam.targetPosY = (int) (horizontalEdgeSize * Math.random());
				} else {
					moveParam.targetPosY = (int) (rect.height() * Math.random());
				}
			}
			break;
		}

		moveParam.movementXpx = NormalMovementXpx;
		moveParam.movementYpx = NormalMovementYpx;
		// For example, a random value of 0.5 gives 8000 × 0.5 + 2000 = 6000 ms.
		moveParam.moveTimeMS = ((int) ((MaxMoveTimeMS - MinMoveTimeMS) * Math.random())) + MinMoveTimeMS;
		// Frame set 0 is used when the target lies to the left, and set 1 otherwise, including
		// when X is equal.
		if (moveParam.startPosX > moveParam.targetPosX) {
			moveParam.imageDataArray = AnimationImageProvider.getMoveDroidImageDataArray(0);
		} else {
			moveParam.imageDataArray = AnimationImageProvider.getMoveDroidImageDataArray(1);
		}
		mAnimationEnd = false;

		// Blocks until the move finishes or workEnd stops it.
		work(moveParam);
	}

	@Override
	public void workEnd() {
		mAnimationEnd = true;

		// notify wakes the timed wait in work, so a stop takes effect without waiting out the
		// frame interval.
		synchronized (mAnimationCtrlMutex) {
			mAnimationCtrlMutex.notify();
		}
	}

	@Override
	boolean isWorking() {
		return false;
	}

	public void work(MoveData moveData) {
		Context context = mContext;
		DroidImageData[] droidImageDataArray = null;
		Rect srcRect = new Rect();
		float droidMovementX = 0, droidMovementY = 0; // android画像の蓄積移動量
		int droidXMoveDirection = 0, droidYMoveDirection = 0; // droidの移動方向(+1 or -1)
		int nextDroidPosX = 0;
		int nextDroidPosY = 0; // droidの次の位置

		// 通常移動速度は画面サイズごとにdimensで予め設定している
		float droidMoveMaxX = NormalMovementXpx, droidMoveMaxY = NormalMovementYpx; // androidの移動速度(Xpx/delta)
		int moveImageMaxIndex = 0, moveImageIndex = 0; // androidアニメーション画像Index

		// 最大描画間隔時間を計算する
		int drawIntervalMS = MaxDrawIntervalMS; // FPS5程度

		// 移動に必要な各種データを予め用意
		float moveXpx = 0, moveYpx = 0;

		// 移動対象となる描画対象Viewを保持する
		AbstractSystemLayerView droidView = mDroidView;

		if (moveData != null) {
			// 移動に必要な各種データを取り出す
			droidImageDataArray = moveData.imageDataArray;
			moveImageMaxIndex = droidImageDataArray.length;
			moveImageIndex = 0;
			int xMoveDistance = Math.abs(moveData.targetPosX - moveData.startPosX);
			int yMoveDistance = Math.abs(moveData.targetPosY - moveData.startPosY);

			// 1つの画像位置から次の画像への位置までの移動速度
			droidMoveMaxX = moveData.movementXpx;
			droidMoveMaxY = moveData.movementYpx;

			// 次の画像までの移動距離を計算する
			if (xMoveDistance > yMoveDistance) {
				moveXpx = droidMoveMaxX;
				moveYpx = (((float) yMoveDistance) / (xMoveDistance / moveXpx));
			} else {
				moveXpx = (((float) xMoveDistance) / (yMoveDistance / droidMoveMaxY));
				moveYpx = droidMoveMaxY;
			}

			// X軸方向の移動方向を求める
			if (moveData.targetPosX - moveData.startPosX > 0) {
				droidXMoveDirection = +1;
			} else {
				droidXMoveDirection = -1;
			}

			// Y軸方向の移動方向を求める
			if (moveData.targetPosY - moveData.startPosY > 0) {
				droidYMoveDirection = +1;
			} else {
				droidYMoveDirection = -1;
			}

			// 現在の描画位置を画像の速度分加えて、次のDroidの位置とする
			droidMovementX = 0;
			droidMovementY = 0;
			nextDroidPosX = droidView.getPositionX();
			nextDroidPosY = droidView.getPositionY();

			// For example, an animationFPS of 10 gives 100 ms. workStart leaves it at 0, so its
			// moves use 200 ms.
			if (moveData.animationFPS > 0) {
				drawIntervalMS = 1000 / moveData.animationFPS;
			}
		}

		while (mAnimationEnd == false && moveData != null) {
			// 画面描画する毎に、次の移動先をまず計算
			long startAnimeTimeMS = System.currentTimeMillis();
			// Each frame adds the per-frame share. An axis jumps a whole step only once its sum
			// reaches the step, so with 3.33 of 10 the Y position moves 10 px every third frame.
			droidMovementX += moveXpx;
			droidMovementY += moveYpx;

			if (droidMovementX >= droidMoveMaxX) {
				droidMovementX -= droidMoveMaxX;
				// The compound assignment truncates the float product back to int.
				nextDroidPosX += (droidXMoveDirection * droidMoveMaxX);
			}

			if (droidMovementY >= droidMoveMaxY) {
				droidMovementY -= droidMoveMaxY;
				nextDroidPosY += (droidYMoveDirection * droidMoveMaxY);
			}

			droidView.setPosition(nextDroidPosX, nextDroidPosY);
			droidView.drawTransactionStart(context);

			// The frame index wraps modulo the array length, so the frames repeat in order.
			Bitmap bmpAndroid = droidImageDataArray[(moveImageIndex++) % moveImageMaxIndex].getBitmap(context);

			srcRect.set(0, 0, bmpAndroid.getWidth(), bmpAndroid.getHeight());
			droidView.draw(bmpAndroid, null, srcRect, srcRect);

			droidView.drawTransactionEnd(context);
			long intervalAnimeTimeMS = System.currentTimeMillis() - startAnimeTimeMS;
			// The time spent drawing is charged to the move's time budget.
			moveData.moveTimeMS -= intervalAnimeTimeMS;

			boolean finishDroidMoveNow = false;
			// X軸とY軸両方が目標地点に達している場合に終了する
			// RightDirectionの場合は、目標位置よりも右にいっている、または、右にいる
			// LeftDirectionの場合は、目標位置よりも左にいっている、または、左にいる場合
			// Y軸も同様に移動方向側で判定する
			if (droidXMoveDirection > 0) {
				// 正方向に移動中は、目的地よりも右に進んでいること
				if ((nextDroidPosX >= moveData.targetPosX)) {
					// 縦方向も目的地を越えている場合は終了
					if (droidYMoveDirection > 0) {
						if (nextDroidPosY >= moveData.targetPosY) {
							finishDroidMoveNow = true;
						}
					} else {
						if (nextDroidPosY <= moveData.targetPosY) {
							finishDroidMoveNow = true;
						}
					}
				}
			} else {
				// 逆方向に移動中は、目的地よりも左に進んでいること
				if ((nextDroidPosX <= moveData.targetPosX)) {
					// 縦方向も目的地を越えている場合は終了
					if (droidYMoveDirection > 0) {
						if (nextDroidPosY >= moveData.targetPosY) {
							finishDroidMoveNow = true;
						}
					} else {
						if (nextDroidPosY <= moveData.targetPosY) {
							finishDroidMoveNow = true;
						}
					}
				}
			}

			// The loop stops on arrival or when the time budget is used up, even short of the
			// target.
			if ((finishDroidMoveNow == true) || (moveData.moveTimeMS <= 0)) {
				break;
			}

			long remainMS = drawIntervalMS - intervalAnimeTimeMS;
			// It also stops when the remaining budget would not cover the wait before the next
			// frame.
			if ((moveData.moveTimeMS - remainMS) <= 0) { // 次の描画までに移動時間が尽きる場合は終了
				break;
			}

			// 描画処理時間が描画間隔より短い場合、残り時間だけ待機する
			if (drawIntervalMS > intervalAnimeTimeMS) {
				synchronized (mAnimationCtrlMutex) {
					// 表示間隔時間で別スレッドの処理を開始するため、一時待ち状態に入る
					try {
						mAnimationCtrlMutex.wait(drawIntervalMS - intervalAnimeTimeMS);
					} catch (InterruptedException e) {
					}
					moveData.moveTimeMS -= drawIntervalMS - intervalAnimeTimeMS;
				}
			}
		}

		if (mListener != null) {
			// The listener receives 0 when the loop ended on its own and -1 when workEnd stopped
			// it.
			mListener.finish(this, (mAnimationEnd == false) ? 0 : -1);
		}

		mAnimationEnd = false;
	}

}
