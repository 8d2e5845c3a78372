package jp.co.dalteza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.dalteza.dialog.AbstractAdmobAlertDialog;
import jp.co.dalteza.droidsearch.MainActivity;
import jp.co.dalteza.view.R;

@RunWith(RobolectricTestRunner.class)
public class AdmobScreensTest {
	public static class ContentActivity extends AbstractAdmobActivity {
		TextView content;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			content = new TextView(this);
			setContentView(content);
		}

		@Override
		protected String getAdmobKey() {
			return "test-unit";
		}
	}

	private static View firstAd(View root) {
		return ((ViewGroup) root.findViewById(R.id.Evl_AdMobContainer)).getChildAt(0);
	}

	@Test
	public void admobActivityPutsContentInFrameAndAdInContainer() {
		ActivityController<ContentActivity> controller = Robolectric.buildActivity(ContentActivity.class).setup();
		ContentActivity activity = controller.get();
		assertEquals(R.id.evl_window_frame, ((View) activity.content.getParent()).getId());
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.Evl_AdMobContainer);
		assertEquals(1, container.getChildCount());
		assertTrue(container.getChildAt(0) instanceof AdView);

		controller.pause().stop().destroy();
		assertEquals(0, container.getChildCount());
	}

	@Test
	public void admobActivityReplacesItsContentOnASecondSetContentView() {
		ContentActivity activity = Robolectric.buildActivity(ContentActivity.class).setup().get();
		activity.setContentView(R.layout.evl_seek_dialog_layout);
		activity.setContentView(R.layout.evl_seek_dialog_layout);
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.evl_window_frame)).getChildCount());
	}

	@Test
	public void preferenceActivityAndAlertDialogOpenWithTheirAd() {
		Activity main = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(firstAd(main.getWindow().getDecorView()) instanceof AdView);

		Activity activity = Robolectric.buildActivity(ContentActivity.class).setup().get();
		AbstractAdmobAlertDialog dialog = new AbstractAdmobAlertDialog(activity, "test-unit") {
		};
		TextView content = new TextView(activity);
		dialog.setView(content);
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		View frame = (View) content.getParent();
		assertEquals(R.id.Evl_WindowFrame, frame.getId());
		assertTrue(firstAd((View) frame.getParent()) instanceof AdView);
	}
}
