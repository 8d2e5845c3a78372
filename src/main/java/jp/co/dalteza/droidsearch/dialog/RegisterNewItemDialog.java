/*
 * Collects a registration name, an account name and a password typed twice, then adds a new entry
 * to the PasswordManager store or replaces an existing one, depending on the action type.
 * setActionType has to run before the dialog is used, because it sets the titles and buttons,
 * fills or clears the fields and, for a change, keeps the source item. Pressing the positive
 * button leads to registerItemAsync. It checks the input on the UI thread and hands the values to
 * one reused RegisterItemRunnable on a new thread. That runnable posts its outcome through the
 * main-looper handler, which hides the progress bar, notifies the listener and closes the dialog.
 */
package jp.co.dalteza.droidsearch.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import jp.co.dalteza.dialog.AbstractAdmobAlertDialog;
import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.secure.PasswordManager;

public class RegisterNewItemDialog extends AbstractAdmobAlertDialog implements DialogInterface.OnClickListener {
	private static final String EditTextInitialValue = null;
	/**
	 * The action type decides the labels and field contents in setActionType and which store
	 * branch RegisterItemRunnable takes.
	 */
	public static final int REGISTER_NEW_ITEM = 0;
	public static final int CHANGE_EXIST_ITEM = 1;

	private int mActionType = REGISTER_NEW_ITEM;
	private EditText mRegistrationNameEditText;
	private EditText mAccountNameEditText;
	private EditText mPasswordEditText;
	private EditText mPasswordAgainEditText;
	private ProgressBar mRegProgress;
	/**
	 * A single runnable serves every submission; its fields are assigned just before each thread
	 * start.
	 */
	private RegisterItemRunnable mRegItemRunnable = new RegisterItemRunnable();
	/**
	 * Bound to the main looper so the worker thread's result can update views and show toasts.
	 */
	private Handler mHandler;
	private OnRegisterItemListener mListener;
	/**
	 * Set only for CHANGE_EXIST_ITEM and passed to the runnable, so the old entry can be removed
	 * and, if the new registration fails, registered again.
	 */
	private PasswordManager.ItemColumns mSourceItem;

	public RegisterNewItemDialog(Context context) {
		super(context, "YOUR_ADMOB_ID");
		mHandler = new Handler(context.getMainLooper());
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);

		setView(R.layout.register_new_item);

		mRegistrationNameEditText = (EditText) findViewById(R.id.RegistrationName);
		mAccountNameEditText = (EditText) findViewById(R.id.RegistAccountName);
		mPasswordEditText = (EditText) findViewById(R.id.RegistPassword);
		mPasswordAgainEditText = (EditText) findViewById(R.id.RegistPasswordAgain);
		mRegProgress = (ProgressBar) findViewById(R.id.RegisterProgress);
	}

	/**
	 * For REGISTER_NEW_ITEM it shows register labels and clears all four fields. For
	 * CHANGE_EXIST_ITEM the item's name, account and password must all be non-null, otherwise it
	 * throws NullPointerException. Any other value only updates mActionType.
	 */
	public void setActionType(int actionType, PasswordManager.ItemColumns item) {
		mActionType = actionType;
		Context context = mContext;

		if (actionType == REGISTER_NEW_ITEM) {
			setTitle(context.getString(R.string.register_str));
			mDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.register_str), this);
			// setButton does not relabel a button made at an earlier showing
			if (mDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
				mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.register_str);
			}
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);

			mRegistrationNameEditText.setText(EditTextInitialValue);
			mAccountNameEditText.setText(EditTextInitialValue);
			mPasswordEditText.setText(EditTextInitialValue);
			mPasswordAgainEditText.setText(EditTextInitialValue);
		} else if (actionType == CHANGE_EXIST_ITEM) {
			if ((item != null) && (item.itemName != null) && (item.accountName != null) && (item.password != null)) {
				mSourceItem = item;

				// The account and password are decrypted for display, while the item name is shown
				// as stored.
				PasswordManager passwordManager = PasswordManager.getInstance(context);
				String password = passwordManager.getDecryptData(item.password);

				password.replaceAll(".", "\r");

				setTitle(context.getString(R.string.change_str));
				mDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.change_str), this);
				if (mDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
					mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.change_str);
				}
				mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);

				mRegistrationNameEditText.setText(item.itemName);
				mAccountNameEditText.setText(passwordManager.getDecryptData(item.accountName));
				// Both password fields get the same text, so submitting without editing them
				// passes the match check.
				mPasswordEditText.setText(password);
				mPasswordAgainEditText.setText(password);
			} else {
				throw new NullPointerException("item is null");
			}
		}
	}

	public void setOnRegisterItemListener(OnRegisterItemListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			registerItemAsync();
			break;

		default:
			cancel();
			break;
		}
	}

	/**
	 * An empty registration name is rejected with a toast before any other check. When the two
	 * passwords differ, for example "abc" and "abd", enableItem stays false, the mismatch toast
	 * appears and no thread starts.
	 */
	private void registerItemAsync() {
		String registrationName = mRegistrationNameEditText.getEditableText().toString();
		String accountName = mAccountNameEditText.getEditableText().toString();
		String newPassword = mPasswordEditText.getEditableText().toString();
		String newPasswordAgain = mPasswordAgainEditText.getEditableText().toString();

		InputMethodManager imManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// All the fields share the dialog's window, so the last field's token is enough to hide
		// the keyboard.
		imManager.hideSoftInputFromWindow(mPasswordAgainEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if ((registrationName != null) && (registrationName.length() > 0)) {
			boolean enableItem = false;

			if ((newPassword == null) && (newPasswordAgain == null)) {
				enableItem = true;
			} else if ((newPassword != null) && (newPasswordAgain != null) && (newPassword.equals(newPasswordAgain))) {
				enableItem = true;
			}

			if (enableItem) {
				mRegItemRunnable.registrationName = registrationName;
				mRegItemRunnable.accountName = accountName;
				mRegItemRunnable.newPassword = newPassword;

				if (mActionType == REGISTER_NEW_ITEM) {
					// The progress bar is brought to the front so it shows above the form while
					// the worker runs.
					if (mRegProgress.getVisibility() == View.GONE) {
						mRegProgress.setVisibility(View.VISIBLE);
						mRegProgress.bringToFront();
					}

					// Cancelling is turned off until the posted result runnable turns it back on,
					// so the dialog cannot be dismissed before the outcome arrives.
					mDialog.setCancelable(false);
					mDialog.setCanceledOnTouchOutside(false);
					new Thread(mRegItemRunnable).start();
				} else if (mActionType == CHANGE_EXIST_ITEM) {
					if (mRegProgress.getVisibility() == View.GONE) {
						mRegProgress.setVisibility(View.VISIBLE);
						mRegProgress.bringToFront();
					}
					// The runnable reads sourceItem only in its change branch.
					mRegItemRunnable.sourceItem = mSourceItem;

					mDialog.setCancelable(false);
					mDialog.setCanceledOnTouchOutside(false);
					new Thread(mRegItemRunnable).start();
				}
			} else {
				if ((newPassword != null) && (newPasswordAgain != null) && (!newPassword.equals(newPasswordAgain))) {
					Toast.makeText(mContext.getApplicationContext(), R.string.unmatch_new_password_str, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext.getApplicationContext(), R.string.illegal_new_password_str, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(mContext.getApplicationContext(), R.string.not_input_registered_name_str, Toast.LENGTH_SHORT).show();
		}
	}

	public interface OnRegisterItemListener {
		public void onRegisterResult(boolean result);
	}

	/**
	 * Runs on a worker thread and reads mActionType from the dialog when it runs, not when it was
	 * filled.
	 */
	private class RegisterItemRunnable implements Runnable {
		private String registrationName;
		private String accountName;
		private String newPassword;
		private PasswordManager.ItemColumns sourceItem;

		@Override
		public void run() {
			PasswordManager passwordManager = PasswordManager.getInstance(mContext);
			// Zero means success. Any other value is the string resource shown in the failure
			// toast.
			int errorMsgResourceId = 0;

			// The same builder receives all four outputs of getItem. Only the boolean result is
			// used, to tell whether the name already exists.
			StringBuilder tempBuilder = new StringBuilder();

			if (mActionType == REGISTER_NEW_ITEM) {
				// A name that already exists is refused before registerItem is ever called.
				if (passwordManager.getItem(registrationName, tempBuilder, tempBuilder, tempBuilder, tempBuilder)) {
					errorMsgResourceId = R.string.already_registered_same_name_str;
				} else if (!passwordManager.registerItem(registrationName, accountName, newPassword, "", "")) {
					errorMsgResourceId = R.string.failure_str;
				}
			} else if (mActionType == CHANGE_EXIST_ITEM) {
				String oldPassword = passwordManager.getDecryptData(sourceItem.password);
				oldPassword.replaceAll(".", "\r");

				// 変更後の名前を持つアイテムが既に存在していて、変更後の名前と変更前の登録名が違っているかもしれないので調べる
				if (!sourceItem.itemName.equals(registrationName)) {
					// This lookup runs only for a renamed entry, since the unchanged name would
					// find the entry being edited.
					if (passwordManager.getItem(registrationName, tempBuilder, tempBuilder, tempBuilder, tempBuilder)) {
						errorMsgResourceId = R.string.already_registered_same_name_str;
					}
				}

				// Removal comes before registration so an unchanged name does not collide with
				// itself. If registration then fails, the old entry is registered again.
				if (errorMsgResourceId == 0) {
					// 変更前の情報アイテムを削除する
					passwordManager.unregisterItem(sourceItem.itemName);

					// 新しい情報アイテムを追加する
					if (!passwordManager.registerItem(registrationName, accountName, newPassword, "", "")) {
						errorMsgResourceId = R.string.failure_str;
						// Restoring passes the decrypted account and the old password, the same
						// plain form the form fields supply. errorMsgResourceId stays set to
						// failure_str.
						passwordManager.registerItem(sourceItem.itemName, passwordManager.getDecryptData(sourceItem.accountName), oldPassword, "", "");
					}
				}
			}

			// fResult is true only when no error resource was chosen.
			final boolean fResult = (errorMsgResourceId == 0 ? true : false);
			final int fErrorMsgResourceId = errorMsgResourceId;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mRegProgress.setVisibility(View.GONE);
					mDialog.setCancelable(true);
					mDialog.setCanceledOnTouchOutside(true);

					// The listener is read once into a local, so the null check and the call use
					// the same object.
					OnRegisterItemListener listener = mListener;
					if (listener != null) {
						listener.onRegisterResult(fResult);
					}

					// Both outcomes show a toast and then close the dialog. On failure the toast
					// text is the chosen error resource.
					if (fResult) {
						Toast.makeText(mContext, R.string.success_str, Toast.LENGTH_SHORT).show();
						cancel();
					} else {
						Toast.makeText(mContext, fErrorMsgResourceId, Toast.LENGTH_SHORT).show();
						cancel();
					}
				}
			});
		}
	}
}
