package jp.co.dalteza.droidsearch.dialog;

import android.app.AlertDialog;
import android.content.Context;

import jp.co.dalteza.droidsearch.R;

/**
 * Shows the licence notices of the libraries shipped with the app.
 */
public class ShowLicenseDialog {
	private AlertDialog mDialog;

	public ShowLicenseDialog(Context context) {
		mDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.license_title)
				.setMessage(R.string.license_notices)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	public void show() {
		mDialog.show();
	}
}
