/*
 * A dialog window that registers the app's user password for the first time or replaces it,
 * depending on the mode chosen by setActionType. When the positive button is pressed, both
 * new-password fields must be non-empty and equal, and in change mode the old-password field must
 * be non-empty. The input is then turned into bytes and handed to a reused Runnable, which runs on
 * a new thread against PasswordManager. The result is posted back through a main-looper Handler,
 * which hides the progress bar, re-enables cancel-on-outside-touch, notifies the registered
 * listener and shows a success or failure toast. The progress bar's visibility doubles as the busy
 * flag that blocks a second run.
 */
package jp.co.dalteza.droidsearch.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.secure.PasswordManager;
import jp.co.dalteza.window.AbstractWindow;

@SuppressLint("InflateParams")
public class RegisterUserPasswordWindow extends AbstractWindow implements View.OnClickListener {
    /**
     * Mode values passed to setActionType; the worker thread reads mActionType again to choose
     * between setPassword and checkPassword/changePassword.
     */
    public static final int REGISTER_USER_PASSWORD = 0;
    public static final int CHANGE_USER_PASSWORD = 1;

    private int mActionType = REGISTER_USER_PASSWORD;
    private Handler mHandler;
    private OnRegisterUserPasswordListener mListener;
    private ProgressBar mRegProgress;
    private EditText mOldPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mNewPasswordAgainEditText;
    /**
     * A single Runnable is reused for every attempt; its password fields are overwritten before
     * each thread start, which only happens while the progress bar is GONE.
     */
    private RegisterPasswordRunnable mRegPasswordRunnable = new RegisterPasswordRunnable();

    public RegisterUserPasswordWindow(Context context) {
        super(context);

        // Handler bound to the main looper, so the worker thread's result callback updates views
        // and shows toasts on the UI thread.
        mHandler = new Handler(context.getMainLooper());

        // set title
        setTitle(R.string.authentication_str);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // inflate the password form into the window frame
        ViewGroup frame = getWindowFrame();
        inflater.inflate(R.layout.register_user_password, frame);

        // Takes the frame's first child as the root of the inflated form; clicks on it are routed
        // to this window's onClick.
        ViewGroup contentsLayout = (ViewGroup) frame.getChildAt(0);
        contentsLayout.setOnClickListener(this);
        mRegProgress = (ProgressBar) contentsLayout.findViewById(R.id.RegisterProgress);
        mOldPasswordEditText = (EditText) contentsLayout.findViewById(R.id.OldPassword);
        mNewPasswordEditText = (EditText) contentsLayout.findViewById(R.id.NewPassword);
        mNewPasswordAgainEditText = (EditText) contentsLayout.findViewById(R.id.NewPasswordAgain);
    }

    /**
     * The values -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Any value
     * other than the two mode constants leaves the buttons and the old-password visibility
     * unchanged, but all three fields are still cleared.
     */
    public void setActionType(int actionType) {
        mActionType = actionType;
        if (mActionType == REGISTER_USER_PASSWORD) {
            setShowButtonType(Show_Button_OkCancel);
            setButtonText(-1, R.string.register_str);
            setButtonText(-2, android.R.string.cancel);
            mOldPasswordEditText.setVisibility(View.GONE);
        } else if (mActionType == CHANGE_USER_PASSWORD) {
            setShowButtonType(Show_Button_OkCancel);
            setButtonText(-1, R.string.change_str);
            setButtonText(-2, android.R.string.cancel);
            mOldPasswordEditText.setVisibility(View.VISIBLE);
        }

        mOldPasswordEditText.setText(null);
        mNewPasswordEditText.setText(null);
        mNewPasswordAgainEditText.setText(null);
    }

    public void setOnRegisterUserPasswordListener(OnRegisterUserPasswordListener listener) {
        mListener = listener;
    }

    @Override
    protected void selectButton(int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                registerUserPasswordAsync();
                break;
            default:
                hide();
                break;
        }
    }

    private void registerUserPasswordAsync() {
        String newPassword = mNewPasswordEditText.getEditableText().toString();
        String newPasswordAgain = mNewPasswordAgainEditText.getEditableText().toString();

        // hide the soft keyboard before processing the input
        InputMethodManager inputMethodManager = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mNewPasswordAgainEditText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // Empty or mismatched entries are rejected. For example, "abc" and "abd" fail the equals
        // check, so only a toast is shown and the window stays open.
        if (newPassword == null
                || newPasswordAgain == null
                || newPassword.length() <= 0
                || newPasswordAgain.length() <= 0
                || !newPassword.equals(newPasswordAgain)) {
            Toast.makeText(mContext, R.string.illegal_new_password_str, Toast.LENGTH_SHORT).show();
        } else {
            if (mActionType == REGISTER_USER_PASSWORD) {
                // A visible progress bar means a worker thread is already running, so repeated
                // taps are ignored until the result callback sets it back to GONE.
                if (mRegProgress.getVisibility() == View.GONE) {
                    mRegProgress.setVisibility(View.VISIBLE);
                    mRegProgress.bringToFront();
                    // getBytes() uses the platform default charset, so the bytes handed to
                    // PasswordManager depend on it.
                    mRegPasswordRunnable.newPassword = newPassword.getBytes();
                    // Outside touches cannot dismiss the window while the worker runs; the posted
                    // result callback turns this back on.
                    setCanceledOnTouchOutside(false);
                    new Thread(mRegPasswordRunnable).start();
                }
            } else if (mActionType == CHANGE_USER_PASSWORD) {
                String oldPassword = mOldPasswordEditText.getEditableText().toString();
                // In change mode, an empty old password is refused before any thread starts.
                if (oldPassword == null || oldPassword.length() <= 0) {
                    Toast.makeText(mContext, R.string.fail_authenticate_old_password_str, Toast.LENGTH_SHORT).show();
                } else if (mRegProgress.getVisibility() == View.GONE) {
                    mRegProgress.setVisibility(View.VISIBLE);
                    mRegProgress.bringToFront();
                    mRegPasswordRunnable.newPassword = newPassword.getBytes();
                    mRegPasswordRunnable.oldPassword = oldPassword.getBytes();
                    setCanceledOnTouchOutside(false);
                    new Thread(mRegPasswordRunnable).start();
                }
            }
        }
    }

    public static interface OnRegisterUserPasswordListener {
        public void onRegisterResult(boolean result);
    }

    private class RegisterPasswordRunnable implements Runnable {
        private byte[] newPassword;
        private byte[] oldPassword;

        @Override
        public void run() {
            // Runs on the background thread started in registerUserPasswordAsync, so the
            // PasswordManager calls stay off the UI thread.
            PasswordManager passwordManager = PasswordManager.getInstance(mContext);
            boolean ret = true;

            if (mActionType == REGISTER_USER_PASSWORD) {
                ret = passwordManager.setPassword(newPassword);
            } else if (mActionType == CHANGE_USER_PASSWORD) {
                // A negative changePassword result counts unreadable rows; the password changes anyway.
                ret = passwordManager.checkPassword(oldPassword);
                // changePassword runs only when the old password matches, and ret stays the
                // checkPassword result whatever changePassword returns.
                if (ret) {
                    passwordManager.changePassword(newPassword, oldPassword);
                }
            }
            // Copied into a final local so the posted Runnable can capture it.
            final boolean fRet = ret;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRegProgress.setVisibility(View.GONE);
                    setCanceledOnTouchOutside(true);

                    // Read into a local so the null check and the call use the same listener
                    // reference.
                    OnRegisterUserPasswordListener listener = mListener;
                    if (listener != null) {
                        listener.onRegisterResult(fRet);
                    }
                    if (fRet) {
                        Toast.makeText(mContext, R.string.success_str, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, R.string.failure_str, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public static interface OnInputPasswordListener {
        public boolean onInputPassword(AbstractWindow window, byte[] password);
    }
}
