/*
 * Runs a callback on a background thread, passing each call the value the previous call returned.
 * startRunnable counts a request, then either starts a thread or wakes the waiting one. run
 * handles all pending requests with one callback call, then waits up to the interval, and the
 * thread ends if no request arrived. stopRunnable clears the count and the thread reference, so
 * the loop exits.
 */
package jp.co.dalteza.util;

public class LooperThread implements java.lang.Runnable {
	protected Thread mLooperThread;
	protected int mWaitInterval = 100;
	protected Object mSemapho = new Object();
	protected Object mParam = null;
	protected int mRequestCount = 0;
	protected int mPriority = Thread.NORM_PRIORITY;
	private Runnable mUserRunnable;
	private final Object mPassLock = new Object();

	public LooperThread(Runnable userRunnable, Object initParam) {
		mUserRunnable = userRunnable;
		mParam = initParam;
	}

	public LooperThread(Runnable userRunnable, Object initParam, int waitInterval) {
		mUserRunnable = userRunnable;
		mParam = initParam;
		// A negative interval keeps the default of 100 ms, and 0 makes the idle wait last until a
		// notify.
		mWaitInterval = (waitInterval < 0) ? mWaitInterval : waitInterval;
	}

	public void setPriority(int priority) {
		if (priority >= Thread.MIN_PRIORITY && priority <= Thread.MAX_PRIORITY) {
			synchronized (mSemapho) {
				mPriority = priority;
				if (null != mLooperThread) {
					mLooperThread.setPriority(priority);
				}
			}
		}
	}

	public int getPriority() {
		return mPriority;
	}

	public void startRunnable() {
		synchronized (mSemapho) {
			++mRequestCount;
			if (mLooperThread == null) {
				mLooperThread = new Thread(this);
				mLooperThread.setPriority(mPriority);
				mLooperThread.start();
			} else {
				mSemapho.notify();
			}
		}
	}

	public void stopRunnable() {
		synchronized (mSemapho) {
			mRequestCount = 0;
			if (mLooperThread != null) {
				mSemapho.notify();
				mLooperThread = null;
			}
		}
	}

	@Override
	public void run() {
		Runnable runnable = mUserRunnable;
		Object semapho = mSemapho;
		int waitInterval = mWaitInterval;

		if (runnable != null) {
			while (true) {
				synchronized (semapho) {
					// A thread that was replaced, or cleared by stopRunnable, leaves without
					// calling the callback again.
					if (mLooperThread != Thread.currentThread()) {
						break;
					}
					if (mRequestCount <= 0) {
						mRequestCount = 0;
						mLooperThread = null;
						break;
					}
					// The count is cleared before the call, so any requests made during it add up
					// to exactly one further call.
					mRequestCount = 0;
				}

				synchronized (mPassLock) {
					mParam = runnable.run(mParam);
				}

				synchronized (semapho) {
					if (mLooperThread == Thread.currentThread() && mRequestCount <= 0) {
						try {
							semapho.wait(waitInterval);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	public interface Runnable {
		public Object run(Object param);
	}
}
