package jp.co.dalteza.droidsearch;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.dalteza.droidsearch.provider.TalkDataProvider;
import jp.co.dalteza.util.Constant;
import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.PreferenceUtil;

/**
 * Brings the talk data up to date from the talk-data server, whose address is the setting
 * "pref.talkdata_server_url" in "droid_setting"; without it nothing is fetched.
 * <ul>
 * <li>no action or "action.update_sync_data_time": schedules the next automatic sync from
 * "pref.sync_interval_day" (days; none or 0 cancels it). The plain start keeps a stored time
 * still to come, the update action counts the interval from now.</li>
 * <li>"action.sync_nw_talkdata_time": fetches the talk-data XML into TalkDataProvider. With
 * "extra.long.sync_time" 0 it is a sync asked for now; otherwise it is the scheduled one, which
 * runs only while automatic update is on and then schedules the next.</li>
 * </ul>
 * Commands run one at a time off the UI thread.
 */
public class NwTalkDataSyncService extends IntentService {
	private static final String TAG = "NwTalkDataSyncService";
	private static final String ACTION_UPDATE_SYNC_DATA_TIME = "action.update_sync_data_time";
	private static final String ACTION_SYNC_NW_TALKDATA_TIME = "action.sync_nw_talkdata_time";
	private static final String EXTRA_LONG_SYNC_TIME = "extra.long.sync_time";
	private static final String PREF_TALKDATA_SERVER_URL = "pref.talkdata_server_url";
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	public NwTalkDataSyncService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = (intent != null) ? intent.getAction() : null;

		if (ACTION_SYNC_NW_TALKDATA_TIME.equals(action)) {
			long syncTime = intent.getLongExtra(EXTRA_LONG_SYNC_TIME, 0);

			if (syncTime == 0) {
				syncTalkData();
			} else if (PreferenceUtil.readPrefBoolean(this, Common.PreferenceName, Common.PREF_AUTO_UPDATE_TALKDATA, false)) {
				syncTalkData();
				scheduleNextSync(true);
			} else {
				// automatic update was turned off after this alarm was set
				cancelNextSync();
			}
		} else if (ACTION_UPDATE_SYNC_DATA_TIME.equals(action)) {
			scheduleNextSync(true);
		} else if (action == null) {
			scheduleNextSync(false);
		}
	}

	/**
	 * An answer other than 200 leaves the stored talk data as it was.
	 */
	private void syncTalkData() {
		String serverUrl = PreferenceUtil.readPrefString(this, Common.PreferenceName, PREF_TALKDATA_SERVER_URL);

		if (serverUrl == null || serverUrl.length() == 0) {
			LogUtil.w(TAG, "no talk-data server set");
			return;
		}

		HttpURLConnection connection = null;
		InputStream stream = null;

		try {
			connection = (HttpURLConnection) new URL(serverUrl).openConnection();
			connection.setConnectTimeout(Constant.CONN_TIMEOUT);
			connection.setReadTimeout(Constant.SO_TIMEOUT);

			int statusCode = connection.getResponseCode();

			if (statusCode == HttpURLConnection.HTTP_OK) {
				stream = connection.getInputStream();
				TalkDataProvider.expandTalkData(this, stream);
			} else {
				LogUtil.w(TAG, "talk-data server answered " + statusCode);
			}
		} catch (IOException e) {
			LogUtil.e(TAG, e.getLocalizedMessage());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * fromNow false keeps a stored time that is still to come, so a restart does not push the
	 * sync back.
	 */
	private void scheduleNextSync(boolean fromNow) {
		long intervalDays = 0;
		String intervalStr = PreferenceUtil.readPrefString(this, Common.PreferenceName, Common.PREF_SYNC_INTERVAL_DAY);

		try {
			if (intervalStr != null) {
				intervalDays = Long.parseLong(intervalStr.trim());
			}
		} catch (NumberFormatException e) {
			LogUtil.w(TAG, "bad sync interval: " + intervalStr);
		}

		if (intervalDays <= 0) {
			cancelNextSync();
		} else {
			long now = System.currentTimeMillis();
			long nextSyncTime = PreferenceUtil.readPrefLong(this, Common.PreferenceName, Common.PREF_NEXT_SYNC_TIME_MS, 0);

			if (fromNow || nextSyncTime <= now) {
				nextSyncTime = now + intervalDays * DAY_MS;
			}

			PreferenceUtil.writePref(this, Common.PreferenceName, Common.PREF_NEXT_SYNC_TIME_MS, nextSyncTime);

			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC, nextSyncTime, createSyncIntent(nextSyncTime));
		}
	}

	private void cancelNextSync() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(createSyncIntent(0));
		PreferenceUtil.writePref(this, Common.PreferenceName, Common.PREF_NEXT_SYNC_TIME_MS, 0L);
	}

	/**
	 * One alarm at a time: every sync intent matches the same PendingIntent.
	 */
	private PendingIntent createSyncIntent(long syncTime) {
		Intent intent = new Intent(this, NwTalkDataSyncService.class);
		intent.setAction(ACTION_SYNC_NW_TALKDATA_TIME);
		intent.putExtra(EXTRA_LONG_SYNC_TIME, syncTime);

		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}

		return PendingIntent.getService(this, 0, intent, flags);
	}
}
