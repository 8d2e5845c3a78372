/*
 * Drives the droid's menu as a state machine: mMenuStatus holds one of the MenuStatus constants,
 * and each constant also indexes a WindowLayout slot holding that state's window. work() draws the
 * menu pose and posts the top menu, or finishes at once if the animation already ended. From then
 * on the window callbacks move the state, each time running RemoveWindowRunnable for the old state
 * and ShowWindowRunnable for the new one. Both runnables act on whatever mMenuStatus holds when
 * they run, so callers set or restore it around them. A window hiding while it is current sends
 * the state back to Init and finishes the controller.
 */
package jp.co.dalteza.droidsearch;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import jp.co.dalteza.ExtendViewLibraryCommon;
import jp.co.dalteza.droidsearch.window.AuthUserWindow;
import jp.co.dalteza.droidsearch.window.GmailWindow;
import jp.co.dalteza.droidsearch.window.MenuWindow;
import jp.co.dalteza.droidsearch.window.PasswordListWindow;
import jp.co.dalteza.droidsearch.window.RegisterNewItemWindow;
import jp.co.dalteza.droidsearch.window.ScheduleListWindow;
import jp.co.dalteza.droidsearch.window.SearchResultWindow;
import jp.co.dalteza.droidsearch.window.SearchWindow;
import jp.co.dalteza.droidsearch.window.SelectUserSettingWindow;
import jp.co.dalteza.secure.PasswordManager;
import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.MediaUtil;
import jp.co.dalteza.util.PreferenceUtil;
import jp.co.dalteza.view.AbstractSystemLayerView;
import jp.co.dalteza.window.AbstractWindow;

/**
 * Registers itself as the listener of every window it creates, so all window events arrive through
 * the callbacks below and are dispatched on mMenuStatus.
 */
public class DroidController_Menu extends AbstractDroidController implements AbstractWindow.OnStateChangeListener, MenuWindow.OnItemSelectedListener, SearchWindow.OnSearchWordListener, AuthUserWindow.OnInputAuthenticationListener, PasswordListWindow.OnActionListener, RegisterNewItemWindow.OnRegisterItemListener, AbstractWindow.OnNotifyMessageListener {
    /**
     * Each status value is also the index of its slot in mWindowLayoutArray and the item code
     * MenuWindow passes to onItemSelected; Init (0) has no slot and means the menu is idle.
     */
    public static final int MenuStatus_Init = 0;
    public static final int MenuStatus_TopMenu = 1;
    public static final int MenuStatus_InputUserPassword = 2;
    public static final int MenuStatus_ShowUserPassword = 3;
    public static final int MenuStatus_RegisterNewPassword = 4;
    public static final int MenuStatus_InputSeacrhWord = 5;
    public static final int MenuStatus_SeacrhResult = 6;
    public static final int MenuStatus_Setting = 7;
    public static final int MenuStatus_Schedule = 8;
    public static final int MenuStatus_InputUserPasswordForSchedule = 9;
    public static final int MenuStatus_InputUserPasswordForGmail = 10;
    public static final int MenuStatus_Gmail = 11;
    /**
     * Array size, one past the last status; the constructor fills slots 1 to 11.
     */
    public static final int MenuStatus_Max = 12;
    /**
     * Selects the slot that RemoveWindowRunnable and ShowWindowRunnable act on, read at the moment
     * they run.
     */
    private int mMenuStatus = MenuStatus_Init;
    /**
     * Set by workEnd and read by work; cleared on each workStart and again after each work pass.
     */
    private boolean mAnimationEnd = false;
    private PasswordManager mPasswordManager;
    /**
     * Slot 0 stays null; neither runnable has an Init case, so it is never dereferenced.
     */
    private WindowLayout[] mWindowLayoutArray = new WindowLayout[MenuStatus_Max];
    /**
     * Single shared instances, run directly for a synchronous change or posted to mViewHandler
     * from work; the show runnable's offset and extra fields persist between runs.
     */
    private RemoveWindowRunnable mRemoveWindowRunnable = new RemoveWindowRunnable();
    private ShowWindowRunnable mShowWindowRunnable = new ShowWindowRunnable();
    /**
     * Bound to the main looper, so posted window changes run on the UI thread.
     */
    private Handler mViewHandler;

    public DroidController_Menu(Context context, AbstractSystemLayerView droidView, Object animationMutex, Object controllerMutex) {
        super(context, droidView, animationMutex, controllerMutex);
        Resources res = context.getResources();

        // Only TopMenu and SearchResult get layout parameters; the other windows are shown through
        // their own show() and their params stay null.
        for (int i = MenuStatus_TopMenu; i < MenuStatus_Max; i++) {
            mWindowLayoutArray[i] = new WindowLayout();

            switch (i) {
                case MenuStatus_TopMenu:
                    WindowLayout windowLayout = mWindowLayoutArray[i];

                    windowLayout.params = new WindowManager.LayoutParams();
                    windowLayout.params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    windowLayout.params.height = WindowManager.LayoutParams.WRAP_CONTENT;

                    windowLayout.params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                    windowLayout.params.format = PixelFormat.TRANSLUCENT;
                    windowLayout.params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    break;
                case MenuStatus_InputUserPassword:
                    break;
                case MenuStatus_ShowUserPassword:
                    break;
                case MenuStatus_RegisterNewPassword:
                    break;
                case MenuStatus_InputSeacrhWord:
                    break;
                case MenuStatus_SeacrhResult:
                    windowLayout = mWindowLayoutArray[i];

                    windowLayout.params = new WindowManager.LayoutParams();
                    // The result window reopens at the size onStateChange saved when it last hid,
                    // falling back to the dimension resources when nothing is saved.
                    windowLayout.params.width = PreferenceUtil.readPrefInt(context, "droid_setting", "pref.last_webview_width", res.getDimensionPixelSize(R.dimen.WebViewWidth));
                    windowLayout.params.height = PreferenceUtil.readPrefInt(context, "droid_setting", "pref.last_webview_height", res.getDimensionPixelSize(R.dimen.WebViewHeight));

                    windowLayout.params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                    windowLayout.params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    break;
            }
        }
        mViewHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void suspend() {
        // Tears down the current state's window synchronously, then goes idle; if already at Init
        // the removal does nothing.
        super.suspend();
        mRemoveWindowRunnable.run();
        mMenuStatus = MenuStatus_Init;
    }

    @Override
    public void workStart(WorkParam param) {
        LogUtil.d("droidSearch", "call DroidController_Menu.workStart");
        // A fresh start forgets any earlier workEnd before work checks the flag.
        mAnimationEnd = false;
        work();
    }

    @Override
    public void workEnd() {
        // Records that the animation ended and wakes one thread waiting on the controller mutex.
        mAnimationEnd = true;
        synchronized (mCtrlThreadMutex) {
            mCtrlThreadMutex.notify();
        }
    }

    public boolean onTouch(MotionEvent evt) {
        // Never consumes touches.
        return false;
    }

    public void work() {
        // Runs only while idle, so a repeat call after the menu opened does nothing.
        if (mMenuStatus == MenuStatus_Init) {
            Context context = mContext;
            Rect droidValidArea = new Rect();
            AbstractSystemLayerView droidView = mDroidView;
            Resources res = context.getResources();
            // The valid area is the bitmap's own bounds from the origin, used as both source and
            // destination rectangle.
            Bitmap menuBitmap = AnimationImageProvider.getMenuDroidImageData(0).getBitmap(context);
            droidValidArea.right = menuBitmap.getWidth();
            droidValidArea.bottom = menuBitmap.getHeight();

            droidView.drawTransactionStart(context);
            droidView.draw(menuBitmap, null, droidValidArea, droidValidArea);
            droidView.drawTransactionEnd(context);

            // The menu opens on the side with more room: a droid in the upper half gets a positive
            // offset, otherwise a negative one. Droid height 100, menu 300 and banner 50 give 450
            // / 2 = 225 or -225 pixels.
            int displayMiddleHeight = (int) (MediaUtil.getDisplayHeight(context) / 2.0f);
            mShowWindowRunnable.offsetX = 0;
            if (droidView.getPositionY() < displayMiddleHeight) {
                mShowWindowRunnable.offsetY = (mDroidView.getHeight() + res.getDimensionPixelSize(R.dimen.MenuHeight) + res.getDimensionPixelSize(R.dimen.AdMobBannerHeight)) / 2;
            } else {
                mShowWindowRunnable.offsetY = -(mDroidView.getHeight() + res.getDimensionPixelSize(R.dimen.MenuHeight) + res.getDimensionPixelSize(R.dimen.AdMobBannerHeight)) / 2;
            }

            if (mAnimationEnd) {
                // アニメーションが終わっている⇒Botに戻る
                mViewHandler.post(mRemoveWindowRunnable);
                // Finishing with -1 leaves the state at Init, so isWorking reports false.
                if (mListener != null) {
                    mListener.finish(this, -1);
                }
            } else {
                // The state is set before posting, so the posted runnable builds the top menu.
                mMenuStatus = MenuStatus_TopMenu;
                mViewHandler.post(mShowWindowRunnable);
            }
            mAnimationEnd = false;
        }
    }

    @Override
    public boolean isWorking() {
        // Any state other than Init, including one waiting on a posted show, counts as working.
        return mMenuStatus != MenuStatus_Init;
    }

    private void requestShowAdmob() {
        // Asks the listener to show the ad banner; each show case in ShowWindowRunnable calls this
        // first.
        if (ExtendViewLibraryCommon.enableAodMob() && mListener != null) {
            AbstractDroidController.WorkParam param = new AbstractDroidController.WorkParam();
            param.what = DroidController.Status_Admob;
            mListener.requestAction(this, param);
        }
    }

    @Override
    public void onItemSelected(AbstractWindow pickWindow, int pickItem) {
        // The old window is removed while mMenuStatus still names it; pickItem then becomes both
        // state and slot index, so it must be one of the MenuStatus constants. Picking Init
        // finishes with result code 0 instead of showing anything.
        mRemoveWindowRunnable.run();
        mMenuStatus = pickItem;
        if (mMenuStatus == MenuStatus_Init) {
            mListener.finish(this, pickItem);
        } else {
            mShowWindowRunnable.run();
        }
    }

    @Override
    public void onStateChange(AbstractWindow pickWindow, int state) {
        // Only hides matter. The hidden window is matched to its slot by identity, and a window
        // found in no slot is ignored.
        if (state == AbstractWindow.State_Hide) {
            int oldMenuStatus = mMenuStatus;
            for (int i = MenuStatus_TopMenu; i < MenuStatus_Max; i++) {
                if (mWindowLayoutArray[i].window == pickWindow) {
                    int finishReq = Activity.RESULT_CANCELED;

                    switch (i) {
                        // The state is set briefly to this slot so RemoveWindowRunnable
                        // unregisters the top menu's view, then restored. Only if the top menu was
                        // current does the menu go idle; if the state had already moved to another
                        // window the controller keeps running.
                        case MenuStatus_TopMenu:
                            mMenuStatus = MenuStatus_TopMenu;
                            mRemoveWindowRunnable.run();
                            mMenuStatus = oldMenuStatus;
                            if (mMenuStatus == i) {
                                mMenuStatus = MenuStatus_Init;
                            }
                            break;
                        case MenuStatus_InputUserPassword:
                        case MenuStatus_ShowUserPassword:
                        case MenuStatus_RegisterNewPassword:
                        case MenuStatus_Schedule:
                        case MenuStatus_InputUserPasswordForSchedule:
                        case MenuStatus_InputUserPasswordForGmail:
                        case MenuStatus_Gmail:
                            // These slots are dropped so the next show creates a fresh window.
                            mWindowLayoutArray[i].window = null;
                            if (mMenuStatus == i) {
                                mMenuStatus = MenuStatus_Init;
                            }
                            break;
                        // Closing the search input or result window while it is current finishes
                        // with RESULT_OK; every other case finishes with RESULT_CANCELED.
                        case MenuStatus_InputSeacrhWord:
                            mMenuStatus = MenuStatus_InputSeacrhWord;
                            mRemoveWindowRunnable.run();
                            mMenuStatus = oldMenuStatus;
                            if (mMenuStatus == i) {
                                mMenuStatus = MenuStatus_Init;
                                finishReq = Activity.RESULT_OK;
                            }
                            break;
                        case MenuStatus_SeacrhResult:
                            mMenuStatus = MenuStatus_SeacrhResult;
                            // Saves the current size for the constructor to restore next time; the
                            // result window itself stays in its slot for reuse.
                            PreferenceUtil.writePref(mContext, "droid_setting", "pref.last_webview_width", mWindowLayoutArray[i].params.width);
                            PreferenceUtil.writePref(mContext, "droid_setting", "pref.last_webview_height", mWindowLayoutArray[i].params.height);
                            mRemoveWindowRunnable.run();
                            mMenuStatus = oldMenuStatus;
                            if (mMenuStatus == i) {
                                mMenuStatus = MenuStatus_Init;
                                finishReq = Activity.RESULT_OK;
                            }
                            break;
                        // The settings window is neither removed nor dropped; ShowWindowRunnable
                        // reuses it.
                        case MenuStatus_Setting:
                            if (mMenuStatus == i) {
                                mMenuStatus = MenuStatus_Init;
                            }
                            break;
                    }

                    if (mMenuStatus == MenuStatus_Init && mListener != null) {
                        mListener.finish(this, finishReq);
                    }
                    // Stops at the first matching slot.
                    break;
                }
            }
        }
    }

    @Override
    public boolean onInputAuthentication(AbstractWindow pickWindow, byte[] password) {
        boolean ret = false;

        // Passwords are checked only while an auth window is current; otherwise false is returned
        // without a check.
        if (mMenuStatus == MenuStatus_InputUserPassword
                || mMenuStatus == MenuStatus_InputUserPasswordForSchedule
                || mMenuStatus == MenuStatus_InputUserPasswordForGmail) {
            if (mPasswordManager == null) {
                mPasswordManager = PasswordManager.getInstance(mContext);
            }

            ret = mPasswordManager.checkPassword(password);

            if (ret) {
                // On success the password is stored and the auth window's state listener detached,
                // so hiding it below does not reach onStateChange, which would set Init and finish
                // the controller.
                mPasswordManager.setPassword(password);
                mWindowLayoutArray[mMenuStatus].window.setOnStateChangeListener(null);

                final Cursor cursor = mPasswordManager.getItems(null, null);
                // The window swap runs 100 ms later on the main looper, after this call has
                // returned true to the auth window.
                mViewHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // PasswordListWindow queries its own list and keeps no cursor, so this one
                        // is closed here.
                        if (cursor != null) {
                            cursor.close();
                        }
                        // Reads mMenuStatus at run time: if the state changed during the delay,
                        // for example to Init by suspend, no branch matches and no window is
                        // shown.
                        if (mMenuStatus == MenuStatus_InputUserPassword) {
                            mRemoveWindowRunnable.run();
                            mMenuStatus = MenuStatus_ShowUserPassword;
                            // Nothing clears extraParam afterwards, so it keeps this cursor on
                            // later runs.
                            mShowWindowRunnable.extraParam = cursor;
                            mShowWindowRunnable.run();
                        } else if (mMenuStatus == MenuStatus_InputUserPasswordForSchedule) {
                            mRemoveWindowRunnable.run();
                            mMenuStatus = MenuStatus_Schedule;
                            mShowWindowRunnable.run();
                        } else if (mMenuStatus == MenuStatus_InputUserPasswordForGmail) {
                            mRemoveWindowRunnable.run();
                            mMenuStatus = MenuStatus_Gmail;
                            mShowWindowRunnable.run();
                        }
                    }
                }, 100);
            }
        }
        // Tells the auth window whether the password matched.
        return ret;
    }

    @Override
    public void onFailLimitAuthentication(AbstractWindow pickWindow) {
        // The locked message goes to the droid as a talk request.
        if (mListener != null) {
            AbstractDroidController.WorkParam param = new AbstractDroidController.WorkParam();
            param.what = DroidController.Status_Talk;
            // Request code 6 carries a message to show.
            param.obj = mContext.getString(R.string.locked_auth_user_str);
            mListener.requestAction(this, param);
        }

        // The auth window was never shown. Its slot is cleared and the menu goes idle, so a tap
        // opens it again; the controller is not finished, so the droid still says the message.
        mRemoveWindowRunnable.run();
        mMenuStatus = MenuStatus_Init;
    }

    @Override
    public void onSearchWordInputted(AbstractWindow pickWindow, String query) {
        Resources res = mContext.getResources();
        // The input window is hidden and dropped while the state still names it, before the state
        // moves to the result.
        mRemoveWindowRunnable.run();
        mMenuStatus = MenuStatus_SeacrhResult;
        mShowWindowRunnable.offsetX = 0;
        mShowWindowRunnable.offsetY = -(mDroidView.getHeight() + res.getDimensionPixelSize(R.dimen.SearchResultHeight) + res.getDimensionPixelSize(R.dimen.AdMobBannerHeight)) / 2;
        // The query reaches the result window through extraParam and is handed to loadUrl.
        mShowWindowRunnable.extraParam = query;
        mShowWindowRunnable.run();
    }

    @Override
    public void onRegisterNewItem(AbstractWindow pickWindow) {
        // The list window is not removed: the state moves to the register slot while the list slot
        // keeps its window, so onRegisterResult can refresh it.
        mMenuStatus = MenuStatus_RegisterNewPassword;
        mShowWindowRunnable.run();
    }

    @Override
    public void onRegisterResult(boolean result, String msg) {
        if (result) {
            // On success the list is refreshed.
            PasswordListWindow passwordListWindow = (PasswordListWindow) mWindowLayoutArray[MenuStatus_ShowUserPassword].window;
            if (passwordListWindow != null) {
                passwordListWindow.updatePasswordList();
            }
        }
        // The register window hides itself after this call, on success and failure alike. With
        // the list current again first, its hide only clears its slot and does not finish the
        // controller, so the droid still says the message below.
        mMenuStatus = MenuStatus_ShowUserPassword;

        // A null message sends nothing.
        if (msg != null && mListener != null) {
            AbstractDroidController.WorkParam param = new AbstractDroidController.WorkParam();
            param.what = DroidController.Status_Talk;
            param.obj = msg;
            mListener.requestAction(this, param);
        }
    }

    @Override
    public void onNotifyMessage(AbstractWindow pickWindow, int request, String msg) {
        // Forwards a window's message as a talk request, with the window's request code in arg1.
        if (mListener != null) {
            AbstractDroidController.WorkParam param = new AbstractDroidController.WorkParam();
            param.what = DroidController.Status_Talk;
            param.obj = msg;
            param.arg1 = request;
            mListener.requestAction(this, param);
        }
    }

    /**
     * Tears down the window in the current state's slot; Init and Setting have no case, so nothing
     * happens for them.
     */
    private class RemoveWindowRunnable implements Runnable {
        @Override
        public void run() {
            WindowLayout windowLayout = mWindowLayoutArray[mMenuStatus];

            switch (mMenuStatus) {
                case MenuStatus_TopMenu:
                    // Checked on the registered root view, so a second call does nothing. The
                    // listener is detached before unregistering and the MenuWindow object is kept
                    // for the next show; an exception from unregistering is ignored and the view
                    // reference cleared anyway.
                    if (windowLayout.windowLayout != null) {
                        try {
                            windowLayout.window.setOnStateChangeListener(null);
                            mDroidView.unregisterSupportView(windowLayout.windowLayout);
                        } catch (Exception e) {
                        }
                        windowLayout.windowLayout = null;
                    }
                    break;
                case MenuStatus_InputUserPassword:
                case MenuStatus_ShowUserPassword:
                case MenuStatus_RegisterNewPassword:
                case MenuStatus_Schedule:
                case MenuStatus_InputUserPasswordForSchedule:
                case MenuStatus_InputUserPasswordForGmail:
                case MenuStatus_Gmail:
                case MenuStatus_InputSeacrhWord:
                    if (windowLayout.window != null) {
                        windowLayout.window.hide();
                        windowLayout.window = null;
                    }
                    break;
                case MenuStatus_SeacrhResult:
                    // The result window is hidden but stays in its slot, so the next search reuses
                    // it.
                    if (windowLayout.window != null) {
                        windowLayout.window.hide();
                    }
                    break;
            }
        }
    }

    /**
     * Builds or reuses the window for the current state. The auth, list, register, search-input,
     * schedule and Gmail cases create and show a window only when the slot is empty, so running
     * again while one is held only repeats the banner request.
     */
    private class ShowWindowRunnable implements Runnable {
        /**
         * The offsets are used only when registering the top menu; extraParam carries the cursor
         * for the list window and the query for the result window.
         */
        public int offsetX;
        public int offsetY;
        public Object extraParam;

        @Override
        public void run() {
            WindowLayout windowLayout = mWindowLayoutArray[mMenuStatus];

            switch (mMenuStatus) {
                case MenuStatus_TopMenu:
                    requestShowAdmob();
                    if (windowLayout.window == null) {
                        windowLayout.window = new MenuWindow(mContext);
                        ((MenuWindow) windowLayout.window).setOnItemSelectedListener(DroidController_Menu.this);
                        windowLayout.window.setLayoutParam(windowLayout.params);
                    }
                    // The top menu is re-registered on each show with the current offsets, and its
                    // listener reattached because RemoveWindowRunnable detached it.
                    windowLayout.windowLayout = (ViewGroup) ((MenuWindow) windowLayout.window).getRootView();
                    windowLayout.window.setOnStateChangeListener(DroidController_Menu.this);
                    mDroidView.registerSupportView(windowLayout.windowLayout, windowLayout.params, offsetX, offsetY);
                    break;
                case MenuStatus_InputUserPassword:
                case MenuStatus_InputUserPasswordForSchedule:
                case MenuStatus_InputUserPasswordForGmail:
                    requestShowAdmob();
                    if (windowLayout.window == null) {
                        windowLayout.window = new AuthUserWindow(mContext);
                        windowLayout.window.setShowButtonType(AbstractWindow.Show_Button_Close);
                        windowLayout.window.setOnStateChangeListener(DroidController_Menu.this);
                        ((AuthUserWindow) windowLayout.window).setOnInputPasswordListener(DroidController_Menu.this);
                        ((AuthUserWindow) windowLayout.window).setAuthType(PreferenceUtil.readPrefInt(mContext, "droid_setting", "pref.auth_type", 0));
                        windowLayout.window.show();
                    }
                    break;
                case MenuStatus_ShowUserPassword:
                    requestShowAdmob();
                    if (windowLayout.window == null) {
                        // extraParam must hold a Cursor here or the cast fails;
                        // onInputAuthentication sets it before entering this state.
                        windowLayout.window = new PasswordListWindow(mContext, (Cursor) extraParam);
                        windowLayout.window.setShowButtonType(AbstractWindow.Show_Button_Close);
                        windowLayout.window.setOnStateChangeListener(DroidController_Menu.this);
                        ((PasswordListWindow) windowLayout.window).setOnActionListener(DroidController_Menu.this);
                        windowLayout.window.show();
                    }
                    break;
                case MenuStatus_RegisterNewPassword:
                    requestShowAdmob();
                    if (windowLayout.window == null) {
                        windowLayout.window = new RegisterNewItemWindow(mContext);
                        ((RegisterNewItemWindow) windowLayout.window).setOnRegisterItemListener(DroidController_Menu.this);
                        windowLayout.window.setOnStateChangeListener(DroidController_Menu.this);
                        ((RegisterNewItemWindow) windowLayout.window).setActionType(0, null);
                        windowLayout.window.show();
                    }
                    break;
                case MenuStatus_InputSeacrhWord:
                    requestShowAdmob();
                    if (windowLayout.window == null) {
                        windowLayout.window = new SearchWindow(mContext);
                        ((SearchWindow) windowLayout.window).setOnSearchWordListener(DroidController_Menu.this);
                        windowLayout.window.setOnStateChangeListener(DroidController_Menu.this);
                        windowLayout.window.show();
                    }
                    break;
                case MenuStatus_SeacrhResult:
                    requestShowAdmob();
                    if (windowLayout.window == null) {
                        windowLayout.window = new SearchResultWindow(mContext, "YOUR_ADMOB_PUBLISHER_ID");
                        windowLayout.window.setLayoutParam(windowLayout.params);
                    }
                    windowLayout.window.setOnStateChangeListener(DroidController_Menu.this);

                    // A saved height taller than the display is cut to half the display: display
                    // 800 with a saved 1000 gives 400. The clamped value is what onStateChange
                    // saves on the next hide.
                    if (MediaUtil.getDisplayHeight(mContext) < windowLayout.params.height) {
                        windowLayout.params.height = (int) (MediaUtil.getDisplayHeight(mContext) / 2.0f);
                    }
                    windowLayout.window.show();
                    ((SearchResultWindow) windowLayout.window).loadUrl((String) extraParam);
                    break;
                case MenuStatus_Setting:
                    requestShowAdmob();
                    if (windowLayout.window == null) {
                        windowLayout.window = new SelectUserSettingWindow(mContext);
                    }
                    // The settings window is shown again only if it is not already showing, with
                    // its listener reattached each time.
                    if (!windowLayout.window.isShowing()) {
                        windowLayout.window.setOnStateChangeListener(DroidController_Menu.this);
                        windowLayout.window.show();
                    }
                    break;
                case MenuStatus_Schedule:
                    requestShowAdmob();
                    if (windowLayout.window == null) {
                        windowLayout.window = new ScheduleListWindow(mContext);
                        windowLayout.window.setOnStateChangeListener(DroidController_Menu.this);
                        windowLayout.window.setOnNotifyMessageListener(DroidController_Menu.this);
                        windowLayout.window.show();
                    }
                    break;
                case MenuStatus_Gmail:
                    requestShowAdmob();
                    if (windowLayout.window == null) {
                        windowLayout.window = new GmailWindow(mContext);
                        windowLayout.window.setOnStateChangeListener(DroidController_Menu.this);
                        windowLayout.window.show();
                    }
                    break;
            }
        }
    }

    /**
     * One slot per state: params is set only for TopMenu and SearchResult, windowLayout holds the
     * top menu's root view only while it is registered with the droid view, and window is the
     * window object itself.
     */
    private static class WindowLayout {
        public WindowManager.LayoutParams params;
        public ViewGroup windowLayout;
        public AbstractWindow window;
    }
}
