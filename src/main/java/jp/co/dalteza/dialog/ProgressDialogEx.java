/*
 * Runs a caller-supplied callback on a new worker thread alongside a ProgressDialog created on
 * first use. The public show, dismiss and hide repost themselves to the main looper when called
 * from a thread without a looper. The inner wrapper also posts its real dialog calls there,
 * starting the worker once the dialog is shown. startWithoutDialog starts the worker with no
 * dialog, and the callback receives the wrapper dialog either way.
 */
package jp.co.dalteza.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ProgressDialogEx {
	protected ProgressDialogWrapper mProgressDialog;
	protected Handler mHandler;
	protected Context mContext;
	protected Runnable mProgressRunnable;
	protected Thread mWorkThread;
	protected Object mUserData;

	/**
	 * Guards mWorkThread and the wrapper's dialog calls, including those posted to the main
	 * looper.
	 */
	protected Object mSemapho = new Object();
	protected int mTheme = 0;
	protected boolean mThemeSelect = false;

	public ProgressDialogEx(Context context) {
		mContext = context;
		mHandler = new Handler(context.getMainLooper());
	}

	public ProgressDialogEx(Context context, int theme) {
		mContext = context;
		mHandler = new Handler(context.getMainLooper());
		mThemeSelect = true;
		mTheme = theme;
	}

	public void setProgressRunnable(Runnable progressRunnable) {
		mProgressRunnable = progressRunnable;
	}

	public void setUserData(Object userData) {
		mUserData = userData;
	}

	/**
	 * Hides java.lang.Runnable inside this class, which is why the thread code names
	 * java.lang.Runnable in full.
	 */
	public interface Runnable {
		void run(ProgressDialog proressDialog);
	}

	protected class ProgressDialogWrapper extends ProgressDialog {

		public ProgressDialogWrapper(Context context) {
			super(context);
		}

		public ProgressDialogWrapper(Context context, int theme) {
			super(context, theme);
		}

		public void setProgressRunnable(Runnable progressRunnable) {
			mProgressRunnable = progressRunnable;
		}

		public void startWithoutDialog() {
			synchronized (mSemapho) {
				// Starts a worker only if none is recorded; dismiss clears the record without
				// stopping the thread.
				if (mWorkThread == null) {
					mWorkThread = new Thread(mWorkRunnable);
					mWorkThread.start();
				}
			}
		}

		@Override
		public void show() {
			mHandler.post(new java.lang.Runnable() {
				@Override
				public void run() {
					synchronized (mSemapho) {
						ProgressDialogWrapper.super.show();
						// Every posted show starts a new worker, even if one is already recorded.
						mWorkThread = new Thread(mWorkRunnable);
						mWorkThread.start();
					}
				}
			});
		}

		@Override
		public void dismiss() {
			mHandler.post(new java.lang.Runnable() {
				@Override
				public void run() {
					synchronized (mSemapho) {
						try {
							// Exceptions are swallowed so the thread reference is still cleared.
							ProgressDialogWrapper.super.dismiss();
						} catch (Exception e) {
						}

						if (mWorkThread != null) {
							mWorkThread = null;
						}
					}
				}
			});
		}

		/**
		 * Runs on the caller's thread instead of being posted.
		 */
		public void dismissImmediately() {
			synchronized (mSemapho) {
				super.dismiss();
			}
		}

		@Override
		public void hide() {
			mHandler.post(new java.lang.Runnable() {
				@Override
				public void run() {
					synchronized (mSemapho) {
						ProgressDialogWrapper.super.hide();
					}
				}
			});
		}
	}

	private java.lang.Runnable mWorkRunnable = new java.lang.Runnable() {
		@Override
		public void run() {
			if (mProgressRunnable != null) {
				// mProgressDialog is read when the worker runs, not when it was started.
				mProgressRunnable.run(mProgressDialog);
			}
		}
	};

	/**
	 * 原則ProgressDialogに同じ。
	 * 
	 */
	public ProgressDialog getProgressDialog() {
		// Lazily creates the wrapper, themed only if the two-argument constructor was used.
		if (mProgressDialog == null) {
			if (mThemeSelect) {
				mProgressDialog = new ProgressDialogWrapper(mContext, mTheme);
			} else {
				mProgressDialog = new ProgressDialogWrapper(mContext);
			}
		}
		return mProgressDialog;
	}

	/**
	 * ダイアログ無しで処理を開始する。
	 */
	public void startWithoutDialog() {
		if (mProgressDialog == null) {
			if (mThemeSelect) {
				mProgressDialog = new ProgressDialogWrapper(mContext, mTheme);
			} else {
				mProgressDialog = new ProgressDialogWrapper(mContext);
			}
		}
		mProgressDialog.startWithoutDialog();
	}

	/**
	 * 原則ProgressDialogに同じ。
	 * 
	 */
	public void show() {
		// A thread without a looper reposts this call. Any thread with a looper proceeds, since
		// the wrapper posts the dialog call to the main looper anyway.
		if (Looper.myLooper() == null) {
			mHandler.post(new java.lang.Runnable() {
				@Override
				public void run() {
					show();
				}
			});
			return;
		}
		if (mProgressDialog == null) {
			if (mThemeSelect) {
				mProgressDialog = new ProgressDialogWrapper(mContext, mTheme);
			} else {
				mProgressDialog = new ProgressDialogWrapper(mContext);
			}
		}
		mProgressDialog.show();
	}

	/**
	 * 原則ProgressDialogに同じ。
	 * 
	 */
	public void dismiss() {
		if (Looper.myLooper() == null) {
			mHandler.post(new java.lang.Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
			return;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Cleared at once even though the wrapper's dismiss is only posted, so the next show
			// creates a new dialog.
			mProgressDialog = null;
		}
	}

	/**
	 * Handlerを経由せずすぐに閉じたい場合用のメソッド
	 */
	public void dismissImmediately() {
		if (mProgressDialog != null) {
			mProgressDialog.dismissImmediately();
			mProgressDialog = null;
		}
	}

	/**
	 * 原則ProgressDialogに同じ。
	 * 
	 */
	public void hide() {
		if (Looper.myLooper() == null) {
			mHandler.post(new java.lang.Runnable() {
				@Override
				public void run() {
					hide();
				}
			});
			return;
		}
		if (mProgressDialog != null) {
			mProgressDialog.hide();
		}
	}
}
