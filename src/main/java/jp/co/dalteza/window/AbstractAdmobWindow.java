/*
 * Shows an overlay window with an ad attached, using a blank Activity as the ad's host. When ads
 * are disabled it shows like the base window. When ads are enabled and no blank Activity exists
 * yet, show() starts one. A background thread then waits on the shared mutex until the Activity
 * appears, and a main-thread Handler finishes the show. mDisplayedWindowForAdmob is set at once,
 * so a second show() does nothing, and a hide() before the Activity arrives cancels the pending
 * show.
 */
package jp.co.dalteza.window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import jp.co.dalteza.ExtendViewLibraryCommon;
import jp.co.dalteza.activity.AdMobBlankActivity;

public abstract class AbstractAdmobWindow extends AbstractWindow {
	private boolean mDisplayedWindowForAdmob = false;
	private String mAdmobKey;
	private Handler mHandler;
	/**
	 * Blocks its own thread, not the UI thread, until BlankActivity is non-null. An exception such
	 * as an interrupt ends the wait early; the posted step still runs and skips the ad if there is
	 * still no Activity.
	 */
	private Runnable mWaitLaunchActivityRunnable = new Runnable(){

		@Override
		public void run() {
			synchronized (AdMobBlankActivity.BlankAcitivityMutex) {
				try {
					while (AdMobBlankActivity.BlankActivity == null) {
						AdMobBlankActivity.BlankAcitivityMutex.wait();
					}
				} catch (Exception e) {
				}
			}
			mHandler.post(mShowAlertViewRunnable);
		}

	};
	private Runnable mShowAlertViewRunnable = new Runnable(){

		@Override
		public void run() {
			// False here means hide() ran while the Activity was starting, so the pending show is
			// dropped.
			if (mDisplayedWindowForAdmob) {
				// ブランクActivityが開ける状態だったとき
				Activity tempActivity = null;

				synchronized (AdMobBlankActivity.BlankAcitivityMutex) {
					tempActivity = AdMobBlankActivity.BlankActivity;
				}

				if (tempActivity != null) {
					ExtendViewLibraryCommon.setAdMob(tempActivity, mMainView, mAdmobKey);
				}

				// The outer show() would return at once because the flag is already true, so the
				// base class's show is called directly.
				AbstractAdmobWindow.super.show();
			}
		}

	};

	public AbstractAdmobWindow(Context context, String admobKey) {
		super(context);
		// Posted steps run on the main looper, where the ad and window manager calls are made.
		mHandler = new Handler(context.getMainLooper());
		mAdmobKey = admobKey;
	}

	private void launchBlankActivity() {
		Intent launchIntent = new Intent();

		// Needed to start an Activity from a Context that may not be an Activity.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.setClass(mContext, AdMobBlankActivity.class);
		mContext.startActivity(launchIntent);
	}

	@Override
	public void show() {
		if (!mDisplayedWindowForAdmob) {
			if (ExtendViewLibraryCommon.enableAodMob()) {
				Activity tempActivity = null;
				synchronized (AdMobBlankActivity.BlankAcitivityMutex) {
					tempActivity = AdMobBlankActivity.BlankActivity;
				
					if(tempActivity == null){
						launchBlankActivity();
	
						// Activityの呼び出し完了を待つためのスレッドを起動
						new Thread(mWaitLaunchActivityRunnable).start();
						mDisplayedWindowForAdmob = true;
						return;
					}
				}
				
				ExtendViewLibraryCommon.setAdMob(tempActivity, mMainView, mAdmobKey);
			}

			mDisplayedWindowForAdmob = true;
			super.show();
		}
	}

	@Override
	public void hide() {
		if (mDisplayedWindowForAdmob) {
			mDisplayedWindowForAdmob = false;
			if (ExtendViewLibraryCommon.enableAodMob()) {
				ExtendViewLibraryCommon.unsetAdMob(mMainView);

				Activity tempActivity = AdMobBlankActivity.BlankActivity;
				if(tempActivity != null){
					// Sends the blank Activity's task to the background so it does not stay in
					// front after the window closes.
					tempActivity.moveTaskToBack(true);
				}
			}
			super.hide();
		}
	}

}
