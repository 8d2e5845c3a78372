/*
 * Collects an item name, account name and a password entered twice, then either registers a new
 * entry or replaces an existing one through PasswordManager. setActionType picks the mode and
 * fills the fields. The positive button validates on the main thread, loads a single reused
 * runnable and starts it on a new thread. The worker posts back through a main-looper Handler,
 * which hides the progress bar, clears the busy flag, restores outside-touch cancel, reports to
 * OnRegisterItemListener and closes the window. A change is done as unregister then register,
 * re-registering the old values if the new registration fails.
 */
package jp.co.dalteza.droidsearch.window;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.secure.PasswordManager;
import jp.co.dalteza.window.AbstractWindow;

public class RegisterNewItemWindow extends AbstractWindow {
    /**
     * Modes for setActionType; mActionType starts as new-item registration.
     */
    public static final int REGISTER_NEW_ITEM = 0x00;
    public static final int CHANGE_EXIST_ITEM = 0x01;
    private Handler mHandler;
    private int mActionType = REGISTER_NEW_ITEM;
    private EditText mRegistrationNameEditText;
    private EditText mAccountNameEditText;
    private EditText mPasswordEditText;
    private EditText mPasswordAgainEditText;
    private ProgressBar mRegProgress;
    private OnRegisterItemListener mListener;
    private RegisterItemRunnable mRegItemRunnable = new RegisterItemRunnable();
    /**
     * Set before the worker starts and cleared only in its posted completion, so positive presses
     * during a save return early.
     */
    private boolean mRegistering = false;
    /**
     * Entry being changed; set only in change mode and copied into the runnable for the worker.
     */
    private PasswordManager.ItemColumns mSourceItem;
    /**
     * Null is passed to setText to empty each field when preparing a new registration.
     */
    private static final String EditTextInitialValue = null;

    public RegisterNewItemWindow(Context context) {
        super(context);
        mHandler = new Handler(context.getMainLooper());

        // Outside touches cancel while idle; this is turned off while a save runs and back on when
        // it ends.
        setCanceledOnTouchOutside(true);
        ViewGroup windowFrame = getWindowFrame();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the frame as parent for layout params but not attached, then added
        // explicitly.
        View layoutView = inflater.inflate(R.layout.register_new_item,
                getWindowFrame(), false);
        windowFrame.addView(layoutView);

        mRegistrationNameEditText = (EditText) layoutView
                .findViewById(R.id.RegistrationName);
        mAccountNameEditText = (EditText) layoutView
                .findViewById(R.id.RegistAccountName);
        mPasswordEditText = (EditText) layoutView.findViewById(R.id.RegistPassword);
        mPasswordAgainEditText = (EditText) layoutView
                .findViewById(R.id.RegistPasswordAgain);
        mRegProgress = (ProgressBar) layoutView.findViewById(R.id.RegisterProgress);

        setShowButtonType(Show_Button_OkCancel);
    }

    /**
     * Sets title, button labels and field contents for the mode; a type other than the two
     * constants only updates mActionType.
     */
    public void setActionType(int type, PasswordManager.ItemColumns item) {
        mActionType = type;

        Context context = mContext;
        if (type == REGISTER_NEW_ITEM) {
            setTitle(context.getString(R.string.register_str));

            mRegistrationNameEditText.setText(EditTextInitialValue);
            mAccountNameEditText.setText(EditTextInitialValue);
            mPasswordEditText.setText(EditTextInitialValue);
            mPasswordAgainEditText.setText(EditTextInitialValue);

            setButtonText(-1, R.string.register_str);
            setButtonText(-2, android.R.string.cancel);
        } else if (type == CHANGE_EXIST_ITEM) {
            // Change mode needs every column of the source item; a missing one throws before any
            // field is touched.
            if (item == null || item.itemName == null
                    || item.accountName == null || item.password == null) {
                throw new NullPointerException("item is null");
            }
            mSourceItem = item;

            PasswordManager passwordManager = PasswordManager.getInstance(context);

            // Account name and password are stored encrypted and decrypted here for display; the
            // item name is shown as stored.
            String password = passwordManager.getDecryptData(
                    item.password);
            password.replaceAll(".", "\r");

            setTitle(context.getString(R.string.change_str));

            mRegistrationNameEditText.setText(item.itemName);
            mAccountNameEditText.setText(passwordManager.getDecryptData(
                    item.accountName));
            // Both password fields get the same value, so an unedited change passes the match
            // check.
            mPasswordEditText.setText(password);
            mPasswordAgainEditText.setText(password);

            setButtonText(-1, R.string.change_str);
            setButtonText(-2, android.R.string.cancel);
        }
    }

    public void setOnRegisterItemListener(OnRegisterItemListener listener) {
        mListener = listener;
    }

    @Override
    protected void selectButton(int buttonId) {
        switch (buttonId) {
            case DialogInterface.BUTTON_POSITIVE:
                // Only validates and starts the save; the window closes later from the worker's
                // completion or on a validation error.
                registerItemAsync();
                break;

            default:
                hide();
                break;
        }
    }

    private void registerItemAsync() {
        String registrationName = mRegistrationNameEditText.getEditableText()
                .toString();
        String accountName = mAccountNameEditText.getEditableText().toString();
        String newPassword = mPasswordEditText.getEditableText().toString();
        String newPasswordAgain = mPasswordAgainEditText.getEditableText()
                .toString();
        int errorMsgResourceId = 0;

        InputMethodManager inputMethodManager = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden for this window before any validation outcome.
        inputMethodManager.hideSoftInputFromWindow(
                mPasswordAgainEditText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // An empty name is rejected first; the passwords are only compared when a name is present.
        if (registrationName == null || registrationName.length() <= 0) {
            errorMsgResourceId = R.string.not_input_registered_name_str;
        } else {
            boolean enableItem = false;

            // Both entries must be equal; two empty fields are equal, so an item can be saved with
            // an empty password.
            if (newPassword == null && newPasswordAgain == null) {
                enableItem = true;
            } else if (newPassword != null && newPasswordAgain != null
                    && newPassword.equals(newPasswordAgain)) {
                enableItem = true;
            }

            if (enableItem) {
                // A save already in flight makes this press a no-op; return also skips the error
                // report below.
                if (mRegistering) {
                    return;
                }
                mRegItemRunnable.registrationName = registrationName;
                mRegItemRunnable.accountName = accountName;
                mRegItemRunnable.newPassword = newPassword;

                if (mActionType == REGISTER_NEW_ITEM) {
                    // bringToFront raises the progress bar above its sibling views.
                    if (mRegProgress.getVisibility() == View.GONE) {
                        mRegProgress.setVisibility(View.VISIBLE);
                        mRegProgress.bringToFront();
                    }
                    setCanceledOnTouchOutside(false);
                    mRegistering = true;
                    new Thread(mRegItemRunnable).start();
                } else if (mActionType == CHANGE_EXIST_ITEM) {
                    if (mRegProgress.getVisibility() == View.GONE) {
                        mRegProgress.setVisibility(View.VISIBLE);
                        mRegProgress.bringToFront();
                    }
                    // Only change mode supplies the source item; the worker reads sourceItem only
                    // in that mode.
                    mRegItemRunnable.sourceItem = mSourceItem;
                    setCanceledOnTouchOutside(false);
                    mRegistering = true;
                    new Thread(mRegItemRunnable).start();
                }
            } else {
                if (newPassword == null
                        || newPasswordAgain == null
                        || !newPassword.equals(newPasswordAgain)) {
                    // Example: "abc" and "abd" give the mismatch message.
                    errorMsgResourceId = R.string.unmatch_new_password_str;
                } else {
                    errorMsgResourceId = R.string.illegal_new_password_str;
                }
            }
        }

        OnRegisterItemListener listener = mListener;
        // Validation errors are reported as failure and close the window; with no listener set the
        // window stays open and nothing is shown.
        if (errorMsgResourceId != 0 && listener != null) {
            String message = mContext.getString(errorMsgResourceId);

            listener.onRegisterResult(false, message);
            hide();
        }
    }

    private class RegisterItemRunnable implements Runnable {
        private String registrationName;
        private String accountName;
        private String newPassword;
        private PasswordManager.ItemColumns sourceItem;

        @Override
        public void run() {
            PasswordManager passwordManager = PasswordManager
                    .getInstance(mContext);
            int errorMsgResourceId = 0;
            // One builder receives all four outputs of getItem; only its boolean result is used,
            // so the mixed contents do not matter.
            StringBuilder tempBuilder = new StringBuilder();

            if (mActionType == REGISTER_NEW_ITEM) {
                // A name already present blocks a new registration.
                if (passwordManager.getItem(registrationName, tempBuilder, tempBuilder, tempBuilder,
                        tempBuilder) == true) {
                    errorMsgResourceId = R.string.already_registered_same_name_str;
                } else if (passwordManager.registerItem(
                        registrationName, accountName, newPassword, "", "") == false) {
                    errorMsgResourceId = R.string.failure_str;
                }
            } else if (mActionType == CHANGE_EXIST_ITEM) {
                // The old password is decrypted first so the rollback below can re-register it.
                String oldPassword = passwordManager.getDecryptData(
                        sourceItem.password);
                oldPassword.replaceAll(".", "\r");

                // 必要に応じて新規登録と同名がないか確認
                if (!sourceItem.itemName.equals(registrationName)) {
                    // Keeping the same name skips the check, because getItem would find the entry
                    // being changed.
                    if (passwordManager.getItem(registrationName, tempBuilder, tempBuilder, tempBuilder,
                            tempBuilder) == true) {
                        errorMsgResourceId = R.string.already_registered_same_name_str;
                    }
                }

                if (errorMsgResourceId == 0) {
                    // unregister and register item
                    passwordManager.unregisterItem(sourceItem.itemName);
                    // If the new values fail to register, the old entry is registered again from
                    // the decrypted source values and failure is still reported.
                    if (passwordManager.registerItem(registrationName, accountName, newPassword, "", "") == false) {
                        errorMsgResourceId = R.string.failure_str;
                        passwordManager.registerItem(sourceItem.itemName, passwordManager.getDecryptData(sourceItem.accountName), oldPassword, "", "");
                    }
                }
            }

            // Copied into a final local so the posted runnable can read it.
            final int fErrorMsgResourceId = errorMsgResourceId;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main looper; the busy flag is cleared here rather than in the
                    // worker, so only the UI thread writes it back to false.
                    mRegProgress.setVisibility(View.GONE);
                    mRegistering = false;
                    setCanceledOnTouchOutside(true);

                    OnRegisterItemListener listener = mListener;
                    if (listener != null) {
                        boolean result = false;
                        String message = null;

                        // Zero means success; a duplicate name instead gives result false with the
                        // already-registered message.
                        if (fErrorMsgResourceId == 0) {
                            result = true;
                            message = mContext
                                    .getString(R.string.success_str);
                        } else {
                            result = false;
                            message = mContext.getString(fErrorMsgResourceId);
                        }
                        listener.onRegisterResult(result, message);
                    }
                    // The window closes after every save, success or failure, even with no
                    // listener.
                    hide();
                }
            });
        }
    }

    /**
     * Receives a success flag and a localized message for both validation errors and worker
     * results; both paths call it on the main thread.
     */
    public static interface OnRegisterItemListener {
        public void onRegisterResult(boolean isSuccess, String message);
    }
}
