/*
 * Lists the user settings stored under "setting" in UserSettingProvider and re-queries the adapter
 * whenever a ContentObserver reports a change. Tapping a row tagged CLS_HOUSE_APP asks whether to
 * append settings; a yes runs the import on a background thread behind a spinner. Any other row's
 * tag is a SettingEntry, which is opened in SettingDetailActivity. The observer is registered in
 * onCreate and removed in onDestroy, and it is the only path that refreshes the list after an
 * import.
 */
package jp.co.dalteza.droidsearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import jp.co.dalteza.activity.AbstractAdmobActivity;
import jp.co.dalteza.droidsearch.adapter.UserSettingAdapter;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.droidsearch.provider.UserSettingProvider;

public class SettingEditActivity extends AbstractAdmobActivity implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	private UserSettingObserver mUserSettingObserver;
	private UserSettingAdapter mAdapter;
	private AlertDialog.Builder mConfirmDialogBuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_edit_main3);

		// A handler on the main looper makes onChange, and with it the adapter refresh, run on the
		// UI thread.
		mUserSettingObserver = new UserSettingObserver(new Handler(getMainLooper()));

		ListView settingListView = (ListView) findViewById(R.id.SettingList);
		settingListView.setAdapter(mAdapter = new UserSettingAdapter(this));
		mAdapter.updateCursorAsync();
		settingListView.setOnItemClickListener(this);

		// Observerの登録
		UserSettingProvider.registerContentObserver(getContentResolver(), "setting", true, mUserSettingObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Observerの削除
		UserSettingProvider.unregisterContentObserver(getContentResolver(), mUserSettingObserver);
		mAdapter.release();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {
		Object tag = clickedView.getTag();

		// Compares by reference: the special row's tag is the CLS_HOUSE_APP object itself.
		if (tag == UserSettingProvider.CLS_HOUSE_APP) {
			{// ダイアログ作成
				// The builder is made once and reused; each tap creates and shows a new dialog
				// from it.
				AlertDialog.Builder builder = mConfirmDialogBuilder;

				if (builder == null) {
					mConfirmDialogBuilder = builder = new AlertDialog.Builder(this);

					String message = String.format(getString(R.string.DoYouWantToAppendSetting), UserSettingProvider.CLS_HOUSE_APP.name);

					builder.setMessage(message);
					builder.setPositiveButton(android.R.string.yes, this);
					builder.setNegativeButton(android.R.string.no, this);
					builder.setOnCancelListener(this);
				}
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		} else {
			// Every other row's tag is a SettingEntry, passed to the detail screen as a Bundle
			// under INTENT_BUNDLE_ENTRY.
			SettingEntry settingEntry = (SettingEntry) tag;
			Intent intent = new Intent();

			intent.setClass(this, SettingDetailActivity.class);

			Bundle settingBundle = new Bundle();

			SettingEntry.entryToBundle(settingEntry, settingBundle);

			intent.putExtra(SettingDetailActivity.INTENT_BUNDLE_ENTRY, settingBundle);

			startActivity(intent);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// Only the positive button triggers the import; the negative button only dismisses the
			// dialog.
			appendSetting();
			break;
		}

		dialog.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}

	private void appendSetting() {
		final ProgressDialog progressDialog = new ProgressDialog(SettingEditActivity.this);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.PleaseWait));
		// Cancelling only hides the spinner. The import thread keeps running, and its toast still
		// appears.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread, and the result is posted back with runOnUiThread.
				final boolean ret = UserSettingProvider.appendUserSettingsFromCustomLockScreen(SettingEditActivity.this);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ret) {
							Toast.makeText(SettingEditActivity.this, R.string.SuccessAppendSetting, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(SettingEditActivity.this, R.string.failure_str, Toast.LENGTH_LONG).show();
						}

						// 一覧の更新はObserver経由で行われる

						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				});
			}
		}).start();
	}

	@Override
	protected String getAdmobKey() {
		return "YOUR_ADMOB_PUBLISHER_ID";
	}

	private class UserSettingObserver extends ContentObserver {
		public UserSettingObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			// Each content change re-queries the whole list asynchronously.
			mAdapter.updateCursorAsync();
		}
	}
}
