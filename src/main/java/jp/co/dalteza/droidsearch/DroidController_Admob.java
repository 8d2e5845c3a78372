package jp.co.dalteza.droidsearch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import jp.co.dalteza.ExtendViewLibraryCommon;
import jp.co.dalteza.activity.AdMobBlankActivity;
import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.MediaUtil;
import jp.co.dalteza.view.AbstractSystemLayerView;

@SuppressLint("InflateParams")
public class DroidController_Admob extends AbstractDroidController implements View.OnClickListener {
	private static final int AdmobMode_Normal = 0; // Droidの上下に広告を表示するモード
	private static final int AdmobMode_Visible1px = 1;// 画面端に1pxだけ広告を表示するモード
	private static final int AdmobMode_AlwaysTopOfWindow = 2;// WindowManagerで管理し、常に最前面に表示するモード
	/**
	 * Not final, but the constructor, add, remove and positioning code all read it. Changing it
	 * while an ad is shown makes removal take a different branch than the add did.
	 */
	private static int AdmobMode = AdmobMode_AlwaysTopOfWindow;
	private static final int Admob_Init = 0;
	private static final int Admob_Show = 1;
	private ViewGroup mAdmobLayout;
	private Handler mViewHandler;
	private int mAdmobStatus = Admob_Init;
	private boolean mAnimationEnd = false;
	private AddViewRunnable mAddViewRunnable = new AddViewRunnable();
	private RemoveAllViewRunnable mRemoveAllViewRunnable = new RemoveAllViewRunnable();
	private ShowAdMobRunnable mShowAdMobRunnable = new ShowAdMobRunnable();
	private WindowManager.LayoutParams mAdmobParams = new WindowManager.LayoutParams();

	public DroidController_Admob(Context context, AbstractSystemLayerView droidView, Object animationCtrlMutex, Object threadCtrlMutex) {
		super(context, droidView, animationCtrlMutex, threadCtrlMutex);

		mAdmobParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mAdmobParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mAdmobParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		// Flags are fixed per instance from the mode at construction. Repeated flags in the OR
		// have no extra effect.
		if (AdmobMode == AdmobMode_Normal) {
			mAdmobParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | // ウィンドウの外のタッチ・イベントを取得したい場合
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | // ウィンドウにフォーカスを与えない場合
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | // レイアウトをスクリーン指定の座標に合わせる
					WindowManager.LayoutParams.FLAG_FULLSCREEN | // ステータスバーを隠す
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | // ウィンドウがフォーカスを取得しない場合.トランスペアレントなウィンドウにつける
					0;
		} else if (AdmobMode == AdmobMode_Visible1px) {
			mAdmobParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | // ウィンドウの外のタッチ・イベントを取得したい場合
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | // ウィンドウにフォーカスを与えない場合
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | // Activityでこのアプリのウィンドウを囲まない
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | // レイアウトをスクリーン指定の座標に合わせる
					WindowManager.LayoutParams.FLAG_FULLSCREEN | // ステータスバーを隠す
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | // これを設定するとウィンドウの外のタッチ・イベントを取得できる
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | // ウィンドウがフォーカスを取得しない場合.トランスペアレントなウィンドウにつける
					0;
		} else if (AdmobMode == AdmobMode_AlwaysTopOfWindow) {
			mAdmobParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | // ウィンドウの外のタッチ・イベントを取得したい場合
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | // ウィンドウにフォーカスを与えない場合
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | // レイアウトをスクリーン指定の座標に合わせる
					0;
		}

		// The main looper handler lets work() block elsewhere while view changes run on the UI
		// thread.
		mViewHandler = new Handler(context.getMainLooper());
	}

	@Override
	public void suspend() {
		super.suspend();

		mAdmobStatus = Admob_Init;
		// Runs on the caller's thread, not posted. Removal exceptions are swallowed, so this is
		// harmless before any ad was added.
		mRemoveAllViewRunnable.run();
	}

	@Override
	public void workStart(WorkParam param) {
		LogUtil.d("droidSearch", "call DroidController_Search.workStart");
		mAnimationEnd = false;
		work();
	}

	@Override
	public void workEnd() {
		mAnimationEnd = true;
		synchronized (mCtrlThreadMutex) {
			mCtrlThreadMutex.notify();
		}
	}

	public boolean onTouch(MotionEvent evt) {
		return false;
	}

	@Override
	public void onClick(View v) {
		// Wakes work() from its 30 s wait. work() then also resets status, posts removal and calls
		// finish, so removal can run twice.
		synchronized (mAnimationCtrlMutex) {
			mAnimationCtrlMutex.notify();
			mAdmobStatus = Admob_Init;
			mViewHandler.post(mRemoveAllViewRunnable);
			if (mListener != null) {
				mListener.finish(this, -1);
			}
			mAnimationEnd = false;
		}
	}

	private class AddViewRunnable implements Runnable {
		@Override
		public void run() {
			// Hands mShowAdMobRunnable to AdMobBlankActivity. The layout is only built and added
			// when that runnable runs.
			AdMobBlankActivity.setAdMob(mContext, mShowAdMobRunnable);
		}

	}

	private class ShowAdMobRunnable implements Runnable {
		/**
		 * Set by work() before the add is posted. Used only in Normal mode.
		 */
		int offsetX;
		int offsetY;

		@Override
		public void run() {
			Activity tempActivity = AdMobBlankActivity.BlankActivity;
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mAdmobLayout = (ViewGroup) layoutInflater.inflate(R.layout.admob_layout_closable, null);
			mAdmobLayout.findViewById(R.id.CloseAdMobBtn).setOnClickListener(DroidController_Admob.this);
			ExtendViewLibraryCommon.setAdMob(tempActivity, mAdmobLayout, "YOUR_ADMOB_PUBLISHER_ID");

			if (AdmobMode == AdmobMode_Normal) {
				mDroidView.registerSupportView(mAdmobLayout, mAdmobParams, offsetX, offsetY);
			} else if (AdmobMode == AdmobMode_Visible1px) {
				WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				windowManager.addView(mAdmobLayout, mAdmobParams);
			} else if (AdmobMode == AdmobMode_AlwaysTopOfWindow) {
				WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				windowManager.addView(mAdmobLayout, mAdmobParams);
			}
		}
	}

	private class RemoveAllViewRunnable implements Runnable {
		@Override
		public void run() {
			// Each step is wrapped so a layout that is null, never added or already removed does
			// not throw, and unsetAdMob is still attempted.
			if (AdmobMode == AdmobMode_Normal) {
				try {
					mDroidView.unregisterSupportView(mAdmobLayout);
				} catch (Exception e) {

				}
			} else if (AdmobMode == AdmobMode_Visible1px) {
				try {
					WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
					windowManager.removeViewImmediate(mAdmobLayout);
				} catch (Exception e) {

				}
			} else if (AdmobMode == AdmobMode_AlwaysTopOfWindow) {
				try {
					WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
					windowManager.removeViewImmediate(mAdmobLayout);
				} catch (Exception e) {

				}
			}
			try {
				ExtendViewLibraryCommon.unsetAdMob(mAdmobLayout);
			} catch (Exception e) {

			}
		}

	}

	public void work() {
		// Runs only from Admob_Init. Switching to Admob_Show first makes isWorking() true and
		// makes repeat calls no-ops until the ad ends.
		if (mAdmobStatus == Admob_Init) {
			mAdmobStatus = Admob_Show;

			// 広告表示中はDroidの立ち姿を描画
			Context context = mContext;
			// The ad stays up at most 30 s unless onClick wakes the wait earlier.
			int freezeIntervalMS = 30000;
			DroidImageData droidImageData = AnimationImageProvider.getStandDroidImageData();
			Bitmap droidBitmap;
			Rect srcRect = new Rect();
			AbstractSystemLayerView droidView = mDroidView;
			Common.DroidRotateInfo rotateInfo;

			droidBitmap = droidImageData.getBitmap(context);
			srcRect.set(0, 0, droidBitmap.getWidth(), droidBitmap.getHeight());
			rotateInfo = Common.getDroidRotateInfo(context, mDroidView.getPositionX(), mDroidView.getPositionY(), srcRect, mDefaultDisplayRect);

			droidView.drawTransactionStart(context);
			droidView.draw(droidBitmap, null, srcRect, rotateInfo.dstRect, rotateInfo.rotation, rotateInfo.rotateCenterX, rotateInfo.rotateCenterY);
			droidView.drawTransactionEnd(context);

			if (AdmobMode == AdmobMode_Normal) {
				Resources resources = context.getResources();
				int displayCenterPosY = (int) (MediaUtil.getDisplayHeight(context) / 2.0f);

				mShowAdMobRunnable.offsetX = 0;
				// The ad goes on the side away from the droid. Example: view height 100 px and min
				// ad height 50 px give offsetY 75 below or -75 above.
				if (droidView.getPositionY() < displayCenterPosY) {
					// 表示位置: Droidより下
					mShowAdMobRunnable.offsetY = (mDroidView.getHeight() + resources.getDimensionPixelSize(R.dimen.Evl_MinAdmobHeight)) / 2;
				} else {
					// 表示位置: Droidより上
					mShowAdMobRunnable.offsetY = -(mDroidView.getHeight() + resources.getDimensionPixelSize(R.dimen.Evl_MinAdmobHeight)) / 2;
				}
			} else if (AdmobMode == AdmobMode_Visible1px) {
				// 画面の右端1pxの領域に広告を表示
				mAdmobParams.x = (int) (MediaUtil.getDisplayWidth(context) - 1.0f);
				// Example: a 1080x1920 display gives x = 1079 and y = -960.
				mAdmobParams.y = -(int) (MediaUtil.getDisplayHeight(context) / 2.0f);
			} else if (AdmobMode == AdmobMode_AlwaysTopOfWindow) {
				// 画面上部に広告を表示
				mAdmobParams.x = 0;
				mAdmobParams.y = -(int) (MediaUtil.getDisplayHeight(context) / 2.0f);
			}

			mViewHandler.post(mAddViewRunnable);

			synchronized (mAnimationCtrlMutex) {
				// Skips the wait entirely if mAnimationEnd is already set.
				if (mAnimationEnd == false) {
					try {
						mAnimationCtrlMutex.wait(freezeIntervalMS);
					} catch (InterruptedException e) {
					}
				}
			}

			// Reset before finish so the listener sees isWorking() as false.
			mAdmobStatus = Admob_Init;
			mViewHandler.post(mRemoveAllViewRunnable);
			if (mListener != null) {
				mListener.finish(this, -1);
			}
			mAnimationEnd = false;
		}
	}

	@Override
	public boolean isWorking() {
		boolean working = (mAdmobStatus != Admob_Init);
		return working;
	}
}
