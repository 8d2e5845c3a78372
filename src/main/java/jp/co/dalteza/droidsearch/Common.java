/*
 * Shared static constants and helpers for the floating droid view, the home/office mode switch and
 * per-user setting records. A setting is stored in three provider tables: "setting", "extension"
 * keyed by setting_id, and "extension_extra" keyed by extension_id. expandExtensionEntryList loads
 * the child rows into a SettingEntry, and changeMode(Context, SettingEntry) applies the entry to
 * the network, display, audio and extension state. saveUserSetting writes the entry tree back,
 * replacing temporary ids with allocated ones before the children are written, so each child row
 * carries its parent's final id. OverlappedSizePx and DroidActionType are mutable statics shared
 * by getOverlappedSize, setDroidActionType and getDroidRotateInfo.
 */
package jp.co.dalteza.droidsearch;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.Settings;

import java.util.HashMap;
import java.util.List;

import jp.co.dalteza.droidsearch.droid3D.SystemLayerDroid3DView;
import jp.co.dalteza.droidsearch.provider.AccountsSyncEntry;
import jp.co.dalteza.droidsearch.provider.ExtensionEntry;
import jp.co.dalteza.droidsearch.provider.ExtensionExtraEntry;
import jp.co.dalteza.droidsearch.provider.SettingEntry;
import jp.co.dalteza.droidsearch.provider.UserSettingProvider;
import jp.co.dalteza.util.DisplayUtil;
import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.NetworkUtil;
import jp.co.dalteza.util.PreferenceUtil;
import jp.co.dalteza.view.AbstractSystemLayerView;
import jp.co.dalteza.view.SystemLayerDrawImageView;
import jp.co.dalteza.view.SystemLayerImageView;
import jp.co.dalteza.view.SystemLayerSurfaceView;

public class Common {
	/**
	 * Maps the ACT_SHOW/ACT_HIDE strings to their int codes; the static block below fills it when
	 * the class loads.
	 */
	public static final HashMap<String, Integer> ACT_MAP = new HashMap<String, Integer>();
	public static final boolean DEFAULT_PREF_SHOW_DROID = true;

	public static final String TAG = "droidSearch";
	public static final String PreferenceName = "droid_setting";
	public static final String PREF_CONTROL_TIMESTAMP = "pref.control_timestamp";
	public static final String PREF_SHOW_DROID = "pref.show_droid";
	public static final String PREF_NEXT_SYNC_TIME_MS = "pref.exxt.sync_time_ms";
	public static final String PREF_SYNC_INTERVAL_DAY = "pref.sync_interval_day";
	public static final String PREF_TALK_TEXT_SIZE = "pref.textsize";
	public static final String PREF_LAST_READ_LABEL_ID = "pref.last_read_label_id";
	public static final String PREF_APPEND_GOOGLE_ACCOUNTS = "pref.append_google_accounts";
	public static final String PREF_LAST_READ_GOOGLE_ACCOUNTS = "pref.last_read_google_accounts";
	public static final String PREF_CHANGE_MODE = "preference.change_mode";
	public static final String PREF_AUTO_UPDATE_TALKDATA = "pref.auto_update_talkdata";
	public static final String PREF_UPDATE_TALKDATA_IMMEDIATELY = "pref.update_talkdata_immediately";
	public static final String PREF_LAST_POSITION_X = "pref.last_position_x";
	public static final String PREF_LAST_POSITION_Y = "pref.last_position_y";
	public static final String PREF_LAST_WEBVIEW_WIDTH = "pref.last_webview_width";
	public static final String PREF_LAST_WEBVIEW_HEIGHT = "pref.last_webview_height";
	public static final String PREF_DROID_TRANSPARENT_RATE = "pref.droid_transparent_rate";
	public static final String PREF_GMAIL_BETA_DESCRIPTION_DONT_SHOW_AGAIN = "pref.gmail_beta_description_dont_show_again";
	public static final String PREF_KEY_ENABLE_TRIGGER_VIEW = "PREF_KEY_ENABLE_TRIGGER_VIEW";
	public static final String PREF_KEY_TRIGGER_VIEW_TRANSMITTANCE = "PREF_KEY_TRIGGER_VIEW_TRANSMITTANCE";
	public static final String PREF_KEY_TRIGGER_VIEW_OFFSET_X = "PREF_KEY_TRIGGER_VIEW_OFFSET_X";
	public static final String PREF_KEY_TRIGGER_VIEW_OFFSET_Y = "PREF_KEY_TRIGGER_VIEW_OFFSET_Y";
	public static final String PREF_KEY_TRIGGER_VIEW_WIDTH = "PREF_KEY_TRIGGER_VIEW_WIDTH";
	public static final String PREF_KEY_TRIGGER_VIEW_HEIGHT = "PREF_KEY_TRIGGER_VIEW_HEIGHT";
	public static final String PREF_KEY_TRIGGER_VIEW_BASE_POSITION = "PREF_KEY_TRIGGER_VIEW_BASE_POSITION";

	public static final boolean DEFAULT_EXTRA_BOOL_CHANGE_SETTING = true;

	public static final String DEFAULT_FIRST_LABEL_ID = "UNREAD";
	public static final String PREF_ANDROID_ACTION = "pref.android_action";
	public static final String PREF_AUTH_TYPE = "pref.auth_type";
	public static final String STR_ACTION_CHANGE_MODE = "intent.action.change_mode";
	public static final int INT_ACTION_CHANGE_MODE = 1;
	public static final String STR_ACTION_CREATE_CUSTOM_LOCK_SCREEN = "intent.action.create_custom_lock_screen";
	public static final int INT_ACTION_CREATE_CUSTOM_LOCK_SCREEN = 2;
	public static final String STR_ACTION_DESTROY_CUSTOM_LOCK_SCREEN = "intent.action.destroy_custom_lock_screen";
	public static final int INT_ACTION_DESTROY_CUSTOM_LOCK_SCREEN = 3;
	public static final String STR_ACTION_SHOW_TIGGER_BUTTON = "intent.action.show_trigger_button";
	public static final int INT_ACTION_SHOW_TIGGER_BUTTON = 4;
	public static final String STR_ACTION_HIDE_TIGGER_BUTTON = "intent.action.hide_trigger_button";
	public static final int INT_ACTION_HIDE_TIGGER_BUTTON = 5;
	public static final String STR_ACTION_SHOW_KEYGUARD = "intent.action.show_keyguard";
	public static final int INT_ACTION_SHOW_KEYGUARD = 6;
	public static final String STR_ACTION_HIDE_KEYGUARD = "intent.action.hide_keyguard";
	public static final int INT_ACTION_HIDE_KEYGUARD = 7;

	public static final String ACT_SHOW = "act_show";
	public static final int ACT_INT_SHOW = 0;
	public static final String ACT_HIDE = "act_hide";
	public static final int ACT_INT_HIDE = 1;

	public static final int AUTH_TYPE_PASSWORD = 0;
	public static final int AUTH_TYPE_PATTERN = 1;

	public static final int ANDROID_ACTION_UNLIMIT = 0;
	public static final int ANDROID_ACTION_ACT_ON_EDGE = 1;
	public static final int ANDROID_ACTION_FREEZE_ON_EDGE = 2;

	public static final int BASE_POSITION_LEFT_TOP = 0;
	public static final int BASE_POSITION_LEFT_BOTTOM = 1;
	public static final int BASE_POSITION_RIGHT_TOP = 2;
	public static final int BASE_POSITION_RIGHT_BOTTOM = 3;

	public static final String EXTRA_BOOL_CHANGE_SETTING = "extra_bool_change_setting";

	public static final String INTENT_LONG_EXTRA_SETTING_ID = "INTENT_LONG_EXTRA_SETTING_ID";

	public static final String REALM_TYPE_AUTH_USER = "auth_user";

	public static final String PasswordReplacedChar = "\r";
	public static final int DEF_TRIGGER_VIEW_TRANSMITTANCE = 50;
	public static final String ADMOB_KEY = "YOUR_ADMOB_KEY";

	private static final String SETTING_ENTRY_SELECTION = BaseColumns._ID + "=?";
	private static final String EXTENSION_ENTRY_SELECTION = "setting_id=?";
	private static final String EXTENSION_EXTRA_ENTRY_SELECTION = "extension_id=?";

	/**
	 * Maps each STR_ACTION_* string to its INT_ACTION_* code so a received action string can be
	 * handled by a switch on an int; an unknown action has no key, and get returns null for it.
	 */
	public static final HashMap<String, Integer> ACTION_MAP = new HashMap<String, Integer>();

	static {
		ACT_MAP.put(ACT_SHOW, ACT_INT_SHOW);
		ACT_MAP.put(ACT_HIDE, ACT_INT_HIDE);
		ACTION_MAP.put(STR_ACTION_CHANGE_MODE, INT_ACTION_CHANGE_MODE);
		ACTION_MAP.put(STR_ACTION_CREATE_CUSTOM_LOCK_SCREEN, INT_ACTION_CREATE_CUSTOM_LOCK_SCREEN);
		ACTION_MAP.put(STR_ACTION_DESTROY_CUSTOM_LOCK_SCREEN, INT_ACTION_DESTROY_CUSTOM_LOCK_SCREEN);
		ACTION_MAP.put(STR_ACTION_SHOW_TIGGER_BUTTON, INT_ACTION_SHOW_TIGGER_BUTTON);
		ACTION_MAP.put(STR_ACTION_HIDE_TIGGER_BUTTON, INT_ACTION_HIDE_TIGGER_BUTTON);
		ACTION_MAP.put(STR_ACTION_HIDE_KEYGUARD, INT_ACTION_HIDE_KEYGUARD);
		ACTION_MAP.put(STR_ACTION_SHOW_KEYGUARD, INT_ACTION_SHOW_KEYGUARD);
	}

	// 端⾯から出ているDroidでオーバーラップしてるところ(単位はpx)
	protected static int OverlappedSizePx = 0;
	/**
	 * Written only by setDroidActionType and read by getDroidRotateInfo, where
	 * ANDROID_ACTION_FREEZE_ON_EDGE widens the edge zones to the whole sprite size.
	 */
	private static int DroidActionType = ANDROID_ACTION_UNLIMIT;
	public static final int CONTROL_BY_SERVICE = 0;

	public static final int CONTROL_BY_ACTIVITY = 1;
	/**
	 * Nothing in this class assigns it, so getControlType returns CONTROL_BY_SERVICE unless other
	 * code changes it.
	 */
	private static int CONTROL_TYPE = CONTROL_BY_SERVICE;

	public static int DEFAULT_AUTH_TYPE = AUTH_TYPE_PASSWORD;
	/**
	 * Declared but not read or written by any method in this class.
	 */
	private static KeyguardManager.KeyguardLock KEYGUARD_LOCK = null;

	public static int getControlType() {
		return CONTROL_TYPE;
	}

	// accountsの有効/無効を判定
	public static boolean isEnableAccountsSync() {
		return false;
	}

	/**
	 * Returns true exactly when BluetoothAdapter.getDefaultAdapter() gives an adapter, so false
	 * means the device has no Bluetooth adapter; changeMode uses this as its gate before it
	 * touches Bluetooth.
	 */
	public static boolean isEnableBluetooth() {
		boolean ret = true;

		if (ret) {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter == null) {
				ret = false;
			}
		}

		return ret;
	}

	public static boolean isEnableGps() {
		return false;
	}

	public static boolean isEnableKeyguard() {
		return false;
	}

	public static boolean isEnableBrightnessChange() {
		return false;
	}

	public static final int AnimationFps = 5;
	public static final int LOG_SWITCH = 11;

	private static final int DroidViewType_SurfaceView = 0;
	private static final int DroidViewType_GLSurfaceView = 1;
	private static final int DroidViewType_ImageView = 2;
	private static final int DroidViewType_DrawImageView = 3;

	public static final float CanvasMagRate = 1.5f;
	public static final int MaxDrawIntervalMS = 200;

	/**
	 * Fixed at DrawImageView, so createDroidView builds a SystemLayerDrawImageView and
	 * enableDroid3D returns false on any SDK level.
	 */
	private static final int DroidViewType = DroidViewType_DrawImageView;

	/**
	 * True only when the view type is the GL surface view and the device runs Gingerbread or
	 * later; both conditions must hold.
	 */
	public static boolean enableDroid3D() {
		return ((DroidViewType == DroidViewType_GLSurfaceView) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)) ? true
				: false;
	}

	/**
	 * Builds the view that draws the droid according to DroidViewType; an unmatched value falls
	 * through to SystemLayerImageView together with the ImageView case.
	 */
	public static AbstractSystemLayerView createDroidView(Context context) {
		AbstractSystemLayerView ret;
		switch (DroidViewType) {
		case DroidViewType_SurfaceView:
			ret = new SystemLayerSurfaceView(context);
			break;
		case DroidViewType_DrawImageView:
			ret = new SystemLayerDrawImageView(context);
			break;
		case DroidViewType_GLSurfaceView:
			ret = new SystemLayerDroid3DView(context);
			break;
		case DroidViewType_ImageView:
		default:
			ret = new SystemLayerImageView(context);
			break;
		}
		return ret;
	}

	/**
	 * Reads R.dimen.OverlappedSize once and caches it in pixels. Zero marks the value as not
	 * loaded yet, so if the dimension itself resolves to 0 the resource is read again on every
	 * call.
	 */
	public static int getOverlappedSize(Context context) {
		if (OverlappedSizePx == 0) {
			OverlappedSizePx = context.getResources().getDimensionPixelSize(R.dimen.OverlappedSize);
		}
		return OverlappedSizePx;
	}

	public static void setDroidActionType(int actType) {
		DroidActionType = actType;
	}

	/**
	 * Result of getDroidRotateInfo: the destination rectangle, plus an angle in degrees and the
	 * pivot point, both relative to the source sprite.
	 */
	public static class DroidRotateInfo {
		public Rect dstRect = new Rect();
		public float rotation;
		public int rotateCenterX;
		public int rotateCenterY;
	}

	/**
	 * Picks the tilt from the droid's position, checking the left edge first, then the right edge,
	 * then the top. A corner position such as (0, 0) therefore gets the left-edge tilt. Example
	 * with an overlap of 20px, a 100x80 srcRect and a 720px-wide display: x=10 gives 30 degrees
	 * about (0,80) with dstRect (-50,0,50,80); x=710 is at least 700, so it gives 330 degrees
	 * about (100,80) with dstRect (50,0,150,80); x=300, y=5 gives a 180-degree flip about (50,40).
	 */
	public static DroidRotateInfo getDroidRotateInfo(Context context, int currentPosX, int currentPosY, Rect srcRect,
			Rect defaultDisplayRect) {
		DroidRotateInfo ret = new DroidRotateInfo();
		// Both thresholds start from the same cached overlap size; only freeze-on-edge makes them
		// differ.
		int overlappedHSize = getOverlappedSize(context);
		int overlappedVSize = getOverlappedSize(context);
		if (DroidActionType == ANDROID_ACTION_FREEZE_ON_EDGE) {
			overlappedHSize = srcRect.width();
			overlappedVSize = srcRect.height();
		}

		// 位置(X，Y)に応じて回転角度と回転中心を設定
		if (currentPosX <= overlappedHSize) {
			ret.rotation = 30.0f;
			ret.rotateCenterX = 0;
			ret.rotateCenterY = srcRect.height();

			int halfWidth = srcRect.width() / 2;
			ret.dstRect.set(-halfWidth, 0, halfWidth, srcRect.height());
		} else if (currentPosX >= (defaultDisplayRect.width() - overlappedHSize)) {
			ret.rotation = 330.0f;
			ret.rotateCenterX = srcRect.width();
			ret.rotateCenterY = srcRect.height();

			int halfWidth = srcRect.width() / 2;
			ret.dstRect.set(halfWidth, 0, halfWidth + srcRect.width(), srcRect.height());
		} else if (currentPosY < overlappedVSize) {
			ret.rotation = 180.0f;
			ret.rotateCenterX = srcRect.width() / 2;
			ret.rotateCenterY = srcRect.height() / 2;
			ret.dstRect.set(srcRect);
		} else {
			ret.dstRect.set(srcRect);
		}

		return ret;
	}

	/**
	 * Calendar support is gated on Ice Cream Sandwich or later.
	 */
	public static boolean isSupportCalendar() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? true : false;
	}

	/**
	 * Returns DEFAULT_AUTO_UPDATE on ICS or later and false on earlier releases.
	 */
	public static boolean isAutoUpdateTalkData() {
		final boolean DEFAULT_AUTO_UPDATE = false;
		return (isSupportCalendar()) ? DEFAULT_AUTO_UPDATE : false;
	}

	// ■共通処理■//////////////////////////////////////////////////////////////////////////////////////////////////////
	public static void changeMode(Context context, Intent intent) {
		changeMode(context, intent.getIntExtra(Common.PREF_CHANGE_MODE, Common.INT_CHANGE_MODE_HOME));
	}

	public static final int INT_CHANGE_MODE_INIT = 0;
	public static final int INT_CHANGE_MODE_HOME = 1;
	public static final int INT_CHANGE_MODE_OFFICE = 2;

	/**
	 * Applies a home/office switch only when newMode is not INIT and differs from the stored mode.
	 * With nothing stored, the stored mode reads as HOME, so a first request for HOME does
	 * nothing. The new mode is written before the system state changes, so a repeat request for
	 * the same mode is ignored even if a later step throws.
	 */
	public static void changeMode(Context context, int newMode) {
		int oldMode = PreferenceUtil.readPrefInt(context, PREF_CHANGE_MODE, INT_CHANGE_MODE_HOME);

		LogUtil.d(Common.TAG, "########## changeMode(oldMode: " + oldMode + ", newMode: " + newMode + ") ##########");

		if ((newMode != INT_CHANGE_MODE_INIT) && (oldMode != newMode)) {
			PreferenceUtil.writePref(context, Common.PREF_CHANGE_MODE, newMode);
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Explicit component intent to a service in another package; the action chosen below
			// tells that service to stop, or to load its filter color.
			Intent privacyModeIntent = new Intent();
			privacyModeIntent.setClassName("jp.co.dalteza.PrivacyFilter",
					"jp.co.dalteza.PrivacyFilter.PrivacyFilterExportService");

			// Any mode value other than HOME or OFFICE (and not INIT) is still saved as the
			// preference, but no system state is changed for it.
			switch (newMode) {
			case INT_CHANGE_MODE_HOME:
				wifiManager.setWifiEnabled(true);
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				privacyModeIntent.setAction("service_command.stop_privacy_filter");
				context.startService(privacyModeIntent);
				break;
			case INT_CHANGE_MODE_OFFICE:
				wifiManager.setWifiEnabled(false);
				audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				privacyModeIntent.setAction("service_command.load_privacy_filter_color");
				context.startService(privacyModeIntent);
				break;
			}
		}
	}

	/**
	 * Runs changeMode(Context, SettingEntry) on a new plain thread with no Looper, so the caller
	 * returns at once. If the extension list is not yet expanded, the provider queries also run on
	 * that thread.
	 */
	public static void changeModeAsync(final Context context, final SettingEntry entry) {
		new Thread(new Runnable() {
			public void run() {
				Common.changeMode(context, entry);
			}
		}).start();
	}

	/**
	 * Applies every field of a setting entry in a fixed order: mobile network, Wi-Fi, WiMAX,
	 * tethering, Bluetooth, GPS, auto-rotate, brightness, keyguard, screen timeout, ringer,
	 * in-house apps and then extensions. Each toggle compares against UserSettingProvider.ENABLE,
	 * so any other stored value means disable.
	 */
	public static void changeMode(Context context, SettingEntry entry) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int versionCode = Build.VERSION.SDK_INT;

		if (entry.enableMobileNetwork == UserSettingProvider.ENABLE) {
			NetworkUtil.enableMobileNetwork(context, true);
		} else {
			NetworkUtil.enableMobileNetwork(context, false);
		}
		if (entry.enableWifi == UserSettingProvider.ENABLE) {
			NetworkUtil.enableWiFi(context, true);
		} else {
			NetworkUtil.enableWiFi(context, false);
		}
		if (entry.enableWimax == UserSettingProvider.ENABLE) {
			NetworkUtil.enableWiMax(context, true);
		} else {
			NetworkUtil.enableWiMax(context, false);
		}
		if (entry.enableTethering == UserSettingProvider.ENABLE) {
			NetworkUtil.enableTethering(context, true);
		} else {
			NetworkUtil.enableTethering(context, false);
		}

		// Guarded twice: isEnableBluetooth checks the adapter exists, and the local null check
		// covers a fetch that returns none.
		if (isEnableBluetooth()) {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null) {
				if (entry.enableBluetooth == UserSettingProvider.ENABLE) {
					btAdapter.enable();
				} else {
					btAdapter.disable();
				}
			}
		}

		if (isEnableGps()) {
			if (entry.enableGps == UserSettingProvider.ENABLE) {
				Settings.System.putInt(context.getContentResolver(), Settings.System.LOCATION_PROVIDERS_ALLOWED, 1);
			} else {
				Settings.System.putInt(context.getContentResolver(), Settings.System.LOCATION_PROVIDERS_ALLOWED, 0);
			}
		}

		if (entry.enableAutoRotateScreen == UserSettingProvider.ENABLE) {
			DisplayUtil.enableScreenAutoRotation(context, true);
		} else {
			DisplayUtil.enableScreenAutoRotation(context, false);
		}

		// Automatic brightness writes mode 1. The manual path with brightness change allowed
		// switches to automatic, sets entry.settingBlBrightness through DisplayUtil, then switches
		// back to manual mode 0. Otherwise only manual mode 0 is written and the level is left as
		// it is.
		if (entry.enableAutomaticBrightness == UserSettingProvider.ENABLE) {
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
		} else if (isEnableBrightnessChange()) {
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
			DisplayUtil.setBrightness(context, entry.settingBlBrightness);
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
		} else {
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
		}

		// The keyguard is not changed here directly; an explicit intent asks UserSettingService to
		// show or hide it with the matching STR_ACTION_* action.
		if (isEnableKeyguard()) {
			Intent intent = new Intent();
			intent.setClass(context, UserSettingService.class);
			if (entry.enableKeyguard == UserSettingProvider.ENABLE) {
				intent.setAction(Common.STR_ACTION_SHOW_KEYGUARD);
			} else {
				intent.setAction(Common.STR_ACTION_HIDE_KEYGUARD);
			}
			context.startService(intent);
		}

		// The entry stores the timeout in seconds and the system setting takes milliseconds, e.g.
		// 30 becomes 30000; the int product overflows for values above about 2147483 seconds.
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
				entry.settingTimeoutBlSecond * 1000);

		if (isEnableAccountsSync()) {
		}

		audioManager.setRingerMode(UserSettingProvider.getRingerMode(entry.settingAudioVolume));
		UserSettingProvider.runInstalledAllInHouseApp(context, entry);

		// The flag guard stops a second expansion from appending the same extension rows to
		// mExtensionEntryList again.
		if (entry.mExpandedExtensionList == false) {
			expandExtensionEntryList(context, entry);
		}
		for (ExtensionEntry extensionEntry : entry.mExtensionEntryList) {
			UserSettingProvider.runExtension(context, extensionEntry);
		}
	}

	/**
	 * Loads the setting whose _id is the INTENT_LONG_EXTRA_SETTING_ID extra, defaulting to 0, and
	 * expands its extensions on a background thread. It then posts the actual changeMode to the
	 * handler's thread, so the system changes run there and not on the query thread.
	 */
	public static void changeModeAsync(final Context context, final Intent intent, final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				long settingId = intent.getLongExtra(Common.INTENT_LONG_EXTRA_SETTING_ID, 0);
				Cursor settingCursor = UserSettingProvider.query(context.getContentResolver(),
						"setting", null, SETTING_ENTRY_SELECTION,
						new String[] { String.valueOf(settingId) }, null);

				// A null cursor or a null entry ends the work silently, and no change is posted.
				if (settingCursor != null) {
					try {
						settingCursor.moveToFirst();
						SettingEntry entry = SettingEntry.cursorToEntry(settingCursor);
						if (entry != null) {
							// Expansion is done here, so when changeMode runs on the handler
							// thread mExpandedExtensionList is already true and no query runs
							// there.
							Common.expandExtensionEntryList(context, entry);
							handler.post(new Runnable() {
								@Override
								public void run() {
									changeMode(context, entry);
								}
							});
						}
					} finally {
						if (settingCursor != null) {
							settingCursor.close();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Fills entry.mExtensionEntryList with every extension row whose setting_id equals entry.id.
	 * For each extension it runs a second query that fills mExtensionExtraEntryList from the
	 * extension_extra rows with that extension_id. The cursors are walked by count with moveToNext
	 * rather than by the move result.
	 */
	private static void expandExtensionEntryList(Context context, SettingEntry entry) {
		long settingId = entry.id;
		Cursor extensionCursor = UserSettingProvider.query(context.getContentResolver(),
				"extension", null, EXTENSION_ENTRY_SELECTION,
				new String[] { String.valueOf(settingId) }, null);

		try {
			if (extensionCursor != null) {
				extensionCursor.moveToFirst();

				int sizeI = extensionCursor.getCount();
				// Each extension is added even if its extra query returns null; it then simply has
				// no extras.
				for (int i = 0; i < sizeI; i++) {
					ExtensionEntry extensionEntry = ExtensionEntry.cursorToEntry(extensionCursor);
					Cursor extensionExtraCursor = UserSettingProvider.query(context.getContentResolver(),
							"extension_extra", null,
							EXTENSION_EXTRA_ENTRY_SELECTION, new String[] { String.valueOf(extensionEntry.id) }, null);

					if (extensionExtraCursor != null) {
						try {
							extensionExtraCursor.moveToFirst();
							int sizeJ = extensionExtraCursor.getCount();
							for (int j = 0; j < sizeJ; j++) {
								ExtensionExtraEntry extraEntry = ExtensionExtraEntry.cursorToEntry(extensionExtraCursor);
								// Extra rows that cursorToEntry cannot convert are skipped, but
								// the cursor still advances.
								if (extraEntry != null) {
									extensionEntry.mExtensionExtraEntryList.add(extraEntry);
								}
								extensionExtraCursor.moveToNext();
							}
						} finally {
							extensionExtraCursor.close();
						}
					}

					entry.mExtensionEntryList.add(extensionEntry);
					extensionCursor.moveToNext();
				}
			}

			// Set even when the extension cursor is null, so changeMode will not retry the load
			// for this entry.
			entry.mExpandedExtensionList = true;
		} finally {
			if (extensionCursor != null) {
				extensionCursor.close();
			}
		}
	}

	/**
	 * Persists a setting together with its extensions and extras. A temporary setting id is
	 * replaced by the next real id, and the row is inserted rather than updated. Extensions get
	 * new ids in the same way, and every extra is pointed at its parent's current id. When
	 * applyImmediately is true, the entry is then applied in the background through
	 * changeModeAsync.
	 */
	public static void saveUserSetting(Context context, SettingEntry entry, boolean applyImmediately) {
		long oldSettingId = entry.id;
		ContentValues values = null;

		if (UserSettingProvider.isTempId(oldSettingId)) {
			entry.id = UserSettingProvider.getNextUserSettingId(context);
			values = SettingEntry.entryToValues(entry);
			UserSettingProvider.insertAsync(context.getContentResolver(), "setting",
					values);
			// Extensions added while the setting was new carry its temporary id, so they are moved to
			// the new one.
			values = new ContentValues();
			values.put("setting_id", entry.id);
			// This reparenting update runs synchronously, unlike the asynchronous insert and
			// updates around it.
			UserSettingProvider.update(context.getContentResolver(), "extension", values,
					EXTENSION_ENTRY_SELECTION, new String[] { String.valueOf(oldSettingId) });
		} else {
			values = SettingEntry.entryToValues(entry);
			UserSettingProvider.updateAsync(context.getContentResolver(), "setting",
					values, SETTING_ENTRY_SELECTION, new String[] { String.valueOf(entry.id) });
		}

		List<ExtensionEntry> extensionList = entry.mExtensionEntryList;
		String[] selectArgs = new String[1];

		// The one-slot argument array is reused for each row's where clause and is refilled with
		// that row's old id before each write.
		selectArgs[0] = "";

		for (ExtensionEntry extensionEntry : extensionList) {
			long oldExtensionId = extensionEntry.id;
			selectArgs[0] = String.valueOf(oldExtensionId);

			// The row to update is matched by its old id, while the values carry the newly
			// allocated id, so a temporary extension id is rewritten in place.
			if (UserSettingProvider.isTempId(oldExtensionId)) {
				extensionEntry.id = UserSettingProvider.getNextExtensionId(context);
				values = ExtensionEntry.entryToValues(extensionEntry);
				UserSettingProvider.updateAsync(context.getContentResolver(), "extension",
						values, SETTING_ENTRY_SELECTION, selectArgs);
			} else {
				values = ExtensionEntry.entryToValues(extensionEntry);
				UserSettingProvider.updateAsync(context.getContentResolver(), "extension",
						values, SETTING_ENTRY_SELECTION, selectArgs);
			}

			for (ExtensionExtraEntry extensionExtraEntry : extensionEntry.mExtensionExtraEntryList) {
				// Extras are linked to extensionEntry.id after it may have been reassigned above,
				// so they always carry the final extension id.
				extensionExtraEntry.extensionId = extensionEntry.id;

				long oldExtensionExtraId = extensionExtraEntry.id;
				selectArgs[0] = String.valueOf(oldExtensionExtraId);

				if (UserSettingProvider.isTempId(oldExtensionExtraId)) {
					extensionExtraEntry.id = UserSettingProvider.getNextExtensionExtraId(context);
					values = ExtensionExtraEntry.entryToValues(extensionExtraEntry);
					UserSettingProvider.updateAsync(context.getContentResolver(),
							"extension_extra", values, SETTING_ENTRY_SELECTION,
							selectArgs);
				} else {
					values = ExtensionExtraEntry.entryToValues(extensionExtraEntry);
					UserSettingProvider.updateAsync(context.getContentResolver(),
							"extension_extra", values, SETTING_ENTRY_SELECTION,
							selectArgs);
				}
			}
		}

		if (isEnableAccountsSync()) {
			for (AccountsSyncEntry accountEntry : entry.mAccountsSyncEntryList) {
				long oldAccountId = accountEntry.id;

				// Account ids are renewed only when both the setting and the account are still
				// temporary.
				if (UserSettingProvider.isTempId(oldSettingId) && UserSettingProvider.isTempId(oldAccountId)) {
					accountEntry.id = UserSettingProvider.getNextAccountsId(context);
				}
			}
		}

		if (applyImmediately) {
			changeModeAsync(context, entry);
		}
	}

	/**
	 * Writes one extension and its extras; newFlag chooses insert for everything or update matched
	 * by _id for everything. Extras keep their own extensionId field as set on the entry, and this
	 * method does not change it.
	 */
	public static void extensionAddOrChangeAsync(Context context, ExtensionEntry entry, boolean newFlag) {
		long id = entry.id;
		ContentResolver cr = context.getContentResolver();
		String[] whereArgs = new String[] { String.valueOf(id) };
		ContentValues extensionValues = ExtensionEntry.entryToValues(entry);
		List<ExtensionExtraEntry> extraList = entry.mExtensionExtraEntryList;

		if (newFlag == true) {
			UserSettingProvider.insertAsync(cr, "extension", extensionValues);
		} else {
			UserSettingProvider.updateAsync(cr, "extension", extensionValues,
					SETTING_ENTRY_SELECTION, whereArgs);
		}

		String extraSelection = BaseColumns._ID + "=?";
		String[] extraArgs = new String[1];

		for (ExtensionExtraEntry extraEntry : extraList) {
			ContentValues extensionExtraValues = ExtensionExtraEntry.entryToValues(extraEntry);
			extraArgs[0] = String.valueOf(extraEntry.id);
			if (newFlag == true) {
				UserSettingProvider.insertAsync(cr, "extension_extra",
						extensionExtraValues);
			} else {
				UserSettingProvider.updateAsync(cr, "extension_extra",
						extensionExtraValues, extraSelection, extraArgs);
			}
		}
	}

	/**
	 * Deletes the extension's extras, matched by extension_id, before the extension row itself,
	 * matched by _id; both use the same id argument.
	 */
	public static void extensionDeleteAsync(Context context, ExtensionEntry entry) {
		long id = entry.id;
		ContentResolver cr = context.getContentResolver();
		String[] whereArgs = new String[] { String.valueOf(id) };

		UserSettingProvider.deleteAsync(cr, "extension_extra",
				EXTENSION_EXTRA_ENTRY_SELECTION, whereArgs);
		UserSettingProvider.deleteAsync(cr, "extension", SETTING_ENTRY_SELECTION, whereArgs);
	}

	/**
	 * Shows a yes/no dialog in which both buttons share one listener. The caller's listener tells
	 * them apart by the which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE), and the dialog is
	 * dismissed after the caller's callback returns. Passing iconId 0 leaves out the icon, and a
	 * null buttonListener just dismisses.
	 */
	public static void showConfirmDialog(final Context context, int iconId, CharSequence title, CharSequence message,
			final DialogInterface.OnClickListener buttonListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		DialogInterface.OnClickListener defaultButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (buttonListener != null) {
					buttonListener.onClick(dialog, which);
				}
				dialog.dismiss();
			}
		};

		if (iconId != 0) {
			builder.setIcon(iconId);
		}

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.yes, defaultButtonListener);
		builder.setNegativeButton(android.R.string.no, defaultButtonListener);
		builder.show();
	}
}
