package jp.co.dalteza.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import jp.co.dalteza.util.LogUtil;

/**
 * Lets a non-Activity start an activity for a result. The wrapped intent is started for a result,
 * and the result comes back as a broadcast with the caller's action: the returned data intent in
 * INTENT_PARCERABLE_EXTRA_TRANSFER_INTENT, the result code in INTENT_INT_EXTRA_RESULT.
 * HOWTO_CALLBACK 0 sends it as a local broadcast, any other value as a broadcast to this package.
 */
public class HandleResultActivity extends Activity {
    private static final String TAG = "HandleResultActivity";
    private static final String INTENT_INT_EXTRA_HOWTO_CALLBACK = "INTENT_INT_EXTRA_HOWTO_CALLBACK";
    private static final String INTENT_PARCERABLE_EXTRA_TRANSFER_INTENT = "INTENT_PARCERABLE_EXTRA_TRANSFER_INTENT";
    private static final String INTENT_STRING_EXTRA_CALLBACK_ACTION = "INTENT_STRING_EXTRA_CALLBACK_ACTION";
    private static final String INTENT_INT_EXTRA_RESULT = "INTENT_INT_EXTRA_RESULT";
    private static final int CallbackLocalBroadcast = 0;
    private static final int RequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // a recreated activity is still waiting for the result of the first start
        if (savedInstanceState == null) {
            Intent transferIntent = (Intent) getIntent().getParcelableExtra(INTENT_PARCERABLE_EXTRA_TRANSFER_INTENT);

            if (transferIntent == null) {
                finish();
            } else {
                try {
                    startActivityForResult(transferIntent, RequestCode);
                } catch (ActivityNotFoundException e) {
                    LogUtil.e(TAG, e.getLocalizedMessage());
                    finish();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent = getIntent();
        String action = intent.getStringExtra(INTENT_STRING_EXTRA_CALLBACK_ACTION);

        if (requestCode == RequestCode && action != null) {
            Intent resultIntent = new Intent(action);
            resultIntent.putExtra(INTENT_INT_EXTRA_RESULT, resultCode);
            resultIntent.putExtra(INTENT_PARCERABLE_EXTRA_TRANSFER_INTENT, data);

            if (intent.getIntExtra(INTENT_INT_EXTRA_HOWTO_CALLBACK, CallbackLocalBroadcast) == CallbackLocalBroadcast) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
            } else {
                // the receiver is registered not exported, so the broadcast stays in this package
                resultIntent.setPackage(getPackageName());
                sendBroadcast(resultIntent);
            }
        }

        finish();
    }
}
