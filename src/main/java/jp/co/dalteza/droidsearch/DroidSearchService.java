/*
 * Keeps a floating droid, driven by DroidController, shown or hidden as a foreground service,
 * following the "pref.show_droid" flag in the "droid_setting" preferences. Show and hide requests
 * arrive as start intents from the notification buttons and from the service's own screen-on and
 * screen-off receiver. onStartCommand resolves the action through Common.ACT_MAP, resumes or
 * suspends the controller, and by default also stores the new choice. A preference listener keeps
 * mShowDroid current for the receiver. Orientation changes refresh the controller's display rect.
 */
package jp.co.dalteza.droidsearch;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import java.util.HashMap;

import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.PreferenceUtil;
import jp.co.dalteza.util.TriggerReceiver;

public class DroidSearchService  extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, TriggerReceiver.OnTriggerListener {
	private static final int INT_ACTION_SCREEN_ON = 1;
	private static final int INT_ACTION_SCREEN_OFF = 2;
	/**
	 * Turns the two registered screen broadcasts into int codes so that onReceive can switch on
	 * them.
	 */
	private static final HashMap<String, Integer> ACTION_MAP = new HashMap<>();
	private DroidController mController;
	/**
	 * Cached copy of the stored show flag, so onReceive can decide without reading preferences;
	 * onCreate, onConfigurationChanged and the change listener refresh it.
	 */
	private boolean mShowDroid = false;
	private Notification mNotification;
	/**
	 * Last orientation seen, so a configuration change that leaves the orientation unchanged does
	 * not restart the droid.
	 */
	private int mPrevOrientation;

	static {
		ACTION_MAP.put(Intent.ACTION_SCREEN_ON, INT_ACTION_SCREEN_ON);
		ACTION_MAP.put(Intent.ACTION_SCREEN_OFF, INT_ACTION_SCREEN_OFF);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The overlay windows are inflated from this context; their light backgrounds need the light
		// theme's dark text.
		setTheme(android.R.style.Theme_DeviceDefault_Light);
		LogUtil.logoutput(11);

		TriggerReceiver.registerReceiver(this, Intent.ACTION_SCREEN_ON, this);
		TriggerReceiver.registerReceiver(this, Intent.ACTION_SCREEN_OFF, this);
		// showNotification must run first because it builds mNotification; startForeground uses
		// the same "droidSearch".hashCode() id as its notify call, so one notification is reused.
		showNotification();
		startForeground("droidSearch".hashCode(), mNotification);

		// Created before any resume and kept for the service's lifetime; onStartCommand, onReceive
		// and onDestroy all use it.
		mController = new DroidController(this, null);
		boolean showDroid = PreferenceUtil.readPrefBoolean(this, 
				"droid_setting", 
				"pref.show_droid", 
				true);
		mShowDroid = showDroid;
		// Registered after the initial read, so later writes (including those from onStartCommand)
		// update mShowDroid.
		PreferenceUtil.registerOnSharedPreferenceChangeListener(this, 
				"droid_setting", 
				this);
		if(showDroid){
			mController.resume();
		}
		mPrevOrientation = getResources().getConfiguration().orientation;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if((intent != null) && (intent.getAction() != null)){
			// The notification buttons send no extra, so a tap defaults to true and saves the
			// user's choice; the screen receiver sends false so that automatic hiding leaves the
			// setting untouched.
			boolean changeSetting = intent.getBooleanExtra("extra_bool_change_setting", true);

			switch(Common.ACT_MAP.get(intent.getAction())){
			case Common.ACT_INT_SHOW:
				mController.resume();
				if(changeSetting){
					PreferenceUtil.writePref(this, 
							"droid_setting", 
							"pref.show_droid", 
							true);
				}
				break;
			case Common.ACT_INT_HIDE:
				mController.suspend();
				if(changeSetting){
					PreferenceUtil.writePref(this, 
							"droid_setting", 
							"pref.show_droid", 
							false);
				}
				break;
			}
		}
		// Not recreated after being killed until something starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onConfigurationChanged(Configuration newCfg){
		super.onConfigurationChanged(newCfg);

		int currentOrientation = newCfg.orientation;

		boolean showDroid = PreferenceUtil.readPrefBoolean(
				this, 
				"droid_setting", 
				"pref.show_droid", 
				true);
		mShowDroid = showDroid;
		// The display rect and the stored orientation are refreshed on every orientation change;
		// the droid is suspended and resumed only while it is shown.
		if(mPrevOrientation != currentOrientation){
			mController.updateDefaultDisplayRect();
			if(showDroid){
				mController.suspend();
				mController.resume();
			}
			mPrevOrientation = currentOrientation;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the droid before the service goes away.
		mController.suspend();
		TriggerReceiver.unregisterReceiver(this, this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if(key.equals("pref.show_droid")){
			mShowDroid = prefs.getBoolean("pref.show_droid", true);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int actionType;

		if(intent == null){
			// A null intent becomes 0, which only reaches the default logging branch.
			actionType = 0;
		}else{
			actionType = ACTION_MAP.get(intent.getAction());
		}

		switch(actionType){
		case INT_ACTION_SCREEN_ON:
			LogUtil.d("droidSearch", "########## receive ACTION_SCREEN_ON ##########");
			// The request is sent back through onStartCommand rather than calling the controller
			// directly, so both paths share one handler.
			if(mShowDroid){
				// droid を表示する
				Intent actionIntent = new Intent();
				actionIntent.setAction("act_show");
				actionIntent.setClass(context, DroidSearchService.class);
				actionIntent.putExtra("extra_bool_change_setting", false);
				context.startService(actionIntent);
			}
			break;
		case INT_ACTION_SCREEN_OFF:
			// Tests what is actually on screen rather than the setting, so a hide is sent only
			// when the droid is visible.
			if(mController.isDisplayDroid()){
				LogUtil.d("droidSearch", "########## receive ACTION_SCREEN_OFF ##########");
				// droid を非表示にする
				Intent actionIntent = new Intent();
				actionIntent.setAction("act_hide");
				actionIntent.setClass(context, DroidSearchService.class);
				actionIntent.putExtra("extra_bool_change_setting", false);
				context.startService(actionIntent);
			}
			break;
		default:
			LogUtil.i("droidSearch", "unknown action type: " + actionType);
			break;
		}
	}

	private void showNotification(){
		NotificationManagerCompat notificationManager =
				NotificationManagerCompat.from(this);

		RemoteViews notificationView = new RemoteViews(
				getApplicationContext().getPackageName(),
				R.layout.notification_layout);

		// Both PendingIntents use request code 0, but their actions differ, so each button keeps
		// its own intent.
		PendingIntent btnShowRobotIntent = PendingIntent.getService(this, 0, 
				new Intent("act_show").setClass(this, DroidSearchService.class), 
				0);
		notificationView.setOnClickPendingIntent(R.id.btnShowRobot, btnShowRobotIntent);

		PendingIntent btnHideRobotIntent = PendingIntent.getService(this, 0, 
				new Intent("act_hide").setClass(this, DroidSearchService.class), 
				0);
		notificationView.setOnClickPendingIntent(R.id.btnHideRobot, btnHideRobotIntent);

		mNotification =
				new NotificationCompat.Builder(this)
		.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
		.setContent(notificationView)
		.setSmallIcon(R.drawable.ic_launcher7)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher7))
		.build();
		// Plain assignment, so it replaces any flags the builder had set rather than adding to
		// them.
		mNotification.flags = Notification.FLAG_FOREGROUND_SERVICE;
		notificationManager.notify("droidSearch".hashCode(), mNotification);
	}
}
