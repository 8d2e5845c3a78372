/*
 * Password form of the user-authentication dialog: it reads a new password typed twice and then
 * either sets it or, after checking the current password, changes it in PasswordManager.
 * registerUserAuthentication checks the input on the UI thread and starts a reused
 * RegisterPasswordRunnable on a new thread. That runnable posts its result to a main-looper
 * handler, which hides the progress bar, notifies the listener and closes the dialog.
 * setActionType picks the title and button labels and clears both fields.
 */
package jp.co.dalteza.droidsearch.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.secure.PasswordManager;

public class RegisterUserPasswordDialog extends AbstractRegisterUserAuthenticationDialog {
	private EditText mNewPasswordEditText;
	private EditText mNewPasswordAgainEditText;
	private RegisterPasswordRunnable mRegPasswordRunnable = new RegisterPasswordRunnable();
	private Handler mHandler;

	public RegisterUserPasswordDialog(Context context, byte[] currentPassword) {
		super(context, currentPassword, R.layout.register_user_password);
		mHandler = new Handler(context.getMainLooper());

		mNewPasswordEditText = (EditText) findViewById(R.id.NewPassword);
		mNewPasswordAgainEditText = (EditText) findViewById(R.id.NewPasswordAgain);
	}

	@Override
	protected void registerUserAuthentication() {
		String newPassword = mNewPasswordEditText.getEditableText().toString();
		String newPasswordAgain = mNewPasswordAgainEditText.getEditableText().toString();

		InputMethodManager imManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imManager.hideSoftInputFromWindow(mNewPasswordAgainEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if ((newPassword != null) && (newPasswordAgain != null) && (newPassword.length() > 0) && (newPasswordAgain.length() > 0) && (newPassword.equals(newPasswordAgain))) {
			if (mRegProgress.getVisibility() == View.GONE) {
				mRegProgress.setVisibility(View.VISIBLE);
				mRegProgress.bringToFront();
			}

			// getBytes uses the platform default charset, so the bytes handed to the store depend
			// on it.
			mRegPasswordRunnable.newPassword = newPassword.getBytes();
			// Cancelling stays off until the posted result runnable turns it back on.
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			new Thread(mRegPasswordRunnable).start();
		} else {
			Toast.makeText(mContext, R.string.illegal_new_password_str, Toast.LENGTH_SHORT).show();
			cancel();
		}
	}

	@Override
	public void setActionType(int actionType) {
		mActionType = actionType;
		Context context = mContext;

		if (actionType == REGISTER_USER_AUTHENTICATION) {
			setTitle(context.getString(R.string.register_authentication_password_str));
			mDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.register_str), this);
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
		} else if (actionType == CHANGE_USER_AUTHENTICATION) {
			setTitle(context.getString(R.string.change_authentication_password_str));
			mDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.change_str), this);
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
		}

		mNewPasswordEditText.setText(null);
		mNewPasswordAgainEditText.setText(null);
	}

	private class RegisterPasswordRunnable implements Runnable {
		private byte[] newPassword;

		@Override
		public void run() {
			PasswordManager passwordManager = PasswordManager.getInstance(mContext);
			// Types 0 and 1 update ret from the store; any other type reports true.
			boolean ret = true;

			if (mActionType == REGISTER_USER_AUTHENTICATION) {
				ret = passwordManager.setPassword(newPassword);
			} else if (mActionType == CHANGE_USER_AUTHENTICATION) {
				// A negative changePassword result counts unreadable rows; the password changes anyway.
				ret = passwordManager.checkPassword(mCurrentPassword);
				if (ret) {
					passwordManager.changePassword(newPassword, mCurrentPassword);
				}
			}

			// The result is copied to a final local so the posted runnable can read it on the main
			// thread.
			final boolean fRet = ret;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mRegProgress.setVisibility(View.GONE);
					mDialog.setCancelable(true);
					mDialog.setCanceledOnTouchOutside(true);

					OnRegisterUserAuthenticationListener listener = mListener;
					if (listener != null) {
						listener.onRegisterResult(mActionType, fRet);
					}

					if (fRet) {
						Toast.makeText(mContext, R.string.success_str, Toast.LENGTH_SHORT).show();
						cancel();
					} else {
						Toast.makeText(mContext, R.string.failure_str, Toast.LENGTH_SHORT).show();
						cancel();
					}
				}
			});
		}
	}
}
