/*
 * Base for helpers that call Google APIs under the googleapis.com host: it holds the account name,
 * caller application name, access token and token type, plus a handler on the main looper. Each
 * instance listens for local broadcasts whose action is its own toString value. When one arrives,
 * NotifyReceiver calls notifyAll on the helper, waking threads that wait on the helper's monitor.
 * AuthHelperActivity sends its notify intent through LocalBroadcastManager, so an intent carrying
 * this action reaches the receiver. The receiver is unregistered only in finalize.
 */
package jp.co.dalteza.googleapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

import jp.co.dalteza.util.HttpConnectionHelper;

public abstract class AbstractGoogleApiHelper {
    protected final static String TAG = "GoogleApiHelper";
    protected final static String GoogleApiHostUri = "https://www.googleapis.com";
    protected final static String GoogleApiVersion = "v1";
    protected final static String GoogleAccountType = "com.google";

    /**
     * statusCode defaults to 401, the HTTP Unauthorized status.
     */
    public static class GoogleApiAuthorizationException extends Exception {
        public int statusCode;

        public GoogleApiAuthorizationException() {
            this(401);
        }

        public GoogleApiAuthorizationException(int statusCode) {
            super();
            this.statusCode = statusCode;
        }
    }

    /**
     * Holds its helper weakly, so a helper that its owner drops can still be collected, and its
     * finalize unregisters this receiver.
     */
    private static class NotifyReceiver extends BroadcastReceiver {
        private final WeakReference<AbstractGoogleApiHelper> mHelper;

        NotifyReceiver(AbstractGoogleApiHelper helper) {
            mHelper = new WeakReference<AbstractGoogleApiHelper>(helper);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AbstractGoogleApiHelper helper = mHelper.get();
            if (helper != null) {
                // notifyAll needs the helper's monitor, so the call must hold the lock.
                synchronized (helper) {
                    helper.notifyAll();
                }
            }
        }
    }

    protected BroadcastReceiver mLocalBroadcastReceiver = null;
    /**
     * Uses Object's toString unless a subclass overrides it, giving class name plus identity hash,
     * so each instance normally listens on its own action.
     */
    protected String mActionType = null;
    protected Context mContext;
    protected Handler mHandler;
    protected String mCallerApplicationName;
    protected String mAccountName;
    protected String mAccessToken;
    protected String mAccessTokenType;

    public AbstractGoogleApiHelper(Context context, String callerApplicationName, String accountName) {
        mContext = context;
        mCallerApplicationName = callerApplicationName;
        changeAccount(accountName);

        // The action must be set before the filter is built, because the receiver is registered
        // with it right away.
        mActionType = toString();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(mActionType);
        mLocalBroadcastReceiver = new NotifyReceiver(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(mLocalBroadcastReceiver, intentFilter);

        // Lets subclass code post work to the main thread from whichever thread runs requests.
        mHandler = new Handler(context.getMainLooper());
    }

    public void setAccessToken(String accessToken, String accessTokenType) {
        mAccessToken = accessToken;
        mAccessTokenType = accessTokenType;
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs only when the collector finalizes the helper; until then the receiver stays
        // registered with the manager.
        if (mContext != null && mLocalBroadcastReceiver != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
            if (broadcastManager != null) {
                broadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
            }
        }
        super.finalize();
    }

    protected abstract String[] getScopes(String accountName);

    public void changeAccount(String accountName) {
        mAccountName = accountName;
    }

    /**
     * Returns only accounts of type com.google, or an empty array when the device has none.
     */
    public static Account[] getAvailableAccounts(Context context) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] googleAccounts = accountManager.getAccountsByType(GoogleAccountType);
        return googleAccounts;

    }

    /**
     * Fills a fresh Params with the method, URL and header strings, executes it, and returns that
     * same Params object.
     */
    private HttpConnectionHelper.Params executeRequest(HttpConnectionHelper.MethodType methodType, String requestUrl, String[] headers) {
        HttpConnectionHelper httpConnectionHelper = new HttpConnectionHelper(mContext);
        HttpConnectionHelper.Params requestParam = new HttpConnectionHelper.Params();
        requestParam.methodType = methodType;
        requestParam.uri = requestUrl;
        requestParam.params = headers;

        httpConnectionHelper.execute(requestParam);
        return requestParam;
    }

    private String getAuthorizationHeader() {
        // For type "Bearer" and token "abc" this yields "Authorization: Bearer abc"; unset fields
        // are concatenated as "null".
        return "Authorization: " + mAccessTokenType + " " + mAccessToken;
    }
}
