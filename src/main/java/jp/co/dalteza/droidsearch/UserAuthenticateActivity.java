package jp.co.dalteza.droidsearch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.dalteza.droidsearch.window.GmailWindow;
import jp.co.dalteza.googleapi.GoogleOAuth2Helper;

/**
 * Shows an OAuth sign-in page. When the page sends the browser to the redirect URI with a code,
 * the URI goes to the reserved helper's setAuthorizationCode, and the result is broadcast with
 * the caller's action: INTENT_INT_EXTRA_RESULT 0 on success, -1 when the user left, -2 when no
 * helper was reserved under the key.
 */
public class UserAuthenticateActivity extends Activity {
	private static final String INTENT_INT_EXTRA_HOWTO_CALLBACK = "INTENT_INT_EXTRA_HOWTO_CALLBACK";
	private static final String INTENT_STRING_EXTRA_CALLBACK_ACTION = "INTENT_STRING_EXTRA_CALLBACK_ACTION";
	private static final String INTENT_STRING_EXTRA_LOAD_URL = "INTENT_STRING_EXTRA_LOAD_URL";
	private static final String INTENT_STRING_EXTRA_OAUTH_HELPER_KEY = "INTENT_STRING_EXTRA_OAUTH_HELPER_KEY";
	private static final String INTENT_INT_EXTRA_RESULT = "INTENT_INT_EXTRA_RESULT";

	/**
	 * HOWTO_CALLBACK 0: local broadcast; any other value: a broadcast to this package.
	 */
	private static final int CallbackLocalBroadcast = 0;
	private static final int ResultOK = 0;
	private static final int ResultCanceled = -1;
	private static final int ResultNoHelper = -2;

	private GoogleOAuth2Helper mOAuthHelper;
	private boolean mAnswered = false;

	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleRedirect(url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// redirects that do not pass shouldOverrideUrlLoading arrive here
			if (handleRedirect(url)) {
				view.stopLoading();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String key = intent.getStringExtra(INTENT_STRING_EXTRA_OAUTH_HELPER_KEY);
		String loadUrl = intent.getStringExtra(INTENT_STRING_EXTRA_LOAD_URL);

		// claimed once: the caller's later claim of the same key finds nothing
		if (key != null) {
			mOAuthHelper = GmailWindow.getReservedOAuthHelper(key);
		}

		if (mOAuthHelper == null || loadUrl == null) {
			answer(ResultNoHelper);
			finish();
		} else if (!handleRedirect(loadUrl)) {
			WebView webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(mWebViewClient);
			setContentView(webView);
			webView.loadUrl(loadUrl);
		}
	}

	@Override
	protected void onDestroy() {
		// leaving the page before the redirect is a cancelled sign-in
		answer(ResultCanceled);
		super.onDestroy();
	}

	/**
	 * True when url is the redirect with the authorization code and the helper took it.
	 */
	private boolean handleRedirect(String url) {
		boolean ret = false;

		Uri uri = (url != null) ? Uri.parse(url) : null;

		if (!mAnswered && uri != null && uri.isHierarchical() && uri.getQueryParameter("code") != null) {
			ret = mOAuthHelper.setAuthorizationCode(url);

			if (ret) {
				answer(ResultOK);
				finish();
			}
		}

		return ret;
	}

	private void answer(int result) {
		if (!mAnswered) {
			mAnswered = true;

			Intent intent = getIntent();
			String action = intent.getStringExtra(INTENT_STRING_EXTRA_CALLBACK_ACTION);

			if (action != null) {
				Intent resultIntent = new Intent(action);
				resultIntent.putExtra(INTENT_INT_EXTRA_RESULT, result);

				if (intent.getIntExtra(INTENT_INT_EXTRA_HOWTO_CALLBACK, CallbackLocalBroadcast) == CallbackLocalBroadcast) {
					LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
				} else {
					resultIntent.setPackage(getPackageName());
					sendBroadcast(resultIntent);
				}
			}
		}
	}
}
