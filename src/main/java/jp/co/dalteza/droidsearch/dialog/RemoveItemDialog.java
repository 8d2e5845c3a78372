/*
 * Confirms and carries out deleting one named entry from the PasswordManager store. Call
 * setRemoveRegistrationName first: it keeps the name and shows it. Pressing remove runs a reused
 * RemoveItemRunnable on a new thread that calls unregisterItem, and the result is posted to the
 * main looper, where the progress bar is hidden, the listener notified and a toast shown. Any
 * other button reports false to the listener and cancels.
 */
package jp.co.dalteza.droidsearch.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.dalteza.dialog.AbstractAdmobAlertDialog;
import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.secure.PasswordManager;

@SuppressLint("InflateParams")
public class RemoveItemDialog extends AbstractAdmobAlertDialog implements DialogInterface.OnClickListener {
	private RemoveItemRunnable mRemoveItemRunnable = new RemoveItemRunnable();
	private TextView mRemoveRegistrationNameTextView;
	private ProgressBar mRemoveProgress;
	private String mRemoveRegistrationName;
	private OnRemoveItemListener mListener;
	private Handler mHandler;

	public RemoveItemDialog(Context context) {
		super(context, "YOUR_ADMOB_ID");
		mHandler = new Handler(context.getMainLooper());
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);

		setTitle(context.getString(R.string.remove_str));
		setView(R.layout.remove_item);

		mRemoveRegistrationNameTextView = (TextView) findViewById(R.id.RemoveRegistrationName);
		mRemoveProgress = (ProgressBar) findViewById(R.id.AuthProgress);

		setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
		setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.remove_str), this);
	}

	public void setOnRemoveItemListener(OnRemoveItemListener listener) {
		mListener = listener;
	}

	public void setRemoveRegistrationName(String registrationName) {
		mRemoveRegistrationName = registrationName;
		mRemoveRegistrationNameTextView.setText(registrationName);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			startRemoveItem(mRemoveRegistrationName);
			break;

		default:
			OnRemoveItemListener listener = mListener;
			if (listener != null) {
				listener.onRemoveItemResult(false);
			}

			cancel();
			break;
		}
	}

	/**
	 * The progress bar's visibility acts as a busy flag. A press while it is visible is ignored,
	 * so only one removal thread runs at a time, and the bar goes back to GONE when the result
	 * arrives.
	 */
	private void startRemoveItem(String registrationName) {
		if (mRemoveProgress.getVisibility() == View.GONE) {
			mRemoveProgress.setVisibility(View.VISIBLE);
			mRemoveProgress.bringToFront();
			mRemoveItemRunnable.registrationName = registrationName;
			new Thread(mRemoveItemRunnable).start();
		}
	}

	public interface OnRemoveItemListener {
		public void onRemoveItemResult(boolean result);
	}

	private class RemoveItemRunnable implements Runnable {
		private String registrationName;

		@Override
		public void run() {
			PasswordManager passwordManager = PasswordManager.getInstance(mContext);
			// unregisterItem's result is passed to the listener and the toast unchanged.
			final boolean fRet = passwordManager.unregisterItem(registrationName);

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnRemoveItemListener listener = mListener;

					// This posted code hides the progress bar but does not cancel the dialog
					// itself.
					mRemoveProgress.setVisibility(View.GONE);
					if (listener != null) {
						listener.onRemoveItemResult(fRet);
					}

					if (fRet) {
						Toast.makeText(mContext, R.string.success_str, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.failure_str, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
}
