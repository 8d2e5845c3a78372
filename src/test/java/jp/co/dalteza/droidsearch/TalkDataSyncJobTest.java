package jp.co.dalteza.droidsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalteza.droidsearch.provider.TalkDataProvider;
import jp.co.dalteza.stubs.TalkDataServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * "Update talk data now": NwTalkDataSyncService fetches the talk data from the server stand-in
 * and the droid's query finds the new lines.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkDataSyncJobTest {
	private static final String NEW_LINE = "Lunch time! Anything to look up?";
	private TalkDataServerStub mServer;
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mServer = TalkDataServerStub.start(new File("stubs/talkdata.xml"));
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** What the droid may say in English at noon, by DroidController_Talk's selection. */
	private List<String> talkAtNoon() {
		String[] args = {"en", "*2024*", "*06*", "*15*", "*12*", "*30*", "*35*"};
		List<String> lines = new ArrayList<String>();
		Cursor c = TalkDataProvider.query(mContext.getContentResolver(), "talk_data", new String[]{"content"},
				DroidController_Talk.TalkDataSelection, args, null);
		while (c.moveToNext()) {
			lines.add(c.getString(0));
		}
		c.close();
		return lines;
	}

	private int installedXmlCount() {
		Cursor c = TalkDataProvider.query(mContext.getContentResolver(), "installed_xml", null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/** Runs one command of the service and waits for its worker thread to finish it. */
	private void runSync(Intent intent) throws Exception {
		NwTalkDataSyncService service = Robolectric.buildService(NwTalkDataSyncService.class, intent).create().startCommand(0, 1).get();
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
		service.onDestroy();
	}

	private void setServerUrl(String url) {
		mContext.getSharedPreferences("droid_setting", Context.MODE_PRIVATE).edit().putString("pref.talkdata_server_url", url).commit();
	}

	@Test
	public void updateNowFetchesNewLinesFromTheServer() throws Exception {
		setServerUrl(mServer.getUrl());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PreferenceScreen screen = activity.getPreferenceScreen();
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == screen.findPreference("pref.update_talkdata_immediately")) {
				screen.onItemClick(activity.getListView(), null, i, adapter.getItemId(i));
			}
		}
		ShadowLooper.idleMainLooper();
		Intent intent;
		do {
			intent = shadowOf(activity).getNextStartedService();
		} while (!NwTalkDataSyncService.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
		assertFalse(talkAtNoon().contains(NEW_LINE));

		runSync(intent);

		assertTrue(talkAtNoon().contains(NEW_LINE));
	}

	@Test
	public void serverErrorLeavesTheTalkDataAsItWas() throws Exception {
		// the preset goes in on the provider's own thread; installed_xml gets its row last
		for (int i = 0; i < 100 && installedXmlCount() == 0; i++) {
			Thread.sleep(50);
		}
		List<String> before = talkAtNoon();
		setServerUrl(mServer.getUrl() + ".missing");

		runSync(new Intent(mContext, NwTalkDataSyncService.class).setAction("action.sync_nw_talkdata_time"));

		assertFalse(before.isEmpty());
		assertEquals(before, talkAtNoon());
	}

	@Test
	public void intervalSchedulesTheNextSync() throws Exception {
		SharedPreferences prefs = mContext.getSharedPreferences("droid_setting", Context.MODE_PRIVATE);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
		long day = 24L * 60 * 60 * 1000;
		long later = System.currentTimeMillis() + day / 2;
		prefs.edit().putString("pref.sync_interval_day", "3").putLong(Common.PREF_NEXT_SYNC_TIME_MS, later).commit();

		// the plain start keeps a time still to come
		runSync(new Intent(mContext, NwTalkDataSyncService.class));
		assertEquals(later, alarms.getNextScheduledAlarm().triggerAtTime);

		// a changed interval counts from now
		runSync(new Intent(mContext, NwTalkDataSyncService.class).setAction("action.update_sync_data_time"));
		assertTrue(alarms.getNextScheduledAlarm().triggerAtTime > later + 2 * day);

		prefs.edit().putString("pref.sync_interval_day", "0").commit();
		runSync(new Intent(mContext, NwTalkDataSyncService.class).setAction("action.update_sync_data_time"));
		assertNull(alarms.getNextScheduledAlarm());
	}
}
