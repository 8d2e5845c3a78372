package jp.co.dalteza.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.co.dalteza.droidsearch.MainActivity;
import jp.co.dalteza.view.R;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerPreferenceTest {
	private static final String KEY = "pref.droid_transparent_rate";

	private static void touch(View button, int action) {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void holdingAButtonStepsTheRateAndReleaseStoresIt() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		NumberPickerPreference preference = (NumberPickerPreference) activity.getPreferenceScreen().findPreference(KEY);
		View row = preference.getView(null, activity.getListView());
		TextView number = (TextView) row.findViewById(R.id.Evl_NumberText);
		View increase = row.findViewById(R.id.Evl_IncreaseButton);
		View decrease = row.findViewById(R.id.Evl_DecreaseButton);
		SharedPreferences prefs = activity.getSharedPreferences("droid_setting", Context.MODE_PRIVATE);
		assertEquals("0", number.getText().toString());

		// one step on press, then repeats after 500 ms, 450 ms ... while held
		touch(increase, MotionEvent.ACTION_DOWN);
		assertEquals("1", number.getText().toString());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS);
		assertEquals("3", number.getText().toString());
		assertFalse(prefs.contains(KEY));
		touch(increase, MotionEvent.ACTION_UP);
		assertEquals(3, prefs.getInt(KEY, -1));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("3", number.getText().toString());

		// going down stops at 0
		touch(decrease, MotionEvent.ACTION_DOWN);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		touch(decrease, MotionEvent.ACTION_CANCEL);
		assertEquals("0", number.getText().toString());
		assertEquals(0, prefs.getInt(KEY, -1));
	}
}
