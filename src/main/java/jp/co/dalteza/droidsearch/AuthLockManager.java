/*
 * Throttles authentication attempts per realm. failAuth counts failures in memory, and when the
 * count reaches mMaxRetryCount it stores an unlock time (now plus mLockIntervalMS) in the
 * "AuthLock" preferences under the realm plus ".UnLockTime". isAvailableAuth allows attempts only
 * once the clock has passed that time. successAuth resets the count, and getInstance shares one
 * instance per realm hash.
 */
package jp.co.dalteza.droidsearch;

import android.content.Context;
import android.util.SparseArray;

import jp.co.dalteza.util.PreferenceUtil;

public class AuthLockManager {
	private static final String PrefName = "AuthLock";
	private static final String PrefKeyUnLockTime = ".UnLockTime";

	private static final SparseArray<AuthLockManager> AuthLockManagerList = new SparseArray<AuthLockManager>();
	private Context mContext;
	private String mRealm;
	private int mMaxRetryCount = 3;
	private long mLockIntervalMS = 60 * 1000; // 1分
	private int mRetryCount = 0;

	private AuthLockManager(Context context, String realm) {
		mContext = context;
		mRealm = realm;
	}

	public synchronized static AuthLockManager getInstance(Context context, String realm) {
		AuthLockManager ret = AuthLockManagerList.get(realm.hashCode());

		if (ret == null) {
			ret = new AuthLockManager(context, realm);
			AuthLockManagerList.put(realm.hashCode(), ret);
		}

		return ret;
	}

	public void setMaxRetryCount(int retryCount) {
		mMaxRetryCount = retryCount;
	}

	public void setLockInterval(int lockIntervalMS) {
		mLockIntervalMS = lockIntervalMS;
	}

	public synchronized boolean isAvailableAuth() {
		boolean ret = false;
		long unLockTimeMS = PreferenceUtil.readPrefLong(mContext, PrefName, mRealm + PrefKeyUnLockTime, 0);

		if (System.currentTimeMillis() > unLockTimeMS) {
			ret = true;
		}

		return ret;
	}

	public synchronized void successAuth() {
		mRetryCount = 0;
	}

	public synchronized void failAuth() {
		mRetryCount++;

		// With the defaults, the third failure at time T stores T + 60000 and zeroes the count, so
		// attempts are refused until the clock passes T + 60000.
		if (mRetryCount == mMaxRetryCount) {
			PreferenceUtil.writePref(mContext, PrefName, mRealm + PrefKeyUnLockTime, System.currentTimeMillis() + mLockIntervalMS);
			mRetryCount = 0;
		}
	}
}
