package jp.co.dalteza.droidsearch;

import android.content.Context;
import android.content.res.Resources;

import jp.co.dalteza.view.AbstractSystemLayerView;

/**
 * Runs the droid at fast speed to the nearest screen edge, along one axis only.
 */
public class DroidController_GoOut extends DroidController_Move {
	protected static class GoOutData extends MoveData {
	}

	private static int FastMovementXpx = 0;
	private static int FastMovementYpx = 0;

	public DroidController_GoOut(Context context, AbstractSystemLayerView droidView, Object animationCtrlMutex, Object threadCtrlMutex) {
		super(context, droidView, animationCtrlMutex, threadCtrlMutex);
		Resources resources = context.getResources();

		// These fields are static, so every construction overwrites the values shared by all
		// instances.
		FastMovementXpx = resources.getDimensionPixelSize(R.dimen.FastMovementX);
		FastMovementYpx = resources.getDimensionPixelSize(R.dimen.FastMovementY);
	}

	@Override
	public void workStart(WorkParam param) {
		GoOutData goOutData = new GoOutData();
		int screenWidth = mDefaultDisplayRect.width();
		int screenHeight = mDefaultDisplayRect.height();
		int screenHalfWidth = screenWidth / 2;
		int screenHalfHeight = screenHeight / 2;
		int currentPosX = mDroidView.getPositionX();
		int currentPosY = mDroidView.getPositionY();
		int overlappedSizePx = Common.getOverlappedSize(mContext);
		int outX;
		int outY;
		int horizontalMoveSize;
		int verticalMoveSize;

		if (currentPosX < screenHalfWidth) {
			// 画面左境界へ移動
			outX = overlappedSizePx;
		} else {
			// 画面右境界へ移動
			outX = screenWidth - overlappedSizePx;
		}

		if (currentPosY < screenHalfHeight) {
			// 画面上境界へ移動
			outY = overlappedSizePx;
		} else {
			// 画面下境界へ移動
			outY = screenHeight - overlappedSizePx;
		}

		// This is the distance to the chosen horizontal edge, which is inset by the overlap size.
		if (currentPosX < screenHalfWidth) {
			horizontalMoveSize = currentPosX - outX;
		} else {
			horizontalMoveSize = outX - currentPosX;
		}

		if (currentPosY < screenHalfHeight) {
			verticalMoveSize = currentPosY - outY;
		} else {
			verticalMoveSize = outY - currentPosY;
		}

		goOutData.startPosX = currentPosX;
		goOutData.startPosY = currentPosY;
		// Moves along the axis with the shorter distance, and ties go to the left or right edge.
		// Example: on a 1080x1920 screen with overlap 20 and the droid at (300, 1700), horizontal
		// is 280 and vertical is 200, so the target is (300, 1900).
		if (horizontalMoveSize > verticalMoveSize) {
			// 上下に近い
			goOutData.targetPosX = currentPosX;
			goOutData.targetPosY = outY;
		} else {
			// 左右に近い
			goOutData.targetPosX = outX;
			goOutData.targetPosY = currentPosY;
		}
		goOutData.movementXpx = FastMovementXpx;
		goOutData.movementYpx = FastMovementYpx;
		goOutData.moveTimeMS = Integer.MAX_VALUE;
		goOutData.animationFPS = 15;

		// Image set 0 is used for leftward moves, and 1 otherwise, including purely vertical ones.
		if (currentPosX > goOutData.targetPosX) {
			goOutData.imageDataArray = AnimationImageProvider.getMoveDroidImageDataArray(0);
		} else {
			goOutData.imageDataArray = AnimationImageProvider.getMoveDroidImageDataArray(1);
		}
		mAnimationEnd = false;
		work(goOutData);
	}
}
