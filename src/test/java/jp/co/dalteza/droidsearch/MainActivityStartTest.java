package jp.co.dalteza.droidsearch;

import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.co.dalteza.preference.NumberPickerPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The launcher starts and shows its preferences from xml/preference, with the picker it adds in code. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
	@Test
	public void launcherShowsPreferences() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		PreferenceScreen screen = activity.getPreferenceScreen();
		assertEquals("droid_setting", screen.getPreferenceManager().getSharedPreferencesName());
		for (String key : new String[] {"pref.show_droid", "pref.android_action", "pref.textsize", "pref.update_talkdata_immediately",
				"favorite_device_settings", "manage_password_list", "show_license"}) {
			assertNotNull(key, screen.findPreference(key));
		}
		assertTrue(screen.findPreference("pref.droid_transparent_rate") instanceof NumberPickerPreference);

		ListView list = activity.getListView();
		assertTrue(list.getAdapter().getCount() > 10);
	}
}
