/*
 * Edits one user setting. When launched with a Bundle under INTENT_BUNDLE_ENTRY it edits that
 * entry and shows the Change button; otherwise it creates an entry with a temporary id and shows
 * Save. The same SettingEntry object goes to the icon adapter and the expandable-list adapter.
 * Either button copies title and icon into it and saves it through Common.saveUserSetting. Entries
 * without a temporary id also get a Delete menu item, guarded by a confirmation dialog.
 */
package jp.co.dalteza.droidsearch;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import jp.co.dalteza.activity.AbstractAdmobActivity;
import jp.co.dalteza.droidsearch.adapter.SettingElvAdapter;
import jp.co.dalteza.droidsearch.adapter.TitleIconAdapter;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.droidsearch.provider.UserSettingProvider;

@SuppressLint("InflateParams")
public class SettingDetailActivity extends AbstractAdmobActivity implements View.OnClickListener, TitleIconAdapter.OnSelectUserImageListener, DialogInterface.OnClickListener {
	/**
	 * Key of the Bundle holding the entry; SettingEditActivity fills it with
	 * SettingEntry.entryToBundle.
	 */
	public static final String INTENT_BUNDLE_ENTRY = "intent.bundle.entry";
	public static final int REQUEST_FOR_GET_CONTENT = 1;
	private static final int MENU_DELETE_USER_SETTING = Menu.FIRST;

	private EditText mTitleEditText;
	private Spinner mTitleIconSpinner;
	private TitleIconAdapter mTitleIconAdapter;
	private CompoundButton mApplyImmediately = null;
	private SettingEntry mEntry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.setting_edit_detail, null);
		setContentView(layout);

		SettingElvAdapter elvAdapter = new SettingElvAdapter(this);
		SettingEntry editEntry = null;
		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra(INTENT_BUNDLE_ENTRY);
		if (bundle != null) {
			editEntry = SettingEntry.entryFromBundle(null, bundle);
		}

		ViewGroup buttonGroup = (ViewGroup) layout.findViewById(R.id.ButtonGroup);
		if (editEntry == null) {
			editEntry = new SettingEntry();

			// A temporary id marks the entry as not yet saved, which also keeps the Delete menu
			// hidden.
			editEntry.id = UserSettingProvider.getNextTempUserSettingId(this);

			// Only one of Save and Change is made visible, and both route to onClick(View), which
			// saves the entry the same way either way.
			View view = buttonGroup.findViewById(R.id.SaveButton);
			view.setVisibility(View.VISIBLE);
			view.findViewById(R.id.SaveButton).setOnClickListener(this);
		} else {
			View view = buttonGroup.findViewById(R.id.ChangeButton);
			view.setVisibility(View.VISIBLE);
			view.findViewById(R.id.ChangeButton).setOnClickListener(this);
		}

		mTitleEditText = (EditText) layout.findViewById(R.id.UserSettingTitleEdit);
		mTitleEditText.setText(editEntry.settingName);

		mTitleIconSpinner = (Spinner) layout.findViewById(R.id.UserSettingIcon);
		mTitleIconAdapter = new TitleIconAdapter(this, editEntry);
		mTitleIconAdapter.setOnSelectUserImageListener(this);
		// Paired with unregisterResultReceiver in onDestroy.
		mTitleIconAdapter.registerResultReceiver();
		mTitleIconSpinner.setAdapter(mTitleIconAdapter);
		mTitleIconAdapter.setIconImage(editEntry.settingIcon);

		mApplyImmediately = (CompoundButton) layout.findViewById(R.id.ApplySaveSettingCHBox);

		mEntry = editEntry;

		elvAdapter.setSettingInfo(editEntry);
		((ExpandableListView) layout.findViewById(R.id.SettingELV)).setAdapter(elvAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTitleIconAdapter.unregisterResultReceiver();
		((SettingElvAdapter) ((ExpandableListView) findViewById(R.id.SettingELV)).getExpandableListAdapter()).release();
	}

	@Override
	public void onClick(View v) {
		// The spinner's selected item is the icon path string that gets stored in the entry.
		String lastIconPath = (String) mTitleIconSpinner.getSelectedItem();

		mEntry.settingIcon = lastIconPath;
		mEntry.settingName = mTitleEditText.getText().toString();

		// The checkbox state decides whether saving also applies the setting immediately.
		Common.saveUserSetting(this, mEntry, mApplyImmediately.isChecked());

		finish();
	}

	@Override
	public void onAddUserImage(int itemPosition) {
		// アイコンをセット
		mTitleIconSpinner.setSelection(itemPosition);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = false;

		// Returning false when the id is temporary shows no options menu for an unsaved entry.
		if (!UserSettingProvider.isTempId(mEntry.id)) {
			int base = Menu.NONE;
			int order = Menu.NONE;
			menu.add(base, MENU_DELETE_USER_SETTING, order, R.string.Delete);

			ret = true;
		}

		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		switch (itemId) {
		case MENU_DELETE_USER_SETTING:
			// This activity is the dialog listener, so the answer arrives in
			// onClick(DialogInterface, int).
			Common.showConfirmDialog(this, 0, getString(R.string.Delete), getString(R.string.WantToDelete), this);
			break;
		}

		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// Deletes the row whose _id matches the entry id asynchronously, and finishes without
			// waiting for the delete to complete.
			UserSettingProvider.deleteAsync(getContentResolver(), "setting", "_id=?", new String[] { String.valueOf(mEntry.id) });
			finish();
			break;
		}
	}

	@Override
	protected String getAdmobKey() {
		return "YOUR_ADMOB_PUBLISHER_ID";
	}
}
