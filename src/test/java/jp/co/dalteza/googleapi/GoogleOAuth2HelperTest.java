package jp.co.dalteza.googleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalteza.oauth.AbstractOAuth2Helper.OAuthCallback;
import jp.co.dalteza.stubs.GmailServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GoogleOAuth2Helper against GmailServerStub's OAuth2 endpoints: a redirect of another state is
 * refused, a refused code exchange is reported, and a token once had is kept for the service.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleOAuth2HelperTest {
    private GmailServerStub mStub;
    private final List<String> mEvents = new ArrayList<String>();

    @Before
    public void setUp() throws IOException {
        mStub = GmailServerStub.start(new File("stubs/gmail-mailbox.json"));
        mStub.applySettings(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mStub.stop();
    }

    @Test
    public void codeOfAnotherStateIsRefusedAndTheTokenIsKept() {
        GoogleOAuth2Helper helper = newHelper();
        helper.getAccessToken();
        await(1);
        String redirect = mEvents.get(0);
        assertFalse(helper.setAuthorizationCode(redirect.replace("state=st", "state=other")));
        assertTrue(helper.setAuthorizationCode(redirect));
        await(2);
        helper.suspend();

        // a new helper for the same service takes the saved token without asking the server for another
        GoogleOAuth2Helper second = newHelper();
        second.getAccessToken();
        await(3);
        assertEquals(mEvents.get(1), mEvents.get(2));
        second.suspend();
    }

    @Test
    public void refusedExchangeReportsError() {
        GoogleOAuth2Helper helper = newHelper();
        assertTrue(helper.setAuthorizationCode("http://localhost/?code=unknown&state=st"));
        await(1);
        assertEquals("error " + OAuthCallback.FailGetAccessToken, mEvents.get(0));
        helper.suspend();
    }

    private GoogleOAuth2Helper newHelper() {
        GoogleOAuth2Helper.GoogleOAuth2Param param = new GoogleOAuth2Helper.GoogleOAuth2Param();
        param.clientId = "cid";
        param.clientSecret = "sec";
        param.scopes = "s1";
        param.state = "st";
        Context context = RuntimeEnvironment.getApplication();
        return new GoogleOAuth2Helper(context, param, "test", new OAuthCallback() {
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
                mEvents.add("token " + accessToken + " " + accessTokenType);
            }
        });
    }

    /** Runs the main looper until the helper's work thread has posted the given number of results. */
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
