package jp.co.dalteza.droidsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.Preference;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.dalteza.secure.PasswordManager;
import jp.co.dalteza.util.PreferenceUtil;
import jp.co.dalteza.view.LockPatternView;

/**
 * The master password or pattern (settings and ManagePasswordActivity), the vault's list, and the overlay's password
 * manager, with AuthLockManager's lock after three failures.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordVaultJobTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/** What the menu asks of the droid: "say ..." (DroidController_Talk) or "finish". */
	private final List<String> mDroid = new ArrayList<String>();
	private DroidController_Menu mMenu;

	@Before
	@After
	public void freshSingletons() throws Exception {
		// both keep their first caller's context (and the lock its count) for the life of the process
		Field field = PasswordManager.class.getDeclaredField("Instance");
		field.setAccessible(true);
		field.set(null, null);
		field = AuthLockManager.class.getDeclaredField("AuthLockManagerList");
		field.setAccessible(true);
		((SparseArray<?>) field.get(null)).clear();
	}

	@Test
	public void settingsRegisterChangeToPatternAndInitialize() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> pref(activity, "register_authentication_password") != null);
		click(activity, "register_authentication_password");
		dialogWith(R.id.rgAuthenticateTypes).findViewById(R.id.rbAuthenticatePassword).performClick();
		AlertDialog register = dialogWith(R.id.NewPassword);
		type(register, R.id.NewPassword, "1234");
		type(register, R.id.NewPasswordAgain, "1234");
		register.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> pref(activity, "change_authentication_password") != null);
		PasswordManager manager = PasswordManager.getInstance(mApp);
		assertTrue(manager.checkPassword("1234".getBytes()));
		assertEquals(0, PreferenceUtil.readPrefInt(mApp, "droid_setting", "pref.auth_type", -1));
		assertNotNull(pref(activity, "initialize_authentication_password"));
		assertNull(pref(activity, "register_authentication_password"));
		manager.registerItem("mail", "alice", "s3cret", "", "");

		// change: the current password first, then a pattern drawn twice; the item is re-encrypted
		click(activity, "change_authentication_password");
		AlertDialog auth = dialogWith(R.id.PasswordLockEditText);
		type(auth, R.id.PasswordLockEditText, "1234");
		auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialogWith(R.id.rgAuthenticateTypes).findViewById(R.id.rbAuthenticatePattern).performClick();
		LockPatternView pattern = (LockPatternView) dialogWith(R.id.lpvPattern).findViewById(R.id.lpvPattern);
		draw(pattern, 0, 1, 2, 5);
		draw(pattern, 0, 1, 2, 5);
		// the type is stored once the store thread reports its result
		await(() -> PreferenceUtil.readPrefInt(mApp, "droid_setting", "pref.auth_type", -1) == 1);
		assertTrue(manager.checkPassword("1236".getBytes()));
		assertFalse(manager.checkPassword("1234".getBytes()));
		StringBuilder account = new StringBuilder(), password = new StringBuilder();
		assertTrue(manager.getItem("mail", account, password, new StringBuilder(), new StringBuilder()));
		assertEquals("alice s3cret", account + " " + password);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// initialize lists the stored names, then deletes them all
		click(activity, "initialize_authentication_password");
		AlertDialog init = dialogWith(R.id.tvRemovedDataList);
		TextView names = (TextView) init.findViewById(R.id.tvRemovedDataList);
		await(() -> names.getVisibility() == View.VISIBLE);
		assertEquals("・mail\n", names.getText().toString());
		init.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> pref(activity, "register_authentication_password") != null);
		assertFalse(manager.isSetPassword());
		assertEquals(0, manager.getItems(null, null).getCount());
		assertNull(pref(activity, "change_authentication_password"));
	}

	@Test
	public void patternChangeThatTheStoreRefusesIsReportedAsAFailure() throws Exception {
		PasswordManager manager = PasswordManager.getInstance(mApp);
		manager.setPassword("1234".getBytes());
		MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> pref(settings, "change_authentication_password") != null);
		click(settings, "change_authentication_password");
		AlertDialog auth = dialogWith(R.id.PasswordLockEditText);
		type(auth, R.id.PasswordLockEditText, "1234");
		auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialogWith(R.id.rgAuthenticateTypes).findViewById(R.id.rbAuthenticatePattern).performClick();
		LockPatternView pattern = (LockPatternView) dialogWith(R.id.lpvPattern).findViewById(R.id.lpvPattern);
		// the master password changes elsewhere before the pattern is drawn twice
		manager.setPassword("5678".getBytes());
		ShadowToast.reset();
		draw(pattern, 0, 1, 2, 5);
		draw(pattern, 0, 1, 2, 5);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(mApp.getString(R.string.failure_str), ShadowToast.getTextOfLatestToast());
		assertTrue(manager.checkPassword("5678".getBytes()));
		assertEquals(-1, PreferenceUtil.readPrefInt(mApp, "droid_setting", "pref.auth_type", -1));
	}

	@Test
	public void settingsRegisterPatternThenTheVaultOpensWithIt() throws Exception {
		MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> pref(settings, "register_authentication_password") != null);
		// two different patterns: nothing is stored
		click(settings, "register_authentication_password");
		dialogWith(R.id.rgAuthenticateTypes).findViewById(R.id.rbAuthenticatePattern).performClick();
		LockPatternView pattern = (LockPatternView) dialogWith(R.id.lpvPattern).findViewById(R.id.lpvPattern);
		draw(pattern, 0, 4, 8);
		draw(pattern, 2, 4, 6);
		assertEquals(mApp.getString(R.string.failure_str), ShadowToast.getTextOfLatestToast());
		assertFalse(PasswordManager.getInstance(mApp).isSetPassword());

		click(settings, "register_authentication_password");
		dialogWith(R.id.rgAuthenticateTypes).findViewById(R.id.rbAuthenticatePattern).performClick();
		LockPatternView again = (LockPatternView) dialogWith(R.id.lpvPattern).findViewById(R.id.lpvPattern);
		draw(again, 0, 4, 8);
		draw(again, 0, 4, 8);
		await(() -> PasswordManager.getInstance(mApp).checkPassword("159".getBytes()));
		await(() -> pref(settings, "change_authentication_password") != null);
		assertEquals(1, PreferenceUtil.readPrefInt(mApp, "droid_setting", "pref.auth_type", -1));

		ManagePasswordActivity vault = Robolectric.buildActivity(ManagePasswordActivity.class).setup().get();
		LockPatternView input = (LockPatternView) dialogWith(R.id.InputPatternLockView).findViewById(R.id.InputPatternLockView);
		draw(input, 0, 4, 8);
		await(() -> vault.findViewById(R.id.password_list) != null);
		assertFalse(vault.isFinishing());
	}

	@Test
	public void vaultAddChangeRemoveCopy() throws Exception {
		// no master password yet: the activity asks for one first
		ManagePasswordActivity activity = Robolectric.buildActivity(ManagePasswordActivity.class).setup().get();
		AlertDialog master = dialogWith(R.id.NewPassword);
		type(master, R.id.NewPassword, "1234");
		type(master, R.id.NewPasswordAgain, "1234");
		master.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> activity.findViewById(R.id.password_list) != null);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.password_list);

		assertEquals(R.string.success_str, addItem(activity, "mail", "alice", "s3cret", "s3cret"));
		assertEquals(R.string.success_str, addItem(activity, "web", "carol", "pw2", "pw2"));
		// harmless mistakes: the dialog says so and nothing is stored
		assertEquals(R.string.not_input_registered_name_str, addItem(activity, "", "x", "p", "p"));
		assertEquals(R.string.unmatch_new_password_str, addItem(activity, "bank", "x", "p", "q"));
		assertEquals(R.string.already_registered_same_name_str, addItem(activity, "mail", "x", "p", "p"));
		await(() -> list.getChildCount() == 2);

		assertEquals("s3cret", copy(list, "mail"));
		// with "mail" open, "change" on "web" edits web; its password is kept, not typed again
		row(list, "web").findViewById(R.id.btn_password_group_change).performClick();
		AlertDialog change = dialogWith(R.id.RegistrationName);
		// the dialog shown before for adding is relabelled
		assertEquals(mApp.getString(R.string.change_str), change.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("web", ((EditText) change.findViewById(R.id.RegistrationName)).getText().toString());
		type(change, R.id.RegistAccountName, "bob");
		ShadowToast.reset();
		change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		await(() -> list.getChildCount() == 2);
		assertEquals("pw2", copy(list, "web"));
		StringBuilder account = new StringBuilder();
		PasswordManager.getInstance(mApp).getItem("web", account, new StringBuilder(), new StringBuilder(), new StringBuilder());
		assertEquals("bob", account.toString());

		row(list, "mail").findViewById(R.id.btn_password_group_remove).performClick();
		AlertDialog remove = dialogWith(R.id.RemoveRegistrationName);
		assertEquals("mail", ((TextView) remove.findViewById(R.id.RemoveRegistrationName)).getText().toString());
		remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> list.getExpandableListAdapter().getGroupCount() == 1);
		assertNull(row(list, "mail"));
	}

	@Test
	public void enterInThePasswordFieldOpensTheVault() throws Exception {
		PasswordManager.getInstance(mApp).setPassword("1234".getBytes());
		ManagePasswordActivity vault = Robolectric.buildActivity(ManagePasswordActivity.class).setup().get();
		EditText field = (EditText) dialogWith(R.id.PasswordLockEditText).findViewById(R.id.PasswordLockEditText);
		field.requestFocus();
		type(field, "1234");
		field.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		await(() -> vault.findViewById(R.id.password_list) != null);
	}

	@Test
	public void overlayAuthListRegister() throws Exception {
		PasswordManager.getInstance(mApp).setPassword("1234".getBytes());
		DroidController_Menu menu = openMenuPasswords();
		type(overlay(R.id.PasswordLockEditText), "1234");
		overlay(jp.co.dalteza.view.R.id.Evl_ButtonOk).performClick();
		await(() -> overlay(R.id.btn_register_new_item) != null);

		assertEquals("[say " + mApp.getString(R.string.success_str) + "]", registerInOverlay("mail", "s3cret"));
		ExpandableListView list = (ExpandableListView) overlay(R.id.password_list);
		await(() -> list.getChildCount() == 1);
		assertEquals("s3cret", copy(list, "mail"));
		assertEquals("[say " + mApp.getString(R.string.already_registered_same_name_str) + "]", registerInOverlay("mail", "other"));
		// the list stays the current screen after either message
		assertTrue(menu.isWorking());
	}

	@Test
	public void enterOnTheOverlayPatternWindowLeavesItOpen() throws Exception {
		PasswordManager.getInstance(mApp).setPassword("159".getBytes());
		PreferenceUtil.writePref(mApp, "droid_setting", "pref.auth_type", 1);
		openMenuPasswords();
		// the window's form, which takes the keys in either mode
		View form = (View) overlay(R.id.InputPatternLockView).getParent().getParent().getParent();
		assertTrue(form.requestFocus());
		form.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		assertNotNull(overlay(R.id.InputPatternLockView));
	}

	@Test
	public void threeFailuresLock() throws Exception {
		PasswordManager.getInstance(mApp).setPassword("1234".getBytes());
		// two wrong tries in the vault activity, each closing it
		for (String wrong : new String[] {"1", "2"}) {
			ManagePasswordActivity vault = Robolectric.buildActivity(ManagePasswordActivity.class).setup().get();
			AlertDialog auth = dialogWith(R.id.PasswordLockEditText);
			type(auth, R.id.PasswordLockEditText, wrong);
			auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			await(vault::isFinishing);
			assertEquals(mApp.getString(R.string.unmatch_password_str), ShadowToast.getTextOfLatestToast());
		}

		// the third, in the overlay's window, locks input: even the right password is refused
		DroidController_Menu menu = openMenuPasswords();
		TextView result = (TextView) overlay(R.id.PasswordLockEditText).getRootView().findViewById(R.id.tvAuthResult);
		for (String password : new String[] {"3", "1234"}) {
			result.setText(null);
			type(overlay(R.id.PasswordLockEditText), password);
			overlay(jp.co.dalteza.view.R.id.Evl_ButtonOk).performClick();
			await(() -> result.getText().length() > 0 && overlay(R.id.AuthProgress) == null);
			assertEquals(mApp.getString(R.string.locked_auth_user_str), result.getText().toString());
		}
		assertNull(overlay(R.id.btn_register_new_item));
		overlay(jp.co.dalteza.view.R.id.Evl_ButtonCancel).performClick();
		assertTrue(mDroid.contains("finish"));

		// opened again while locked: no input, the droid says so, and the menu is free for the next tap
		mDroid.clear();
		openMenuPasswords();
		assertNull(overlay(R.id.PasswordLockEditText));
		assertEquals("[say " + mApp.getString(R.string.locked_auth_user_str) + "]", mDroid.toString());
		assertFalse(menu.isWorking());

		ManagePasswordActivity vault = Robolectric.buildActivity(ManagePasswordActivity.class).setup().get();
		await(vault::isFinishing);
		assertEquals(mApp.getString(R.string.locked_auth_user_str), ShadowToast.getTextOfLatestToast());
	}

	/** The droid's menu (as DroidController starts it on a tap), then its "Passwords" item. */
	private DroidController_Menu openMenuPasswords() throws Exception {
		if (mMenu == null) {
			mMenu = new DroidController_Menu(mApp, Common.createDroidView(mApp), new Object(), new Object());
			mMenu.setOnControlListener(new AbstractDroidController.OnControlListener() {
				@Override
				public void requestAction(AbstractDroidController controller, AbstractDroidController.WorkParam param) {
					if (param.what == DroidController.Status_Talk) {
						mDroid.add("say " + param.obj);
					}
				}

				@Override
				public void finish(AbstractDroidController controller, int arrivedState) {
					mDroid.add("finish");
				}
			});
		}
		mMenu.workStart(new AbstractDroidController.WorkParam());
		await(() -> overlay(R.string.password_manage_str) != null);
		overlay(R.string.password_manage_str).performClick();
		idle();
		return mMenu;
	}

	/** RegisterNewItemWindow from the list's button; returns what the droid is asked to do meanwhile. */
	private String registerInOverlay(String name, String password) throws Exception {
		overlay(R.id.btn_register_new_item).performClick();
		type(overlay(R.id.RegistrationName), name);
		type(overlay(R.id.RegistPassword), password);
		type(overlay(R.id.RegistPasswordAgain), password);
		int said = mDroid.size();
		overlay(R.id.RegistrationName).getRootView().findViewById(jp.co.dalteza.view.R.id.Evl_ButtonOk).performClick();
		await(() -> mDroid.size() > said && overlay(R.id.RegistrationName) == null);
		return mDroid.subList(said, mDroid.size()).toString();
	}

	/** RegisterNewItemDialog from the activity's button; returns the toast's string id. */
	private int addItem(ManagePasswordActivity activity, String name, String account, String password, String again) throws Exception {
		activity.findViewById(R.id.btn_register_new_item).performClick();
		AlertDialog dialog = dialogWith(R.id.RegistrationName);
		type(dialog, R.id.RegistrationName, name);
		type(dialog, R.id.RegistAccountName, account);
		type(dialog, R.id.RegistPassword, password);
		type(dialog, R.id.RegistPasswordAgain, again);
		ShadowToast.reset();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		String toast = ShadowToast.getTextOfLatestToast();
		for (int id : new int[] {R.string.success_str, R.string.not_input_registered_name_str, R.string.unmatch_new_password_str,
				R.string.already_registered_same_name_str}) {
			if (mApp.getString(id).equals(toast)) {
				return id;
			}
		}
		throw new AssertionError(toast);
	}

	/** Opens the item's group and taps the copy button of its password row, which does not show the password. */
	private String copy(ExpandableListView list, String name) throws Exception {
		View group = row(list, name);
		int flat = list.indexOfChild(group) + list.getFirstVisiblePosition();
		list.expandGroup(ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(flat)));
		await(() -> list.getChildCount() > flat + 2);
		View password = list.getChildAt(flat + 2 - list.getFirstVisiblePosition());
		password.findViewById(R.id.btn_copy_password).performClick();
		ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		assertFalse(((TextView) password.findViewById(R.id.textview_password)).getText().toString().contains(copied));
		return copied;
	}

	private static View row(ExpandableListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.textview_password_group);
			if (title != null && name.equals(title.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** A shown view of the overlay windows. */
	private View overlay(int id) {
		ShadowWindowManagerImpl windowManager = Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE));
		for (View root : windowManager.getViews()) {
			View view = root.findViewById(id);
			if (view != null && view.isShown()) {
				return view;
			}
		}
		return null;
	}

	private static Preference pref(MainActivity activity, String key) {
		return activity.getPreferenceScreen().findPreference(key);
	}

	private static void click(MainActivity activity, String key) {
		Preference preference = pref(activity, key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		idle();
	}

	private static AlertDialog dialogWith(int viewId) throws Exception {
		await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null;
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void type(Dialog dialog, int id, String text) {
		type(dialog.findViewById(id), text);
	}

	private static void type(View editText, String text) {
		((EditText) editText).setText(text);
	}

	/** One stroke through the given dots (0..8, row by row). */
	private static void draw(LockPatternView view, int... dots) {
		float cell = view.getWidth() / 3f;
		long time = SystemClock.uptimeMillis();
		for (int i = 0; i < dots.length; i++) {
			float x = cell * (dots[i] % 3 + 0.5f), y = cell * (dots[i] / 3 + 0.5f);
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == dots.length - 1) {
				view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		idle();
	}

	private static void idle() {
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper until the worker threads' results arrive (bounded). */
	private static void await(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 2000; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("timed out");
	}
}
