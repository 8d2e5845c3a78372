/*
 * Asks for a password or a lock pattern and checks it through a caller-supplied listener. Failures
 * are counted in the AuthLockManager obtained for "auth_user". After construction, setAuthType
 * must pick the input view and buttons. Typed text or a finished pattern goes to
 * startAuthentication, which runs the listener's check on a new thread while a spinner shows. The
 * worker records the outcome with the manager and posts the limit callback to the main thread when
 * attempts run out. It always posts the spinner's removal at the end. show opens nothing once the
 * manager reports that no attempts are left.
 */
package jp.co.dalteza.droidsearch.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import jp.co.dalteza.dialog.AbstractAdmobAlertDialog;
import jp.co.dalteza.dialog.AbstractAlertDialog;
import jp.co.dalteza.droidsearch.AuthLockManager;
import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.view.LockPatternView;
import jp.co.dalteza.view.SpinnerLoadingView;

@SuppressLint("InflateParams")
public class AuthUserDialog extends AbstractAdmobAlertDialog implements View.OnKeyListener, DialogInterface.OnClickListener {
    public static final int AUTH_TYPE_PASSWORD = 0;
    public static final int AUTH_TYPE_PATTERN_LOCK = 1;
    private Handler mHandler;
    private SpinnerLoadingView mAuthProgress;
    private OnInputAuthenticationListener mInputAuthenticationListener;
    private EditText mPasswordEditText;
    private int mAuthType = AUTH_TYPE_PASSWORD;
    /**
     * One runnable serves every attempt, and its password field is overwritten before each thread
     * starts. The spinner check in startAuthentication keeps a second attempt from starting while
     * one is still running.
     */
    private AuthenticateRunnable mAuthRunnable = new AuthenticateRunnable();
    private LockPatternView.OnLockPatternListener mLockPatternListener = new LockPatternView.OnLockPatternListener() {
        @Override
        public void onInputLockPattern(String patternCode) {
            // The pattern code is turned into bytes with the platform default charset, the same
            // way typed passwords are in onClick and onKey.
            startAuthentication(patternCode.getBytes());
        }
    };
    private AuthLockManager mAuthLockManager;

    public AuthUserDialog(Context context) {
        super(context, "YOUR_ADMOB_UNIT_ID");
        mHandler = new Handler(context.getMainLooper());
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        setTitle(context.getString(R.string.authentication_str));
        setView(R.layout.auth_user);
        mAuthProgress = (SpinnerLoadingView) findViewById(R.id.AuthProgress);

        // Uses the same "auth_user" key as RegisterAuthenticationDialog when it checks
        // availability before opening this dialog.
        mAuthLockManager = AuthLockManager.getInstance(context, "auth_user");
    }

    public void setAuthType(int authType) {
        mAuthType = authType;
        // Pattern mode has only a close button, in the positive slot, and it submits as soon as
        // the pattern view reports a pattern. Password mode gets a submit button and a close
        // button, and it also listens for Enter in the text field.
        if (mAuthType == AUTH_TYPE_PATTERN_LOCK) {
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getText(R.string.close_str), this);
            ((LockPatternView) findViewById(R.id.InputPatternLockView)).setOnLockPatternListener(mLockPatternListener);
            findViewById(R.id.PatternLockView).setVisibility(View.VISIBLE);
        } else {
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getText(R.string.authentication_str), this);
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getText(R.string.close_str), this);
            findViewById(R.id.PasswordLockView).setVisibility(View.VISIBLE);
            mPasswordEditText = (EditText) findViewById(R.id.PasswordLockEditText);
            mPasswordEditText.setOnKeyListener(this);
        }
    }

    public void setOnInputAuthenticationListener(OnInputAuthenticationListener onInputAuthenticationListener) {
        mInputAuthenticationListener = onInputAuthenticationListener;
    }

    @Override
    public void show() {
        // When attempts are locked the dialog never appears. The listener is told about the limit
        // and the dialog is cancelled, both posted so that they run after show returns.
        if (mAuthLockManager.isAvailableAuth()) {
            super.show();
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mInputAuthenticationListener != null) {
                        mInputAuthenticationListener.onFailLimitAuthentication(AuthUserDialog.this);
                    }
                    AuthUserDialog.this.cancel();
                }
            });
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // In pattern mode the positive button is labelled close, so it only cancels.
                if (mAuthType == AUTH_TYPE_PASSWORD) {
                    startAuthentication(mPasswordEditText.getEditableText().toString().getBytes());
                } else {
                    this.cancel();
                }
                break;
            default:
                this.cancel();
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean ret = false;
        // Only the key-down half of Enter starts a check and is consumed. Key-up and all other
        // keys return false and get default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                ret = true;
                startAuthentication(mPasswordEditText.getEditableText().toString().getBytes());
            }
        }
        return ret;
    }

    private void startAuthentication(byte[] password) {
        // The visible spinner serves as a busy flag, so a second submit while a check is running
        // is dropped.
        if (!mAuthProgress.isShown()) {
            mAuthProgress.showLoading();
            mAuthRunnable.password = password;
            new Thread(mAuthRunnable).start();
        }
    }

    private class AuthenticateRunnable implements Runnable {
        private byte[] password;

        @Override
        public void run() {
            // The listener is read once into a local, so the check and the limit callback use the
            // same object even if the field is replaced meanwhile.
            final OnInputAuthenticationListener authenticationListener = mInputAuthenticationListener;

            if (authenticationListener != null) {
                // Runs on the worker thread, so the listener may block.
                // RegisterAuthenticationDialog's listener compares against the stored password
                // here.
                if (authenticationListener.onInputAuthentication(AuthUserDialog.this, password)) {
                    mAuthLockManager.successAuth();
                } else {
                    mAuthLockManager.failAuth();
                    // Once a failure uses up the allowed attempts, the limit callback is posted to
                    // the main thread and the dialog is cancelled.
                    if (!mAuthLockManager.isAvailableAuth()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                authenticationListener.onFailLimitAuthentication(AuthUserDialog.this);
                            }
                        });
                        AuthUserDialog.this.cancel();
                    }
                }
            }
            // Posted in every case, even with no listener, so the spinner clears and
            // startAuthentication accepts new attempts.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAuthProgress.hideLoading();

                }
            });
        }
    }

    public interface OnInputAuthenticationListener {
        public boolean onInputAuthentication(AbstractAlertDialog dialog, byte[] password);

        public void onFailLimitAuthentication(AbstractAlertDialog dialog);
    }
}
