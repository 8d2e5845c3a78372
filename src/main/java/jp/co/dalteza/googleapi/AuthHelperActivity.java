/*
 * Starts a supplied authorization intent for a result, then reports that result by sending a
 * supplied notify intent as a local broadcast. The broadcast carries the result code and data as
 * extras, and the activity finishes afterwards.
 */
package jp.co.dalteza.googleapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

public class AuthHelperActivity extends Activity {
    static final String IntentExtraAuthIntent = "IntentExtraAuthIntent";
    static final String IntentExtraAuthResultNotifyIntent = "IntentExtraAuthResultNotifyIntent";
    static final String IntentExtraRequestCode = "IntentExtraRequestCode";
    static final String IntentExtraResponseCode = "IntentExtraResponseCode";
    static final String IntentExtraResponseData = "IntentExtraResponseData";
    private int mRequestCode = 0;
    private Intent mNotifyIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede any content being set; this activity sets none and only shows the launched
        // flow.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        Intent authIntent = intent.getParcelableExtra(IntentExtraAuthIntent);
        mNotifyIntent = intent.getParcelableExtra(IntentExtraAuthResultNotifyIntent);
        // Read on every creation, so the request code and notify intent are restored after
        // recreation; the request code defaults to 0.
        mRequestCode = getIntent().getIntExtra(IntentExtraRequestCode, 0);

        // Launches only on first creation; after recreation the pending result still arrives, so
        // launching again would start a second flow.
        if (savedInstanceState == null) {
            startActivityForResult(authIntent, mRequestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no notify intent, are not broadcast, but the
        // activity finishes in every case.
        if (mRequestCode == requestCode && mNotifyIntent != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            mNotifyIntent.putExtra(IntentExtraResponseCode, resultCode);
            // data may be null when the flow returns no intent.
            mNotifyIntent.putExtra(IntentExtraResponseData, data);

            broadcastManager.sendBroadcast(mNotifyIntent);
        }
        finish();
    }
}
