package jp.co.dalteza.droidsearch;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import jp.co.dalteza.droidsearch.provider.TalkDataProvider;
import jp.co.dalteza.tests.TestAnimationActivity;
import jp.co.dalteza.tests.TestLooksActivity;
import jp.co.dalteza.tests.TestMenuActivity;
import jp.co.dalteza.util.MediaUtil;
import jp.co.dalteza.view.AbstractSystemLayerView;
import jp.co.dalteza.view.DrawImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The overlay droid: DroidSearchService shows and hides it, its control thread draws and moves it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayDroidJobTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = mApp.getSharedPreferences("droid_setting", Context.MODE_PRIVATE);
	private final ShadowWindowManagerImpl mWm = Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE));
	private DroidSearchService mService;
	private DroidController mController;

	private void startService() {
		mService = Robolectric.buildService(DroidSearchService.class).create().get();
		mController = ReflectionHelpers.getField(mService, "mController");
	}

	@After
	public void stopService() {
		if (mService != null) {
			mService.onDestroy();
		}
	}

	/** Gives the service the start the app asked for, as the system would. */
	private Intent deliverStartedService() {
		Intent intent = shadowOf(mApp).getNextStartedService();
		if (intent != null) {
			mService.onStartCommand(intent, 0, 1);
		}
		return intent;
	}

	private View window(Class<?> type) {
		for (View view : mWm.getViews()) {
			if (type.isInstance(view)) {
				return view;
			}
		}
		return null;
	}

	/** The droid's threads run in real time: runs the main looper until the condition holds, for at most 5 s. */
	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return condition.getAsBoolean();
	}

	/** Draws each overlay window at its place on the screen, saves the picture under target/screens. */
	private Bitmap screenshot(String name) throws Exception {
		DisplayMetrics metrics = MediaUtil.getDefaultDisplayMetrics(mApp);
		Bitmap screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		for (View view : mWm.getViews()) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			new Canvas(screen).drawBitmap(bitmap, metrics.widthPixels / 2 + params.x - view.getWidth() / 2,
					metrics.heightPixels / 2 + params.y - view.getHeight() / 2, null);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return screen;
	}

	@Test
	public void notificationButtonsHideAndShowTheDroidAndSaveTheChoice() {
		startService();
		assertNotNull(window(DrawImageView.class));
		Notification notification = shadowOf(mService).getLastForegroundNotification();
		assertEquals(R.layout.notification_layout, notification.contentView.getLayoutId());
		View buttons = notification.contentView.apply(mApp, new FrameLayout(mApp));

		buttons.findViewById(R.id.btnHideRobot).performClick();
		assertEquals("act_hide", deliverStartedService().getAction());
		assertNull(window(DrawImageView.class));
		assertFalse(mPrefs.getBoolean("pref.show_droid", true));
		// the choice holds over a reboot
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(mApp).getNextStartedService());

		buttons.findViewById(R.id.btnShowRobot).performClick();
		assertEquals("act_show", deliverStartedService().getAction());
		assertNotNull(window(DrawImageView.class));
		assertTrue(mPrefs.getBoolean("pref.show_droid", false));
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals("act_show", shadowOf(mApp).getNextStartedService().getAction());
	}

	@Test
	public void screenOffHidesAndScreenOnShowsWithoutChangingTheChoice() {
		mPrefs.edit().putBoolean("pref.show_droid", true).commit();
		startService();

		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		assertEquals("act_hide", deliverStartedService().getAction());
		assertNull(window(DrawImageView.class));
		assertTrue(mPrefs.getBoolean("pref.show_droid", false));

		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertEquals("act_show", deliverStartedService().getAction());
		assertNotNull(window(DrawImageView.class));

		// hidden by the user, it stays hidden when the screen comes on
		mService.onStartCommand(new Intent("act_hide"), 0, 1);
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(mApp).getNextStartedService());
		assertNull(window(DrawImageView.class));
	}

	@Test
	public void showingDrawsTheDroidAtItsSavedPosition() throws Exception {
		// action mode 0 (the default) restores the position as the other modes do
		mPrefs.edit().putBoolean("pref.show_droid", false)
				.putInt("pref.last_position_x", 100).putInt("pref.last_position_y", 200).commit();
		startService();
		assertNull(window(DrawImageView.class));

		// holding the control thread's lock keeps random work (a walk) from moving the droid before the check
		synchronized (mController.mCtrlThreadMutex) {
			mService.onStartCommand(new Intent("act_show"), 0, 1);
			assertEquals(100, mController.mDroidView.getPositionX());
			assertEquals(200, mController.mDroidView.getPositionY());
		}
		// the control thread sizes the window to the standing droid and draws it
		View droid = window(DrawImageView.class);
		assertTrue(await(() -> droid.getWidth() > 0 && droid.getWidth() == mController.mDroidView.getWidth()));
		Bitmap screen = screenshot("overlay_standing.png");
		assertTrue(Color.alpha(screen.getPixel(100, 200)) > 0);
		assertEquals(0, Color.alpha(screen.getPixel(160, 235)));
	}

	@Test
	public void removingTheTransparencySettingLeavesTheDroidOpaque() {
		AbstractSystemLayerView droidView = Common.createDroidView(mApp);
		mPrefs.edit().putInt("pref.droid_transparent_rate", 30).commit();
		mPrefs.edit().remove("pref.droid_transparent_rate").commit();
		ShadowLooper.idleMainLooper();
		assertEquals(255, ((Paint) ReflectionHelpers.getField(droidView, "mDrawPaint")).getAlpha());
	}

	@Test
	public void screenTurnedWhileHiddenIsMeasuredAgainWhenShown() {
		startService();
		mService.onStartCommand(new Intent("act_hide"), 0, 1);
		RuntimeEnvironment.setQualifiers("+land");
		mService.onConfigurationChanged(mApp.getResources().getConfiguration());

		mService.onStartCommand(new Intent("act_show"), 0, 1);
		DisplayMetrics metrics = MediaUtil.getDefaultDisplayMetrics(mApp);
		assertTrue(metrics.widthPixels > metrics.heightPixels);
		assertEquals(new Rect(0, 0, metrics.widthPixels, metrics.heightPixels), mController.mDefaultDisplayRect);
	}

	@Test
	public void dragMovesTheDroidAndALongPressSendsItToTheNearestEdge() throws Exception {
		// in action mode 2 the droid keeps to the edges: standing at one, nothing but the finger moves it
		mPrefs.edit().putString("pref.android_action", "2")
				.putInt("pref.last_position_x", 5).putInt("pref.last_position_y", 200).commit();
		startService();
		AbstractSystemLayerView droidView = mController.mDroidView;
		View droid = window(DrawImageView.class);
		assertEquals(5, droidView.getPositionX());

		long down = SystemClock.uptimeMillis();
		droid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 15, 210, 0));
		// the finger goes on moving until the drag controller has the droid follow it
		assertTrue(await(() -> {
			droid.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 115, 310, 0));
			return droidView.getPositionX() == 105 && droidView.getPositionY() == 300;
		}));

		// released after a long press, random work resumes: off the edges in mode 2 it runs to the nearest one, the left
		droid.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, 115, 310, 0));
		assertTrue(await(() -> droidView.getPositionX() <= Common.getOverlappedSize(mApp)));
		assertEquals(300, droidView.getPositionY());

		// hiding saves where it stands
		mService.onStartCommand(new Intent("act_hide"), 0, 1);
		assertEquals(droidView.getPositionX(), mPrefs.getInt("pref.last_position_x", -1));
		assertEquals(300, mPrefs.getInt("pref.last_position_y", -1));
	}

	@Test
	@Config(qualifiers = "fr")
	public void talkShowsALineForTheLanguageAndDateInABalloon() throws Exception {
		String line = "Bonjour ! Je cherche pour toi ?";
		insertTalk(900001, line, String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
		insertTalk(900002, "Une phrase d'une autre année, bien plus longue que l'autre.", "1999");

		AbstractSystemLayerView droidView = Common.createDroidView(mApp);
		droidView.setSize(72, 96);
		droidView.setPosition(160, 300);
		droidView.show();
		DroidController_Talk talk = new DroidController_Talk(mApp, droidView, null, null);
		DisplayMetrics metrics = MediaUtil.getDefaultDisplayMetrics(mApp);
		talk.updateDefaultDisplayRect(new Rect(0, 0, metrics.widthPixels, metrics.heightPixels));
		Thread thread = new Thread(() -> talk.workStart(new AbstractDroidController.WorkParam()));
		thread.start();

		assertTrue(await(() -> window(ImageView.class) != null && window(ImageView.class).getWidth() > 0));
		View balloon = window(ImageView.class);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) balloon.getLayoutParams();
		// on default settings the balloon is opaque, as the droid is
		assertEquals(1f, params.alpha, 0f);
		// it holds the line of this language and year: one text row as wide as the line
		Resources res = mApp.getResources();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(MediaUtil.getDensity(mApp) * Integer.parseInt(res.getStringArray(R.array.TalkTextSizeValueArray)[2]));
		assertEquals((int) Math.ceil(paint.measureText(line)) + 2 * res.getDimensionPixelSize(R.dimen.TalkTextSideMargin), params.width);
		// with room above the droid, the balloon is above it
		assertTrue(params.y < ((WindowManager.LayoutParams) window(DrawImageView.class).getLayoutParams()).y);
		screenshot("overlay_talking.png");

		talk.workEnd();
		thread.join(5000);
		ShadowLooper.idleMainLooper();
		assertNull(window(ImageView.class));
	}

	private void insertTalk(long id, String content, String year) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("lang_code", "fr");
		values.put("content", content);
		values.put("cond_year", year);
		TalkDataProvider.insert(mApp.getContentResolver(), "talk_data", values);
	}

	@Test
	public void testMenuOpensTheAnimationAndLooksScreens() {
		TestMenuActivity menu = Robolectric.setupActivity(TestMenuActivity.class);

		menu.findViewById(R.id.BtnTestAnimation).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(TestAnimationActivity.class.getName(), intent.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(TestAnimationActivity.class, intent).setup().get().findViewById(R.id.SpnrAnimationTypes));

		menu.findViewById(R.id.BtnTestLooks).performClick();
		intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(TestLooksActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(TestLooksActivity.class, intent).setup().get().isFinishing());
	}
}
