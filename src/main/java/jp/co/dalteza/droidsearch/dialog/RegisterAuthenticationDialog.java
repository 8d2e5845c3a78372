/*
 * Runs the multi-step flow that registers or changes the user's unlock secret by chaining other
 * dialogs, and exposes the chain as one DialogInterface. show(actionType) starts at type selection
 * when registering, or at a current-password check when changing. changeStatus records the step in
 * mStatus and opens that step's dialog. A passed current-password check stores the password and
 * moves on to type selection. The chosen type opens the password or pattern registration dialog,
 * whose result is saved as pref.auth_type and forwarded to the caller. Cancelling any step, or
 * finishing registration, reaches the caller's OnCancelListener.
 */
package jp.co.dalteza.droidsearch.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import jp.co.dalteza.dialog.AbstractAlertDialog;
import jp.co.dalteza.droidsearch.AuthLockManager;
import jp.co.dalteza.droidsearch.Common;
import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.secure.PasswordManager;
import jp.co.dalteza.util.PreferenceUtil;

public class RegisterAuthenticationDialog implements DialogInterface {
    public static final int REGISTER_USER_AUTHENTICATION = AbstractRegisterUserAuthenticationDialog.REGISTER_USER_AUTHENTICATION;
    public static final int CHANGE_USER_AUTHENTICATION = AbstractRegisterUserAuthenticationDialog.CHANGE_USER_AUTHENTICATION;
    /**
     * Step codes for mStatus, where StatusInit is the state before the first show. Only
     * changeStatus assigns mStatus, and the registration result listener reads it to tell password
     * from pattern.
     */
    private static final int StatusInit = 0;
    private static final int StatusInputCurrentPassword = 1;
    private static final int StatusSelectAuthenticationType = 2;
    private static final int StatusInputPassword = 10;
    private static final int StatusInputPattern = 20;
    private Context mContext;
    private AuthUserDialog mAuthUserDialog;
    private SelectAuthenticateTypeDialog mSelectAuthTypeDialog;
    private Handler mMainLooperHandler;
    private OnCancelListener mUserCancelListener;
    private AbstractRegisterUserAuthenticationDialog.OnRegisterUserAuthenticationListener mUserRegisterListener;
    private RegisterUserPatternDialog mRegUserPatternDialog;
    private RegisterUserPasswordDialog mRegUserPasswordDialog;
    protected int mActionType = REGISTER_USER_AUTHENTICATION;
    private boolean mIsRegister = false;
    private boolean mIsShown = false;
    private int mStatus = StatusInit;
    /**
     * Set only after the current password passes the check, so it stays null in the register flow.
     * It is handed to each registration dialog.
     */
    private byte[] mCurrentPassword;
    private byte[] mFirstInput;
    private byte[] mSecondInput;
    private AuthLockManager mAuthLockManager;
    private AuthUserDialog.OnInputAuthenticationListener mInputAuthListener = new AuthUserDialog.OnInputAuthenticationListener() {
        @Override
        public boolean onInputAuthentication(AbstractAlertDialog dialog, byte[] password) {
            // Runs on AuthUserDialog's worker thread, so the step change is posted to the main
            // looper and the toast goes through showToast.
            boolean ret = checkCurrentPassword(password);

            if (ret) {
                // Returning true makes AuthUserDialog record a success with the lock manager.
                // Returning false records a failure.
                mCurrentPassword = password;
                mMainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeStatus(StatusSelectAuthenticationType);
                    }
                });
            } else {
                showToast(mContext.getString(R.string.unmatch_password_str), Toast.LENGTH_SHORT);
            }

            return ret;
        }

        @Override
        public void onFailLimitAuthentication(AbstractAlertDialog dialog) {
            // Called on the main thread when attempts run out, and it cancels every child dialog
            // in the chain.
            showToast(mContext.getString(R.string.locked_auth_user_str), Toast.LENGTH_LONG);
            cancel();
        }
    };
    private SelectAuthenticateTypeDialog.OnSelectAuthenticateTypeListener mSelectAuthTypeListener = new SelectAuthenticateTypeDialog.OnSelectAuthenticateTypeListener() {
        @Override
        public void onSelectAuthenticateType(int authenticateType) {
            // 0: password, 1: pattern lock
            if (authenticateType == 0) {
                // Any other value is ignored and the flow stays on the selection dialog.
                changeStatus(StatusInputPassword);
            } else if (authenticateType == 1) {
                changeStatus(StatusInputPattern);
            }
        }
    };
    private AbstractRegisterUserAuthenticationDialog.OnRegisterUserAuthenticationListener mRegUserAuthListener = new AbstractRegisterUserAuthenticationDialog.OnRegisterUserAuthenticationListener() {
        @Override
        public void onRegisterResult(int actionType, boolean result) {
            // On success, pref.auth_type is written from the step that produced the result, so a
            // password registration stores AUTH_TYPE_PASSWORD.
            if (result) {
                showToast(mContext.getString(R.string.success_str), Toast.LENGTH_SHORT);

                // The stored pref.auth_type takes AuthUserDialog's constants.
                // showAuthenticationDialog reads it back on the next change.
                if (mStatus == StatusInputPassword) {
                    PreferenceUtil.writePref(mContext, "droid_setting", "pref.auth_type", AuthUserDialog.AUTH_TYPE_PASSWORD);
                } else if (mStatus == StatusInputPattern) {
                    PreferenceUtil.writePref(mContext, "droid_setting", "pref.auth_type", AuthUserDialog.AUTH_TYPE_PATTERN_LOCK);
                }
            } else {
                showToast(mContext.getString(R.string.failure_str), Toast.LENGTH_SHORT);
            }

            // The caller gets the result first and then its cancel listener, so a finished
            // registration also reads as the flow closing.
            if (mUserRegisterListener != null) {
                mUserRegisterListener.onRegisterResult(actionType, result);
            }

            if (mUserCancelListener != null) {
                mUserCancelListener.onCancel(RegisterAuthenticationDialog.this);
            }
        }
    };
    private OnCancelListener mDialogCancelListener = new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Every child dialog uses this listener, so cancelling any step is reported to the
            // caller as the whole dialog being cancelled.
            if (mUserCancelListener != null) {
                mUserCancelListener.onCancel(RegisterAuthenticationDialog.this);
            }
        }
    };

    public RegisterAuthenticationDialog(Context context) {
        mContext = context;
        mMainLooperHandler = new Handler(context.getMainLooper());
        mAuthLockManager = AuthLockManager.getInstance(context, "auth_user");
    }

    public void setOnCancelListener(OnCancelListener listener) {
        mUserCancelListener = listener;
    }

    public void setOnRegisterUserAuthenticationListener(AbstractRegisterUserAuthenticationDialog.OnRegisterUserAuthenticationListener listener) {
        mUserRegisterListener = listener;
    }

    /**
     * For an unknown action type, mIsShown is set but nothing opens.
     */
    public void show(int actionType) {
        Context context = mContext;

        // Set before changeStatus, which does nothing while the flow is not shown.
        mIsShown = true;
        if (actionType == REGISTER_USER_AUTHENTICATION) {
            mIsRegister = true;
            changeStatus(StatusSelectAuthenticationType);
        } else if (actionType == CHANGE_USER_AUTHENTICATION) {
            mIsRegister = false;
            changeStatus(StatusInputCurrentPassword);
        }
    }

    /**
     * Hides and drops every child dialog, so a later show builds fresh ones.
     */
    public void hide() {
        mIsShown = false;
        if (mAuthUserDialog != null) {
            mAuthUserDialog.hide();
            mAuthUserDialog = null;
        }
        if (mSelectAuthTypeDialog != null) {
            mSelectAuthTypeDialog.hide();
            mSelectAuthTypeDialog = null;
        }
        if (mRegUserPasswordDialog != null) {
            mRegUserPasswordDialog.hide();
            mRegUserPasswordDialog = null;
        }
        if (mRegUserPatternDialog != null) {
            mRegUserPatternDialog.hide();
            mRegUserPatternDialog = null;
        }
    }

    /**
     * Cancels each child and drops it. Only hide clears mIsShown.
     */
    @Override
    public void cancel() {
        if (mAuthUserDialog != null) {
            mAuthUserDialog.cancel();
            mAuthUserDialog = null;
        }
        if (mSelectAuthTypeDialog != null) {
            mSelectAuthTypeDialog.cancel();
            mSelectAuthTypeDialog = null;
        }
        if (mRegUserPasswordDialog != null) {
            mRegUserPasswordDialog.cancel();
            mRegUserPasswordDialog = null;
        }
        if (mRegUserPatternDialog != null) {
            mRegUserPatternDialog.cancel();
            mRegUserPatternDialog = null;
        }
    }

    @Override
    public void dismiss() {
        // dismiss behaves exactly like cancel.
        this.cancel();
    }

    public boolean isShown() {
        return mIsShown;
    }

    /**
     * Does nothing unless the flow is shown, so step changes posted after hide have no effect.
     */
    private void changeStatus(int status) {
        if (isShown()) {
            mStatus = status;
            if (status == StatusInputCurrentPassword) {
                showAuthenticationDialog();
            } else if (status == StatusSelectAuthenticationType) {
                showSelectAuthenticationTypeDialog();
            } else if (status == StatusInputPassword) {
                showInputPasswordDialog();
            } else if (status == StatusInputPattern) {
                showInputPatternDialog();
            }
        }
    }

    private void showAuthenticationDialog() {
        // Any earlier instance is hidden before it is replaced. The same pattern is used for each
        // step dialog.
        if (mAuthUserDialog != null) {
            mAuthUserDialog.hide();
        }

        // Checked before building the dialog, so a locked user gets a toast and, posted to the
        // main looper, the caller's cancel listener instead of a prompt.
        if (mAuthLockManager.isAvailableAuth()) {
            mAuthUserDialog = new AuthUserDialog(mContext);
            mAuthUserDialog.setOnInputAuthenticationListener(mInputAuthListener);
            // The input kind follows the stored pref.auth_type, with Common.DEFAULT_AUTH_TYPE
            // passed as the default.
            mAuthUserDialog.setAuthType(PreferenceUtil.readPrefInt(mContext, "droid_setting", "pref.auth_type", Common.DEFAULT_AUTH_TYPE));
            mAuthUserDialog.setOnCancelListener(mDialogCancelListener);
            mAuthUserDialog.show();
        } else {
            showToast(mContext.getString(R.string.locked_auth_user_str), Toast.LENGTH_SHORT);
            mMainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mUserCancelListener != null) {
                        mUserCancelListener.onCancel(RegisterAuthenticationDialog.this);
                    }
                }
            });
        }
    }

    private void showSelectAuthenticationTypeDialog() {
        if (mSelectAuthTypeDialog != null) {
            mSelectAuthTypeDialog.hide();
        }

        // A new selection dialog is built for each visit, with the shared type listener and cancel
        // listener.
        mSelectAuthTypeDialog = new SelectAuthenticateTypeDialog(mContext, mSelectAuthTypeListener);
        mSelectAuthTypeDialog.setOnCancelListener(mDialogCancelListener);
        mSelectAuthTypeDialog.show();
    }

    private void showInputPasswordDialog() {
        if (mRegUserPasswordDialog != null) {
            mRegUserPasswordDialog.hide();
        }

        mRegUserPasswordDialog = new RegisterUserPasswordDialog(mContext, mCurrentPassword);
        // The registration dialog's button labels and reported action type follow mIsRegister,
        // which show sets.
        mRegUserPasswordDialog.setActionType(mIsRegister ? REGISTER_USER_AUTHENTICATION : CHANGE_USER_AUTHENTICATION);
        mRegUserPasswordDialog.setOnCancelListener(mDialogCancelListener);
        mRegUserPasswordDialog.setOnRegisterUserAuthenticationListener(mRegUserAuthListener);
        mRegUserPasswordDialog.show();
    }

    private void showInputPatternDialog() {
        if (mRegUserPatternDialog != null) {
            mRegUserPatternDialog.hide();
        }

        // Built like the password dialog, with the same current password, listeners and action
        // type.
        mRegUserPatternDialog = new RegisterUserPatternDialog(mContext, mCurrentPassword);
        mRegUserPatternDialog.setActionType(mIsRegister ? REGISTER_USER_AUTHENTICATION : CHANGE_USER_AUTHENTICATION);
        mRegUserPatternDialog.setOnCancelListener(mDialogCancelListener);
        mRegUserPatternDialog.setOnRegisterUserAuthenticationListener(mRegUserAuthListener);
        mRegUserPatternDialog.show();
    }

    private boolean checkCurrentPassword(byte[] password) {
        PasswordManager passwordManager = PasswordManager.getInstance(mContext);
        // Called from the input listener on AuthUserDialog's worker thread, so PasswordManager's
        // check runs off the main thread.
        return passwordManager.checkPassword(password);
    }

    private void showToast(final String content, final int interval) {
        // On the main thread the toast is shown directly. Otherwise it is posted, because the
        // input listener calls this from a worker thread.
        if (Thread.currentThread().equals(mContext.getMainLooper().getThread())) {
            Toast.makeText(mContext.getApplicationContext(), content, interval).show();
        } else {
            mMainLooperHandler.post(new Runnable() {
                @Override public void run() {
                    Toast.makeText(mContext.getApplicationContext(), content, interval).show();
                }
            });
        }
    }
}
