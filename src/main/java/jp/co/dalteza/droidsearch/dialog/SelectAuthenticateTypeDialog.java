/*
 * Lets the user pick password or pattern authentication from a radio group. Checking an option
 * reports its type constant to the listener given to the constructor and dismisses the dialog
 * right away. The only button added is close, and it cancels.
 */
package jp.co.dalteza.droidsearch.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.RadioGroup;

import jp.co.dalteza.dialog.AbstractAdmobAlertDialog;
import jp.co.dalteza.droidsearch.R;

public class SelectAuthenticateTypeDialog extends AbstractAdmobAlertDialog implements DialogInterface.OnClickListener {
	/**
	 * These values are what onSelectAuthenticateType receives: 0 for password and 1 for pattern.
	 */
	public static final int AuthenticatePassword = 0;
	public static final int AuthenticatePattern = AuthenticatePassword + 1;

	private OnSelectAuthenticateTypeListener mSelectAuthenticateTypeListener = null;

	private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any checked id other than the pattern button keeps the default 0,
			// AuthenticatePassword.
			int selectedAuthenticateType = 0;

			switch (checkedId) {
			case R.id.rbAuthenticatePattern:
				selectedAuthenticateType = AuthenticatePattern;
				break;
			}

			if (mSelectAuthenticateTypeListener != null) {
				mSelectAuthenticateTypeListener.onSelectAuthenticateType(selectedAuthenticateType);
			}

			// The dialog is dismissed after the listener runs, so a choice needs no confirming
			// button.
			mDialog.dismiss();
		}
	};

	public SelectAuthenticateTypeDialog(Context context, OnSelectAuthenticateTypeListener selectAuthenticateTypeListener) {
		super(context, "YOUR_ADMOB_ID");
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);

		mDialog.setTitle(R.string.select_authentication_way);
		setView(R.layout.select_authenticate_type);

		mSelectAuthenticateTypeListener = selectAuthenticateTypeListener;
		((RadioGroup) findViewById(R.id.rgAuthenticateTypes)).setOnCheckedChangeListener(mOnCheckedChangeListener);

		setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.close_str), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// No positive button is added, so this case does nothing.
		case DialogInterface.BUTTON_POSITIVE:
			break;

		default:
			cancel();
			break;
		}
	}

	public interface OnSelectAuthenticateTypeListener {
		public void onSelectAuthenticateType(int authenticateType);
	}
}
