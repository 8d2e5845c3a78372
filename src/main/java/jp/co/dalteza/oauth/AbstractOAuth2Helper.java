/*
 * Runs an OAuth 2 authorization-code flow on Android and keeps the resulting tokens per service
 * name in a preferences file. The constructor restores saved tokens and usually starts a
 * low-priority worker HandlerThread. getAccessToken then either posts the cached token or queues a
 * message. handleMessage runs on the worker, sends the matching HTTP request through
 * HttpConnectionHelper and attaches one of three callbacks. Those callbacks parse the reply, save
 * tokens and post results to the main thread through OAuthCallback. After the user signs in at the
 * URL given to onRedirect, the app passes the final redirect URI to setAuthorizationCode, which
 * queues the code-for-token exchange; subclasses can add request parameters through three hooks.
 */
package jp.co.dalteza.oauth;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.dalteza.util.HttpConnectionHelper;
import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.PreferenceUtil;
import jp.co.dalteza.util.StreamUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base that also serves as the worker Handler's callback, so every queued message lands
 * in handleMessage on the worker thread.
 */
public abstract class AbstractOAuth2Helper implements Handler.Callback {
    protected static final String TAG = "OAuthV2Helper";

    protected static final String ThreadName = "OAuthV2WorkThread";

    /**
     * Parameter names for the authorization query string and the form-encoded token request
     * bodies.
     */
    protected static final String RequestParamState = "state";
    protected static final String RequestParamScope = "scope";
    protected static final String RequestParamResponseType = "response_type";
    protected static final String RequestParamCode = "code";
    protected static final String RequestParamRedirectUri = "redirect_uri";
    protected static final String RequestParamClientId = "client_id";
    protected static final String RequestParamClientSecret = "client_secret";
    protected static final String RequestParamGrantType = "grant_type";
    protected static final String RequestParamRefreshToken = "refresh_token";

    /**
     * Fields read from the JSON body that the token endpoints return.
     */
    protected static final String JsonElementAccessToken = "access_token";
    protected static final String JsonElementAccessTokenType = "token_type";
    protected static final String JsonElementAccessTokenExpiresIn = "expires_in";
    protected static final String JsonElementRefreshToken = "refresh_token";

    /**
     * Each service stores four keys in this file, built as service name plus suffix, e.g. a
     * service "svc" gets "svc.access_token".
     */
    protected static final String PreferenceFile = "oauth_v2_helper.xml";
    protected static final String PrefAccessTokenSuffix = ".access_token";
    protected static final String PrefAccessTokenTypeSuffix = ".access_token_type";
    protected static final String PrefRefreshTokenSuffix = ".refresh_token";
    protected static final String PrefAccessTokenExpiresSuffix = ".access_token_expires";

    /**
     * Message codes are string hash codes, not compile-time constants, so handleMessage compares
     * them with an if-chain instead of a switch.
     */
    protected static final int ProcessGetRequestToken = "ProcessGetRequestToken".hashCode();
    protected static final int ProcessGetAuthToken = "ProcessGetAuthToken".hashCode();
    protected static final int ProcessRefreshAuthToken = "ProcessRefreshAuthToken".hashCode();

    protected static final String DefaultRedirectUri = "http://localhost";

    protected Handler mMainThreadHandler;
    protected HandlerThread mWorkThread;
    protected Handler mWorkThreadHandler;
    protected OAuthCallback mCallback;
    protected OAuth2Param mOAuth2Param;
    protected Context mContext;
    protected String mServiceName;

    /**
     * Token state is shared by the constructor, the worker-side HTTP callbacks and the main-thread
     * runnables.
     */
    protected String mAccessToken;
    protected String mAccessTokenType;
    protected String mRefreshToken;
    /**
     * Absolute wall-clock time in milliseconds after which the access token counts as expired; 0
     * makes any cached token count as expired.
     */
    protected long mTokenExpiresMS = 0;
    /**
     * Location header captured from the authorization endpoint's 3xx reply, later handed to
     * onRedirect.
     */
    protected String mRedirectUriForUser;
    protected HttpConnectionHelper mConnectionHelper;

    /**
     * Handles the authorization request: redirects are turned off so the 3xx reply and its
     * Location header reach onReceiveData instead of being followed.
     */
    private HttpConnectionHelper.Callback mRequestTokenCallback = new HttpConnectionHelper.Callback() {

        @Override
        public void onSendData(HttpConnectionHelper.Params param) {
            param.setInstanceFollowRedirects(false);
        }

        @Override
        public void onReceiveData(HttpConnectionHelper.Params param) {
            int statusCode = param.getStatusCode();
            // Only a 3xx status with a Location header counts as success; any other status, or a
            // 3xx without a Location, is reported as FailGetRequestToken.
            if (statusCode >= 300 && statusCode < 400) {
                mRedirectUriForUser = param.getRedirectUri();
                if (null != mRedirectUriForUser) {
                    mMainThreadHandler.post(mOnRedirectCaller);
                } else {
                    mMainThreadHandler.post(new ErrorRunnable(OAuthCallback.FailGetRequestToken));
                }
            } else {
                mMainThreadHandler.post(new ErrorRunnable(OAuthCallback.FailGetRequestToken));
            }
        }

    };

    /**
     * Exchanges the authorization code for tokens with a form-encoded POST built from the client
     * settings.
     */
    private HttpConnectionHelper.Callback mAuthTokenCallback = new HttpConnectionHelper.Callback() {

        @Override
        public void onSendData(HttpConnectionHelper.Params param) {
            OutputStream output = null;

            HashMap<String, String> requestParamMap = new HashMap<String, String>();
            // userData holds the code that getAuthToken parsed from the redirect URI; if the query
            // had no code it is null and createRequestParameter drops the entry.
            requestParamMap.put(RequestParamCode, (String) param.userData);
            requestParamMap.put(RequestParamClientId, mOAuth2Param.clientId);
            requestParamMap.put(RequestParamClientSecret, mOAuth2Param.clientSecret);
            requestParamMap.put(RequestParamRedirectUri, mOAuth2Param.redirectUri);
            requestParamMap.put(RequestParamGrantType, "authorization_code");

            // The hook runs after the defaults, so a subclass can replace any of them as well as
            // add new ones.
            setAdditionalParametersForAuthToken(requestParamMap);

            String entity = createRequestParameter(requestParamMap);

            // 送信
            try {
                output = param.getOutputStream();
                // Keys are ASCII literals and values are percent-encoded by Uri.encode, so the
                // default-charset getBytes yields plain ASCII bytes.
                output.write(entity.getBytes());
            } catch (IOException e) {
                LogUtil.e(TAG, e.getLocalizedMessage());
            }
        }

        @Override
        public void onReceiveData(HttpConnectionHelper.Params param) {
            JSONObject content = createJSONObject(param);

            if (content != null) {
                // アクセストークン取得
                mRefreshToken = content.optString(JsonElementRefreshToken);
                // The null default tells a missing access_token apart from a present one; only a
                // present one counts as success.
                mAccessToken = content.optString(JsonElementAccessToken, null);

                if (mAccessToken != null) {
                    mAccessTokenType = content.optString(JsonElementAccessTokenType);
                    // expires_in is in seconds: 3600 gives now + 3,600,000 ms. If the field is
                    // missing, optLong gives 0, so the token is already expired at the next
                    // default getAccessToken.
                    mTokenExpiresMS = System.currentTimeMillis() + (content.optLong(JsonElementAccessTokenExpiresIn) * 1000);
                    saveAccessToken();

                    // 結果通知
                    mMainThreadHandler.post(mOnGetAccessTokenCaller);
                } else {
                    mMainThreadHandler.post(new ErrorRunnable(OAuthCallback.FailGetAccessToken));
                }
            } else {
                mMainThreadHandler.post(new ErrorRunnable(OAuthCallback.FailGetAccessToken));
            }
        }

    };

    /**
     * Trades the stored refresh token for a new access token; on failure it falls back to the full
     * authorization flow.
     */
    private HttpConnectionHelper.Callback mRefreshTokenCallback = new HttpConnectionHelper.Callback() {

        @Override
        public void onSendData(HttpConnectionHelper.Params param) {
            HashMap<String, String> requestParamMap = new HashMap<String, String>();

            // mRefreshToken comes from restoreAccessToken or from the last code exchange.
            requestParamMap.put(RequestParamRefreshToken, mRefreshToken);
            requestParamMap.put(RequestParamClientId, mOAuth2Param.clientId);
            requestParamMap.put(RequestParamClientSecret, mOAuth2Param.clientSecret);
            requestParamMap.put(RequestParamGrantType, "refresh_token");

            setAdditionalParametersForRefreshToken(requestParamMap);

            String entity = createRequestParameter(requestParamMap);

            // 送信
            try {
                param.getOutputStream().write(entity.getBytes());
            } catch (IOException e) {
                LogUtil.e(TAG, e.getLocalizedMessage());
            }
        }

        @Override
        public void onReceiveData(HttpConnectionHelper.Params param) {
            JSONObject content = createJSONObject(param);

            if (content != null) {
                // アクセストークン取得
                mAccessToken = content.optString(JsonElementAccessToken, null);
                if (mAccessToken != null) {
                    // isNull is true both when the field is absent and when it is JSON null, so
                    // the previous refresh token is kept unless the server sends a new one.
                    if (!content.isNull(JsonElementRefreshToken)) {
                        mRefreshToken = content.optString(JsonElementRefreshToken);
                    }
                    mAccessTokenType = content.optString(JsonElementAccessTokenType);
                    mTokenExpiresMS = System.currentTimeMillis() + (content.optLong(JsonElementAccessTokenExpiresIn) * 1000);
                    saveAccessToken();

                    // 結果通知
                    mMainThreadHandler.post(mOnGetAccessTokenCaller);
                } else {
                    // リフレッシュトークンがダメだった場合、再認証からやり直す
                    Message msg = mWorkThreadHandler.obtainMessage(ProcessGetRequestToken);
                    mWorkThreadHandler.sendMessage(msg);
                }
            } else {
                // リフレッシュトークンがダメだった場合、再認証からやり直す
                Message msg = mWorkThreadHandler.obtainMessage(ProcessGetRequestToken);
                mWorkThreadHandler.sendMessage(msg);
            }
        }

    };

    /**
     * Runs on the main looper and reads mCallback into a local before the null check.
     */
    private Runnable mOnRedirectCaller = new Runnable() {

        @Override
        public void run() {
            OAuthCallback callback = mCallback;
            if (null != callback) {
                // Passes both the sign-in URL and the expected redirect prefix, so the UI can spot
                // the final redirect and hand it to setAuthorizationCode.
                callback.onRedirect(mRedirectUriForUser, mOAuth2Param.redirectUri);
            }
        }

    };

    private Runnable mOnGetAccessTokenCaller = new Runnable() {

        @Override
        public void run() {
            OAuthCallback callback = mCallback;
            if (null != callback) {
                callback.onGetAccessToken(mAccessToken, mAccessTokenType);
            }
        }

    };

    /**
     * Convenience constructor that starts the worker thread at once.
     */
    public AbstractOAuth2Helper(Context context, OAuth2Param param, String serviceName, OAuthCallback callback) {
        this(context, param, serviceName, callback, true);
    }

    /**
     * context, param and callback must be non-null. A null serviceName is allowed but yields keys
     * such as "null.access_token" through string concatenation.
     */
    public AbstractOAuth2Helper(Context context, OAuth2Param param, String serviceName, OAuthCallback callback, boolean autoWorkerStart) {
        if (context == null || param == null || callback == null) {
            throw new NullPointerException();
        }
        mContext = context;
        mOAuth2Param = param;
        mCallback = callback;
        mMainThreadHandler = new Handler(context.getMainLooper());
        mServiceName = serviceName;
        mConnectionHelper = new HttpConnectionHelper(context);

        // Restoring before resume makes saved tokens available to the first getAccessToken call.
        restoreAccessToken();

        // With autoWorkerStart false, resume must be called before getAccessToken or
        // setAuthorizationCode, because both send through mWorkThreadHandler.
        if (autoWorkerStart) {
            resume();
        }
    }

    /**
     * Does nothing while a worker thread exists, so repeated calls keep one thread and one
     * handler.
     */
    public void resume() {
        if (mWorkThread == null) {
            mWorkThread = new HandlerThread(ThreadName, Thread.MIN_PRIORITY);

            mWorkThread.start();
            mWorkThreadHandler = new Handler(mWorkThread.getLooper(), this);
        }
    }

    /**
     * Drops all three pending message types before quitting the looper, so queued work is
     * discarded rather than run.
     */
    public void suspend() {
        if (mWorkThread != null) {
            mWorkThreadHandler.removeMessages(ProcessGetRequestToken);
            mWorkThreadHandler.removeMessages(ProcessGetAuthToken);
            mWorkThreadHandler.removeMessages(ProcessRefreshAuthToken);
            mWorkThread.quit();
            mWorkThread = null;
        }
    }

    /**
     * None or any unknown value: a valid cached token is posted straight away, an expired one is
     * refreshed, and no token starts authorization. NeedRefresh refreshes if a token is cached and
     * otherwise authorizes. NeedAuthenticate always authorizes.
     */
    public void getAccessToken(int requestType) {
        // アクセストークンが未設定ならリクエストトークン取得から
        boolean returnValue = false;
        boolean onlyRefresh = false;

        switch (requestType) {
            case AccessTokenRequestType.NeedRefresh: {
                if (null != mAccessToken) {
                    onlyRefresh = true;
                }
                break;
            }

            case AccessTokenRequestType.NeedAuthenticate: {
                break;
            }

            default: {
                if (null != mAccessToken) {
                    long currentTimeMS = System.currentTimeMillis();

                    // Example: a token restored with expiry 0 fails this test and is refreshed
                    // instead of returned.
                    if (currentTimeMS < mTokenExpiresMS) {
                        returnValue = true;
                    } else {
                        onlyRefresh = true;
                    }
                }
                break;
            }
        }

        if (returnValue) {
            // Even a cached token is delivered asynchronously on the main thread, never as a
            // return value.
            mMainThreadHandler.post(mOnGetAccessTokenCaller);
        } else {
            Message msg;
            if (onlyRefresh) {
                // The token is attached as msg.obj, but handleMessage calls refreshAuthToken
                // without reading it.
                msg = mWorkThreadHandler.obtainMessage(ProcessRefreshAuthToken, mAccessToken);
                mWorkThreadHandler.sendMessage(msg);
            } else {
                msg = mWorkThreadHandler.obtainMessage(ProcessGetRequestToken);
                mWorkThreadHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Same as getAccessToken(AccessTokenRequestType.None): reuse, refresh or authorize depending
     * on the cached token's expiry.
     */
    public void getAccessToken() {
        getAccessToken(AccessTokenRequestType.None);
    }

    /**
     * Returns true and queues the code exchange only when the URI starts with the configured
     * redirect URI and carries the expected state. A null argument throws NullPointerException.
     */
    public boolean setAuthorizationCode(String redirectUriStr) {
        boolean ret = false;

        if (redirectUriStr.startsWith(mOAuth2Param.redirectUri) && isExpectedState(redirectUriStr)) {
            Message msg = mWorkThreadHandler.obtainMessage(ProcessGetAuthToken, redirectUriStr);
            mWorkThreadHandler.sendMessage(msg);
            ret = true;
        }

        return ret;
    }

    /**
     * No configured state disables the check. Otherwise the query's state must match exactly, and
     * a missing state parameter (null) fails.
     */
    private boolean isExpectedState(String redirectUriStr) {
        String expectedState = mOAuth2Param.state;
        if (expectedState == null) {
            return true;
        }
        String returnedState = Uri.parse(redirectUriStr).getQueryParameter(RequestParamState);
        return expectedState.equals(returnedState);
    }

    /**
     * Runs on the worker thread and always reports the message as handled, including unknown
     * codes.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        int what = msg.what;

        if (what == ProcessGetRequestToken) {
            getRequestToken();
        } else if (what == ProcessGetAuthToken) {
            getAuthToken((String) msg.obj);

        } else if (what == ProcessRefreshAuthToken) {
            refreshAuthToken();
        }

        return ret;
    }

    /**
     * Hooks that let subclasses add or override entries in each of the three request maps before
     * encoding.
     */
    protected void setAdditionalParametersForRequestToken(HashMap<String, String> requestParamMap) {
        // 派生クラスでOAuth2で個別指定するパラメータを設定
    }

    protected void setAdditionalParametersForAuthToken(HashMap<String, String> requestParamMap) {
        // 派生クラスでOAuth2で個別指定するパラメータを設定
    }

    protected void setAdditionalParametersForRefreshToken(HashMap<String, String> requestParamMap) {
        // 派生クラスでOAuth2で個別指定するパラメータを設定
    }

    /**
     * Builds a GET URL for the authorization endpoint. Null scope or state values are left out of
     * the query by createRequestParameter.
     */
    private void getRequestToken() {
        HttpConnectionHelper.Params nwParam = new HttpConnectionHelper.Params();
        String requestTokenURL = mOAuth2Param.requestUri;
        HashMap<String, String> requestParamMap = new HashMap<String, String>();

        requestParamMap.put(RequestParamResponseType, "code");
        requestParamMap.put(RequestParamClientId, mOAuth2Param.clientId);
        requestParamMap.put(RequestParamRedirectUri, mOAuth2Param.redirectUri);
        requestParamMap.put(RequestParamScope, mOAuth2Param.scopes);
        requestParamMap.put(RequestParamState, mOAuth2Param.state);

        setAdditionalParametersForRequestToken(requestParamMap);

        nwParam.uri = createRequestUri(requestTokenURL, requestParamMap);
        nwParam.methodType = HttpConnectionHelper.MethodType.GET;
        nwParam.callback = mRequestTokenCallback;

        mConnectionHelper.execute(nwParam);
    }

    private void getAuthToken(String redirectUriStr) {
        HttpConnectionHelper.Params nwParam = new HttpConnectionHelper.Params();
        // The code is taken from the redirect URI's query string and carried to onSendData through
        // userData.
        String code = Uri.parse(redirectUriStr).getQueryParameter("code");

        nwParam.uri = mOAuth2Param.authTokenUri;
        nwParam.methodType = HttpConnectionHelper.MethodType.POST;
        nwParam.callback = mAuthTokenCallback;
        nwParam.userData = code;

        mConnectionHelper.execute(nwParam);
    }

    private void refreshAuthToken() {
        HttpConnectionHelper.Params nwParam = new HttpConnectionHelper.Params();

        nwParam.uri = mOAuth2Param.refreshTokenUri;
        nwParam.methodType = HttpConnectionHelper.MethodType.POST;
        nwParam.callback = mRefreshTokenCallback;
        // Only the refresh request sets an explicit form Content-Type header here.
        nwParam.params = new String[]{"Content-Type: application/x-www-form-urlencoded; charset=utf-8"};

        mConnectionHelper.execute(nwParam);
    }

    /**
     * Appends "?" plus the encoded pairs only when the map is non-empty, e.g. a base with
     * {response_type=code} becomes base?response_type=code.
     */
    private String createRequestUri(String baseUri, Map<String, String> requestParamMap) {
        StringBuilder uriBuilder = new StringBuilder(baseUri);

        if (requestParamMap != null && requestParamMap.size() > 0) {
            uriBuilder.append("?").append(createRequestParameter(requestParamMap));
        }

        return uriBuilder.toString();
    }

    /**
     * Skips null values and puts "&" only between emitted pairs, counted by i. Only values are
     * encoded: {a="x y", b=null, c="1"} gives a=x%20y&c=1, in HashMap iteration order, which is
     * unspecified.
     */
    private String createRequestParameter(Map<String, String> requestParamMap) {
        StringBuilder paramBuilder = new StringBuilder();
        if (requestParamMap != null && requestParamMap.size() > 0) {
            Set<Map.Entry<String, String>> requestParamSet = requestParamMap.entrySet();
            Iterator<Map.Entry<String, String>> iterator = requestParamSet.iterator();
            Map.Entry<String, String> entry;
            String key;
            String value;
            int i = 0;

            while (iterator.hasNext()) {
                entry = iterator.next();
                value = entry.getValue();

                if (null != value) {
                    key = entry.getKey();

                    if (i > 0) {
                        paramBuilder.append("&");
                    }

                    paramBuilder.append(key).append("=").append(Uri.encode(value));
                    i++;
                }
            }
        }

        return paramBuilder.toString();
    }

    /**
     * Returns null unless the request succeeded, the status is below 400, the content type starts
     * with application/json in any case (e.g. "application/json; charset=utf-8"), and the body
     * parses.
     */
    private JSONObject createJSONObject(HttpConnectionHelper.Params param) {
        JSONObject content = null;
        String responseText;

        if (param.result()) {
            int statusCode = param.getStatusCode();
            if (statusCode < 400) {
                responseText = StreamUtil.getString(param.getInputStream());
                String contentType = param.getContentType();
                if (null != contentType && contentType.toLowerCase().startsWith("application/json")) {
                    try {
                        content = new JSONObject(responseText);
                    } catch (JSONException e) {
                        LogUtil.e(TAG, e.getLocalizedMessage());
                    }
                }
            }
        }

        return content;
    }

    /**
     * Called after every successful token reply, so the preferences always hold the latest values
     * of all four fields.
     */
    private void saveAccessToken() {
        Context context = mContext;
        String serviceName = mServiceName;

        PreferenceUtil.writePref(context, PreferenceFile, serviceName + PrefAccessTokenSuffix, mAccessToken);
        PreferenceUtil.writePref(context, PreferenceFile, serviceName + PrefAccessTokenTypeSuffix, mAccessTokenType);
        PreferenceUtil.writePref(context, PreferenceFile, serviceName + PrefAccessTokenExpiresSuffix, mTokenExpiresMS);
        PreferenceUtil.writePref(context, PreferenceFile, serviceName + PrefRefreshTokenSuffix, mRefreshToken);
    }

    /**
     * The expiry defaults to 0 when nothing is saved, so a first run never treats a token as
     * valid.
     */
    private void restoreAccessToken() {
        Context context = mContext;
        String serviceName = mServiceName;

        mAccessToken = PreferenceUtil.readPrefString(context, PreferenceFile, serviceName + PrefAccessTokenSuffix);
        mAccessTokenType = PreferenceUtil.readPrefString(context, PreferenceFile, serviceName + PrefAccessTokenTypeSuffix);
        mTokenExpiresMS = PreferenceUtil.readPrefLong(context, PreferenceFile, serviceName + PrefAccessTokenExpiresSuffix, 0);
        mRefreshToken = PreferenceUtil.readPrefString(context, PreferenceFile, serviceName + PrefRefreshTokenSuffix);
    }

    /**
     * Implemented by the app; every method is invoked on the main thread through
     * mMainThreadHandler.
     */
    public interface OAuthCallback {
        int FailGetRequestToken = -1;
        int FailGetAccessToken = -2;
        int FailRefreshToken = -3;

        void onRedirect(String redirectUrl, String callbackScheme);

        void onError(int errorType);

        void onGetAccessToken(String accessToken, String accessTokenType);
    }

    /**
     * Endpoint and client settings read by the request builders; redirectUri defaults to
     * DefaultRedirectUri and is also the prefix setAuthorizationCode checks.
     */
    public static class OAuth2Param {
        public String requestUri;
        public String authTokenUri;
        public String refreshTokenUri;
        public String clientId;
        public String clientSecret;
        public String scopes;
        public String responseType;

        public String redirectUri = DefaultRedirectUri;
        public String state;
    }

    /**
     * Values for getAccessToken's requestType; any other value behaves like None.
     */
    public interface AccessTokenRequestType {
        int None = 0;
        int NeedRefresh = 1;
        int NeedAuthenticate = 2;
    }

    /**
     * Carries an OAuthCallback error code to the main thread, reading mCallback when it runs
     * rather than when it is created.
     */
    private class ErrorRunnable implements Runnable {

        private int mErrorCode;

        public ErrorRunnable(int errorCode) {
            mErrorCode = errorCode;
        }

        @Override
        public void run() {
            OAuthCallback callback = mCallback;
            if (null != callback) {
                callback.onError(mErrorCode);
            }
        }

    }

}
