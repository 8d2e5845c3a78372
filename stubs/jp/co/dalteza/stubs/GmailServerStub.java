package jp.co.dalteza.stubs;

import android.content.Context;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Key;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dalteza.util.PreferenceUtil;

/**
 * Stand-in for the Gmail REST server (v1) and Google's OAuth2 endpoints, for runs and tests on this
 * machine. It listens on 127.0.0.1 at a free port and serves the mailboxes of a file given to
 * {@link #start(File)} (stubs/gmail-mailbox.json: one entry per account, its emailAddress with
 * labels and messages shaped as the Gmail API's Label and Message) under
 * /gmail/v1/users/{emailAddress}/: labels, labels/{id}, messages (labelIds, maxResults, pageToken,
 * q "is:unread") and messages/{id} (format full or metadata); an account the file lacks is not
 * found (404). /o/oauth2/auth answers as a user who
 * consents: a redirect to redirect_uri with code and state. /o/oauth2/token exchanges a code or a
 * refresh token for an access token. The Gmail calls refuse (401) an unknown or expired access
 * token and (403) one granted without the gmail.readonly scope.
 */
public class GmailServerStub implements HttpHandler {
    private static final String UsersPath = "/gmail/v1/users/";
    private static final String ReadScope = "https://www.googleapis.com/auth/gmail.readonly";
    private static final int ExpiresInSeconds = 3600;
    private static final int DefaultMaxResults = 100;

    public static class Mailboxes {
        @Key
        public List<Mailbox> mailboxes;
    }

    public static class Mailbox {
        @Key
        public String emailAddress;
        @Key
        public List<Label> labels;
        @Key
        public List<Message> messages;
    }

    private final HttpServer mServer;
    private final Mailboxes mMailboxes;
    private final HashMap<String, String> mCodes = new HashMap<String, String>();
    private final HashMap<String, String> mRefreshTokens = new HashMap<String, String>();
    private final HashMap<String, String> mAccessTokens = new HashMap<String, String>();
    private final HashMap<String, Long> mAccessTokenExpires = new HashMap<String, Long>();
    private int mIssued = 0;

    /**
     * @param mailboxFile for example new File("stubs/gmail-mailbox.json"), relative to the project folder
     */
    public static GmailServerStub start(File mailboxFile) throws IOException {
        return new GmailServerStub(mailboxFile);
    }

    private GmailServerStub(File mailboxFile) throws IOException {
        try (InputStream input = new FileInputStream(mailboxFile)) {
            mMailboxes = GsonFactory.getDefaultInstance().fromInputStream(input, Mailboxes.class);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Writes the settings that point GmailAccessHelper and GoogleOAuth2Helper at this server.
     */
    public void applySettings(Context context) {
        String base = "http://127.0.0.1:" + mServer.getAddress().getPort();
        PreferenceUtil.writePref(context, "droid_setting", "pref.gmail_base_uri", base + "/gmail/");
        PreferenceUtil.writePref(context, "droid_setting", "pref.google_oauth_auth_uri", base + "/o/oauth2/auth");
        PreferenceUtil.writePref(context, "droid_setting", "pref.google_oauth_token_uri", base + "/o/oauth2/token");
    }

    /**
     * Every access token issued so far is refused from now on; refresh tokens stay valid.
     */
    public synchronized void expireAccessTokens() {
        for (String token : mAccessTokenExpires.keySet()) {
            mAccessTokenExpires.put(token, 0L);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, List<String>> query = parseForm(exchange.getRequestURI().getRawQuery());

            if (path.equals("/o/oauth2/auth")) {
                authorize(exchange, query);
            } else if (path.equals("/o/oauth2/token")) {
                token(exchange, parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.startsWith(UsersPath)) {
                String scope = grantedScope(exchange.getRequestHeaders().getFirst("Authorization"));
                if (scope == null) {
                    error(exchange, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
                } else if (!scope.contains(ReadScope)) {
                    error(exchange, 403, "PERMISSION_DENIED", "Request had insufficient authentication scopes.");
                } else {
                    gmail(exchange, path.substring(UsersPath.length()).split("/"), query);
                }
            } else {
                error(exchange, 404, "NOT_FOUND", "Not Found");
            }
        } finally {
            exchange.close();
        }
    }

    private void authorize(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
        String redirectUri = first(query, "redirect_uri");
        if (redirectUri == null || !"code".equals(first(query, "response_type"))) {
            respond(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String code;
        synchronized (this) {
            code = "code" + (++mIssued);
            mCodes.put(code, first(query, "scope"));
        }
        StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? "&" : "?").append("code=").append(code);
        String state = first(query, "state");
        if (state != null) {
            location.append("&state=").append(URLEncoder.encode(state, "UTF-8"));
        }
        exchange.getResponseHeaders().add("Location", location.toString());
        exchange.sendResponseHeaders(302, -1);
    }

    private synchronized void token(HttpExchange exchange, Map<String, List<String>> form) throws IOException {
        String grantType = first(form, "grant_type");
        String refreshToken = null;
        String scope = null;

        if ("authorization_code".equals(grantType)) {
            // a code is good for one exchange
            scope = mCodes.remove(String.valueOf(first(form, "code")));
            if (scope != null) {
                refreshToken = "refresh" + (++mIssued);
                mRefreshTokens.put(refreshToken, scope);
            }
        } else if ("refresh_token".equals(grantType)) {
            scope = mRefreshTokens.get(String.valueOf(first(form, "refresh_token")));
        }
        if (scope == null) {
            respond(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Bad Request\"}");
            return;
        }

        String accessToken = "access" + (++mIssued);
        mAccessTokens.put(accessToken, scope);
        mAccessTokenExpires.put(accessToken, System.currentTimeMillis() + ExpiresInSeconds * 1000L);
        HashMap<String, Object> answer = new HashMap<String, Object>();
        answer.put("access_token", accessToken);
        answer.put("token_type", "Bearer");
        answer.put("expires_in", ExpiresInSeconds);
        answer.put("scope", scope);
        if ("authorization_code".equals(grantType)) {
            answer.put("refresh_token", refreshToken);
        }
        respond(exchange, 200, GsonFactory.getDefaultInstance().toString(answer));
    }

    /**
     * @return the token's scope, or null for a missing, unknown or expired token
     */
    private synchronized String grantedScope(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String token = authorization.substring("Bearer ".length());
        Long expires = mAccessTokenExpires.get(token);

        return (expires != null && System.currentTimeMillis() < expires) ? mAccessTokens.get(token) : null;
    }

    /**
     * @param parts user id (the account's emailAddress), then "labels" or "messages", then an optional id
     */
    private void gmail(HttpExchange exchange, String[] parts, Map<String, List<String>> query) throws IOException {
        String collection = (parts.length > 1) ? parts[1] : "";
        String id = (parts.length > 2) ? parts[2] : null;
        Mailbox mailbox = null;

        for (Mailbox entry : mMailboxes.mailboxes) {
            if (entry.emailAddress.equals(parts[0])) {
                mailbox = entry;
            }
        }

        if (mailbox == null) {
            error(exchange, 404, "NOT_FOUND", "Requested entity was not found.");
        } else if (collection.equals("labels") && id == null) {
            respond(exchange, 200, "{\"labels\":" + GsonFactory.getDefaultInstance().toString(mailbox.labels) + "}");
        } else if (collection.equals("labels")) {
            for (Label label : mailbox.labels) {
                if (label.getId().equals(id)) {
                    Label answer = label.clone();
                    answer.setMessagesTotal(findMessages(mailbox, new String[]{id}, false).size());
                    answer.setMessagesUnread(findMessages(mailbox, new String[]{id}, true).size());
                    answer.setThreadsTotal(answer.getMessagesTotal());
                    answer.setThreadsUnread(answer.getMessagesUnread());
                    respond(exchange, 200, GsonFactory.getDefaultInstance().toString(answer));
                    return;
                }
            }
            error(exchange, 404, "NOT_FOUND", "Requested entity was not found.");
        } else if (collection.equals("messages") && id == null) {
            List<String> labelIds = query.get("labelIds");
            String q = first(query, "q");
            List<Message> found = findMessages(mailbox, (labelIds != null) ? labelIds.toArray(new String[0]) : new String[0], q != null && q.contains("is:unread"));
            String maxResults = first(query, "maxResults");
            String pageToken = first(query, "pageToken");
            int from = (pageToken != null) ? Integer.parseInt(pageToken) : 0;
            int to = Math.min(found.size(), from + ((maxResults != null) ? Integer.parseInt(maxResults) : DefaultMaxResults));

            StringBuilder answer = new StringBuilder("{");
            if (from < to) {
                List<Message> page = new ArrayList<Message>();
                for (Message message : found.subList(from, to)) {
                    page.add(new Message().setId(message.getId()).setThreadId(message.getThreadId()));
                }
                answer.append("\"messages\":").append(GsonFactory.getDefaultInstance().toString(page)).append(",");
            }
            if (to < found.size()) {
                answer.append("\"nextPageToken\":\"").append(to).append("\",");
            }
            answer.append("\"resultSizeEstimate\":").append(found.size()).append("}");
            respond(exchange, 200, answer.toString());
        } else if (collection.equals("messages")) {
            for (Message message : mailbox.messages) {
                if (message.getId().equals(id)) {
                    respond(exchange, 200, GsonFactory.getDefaultInstance().toString(format(message, first(query, "format"))));
                    return;
                }
            }
            error(exchange, 404, "NOT_FOUND", "Requested entity was not found.");
        } else {
            error(exchange, 404, "NOT_FOUND", "Not Found");
        }
    }

    /**
     * Newest first, as in the mailbox file; a message must carry every given label.
     */
    private static List<Message> findMessages(Mailbox mailbox, String[] labelIds, boolean onlyUnread) {
        List<Message> ret = new ArrayList<Message>();

        for (Message message : mailbox.messages) {
            boolean match = !onlyUnread || message.getLabelIds().contains("UNREAD");
            for (String labelId : labelIds) {
                match &= message.getLabelIds().contains(labelId);
            }
            if (match) {
                ret.add(message);
            }
        }

        return ret;
    }

    /**
     * "full" (also the default) gives the whole message; "metadata" only the top-level headers.
     */
    private static Message format(Message message, String format) {
        Message ret = message.clone();

        if ("metadata".equals(format)) {
            ret.setPayload(new MessagePart().setMimeType(message.getPayload().getMimeType()).setHeaders(message.getPayload().getHeaders()));
        }

        return ret;
    }

    private static Map<String, List<String>> parseForm(String raw) throws IOException {
        HashMap<String, List<String>> ret = new HashMap<String, List<String>>();

        if (raw != null) {
            for (String pair : raw.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    String key = URLDecoder.decode(pair.substring(0, index), "UTF-8");
                    if (!ret.containsKey(key)) {
                        ret.put(key, new ArrayList<String>());
                    }
                    ret.get(key).add(URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
                }
            }
        }

        return ret;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return (values != null && values.size() > 0) ? values.get(0) : null;
    }

    /** Answers in the Gmail API's error shape. */
    private static void error(HttpExchange exchange, int code, String status, String message) throws IOException {
        respond(exchange, code, "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\",\"status\":\"" + status + "\"}}");
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
