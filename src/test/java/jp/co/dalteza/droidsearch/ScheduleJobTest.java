package jp.co.dalteza.droidsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.co.dalteza.secure.PasswordManager;
import jp.co.dalteza.stubs.CalendarProviderStub;
import jp.co.dalteza.view.DailyCalendarView;
import jp.co.dalteza.view.MonthlyCalendarView;
import jp.co.dalteza.view.WeeklyCalendarView;

/**
 * Menu -> Schedule: ScheduleListWindow over the calendar store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleJobTest {
	private static final String[] ByDay = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
	private Context mContext;
	private ShadowWindowManagerImpl mWindowManager;
	private long mCalendarId;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
		shadowOf(AccountManager.get(mContext)).addAccount(new Account("user@gmail.com", "com.google"));
		mWindowManager = Shadow.extract(mContext.getSystemService(Context.WINDOW_SERVICE));
		mCalendarId = addCalendar("com.google", "user@gmail.com");
		addCalendar("LOCAL", "Phone");
	}

	@Test
	public void scheduleMarksTheDaysWithEventsAndListsThem() throws Exception {
		addEvent("Dentist", "Clinic", at(5, 10), at(5, 11), null);
		addEvent("Meeting", null, at(20, 14), at(20, 15), null);
		// a weekly event since three weeks before the 10th, so it began last month
		addEvent("Gym", null, at(10, 19) - 21L * 24 * 60 * 60 * 1000, null, "FREQ=WEEKLY;BYDAY=" + ByDay[weekday(10) - 1]);
		View root = openSchedule();
		save(root, "calendar");

		List<Integer> expected = new ArrayList<Integer>(Arrays.asList(5, 20));
		for (int day = 10 % 7; day <= Calendar.getInstance().getActualMaximum(Calendar.DATE); day += 7) {
			expected.add(day);
		}
		Collections.sort(expected);
		assertEquals(expected, markedDays(root));
		Spinner spinner = (Spinner) root.findViewById(R.id.spnrAccountType);
		assertEquals(1, spinner.getCount());
		assertEquals("user@gmail.com", ((TextView) spinner.getSelectedView()).getText().toString());

		// the day's events, each expanding to location, start and end
		marker(root, 5).performClick();
		ExpandableListView dayList = (ExpandableListView) root.findViewById(R.id.elvSelectedScheduleList);
		assertEquals(new SimpleDateFormat("MMM d, yyyy").format(at(5, 0)), text(root, R.id.Evl_WindowTitle));
		assertEquals(Arrays.asList("Dentist"), titles(dayList));
		layout(root);
		dayList.performItemClick(dayList.getChildAt(0), 0, 0);
		save(root, "day");
		View detail = dayList.getChildAt(1);
		assertEquals("Clinic", text(detail, R.id.edtLocation));
		SimpleDateFormat datetime = new SimpleDateFormat("MMM d, yyyy HH:mm");
		assertEquals(datetime.format(at(5, 10)), text(detail, R.id.edtStartDatetime));
		assertEquals(datetime.format(at(5, 11)), text(detail, R.id.edtEndDatetime));
		root.findViewById(R.id.Evl_ButtonClose).performClick();
		assertEquals(View.GONE, root.findViewById(R.id.llSelectedScheduleList).getVisibility());

		((TabWidget) root.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		save(root, "todo");
		assertEquals(new SimpleDateFormat("MMMM yyyy").format(at(1, 0)), text(root, R.id.tvYearMonth));
		// the month's events and weekly occurrences in time order
		List<String> todo = new ArrayList<String>();
		for (int day : expected) {
			todo.add(day == 5 ? "Dentist" : day == 20 ? "Meeting" : "Gym");
		}
		assertEquals(todo, titles((ExpandableListView) root.findViewById(R.id.elvToDoList)));

		// next month: its heading, and the grid marks next month's days of the weekly event only
		root.findViewById(R.id.btnNextMonth).performClick();
		waitLoaded(root);
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(at(1, 12));
		next.add(Calendar.MONTH, 1);
		assertEquals(new SimpleDateFormat("MMMM yyyy").format(next.getTime()), text(root, R.id.tvYearMonth));
		((TabWidget) root.findViewById(android.R.id.tabs)).getChildTabViewAt(0).performClick();
		List<Integer> nextDays = new ArrayList<Integer>();
		for (int day = 1; day <= next.getActualMaximum(Calendar.DATE); day++) {
			next.set(Calendar.DATE, day);
			if (next.get(Calendar.DAY_OF_WEEK) == weekday(10)) {
				nextDays.add(day);
			}
		}
		assertEquals(nextDays, markedDays(root));
		save(root, "next");
		// only the shown month's cursor and adapter still watch the events; closed, nothing does
		ShadowContentResolver resolver = shadowOf(mContext.getContentResolver());
		assertEquals(2, resolver.getContentObservers(Events.CONTENT_URI).size());
		root.findViewById(jp.co.dalteza.view.R.id.Evl_ButtonClose).performClick();
		assertTrue(resolver.getContentObservers(Events.CONTENT_URI).isEmpty());
		assertTrue(resolver.getContentObservers(Calendars.CONTENT_URI).isEmpty());
	}

	@Test
	public void weeklyEventEndsAtAnUntilGivenWithItsZone() throws Exception {
		// the series ends at the start of the 11th of next month, given in the zone form
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(at(11, 0));
		next.add(Calendar.MONTH, 1);
		addEvent("Gym", null, at(10, 19), null, "FREQ=WEEKLY;BYDAY=" + ByDay[weekday(10) - 1]
				+ ";UNTIL=TZID=" + TimeZone.getDefault().getID() + ":" + new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(next.getTime()));
		View root = openSchedule();
		root.findViewById(R.id.btnNextMonth).performClick();
		waitLoaded(root);
		List<Integer> nextDays = new ArrayList<Integer>();
		for (int day = 1; day <= 10; day++) {
			next.set(Calendar.DATE, day);
			if (next.get(Calendar.DAY_OF_WEEK) == weekday(10)) {
				nextDays.add(day);
			}
		}
		assertEquals(nextDays, markedDays(root));
	}

	@Test
	public void eventFromLastMonthToNextMarksEveryDay() throws Exception {
		addEvent("Trip", null, at(1, 10) - 3L * 24 * 60 * 60 * 1000, at(1, 10) + 40L * 24 * 60 * 60 * 1000, null);
		View root = openSchedule();

		List<Integer> expected = new ArrayList<Integer>();
		for (int day = 1; day <= Calendar.getInstance().getActualMaximum(Calendar.DATE); day++) {
			expected.add(day);
		}
		assertEquals(expected, markedDays(root));
	}

	@Test
	public void lockedKeyguardAsksForThePasswordFirst() throws Exception {
		shadowOf((KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		PasswordManager.getInstance(mContext).setPassword("1234".getBytes());
		new DroidController_Menu(mContext, Common.createDroidView(mContext), new Object(), new Object()).work();
		waitFor(R.string.schedule_str).performClick();

		TextView password = (TextView) waitFor(R.id.PasswordLockEditText);
		assertEquals(Arrays.asList(password.getRootView()), mWindowManager.getViews());
		password.setText("1234");
		password.getRootView().findViewById(R.id.Evl_ButtonClose).performClick();
		View calendar = waitFor(R.id.mcvScheduleCalendar);
		assertEquals(Arrays.asList(calendar.getRootView()), mWindowManager.getViews());
	}

	@Test
	public void calendarWithoutEventsShowsAnEmptyGridAndList() throws Exception {
		addEvent("Dentist", "Clinic", at(5, 10), at(5, 11), null);
		addCalendar("com.google", "Holidays");
		View root = openSchedule();
		assertEquals(Arrays.asList(5), markedDays(root));

		Spinner spinner = (Spinner) root.findViewById(R.id.spnrAccountType);
		assertEquals(2, spinner.getCount());
		spinner.setSelection(1);
		layout(root);
		waitLoaded(root);
		assertEquals(new ArrayList<Integer>(), markedDays(root));
		((TabWidget) root.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		assertEquals(0, ((ExpandableListView) root.findViewById(R.id.elvToDoList)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void changeScheduleOpensTheCalendarEditor() throws Exception {
		View root = openSchedule();
		root.findViewById(R.id.btnChangeSchedule).performClick();

		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		assertEquals("vnd.android.cursor.item/event", intent.getType());
		assertTrue(mWindowManager.getViews().isEmpty());
	}

	/**
	 * As the user: the droid's menu, then its Schedule item; returns the window once its month has loaded.
	 */
	private View openSchedule() throws Exception {
		new DroidController_Menu(mContext, Common.createDroidView(mContext), new Object(), new Object()).work();
		waitFor(R.string.schedule_str).performClick();
		View root = waitFor(R.id.mcvScheduleCalendar).getRootView();
		waitLoaded(root);
		return root;
	}

	private View waitFor(int id) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			for (View view : mWindowManager.getViews()) {
				View found = view.findViewById(id);
				if (found != null && found.isShown()) {
					return found;
				}
			}
			Thread.sleep(5);
		}
		throw new AssertionError("not shown: " + mContext.getResources().getResourceName(id));
	}

	private static void waitLoaded(View root) throws InterruptedException {
		View progress = root.findViewById(R.id.prgPleaseWait);
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 1000 && progress.getVisibility() != View.GONE; i++) {
			Thread.sleep(5);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
		assertEquals(View.GONE, progress.getVisibility());
	}

	private static List<Integer> markedDays(View root) {
		List<Integer> days = new ArrayList<Integer>();
		MonthlyCalendarView month = (MonthlyCalendarView) root.findViewById(R.id.mcvScheduleCalendar);
		for (WeeklyCalendarView week : month.getAllWeeklyCalendarViews()) {
			for (DailyCalendarView day : week.getAllDailyCalendarViews()) {
				if (day.getDateItemCount() > 0) {
					days.add(Integer.valueOf(((TextView) day.getChildAt(0)).getText().toString()));
				}
			}
		}
		return days;
	}

	private static View marker(View root, int date) {
		MonthlyCalendarView month = (MonthlyCalendarView) root.findViewById(R.id.mcvScheduleCalendar);
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(at(date, 12));
		return ((ViewGroup) month.getDailyCalendarView(day).getChildAt(1)).getChildAt(0);
	}

	private static List<String> titles(ExpandableListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			titles.add(((TextView) list.getExpandableListAdapter().getGroupView(i, false, null, list)).getText().toString());
		}
		return titles;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	private static void save(View root, String name) throws Exception {
		layout(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "schedule_" + name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * The given day of this month at the given hour.
	 */
	private static long at(int date, int hour) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), date, hour, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	private static int weekday(int date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(at(date, 12));
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	private long addCalendar(String accountType, String name) {
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_TYPE, accountType);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
		return Long.parseLong(mContext.getContentResolver().insert(Calendars.CONTENT_URI, values).getLastPathSegment());
	}

	private void addEvent(String title, String location, long start, Long end, String rrule) {
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, mCalendarId);
		values.put(Events.TITLE, title);
		values.put(Events.EVENT_LOCATION, location);
		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		values.put(Events.DTSTART, start);
		values.put(Events.DTEND, end);
		values.put(Events.RRULE, rrule);
		mContext.getContentResolver().insert(Events.CONTENT_URI, values);
	}
}
