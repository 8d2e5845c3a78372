package jp.co.dalteza.droidsearch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.api.client.json.GenericJson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.dalteza.googleapi.AbstractGoogleApiHelper;
import jp.co.dalteza.googleapi.GmailAccessHelper;
import jp.co.dalteza.googleapi.GoogleOAuth2Helper;
import jp.co.dalteza.oauth.AbstractOAuth2Helper;
import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.PreferenceUtil;
import jp.co.dalteza.util.PriorAsyncTask;

/**
 * Base of the Gmail list adapters. getDataAsync first gets an access token through
 * GoogleOAuth2Helper (a stored one, a refreshed one, or one from a user sign-in asked for through
 * OAuthAuthenticateCallback), then runs getData off the UI thread and appends its result to the
 * list on the UI thread before the DataCallback is called.
 */
public abstract class AbstractGmailAdapter extends BaseAdapter {
	private static final String TAG = "AbstractGmailAdapter";

	/**
	 * Settings in "droid_setting" that name the OAuth client. Unset, the client is unnamed. The
	 * endpoints are GoogleOAuth2Helper's own settings.
	 */
	private static final String PrefFile = "droid_setting";
	private static final String PrefOAuthClientId = "pref.google_oauth_client_id";
	private static final String PrefOAuthClientSecret = "pref.google_oauth_client_secret";

	private static final int ResultAuthError = -2;
	/**
	 * How often a rejected token is replaced before the fetch gives up: first refreshed, then
	 * signed in again.
	 */
	private static final int MaxAuthRetry = 2;

	protected String mAccessToken;
	protected String mAccessTokenType;
	protected List<GenericJson> mDataList = new ArrayList<GenericJson>();

	private Context mContext;
	private String mAccountName;
	private ViewCreator mViewCreator;
	private OAuthAuthenticateCallback mOAuthAuthenticateCallback;
	private GoogleOAuth2Helper mOAuthHelper;
	private GmailAccessHelper mGmailAccessHelper;
	private DataCallback mDataCallback;
	private GetDataTask mTask;
	private int mAuthRetryCount = 0;

	private AbstractOAuth2Helper.OAuthCallback mOAuthCallback = new AbstractOAuth2Helper.OAuthCallback() {
		@Override
		public void onRedirect(String redirectUrl, String callbackScheme) {
			// no usable token: the user has to sign in on the page the endpoint sent us to
			if (mDataCallback != null && mOAuthAuthenticateCallback != null) {
				mOAuthAuthenticateCallback.onNeedUserAuthentication(mOAuthHelper, redirectUrl, callbackScheme);
			}
		}

		@Override
		public void onError(int errorType) {
			LogUtil.e(TAG, "oauth error: " + errorType);
			finishData(null);
		}

		@Override
		public void onGetAccessToken(String accessToken, String accessTokenType) {
			mAccessToken = accessToken;
			mAccessTokenType = accessTokenType;

			// one task per fetch: when a fetch replaced another before its token came, the token comes twice
			if (mDataCallback != null && mTask == null) {
				mTask = new GetDataTask();
				mTask.execute();
			}
		}
	};

	public AbstractGmailAdapter(Context context, String account, ViewCreator viewCreator, OAuthAuthenticateCallback oAuthAuthenticateCallback) {
		mContext = context;
		mAccountName = account;
		mViewCreator = viewCreator;
		mOAuthAuthenticateCallback = oAuthAuthenticateCallback;
	}

	/**
	 * Fills returnDataList with the items to append. Called off the UI thread with mAccessToken
	 * set. Returns a negative value on failure.
	 */
	protected abstract int getData(List<GenericJson> returnDataList) throws AbstractGoogleApiHelper.GoogleApiAuthorizationException;

	public Context getContext() {
		return mContext;
	}

	public String getAccountName() {
		return mAccountName;
	}

	public GmailAccessHelper getGmailAccessHelper() {
		synchronized (this) {
			if (mGmailAccessHelper == null) {
				mGmailAccessHelper = new GmailAccessHelper(mContext, mContext.getPackageName(), mAccountName);
			}
		}

		return mGmailAccessHelper;
	}

	/**
	 * Must be called on the UI thread. A fetch still running is replaced by this one; its callback
	 * hears null, so a loading display started for it ends.
	 */
	public void getDataAsync(DataCallback dataCallback) {
		DataCallback replacedCallback = mDataCallback;

		cancelDataAsync();
		if (replacedCallback != null) {
			replacedCallback.onDataResult(this, null);
		}
		mDataCallback = dataCallback;
		mAuthRetryCount = 0;
		getOAuthHelper().getAccessToken();
	}

	/**
	 * The running fetch delivers nothing.
	 */
	public void cancelDataAsync() {
		mDataCallback = null;

		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mViewCreator.getView(this, position, convertView, parent);
	}

	private GoogleOAuth2Helper getOAuthHelper() {
		if (mOAuthHelper == null) {
			GoogleOAuth2Helper.GoogleOAuth2Param param = new GoogleOAuth2Helper.GoogleOAuth2Param();
			param.clientId = PreferenceUtil.readPrefString(mContext, PrefFile, PrefOAuthClientId);
			param.clientSecret = PreferenceUtil.readPrefString(mContext, PrefFile, PrefOAuthClientSecret);
			// the helper encodes the request parameters
			param.scopes = join(getGmailAccessHelper().getScopes(mAccountName));
			param.loginHint = mAccountName;
			// a fresh state per helper: a redirect that does not carry it back is refused
			param.state = UUID.randomUUID().toString();

			// tokens are stored per account, so every adapter of the account shares them
			mOAuthHelper = new GoogleOAuth2Helper(mContext, param, "gmail." + mAccountName, mOAuthCallback);
		}

		return mOAuthHelper;
	}

	/**
	 * Runs on the UI thread. A null list means the fetch failed; the callback is told anyway so it
	 * can stop its loading display.
	 */
	private void finishData(List<GenericJson> dataList) {
		DataCallback callback = mDataCallback;

		mDataCallback = null;
		mTask = null;

		if (dataList != null) {
			mDataList.addAll(dataList);
			notifyDataSetChanged();
		}

		if (callback != null) {
			callback.onDataResult(this, dataList);
		}
	}

	private static String join(String[] values) {
		StringBuilder builder = new StringBuilder();

		for (String value : values) {
			if (builder.length() > 0) {
				builder.append(" ");
			}
			builder.append(value);
		}

		return builder.toString();
	}

	private class GetDataTask extends PriorAsyncTask<Void, Void, Integer> {
		private List<GenericJson> mResultList = new ArrayList<GenericJson>();

		public GetDataTask() {
			super(mContext);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret;

			try {
				ret = getData(mResultList);
			} catch (AbstractGoogleApiHelper.GoogleApiAuthorizationException e) {
				ret = ResultAuthError;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mTask != this) {
				return;
			}

			if (result == ResultAuthError && mAuthRetryCount < MaxAuthRetry) {
				// the token was refused: refresh it first, then ask for a new sign-in
				mAuthRetryCount++;
				mTask = null;
				getOAuthHelper().getAccessToken(mAuthRetryCount == 1 ? AbstractOAuth2Helper.AccessTokenRequestType.NeedRefresh : AbstractOAuth2Helper.AccessTokenRequestType.NeedAuthenticate);
			} else {
				finishData(result >= 0 ? mResultList : null);
			}
		}
	}

	public interface ViewCreator {
		View getView(AbstractGmailAdapter adapter, int position, View convertView, ViewGroup parent);
	}

	public interface OAuthAuthenticateCallback {
		/**
		 * The user must open redirectUri; the sign-in ends when the page goes to targetRedirectUri,
		 * which is handed to oauthHelper.setAuthorizationCode.
		 */
		void onNeedUserAuthentication(GoogleOAuth2Helper oauthHelper, String redirectUri, String targetRedirectUri);
	}

	public interface DataCallback {
		/**
		 * Called on the UI thread with the items just appended, or null when the fetch failed or
		 * was replaced.
		 */
		void onDataResult(AbstractGmailAdapter adapter, List<GenericJson> dataList);
	}
}
