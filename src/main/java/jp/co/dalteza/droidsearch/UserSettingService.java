package jp.co.dalteza.droidsearch;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Applies the keyguard part of a user setting. Hiding the keyguard holds a keyguard lock, which
 * lasts only while this service runs; showing it again releases the lock and stops the service.
 */
public class UserSettingService extends Service {
	private KeyguardManager.KeyguardLock mKeyguardLock = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	@SuppressWarnings("deprecation")
	public int onStartCommand(Intent intent, int flags, int startId) {
		Integer actionType = (intent != null) ? Common.ACTION_MAP.get(intent.getAction()) : null;

		if (actionType == null) {
			stopIfUnused();
		} else {
			switch (actionType) {
			case Common.INT_ACTION_HIDE_KEYGUARD:
				if (mKeyguardLock == null) {
					KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
					mKeyguardLock = keyguardManager.newKeyguardLock(Common.TAG);
					mKeyguardLock.disableKeyguard();
				}
				break;

			case Common.INT_ACTION_SHOW_KEYGUARD:
				releaseKeyguardLock();
				stopIfUnused();
				break;

			default:
				stopIfUnused();
				break;
			}
		}

		// a restarted service has no lock to keep
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releaseKeyguardLock();
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void releaseKeyguardLock() {
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}

	private void stopIfUnused() {
		if (mKeyguardLock == null) {
			stopSelf();
		}
	}
}
