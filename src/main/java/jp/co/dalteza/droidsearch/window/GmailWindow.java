/*
 * Shows Gmail data for a chosen Google account in a floating window: an account spinner, a label
 * list, and a message list paired with a message pager. Control flows from show() restoring the
 * last account into the spinner, to the account listener loading labels, to the labels callback
 * picking the remembered label, to the label listener fetching messages that both the list and the
 * pager display. Overscrolling fetches more messages or refreshes them. When an adapter needs
 * sign-in, its OAuth helper is parked in a static map under a string key, a sign-in activity is
 * launched with that key, and a local broadcast brings the result back. hide() saves the account,
 * the added account names and the label id on background threads.
 */
package jp.co.dalteza.droidsearch.window;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.api.client.json.GenericJson;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.Message;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.UserAuthenticateActivity;
import jp.co.dalteza.droidsearch.adapter.AbstractGmailAdapter;
import jp.co.dalteza.droidsearch.adapter.GmailLabelAdapter;
import jp.co.dalteza.droidsearch.adapter.GmailMessageInLabelAdapter;
import jp.co.dalteza.googleapi.GmailAccessHelper;
import jp.co.dalteza.googleapi.GoogleOAuth2Helper;
import jp.co.dalteza.util.CalendarUtil;
import jp.co.dalteza.util.PreferenceUtil;
import jp.co.dalteza.view.CustomListView;
import jp.co.dalteza.view.CustomViewPager;
import jp.co.dalteza.view.EdgePullView;
import jp.co.dalteza.view.OnOverScrollListener;
import jp.co.dalteza.view.SpinnerLoadingView;
import jp.co.dalteza.window.AbstractWindow;

public class GmailWindow extends AbstractWindow {
    /**
     * Always true here, so showBetaDescription shows the beta notice unless the user has ticked
     * the "don't show again" box.
     */
    private static final boolean IsBetaRelease = true;
    /**
     * Shared by every message row when its receive time is turned into text by
     * CalendarUtil.getDateString.
     */
    private static final CalendarUtil.DateFormats sDefaultReceiveDateFormats = new CalendarUtil.DateFormats();
    /**
     * Static, so it is shared by all GmailWindow instances; every access synchronizes on the array
     * itself. Entries are indexed by the key's hashCode, not by the key string.
     */
    private static final SparseArray<GoogleOAuth2Helper> sOAuthHelperArray = new SparseArray<GoogleOAuth2Helper>();
    /**
     * Keys for View.setTag(int, Object). They attach the account name, label id, label name and
     * row position to row views, which the listeners then read back.
     */
    private static final int ViewTagAccountName = "ViewTagAccountName".hashCode();
    private static final int ViewTagLabelId = "ViewTagLabelId".hashCode();
    private static final int ViewTagLabelName = "ViewTagLabelName".hashCode();
    private static final int ViewTagPosition = "ViewTagPosition".hashCode();
    /**
     * Action the sign-in activity is asked to broadcast its result with; AuthResultReceiver
     * filters on it.
     */
    private static final String AuthResultAction = "oauth_result";
    private static final int ScreenStatusAuthentication = (int) 0xF0000000L;
    private static final int ScreenStatusInit = 0;
    private static final int ScreenStatusInitLoading = 1;
    private static final int ScreenStatusMessageList = 2;
    private static final int ScreenStatusMessagePager = 3;
    private Spinner mAccountSpinner;
    private AccountsAdapter mAccountAdapter;
    private GmailLabelAdapter mLabelAdapter;
    private GmailMessageInLabelAdapter mMessageInLabelAdapter;
    private ViewGroup mMessageArea;
    private ViewGroup mContentFrame;
    private SpinnerLoadingView mLoadingView;
    private ListView mLabelListView;
    private CustomListView mMessageListView;
    private CustomViewPager mMessagePager;
    private EdgePullView mMenuContainerView;
    private TextView mErrorMessageView;
    private String mAccountName;
    /**
     * Null until a label is used. setTitleFromSelectedLabel fills it from the preference or
     * "UNREAD", each label selection overwrites it, and hide() saves it.
     */
    private String mLastReadLabelID = null;
    private int mScreenStatus = ScreenStatusInit;
    /**
     * Non-null only while registered with LocalBroadcastManager. showOAuthAuthenticater registers
     * one only when this is null, and the receiver clears it after its first result, so
     * overlapping sign-in requests share one registration.
     */
    private AuthResultReceiver mAuthResultReceiver;
    private SpinnerLoadingView mFooterLoadingView;
    private Handler mMainLooperHandler = null;
    /**
     * Latest helper passed to onNeedUserAuthentication; the receiver uses it to rebuild the map
     * key and drop that entry.
     */
    private GoogleOAuth2Helper mReservedOAuthHelper;
    private AdapterView.OnItemSelectedListener mAccountSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The trailing "add account" row carries a null tag, so selecting it loads nothing.
            String accountName = (String) view.getTag(ViewTagAccountName);

            if (accountName != null) {
                hideErrorMessage();
                mLoadingView.showLoading();
                mAccountName = accountName;
                // A fresh label adapter per selected account; the label list's listeners are
                // re-attached after it, and the labels arrive in mLabelsCallback.
                mLabelAdapter = new GmailLabelAdapter(mContext, accountName, mLabelViewCreator, mOAuthAuthenticateCallback);
                mLabelListView.setAdapter(mLabelAdapter);

                mLabelListView.setOnItemClickListener(mLabelClickListener);
                mLabelListView.setOnItemSelectedListener(mLabelSelectedListener);

                mLabelAdapter.getDataAsync(mLabelsCallback);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    private AdapterView.OnItemSelectedListener mLabelSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Rows built by mLabelViewCreator carry the id; a null id means the view was not built
            // by it, and the selection is ignored.
            String labelId = (String) view.getTag(ViewTagLabelId);

            if (labelId != null) {
                mLastReadLabelID = labelId;

                hideErrorMessage();

                // The message adapter and pager adapter are created on the first label selection
                // of an account and then reused; later selections only change the label ids and
                // fetch again.
                if (mMessageInLabelAdapter == null || !mAccountName.equals(mMessageInLabelAdapter.getAccountName())) {
                    mMessageInLabelAdapter = new GmailMessageInLabelAdapter(mContext, mAccountName, mMessageViewCreator, mOAuthAuthenticateCallback);
                    mMessageListView.setAdapter(mMessageInLabelAdapter);
                    mMessagePager.setAdapter(mMessageInLabelAdapter.getPagerAdapter());
                }

                // The spinner is hidden again by mMessageInLabelCallback or, after a failed
                // sign-in, by AuthResultReceiver.
                mLoadingView.showLoading();
                setTitle((String) view.getTag(ViewTagLabelName));
                mMenuContainerView.hideEdgeView();
                // The filter becomes this single label, and the next batch is requested; the
                // results reach mMessageInLabelCallback.
                mMessageInLabelAdapter.setLabelIds(new String[]{labelId});
                mMessageInLabelAdapter.getNextDataAsync(mMessageInLabelCallback);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Clicking forwards to the selection logic, so tapping the current label again refetches its
     * messages; the pull-to-refresh path depends on this through performItemClick.
     */
    private AdapterView.OnItemClickListener mLabelClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mLabelSelectedListener.onItemSelected(parent, view, position, id);
        }
    };
    /**
     * Builds label rows, reusing convertView when given. The id and name tags it sets are what
     * mLabelSelectedListener reads to filter messages and set the title.
     */
    private AbstractGmailAdapter.ViewCreator mLabelViewCreator = new AbstractGmailAdapter.ViewCreator() {

        @Override
        public View getView(AbstractGmailAdapter adapter, int position, View convertView, ViewGroup parent) {
            View ret = convertView;
            Label labelInfo = (Label) adapter.getItem(position);

            if (ret == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ret = inflater.inflate(R.layout.gmail_label_item, parent, false);
            }

            ((TextView) ret.findViewById(R.id.tvLabelTitle)).setText(labelInfo.getName());

            ret.setTag(ViewTagLabelId, labelInfo.getId());
            ret.setTag(ViewTagLabelName, labelInfo.getName());

            return ret;
        }
    };
    private AbstractGmailAdapter.ViewCreator mMessageViewCreator = new AbstractGmailAdapter.ViewCreator() {
        @Override
        public View getView(AbstractGmailAdapter adapter, int position, View convertView, ViewGroup parent) {
            View ret = convertView;
            Message messageInfo = (Message) adapter.getItem(position);

            if (ret == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ret = inflater.inflate(R.layout.gmail_message_item, parent, false);
            }

            // Receive time, sender and subject come from GmailAccessHelper; a null or empty
            // subject falls back to the no_mail_subject string.
            String recvDate = CalendarUtil.getDateString(GmailAccessHelper.getReceiveTime(messageInfo), sDefaultReceiveDateFormats);
            String from = GmailAccessHelper.getFrom(messageInfo);
            String title = GmailAccessHelper.getSubject(messageInfo);

            if (title == null || title.length() == 0) {
                title = mContext.getString(R.string.no_mail_subject);
            }

            ((TextView) ret.findViewById(R.id.tvSentMailDate)).setText(recvDate);
            ((TextView) ret.findViewById(R.id.tvSourceAddress)).setText(from);
            ((TextView) ret.findViewById(R.id.tvMailTitle)).setText(title);

            ret.setOnClickListener(mMessageClickListener);
            // The row index is stored so mMessageClickListener can open the pager on the same
            // message, since the pager is fed by the same adapter.
            ret.setTag(ViewTagPosition, position);

            return ret;
        }
    };
    private AbstractGmailAdapter.OAuthAuthenticateCallback mOAuthAuthenticateCallback = new AbstractGmailAdapter.OAuthAuthenticateCallback() {

        @Override
        public void onNeedUserAuthentication(GoogleOAuth2Helper oauthHelper, String redirectUri, String targetRedirectUri) {
            // Kept so AuthResultReceiver can rebuild the same key later.
            mReservedOAuthHelper = oauthHelper;
            // The key joins this window's and the helper's toString values; it travels to the
            // sign-in activity as an extra, so that side can claim the helper through
            // getReservedOAuthHelper.
            String key = GmailWindow.this.toString() + ":" + oauthHelper.toString();
            reservedOAuthHelper(key, oauthHelper);
            showOAuthAuthenticater(redirectUri, key);
        }
    };
    private AbstractGmailAdapter.DataCallback mLabelsCallback = new AbstractGmailAdapter.DataCallback() {

        @Override
        public void onDataResult(AbstractGmailAdapter adapter, List<GenericJson> dataList) {
            // The adapter is passed in, so the refresh targets whichever label adapter made the
            // request.
            mLoadingView.hideLoading();
            adapter.notifyDataSetChanged();

            // A negative position means nothing is selected in the label list, as after a new
            // adapter is set. The remembered label is then picked, which also starts its message
            // fetch, so messages load on their own after the labels arrive.
            if (mLabelListView.getSelectedItemPosition() < 0) {
                setTitleFromSelectedLabel();
            }
        }
    };
    private AbstractGmailAdapter.DataCallback mMessageInLabelCallback = new AbstractGmailAdapter.DataCallback() {

        @Override
        public void onDataResult(AbstractGmailAdapter adapter, List<GenericJson> dataList) {
            // Serves both the first fetch and paging, so both the full-area spinner and the list
            // footer spinner are hidden.
            mLoadingView.hideLoading();
            mFooterLoadingView.hideLoading();
            adapter.notifyDataSetChanged();
        }
    };
    private View.OnClickListener mMessageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Swaps the list area for the pager area.
            mMessageArea.setVisibility(View.VISIBLE);
            mContentFrame.setVisibility(View.GONE);
            Integer position = (Integer) v.getTag(ViewTagPosition);

            if (position != null && position >= 0) {
                // Jumps without animation to the tapped row's index. The page listener is attached
                // only while the pager is showing, and mBackToMessageListListener detaches it.
                mMessagePager.setCurrentItem(position, false);
                mMessagePager.setOnPageChangeListener(mMessagePageChangeListener);
            }
        }
    };
    private View.OnClickListener mBackToMessageListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMessageArea.setVisibility(View.GONE);
            mContentFrame.setVisibility(View.VISIBLE);
            // Detached so titles stop following the pager. setTitleFromSelectedLabel then restores
            // the label title, and, because it calls the label listener, refetches that label's
            // messages.
            mMessagePager.setOnPageChangeListener(null);
            setTitleFromSelectedLabel();
        }
    };

    /**
     * One listener for three kinds of views: the help close button, the beta close button, and any
     * other view, which in this file is the header help icon and opens help.
     */
    private View.OnClickListener mHelpControllListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnHelpClose) {
                mMainView.findViewById(R.id.llHelpArea).setVisibility(View.GONE);
            } else if (v.getId() == R.id.btnBetaDescriptionClose) {
                mMainView.findViewById(R.id.llBetaDescriptionArea).setVisibility(View.GONE);
                // The checkbox state is saved only when the beta notice is closed;
                // showBetaDescription reads it on the next construction.
                PreferenceUtil.writePref(mContext, "droid_setting", "pref.gmail_beta_description_dont_show_again", ((CheckBox) mMainView.findViewById(R.id.cbDontShowAgain)).isChecked());
            } else {
                mMainView.findViewById(R.id.llHelpArea).setVisibility(View.VISIBLE);
            }
        }
    };

    private OnOverScrollListener mMessageListOverScrollListener = new OnOverScrollListener() {

        @Override
        public void onOverScrolled(ViewGroup targetView, int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            boolean needNextData = false;
            boolean needRefresh = false;

            if (targetView == mMessageListView) {
                if (scrollY > 0) {
                    needNextData = true;
                } else {
                    needRefresh = true;
                }
            } else if (targetView == mMessagePager) {
                if (scrollX > 0) {
                    needNextData = true;
                }
            }

            if (needNextData) {
                if (targetView == mMessageListView) {
                    mFooterLoadingView.showLoading();
                }
                mMessageInLabelAdapter.getNextDataAsync(mMessageInLabelCallback);
            } else if (needRefresh) {
                // A refresh happens only if the label list has a selected view. Re-clicking it
                // sends the click through mLabelClickListener, which refetches the label.
                View selectedView = mLabelListView.getSelectedView();

                if (selectedView != null) {
                    mLoadingView.showLoading();
                    mLabelListView.performItemClick(selectedView, mLabelListView.getSelectedItemPosition(), mLabelListView.getSelectedItemId());
                }
            }
        }
    };
    private ViewPager.OnPageChangeListener mMessagePageChangeListener = new ViewPager.OnPageChangeListener() {
        /**
         * This method will be invoked when the current page is scrolled, either as part
         * of a programmatically initiated smooth scroll or a user initiated touch scroll.
         *
         * @param position             Position index of the first page currently being displayed.
         *                             Page position+1 will be visible if positionOffset is nonzero.
         * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
         * @param positionOffsetPixels Value in pixels indicating the offset from position.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            String title = null;

            // A missing adapter or a null page title throws NullPointerException inside this try;
            // it is swallowed, and the title stays null so the fallback below applies.
            try {
                title = mMessagePager.getAdapter().getPageTitle(position).toString();
            } catch (NullPointerException e) {
            }

            if (title == null) {
                title = mContext.getString(R.string.no_mail_subject);
            }

            setTitle(title);
        }

        /**
         * This method will be invoked when a new page becomes selected. Animation is not
         * necessarily complete.
         *
         * @param position Position index of the new selected page.
         */
        @Override
        public void onPageSelected(int position) {
            // The same title fallback as onPageScrolled, applied once the page settles.
            String title = null;

            try {
                title = mMessagePager.getAdapter().getPageTitle(position).toString();
            } catch (NullPointerException e) {
            }

            if (title == null) {
                title = mContext.getString(R.string.no_mail_subject);
            }

            setTitle(title);
        }

        /**
         * Called when the scroll state changes. Useful for discovering when the user
         * begins dragging, when the pager is automatically settling to the current page,
         * or when it is fully stopped/idle.
         *
         * @param state The new scroll state.
         * @see ViewPager#SCROLL_STATE_IDLE
         * @see ViewPager#SCROLL_STATE_DRAGGING
         * @see ViewPager#SCROLL_STATE_SETTLING
         */
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Hands out a reserved helper at most once: a hit is removed from the map, and a miss returns
     * null. A null key throws on hashCode.
     */
    public static GoogleOAuth2Helper getReservedOAuthHelper(String key) {
        GoogleOAuth2Helper ret;
        int hashKey = key.hashCode();

        synchronized (sOAuthHelperArray) {
            ret = sOAuthHelperArray.get(hashKey);

            if (ret != null) {
                sOAuthHelperArray.remove(hashKey);
            }
        }

        return ret;
    }

    /**
     * Any helper already stored under the same hash is replaced.
     */
    public static void reservedOAuthHelper(String key, GoogleOAuth2Helper oauthHelper) {
        int hashKey = key.hashCode();

        synchronized (sOAuthHelperArray) {
            sOAuthHelperArray.put(hashKey, oauthHelper);
        }
    }

    public GmailWindow(Context context) {
        super(context);

        // The title view is limited to one line ending in an ellipsis, because label names and
        // message subjects become the title.
        setTitle(R.string.gmail_str);

        setShowButtonType(Show_Button_Close);
        setButtonText(-1, R.string.close_str);

        TextView titleTextView = getTitleTextView();
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setMaxLines(1);

        ViewGroup windowFrame = getWindowFrame();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.gmail_list, windowFrame, false);

        mAccountSpinner = (Spinner) (rootView.findViewById(R.id.spnAccounts));
        mAccountAdapter = new AccountsAdapter(context);
        // The listener is attached here, but accounts are first selected in show().
        mAccountSpinner.setAdapter(mAccountAdapter);
        mAccountSpinner.setOnItemSelectedListener(mAccountSelectedListener);

        // The root is added at full width with a fixed height taken from the GmailWindowHeight
        // dimension.
        windowFrame.addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.GmailWindowHeight));

        mMessageArea = (ViewGroup) rootView.findViewById(R.id.message_area);
        mContentFrame = (ViewGroup) rootView.findViewById(R.id.rlContentFrame);
        mLoadingView = (SpinnerLoadingView) rootView.findViewById(R.id.slvProgressing);
        mLabelListView = (ListView) rootView.findViewById(R.id.lvLabelList);
        mMessageListView = (CustomListView) rootView.findViewById(R.id.lvMessageList);
        mMessagePager = (CustomViewPager) rootView.findViewById(R.id.vpMessages);
        mMenuContainerView = (EdgePullView) rootView.findViewById(R.id.epvMenu);
        mErrorMessageView = (TextView) rootView.findViewById(R.id.tvErrorMessage);

        // One overscroll listener serves both the list and the pager; it tells them apart by
        // comparing targetView.
        mMessageListView.setOnOverScrollListener(mMessageListOverScrollListener);
        mMessagePager.setOnOverScrollListener(mMessageListOverScrollListener);

        rootView.findViewById(R.id.btnBackToMessageList).setOnClickListener(mBackToMessageListListener);

        mMainLooperHandler = new Handler(context.getMainLooper());
        mFooterLoadingView = new SpinnerLoadingView(context);
        // The footer spinner starts hidden; it is shown only for a bottom overscroll on the list.
        mFooterLoadingView.hideLoading();
        mMessageListView.addFooterView(mFooterLoadingView);

        setHelpIcon();
        showBetaDescription();
    }

    @Override
    protected void selectButton(int buttonId) {
        this.hide();
    }

    @Override
    public void show() {
        super.show();

        // A missing or unknown saved name falls back to position 0. With no device or added
        // accounts, the count is 1 and position 0 is the add row, so nothing loads.
        int position = 0;

        mAccountName = PreferenceUtil.readPrefString(mContext, "droid_setting", "pref.last_read_google_accounts");

        if (mAccountName != null) {
            position = mAccountAdapter.getPosision(mAccountName);

            if (position < 0) {
                position = 0;
            }
        }

        // Passing false selects without animation; the spinner's selection listener then starts
        // loading labels.
        mAccountSpinner.setSelection(position, false);
    }

    @Override
    public void hide() {
        super.hide();

        // Each preference write runs on its own thread. The runnables read the fields when they
        // run, not when hide() was called.
        if (mAccountName != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PreferenceUtil.writePref(mContext, "droid_setting", "pref.last_read_google_accounts", mAccountName);
                }
            }).start();
        }

        // With no appended names left, an empty string is written instead.
        if (mAccountAdapter.mAppendAccountList.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The names are joined with a trailing comma, so ["a@x", "b@y"] becomes
                    // "a@x,b@y,"; the AccountsAdapter constructor splits this and skips empty
                    // pieces.
                    StringBuilder appendAccountBuilder = new StringBuilder();

                    for (String appendAccount : mAccountAdapter.mAppendAccountList) {
                        appendAccountBuilder.append(appendAccount).append(",");
                    }

                    PreferenceUtil.writePref(mContext, "droid_setting", "pref.append_google_accounts", appendAccountBuilder.toString());
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PreferenceUtil.writePref(mContext, "droid_setting", "pref.append_google_accounts", "");
                }
            }).start();
        }

        if (mLastReadLabelID != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PreferenceUtil.writePref(mContext, "droid_setting", "pref.last_read_label_id", mLastReadLabelID);
                }
            }).start();
        }
    }

    /**
     * Adds a padded help icon to the header and wires the help close button.
     */
    private void setHelpIcon() {
        ImageView helpIconView = new ImageView(mContext);
        helpIconView.setBackgroundResource(R.drawable.evl_window_menu_background);
        helpIconView.setImageResource(R.drawable.help);
        helpIconView.setOnClickListener(mHelpControllListener);
        mMainView.findViewById(R.id.btnHelpClose).setOnClickListener(mHelpControllListener);

        int paddingSize = mContext.getResources().getDimensionPixelSize(R.dimen.Evl_WindowButtonSpace);
        int marginSize = paddingSize;

        helpIconView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        addHeaderIcon(helpIconView);

        // Margins are applied only after addHeaderIcon, since only then does the icon have a
        // parent and layout params. The cast requires those params to be MarginLayoutParams.
        ViewParent parent = helpIconView.getParent();

        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup parentViewGroup = (ViewGroup) parent;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) helpIconView.getLayoutParams();

            params.setMargins(marginSize, marginSize, marginSize, marginSize);
            parentViewGroup.updateViewLayout(helpIconView, params);
        }
    }

    private void showBetaDescription() {
        boolean dontShowAgain = PreferenceUtil.readPrefBoolean(mContext, "droid_setting", "pref.gmail_beta_description_dont_show_again", false);

        if (IsBetaRelease && !dontShowAgain) {
            mMainView.findViewById(R.id.llBetaDescriptionArea).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.btnBetaDescriptionClose).setOnClickListener(mHelpControllListener);
        } else {
            mMainView.findViewById(R.id.llBetaDescriptionArea).setVisibility(View.GONE);
        }
    }

    /**
     * Hides the whole window while the sign-in activity is in front; AuthResultReceiver shows it
     * again.
     */
    private void changeTemporarilyHide(boolean show) {
        if (show) {
            mMainView.setVisibility(View.VISIBLE);
        } else {
            mMainView.setVisibility(View.GONE);
        }
    }

    private void showOAuthAuthenticater(String uri, String key) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        Intent launchIntent = new Intent(mContext, UserAuthenticateActivity.class);

        // FLAG_ACTIVITY_NEW_TASK is required to start an activity when mContext is not an
        // Activity.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("INTENT_INT_EXTRA_HOWTO_CALLBACK", 0);
        launchIntent.putExtra("INTENT_STRING_EXTRA_CALLBACK_ACTION", AuthResultAction);
        launchIntent.putExtra("INTENT_STRING_EXTRA_LOAD_URL", uri);

        // The key lets the activity claim the parked helper from the static map.
        launchIntent.putExtra("INTENT_STRING_EXTRA_OAUTH_HELPER_KEY", key);

        if (mAuthResultReceiver == null) {
            mAuthResultReceiver = new AuthResultReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(AuthResultAction);
            manager.registerReceiver(mAuthResultReceiver, filter);
        }

        // The receiver is registered before the window hides and the activity starts, so the
        // result broadcast can be caught.
        changeTemporarilyHide(false);
        mContext.startActivity(launchIntent);
    }

    /**
     * Chooses a label id: the one in memory, else the saved preference, else "UNREAD". It scans
     * the label adapter for the first match, sets the title and selection, and calls the label
     * listener directly. If nothing matches, nothing changes and no messages load.
     */
    private void setTitleFromSelectedLabel() {
        ListAdapter adapter = mLabelListView.getAdapter();

        if (mLastReadLabelID == null) {
            mLastReadLabelID = PreferenceUtil.readPrefString(mContext, "droid_setting", "pref.last_read_label_id");

            if (mLastReadLabelID == null) {
                mLastReadLabelID = "UNREAD";
            }
        }

        for (int i = 0, size = adapter.getCount(); i < size; i++) {
            Label label = (Label) adapter.getItem(i);

            if (mLastReadLabelID.equals(label.getId())) {
                setTitle(label.getName());
                mLabelListView.setSelection(i);
                // A fresh view from getView(i, null, null) is passed because the listener reads
                // the label id and name from its tags.
                mLabelSelectedListener.onItemSelected(mLabelListView, adapter.getView(i, null, null), i, adapter.getItemId(i));
                break;
            }
        }
    }

    private void showErrorMessage(String errorMessage) {
        mErrorMessageView.setText(errorMessage);
        mErrorMessageView.setVisibility(View.VISIBLE);
    }

    private void hideErrorMessage() {
        mErrorMessageView.setVisibility(View.GONE);
    }

    /**
     * Spinner positions list the device accounts first, then the names the user added, then one
     * trailing input row. For example, with 2 device accounts and 1 added name, the count is 4:
     * positions 0–1 are device accounts, 2 is the added name, and 3 is the input row, for which
     * getItem returns null.
     */
    private static class AccountsAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * Device accounts are read once in the constructor and never edited; only
         * mAppendAccountList grows or shrinks.
         */
        private ArrayList<String> mAccountList = new ArrayList<String>();
        private ArrayList<String> mAppendAccountList = new ArrayList<String>();
        private View.OnClickListener mAddButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The name is the one typed into the button's row.
                String addAccount = ((TextView) ((View) v.getParent()).findViewById(R.id.EditTextItem)).getText().toString().trim();

                // Blank input is ignored. Duplicates are not checked, so the same name can be
                // added twice.
                if (addAccount.length() > 0) {
                    mAppendAccountList.add(addAccount);
                    AccountsAdapter.this.notifyDataSetChanged();
                }
            }
        };
        private View.OnClickListener mDeleteButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The name comes from the tag set in getView on the button's row.
                // ArrayList.remove(Object) drops the first equal entry.
                String removeAccount = (String) ((View) v.getParent()).getTag(ViewTagAccountName);

                if (removeAccount != null) {
                    mAppendAccountList.remove(removeAccount);
                    AccountsAdapter.this.notifyDataSetChanged();
                }
            }
        };

        public AccountsAdapter(Context context) {
            mContext = context;

            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            // Only accounts of type "com.google" are listed.
            Account[] accounts = accountManager.getAccountsByType("com.google");

            for (Account account : accounts) {
                mAccountList.add(account.name);
            }

            String appendGoogleAccounts = PreferenceUtil.readPrefString(context, "droid_setting", "pref.append_google_accounts");

            if (appendGoogleAccounts != null) {
                // String.split drops trailing empty strings, and the loop skips the empty ones
                // left in between.
                String[] appendGoogleAccountArray = appendGoogleAccounts.split(",");

                if (appendGoogleAccountArray != null) {
                    for (String appendGoogleAccount : appendGoogleAccountArray) {
                        if (appendGoogleAccount != null && appendGoogleAccount.length() > 0) {
                            mAppendAccountList.add(appendGoogleAccount);
                        }
                    }
                }
            }
        }

        /**
         * Maps a name to its spinner position, offsetting added names by the device count. With 2
         * device accounts, an added name at index 1 maps to 3. It returns -1 when the name is
         * absent.
         */
        public int getPosision(String accountName) {
            int ret = -1;
            int accountSize = mAccountList.size();

            for (int i = 0; i < accountSize; i++) {
                if (mAccountList.get(i).equals(accountName)) {
                    ret = i;
                    break;
                }
            }

            if (ret < 0) {
                int appendAccountSize = mAppendAccountList.size();

                for (int i = 0; i < appendAccountSize; i++) {
                    if (mAppendAccountList.get(i).equals(accountName)) {
                        ret = accountSize + i;
                        break;
                    }
                }
            }

            return ret;
        }

        @Override
        public int getCount() {
            // The extra 1 is the trailing input row.
            return mAccountList.size() + mAppendAccountList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            Object ret = null;

            int accountSize = mAccountList.size();

            if (position < accountSize) {
                ret = mAccountList.get(position);
            } else {
                int i = position - accountSize;

                if (i < mAppendAccountList.size()) {
                    ret = mAppendAccountList.get(i);
                }
            }

            return ret;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = convertView;
            int accountSize = mAccountList.size();

            // A recycled row may come from any of the three row kinds, so each branch below sets
            // the visibility of the text field, the edit field and the button.
            if (ret == null) {
                ret = View.inflate(mContext, R.layout.straight_one_button_item, null);
            }

            if (position >= accountSize + mAppendAccountList.size()) {
                // The null tag makes mAccountSelectedListener ignore this row.
                ret.setTag(ViewTagAccountName, null);

                EditText accountNameView = (EditText) ret.findViewById(R.id.EditTextItem);

                accountNameView.setText("");
                accountNameView.setHint(R.string.can_append_google_account);
                accountNameView.setVisibility(View.VISIBLE);

                ret.findViewById(R.id.TextViewItem).setVisibility(View.GONE);

                TextView addButton = (TextView) ret.findViewById(R.id.ButtonItem1);

                addButton.setVisibility(View.VISIBLE);
                addButton.setText(R.string.add_str);
                addButton.setOnClickListener(mAddButtonListener);
            } else {
                String accountName = (String) getItem(position);

                ret.setTag(ViewTagAccountName, accountName);

                TextView accountNameView = (TextView) ret.findViewById(R.id.TextViewItem);

                accountNameView.setText(accountName);
                accountNameView.setVisibility(View.VISIBLE);

                ret.findViewById(R.id.EditTextItem).setVisibility(View.GONE);

                // Device accounts get no button; only added names get a delete button.
                if (position < accountSize) {
                    ret.findViewById(R.id.ButtonItem1).setVisibility(View.GONE);
                } else {
                    TextView deleteButton = (TextView) ret.findViewById(R.id.ButtonItem1);

                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setText(R.string.remove_str);
                    deleteButton.setOnClickListener(mDeleteButtonListener);
                }
            }

            return ret;
        }

    }

    /**
     * Handles the sign-in result broadcast; any other action is ignored.
     */
    private class AuthResultReceiver extends BroadcastReceiver {
        public AuthResultReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;

            if (AuthResultAction.equals(action)) {
                // Unregisters first and clears the field, so the next sign-in request registers a
                // fresh receiver.
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mAuthResultReceiver);
                mAuthResultReceiver = null;

                // The value is -3 when the extra is missing, and any non-zero result counts as
                // failure.
                int result = intent.getIntExtra("INTENT_INT_EXTRA_RESULT", -3);

                if (result != 0) {
                    // On failure, pending fetches are cancelled, the spinner is hidden, and a
                    // login error is shown; on success nothing else is done here.
                    if (mLabelAdapter != null) {
                        mLabelAdapter.cancelDataAsync();
                    }

                    if (mMessageInLabelAdapter != null) {
                        mMessageInLabelAdapter.cancelDataAsync();
                    }

                    mLoadingView.hideLoading(true);
                    showErrorMessage(mContext.getString(R.string.login_failure));
                }

                if (mReservedOAuthHelper != null) {
                    // This key equals the one built in onNeedUserAuthentication. The call removes
                    // the entry if it is still present, and its return value is not used.
                    String key = GmailWindow.this.toString() + ":" + mReservedOAuthHelper.toString();
                    getReservedOAuthHelper(key);
                }

                // The window becomes visible again whether sign-in succeeded or failed.
                changeTemporarilyHide(true);
            }
        }
    }
}
