/*
 * Pattern form of the user-authentication dialog: the user draws a lock pattern twice, and the two
 * pattern codes are kept as strings while mStatus moves from StatusInit through StatusInputFirst
 * to StatusInputSecond. After the second drawing, changeStatus compares the codes. A match starts
 * registerUserAuthentication, which stores the first code's bytes on a worker thread, and a
 * mismatch reports false to the listener. setActionType sets only the title and the cancel button,
 * so submission comes from drawing, not from a positive button.
 */
package jp.co.dalteza.droidsearch.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.secure.PasswordManager;
import jp.co.dalteza.view.LockPatternView;

public class RegisterUserPatternDialog extends AbstractRegisterUserAuthenticationDialog {
	private static final int StatusInit = 0;
	private static final int StatusInputFirst = StatusInit + 1;
	private static final int StatusInputSecond = StatusInputFirst + 1;

	private LockPatternView mLockPatternView;
	private int mStatus = StatusInit;
	private String mFirstUserAuthentication;
	private String mSecondUserAuthentication;

	/**
	 * The first drawing is stored and advances the status, and the second is stored and triggers
	 * the comparison. Later drawings are ignored because no case handles StatusInputSecond, and
	 * nothing here resets mStatus.
	 */
	private LockPatternView.OnLockPatternListener mLockPatternListener = new LockPatternView.OnLockPatternListener() {
		@Override
		public void onInputLockPattern(String patternCode) {
			switch (mStatus) {
			case StatusInit: {
				mFirstUserAuthentication = patternCode;
				changeStatus(StatusInputFirst);
			}
				break;
			case StatusInputFirst: {
				mSecondUserAuthentication = patternCode;
				changeStatus(StatusInputSecond);
			}
				break;
			}
		}
	};

	public RegisterUserPatternDialog(Context context, byte[] currentPassword) {
		super(context, currentPassword, R.layout.register_user_pattern);

		mLockPatternView = (LockPatternView) findViewById(R.id.lpvPattern);
		mLockPatternView.setOnLockPatternListener(mLockPatternListener);
	}

	@Override
	protected void registerUserAuthentication() {
		// Runs off the UI thread. It changes the password when a current one exists; otherwise it
		// sets a new one. The listener hears the store's result on the main looper.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PasswordManager manager = PasswordManager.getInstance(mContext);
				boolean result;

				// The branch depends on mCurrentPassword, not on mActionType. A null or empty
				// array leads to setPassword.
				if (mCurrentPassword != null && mCurrentPassword.length > 0) {
					result = manager.checkPassword(mCurrentPassword);
					if (result) {
						// Both codes are equal at this point, so the first one stands for the
						// confirmed pattern.
						manager.changePassword(mFirstUserAuthentication.getBytes(), mCurrentPassword);
					}
				} else {
					result = manager.setPassword(mFirstUserAuthentication.getBytes());
				}

				final boolean fResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Unlike the password dialog, this result path shows no toast and does not
						// close the dialog.
						if (mListener != null) {
							mListener.onRegisterResult(mActionType, fResult);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void setActionType(int actionType) {
		Context context = mContext;

		mActionType = actionType;

		if (actionType == REGISTER_USER_AUTHENTICATION) {
			setTitle(context.getString(R.string.register_authentication_pattern_str));
		} else if (actionType == CHANGE_USER_AUTHENTICATION) {
			setTitle(context.getString(R.string.change_authentication_pattern_str));
		}

		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
	}

	private void changeStatus(int nextStatus) {
		mStatus = nextStatus;

		if (nextStatus == StatusInputFirst) {
			// The prompt asks for the pattern again, and the view is cleared for the second
			// drawing.
			TextView description = (TextView) findViewById(R.id.description);

			description.setText(R.string.input_pattern_again);
			mLockPatternView.clear();
		} else if (nextStatus == StatusInputSecond) {
			// On a mismatch the listener gets false here. On a match the store thread reports its
			// result once it has finished.
			boolean result = false;

			if (mFirstUserAuthentication.equals(mSecondUserAuthentication)) {
				registerUserAuthentication();
				return;
			}

			if (mListener != null) {
				mListener.onRegisterResult(mActionType, result);
			}
		}
	}
}
