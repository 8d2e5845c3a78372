package jp.co.dalteza.googleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalteza.oauth.AbstractOAuth2Helper.AccessTokenRequestType;
import jp.co.dalteza.oauth.AbstractOAuth2Helper.OAuthCallback;
import jp.co.dalteza.stubs.GmailServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-in with both Gmail scopes, then labels, a label's messages page by page and a message body
 * through GmailAccessHelper, all against GmailServerStub, which the settings point the app at.
 */
@RunWith(RobolectricTestRunner.class)
public class GmailAccessHelperTest {
    private GmailServerStub mStub;
    private final List<String> mEvents = new ArrayList<String>();
    private Context mContext;

    @Before
    public void setUp() throws IOException {
        mContext = RuntimeEnvironment.getApplication();
        mStub = GmailServerStub.start(new File("stubs/gmail-mailbox.json"));
        mStub.applySettings(mContext);
    }

    @After
    public void tearDown() {
        mStub.stop();
    }

    @Test
    public void labelsMessagesPagesAndBody() throws Exception {
        GmailAccessHelper gmail = new GmailAccessHelper(mContext, "test", "user@example.com");
        GoogleOAuth2Helper oauth = signIn(gmail);

        List<Label> labels = gmail.getLabelList();
        assertEquals("INBOX", labels.get(0).getId());
        assertEquals(Integer.valueOf(2), gmail.getLabel("UNREAD").getMessagesUnread());
        assertNull(gmail.getMessageList(null, controller("Label_2", 3)));

        GmailAccessHelper.MeesageListController controller = controller("INBOX", 3);
        assertTrue(controller.next());
        List<Message> page = gmail.getMessageList(null, controller);
        assertEquals(3, page.size());
        assertTrue(controller.next());
        page = gmail.getMessageList(null, controller);
        assertEquals(2, page.size());
        assertTrue(gmail.getMessageDetails(page, "metadata", null)[0]);
        assertEquals("Lunch?", GmailAccessHelper.getSubject(page.get(0)));
        assertEquals(1717146000000L, GmailAccessHelper.getReceiveTimeMS(page.get(0)).longValue());
        assertNull(GmailAccessHelper.getTextMessage(page.get(0)));

        Message html = new Message().setId("m5");
        assertTrue(gmail.getMessageDetail(html, "full", null));
        assertTrue(GmailAccessHelper.getHtmlTextMessage(html).contains("<b>Thursday at 10:00</b>"));
        assertTrue(GmailAccessHelper.getTextMessage(html).startsWith("Hello,"));

        // an expired token is refused, and the refresh token brings a new one
        mStub.expireAccessTokens();
        try {
            gmail.getLabelList();
            fail();
        } catch (AbstractGoogleApiHelper.GoogleApiAuthorizationException e) {
            assertEquals(401, e.statusCode);
        }
        oauth.getAccessToken(AccessTokenRequestType.NeedRefresh);
        await(3);
        assertEquals(6, gmail.getLabelList().size());
        oauth.suspend();
    }

    private GoogleOAuth2Helper signIn(final GmailAccessHelper gmail) {
        GoogleOAuth2Helper.GoogleOAuth2Param param = new GoogleOAuth2Helper.GoogleOAuth2Param();
        param.clientId = "cid";
        param.clientSecret = "sec";
        param.scopes = String.join(" ", gmail.getScopes(null));
        param.state = "st";
        GoogleOAuth2Helper oauth = new GoogleOAuth2Helper(mContext, param, "gmail-test", new OAuthCallback() {
            @Override
            public void onRedirect(String redirectUrl, String callbackScheme) {
                mEvents.add(redirectUrl);
            }

            @Override
            public void onError(int errorType) {
                mEvents.add("error " + errorType);
            }

            @Override
            public void onGetAccessToken(String accessToken, String accessTokenType) {
                mEvents.add(accessToken);
                gmail.setAccessToken(accessToken, accessTokenType);
            }
        });
        oauth.getAccessToken();
        await(1);
        assertTrue(mEvents.get(0), oauth.setAuthorizationCode(mEvents.get(0)));
        await(2);
        return oauth;
    }

    private static GmailAccessHelper.MeesageListController controller(String labelId, int maxResults) {
        GmailAccessHelper.MeesageListController controller = new GmailAccessHelper.MeesageListController();
        controller.setLabelIds(new String[]{labelId});
        controller.setMaxResults(maxResults);
        return controller;
    }

    /** Runs the main looper until the OAuth helper's work thread has posted the given number of results. */
    private void await(int eventCount) {
        for (int i = 0; i < 1000 && mEvents.size() < eventCount; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(mEvents.toString(), eventCount, mEvents.size());
    }
}
