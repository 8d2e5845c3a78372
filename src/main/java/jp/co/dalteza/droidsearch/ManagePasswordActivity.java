/*
 * Shows the saved password entries in an expandable list, but only after the user has either
 * passed the authentication dialog or registered a first password. onCreate reads the password
 * state on a worker thread, then opens the authentication or registration dialog on the UI thread.
 * The list layout and its adapter are set only when one of those dialogs succeeds, so
 * mPasswordList stays null until then. onCancel relies on that null to finish the activity when a
 * gate dialog closes without success. The adapter calls back for copy, change and remove, and the
 * add, change and remove dialogs refresh the list by setting a new adapter.
 */
package jp.co.dalteza.droidsearch;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import jp.co.dalteza.activity.AbstractAdmobActivity;
import jp.co.dalteza.dialog.AbstractAlertDialog;
import jp.co.dalteza.droidsearch.adapter.PasswordAdapter;
import jp.co.dalteza.droidsearch.dialog.AbstractRegisterUserAuthenticationDialog;
import jp.co.dalteza.droidsearch.dialog.AuthUserDialog;
import jp.co.dalteza.droidsearch.dialog.RegisterNewItemDialog;
import jp.co.dalteza.droidsearch.dialog.RegisterUserPasswordDialog;
import jp.co.dalteza.droidsearch.dialog.RemoveItemDialog;
import jp.co.dalteza.secure.PasswordManager;
import jp.co.dalteza.util.PreferenceUtil;

/**
 * パスワードの管理画面。
 */
public class ManagePasswordActivity extends AbstractAdmobActivity implements View.OnClickListener, AbstractRegisterUserAuthenticationDialog.OnRegisterUserAuthenticationListener, DialogInterface.OnCancelListener, PasswordAdapter.OnActionListener {

    private static final int MenuId_ChangePassword = 0;
    private ExpandableListView mPasswordList;
    /**
     * Each dialog is built on first use and then reused, so its result listener is attached only
     * once.
     */
    private RegisterUserPasswordDialog mRegUserPasswordDialog;
    private RegisterNewItemDialog mRegNewItemDialog;
    private AuthUserDialog mAuthUserDialog;
    private RemoveItemDialog mRemoveItemDialog;
    private AuthLockManager mAuthLockManager;
    /**
     * Runs for each entry in the authentication dialog. A null or empty input counts as a mismatch
     * without calling checkPassword.
     */
    private AuthUserDialog.OnInputAuthenticationListener mInputAuthenticationListener = new AuthUserDialog.OnInputAuthenticationListener() {
        @Override
        public boolean onInputAuthentication(AbstractAlertDialog inputUserPasswordDialog, final byte[] i_authPassword) {
            boolean ret = false;
            PasswordManager passwordManager = PasswordManager.getInstance(ManagePasswordActivity.this);

            if (i_authPassword != null && i_authPassword.length > 0) {
                ret = passwordManager.checkPassword(i_authPassword);
            }

            if (ret) {
                // On a match, the entered password is handed back to PasswordManager and the
                // success is reported to the lock manager before the list is shown.
                passwordManager.setPassword(i_authPassword);
                mAuthLockManager.successAuth();
                // UI work is posted with runOnUiThread because this callback may run off the UI
                // thread. The list is set before the dialog is cancelled, so onCancel finds a
                // non-null mPasswordList and keeps the activity open.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setContentView(R.layout.manage_password_layout);

                        mPasswordList = (ExpandableListView) findViewById(R.id.password_list);
                        findViewById(R.id.btn_register_new_item).setOnClickListener(ManagePasswordActivity.this);
                        mPasswordList.setAdapter(new PasswordAdapter(ManagePasswordActivity.this, ManagePasswordActivity.this, 0));
                        mAuthUserDialog.cancel();
                    }
                });
            } else {
                // On a mismatch, the dialog is cancelled with no list shown, so onCancel finishes
                // the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.unmatch_password_str, Toast.LENGTH_LONG).show();
                        mAuthUserDialog.cancel();
                    }
                });

                // AuthUserDialog counts each mismatch toward the lock. Once no attempt is left, the
                // dialog is cancelled here as well.
                if (!mAuthLockManager.isAvailableAuth()) {
                    // 既定回数ログイン失敗
                    mAuthUserDialog.cancel();
                }
            }

            // Hands the match result back to the dialog.
            return ret;
        }

        @Override
        public void onFailLimitAuthentication(AbstractAlertDialog dialog) {
            // Once the attempt limit is reached, the user is told access is locked and the
            // activity closes.
            Toast.makeText(getApplicationContext(), R.string.locked_auth_user_str, Toast.LENGTH_LONG).show();
            ManagePasswordActivity.this.finish();
        }
    };

    @Override
    protected String getAdmobKey() {
        return "YOUR_ADMOB_PUBLISHER_ID";
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the same "auth_user" name as MainActivity.
        mAuthLockManager = AuthLockManager.getInstance(ManagePasswordActivity.this, "auth_user");

        // PasswordManager.getInstance is called on a worker thread, while isSetPassword and all
        // dialog work run on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PasswordManager passwordManager = PasswordManager.getInstance(ManagePasswordActivity.this);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (passwordManager.isSetPassword()) {
                            // ユーザ認証ダイアログを表示
                            mAuthUserDialog = new AuthUserDialog(ManagePasswordActivity.this);
                            // The auth type is read from the "droid_setting" file and defaults to
                            // 0.
                            mAuthUserDialog.setAuthType(PreferenceUtil.readPrefInt(ManagePasswordActivity.this, "droid_setting", "pref.auth_type",
                                    0));
                            mAuthUserDialog.setOnInputAuthenticationListener(mInputAuthenticationListener);
                            mAuthUserDialog.setOnCancelListener(ManagePasswordActivity.this);
                            mAuthUserDialog.show();
                        } else {
                            // Action type 0 opens the dialog for a first registration. The dialog
                            // is reused if it already exists.
                            RegisterUserPasswordDialog regUserPasswordDialog = mRegUserPasswordDialog;

                            if (regUserPasswordDialog == null) {
                                regUserPasswordDialog = mRegUserPasswordDialog = new RegisterUserPasswordDialog(ManagePasswordActivity.this, null);
                            }

                            regUserPasswordDialog.setActionType(0);
                            regUserPasswordDialog.setOnRegisterUserAuthenticationListener(ManagePasswordActivity.this);
                            regUserPasswordDialog.setOnCancelListener(ManagePasswordActivity.this);
                            regUserPasswordDialog.show();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        // Only the add button is wired, in the two places that set the list layout.
        switch (view.getId()) {
            case R.id.btn_register_new_item:
                registerNewItem();
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A null list means no gate dialog succeeded, so closing it also closes the screen. Once
        // the list exists, cancelling any dialog keeps the activity open.
        if (mPasswordList == null) {
            finish();
        }
    }

    private void registerNewItem() {
        // Shares one dialog with changeItem. Action type 0 with no item opens it for a new entry.
        RegisterNewItemDialog regNewItemDialog = mRegNewItemDialog;

        if (regNewItemDialog == null) {
            regNewItemDialog = mRegNewItemDialog = new RegisterNewItemDialog(this);
            regNewItemDialog.setOnRegisterItemListener(new RegNewItemResultListener());
        }

        regNewItemDialog.setActionType(0, null);
        regNewItemDialog.show();
    }

    private void changeItem(PasswordManager.ItemColumns i_item) {
        RegisterNewItemDialog regNewItemDialog = mRegNewItemDialog;

        if (regNewItemDialog == null) {
            regNewItemDialog = mRegNewItemDialog = new RegisterNewItemDialog(this);
            regNewItemDialog.setOnRegisterItemListener(new RegNewItemResultListener());
        }

        // Action type 1 with the item opens the shared dialog to edit the selected entry.
        regNewItemDialog.setActionType(1, i_item);
        regNewItemDialog.show();
    }

    @Override
    public void onRegisterResult(int actionType, boolean result) {
        // The registration dialog is closed for every result. Only a successful first registration
        // builds the list, the same way the authentication path does.
        mRegUserPasswordDialog.cancel();

        if (actionType == AbstractRegisterUserAuthenticationDialog.REGISTER_USER_AUTHENTICATION && result) {
            // パスワード登録の場合のみ
            setContentView(R.layout.manage_password_layout);

            mPasswordList = (ExpandableListView) findViewById(R.id.password_list);
            findViewById(R.id.btn_register_new_item).setOnClickListener(this);
            mPasswordList.setAdapter(new PasswordAdapter(this, this, 0));
        }
    }

    @Override
    public void onClickCopyButton(String encryptString) {
        PasswordManager passwordManager = PasswordManager.getInstance(this);
        // The adapter passes the stored encrypted text, which is decrypted only here and placed on
        // the clipboard as plain text with an empty label.
        String decryptString = passwordManager.getDecryptData(encryptString);

        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("", new String(decryptString));
        clipboardManager.setPrimaryClip(clipData);
    }

    @Override
    public void onClickChangeButton(int groupPosition) {
        PasswordManager.ItemColumns item = new PasswordManager.ItemColumns();
        // The group at this position is a Cursor on the current row. Item, account and password
        // are copied out by column name so the dialog gets plain values.
        Cursor cursor = (Cursor) mPasswordList.getExpandableListAdapter().getGroup(groupPosition);

        if (cursor != null) {
            item.itemName = cursor.getString(cursor.getColumnIndex("item_name"));
            item.accountName = cursor.getString(cursor.getColumnIndex("account_name"));
            item.password = cursor.getString(cursor.getColumnIndex("password"));

            changeItem(item);
        }
    }

    @Override
    public void onClickRemoveButton(int groupPosition) {
        // Only the item name goes to the remove dialog. A row with a null name is skipped. A
        // dialog that is already showing is not reopened, so a second tap does nothing.
        Cursor cursor = (Cursor) mPasswordList.getExpandableListAdapter().getGroup(groupPosition);

        if (cursor != null) {
            String registrationName = cursor.getString(cursor.getColumnIndex("item_name"));

            if (registrationName != null) {
                RemoveItemDialog removeItemDialog = mRemoveItemDialog;

                if (removeItemDialog == null) {
                    removeItemDialog = mRemoveItemDialog = new RemoveItemDialog(this);
                    removeItemDialog.setOnRemoveItemListener(new RemoveItemResultListener());
                }

                if (!removeItemDialog.isShowing()) {
                    removeItemDialog.setRemoveRegistrationName(registrationName);
                    removeItemDialog.show();
                }
            }
        }
    }

    /**
     * A successful removal replaces the list's adapter with a new one; a failed removal leaves the
     * list unchanged.
     */
    private class RemoveItemResultListener implements RemoveItemDialog.OnRemoveItemListener {
        @Override
        public void onRemoveItemResult(boolean result) {
            if (result) {
                mPasswordList.setAdapter(new PasswordAdapter(ManagePasswordActivity.this, ManagePasswordActivity.this, 0));
            }
        }
    }

    /**
     * Refreshes the list the same way after a successful add or change.
     */
    private class RegNewItemResultListener implements RegisterNewItemDialog.OnRegisterItemListener {
        @Override
        public void onRegisterResult(boolean result) {
            if (result) {
                mPasswordList.setAdapter(new PasswordAdapter(ManagePasswordActivity.this, ManagePasswordActivity.this, 0));
            }
        }
    }
}
