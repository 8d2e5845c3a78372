/*
 * Displays and edits the "Display" group of an expandable settings list. It has three fixed child
 * rows: auto-rotate, automatic brightness with an optional brightness slider, and a backlight
 * timeout number field. The parallel arrays below are indexed by child position. Row state is read
 * from, and written back to, public int fields of the shared SettingEntry by reflection, using the
 * field names in CHILD_ENTRY_FIELDS. The static helpers read and write the matching Android system
 * settings directly for the first two rows.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.dalteza.droidsearch.Common;
import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.util.DisplayUtil;
import jp.co.dalteza.util.LogUtil;

public class DisplayGroupAdapter extends SettingElvAdapter.GroupAdapter implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, TextWatcher {
	private static final String NAME = "DisplayGroupAdapter";
	private static final String TAG = NAME;

	// 表示名称のレイアウトは後ろで設定する
	private static final int[] CHILD_LAYOUT_RESOURCES = { R.layout.compoundbutton_child_item, R.layout.display_item_child_automatic_brightness, R.layout.edittext_child_item };
	/**
	 * Index i of all three arrays describes child i. Reordering one array without the others pairs
	 * a row with the wrong label or entry field.
	 */
	private static final int[] CHILD_TEXT_RESOURCES = { R.string.EnableAutoRotateScreen, R.string.EnableAutomaticBrightness, R.string.SettingTimeoutBl };
	// SettingEntryのフィールド名(リフレクションで参照する)
	private static final String[] CHILD_ENTRY_FIELDS = { "enableAutoRotateScreen", "enableAutomaticBrightness", "settingTimeoutBlSecond" };
	/**
	 * Only its hashCode is used, as the key for View.setTag(int, Object), so every view tagged
	 * here shares one key.
	 */
	private static final String CHILD_VIEW_POSITION_TAG = "position";

	/**
	 * A TextWatcher callback does not say which field fired, so afterTextChanged relies on this
	 * position, recorded when the timeout row is built.
	 */
	private int mSettingTimeoutBlChildPos = 0;

	/**
	 * This is 3 - 1 = 2, the auto-rotate and automatic brightness rows. These are the only
	 * positions isEnableChild and setChildState act on.
	 */
	public static int switchableChildCount() {
		return CHILD_TEXT_RESOURCES.length - 1;
	}

	public static int getChildNameResId(int childPosition) {
		return CHILD_TEXT_RESOURCES[childPosition];
	}

	/**
	 * The switch matches the label resource, so it follows CHILD_TEXT_RESOURCES order. A missing
	 * setting reads as the default 0 and so as disabled. A position with no case, such as the
	 * timeout row, returns false.
	 */
	public static boolean isEnableChild(Context context, int childPosition) {
		boolean ret = false;

		switch (CHILD_TEXT_RESOURCES[childPosition]) {
		case R.string.EnableAutoRotateScreen:
			ret = (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
			break;
		case R.string.EnableAutomaticBrightness:
			ret = (Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == 1);
			break;
		}

		return ret;
	}

	/**
	 * Auto-rotation goes through DisplayUtil. Brightness mode is written straight to system
	 * settings as 1 for automatic and 0 for manual. Other positions do nothing.
	 */
	public static void setChildState(Context context, int childPosition, boolean enable) {
		switch (CHILD_TEXT_RESOURCES[childPosition]) {
		case R.string.EnableAutoRotateScreen:
			DisplayUtil.enableScreenAutoRotation(context, enable);
			break;
		case R.string.EnableAutomaticBrightness:
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, enable ? 1 : 0);
			break;
		}
	}

	public DisplayGroupAdapter(Context context, SettingElvAdapter owner, SettingEntry settingEntry) {
		super(context, owner, settingEntry);
	}

	@Override
	public Object getChild(int childPosition) {
		// No child object is exposed; rows are built from the entry in getChildView.
		return null;
	}

	@Override
	public long getChildId(int childPosition) {
		// The string resource id doubles as the child id, so each row's id stays fixed while the
		// arrays are unchanged.
		return CHILD_TEXT_RESOURCES[childPosition];
	}

	@Override
	public View getChildView(int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh view is inflated on every call and convertView is not reused. This keeps
		// listeners from an earlier row off the new controls.
		ViewGroup ret = (ViewGroup) inflater.inflate(CHILD_LAYOUT_RESOURCES[childPosition], null);
		CompoundButton tempCompButton = null;
		SeekBar tempSeekBar = null;
		EditText tempEditText = null;

		switch (CHILD_LAYOUT_RESOURCES[childPosition]) {
		case R.layout.compoundbutton_child_item:
			tempCompButton = (CompoundButton) ret.findViewById(R.id.CompoundButtonItem);
			// The position tag lets the shared onCheckedChanged find which entry field to update.
			tempCompButton.setTag(CHILD_VIEW_POSITION_TAG.hashCode(), childPosition);
			tempCompButton.setText(CHILD_TEXT_RESOURCES[childPosition]);

			try {
				// Field.getInt on the public field named for this row. A value of 1 means checked.
				// A missing or non-int field throws, and the error is only logged.
				tempCompButton.setChecked(mEntry.getClass().getField(CHILD_ENTRY_FIELDS[childPosition]).getInt(mEntry) == 1);
				tempCompButton.setOnCheckedChangeListener(this);
			} catch (Exception e) {
				LogUtil.e(TAG, e.getLocalizedMessage());
			}
			break;
		case R.layout.display_item_child_automatic_brightness:
			tempCompButton = (CompoundButton) ret.findViewById(R.id.AutomaticBrightness);
			tempCompButton.setOnCheckedChangeListener(this);
			tempCompButton.setTag(CHILD_VIEW_POSITION_TAG.hashCode(), childPosition);

			tempSeekBar = (SeekBar) ret.findViewById(R.id.BlBrightness);
			// The slider range 0–255 maps straight onto settingBlBrightness. When brightness
			// change is not allowed, the slider is hidden and never gets a listener.
			if (Common.isEnableBrightnessChange()) {
				tempSeekBar.setMax(255);
				tempSeekBar.setProgress(mEntry.settingBlBrightness);
				tempSeekBar.setOnSeekBarChangeListener(this);
				tempSeekBar.setTag(CHILD_VIEW_POSITION_TAG.hashCode(), childPosition);
			} else {
				tempSeekBar.setVisibility(View.GONE);
			}

			try {
				tempCompButton.setChecked(mEntry.getClass().getField(CHILD_ENTRY_FIELDS[childPosition]).getInt(mEntry) == 1);
				tempCompButton.setOnCheckedChangeListener(this);
			} catch (Exception e) {
				LogUtil.e(TAG, e.getLocalizedMessage());
			}
			break;
		case R.layout.edittext_child_item:
			tempEditText = (EditText) ret.findViewById(R.id.EditTextItem);

			try {
				int backlightTimeout = mEntry.getClass().getField(CHILD_ENTRY_FIELDS[childPosition]).getInt(mEntry);

				// A timeout of 0 leaves the field empty so the hint shows. afterTextChanged turns
				// empty text back into 0.
				if (backlightTimeout != 0) {
					tempEditText.setText(String.valueOf(mEntry.getClass().getField(CHILD_ENTRY_FIELDS[childPosition]).getInt(mEntry)));
				}
				tempEditText.setTag(CHILD_VIEW_POSITION_TAG.hashCode(), childPosition);
				// This is the position afterTextChanged writes to.
				mSettingTimeoutBlChildPos = childPosition;
				tempEditText.setHint(R.string.SettingTimeoutBl);
				tempEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
				tempEditText.addTextChangedListener(this);
			} catch (Exception e) {
				LogUtil.e(TAG, e.getLocalizedMessage());
			}
			break;
		}

		// The root view is tagged as well, so the position can be read from the whole row.
		ret.setTag(CHILD_VIEW_POSITION_TAG.hashCode(), childPosition);

		return ret;
	}

	@Override
	public int getChildrenCount() {
		return CHILD_TEXT_RESOURCES.length;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(boolean isExpanded, View convertView, ViewGroup parent) {
		ViewGroup ret = (ViewGroup) convertView;

		// Unlike child rows, the group header reuses convertView and only resets its title text.
		if (ret == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ret = (ViewGroup) inflater.inflate(R.layout.textview_item, null);
		}

		TextView tempTextView = (TextView) ret.findViewById(R.id.TextViewItem);
		tempTextView.setText(R.string.Display);

		return ret;
	}

	@Override
	public boolean isChildSelectable(int childPosition) {
		return true;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag set in getChildView gives the row. For example, position 1 writes
		// enableAutomaticBrightness = 1 when checked.
		int childPosition = (Integer) buttonView.getTag(CHILD_VIEW_POSITION_TAG.hashCode());

		try {
			mEntry.getClass().getField(CHILD_ENTRY_FIELDS[childPosition]).setInt(mEntry, isChecked ? 1 : 0);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getLocalizedMessage());
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// This also runs for setProgress calls, not only user drags, since fromUser is ignored.
		mEntry.settingBlBrightness = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// For example, typing "45" stores 45 in settingTimeoutBlSecond.
		int childPosition = mSettingTimeoutBlChildPos;
		try {
			// Empty text is stored as 0, the value an empty field shows. Text that parseInt
			// cannot read makes it throw. The error is logged and the entry keeps its old value.
			String text = s.toString();
			int blTimeout = text.isEmpty() ? 0 : Integer.parseInt(text);
			mEntry.getClass().getField(CHILD_ENTRY_FIELDS[childPosition]).setInt(mEntry, blTimeout);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getLocalizedMessage());
		}
	}
}
