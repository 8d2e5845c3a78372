package jp.co.dalteza.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.dalteza.activity.AdMobBlankActivity;
import jp.co.dalteza.view.R;

@RunWith(RobolectricTestRunner.class)
public class LibraryWindowTest {
	private final Context mApp = RuntimeEnvironment.getApplication();
	private final List<Integer> mSelected = new ArrayList<Integer>();
	private final List<Integer> mStates = new ArrayList<Integer>();

	private class TestWindow extends AbstractWindow {
		TestWindow() {
			super(mApp);
		}

		@Override
		protected void selectButton(int which) {
			mSelected.add(which);
		}
	}

	private class TestAdmobWindow extends AbstractAdmobWindow {
		TestAdmobWindow() {
			super(mApp, "test-unit");
		}

		@Override
		protected void selectButton(int which) {
			mSelected.add(which);
		}
	}

	private List<android.view.View> overlays() {
		return ((ShadowWindowManagerImpl) Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@Test
	public void windowShowsAsOverlayButtonsReachSelectButtonAndOutsideTapCancels() {
		TestWindow window = new TestWindow();
		window.setOnStateChangeListener((w, state) -> mStates.add(state));
		window.show();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup root = (ViewGroup) window.getWindowFrame().getRootView();
		assertTrue(overlays().contains(root));

		root.findViewById(R.id.Evl_ButtonOk).performClick();
		root.findViewById(R.id.Evl_ButtonCancel).performClick();
		window.setShowButtonType(AbstractWindow.Show_Button_Close);
		root.findViewById(R.id.Evl_ButtonClose).performClick();
		assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE), mSelected);

		// a tap above the frame is outside: nothing while not cancelable, else Cancel and hide
		window.setCanceledOnTouchOutside(false);
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(window.isShowing());
		window.setCanceledOnTouchOutside(true);
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(4, mSelected.size());
		assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) mSelected.get(3));
		assertFalse(window.isShowing());
		assertFalse(overlays().contains(root));
		assertEquals(Arrays.asList(AbstractWindow.State_Show, AbstractWindow.State_Hide), mStates);
	}

	@Test
	public void admobWindowWaitsForBlankActivityThenShowsContentAndAd() throws Exception {
		TestAdmobWindow window = new TestAdmobWindow();
		TextView content = new TextView(mApp);
		window.getWindowFrame().addView(content);
		window.show();

		// no blank activity yet: it is launched and the window waits for it
		Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AdMobBlankActivity.class.getName(), launched.getComponent().getClassName());
		assertFalse(window.isShowing());
		awaitWaitingThread();
		ActivityController<AdMobBlankActivity> blank = Robolectric.buildActivity(AdMobBlankActivity.class, launched).setup();

		long end = System.currentTimeMillis() + 5000;
		while (!window.isShowing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(window.isShowing());
		ViewGroup root = (ViewGroup) content.getRootView();
		assertTrue(overlays().contains(root));
		assertSame(window.getWindowFrame(), content.getParent());
		ViewGroup container = (ViewGroup) root.findViewById(R.id.Evl_AdMobContainer);
		assertTrue(container.getChildAt(0) instanceof AdView);

		window.hide();
		assertEquals(0, container.getChildCount());
		assertFalse(overlays().contains(root));
		blank.pause().stop().destroy();
	}

	private static void awaitWaitingThread() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getState() == Thread.State.WAITING && Arrays.toString(thread.getStackTrace()).contains(AbstractAdmobWindow.class.getName())) {
					return;
				}
			}
			Thread.sleep(10);
		}
		fail("no thread waits for the blank activity");
	}
}
