package jp.co.dalteza.droidsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.dalteza.activity.HandleResultActivity;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.droidsearch.provider.UserSettingProvider;
import jp.co.dalteza.droidsearch.window.MenuWindow;
import jp.co.dalteza.droidsearch.window.SelectUserSettingWindow;
import jp.co.dalteza.stubs.CustomLockScreenProviderStub;

/**
 * Device-setting profiles: edited in SettingEditActivity / SettingDetailActivity, with user extensions, imported
 * from CustomLockScreen, and applied from the screen or the overlay window.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProfileJobTest {
	private Application mApp;
	private ContentResolver mResolver;
	private AudioManager mAudio;
	private WifiManager mWifi;

	private interface Condition {
		boolean met();
	}

	/** Runs the main looper until the condition holds; the code under test works on its own threads. */
	private static void await(Condition condition) throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.met()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("condition not met in 20 s");
	}

	private int count(String table, String where, Object... args) {
		String[] whereArgs = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			whereArgs[i] = String.valueOf(args[i]);
		}
		Cursor cursor = UserSettingProvider.query(mResolver, table, null, where, whereArgs, null);
		int ret = cursor.getCount();
		cursor.close();
		return ret;
	}

	/**
	 * The version the provider has written, read over a connection of its own: a query through the provider
	 * could close its database under the rebuild.
	 */
	private int databaseVersion() {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(mApp.getDatabasePath("user_setting.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor cursor = db.rawQuery("SELECT data_00 FROM manage_data", null)) {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 4000);
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private View expandAll(Activity activity) {
		ExpandableListView elv = activity.findViewById(R.id.SettingELV);
		for (int i = 0; i < elv.getExpandableListAdapter().getGroupCount(); i++) {
			elv.expandGroup(i);
		}
		layout(activity.getWindow().getDecorView());
		return elv;
	}

	/** Clicks the view showing the text (or the row holding it), with every row of the root laid out. */
	private void click(View root, int textRes) {
		layout(root.getRootView());
		View view = find(root, mApp.getString(textRes));
		assertNotNull(mApp.getString(textRes), view);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** The overlay window holding a view with the id, or null. */
	private View overlay(int id) {
		ShadowWindowManagerImpl windowManager = Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windowManager.getViews()) {
			if (view.findViewById(id) != null) {
				return view;
			}
		}
		return null;
	}

	private boolean startedAction(String action) {
		for (Intent started : shadowOf(mApp).getAllStartedServices()) {
			if (action.equals(started.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mResolver = mApp.getContentResolver();
		mAudio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		mWifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
		// the provider, made at its first use, rebuilds its tables on its own thread and then writes version 3
		mResolver.getType(Uri.parse("content://jp.co.dalteza.droidSearch.UserSettingProvider/setting"));
		await(() -> databaseVersion() == 3);
		// the in-house app LabelDecoration is installed, so applying a profile starts or stops it
		shadowOf(mApp.getPackageManager()).addPackage("jp.co.dalteza.LabelDecoration");
	}

	@Test
	public void profileIsCreatedChangedAndDeletedThroughTheActivities() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onPreferenceClick(main.getPreferenceScreen().findPreference("favorite_device_settings"));
		SettingEditActivity edit = Robolectric.buildActivity(SettingEditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = edit.findViewById(R.id.SettingList);
		await(() -> list.getAdapter().areAllItemsEnabled());
		assertEquals(1, list.getCount());
		assertEquals(mApp.getString(R.string.AddUserSetting), ((TextView) list.getChildAt(0).findViewById(R.id.Title)).getText().toString());

		// "add new setting"
		list.performItemClick(list.getChildAt(0), 0, 0);
		SettingDetailActivity create = Robolectric.buildActivity(SettingDetailActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		View elv = expandAll(create);
		assertNotNull(find(elv, mApp.getString(R.string.Networks)));
		assertNotNull(find(elv, mApp.getString(R.string.AudioVolume)));
		assertEquals(View.VISIBLE, create.findViewById(R.id.SaveButton).getVisibility());

		// an icon picked from the gallery: the add cell starts HandleResultActivity, which asks for content
		Spinner icons = create.findViewById(R.id.UserSettingIcon);
		View addCell = icons.getAdapter().getView(0, null, icons);
		long now = SystemClock.uptimeMillis();
		addCell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		HandleResultActivity relay = Robolectric.buildActivity(HandleResultActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
		Intent getContent = shadowOf(relay).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
		Uri image = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(mResolver).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
		shadowOf(relay).receiveResult(getContent, Activity.RESULT_OK, new Intent().setData(image));
		assertTrue(relay.isFinishing());
		await(() -> image.toString().equals(icons.getSelectedItem()));

		((EditText) create.findViewById(R.id.UserSettingTitleEdit)).setText("Office");
		click(elv, R.string.EnableWiFi);
		click(elv, R.string.VolumeVibration);
		click(elv, R.string.EnableAutoRotateScreen);
		find(elv, "jp.co.dalteza.LabelDecoration").performClick();
		create.findViewById(R.id.SaveButton).performClick();
		assertTrue(create.isFinishing());
		await(() -> count("setting", "setting_name=?", "Office") == 1);
		assertEquals(1, count("setting", "enable_wifi=1 AND enable_autorotatescreen=1 AND enable_inhouse_app_02=1 AND setting_audio_volume=? AND setting_icon=?",
				"AudioManager.RINGER_MODE_VIBRATE", image));

		// the list shows it; change it with "apply on save"
		await(() -> list.getCount() == 2);
		layout(list);
		View row = list.getChildAt(1);
		assertEquals("Office", ((TextView) row.findViewById(R.id.Title)).getText().toString());
		list.performItemClick(row, 1, 1);
		Intent stored = shadowOf(edit).getNextStartedActivity();
		SettingDetailActivity change = Robolectric.buildActivity(SettingDetailActivity.class, stored).setup().get();
		assertEquals(View.VISIBLE, change.findViewById(R.id.ChangeButton).getVisibility());
		assertEquals("Office", ((EditText) change.findViewById(R.id.UserSettingTitleEdit)).getText().toString());
		elv = expandAll(change);
		assertTrue(((CompoundButton) find(elv, "jp.co.dalteza.LabelDecoration")).isChecked());
		((EditText) change.findViewById(R.id.UserSettingTitleEdit)).setText("Meeting");
		((EditText) elv.findViewById(R.id.EditTextItem)).setText("45");
		click(elv, R.string.EnableAutomaticBrightness);
		click(elv, R.string.EnableBluetooth);
		change.findViewById(R.id.ApplySaveSettingCHBox).performClick();
		mWifi.setWifiEnabled(false);
		mAudio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		change.findViewById(R.id.ChangeButton).performClick();
		await(() -> count("setting", "setting_name=? AND setting_timeout_bl=45", "Meeting") == 1);
		await(() -> mAudio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
		assertTrue(mWifi.isWifiEnabled());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(1, Settings.System.getInt(mResolver, Settings.System.ACCELEROMETER_ROTATION, -1));
		assertEquals(1, Settings.System.getInt(mResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
		assertEquals(45000, Settings.System.getInt(mResolver, Settings.System.SCREEN_OFF_TIMEOUT, -1));
		assertTrue(startedAction("service_command.start_label"));

		// delete from the menu: "No" leaves it, "Yes" deletes it
		SettingDetailActivity delete = Robolectric.buildActivity(SettingDetailActivity.class, stored).setup().get();
		assertTrue(shadowOf(delete).clickMenuItem(Menu.FIRST));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(delete.isFinishing());
		assertEquals(1, count("setting", "_id>0"));
		assertTrue(shadowOf(delete).clickMenuItem(Menu.FIRST));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(delete.isFinishing());
		await(() -> count("setting", "_id>0") == 0);
		await(() -> list.getCount() == 1);
	}

	@Test
	public void extensionOfNewProfileIsSavedAndRunOnApply() throws Exception {
		PackageInfo alarm = new PackageInfo();
		alarm.packageName = "com.example.alarm";
		alarm.applicationInfo = new ApplicationInfo();
		alarm.applicationInfo.packageName = alarm.packageName;
		ServiceInfo service = new ServiceInfo();
		service.packageName = alarm.packageName;
		service.name = "com.example.alarm.AlarmService";
		service.applicationInfo = alarm.applicationInfo;
		alarm.services = new ServiceInfo[] { service };
		shadowOf(mApp.getPackageManager()).installPackage(alarm);

		SettingDetailActivity detail = Robolectric.buildActivity(SettingDetailActivity.class, new Intent().putExtra(SettingDetailActivity.INTENT_BUNDLE_ENTRY, new android.os.Bundle())).setup().get();
		((EditText) detail.findViewById(R.id.UserSettingTitleEdit)).setText("Alarm");
		click(expandAll(detail), R.string.AddUserExtension);
		ActivityController<ExtensionEditActivity> editorController = Robolectric.buildActivity(ExtensionEditActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
		ExtensionEditActivity editor = editorController.get();

		// the target is picked in SelectPackageClassActivity, whose choice comes back as the result
		editor.findViewById(R.id.extension_edit_target).performClick();
		Intent selectIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
		ActivityController<SelectPackageClassActivity> selectController = Robolectric.buildActivity(SelectPackageClassActivity.class, selectIntent).setup();
		SelectPackageClassActivity select = selectController.get();
		ExpandableListView packages = select.findViewById(R.id.SelectPackageClassList);
		for (int i = 0; i < packages.getExpandableListAdapter().getGroupCount(); i++) {
			if (alarm.packageName.equals(((PackageInfo) packages.getExpandableListAdapter().getGroup(i)).packageName)) {
				packages.expandGroup(i);
			}
		}
		layout(select.getWindow().getDecorView());
		View child = find(packages, service.name);
		while (child.getParent() != packages) {
			child = (View) child.getParent();
		}
		packages.performItemClick(child, packages.getPositionForView(child), 0);
		assertTrue(select.isFinishing());
		shadowOf(editor).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		selectController.pause().stop().destroy();
		assertEquals(alarm.packageName + "/" + service.name, ((TextView) editor.findViewById(R.id.extension_edit_target)).getText().toString());

		// a Boolean extra and an Int extra
		((EditText) editor.findViewById(R.id.extension_edit_action)).setText("com.example.alarm.SET");
		editor.findViewById(R.id.extension_edit_add_extra).performClick();
		editor.findViewById(R.id.extension_edit_add_extra).performClick();
		ViewGroup extras = editor.findViewById(R.id.extension_edit_extras);
		ViewGroup loud = (ViewGroup) extras.getChildAt(0);
		((EditText) loud.getChildAt(1)).setText("loud");
		((Spinner) loud.getChildAt(3)).setSelection(1);
		ViewGroup hour = (ViewGroup) extras.getChildAt(1);
		((Spinner) ((ViewGroup) hour.getChildAt(0)).getChildAt(0)).setSelection(UserSettingProvider.getExtensionExtraType("Int"));
		((EditText) hour.getChildAt(1)).setText("hour");
		((EditText) hour.getChildAt(2)).setText("7");
		editor.findViewById(R.id.extension_edit_save).performClick();
		assertTrue(editor.isFinishing());

		// the profile's list shows it
		await(() -> {
			layout(detail.getWindow().getDecorView());
			return find(detail.findViewById(R.id.SettingELV), service.name) != null;
		});

		detail.findViewById(R.id.ApplySaveSettingCHBox).performClick();
		detail.findViewById(R.id.SaveButton).performClick();
		Intent[] run = new Intent[1];
		await(() -> {
			for (Intent started : shadowOf(mApp).getAllStartedServices()) {
				if (started.getComponent() != null && service.name.equals(started.getComponent().getClassName())) {
					run[0] = started;
				}
			}
			return run[0] != null;
		});
		assertEquals("com.example.alarm.SET", run[0].getAction());
		assertFalse(run[0].getBooleanExtra("loud", true));
		assertEquals(7, run[0].getIntExtra("hour", 0));

		// stored with the profile, so it runs again whenever the profile is applied
		await(() -> count("setting", "setting_name=?", "Alarm") == 1);
		Cursor cursor = UserSettingProvider.query(mResolver, "setting", new String[] { "_id" }, "setting_name=?", new String[] { "Alarm" }, null);
		cursor.moveToFirst();
		long settingId = cursor.getLong(0);
		cursor.close();
		assertEquals(1, count("extension", "setting_id=? AND class_name=?", settingId, service.name));
		assertEquals(2, count("extension_extra", null));
	}

	@Test
	public void packageRowShowsTheAppLabel() throws Exception {
		PackageInfo alarm = new PackageInfo();
		alarm.packageName = "com.example.alarm";
		alarm.applicationInfo = new ApplicationInfo();
		alarm.applicationInfo.packageName = alarm.packageName;
		alarm.applicationInfo.nonLocalizedLabel = "Alarm Clock";
		shadowOf(mApp.getPackageManager()).installPackage(alarm);

		ActivityController<SelectPackageClassActivity> selectController = Robolectric.buildActivity(SelectPackageClassActivity.class).setup();
		ExpandableListView packages = selectController.get().findViewById(R.id.SelectPackageClassList);
		View row = null;
		for (int i = 0; i < packages.getExpandableListAdapter().getGroupCount(); i++) {
			if (alarm.packageName.equals(((PackageInfo) packages.getExpandableListAdapter().getGroup(i)).packageName)) {
				row = packages.getExpandableListAdapter().getGroupView(i, false, null, packages);
			}
		}
		// the row's name is filled in by the screen's worker thread
		TextView name = row.findViewById(R.id.TextViewItem);
		await(() -> "Alarm Clock".equals(name.getText().toString()));
		selectController.pause().stop().destroy();
	}

	@Test
	public void profilesAreAppendedFromCustomLockScreen() throws Exception {
		Start.installLockScreen(mApp);
		Uri clsUri = Uri.parse("content://" + CustomLockScreenProviderStub.AUTHORITY);
		ContentValues values = new ContentValues();
		values.put("_id", 3);
		values.put("setting_name", "Night");
		values.put("setting_audio_volume", "AudioManager.RINGER_MODE_SILENT");
		mResolver.insert(Uri.withAppendedPath(clsUri, "setting"), values);
		values = new ContentValues();
		values.put("_id", 9);
		values.put("setting_id", 3);
		values.put("class_name", "com.example.Night");
		mResolver.insert(Uri.withAppendedPath(clsUri, "extension"), values);
		values = new ContentValues();
		values.put("_id", 4);
		values.put("extension_id", 9);
		values.put("extra_name", "dim");
		mResolver.insert(Uri.withAppendedPath(clsUri, "extension_extra"), values);

		SettingEditActivity edit = Robolectric.buildActivity(SettingEditActivity.class).setup().get();
		ListView list = edit.findViewById(R.id.SettingList);
		await(() -> list.getAdapter().areAllItemsEnabled() && list.getCount() == 2);
		layout(list);
		View row = list.getChildAt(1);
		assertEquals(String.format(mApp.getString(R.string.AppendFromCLS), "jp.co.dalteza.CustomLockScreen"), ((TextView) row.findViewById(R.id.Title)).getText().toString());
		list.performItemClick(row, 1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> mApp.getString(R.string.SuccessAppendSetting).equals(ShadowToast.getTextOfLatestToast()));

		Cursor cursor = UserSettingProvider.query(mResolver, "setting", new String[] { "_id" }, "setting_name=?", new String[] { "Night" }, null);
		assertTrue(cursor.moveToFirst());
		long settingId = cursor.getLong(0);
		cursor.close();
		cursor = UserSettingProvider.query(mResolver, "extension", new String[] { "_id" }, "setting_id=? AND class_name=?", new String[] { String.valueOf(settingId), "com.example.Night" }, null);
		assertTrue(cursor.moveToFirst());
		long extensionId = cursor.getLong(0);
		cursor.close();
		assertEquals(1, count("extension_extra", "extension_id=? AND extra_name=?", extensionId, "dim"));
		await(() -> list.getCount() == 3);
	}

	@Test
	public void clearedScreenTimeoutIsSavedAsZero() throws Exception {
		SettingEntry home = new SettingEntry();
		home.id = UserSettingProvider.getNextUserSettingId(mApp);
		home.settingName = "Home";
		home.settingTimeoutBlSecond = 60;
		UserSettingProvider.insert(mResolver, "setting", SettingEntry.entryToValues(home));
		android.os.Bundle bundle = new android.os.Bundle();
		SettingEntry.entryToBundle(home, bundle);
		SettingDetailActivity change = Robolectric.buildActivity(SettingDetailActivity.class, new Intent().putExtra(SettingDetailActivity.INTENT_BUNDLE_ENTRY, bundle)).setup().get();
		EditText timeout = expandAll(change).findViewById(R.id.EditTextItem);
		assertEquals("60", timeout.getText().toString());
		timeout.setText("");
		change.findViewById(R.id.ChangeButton).performClick();
		await(() -> count("setting", "setting_name=? AND setting_timeout_bl=0", "Home") == 1);
	}

	@Test
	public void overlayWindowSwitchesAndAppliesTheSelectedProfile() throws Exception {
		SettingEntry home = new SettingEntry();
		home.id = UserSettingProvider.getNextUserSettingId(mApp);
		home.settingName = "Home";
		home.settingIcon = "R.drawable.home";
		home.enableWifi = UserSettingProvider.ENABLE;
		home.settingAudioVolume = "AudioManager.RINGER_MODE_SILENT";
		home.settingTimeoutBlSecond = 60;
		home.enableInHouseApp02 = UserSettingProvider.ENABLE;
		UserSettingProvider.insert(mResolver, "setting", SettingEntry.entryToValues(home));
		mAudio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		mWifi.setWifiEnabled(true);
		Settings.System.putInt(mResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);

		// the droid's menu -> "Change device settings"
		MenuWindow menu = new MenuWindow(mApp);
		menu.setOnItemSelectedListener(new DroidController_Menu(mApp, null, null, null));
		menu.show();
		await(() -> overlay(R.string.change_setting_str) != null);
		overlay(R.string.change_setting_str).findViewById(R.string.change_setting_str).performClick();
		View window = overlay(R.id.SelectUserSettingGallery);
		Gallery gallery = window.findViewById(R.id.SelectUserSettingGallery);
		await(() -> gallery.getSelectedView() != null);
		assertEquals(1, gallery.getCount());
		assertEquals("Home", ((SettingEntry) gallery.getSelectedView().getTag()).settingName);

		// the simple switches act at once
		ExpandableListView switches = window.findViewById(R.id.SimpleSwitchListView);
		switches.expandGroup(0);
		layout(switches);
		click(switches, R.string.EnableWiFi);
		assertFalse(mWifi.isWifiEnabled());
		click(switches, R.string.EnableAutoRotateScreen);
		assertEquals(1, Settings.System.getInt(mResolver, Settings.System.ACCELEROMETER_ROTATION, -1));

		// "change" applies the selected profile and closes the window
		window.findViewById(jp.co.dalteza.view.R.id.Evl_ButtonOk).performClick();
		// the in-house app is started last, after the ringer mode, on the applying thread
		await(() -> startedAction("service_command.start_label"));
		assertEquals(AudioManager.RINGER_MODE_SILENT, mAudio.getRingerMode());
		assertTrue(mWifi.isWifiEnabled());
		assertEquals(60000, Settings.System.getInt(mResolver, Settings.System.SCREEN_OFF_TIMEOUT, -1));
		assertEquals(0, Settings.System.getInt(mResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
		assertNull(overlay(R.id.SelectUserSettingGallery));
	}

	@Test
	public void upgradeTurnsTheKeyguardOffInStoredProfiles() throws Exception {
		ContentValues values = new ContentValues();
		values.put("setting_name", "Old");
		values.put("enable_keyguard", 1);
		UserSettingProvider.insert(mResolver, "setting", values);
		// an older version is stored, so the provider's next start rebuilds its tables
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(mApp.getDatabasePath("user_setting.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
			db.execSQL("UPDATE manage_data SET data_00=2");
		}
		Robolectric.setupContentProvider(UserSettingProvider.class, "jp.co.dalteza.droidSearch.UserSettingProvider");
		await(() -> databaseVersion() == 3);

		assertEquals(1, count("setting", "setting_name=? AND enable_keyguard=0", "Old"));
	}

	@Test
	public void closedProfileScreensStopWatchingTheProfiles() throws Exception {
		ActivityController<SettingEditActivity> edit = Robolectric.buildActivity(SettingEditActivity.class).setup();
		ListView list = edit.get().findViewById(R.id.SettingList);
		await(() -> list.getCount() == 1);
		ActivityController<SettingDetailActivity> detail = Robolectric.buildActivity(SettingDetailActivity.class).setup();
		detail.destroy();
		edit.destroy();
		for (String table : new String[] {"setting", "extension"}) {
			assertTrue(table, shadowOf(mResolver).getContentObservers(Uri.parse("content://jp.co.dalteza.droidSearch.UserSettingProvider/" + table)).isEmpty());
		}
	}

	@Test
	public void overlayWindowWithoutProfilesClosesWithDescription() throws Exception {
		SelectUserSettingWindow window = new SelectUserSettingWindow(mApp);
		window.show();
		await(() -> !window.isShowing());
		assertEquals(mApp.getString(R.string.Description_01), ShadowToast.getTextOfLatestToast());

		// hidden, it stops watching the profiles; shown again, it loads the one added meanwhile
		assertTrue(shadowOf(mResolver).getContentObservers(Uri.parse("content://jp.co.dalteza.droidSearch.UserSettingProvider/setting")).isEmpty());
		ContentValues values = new ContentValues();
		values.put("setting_name", "Home");
		UserSettingProvider.insert(mResolver, "setting", values);
		window.show();
		Gallery gallery = overlay(R.id.SelectUserSettingGallery).findViewById(R.id.SelectUserSettingGallery);
		await(() -> gallery.getCount() == 1);
	}
}
