/*
 * Shows an authentication window that accepts either a typed password or a drawn lock pattern, and
 * checks the input on a background thread through a caller-supplied listener. AuthLockManager,
 * obtained under the "auth_user" key, records each success and failure and decides whether further
 * attempts are allowed. When it refuses, show() skips the window and reports the lockout instead.
 * setAuthType reveals the input view for the chosen mode and wires its listeners, and worker
 * results come back through a main-looper Handler that updates the spinner and error text.
 */
package jp.co.dalteza.droidsearch.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.dalteza.droidsearch.AuthLockManager;
import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.view.LockPatternView;
import jp.co.dalteza.view.SpinnerLoadingView;
import jp.co.dalteza.window.AbstractWindow;

@SuppressLint("InflateParams")
public class AuthUserWindow extends AbstractWindow implements View.OnClickListener, View.OnKeyListener {
	/**
	 * Values for setAuthType; mAuthType starts as the password type.
	 */
	public static final int AUTH_TYPE_PASSWORD = 0;
	public static final int AUTH_TYPE_PATTERN_LOCK = 1;
	/**
	 * Bound to the context's main looper so the worker thread can post UI updates back.
	 */
	private Handler mHandler;
	private int mAuthType = AUTH_TYPE_PASSWORD;
	private ViewGroup mMainLayout;
	private EditText mPasswordEditText;
	private SpinnerLoadingView mAuthProgress;
	private OnInputAuthenticationListener mInputAuthenticationListener;
	private AuthLockManager mAuthLockManager;
	/**
	 * One runnable is reused for every attempt; its password field is overwritten on each start,
	 * guarded by the spinner check in startAuthentication.
	 */
	private AuthenticateRunnable mAuthRunnable = new AuthenticateRunnable();
	private LockPatternView.OnLockPatternListener mLockPatternListener = new LockPatternView.OnLockPatternListener() {
		@Override
		public void onInputLockPattern(String patternCode) {
			// The pattern code is turned into bytes with the default charset, just as typed
			// passwords are, so the listener gets both kinds as byte arrays.
			startAuthentication(patternCode.getBytes());
		}
	};

	public AuthUserWindow(Context context) {
		super(context);

		mHandler = new Handler(context.getMainLooper());
		setTitle(R.string.authentication_str);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup windowFrame = getWindowFrame();
		inflater.inflate(R.layout.auth_user, windowFrame);

		// The inflated auth_user layout is taken as the frame's first child; every later view
		// lookup goes through it.
		mMainLayout = (ViewGroup) windowFrame.getChildAt(0);
		mMainLayout.setOnKeyListener(this);
		mMainLayout.setOnClickListener(this);

		mAuthProgress = (SpinnerLoadingView) mMainLayout.findViewById(R.id.AuthProgress);

		mAuthLockManager = AuthLockManager.getInstance(context, "auth_user");
	}

	/**
	 * Pattern mode shows only a Close button and the pattern view; password mode shows
	 * authenticate/close buttons and the password field, hooked for Enter. Only the chosen mode's
	 * view is made visible.
	 */
	public void setAuthType(int autoType) {
		mAuthType = autoType;

		if (autoType == AUTH_TYPE_PATTERN_LOCK) {
			setShowButtonType(Show_Button_Close);
			// -1 and -2 are the values of DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE, the
			// ids selectButton switches on.
			setButtonText(-1, R.string.close_str);
			((LockPatternView) mMainLayout.findViewById(R.id.InputPatternLockView)).setOnLockPatternListener(mLockPatternListener);
			mMainLayout.findViewById(R.id.PatternLockView).setVisibility(View.VISIBLE);
		} else {
			setShowButtonType(Show_Button_OkCancel);
			setButtonText(-1, R.string.authentication_str);
			setButtonText(-2, R.string.close_str);
			mMainLayout.findViewById(R.id.PasswordLockView).setVisibility(View.VISIBLE);
			mPasswordEditText = (EditText) mMainLayout.findViewById(R.id.PasswordLockEditText);
			mPasswordEditText.setOnKeyListener(this);
		}
	}

	/**
	 * onInputAuthentication runs on the worker thread and returns whether the bytes match;
	 * onFailLimitAuthentication runs on the main thread when show() finds attempts locked.
	 */
	public static interface OnInputAuthenticationListener {
		public boolean onInputAuthentication(AbstractWindow window, byte[] password);

		public void onFailLimitAuthentication(AbstractWindow window);
	}

	@Override
	public void show() {
		// When attempts are locked the window is never shown; the failure callback and hide() are
		// posted, so they run after show() returns.
		if (mAuthLockManager.isAvailableAuth()) {
			super.show();
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mInputAuthenticationListener != null) {
						mInputAuthenticationListener.onFailLimitAuthentication(AuthUserWindow.this);
					}
					hide();
				}
			});
		}
	}

	public void setOnInputPasswordListener(OnInputAuthenticationListener password) {
		mInputAuthenticationListener = password;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean ret = false;

		// Only an ENTER key-down with a password field present starts an attempt and consumes the
		// event; other keys and key-up return false.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && mPasswordEditText != null) {
				startAuthentication(mPasswordEditText.getEditableText().toString().getBytes());
				ret = true;
			}
		}

		return ret;
	}

	@Override
	protected void selectButton(int buttonId) {
		switch (buttonId) {
			case DialogInterface.BUTTON_POSITIVE:
				// In pattern mode the positive button is not shown, so this branch only closes.
				if (mAuthType == AUTH_TYPE_PASSWORD) {
					startAuthentication(mPasswordEditText.getEditableText().toString().getBytes());
				} else {
					hide();
				}
				break;

			default:
				hide();
				break;
		}

		// clear password
		if (mPasswordEditText != null) {
			// Runs after every button, so the field is emptied whether an attempt started or the
			// window closed; getBytes already copied the text.
			mPasswordEditText.getEditableText().clear();
		}
	}

	private void startAuthentication(byte[] password) {
		// The visible spinner doubles as a busy flag: Enter, clicks or patterns during a running
		// check are dropped, so mAuthRunnable never gets a new password mid-run.
		if (!mAuthProgress.isShown()) {
			mAuthProgress.showLoading();

			mAuthRunnable.password = password;
			new Thread(mAuthRunnable).start();
		}
	}

	private class AuthenticateRunnable implements Runnable {
		private byte[] password;

		@Override
		public void run() {
			// Zero means no error to show; success, or no listener set, leaves it at zero.
			int errorStrResId = 0;
			if (mAuthLockManager.isAvailableAuth()) {
				OnInputAuthenticationListener listener = mInputAuthenticationListener;
				if (listener != null) {
					if (listener.onInputAuthentication(AuthUserWindow.this, password)) {
						mAuthLockManager.successAuth();
					} else {
						mAuthLockManager.failAuth();
						// Re-checked after recording the failure, so the attempt that reaches the
						// limit shows the locked message rather than the mismatch one.
						if (!mAuthLockManager.isAvailableAuth()) {
							errorStrResId = R.string.locked_auth_user_str;
						} else {
							errorStrResId = R.string.unmatch_password_str;
						}
					}
				}
			} else {
				errorStrResId = R.string.locked_auth_user_str;
			}

			if (errorStrResId != 0) {
				final int fErrorStrResId = errorStrResId;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// In pattern mode the pattern view is also told the input failed.
						if (mAuthType == AUTH_TYPE_PATTERN_LOCK) {
							((LockPatternView) mMainLayout.findViewById(R.id.InputPatternLockView)).setResult(false);
						}
						TextView authResultView = (TextView) mMainLayout.findViewById(R.id.tvAuthResult);
						authResultView.setVisibility(View.VISIBLE);
						authResultView.setText(fErrorStrResId);
					}
				});

			}
			// Posted after any error post, so the Handler runs them in order and hides the spinner
			// last, which lets startAuthentication accept input again.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAuthProgress.hideLoading();
				}
			});
		}
	}
}
