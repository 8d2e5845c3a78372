package jp.co.dalteza.droidsearch;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.dalteza.stubs.CalendarProviderStub;
import jp.co.dalteza.stubs.CustomLockScreenProviderStub;
import jp.co.dalteza.stubs.GmailServerStub;
import jp.co.dalteza.stubs.TalkDataServerStub;
import jp.co.dalteza.util.PreferenceUtil;


import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, as a user opens it. As the host it serves stubs/talkdata.xml through
 * TalkDataServerStub (pref.talkdata_server_url points at it) and gives the device a calendar store (CalendarProviderStub)
 * with a Google account and a few events, installs the lock-screen app with its setting provider
 * (CustomLockScreenProviderStub), and serves Gmail and Google's OAuth endpoints through GmailServerStub (its
 * settings point the app at it) for the mailboxes of stubs/gmail-mailbox.json, with a second Google account.
 * It launches MainActivity, and with
 * -Dstart.showDroid=true turns "show droid" on so DroidSearchService shows the overlay droid. It saves a
 * screenshot of the activity and of each overlay window under target/screens and prints their paths.
 * Run it with: mvn -B -Pstart test [-Dstart.showDroid=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The host's part: the servers and the device's stores that the app talks to.
		TalkDataServerStub talkDataServer = TalkDataServerStub.start(new File("stubs/talkdata.xml"));
		PreferenceUtil.writePref(app, "droid_setting", "pref.talkdata_server_url", talkDataServer.getUrl());
		setUpCalendar(app);
		installLockScreen(app);
		// Gmail serves both Google accounts of the device from their own entries in stubs/gmail-mailbox.json.
		shadowOf(AccountManager.get(app)).addAccount(new Account("other@example.com", "com.google"));
		GmailServerStub gmailServer = GmailServerStub.start(new File("stubs/gmail-mailbox.json"));
		gmailServer.applySettings(app);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		File dir = new File(System.getProperty("project.build.directory", "target"), "screens");
		dir.mkdirs();
		save(activity.getWindow().getDecorView(), new File(dir, "main_activity.png"));

		if (Boolean.getBoolean("start.showDroid")) {
			// As a user switching "show droid" on: the activity's listener starts the service with act_show.
			activity.getPreferenceScreen().getSharedPreferences().edit().putBoolean("pref.show_droid", true).commit();
			Intent intent;
			do {
				intent = shadowOf(activity).getNextStartedService();
			} while (!DroidSearchService.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
			DroidSearchService service = Robolectric.buildService(DroidSearchService.class, intent).create().startCommand(0, 1).get();
			for (int i = 0; i < 20; i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
			List<View> views = wm.getViews();
			int n = 0;
			for (View view : views) {
				if (view == activity.getWindow().getDecorView()) {
					continue;
				}
				save(view, new File(dir, "overlay_" + (n++) + ".png"));
			}
			service.onDestroy();
		}
		talkDataServer.stop();
		gmailServer.stop();
	}

	/** The lock-screen app, another program, installed with its setting provider, so "append from CLS" is offered. */
	static void installLockScreen(Context context) {
		Robolectric.setupContentProvider(CustomLockScreenProviderStub.class, CustomLockScreenProviderStub.AUTHORITY);
		PackageInfo lockScreen = new PackageInfo();
		lockScreen.packageName = "jp.co.dalteza.CustomLockScreen";
		lockScreen.applicationInfo = new ApplicationInfo();
		lockScreen.applicationInfo.packageName = lockScreen.packageName;
		shadowOf(context.getPackageManager()).installPackage(lockScreen);
	}

	/** The device's calendar store with a Google account, its calendar and a few events of this month. */
	private static void setUpCalendar(Context context) {
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
		shadowOf(AccountManager.get(context)).addAccount(new Account("user@example.com", "com.google"));
		ContentValues calendar = new ContentValues();
		calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
		calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "user@example.com");
		long calendarId = ContentUris.parseId(context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar));
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 10);
		day.set(Calendar.MINUTE, 0);
		String[][] events = {{"5", "Dentist", "Clinic", null}, {"20", "Meeting", "Office", null}, {"1", "Gym", "Gym", "FREQ=WEEKLY;BYDAY=TH"}};
		for (String[] event : events) {
			day.set(Calendar.DAY_OF_MONTH, Integer.parseInt(event[0]));
			ContentValues values = new ContentValues();
			values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
			values.put(CalendarContract.Events.TITLE, event[1]);
			values.put(CalendarContract.Events.EVENT_LOCATION, event[2]);
			values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			values.put(CalendarContract.Events.DTSTART, day.getTimeInMillis());
			if (event[3] == null) {
				values.put(CalendarContract.Events.DTEND, day.getTimeInMillis() + 3600000L);
			} else {
				values.put(CalendarContract.Events.RRULE, event[3]);
			}
			context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
		}
	}

	private static void save(View view, File file) throws Exception {
		int w = view.getWidth() > 0 ? view.getWidth() : 480;
		int h = view.getHeight() > 0 ? view.getHeight() : 800;
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			w = Math.max(1, view.getMeasuredWidth());
			h = Math.max(1, view.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
