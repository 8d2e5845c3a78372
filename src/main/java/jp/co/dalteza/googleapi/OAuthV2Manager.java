/*
 * Connects a GoogleApiClient either blocking or asynchronously, with connect() run on a
 * low-priority worker HandlerThread. mApiClient serves as both lock and monitor: authorize waits
 * on it, and each connection callback calls notifyAll on it. Listeners registered through
 * authorizeAsync are called on the matching outcome, and both lists are cleared after every
 * outcome, so a registration gets at most one call. The worker thread is quit when the object is
 * finalized.
 */
package jp.co.dalteza.googleapi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

@Deprecated
public class OAuthV2Manager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "OAuthV2Manager";

    private static final int MSG_AUTHORIZE = 1;
    private static final int MSG_REFRESH_TOKEN = 2;

    private Context mContext = null;
    private GoogleApiClient mApiClient;
    private HandlerThread mWorkerThread = null;
    private Handler mWorkerHandler = null;
    private ArrayList<GoogleApiClient.ConnectionCallbacks> mCallbackList = new ArrayList<GoogleApiClient.ConnectionCallbacks>();
    private ArrayList<GoogleApiClient.OnConnectionFailedListener> mFailedListenerList = new ArrayList<GoogleApiClient.OnConnectionFailedListener>();

    public OAuthV2Manager(Context context, Api<? extends Api.ApiOptions.NotRequiredOptions> api, String scopeUrl) {
        // Has to run before getLooper below, because the thread must exist and be started first.
        startAuthorizeLooper();
        mContext = context;
        mWorkerHandler = new WorkerThreadHandler(mWorkerThread.getLooper());

        // Registers this object for connection events; caller listeners are called from those
        // handlers.
        mApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(api)
                .addScope(new Scope(scopeUrl))
                .build();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        stopAuthorizeLooper();
    }

    private void startAuthorizeLooper() {
        // The null check makes repeat calls start at most one thread.
        if (mWorkerThread == null) {
            mWorkerThread = new HandlerThread(TAG);
            mWorkerThread.setPriority(Thread.MIN_PRIORITY);
            mWorkerThread.start();
        }
    }

    private void stopAuthorizeLooper() {
        if (mWorkerThread != null) {
            mWorkerThread.quit();
            // Cleared so a later start builds a new thread.
            mWorkerThread = null;
        }
    }

    /**
     * 認証処理を行い、結果が通知されるまで待機する。
     * @return 接続済みの場合はtrue、そうでない場合はfalse
     */
    public boolean authorize(){
        // The lock keeps the connected check and the wait atomic against the callbacks, which take
        // the same lock before notifying.
        synchronized(mApiClient) {
            if (mApiClient.isConnected()) {
                return true;
            }
            // Re-entering the same monitor from this thread is allowed; null listeners mean only
            // the wake-up matters here.
            authorizeAsync(null, null);
            try {
                // wait releases the lock, so onConnected or a failure callback can enter and
                // notify.
                mApiClient.wait();
            } catch (InterruptedException e) {
            }
        }
        // Returns false after a failure, a suspension or an interrupt.
        return mApiClient.isConnected();
    }

    public void authorizeAsync(GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
        synchronized(mApiClient) {
            if (callbacks != null) {
                mCallbackList.add(callbacks);
            }
            if (failedListener != null) {
                mFailedListenerList.add(failedListener);
            }
            // Each call queues one more connect on the worker thread, even while a connect is
            // already under way.
            Message msg = mWorkerHandler.obtainMessage(MSG_AUTHORIZE);
            mWorkerHandler.sendMessage(msg);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        synchronized(mApiClient) {
            // Listeners run while the lock is held.
            for (GoogleApiClient.ConnectionCallbacks callback : mCallbackList) {
                callback.onConnected(bundle);
            }
            mCallbackList.clear();
            // Failure listeners are dropped too, since this attempt has ended.
            mFailedListenerList.clear();
            // authorize() の待機を解除する
            mApiClient.notifyAll();
        }
    }

    @Override
    public void onConnectionSuspended(int reason) {
        synchronized(mApiClient) {
            // Only ConnectionCallbacks hear of a suspension; failure listeners are cleared without
            // a call.
            for (GoogleApiClient.ConnectionCallbacks callback : mCallbackList) {
                callback.onConnectionSuspended(reason);
            }
            mCallbackList.clear();
            mFailedListenerList.clear();
            mApiClient.notifyAll();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        synchronized(mApiClient) {
            // Only failure listeners hear of a failure; success callbacks are cleared without a
            // call.
            for (GoogleApiClient.OnConnectionFailedListener listener : mFailedListenerList) {
                listener.onConnectionFailed(result);
            }
            mCallbackList.clear();
            mFailedListenerList.clear();
            mApiClient.notifyAll();
        }
    }

    private class WorkerThreadHandler extends Handler {
        public WorkerThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only MSG_AUTHORIZE does anything; other message codes are ignored.
            switch (msg.what) {
                case MSG_AUTHORIZE:
                    mApiClient.connect();
                    break;
            }
        }
    }
}
