package jp.co.dalteza.droidsearch.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import jp.co.dalteza.droidsearch.Common;
import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.util.PreferenceUtil;

/**
 * Lets the user pick how many days lie between automatic talk-data updates. The choice is stored
 * at once as "pref.sync_interval_day" (the number of days as a string) in "droid_setting".
 */
public class SelectAutoUpdateIntervalDialog implements DialogInterface.OnClickListener {
	private Context mContext;
	private int[] mIntervalDays;
	private AlertDialog mDialog;

	/**
	 * currentDays marks the current choice; null or an unknown value marks none.
	 */
	public SelectAutoUpdateIntervalDialog(Context context, String currentDays) {
		Resources resources = context.getResources();
		mContext = context;
		mIntervalDays = resources.getIntArray(R.array.sync_interval_day_values);

		String[] items = new String[mIntervalDays.length];
		int checkedItem = -1;

		for (int i = 0; i < mIntervalDays.length; i++) {
			items[i] = resources.getQuantityString(R.plurals.sync_interval_item, mIntervalDays[i], mIntervalDays[i]);

			if (String.valueOf(mIntervalDays[i]).equals(currentDays)) {
				checkedItem = i;
			}
		}

		mDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.sync_interval_title)
				.setSingleChoiceItems(items, checkedItem, this)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	public void show() {
		mDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which >= 0 && which < mIntervalDays.length) {
			PreferenceUtil.writePref(mContext, Common.PreferenceName, Common.PREF_SYNC_INTERVAL_DAY, String.valueOf(mIntervalDays[which]));
			dialog.dismiss();
		}
	}
}
