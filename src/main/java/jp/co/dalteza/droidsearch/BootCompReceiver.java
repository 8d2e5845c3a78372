/*
 * Restarts the droid after device boot: on BOOT_COMPLETED it starts DroidSearchService with action
 * "act_show", but only when "pref.show_droid" in "droid_setting" is true (absent counts as false);
 * any other or null intent is ignored.
 */
package jp.co.dalteza.droidsearch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.dalteza.util.PreferenceUtil;

/**
 * 端末再起動時のコンポーネント呼び出しを受けるレシーバー.
 */
public class BootCompReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// BOOT_COMPLETEDの時はサービスを開始
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent == null ? null : intent.getAction())) {
			boolean show = PreferenceUtil.readPrefBoolean(context,
					"droid_setting",
					"pref.show_droid", false);

			if (show) {
				Intent startIntent = new Intent();
				startIntent.setClass(context, DroidSearchService.class);
				startIntent.setAction("act_show");
				context.startService(startIntent);
			}
		}
	}
}
