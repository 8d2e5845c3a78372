/*
 * Builds a menu window with one large button for each MenuItemInfo entry the device qualifies for,
 * and turns a tap into a next-action code for an OnItemSelectedListener. Each button's view id is
 * its entry's text resource, which is how onClick maps the tapped view back to the entry. For
 * entries flagged to check the keyguard, the code sent depends on whether the device is in
 * keyguard-restricted input mode. The Close button does not hide the window itself; it reports a
 * hide state to the state listener.
 */
package jp.co.dalteza.droidsearch.window;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.view.WindowButton;
import jp.co.dalteza.window.AbstractWindow;

@SuppressLint("InflateParams")
public class MenuWindow extends AbstractWindow {
	private OnItemSelectedListener mListener;
	private OnStateChangeListener mOnStateChangeListener;

	public MenuWindow(Context context) {
		super(context);

		setShowButtonType(Show_Button_Close);
		setTitle(R.string.what_do_you_want_str);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Sized for every entry; slots for skipped entries stay null.
		WindowButton[] menuItems = new WindowButton[MenuItemInfo.values().length];
		ViewGroup menuLayout = (ViewGroup) inflater.inflate(R.layout.select_menu, null);
		LinearLayout menuListLayout = (LinearLayout) menuLayout.findViewById(R.id.MenuListLayout);
		int curSdkVersion = Build.VERSION.SDK_INT;
		MenuItemInfo[] itemInfos = MenuItemInfo.values();
		int textColor = context.getResources().getColor(R.color.Evl_WindowTextColor);
		for (int loop = 0, size = itemInfos.length; loop < size; loop++) {
			boolean needShowMenu = false;
			// An entry appears when the running SDK is at least its minimum; below that, only the
			// Gmail entry gets a second chance through the account lookup.
			if (curSdkVersion >= itemInfos[loop].mMinSdkVersion) {
				needShowMenu = true;
			} else if (loop == MenuItemInfo.Gmail.ordinal()) {
				AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
				Account[] accounts = accountManager.getAccountsByType("com.google");
				if (accounts != null) {
					needShowMenu = true;
				}
			}

			if (needShowMenu) {
				menuItems[loop] = new WindowButton(context);
				menuItems[loop].setOnClickListener(this);
				// Using the text resource as the view id ties the button to its entry; onClick
				// relies on these ids differing between entries.
				menuItems[loop].setId(itemInfos[loop].mTextRes);
				menuItems[loop].setTextAppearanceType(WindowButton.SizeType.large);
				menuItems[loop].setTextColor(textColor);
				menuItems[loop].setText(itemInfos[loop].mTextRes);
				menuItems[loop].setIconImageResource(itemInfos[loop].mImageRes);
				menuListLayout.addView(menuItems[loop]);
			}
		}

		getWindowFrame().addView(menuLayout);
	}

	@Override
	public void onClick(View v) {
		// The base window handles the click first; a view id matching no entry leaves the loop
		// without effect.
		super.onClick(v);

		int viewId = v.getId();
		MenuItemInfo[] itemInfos = MenuItemInfo.values();
		for (int loop = 0, size = itemInfos.length; loop < size; loop++) {
			if (viewId == itemInfos[loop].mTextRes) {
				int nextAction = itemInfos[loop].mNextActionController;

				// Example: tapping Schedule sends 9 while in keyguard-restricted input mode and 8
				// otherwise; entries with the flag false always send mNextActionController.
				if (itemInfos[loop].mNeedCheckKeyguard) {
					KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
					if (!keyguardManager.inKeyguardRestrictedInputMode()) {
						nextAction = itemInfos[loop].mNextActionControllerWithoutKeyguard;
					}
				}
				if (mListener != null) {
					mListener.onItemSelected(this, nextAction);
				}
				// The window hides after reporting, even with no listener set.
				hide();
				break;
			}
		}
	}

	@Override
	protected void selectButton(int buttonId) {
		// Close does not call hide(); it only reports State_Hide to the listener saved by
		// setOnStateChangeListener.
		if (mOnStateChangeListener != null) {
			mOnStateChangeListener.onStateChange(this, State_Hide);
		}
	}

	@Override
	public void setOnStateChangeListener(OnStateChangeListener listener) {
		super.setOnStateChangeListener(listener);
		mOnStateChangeListener = listener;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mListener = listener;
	}

	/**
	 * Runs show() then hide() before returning mMainView, so the base window's show path has run
	 * at least once and the window is left hidden.
	 */
	public View getRootView() {
		show();
		hide();
		return mMainView;
	}

	/**
	 * Returns the base window's params, paired with getRootView.
	 */
	public WindowManager.LayoutParams getRootViewLayoutParam() {
		return mParams;
	}

	public interface OnItemSelectedListener {
		public void onItemSelected(AbstractWindow window, int nextAction);
	}

	/**
	 * onClick's Gmail special case depends on ordinal; arguments are text, icon, locked next
	 * action, unlocked next action, minimum SDK and keyguard flag.
	 */
	private enum MenuItemInfo {
		Gmail(R.string.gmail_str, R.drawable.internet_mail_3, 10, 11,
				Build.VERSION_CODES.HONEYCOMB, true), Search(
				R.string.search_str, R.drawable.search, 5, 5,
				Build.VERSION_CODES.HONEYCOMB, false), ChangeSettingsOfDevice(
				R.string.change_setting_str,
				R.drawable.setting, 7, 7, Build.VERSION_CODES.HONEYCOMB,
				false), PasswordManager(
				R.string.password_manage_str, R.drawable.lock, 2,
				2, Build.VERSION_CODES.HONEYCOMB, false), Schedule(
				R.string.schedule_str, R.drawable.calendar, 9, 8,
				Build.VERSION_CODES.ICE_CREAM_SANDWICH, true);

		private int mTextRes;
		private int mImageRes;
		private int mMinSdkVersion;
		private int mNextActionController; // ロック中の場合に遷移する画面
		private int mNextActionControllerWithoutKeyguard; // ロック外の場合に遷移する画面
		/**
		 * When false, mNextActionControllerWithoutKeyguard is never read.
		 */
		private boolean mNeedCheckKeyguard;

		private MenuItemInfo(int textRes, int imageRes, int nextActionCtrller, int nextActionCtrllerWithoutKeyguard, int minSdkVersion,
				boolean needCheckKeyguard) {
			mTextRes = textRes;
			mImageRes = imageRes;
			mNextActionController = nextActionCtrller;
			mNextActionControllerWithoutKeyguard = nextActionCtrllerWithoutKeyguard;
			mMinSdkVersion = minSdkVersion;
			mNeedCheckKeyguard = needCheckKeyguard;
		}
	}
}
