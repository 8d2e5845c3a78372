package jp.co.dalteza.droidsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.dalteza.droidsearch.adapter.GmailMessageInLabelAdapter;
import jp.co.dalteza.droidsearch.window.MenuWindow;
import jp.co.dalteza.secure.PasswordManager;
import jp.co.dalteza.stubs.GmailServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Gmail from the droid's menu against GmailServerStub: the user signs in, sees the labels and a
 * label's messages, pulls for the next page and opens a message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GmailJobTest {
    private GmailServerStub mStub;
    private Application mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mStub = GmailServerStub.start(new File("stubs/gmail-mailbox.json"));
        mStub.applySettings(mContext);
        shadowOf(AccountManager.get(mContext)).addAccount(new Account("user@example.com", "com.google"));
    }

    @After
    public void tearDown() {
        mStub.stop();
    }

    @Test
    public void signInLabelsMessagesNextPageAndBody() throws Exception {
        View window = openSignedIn(false);
        ListView labels = window.findViewById(R.id.lvLabelList);
        assertEquals("Unread Inbox Work Empty", texts(labels, R.id.tvLabelTitle));

        // the unread label comes first, with date, sender and subject per message
        ListView messages = window.findViewById(R.id.lvMessageList);
        await(() -> messages.getAdapter().getCount() == 3);
        View row = row(messages, 0);
        assertEquals("2024/6/3", ((TextView) row.findViewById(R.id.tvSentMailDate)).getText().toString());
        assertEquals("Alice Example <alice@example.com>", ((TextView) row.findViewById(R.id.tvSourceAddress)).getText().toString());
        assertEquals("Meeting moved Report draft", texts(messages, R.id.tvMailTitle));

        // two per page: the inbox's first page, then the next one when pulled past the end
        setPageSize(messages, 2);
        labels.performItemClick(row(labels, 1), 1, 1);
        await(() -> messages.getAdapter().getCount() == 3);
        pullUp(messages);
        await(() -> messages.getAdapter().getCount() == 5);
        assertEquals("Meeting moved Report draft Your order has shipped Lunch?", texts(messages, R.id.tvMailTitle));
        pullUp(messages);
        await(() -> messages.getAdapter().getCount() == 6);
        // past the last page nothing more is listed, and the footer's spinner goes away
        View footer = row(messages, 5);
        pullUp(messages);
        assertEquals(View.VISIBLE, footer.getVisibility());
        await(() -> footer.getVisibility() == View.GONE);
        assertEquals(6, messages.getAdapter().getCount());

        // a message opens with its HTML body; the next one, plain text only, shows as text
        row(messages, 0).performClick();
        assertEquals(View.VISIBLE, window.findViewById(R.id.message_area).getVisibility());
        ViewGroup pager = window.findViewById(R.id.vpMessages);
        await(() -> pager.getChildCount() == 2 && !pager.getChildAt(1).findViewById(R.id.slvProgressing).isShown());
        WebView html = pager.getChildAt(0).findViewById(R.id.wvHtmlMailContent);
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("<b>Thursday at 10:00</b>"));
        assertEquals("text/html UTF-8", shadowOf(html).getLastLoadDataWithBaseURL().mimeType + " " + shadowOf(html).getLastLoadDataWithBaseURL().encoding);
        assertEquals("The report draft is attached below in plain text.\nRegards, Bob", ((TextView) pager.getChildAt(1).findViewById(R.id.tvMailContent)).getText().toString());

        window.findViewById(R.id.btnBackToMessageList).performClick();
        assertEquals(View.GONE, window.findViewById(R.id.message_area).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.rlContentFrame).getVisibility());

        // after a change to the work label, its first message opens, not the inbox's
        labels.performItemClick(row(labels, 2), 2, 2);
        await(() -> "Report draft Lunch?".equals(texts(messages, R.id.tvMailTitle)));
        row(messages, 0).performClick();
        await(() -> pager.getChildCount() == 2 && !pager.getChildAt(0).findViewById(R.id.slvProgressing).isShown());
        assertEquals("The report draft is attached below in plain text.\nRegards, Bob", ((TextView) pager.getChildAt(0).findViewById(R.id.tvMailContent)).getText().toString());
    }

    @Test
    public void mailLinkThatNoAppOpensLeavesTheMessageOpen() throws Exception {
        View window = openSignedIn(false);
        ListView messages = window.findViewById(R.id.lvMessageList);
        await(() -> messages.getAdapter().getCount() == 3);
        row(messages, 0).performClick();
        ViewGroup pager = window.findViewById(R.id.vpMessages);
        await(() -> pager.getChildCount() > 0);
        WebView html = pager.getChildAt(0).findViewById(R.id.wvHtmlMailContent);
        // no installed app handles the link's scheme
        shadowOf(mContext).checkActivities(true);
        assertTrue(shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "mailto:alice@example.com"));
        assertEquals(View.VISIBLE, window.findViewById(R.id.message_area).getVisibility());
    }

    @Test
    public void expiredTokenQuickPicksAndEmptyLabel() throws Exception {
        // opened while the keyguard is locked
        View window = openSignedIn(true);
        ListView labels = window.findViewById(R.id.lvLabelList);
        ListView messages = window.findViewById(R.id.lvMessageList);
        await(() -> messages.getAdapter().getCount() == 3);

        // the server refuses the token: it is refreshed, and no new sign-in is asked for
        mStub.expireAccessTokens();
        labels.performItemClick(row(labels, 2), 2, 2);
        await(() -> "Report draft Lunch?".equals(texts(messages, R.id.tvMailTitle)));
        assertNull(shadowOf(mContext).getNextStartedActivity());

        // the inbox, then at once the empty label: the loading ends with no messages, and no error either
        labels.performItemClick(row(labels, 1), 1, 1);
        labels.performItemClick(row(labels, 3), 3, 3);
        await(() -> !window.findViewById(R.id.slvProgressing).isShown());
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals(View.GONE, window.findViewById(R.id.tvErrorMessage).getVisibility());
    }

    @Test
    public void appendedAccountIsAddedUsedAndRemoved() throws Exception {
        View window = openSignedIn(false);
        Spinner accounts = window.findViewById(R.id.spnAccounts);
        View input = accounts.getAdapter().getView(1, null, accounts);
        ((TextView) input.findViewById(R.id.EditTextItem)).setText("other@example.com");
        input.findViewById(R.id.ButtonItem1).performClick();
        assertEquals(3, accounts.getAdapter().getCount());

        // picked, the appended account signs in for itself and lists its own labels and messages
        accounts.setSelection(1, false);
        signIn(window);
        assertEquals("other@example.com", ((TextView) accounts.getSelectedView().findViewById(R.id.TextViewItem)).getText().toString());
        assertEquals("Unread Inbox Travel Receipts", texts(window.findViewById(R.id.lvLabelList), R.id.tvLabelTitle));
        ListView messages = window.findViewById(R.id.lvMessageList);
        await(() -> "Flight booked".equals(texts(messages, R.id.tvMailTitle)));

        accounts.getAdapter().getView(1, null, accounts).findViewById(R.id.ButtonItem1).performClick();
        assertEquals(2, accounts.getAdapter().getCount());
    }

    /**
     * Menu -> Gmail (while the keyguard is locked, through the password window), then the sign-in
     * page, which the stand-in's consent sends straight to the redirect address.
     */
    private View openSignedIn(boolean locked) throws Exception {
        MenuWindow menu = new MenuWindow(mContext);
        menu.setOnItemSelectedListener(new DroidController_Menu(mContext, null, null, null));
        menu.show();
        shadowOf(mContext.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(locked);
        windowViews().get(0).findViewById(R.string.gmail_str).performClick();
        if (locked) {
            PasswordManager.getInstance(mContext).setPassword("1234".getBytes());
            View auth = windowViews().get(0);
            ((TextView) auth.findViewById(R.id.PasswordLockEditText)).setText("1234");
            auth.findViewById(R.id.Evl_ButtonOk).performClick();
            await(() -> windowViews().get(0) != auth);
        }
        return signIn(windowViews().get(0));
    }

    private View signIn(View window) throws Exception {
        await(() -> shadowOf(mContext).peekNextStartedActivity() != null);
        assertEquals(View.GONE, window.getVisibility());
        Activity signIn = Robolectric.buildActivity(UserAuthenticateActivity.class, shadowOf(mContext).getNextStartedActivity()).setup().get();
        assertTrue(signIn.isFinishing());
        assertEquals(View.VISIBLE, window.getVisibility());

        ListView labels = window.findViewById(R.id.lvLabelList);
        await(() -> labels.getAdapter() != null && labels.getAdapter().getCount() == 4);
        return window;
    }

    private List<View> windowViews() {
        ShadowWindowManagerImpl wm = Shadow.extract(mContext.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /** The texts of the list's rows as the adapter builds them, whether scrolled into view or not. */
    private static String texts(ListView list, int textId) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = row(list, i).findViewById(textId);
            if (text != null) {
                ret.append(ret.length() > 0 ? " " : "").append(text.getText());
            }
        }
        return ret.toString();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void setPageSize(ListView messages, int maxResults) {
        ((GmailMessageInLabelAdapter) ((HeaderViewListAdapter) messages.getAdapter()).getWrappedAdapter()).setMaxResults(maxResults);
    }

    /** A finger drags the list, laid out, up past its last row. */
    private static void pullUp(View list) throws InterruptedException {
        await(() -> !list.isLayoutRequested());
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 0; y <= 200; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, 20 - y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, 100, -180, 0));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }
}
