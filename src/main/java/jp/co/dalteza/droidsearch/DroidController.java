/*
 * Runs the on-screen droid as a state machine: each Status_ value indexes one sub-controller in
 * mControllers, and a single control thread (run) waits on mCtrlThreadMutex for a pending
 * WorkParam, then calls workStart on the controller named by its what field. Touch events, random
 * choice and the sub-controllers' callbacks through ControlListener all hand over work by setting
 * mWorkParam and notifying that mutex. resume restores the saved position, shows the view and
 * starts the thread; suspend saves the position, ends all work and wakes the thread so its loop
 * exits.
 */
package jp.co.dalteza.droidsearch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import jp.co.dalteza.ExtendViewLibraryCommon;
import jp.co.dalteza.activity.AdMobBlankActivity;
import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.MediaUtil;
import jp.co.dalteza.util.PreferenceUtil;
import jp.co.dalteza.view.AbstractSystemLayerView;

public class DroidController extends AbstractDroidController implements
		View.OnTouchListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	public static final int Status_Freeze = 0;
	public static final int Status_Move = 1;
	public static final int Status_Action = 2;
	public static final int Status_Menu = 3;
	public static final int Status_GoOut = 4;
	public static final int Status_Explosion = 5;
	public static final int Status_Drag = 7;
	public static final int Status_Talk = 6;
	public static final int Status_Admob = 8;
	/**
	 * Length of mControllers; every Status_ constant from 0 to 8 is an index into it, so a new
	 * status needs a value below this and its own slot.
	 */
	public static final int MaxStatus = 9;

	private static final int Weight_Freeze = 90;
	private static final int Weight_Move = 100;
	private static final int Weight_Talk = 10;
	private static final int Weight_Action = 25;
	private static final int Weight_Admob = 0;
	private static final int Status_UserAction = 100;
	/**
	 * A release more than this many milliseconds after the press ends a drag and resumes random
	 * work; a quicker one opens the menu.
	 */
	private static final int ShortTapIntervalMS = 300;// 長押しだと判定する時間

	private int mStatus = Status_Freeze;
	private AbstractDroidController[] mControllers = new AbstractDroidController[MaxStatus];
	/**
	 * Single pending-work slot read by the control thread; a new assignment replaces a value run
	 * has not taken yet, and run sets it back to null when it takes it.
	 */
	private WorkParam mWorkParam = null;
	/**
	 * Gesture callbacks that mirror onTouch: a press starts dragging, a scroll forwards the move
	 * to the current controller, a fling ends the current work and picks a random one, and a tap
	 * opens the menu unless the menu controller is working.
	 */
	public GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			LogUtil.d("droidSearch", "onDown");
			stopRandomWork();
			displayDroidDrag(e);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			LogUtil.d("droidSearch", "onFling");
			stopRandomWork();
			randomWork();
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			LogUtil.d("droidSearch", "onScroll");
			WorkParam workParam = new WorkParam();
			workParam.obj = e2;
			mControllers[mStatus].workIntercept(workParam);
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			LogUtil.d("droidSearch", "onShowPress");
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			LogUtil.d("droidSearch", "onSingleTapUp");
			stopRandomWork();
			if (!isWorkingController()) {
				synchronized (mCtrlThreadMutex) {
					mWorkParam = null;
				}
				displayDroidMenu();
			}
			return true;
		}

	};
	private GestureDetector mGestureDetector;

	public DroidController(Context context, AbstractSystemLayerView droidView) {
		// The view is created here and passed, together with both inherited mutexes, to every
		// sub-controller, so they all draw on one view and share the same locks.
		super(context, Common.createDroidView(context), null, null);
		mGestureDetector = new GestureDetector(context, mGestureListener);
		mDroidView.setOnTouchListener(this);
		mDroidView.setClickable(true);

		ControlListener listener = new ControlListener();

		mControllers[Status_Freeze] = new DroidController_Freeze(context,
				mDroidView, mAnimationCtrlMutex, mCtrlThreadMutex);
		mControllers[Status_Move] = new DroidController_Move(context,
				mDroidView, mAnimationCtrlMutex, mCtrlThreadMutex);
		mControllers[Status_Menu] = new DroidController_Menu(context,
				mDroidView, mAnimationCtrlMutex, mCtrlThreadMutex);
		mControllers[Status_Action] = new DroidController_Action(context,
				mDroidView, mAnimationCtrlMutex, mCtrlThreadMutex);
		mControllers[Status_GoOut] = new DroidController_GoOut(context,
				mDroidView, mAnimationCtrlMutex, mCtrlThreadMutex);
		mControllers[Status_Explosion] = new DroidController_Explosion(context,
				mDroidView, mAnimationCtrlMutex, mCtrlThreadMutex);
		mControllers[Status_Drag] = new DroidController_Drag(context,
				mDroidView, mAnimationCtrlMutex, mCtrlThreadMutex);
		mControllers[Status_Talk] = new DroidController_Talk(context,
				mDroidView, mAnimationCtrlMutex, mCtrlThreadMutex);

		// With ads disabled the Admob slot stays null; the loops over mControllers and the
		// dispatch in run skip null entries.
		if (ExtendViewLibraryCommon.enableAodMob()) {
			mControllers[Status_Admob] = new DroidController_Admob(context,
					mDroidView, mAnimationCtrlMutex, mCtrlThreadMutex);
		} else {
			mControllers[Status_Admob] = null;
		}

		for (AbstractDroidController controller : mControllers) {
			if (controller != null) {
				controller.setOnControlListener(listener);
			}
		}

		PreferenceUtil.registerOnSharedPreferenceChangeListener(context,
				"droid_setting", this);

		updateAndroidAction();
		updateDefaultDisplayRect();
	}

	public boolean isDisplayDroid() {
		return mResumed;
	}

	@Override
	public void resume() {
		synchronized (mCtrlThreadMutex) {
			// サスペンド状態の場合は動かす
			if (!mResumed) {
				Context context = mContext;
				int last_x = PreferenceUtil.readPrefInt(context,
						"droid_setting",
						"pref.last_position_x", mDroidView.getPositionX());
				int last_y = PreferenceUtil.readPrefInt(context,
						"droid_setting",
						"pref.last_position_y", mDroidView.getPositionY());
				int display_width = (int) MediaUtil.getDisplayWidth(context);
				int display_height = (int) MediaUtil
						.getDisplayHeight(context);
				int overlapped_size = 0;

				mDroidView.setClickable(true);

				mDroidView.setLayoutInScreen(false);
				mDroidView.setSize(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				// A position outside the display is clamped to the nearest border, e.g. x = -20 on
				// a 1080-pixel-wide screen becomes 0, and no edge snapping is done.
				if (!(0 <= last_x && last_x <= display_width && 0 <= last_y && last_y <= display_height)) {
					if (last_x < 0) {
						last_x = 0;
					} else if (last_x > display_width) {
						last_x = display_width;
					}
					if (last_y < 0) {
						last_y = 0;
					} else if (last_y > display_height) {
						last_y = display_height;
					}

					mDroidView.setPosition(last_x, last_y);
				} else {
					// In freeze-on-edge mode a droid lying inside the margin overlapped_size is
					// moved to an edge along the axis needing the shorter move. E.g. 1080x1920,
					// margin 100, (300, 1000): dst is (50, 1870); x moves 250, y would move 870,
					// so y is kept and it lands at (50, 1000).
					if (mAndroidAct == Common.ANDROID_ACTION_FREEZE_ON_EDGE) {
						overlapped_size = Common.getOverlappedSize(context);
						if (overlapped_size < last_x && last_x < display_width
								- overlapped_size && overlapped_size < last_y
								&& last_y < display_height - overlapped_size) {
							int dst_x = last_x;
							int dst_y = last_y;

							if (last_x > display_width / 2) {
								dst_x = display_width - overlapped_size / 2;
							} else {
								dst_x = overlapped_size / 2;
							}
							if (last_y > display_height / 2) {
								dst_y = display_height - overlapped_size / 2;
							} else {
								dst_y = overlapped_size / 2;
							}

							if (Math.abs(dst_x - last_x) > Math.abs(dst_y
									- last_y)) {
								dst_x = last_x;
							} else {
								dst_y = last_y;
							}

							mDroidView.setPosition(dst_x, dst_y);
						} else {
							mDroidView.setPosition(last_x, last_y);
						}
					} else {
						mDroidView.setPosition(last_x, last_y);
					}
				}

				mDroidView.show();
				mResumed = true;

				// Each resume starts a new control thread; run ends when mResumed is false or
				// mControlThread no longer refers to it.
				mControlThread = new Thread(this);
				mControlThread.start();

				for (AbstractDroidController controller : mControllers) {
					if (controller != null) {
						controller.resume();
					}
				}
			}
		}
	}

	@Override
	public void suspend() {
		AdMobBlankActivity.unsetAdMob(mContext);
		synchronized (mCtrlThreadMutex) {
			// リジューム状態の場合はサスペンド状態に戻す
			if (mResumed) {
				PreferenceUtil.writePref(mContext, "droid_setting",
						"pref.last_position_x", mDroidView.getPositionX());
				PreferenceUtil.writePref(mContext, "droid_setting",
						"pref.last_position_y", mDroidView.getPositionY());

				mDroidView.hide();
				mResumed = false;

				// Ending each controller's work and then notifying wakes a waiting run so it sees
				// mResumed false and leaves its loop.
				for (AbstractDroidController controller : mControllers) {
					if (controller != null) {
						controller.workEnd();
					}
				}
				mCtrlThreadMutex.notify();

				for (AbstractDroidController controller : mControllers) {
					if (controller != null) {
						controller.suspend();
					}
				}
			}
		}
	}

	/**
	 * The Rect is created once and the same instance is handed to each controller before being
	 * filled; every call then sets it to the default display's full pixel size.
	 */
	public void updateDefaultDisplayRect() {
		DisplayMetrics displayMetrics = MediaUtil
				.getDefaultDisplayMetrics(mContext);

		if (mDefaultDisplayRect == null) {
			mDefaultDisplayRect = new Rect();
			for (AbstractDroidController controller : mControllers) {
				if (controller != null) {
					controller.updateDefaultDisplayRect(mDefaultDisplayRect);
				}
			}
		}
		mDefaultDisplayRect.set(0, 0, displayMetrics.widthPixels,
				displayMetrics.heightPixels);

	}

	public void updateAndroidAction() {
		Context context = mContext;
		int android_act = 0;
		String tempPrefValue = PreferenceUtil.readPrefString(context,
				"droid_setting", "pref.android_action");

		if (tempPrefValue != null) {
			// An absent preference gives action 0; a value that is not a decimal integer makes
			// Integer.valueOf throw NumberFormatException.
			android_act = Integer.valueOf(tempPrefValue);
			mAndroidAct = android_act;
		} else {
			mAndroidAct = android_act;
		}

		// アプリから参照する為に動作タイプを保持
		Common.setDroidActionType(android_act);

		for (AbstractDroidController controller : mControllers) {
			if (controller != null) {
				controller.setAndroidAction(android_act);
			}
		}
	}

	/** ポップアップメニューを表示するタイミングで呼び出す */
	private void displayDroidMenu() {
		stopRandomWork();

		synchronized (mCtrlThreadMutex) {
			LogUtil.d("droidSearch", "displayDroidMenu");
			WorkParam param = new WorkParam();
			mWorkParam = param;
			mStatus = Status_Menu;
			param.what = Status_Menu;
			mCtrlThreadMutex.notify();
		}
	}

	/** アンドロイドの追従タイミングで呼び出す */
	private void displayDroidDrag(MotionEvent e) {

		stopRandomWork();

		synchronized (mCtrlThreadMutex) {
			WorkParam param = new WorkParam();
			mWorkParam = param;
			mStatus = Status_Drag;
			param.what = Status_Drag;
			param.arg1 = (int) e.getRawX();
			param.arg2 = (int) e.getRawY();
			mCtrlThreadMutex.notify();
		}

	}

	private void displayDefaultDroid() {
		DroidImageData droidImageData = AnimationImageProvider
				.getStandDroidImageData();
		Context context = mContext;
		Bitmap droidBitmap = droidImageData.getBitmap(context);

		synchronized (mCtrlThreadMutex) {
			mStatus = Status_Freeze;
			if (droidBitmap != null) {
				try {
					Rect droidDisplayRect = new Rect();
					// The stand image is drawn at 1.5 times its size, e.g. a 40x60 bitmap gives a
					// 60x90 view.
					int droid_draw_width = (int) (droidBitmap.getWidth() * 1.5F);
					int droid_draw_height = (int) (droidBitmap.getHeight() * 1.5F);

					droidDisplayRect.set(0, 0, droid_draw_width,
							droid_draw_height);

					mDroidView.setSize(droidDisplayRect.width(),
							droidDisplayRect.height());

					mDroidView.drawTransactionStart(context);
					mDroidView.draw(droidBitmap, null, droidDisplayRect,
							droidDisplayRect);
					mDroidView.drawTransactionEnd(context);

				} finally {
					droidBitmap.recycle();
				}
			}
		}
	}

	@Override
	void workStart(WorkParam param) {
		// Function is not supported in this class.
	}

	@Override
	void workEnd() {
		// Function is not supported in this class.
	}

	@Override
	boolean isWorking() {
		// The coordinator is not a worker itself; run dispatches only to entries of mControllers.
		return false;
	}

	private boolean isWorkingController() {
		// Only the menu controller's activity blocks new random work and keeps touch releases and
		// taps from replacing the pending work.
		return mControllers[Status_Menu].isWorking();
	}

	private void setNextAction() {
		// 次の行動を設定
		int workNum = (int) (Weight_Move * Math.random());

		if (workNum < 0) {
			if (ExtendViewLibraryCommon.enableAodMob()) {
				mStatus = Status_Admob;
			} else {
				mStatus = Status_Talk;
			}
		} else if (workNum < Weight_Talk) {
			mStatus = Status_Talk;
		} else if (workNum < Weight_Action) {
			mStatus = Status_Action;
		} else if (workNum < Weight_Freeze) {
			mStatus = Status_Freeze;
		} else if (workNum < Weight_Move) {
			if (mAndroidAct == Common.ANDROID_ACTION_FREEZE_ON_EDGE) {
				mStatus = Status_Freeze;
			} else {
				mStatus = Status_Move;
			}
		} else {
			mStatus = Status_Freeze;
		}
	}

	/** アンドロイドの次の行動パターンを選択する。 */
	private void randomWork() {
		synchronized (mCtrlThreadMutex) {

			if (mResumed && mStatus != Status_UserAction
					&& !isWorkingController()) {
				WorkParam param = new WorkParam();
				mWorkParam = param;

				// In the two edge modes a droid for which inEdgeOfScreen is false is first sent
				// out with GoOut; only at an edge does it pick a weighted action.
				boolean isEdge = inEdgeOfScreen();
				switch (mAndroidAct) {
				case Common.ANDROID_ACTION_ACT_ON_EDGE:
				case Common.ANDROID_ACTION_FREEZE_ON_EDGE:
					if (isEdge) {
						setNextAction();
						param.what = mStatus;
					} else {
						mStatus = Status_GoOut;
						param.what = Status_GoOut;
					}
					break;
				default:
					setNextAction();
					param.what = mStatus;
					break;
				}

				mCtrlThreadMutex.notify();
			}
		}
	}

	private void stopRandomWork() {
		if (mControllers[mStatus] != null) {
			mControllers[mStatus].workEnd();
		}
	}

	@Override
	public void run() {
		WorkParam param = null;
		// The stand image is drawn and a first action queued before the loop, so run starts with
		// work pending.
		displayDefaultDroid();

		// サスペンドされるまで動き続けるぜ
		randomWork();
		while (mResumed) {
			synchronized (mCtrlThreadMutex) {
				// A later resume replaces mControlThread, so a stale thread leaves here, and again
				// after waking.
				if (mControlThread != Thread.currentThread()) {
					break;
				}
				// Waits only when nothing is pending; an interrupt is ignored and the checks below
				// run again.
				if (mWorkParam == null) {
					try {
						mCtrlThreadMutex.wait();
					} catch (InterruptedException e) {
						// Do nothing.
					}
				}

				if (mControlThread != Thread.currentThread()) {
					break;
				}
				if (mWorkParam != null) {
					param = mWorkParam;
					mWorkParam = null;
				}
			}

			// workStart runs on this thread outside the mutex, so touch handlers and the listener
			// can set the next mWorkParam while a controller is drawing.
			if (param != null) {
				LogUtil.d("droidSearch", "next action: " + param.what);
				if (mControllers[param.what] != null) {
					mControllers[param.what].workStart(param);
				}
				param = null;
			}
		}
		synchronized (mCtrlThreadMutex) {
			// Only the current thread clears the slot, so a newer thread's pending work is not
			// lost.
			if (mControlThread == Thread.currentThread()) {
				mWorkParam = null;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			LogUtil.d("droidSearch", "onTouch(ACTION_DOWN)");
			stopRandomWork();
			displayDroidDrag(event);
			break;
		case MotionEvent.ACTION_MOVE:
			WorkParam param = new WorkParam();
			param.obj = event;
			mControllers[mStatus].workIntercept(param);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopRandomWork();
			if (!isWorkingController()) {
				synchronized (mCtrlThreadMutex) {
					mWorkParam = null;
				}
				// E.g. a press at 0 ms released at 450 ms counts as a drag end and resumes random
				// work; released at 200 ms it opens the menu.
				if (event.getEventTime() - event.getDownTime() > ShortTapIntervalMS) {
					randomWork();
				} else {
					displayDroidMenu();
				}
			}
			break;
		}
		return ret;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if ("pref.android_action".equals(key)) {
			updateAndroidAction();
		}
	}

	// 以下はコントローラのステータスが切り替わるタイミングで実行されるリスナー
	private class ControlListener implements OnControlListener {
		@Override
		public void finish(AbstractDroidController controller, int nextStatus) {
			// Under the control mutex, so a touch that sets mStatus between the check and randomWork()
			// is not overwritten by the finished controller's next action.
			synchronized (mCtrlThreadMutex) {
				switch (mStatus) {
				case Status_Explosion:
					// Only the explosion controller's own finish sends the "act_hide" request to
					// DroidSearchService.
					if (controller == mControllers[mStatus]) {
						// 爆発が終了したら、サスペンドさせる
						Intent intent = new Intent();
						intent.setClass(mContext, DroidSearchService.class);
						intent.setAction("act_hide");
						mContext.startService(intent);
					} else {
						LogUtil.d("droidSearch", "unmatch status: " + mStatus);
					}
					break;
				default:
					// The menu controller's finish always returns to Freeze and picks the next
					// action, even when mStatus has moved on.
					if (controller == mControllers[mStatus]
							|| controller instanceof DroidController_Menu) {
						mStatus = Status_Freeze;
						randomWork();
					} else if (controller instanceof DroidController_Admob) {
						// When the ad controller finishes out of turn, a still-pending ad param is
						// dropped before the next action is picked.
						synchronized (mCtrlThreadMutex) {
							if (mResumed && mWorkParam != null
									&& mWorkParam.what == Status_Admob) {
								mWorkParam = null;
							}
						}
						mStatus = Status_Freeze;
						randomWork();
					} else {
						LogUtil.d("droidSearch", "unmatch status: " + mStatus);
					}
					break;
				}
			}
		}

		@Override
		public void requestAction(AbstractDroidController controller,
				WorkParam param) {
			// Only the current controller may queue work, and only while resumed; its param
			// replaces any pending one.
			if (controller == mControllers[mStatus]) {
				synchronized (mCtrlThreadMutex) {
					if (mResumed) {
						mWorkParam = param;
						mCtrlThreadMutex.notify();
					}
				}
			} else {
				LogUtil.d("droidSearch", "unmatch status: " + mStatus);
			}
		}
	}
}
