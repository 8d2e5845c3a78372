package jp.co.dalteza.droidsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings screen as a user taps its entries: each goes through PreferenceScreen.onItemClick,
 * as the screen's list does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
	private MainActivity mActivity;

	/** The entry's position in the screen's list, or -1 while it is not shown. */
	private int position(String key) {
		ListAdapter adapter = mActivity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				return i;
			}
		}
		return -1;
	}

	private void tap(String key) {
		PreferenceScreen screen = mActivity.getPreferenceScreen();
		int i = position(key);
		screen.onItemClick(mActivity.getListView(), null, i, screen.getRootAdapter().getItemId(i));
		ShadowLooper.idleMainLooper();
	}

	private void pick(String key, int item) {
		tap(key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	private Intent nextService() {
		return shadowOf(mActivity).getNextStartedService();
	}

	@Test
	public void everyEntryWorksAsTapped() throws Exception {
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// onResume's worker thread puts the password entries in place
		for (int i = 0; i < 100 && position("register_authentication_password") < 0; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		SharedPreferences prefs = mActivity.getSharedPreferences("droid_setting", 0);
		while (nextService() != null) {
			// drops the starts made while the screen opened
		}

		tap("pref.show_droid");
		Intent show = nextService();
		assertEquals(DroidSearchService.class.getName(), show.getComponent().getClassName());
		assertEquals("act_show", show.getAction());
		tap("pref.show_droid");
		assertEquals("act_hide", nextService().getAction());

		pick("pref.android_action", 2);
		assertEquals("2", prefs.getString("pref.android_action", null));
		pick("pref.textsize", 3);
		assertEquals("18", prefs.getString("pref.textsize", null));

		tap("pref.update_talkdata_immediately");
		Intent sync = nextService();
		assertEquals(NwTalkDataSyncService.class.getName(), sync.getComponent().getClassName());
		assertEquals("action.sync_nw_talkdata_time", sync.getAction());

		tap("favorite_device_settings");
		assertEquals(SettingEditActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		tap("manage_password_list");
		assertEquals(ManagePasswordActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

		tap("register_authentication_password");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		ShadowLooper.idleMainLooper();

		tap("show_license");
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(licence.isShowing());
		assertEquals(mActivity.getString(R.string.license_title), shadowOf(licence).getTitle().toString());
		assertTrue(shadowOf(licence).getMessage().toString().contains("Apache License"));
	}
}
