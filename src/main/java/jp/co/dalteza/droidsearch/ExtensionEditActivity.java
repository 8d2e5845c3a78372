package jp.co.dalteza.droidsearch;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.dalteza.droidsearch.adapter.BooleanTypeAdapter;
import jp.co.dalteza.droidsearch.adapter.ExtensionExtraTypeAdapter;
import jp.co.dalteza.droidsearch.provider.ExtensionEntry;
import jp.co.dalteza.droidsearch.provider.ExtensionExtraEntry;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.droidsearch.provider.UserSettingProvider;

/**
 * Edits one extension of a user setting: the target activity or service (picked with
 * SelectPackageClassActivity), its action, data and extras. An extension bundle without an id
 * makes a new extension of the setting. Saving writes through Common.extensionAddOrChangeAsync.
 */
public class ExtensionEditActivity extends Activity implements View.OnClickListener {
	private static final String INTENT_BUNDLE_EXTENSION_ENTRY = "intent.bundle.extension-entry";
	private static final String INTENT_BUNDLE_SETTING_ENTRY = "intent.bundle.setting-entry";
	private static final String EXTENSION_EXTRA_SELECTION = "extension_id=?";
	private static final String ID_SELECTION = "_id=?";
	private static final int RequestSelectClass = 1;
	/**
	 * Input types of UserSettingProvider.getExtensionExtraInputType.
	 */
	private static final int InputTypeBoolean = 0;
	private static final int InputTypeNumber = 2;

	private ExtensionEntry mEntry;
	private boolean mNewFlag;
	private ArrayList<ExtraRow> mExtraRowList = new ArrayList<ExtraRow>();
	private ArrayList<ExtensionExtraEntry> mRemovedExtraList = new ArrayList<ExtensionExtraEntry>();

	private Button mTargetButton;
	private TextView mTypeTextView;
	private EditText mActionEditText;
	private EditText mDataEditText;
	private LinearLayout mExtrasLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extension_edit);
		setTitle(R.string.extension_edit_title);

		Intent intent = getIntent();
		SettingEntry settingEntry = SettingEntry.entryFromBundle(null, intent.getBundleExtra(INTENT_BUNDLE_SETTING_ENTRY));

		mEntry = ExtensionEntry.entryFromBundle(null, intent.getBundleExtra(INTENT_BUNDLE_EXTENSION_ENTRY));
		mNewFlag = (mEntry == null);

		if (mNewFlag) {
			mEntry = new ExtensionEntry();
			mEntry.settingId = (settingEntry != null) ? settingEntry.id : 0;
		}

		mTargetButton = (Button) findViewById(R.id.extension_edit_target);
		mTypeTextView = (TextView) findViewById(R.id.extension_edit_type);
		mActionEditText = (EditText) findViewById(R.id.extension_edit_action);
		mDataEditText = (EditText) findViewById(R.id.extension_edit_data);
		mExtrasLayout = (LinearLayout) findViewById(R.id.extension_edit_extras);

		mTargetButton.setOnClickListener(this);
		findViewById(R.id.extension_edit_add_extra).setOnClickListener(this);
		findViewById(R.id.extension_edit_save).setOnClickListener(this);
		findViewById(R.id.extension_edit_cancel).setOnClickListener(this);

		showTarget();
		mActionEditText.setText(mEntry.actionName);
		mDataEditText.setText(mEntry.data);

		if (!mNewFlag) {
			loadExtras();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.extension_edit_target:
			startActivityForResult(new Intent(this, SelectPackageClassActivity.class), RequestSelectClass);
			break;

		case R.id.extension_edit_add_extra:
			addExtraRow(null);
			break;

		case R.id.extension_edit_save:
			save();
			break;

		case R.id.extension_edit_cancel:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RequestSelectClass && resultCode == RESULT_OK && data != null) {
			mEntry.packageName = data.getStringExtra(SelectPackageClassActivity.TAG_PACKAGE_NAME);
			mEntry.className = data.getStringExtra(SelectPackageClassActivity.TAG_CLASS_NAME);
			mEntry.extensionType = UserSettingProvider.getExtensionType(data.getStringExtra(SelectPackageClassActivity.TAG_EXTENSION_TYPE));
			showTarget();
		}
	}

	private void showTarget() {
		if (mEntry.className != null) {
			mTargetButton.setText(mEntry.packageName + "/" + mEntry.className);
			mTypeTextView.setText(UserSettingProvider.getExtensionTypeStr(mEntry.extensionType));
		}
	}

	private void loadExtras() {
		Cursor cursor = UserSettingProvider.query(getContentResolver(), "extension_extra", null, EXTENSION_EXTRA_SELECTION, new String[] { String.valueOf(mEntry.id) }, null);

		if (cursor != null) {
			try {
				for (int i = 0, size = cursor.getCount(); i < size; i++) {
					addExtraRow(ExtensionExtraEntry.cursorToEntry(cursor, i));
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * A null extra adds an empty row for a new extra.
	 */
	private void addExtraRow(ExtensionExtraEntry extra) {
		final ExtraRow row = new ExtraRow(extra);

		mExtraRowList.add(row);
		mExtrasLayout.addView(row.layout);
	}

	/**
	 * Extras without a name are dropped. Extras of an existing extension that were removed are
	 * deleted, and ones added are inserted.
	 */
	private void save() {
		if (mEntry.className == null) {
			Toast.makeText(this, R.string.extension_edit_no_target, Toast.LENGTH_SHORT).show();
			return;
		}

		ContentResolver cr = getContentResolver();
		ArrayList<ExtensionExtraEntry> addedExtraList = new ArrayList<ExtensionExtraEntry>();

		mEntry.actionName = emptyToNull(mActionEditText.getText().toString());
		mEntry.data = emptyToNull(mDataEditText.getText().toString());
		if (mNewFlag) {
			mEntry.id = UserSettingProvider.getNextExtensionId(this);
		}

		mEntry.mExtensionExtraEntryList.clear();
		for (ExtraRow row : mExtraRowList) {
			ExtensionExtraEntry extra = row.toEntry();

			if (extra.extraName == null) {
				if (extra.id != 0) {
					mRemovedExtraList.add(extra);
				}
			} else if (extra.id == 0) {
				extra.id = UserSettingProvider.getNextExtensionExtraId(this);
				// a new extension inserts all its extras itself
				(mNewFlag ? mEntry.mExtensionExtraEntryList : addedExtraList).add(extra);
			} else {
				mEntry.mExtensionExtraEntryList.add(extra);
			}
		}

		Common.extensionAddOrChangeAsync(this, mEntry, mNewFlag);

		for (ExtensionExtraEntry extra : addedExtraList) {
			UserSettingProvider.insertAsync(cr, "extension_extra", ExtensionExtraEntry.entryToValues(extra));
		}
		for (ExtensionExtraEntry extra : mRemovedExtraList) {
			UserSettingProvider.deleteAsync(cr, "extension_extra", ID_SELECTION, new String[] { String.valueOf(extra.id) });
		}

		finish();
	}

	private static String emptyToNull(String value) {
		return (value != null && value.trim().length() > 0) ? value.trim() : null;
	}

	/**
	 * One extra: its type, name and value. The value is a true/false spinner for Boolean and a
	 * text field otherwise.
	 */
	private class ExtraRow implements AdapterView.OnItemSelectedListener, View.OnClickListener {
		final LinearLayout layout;
		private final ExtensionExtraEntry mExtra;
		private final Spinner mTypeSpinner;
		private final EditText mNameEditText;
		private final EditText mValueEditText;
		private final Spinner mBooleanSpinner;

		ExtraRow(ExtensionExtraEntry extra) {
			Activity context = ExtensionEditActivity.this;
			mExtra = (extra != null) ? extra : new ExtensionExtraEntry();

			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);

			LinearLayout typeLine = new LinearLayout(context);
			mTypeSpinner = new Spinner(context);
			mTypeSpinner.setAdapter(new ExtensionExtraTypeAdapter(context, android.R.layout.simple_spinner_item, android.R.id.text1,
					android.R.layout.simple_spinner_dropdown_item, android.R.id.text1));
			mTypeSpinner.setSelection(mExtra.extraType);
			mTypeSpinner.setOnItemSelectedListener(this);
			typeLine.addView(mTypeSpinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

			Button removeButton = new Button(context);
			removeButton.setText(R.string.extension_edit_remove_extra);
			removeButton.setOnClickListener(this);
			typeLine.addView(removeButton);
			layout.addView(typeLine);

			mNameEditText = new EditText(context);
			mNameEditText.setHint(R.string.extension_edit_extra_name);
			mNameEditText.setSingleLine(true);
			mNameEditText.setText(mExtra.extraName);
			layout.addView(mNameEditText);

			mValueEditText = new EditText(context);
			mValueEditText.setHint(R.string.extension_edit_extra_value);
			mValueEditText.setSingleLine(true);
			layout.addView(mValueEditText);

			mBooleanSpinner = new Spinner(context);
			mBooleanSpinner.setAdapter(new BooleanTypeAdapter(context, android.R.layout.simple_spinner_item, android.R.id.text1,
					android.R.layout.simple_spinner_dropdown_item, android.R.id.text1));
			layout.addView(mBooleanSpinner);

			if (UserSettingProvider.getExtensionExtraInputType(mExtra.extraType) == InputTypeBoolean) {
				mBooleanSpinner.setSelection(BooleanTypeAdapter.getBooleanTypePosition(mExtra.extraValue));
			} else {
				mValueEditText.setText(mExtra.extraValue);
			}
			showValueInput(mExtra.extraType);
		}

		/**
		 * The extra with the values shown; a blank name is null.
		 */
		ExtensionExtraEntry toEntry() {
			mExtra.extensionId = mEntry.id;
			mExtra.extraType = mTypeSpinner.getSelectedItemPosition();
			mExtra.extraName = emptyToNull(mNameEditText.getText().toString());

			if (UserSettingProvider.getExtensionExtraInputType(mExtra.extraType) == InputTypeBoolean) {
				mExtra.extraValue = String.valueOf(mBooleanSpinner.getSelectedItem());
			} else {
				mExtra.extraValue = mValueEditText.getText().toString();
			}

			return mExtra;
		}

		private void showValueInput(int extraType) {
			int inputType = UserSettingProvider.getExtensionExtraInputType(extraType);

			mBooleanSpinner.setVisibility(inputType == InputTypeBoolean ? View.VISIBLE : View.GONE);
			mValueEditText.setVisibility(inputType == InputTypeBoolean ? View.GONE : View.VISIBLE);
			mValueEditText.setInputType(inputType == InputTypeNumber
					? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL
					: InputType.TYPE_CLASS_TEXT);
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			showValueInput(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

		@Override
		public void onClick(View v) {
			// a stored extra is deleted on save
			if (mExtra.id != 0) {
				mRemovedExtraList.add(mExtra);
			}
			mExtraRowList.remove(this);
			mExtrasLayout.removeView(layout);
		}
	}
}
