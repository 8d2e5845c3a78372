/*
 * Shows the app's settings screen backed by the "droid_setting" shared preferences, and turns
 * setting changes and preference clicks into service requests, activity launches or dialogs.
 * onCreate builds the screen, removes all three authentication-password entries from their group,
 * wires click listeners and restarts the services whose switches are already on. onResume
 * registers the change listener, which onPause unregisters. onResume also starts a background
 * check that decides, on the UI thread, whether the register entry or the change and initialize
 * entries appear. The register and initialize dialog listeners swap the same entries after they
 * succeed, so the group field and the three entry fields are the state that all these paths edit.
 */
package jp.co.dalteza.droidsearch;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.Menu;

import jp.co.dalteza.activity.AbstractAdmobPreferenceActivity;
import jp.co.dalteza.droidsearch.dialog.AbstractRegisterUserAuthenticationDialog;
import jp.co.dalteza.droidsearch.dialog.InitializeUserAuthenticationDialog;
import jp.co.dalteza.droidsearch.dialog.RegisterAuthenticationDialog;
import jp.co.dalteza.droidsearch.dialog.SelectAutoUpdateIntervalDialog;
import jp.co.dalteza.droidsearch.dialog.ShowLicenseDialog;
import jp.co.dalteza.preference.NumberPickerPreference;
import jp.co.dalteza.secure.PasswordManager;
import jp.co.dalteza.util.PreferenceUtil;

public class MainActivity extends AbstractAdmobPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private AuthLockManager mAuthLockManager;
    /**
     * Holds the register/change dialog while it is open. A non-null value stops onPreferenceClick
     * from opening a second one, and the cancel listener clears it.
     */
    private RegisterAuthenticationDialog mRegAuthDialog;
    /**
     * The group and the three entries below are captured in onCreate before the entries are
     * removed, so later code can re-add the same Preference objects. They stay null if the XML
     * lacks the keys.
     */
    private PreferenceGroup mManagePasswordPreG = null;
    private Preference mRegisterAuthUserPasswordPref = null;
    private Preference mChangeAuthUserPasswordPref = null;
    private Preference mInitAuthUserPasswordPref = null;
    /**
     * Set the first time auto update is switched on; while it is non-null, later switch-ons add no
     * duplicate interval entry.
     */
    private Preference mAutoUpdateIntervalPref = null;

    /**
     * Callbacks for the initialize dialog. Starting is always allowed. Only when data was removed
     * does the group go back to offering registration instead of change and initialize.
     */
    private InitializeUserAuthenticationDialog.OnWorkListener mInitUserAuthenticationListener = new InitializeUserAuthenticationDialog.OnWorkListener() {
        @Override
        public boolean onStartInitialize(InitializeUserAuthenticationDialog dialog) {
            return true;
        }

        @Override
        public void onEndInitialize(InitializeUserAuthenticationDialog dialog, boolean isRemovedData) {
            if (isRemovedData) {
                mManagePasswordPreG.addPreference(mRegisterAuthUserPasswordPref);
                mManagePasswordPreG.removePreference(mChangeAuthUserPasswordPref);
                mManagePasswordPreG.removePreference(mInitAuthUserPasswordPref);
            }
        }
    };
    /**
     * Only a successful registration swaps the register entry for the change and initialize
     * entries. A password change or a failed registration leaves the group as it is.
     */
    private AbstractRegisterUserAuthenticationDialog.OnRegisterUserAuthenticationListener mRegisterUserPassword = new AbstractRegisterUserAuthenticationDialog.OnRegisterUserAuthenticationListener() {
        @Override
        public void onRegisterResult(int actionType, boolean result) {
            if (actionType == AbstractRegisterUserAuthenticationDialog.REGISTER_USER_AUTHENTICATION && result) {
                mManagePasswordPreG.removePreference(mRegisterAuthUserPasswordPref);
                mManagePasswordPreG.addPreference(mChangeAuthUserPasswordPref);
                mManagePasswordPreG.addPreference(mInitAuthUserPasswordPref);
            }
        }
    };
    /**
     * Clearing the field after dismissing lets the next register or change click build a fresh
     * dialog.
     */
    private DialogInterface.OnCancelListener mRegisterAuthCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (mRegAuthDialog != null) {
                mRegAuthDialog.dismiss();
                mRegAuthDialog = null;
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the same "auth_user" name that ManagePasswordActivity passes.
        mAuthLockManager = AuthLockManager.getInstance(MainActivity.this, "auth_user");

        // Must run before addPreferencesFromResource so the inflated preferences read and write
        // the "droid_setting" file that PreferenceUtil reads further down.
        getPreferenceManager().setSharedPreferencesName("droid_setting");
        addPreferencesFromResource(R.xml.preference);

        PreferenceScreen prefScreen = getPreferenceScreen();
        prefScreen.setTitle("droid_setting");

        PreferenceGroup detailSettingsGroup = (PreferenceGroup) prefScreen.findPreference("detail_settings_group");

        if (detailSettingsGroup != null) {
            NumberPickerPreference numberPickerPreference = new NumberPickerPreference(this);

            // NumberPickerの値を保存するためにkeyが必要
            numberPickerPreference.setKey("pref.droid_transparent_rate");
            numberPickerPreference.setTitle(R.string.transparent_rate);
            numberPickerPreference.setSummary(R.string.transparent_rate_description);
            detailSettingsGroup.addPreference(numberPickerPreference);
        }

        // NW通信してTalkData情報を取得するかの判断
        if (!Common.isAutoUpdateTalkData()) {
            // When Common.isAutoUpdateTalkData returns false, the auto-update switch is removed.
            // The sync-service start below and the change handler both check the same flag, so no
            // auto-update code runs in that case.
            Preference autoUpdateTalkDataPreference = prefScreen.findPreference("pref.auto_update_talkdata");

            if (autoUpdateTalkDataPreference != null) {
                detailSettingsGroup.removePreference(autoUpdateTalkDataPreference);
            }
        }

        Preference updateTalkDataImmediatelyPreference = prefScreen.findPreference("pref.update_talkdata_immediately");

        if (updateTalkDataImmediatelyPreference != null) {
            updateTalkDataImmediatelyPreference.setOnPreferenceClickListener(this);
        }

        Preference favoriteDeviceSettings = prefScreen.findPreference("favorite_device_settings");

        if (favoriteDeviceSettings != null) {
            favoriteDeviceSettings.setOnPreferenceClickListener(this);
        }

        // The group is kept so the three password entries can be removed now and re-added later by
        // the listeners and CheckPrefShowRunnable.
        mManagePasswordPreG = (PreferenceGroup) prefScreen.findPreference("manage_password_group");
        Preference managePassword = prefScreen.findPreference("manage_password_list");
        if (managePassword != null) {
            managePassword.setOnPreferenceClickListener(this);
        }

        // Each entry gets its click listener before removal, so it still responds after being
        // re-added. All three start hidden until CheckPrefShowRunnable, started in onResume, picks
        // which ones to show.
        Preference registerAuthPassword = prefScreen.findPreference("register_authentication_password");
        mRegisterAuthUserPasswordPref = registerAuthPassword;
        if (registerAuthPassword != null) {
            registerAuthPassword.setOnPreferenceClickListener(this);
            mManagePasswordPreG.removePreference(registerAuthPassword);
        }

        Preference changeAuthPassword = prefScreen.findPreference("change_authentication_password");
        mChangeAuthUserPasswordPref = changeAuthPassword;
        if (changeAuthPassword != null) {
            changeAuthPassword.setOnPreferenceClickListener(this);
            mManagePasswordPreG.removePreference(changeAuthPassword);
        }

        Preference initializeAuthPassword = prefScreen.findPreference("initialize_authentication_password");
        mInitAuthUserPasswordPref = initializeAuthPassword;
        if (initializeAuthPassword != null) {
            initializeAuthPassword.setOnPreferenceClickListener(this);
            mManagePasswordPreG.removePreference(initializeAuthPassword);
        }

        Preference license = prefScreen.findPreference("show_license");
        if (license != null) {
            license.setOnPreferenceClickListener(this);
        }

        // Shows the droid again at launch when its switch was left on (false if unset). The extra
        // is false because this request does not come from a setting change.
        if (PreferenceUtil.readPrefBoolean(this, "droid_setting", "pref.show_droid", false)) {
            Intent intent = new Intent();
            intent.setClass(this, DroidSearchService.class);
            intent.putExtra("extra_bool_change_setting", false);
            intent.setAction("act_show");
            startService(intent);
        }

        // Restarts the talk data sync service only when both the flag and the saved switch are on.
        if (Common.isAutoUpdateTalkData() && PreferenceUtil.readPrefBoolean(this, "droid_setting", "pref.auto_update_talkdata", false)) {
            Intent intent = new Intent();
            intent.setClass(this, NwTalkDataSyncService.class);
            startService(intent);
        }

        setTitle(R.string.app_name);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so setting changes are handled only while this screen is in the
        // foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // The password check runs off the UI thread, and its entry swap is posted back with
        // runOnUiThread.
        new Thread(new CheckPrefShowRunnable()).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is added to the menu.
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each branch maps one key to a service request or dialog; other keys are ignored.
        // getBoolean falls back to true if the key is missing.
        if (key.equals("pref.show_droid")) {
            boolean showDroid = sharedPreferences.getBoolean(key, true);
            Intent intent = new Intent();
            intent.setClass(this, DroidSearchService.class);
            intent.putExtra("extra_bool_change_setting", false);
            if (showDroid) {
                intent.setAction("act_show");
            } else {
                intent.setAction("act_hide");
            }
            startService(intent);
        } else if (key.equals("pref.auto_update_talkdata") && Common.isAutoUpdateTalkData()) {
            boolean autoUpdateTalkData = sharedPreferences.getBoolean(key, true);

            PreferenceGroup detailSettingsGroup = (PreferenceGroup) getPreferenceScreen().findPreference("detail_settings_group");

            if (autoUpdateTalkData) {
                // Switching auto update on asks for an interval, seeded with the saved
                // "pref.sync_interval_day" value.
                SelectAutoUpdateIntervalDialog dialog = new SelectAutoUpdateIntervalDialog(this, PreferenceUtil.readPrefString(this, "droid_setting", "pref.sync_interval_day"));
                dialog.show();

                // The entry is never removed and the field stays set, so a sequence of on, off, on
                // adds exactly one interval entry.
                if (mAutoUpdateIntervalPref == null) {
                    Preference autoUpdateIntervalPreference = new Preference(this);
                    autoUpdateIntervalPreference.setTitle(R.string.auto_update_talkdata_interval);
                    detailSettingsGroup.addPreference(autoUpdateIntervalPreference);
                    mAutoUpdateIntervalPref = autoUpdateIntervalPreference;
                }
            } else {
                // TalkDataとの自動同期停止
                Intent intent = new Intent();
                intent.setClass(this, NwTalkDataSyncService.class);
                stopService(intent);
            }
        } else if (key.equals("pref.sync_interval_day")) {
            // 同期時間の更新設定
            Intent intent = new Intent();
            intent.setClass(this, NwTalkDataSyncService.class);
            intent.setAction("action.update_sync_data_time");
            startService(intent);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Dispatches on the clicked key. Returning false at the end leaves the click unconsumed,
        // so default preference handling still runs.
        if (preference.getKey().equals("favorite_device_settings")) {
            Intent intent = new Intent();
            intent.setClass(this, SettingEditActivity.class);
            startActivity(intent);
        } else if (preference.getKey().equals("manage_password_list")) {
            Intent intent = new Intent();
            intent.setClass(this, ManagePasswordActivity.class);
            startActivity(intent);
        } else if (preference.getKey().equals("register_authentication_password") || (preference.getKey().equals("change_authentication_password"))) {
            // A non-null dialog means one is already open, so repeated taps are ignored.
            if (mRegAuthDialog == null) {
                // 0: 登録, 1: 変更
                int actionType = preference.getKey().equals("register_authentication_password") ? 0 : 1;
                mRegAuthDialog = new RegisterAuthenticationDialog(this);
                mRegAuthDialog.setOnCancelListener(mRegisterAuthCancelListener);
                mRegAuthDialog.setOnRegisterUserAuthenticationListener(mRegisterUserPassword);
                mRegAuthDialog.show(actionType);
            }

        } else if (preference.getKey().equals("initialize_authentication_password")) {
            // A new initialize dialog is built on every click, unlike the register/change dialog,
            // which is guarded by mRegAuthDialog.
            InitializeUserAuthenticationDialog initUserPasswordDialog = new InitializeUserAuthenticationDialog(this);
            initUserPasswordDialog.setOnWorkListener(mInitUserAuthenticationListener);
            initUserPasswordDialog.show();

        } else if (preference.getKey().equals("show_license")) {
            ShowLicenseDialog showLicenseDialog = new ShowLicenseDialog(this);
            showLicenseDialog.show();
        } else if (preference.getKey().equals("pref.update_talkdata_immediately")) {
            Intent intent = new Intent();
            intent.setClass(this, NwTalkDataSyncService.class);
            intent.setAction("action.sync_nw_talkdata_time");
            intent.putExtra("extra.long.sync_time", 0L);
            startService(intent);
        }

        return false;
    }

    @Override
    protected String getAdmobKey() {
        return "YOUR_ADMOB_PUBLISHER_ID";
    }

    /**
     * Picks the entries to show from whether PasswordManager reports a saved password: with one
     * set, change and initialize appear; without one, only register appears. It runs on a worker
     * thread, so every group edit is posted with runOnUiThread, because preference views may only
     * change on the UI thread.
     */
    private class CheckPrefShowRunnable implements Runnable {
        @Override
        public void run() {
            PasswordManager passwordManager = PasswordManager.getInstance(MainActivity.this);
            boolean needShowPrefForManagePassword = false;
            if (passwordManager.isSetPassword()) {
                needShowPrefForManagePassword = true;
            }

            if (needShowPrefForManagePassword) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mManagePasswordPreG.removePreference(mRegisterAuthUserPasswordPref);
                        mManagePasswordPreG.addPreference(mChangeAuthUserPasswordPref);
                        mManagePasswordPreG.addPreference(mInitAuthUserPasswordPref);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mManagePasswordPreG.addPreference(mRegisterAuthUserPasswordPref);
                        mManagePasswordPreG.removePreference(mChangeAuthUserPasswordPref);
                        mManagePasswordPreG.removePreference(mInitAuthUserPasswordPref);
                    }
                });
            }
        }
    }
}
