package jp.co.dalteza.googleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.dalteza.oauth.AbstractOAuth2Helper.OAuthCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GoogleOAuth2Helper against a small OAuth2 server on 127.0.0.1: the authorization request is
 * answered by a redirect, the code is exchanged for a token, and the token is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleOAuth2HelperTest {
    private HttpServer mServer;
    private String mBase;
    private int mTokenStatus = 200;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mEvents = new ArrayList<String>();

    @Before
    public void setUp() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/auth", exchange -> {
            mRequests.add("auth " + exchange.getRequestURI().getRawQuery());
            exchange.getResponseHeaders().add("Location", "/consent?x=1");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        mServer.createContext("/token", exchange -> {
            mRequests.add("token " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            respond(exchange, mTokenStatus, "{\"access_token\":\"at1\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"rt1\"}");
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void codeIsExchangedForTokenWhichIsKept() {
        GoogleOAuth2Helper helper = newHelper();
        helper.getAccessToken();
        await(1);
        assertEquals("redirect " + mBase + "/consent?x=1 http://localhost", mEvents.get(0));
        String query = mRequests.get(0);
        assertTrue(query, query.contains("client_id=cid") && query.contains("state=st") && query.contains("include_granted_scopes=false"));

        assertFalse(helper.setAuthorizationCode("http://localhost/?code=c0de&state=other"));
        assertTrue(helper.setAuthorizationCode("http://localhost/?code=c0de&state=st"));
        await(2);
        assertEquals("token at1 Bearer", mEvents.get(1));
        String body = mRequests.get(1);
        assertTrue(body, body.contains("code=c0de") && body.contains("grant_type=authorization_code") && body.contains("client_secret=sec"));
        helper.suspend();

        // a new helper for the same service takes the saved token without asking the server
        GoogleOAuth2Helper second = newHelper();
        second.getAccessToken();
        await(3);
        assertEquals("token at1 Bearer", mEvents.get(2));
        assertEquals(2, mRequests.size());
        second.suspend();
    }

    @Test
    public void refusedExchangeReportsError() {
        mTokenStatus = 400;
        GoogleOAuth2Helper helper = newHelper();
        assertTrue(helper.setAuthorizationCode("http://localhost/?code=bad&state=st"));
        await(1);
        assertEquals("error " + OAuthCallback.FailGetAccessToken, mEvents.get(0));
        helper.suspend();
    }

    private GoogleOAuth2Helper newHelper() {
        GoogleOAuth2Helper.GoogleOAuth2Param param = new GoogleOAuth2Helper.GoogleOAuth2Param();
        param.requestUri = mBase + "/auth";
        param.authTokenUri = mBase + "/token";
        param.refreshTokenUri = mBase + "/token";
        param.clientId = "cid";
        param.clientSecret = "sec";
        param.scopes = "s1";
        param.state = "st";
        Context context = RuntimeEnvironment.getApplication();
        return new GoogleOAuth2Helper(context, param, "test", new OAuthCallback() {
            @Override
            public void onRedirect(String redirectUrl, String callbackScheme) {
                mEvents.add("redirect " + redirectUrl + " " + callbackScheme);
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

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
