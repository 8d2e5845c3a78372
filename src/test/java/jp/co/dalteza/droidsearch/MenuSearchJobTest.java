package jp.co.dalteza.droidsearch;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.view.DrawImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tap on the overlay droid opens its menu (DroidController_Menu); "Search" sends a word to the result window's
 * WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuSearchJobTest {
	private static final String URL = "https://www.google.com/search?q=";
	private Intent mShowIntent;
	private DroidSearchService mService;
	private ShadowWindowManagerImpl mWm;

	/** As the start does: "show droid" on in MainActivity starts the service with act_show. */
	private View startDroid() throws Exception {
		if (mShowIntent == null) {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			activity.getPreferenceScreen().getSharedPreferences().edit().putBoolean("pref.show_droid", true).commit();
			do {
				mShowIntent = shadowOf(activity).getNextStartedService();
			} while (mShowIntent.getComponent() == null || !DroidSearchService.class.getName().equals(mShowIntent.getComponent().getClassName()));
		}
		mService = Robolectric.buildService(DroidSearchService.class, mShowIntent).create().startCommand(0, 1).get();
		mWm = Shadow.extract(mService.getSystemService(Context.WINDOW_SERVICE));
		// The service turns logging off; on again, the control thread's log tells when the droid is at its random work.
		LogUtil.logoutput(Log.DEBUG);
		await(() -> log("next action: .*"));
		for (View v : mWm.getViews()) {
			if (v.getClass() == DrawImageView.class) {
				return v;
			}
		}
		return null;
	}

	@After
	public void stop() {
		if (mService != null) {
			mService.onDestroy();
		}
	}

	private interface Probe<T> {
		T get();
	}

	/** Idles the main looper until probe gives non-null, for at most 60 s (an ad holds the droid 30 s). */
	private static <T> T await(Probe<T> probe) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			T ret = probe.get();
			if (ret != null) {
				return ret;
			}
			Thread.sleep(20);
		}
		fail("timed out");
		return null;
	}

	private View window(int id) throws Exception {
		return await(() -> {
			for (View v : mWm.getViews()) {
				if (v.findViewById(id) != null) {
					return v;
				}
			}
			return null;
		});
	}

	private static String log(String regex) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("droidSearch")) {
			if (item.msg.matches(regex)) {
				return item.msg;
			}
		}
		return null;
	}

	private static MotionEvent event(long down, long time, int action, float x, float y) {
		return MotionEvent.obtain(down, time, action, x, y, 0);
	}

	/**
	 * A short tap where the droid stands, sliding it to toY: the finger moves once the droid follows
	 * it (the drag's log line), as a user sees it picked up, and goes up once it is in that half.
	 */
	private View tapDroid(View droid, int toY) throws Exception {
		DisplayMetrics display = mService.getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) droid.getLayoutParams();
		float x = params.x + display.widthPixels / 2;
		float y = params.y + display.heightPixels / 2;
		ShadowLog.clear();
		long t = SystemClock.uptimeMillis();
		droid.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
		await(() -> log("TouchXY=.*"));
		droid.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_MOVE, x, toY));
		// Window y is measured from the middle of the display.
		await(() -> (params.y < 0) == (toY < display.heightPixels / 2) ? true : null);
		droid.dispatchTouchEvent(event(t, t + 100, MotionEvent.ACTION_UP, x, toY));
		return window(R.id.MenuListLayout);
	}

	/** Menu "Search", the word typed, then sent by the button or by the keyboard's search action. */
	private View search(View menu, String word, boolean byKeyboard) throws Exception {
		menu.findViewById(R.string.search_str).performClick();
		View search = window(R.id.SearchWordET);
		EditText edit = search.findViewById(R.id.SearchWordET);
		edit.setText(word);
		if (byKeyboard) {
			edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		} else {
			search.findViewById(R.id.SearchBtn).performClick();
		}
		return window(R.id.SearchResultWV);
	}

	/** A tap at a point of the screen on a window's root: raw coordinates on the screen, the view's in the window. */
	private static void tapOnScreen(View root, int x, int y) {
		int[] at = new int[2];
		root.getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		MotionEvent down = event(t, t, MotionEvent.ACTION_DOWN, x, y);
		down.offsetLocation(-at[0], -at[1]);
		root.dispatchTouchEvent(down);
	}

	private static int y(View window) {
		return ((WindowManager.LayoutParams) window.getLayoutParams()).y;
	}

	@Test
	public void tapOpensMenuAndSearchLoadsTheWord() throws Exception {
		View droid = startDroid();
		View menu = tapDroid(droid, 400);

		ViewGroup list = menu.findViewById(R.id.MenuListLayout);
		String[] labels = {"Gmail", "Search", "Change device settings", "Passwords", "Schedule"};
		assertEquals(labels.length, list.getChildCount());
		for (int i = 0; i < labels.length; i++) {
			View item = list.getChildAt(i);
			assertEquals(labels[i], ((TextView) ((ViewGroup) item.findViewById(R.id.Evl_WindowButtonContentArea)).getChildAt(0)).getText().toString());
			assertNotNull(((ImageView) item.findViewById(R.id.Evl_WindowButtonIcon)).getDrawable());
		}
		// The droid in the lower half: the menu goes above it.
		assertTrue(y(menu) < y(droid));

		View result = search(menu, "droid search & more", false);
		assertEquals(URL + "droid%20search%20%26%20more", shadowOf((WebView) result.findViewById(R.id.SearchResultWV)).getLastLoadedUrl());
		assertFalse(mWm.getViews().contains(menu));
	}

	@Test
	public void searchWindowKeptByTitleTapClosedByTapBelowIt() throws Exception {
		tapDroid(startDroid(), 400).findViewById(R.string.search_str).performClick();
		View search = window(R.id.SearchWordET);
		// The window is as tall as the display, its box (title, field, buttons) in the middle.
		View title = search.findViewById(jp.co.dalteza.view.R.id.Evl_WindowTitle);
		View box = search.findViewById(jp.co.dalteza.view.R.id.Evl_VisibleWindow);
		int[] at = new int[2];
		title.getLocationOnScreen(at);
		tapOnScreen(search, at[0] + title.getWidth() / 2, at[1] + title.getHeight() / 2);
		assertTrue(mWm.getViews().contains(search));
		box.getLocationOnScreen(at);
		tapOnScreen(search, at[0] + box.getWidth() / 2, at[1] + box.getHeight() + 10);
		assertFalse(mWm.getViews().contains(search));
	}

	@Test
	public void resultWindowButtons() throws Exception {
		View result = search(tapDroid(startDroid(), 400), "android", false);
		WebView web = result.findViewById(R.id.SearchResultWV);
		ShadowWebView shadowWeb = shadowOf(web);

		result.findViewById(R.id.ReloadBtn).performClick();
		assertEquals(1, shadowWeb.getReloadInvocations());
		result.findViewById(R.id.HelpBtn).performClick();
		assertEquals(View.VISIBLE, result.findViewById(R.id.HelpContent).getVisibility());
		result.findViewById(R.id.HelpHideBtn).performClick();
		assertEquals(View.GONE, result.findViewById(R.id.HelpContent).getVisibility());

		// Back and forward are enabled when a finished page has history that way; a press disables them.
		View back = result.findViewById(R.id.BackBtn);
		View forward = result.findViewById(R.id.ForwardBtn);
		shadowWeb.pushEntryToHistory(URL + "android");
		shadowWeb.pushEntryToHistory("https://www.android.com/");
		shadowWeb.getWebViewClient().onPageFinished(web, web.getUrl());
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());
		back.performClick();
		assertEquals(1, shadowWeb.getGoBackInvocations());
		assertFalse(back.isEnabled());
		shadowWeb.getWebViewClient().onPageFinished(web, web.getUrl());
		assertTrue(forward.isEnabled());

		// "Browser" hands the current page to ACTION_VIEW and closes the window.
		result.findViewById(R.id.ViewByBrowserBtn).performClick();
		Intent view;
		do {
			view = shadowOf(mService).getNextStartedActivity();
		} while (!Intent.ACTION_VIEW.equals(view.getAction()));
		assertEquals(URL + "android", view.getDataString());
		assertFalse(mWm.getViews().contains(result));
	}

	@Test
	public void closedResultSizeComesBackAtNextStart() throws Exception {
		View result = search(tapDroid(startDroid(), 400), "first", false);
		long t = SystemClock.uptimeMillis();
		View right = result.findViewById(R.id.RightTrigger);
		right.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 100, 100));
		right.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_MOVE, 130, 100));
		View bottom = result.findViewById(R.id.BottomTrigger);
		bottom.dispatchTouchEvent(event(t, t + 100, MotionEvent.ACTION_DOWN, 100, 100));
		bottom.dispatchTouchEvent(event(t, t + 150, MotionEvent.ACTION_MOVE, 100, 60));
		result.findViewById(R.id.CloseSearchResultBtn).performClick();
		assertFalse(mWm.getViews().contains(result));
		mService.onDestroy();

		// An empty word goes through as typed.
		result = search(tapDroid(startDroid(), 400), "", true);
		assertEquals(URL, shadowOf((WebView) result.findViewById(R.id.SearchResultWV)).getLastLoadedUrl());
		// WebViewWidth x WebViewHeight (280 x 320 dp, at mdpi) as dragged before: 30 wider, 40 lower.
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) result.getLayoutParams();
		assertEquals(280 + 30, params.width);
		assertEquals(320 - 40, params.height);
	}

	@Test
	public void upperHalfMenuBelowAndOutsideTapBackToRandomWork() throws Exception {
		View droid = startDroid();
		View menu = tapDroid(droid, 60);
		assertTrue(y(menu) > y(droid));

		// A tap at the screen's top-left corner, above the menu's box, delivered to the menu window.
		ShadowLog.clear();
		long t = SystemClock.uptimeMillis();
		menu.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 1, 1));
		assertFalse(mWm.getViews().contains(menu));
		// Random work again, once the ad the menu asked for is done: freeze, move, action, go out or talk.
		await(() -> log("next action: [01246]"));
	}
}
