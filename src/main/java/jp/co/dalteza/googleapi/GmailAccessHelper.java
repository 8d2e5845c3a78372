/*
 * Reads a user's Gmail data over the Gmail REST API, using HttpConnectionHelper for transport and
 * GsonFactory to parse the JSON into Label and Message models. Every request is a GET under
 * GmailUsersUri plus the account name, sent with an Authorization header built from the inherited
 * token fields. An HTTP 401 or 403 becomes GoogleApiAuthorizationException; other non-200
 * responses are logged and give null or false, and an IOException is logged and swallowed.
 * MeesageListController carries list filters and page tokens from one getMessageList call to the
 * next. The static helpers then walk a message's payload part tree, as filled by getMessageDetail,
 * to pull out text bodies and header values.
 */
package jp.co.dalteza.googleapi;

import android.content.Context;
import android.net.Uri;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Key;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import jp.co.dalteza.util.HashMultimap;
import jp.co.dalteza.util.HttpConnectionHelper;
import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.PreferenceUtil;

public class GmailAccessHelper extends AbstractGoogleApiHelper {
    public final static String FromHeader = "From";
    public final static String SubjectHeader = "Subject";
    public final static String ContentTransferEncodingHeader = "Content-Transfer-Encoding";
    public final static String ContentTypeHeader = "Content-Type";
    /**
     * Generic-data key that getReceiveTimeMS reads with message.get rather than through a typed
     * getter.
     */
    public final static String ReceiveTime = "internalDate";
    public final static String Body = "body";
    private final static String TAG = "GmailAccessHelper";
    /**
     * Default server root. It must end with "/" because the constructor appends "v1/users/"
     * directly.
     */
    private final static String GmailBaseUri = "https://www.googleapis.com/gmail/";
    /**
     * Fixed once per instance. Each request appends the account name and then a resource path such
     * as "/labels" or "/messages/<id>".
     */
    private final String GmailUsersUri;
    /**
     * Depth limit for the part search. The payload is level 0 and its direct parts are level 1, so
     * level 9 is the deepest part examined.
     */
    private final static int MaxSearchLevel = 10;

    private static final int MaxMessagesResult = 20;

    /**
     * Holds one message-list query and its paging state. Filters are set before the first
     * getMessageList call; that call reads and writes the private fields directly, records page
     * tokens and locks the filters.
     */
    public static class MeesageListController {
        /**
         * Becomes false once getMessageList has built its first request, even if that request then
         * fails. After that every setter returns false.
         */
        private boolean mCanChange = true;
        /**
         * Null means not set by the caller. getMessageList turns it into false, so setOnlyUnread
         * has no effect once a request has been made.
         */
        private Boolean mOnlyUnread = null;
        private Boolean mIncludeSpamTrash = null;
        private String[] mLabelIds = null;
        private Integer mMaxResults = null;
        /**
         * resultSizeEstimate from the most recent successful list response; 0 before any.
         */
        private int mResultSizeEstimate;
        /**
         * Gmail search query. getMessageList appends "is:unread" to it once when only unread
         * messages are wanted.
         */
        private String mQ = null;
        /**
         * Zero-based index into mPageTokens of the page the next getMessageList fetches. It is -1
         * before the first next().
         */
        private int mPageIndex = -1;
        /**
         * Entry i is the token used to fetch page i. Entry 0 is null because the first page needs
         * no token.
         */
        private ArrayList<String> mPageTokens = new ArrayList<String>();

        public MeesageListController() {
            // the first page is requested without a page token
            mPageTokens.add(null);
        }

        /**
         * getMessageList records the response's nextPageToken as the token of the following page
         * after every successful fetch. A null token is recorded too, so hasNext() stays true for
         * one more step.
         */
        public void addNextPageToken(String nextPageToken) {
            mPageTokens.add(nextPageToken);
        }

        /**
         * Each setter succeeds only once and only before the first request. It returns false if a
         * value is already set or the controller is locked.
         */
        public boolean setOnlyUnread(boolean onlyUnread) {
            boolean ret = false;

            if (mCanChange && mOnlyUnread == null) {
                mOnlyUnread = onlyUnread;
                ret = true;
            }

            return ret;
        }

        public boolean setIncludeSpamTrash(boolean includeSpamTrash) {
            boolean ret = false;

            if (mCanChange && mIncludeSpamTrash == null) {
                mIncludeSpamTrash = includeSpamTrash;
                ret = true;
            }

            return ret;
        }

        public boolean setMaxResults(int maxResults) {
            boolean ret = false;

            // Zero or negative counts are rejected; in that case no maxResults parameter is sent
            // and the server default applies.
            if (mCanChange && mMaxResults == null && maxResults > 0) {
                mMaxResults = maxResults;
                ret = true;
            }

            return ret;
        }

        public boolean setQuery(String query) {
            boolean ret = false;

            if (mCanChange && mQ == null) {
                mQ = query;
                ret = true;
            }

            return ret;
        }

        public boolean setLabelIds(String[] labelIds) {
            boolean ret = false;

            if (mCanChange && mLabelIds == null) {
                mLabelIds = labelIds;
                ret = true;
            }

            return ret;
        }

        /**
         * Moves forward only onto a page whose token is already recorded. Example: with tokens
         * [null], index goes from -1 to 0; after a fetch records "t1", tokens are [null,"t1"] and
         * the next call moves to 1.
         */
        public boolean next() {
            boolean ret = false;

            if (mPageIndex < (mPageTokens.size() - 1)) {
                ++mPageIndex;
                ret = true;
            }

            return ret;
        }

        /**
         * Can step back to -1. getMessageList treats -1 like page 0 and sets the index back to 0
         * after a successful fetch.
         */
        public boolean prev() {
            boolean ret = false;

            if (mPageIndex >= 0) {
                --mPageIndex;
                ret = true;
            }

            return ret;
        }

        /**
         * Same test as next() without moving. After a final page it still reports true once,
         * because a null token gets recorded.
         */
        public boolean hasNext() {
            boolean ret = false;

            if (mPageIndex < (mPageTokens.size() - 1)) {
                ret = true;
            }

            return ret;
        }

        public boolean hasPrev() {
            boolean ret = false;

            if (mPageIndex >= 0) {
                ret = true;
            }

            return ret;
        }

        /**
         * One-based page number for display, so 0 means no page has been selected yet.
         */
        public int getPageIndex() {
            return mPageIndex + 1;
        }

        public int getTotalResults() {
            return mResultSizeEstimate;
        }

        /**
         * Gives null both for the first page (stored null) and when the index is -1 or out of
         * range.
         */
        private String getPageToken() {
            String ret = null;

            if (mPageIndex >= 0 && mPageIndex < mPageTokens.size()) {
                ret = mPageTokens.get(mPageIndex);
            }

            return ret;
        }
    }

    public static class InnerMessages {
        @Key
        public List<Message> messages;
        @Key
        public String nextPageToken;
        @Key
        public int resultSizeEstimate;
    }

    /**
     * Gson target for the labels.list response. Only the labels array is read.
     */
    public static class InnerLabels {
        @Key
        public List<Label> labels;
    }

    public GmailAccessHelper(Context context, String callerApplicationName, String accountName) {
        super(context, callerApplicationName, accountName);
        // "pref.gmail_base_uri" in "droid_setting" points the calls at another server (same form as GmailBaseUri)
        String baseUri = PreferenceUtil.readPrefString(context, "droid_setting", "pref.gmail_base_uri");
        // The stored preference replaces only the root, so it needs the same trailing-slash form
        // as the default.
        GmailUsersUri = ((baseUri != null) ? baseUri : GmailBaseUri) + "v1/users/";
    }

    @Override
    public String[] getScopes(String accountName) {
        // accountName is ignored: every account gets the same two scopes, for label access and
        // read-only mail.
        return new String[]{
                "https://www.googleapis.com/auth/gmail.labels",
                "https://www.googleapis.com/auth/gmail.readonly"
        };
    }

    /**
     * Lists the account's labels. Returns null when the transport fails, on any non-200 other than
     * 401 or 403, or on IOException.
     */
    public List<Label> getLabelList() throws GoogleApiAuthorizationException {
        List<Label> ret = null;

        try {
            String uri = GmailUsersUri + mAccountName.toString() + "/labels";
            HttpConnectionHelper.Params retObject = executeRequest(HttpConnectionHelper.MethodType.GET, uri, new String[]{getAuthorizationHeader()});

            if (retObject != null) {
                if (retObject.result()) {
                    int statusCode = retObject.getStatusCode();

                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK: {
                            // parseAndClose also closes the response stream.
                            InnerLabels tempRet = GsonFactory.getDefaultInstance().createJsonParser(retObject.getInputStream()).parseAndClose(InnerLabels.class);

                            if (tempRet != null) {
                                ret = tempRet.labels;
                            }
                            break;
                        }

                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_FORBIDDEN: {
                            throw new GoogleApiAuthorizationException(statusCode);
                        }

                        // The error body is parsed only to be logged. A parse failure is ignored
                        // so the method still returns null.
                        default: {
                            try {
                                GoogleJsonError tempRet = GsonFactory.getDefaultInstance().createJsonParser(retObject.getInputStream()).parseAndClose(GoogleJsonError.class);
                                LogUtil.e(TAG, "error: " + tempRet);
                            } catch (Exception e) {
                            }
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
        }

        return ret;
    }

    /**
     * Fetches one label by id. Unlike the other requests it goes by the status code alone, without
     * first checking result().
     */
    public Label getLabel(String labelId) throws GoogleApiAuthorizationException {
        Label ret = null;

        try {
            String uri = GmailUsersUri + mAccountName + "/labels/" + labelId;
            HttpConnectionHelper.Params retObject = executeRequest(HttpConnectionHelper.MethodType.GET, uri, new String[]{getAuthorizationHeader()});

            if (retObject != null) {
                int statusCode = retObject.getStatusCode();
                switch (statusCode) {
                    case HttpURLConnection.HTTP_OK: {
                        ret = GsonFactory.getDefaultInstance().createJsonParser(retObject.getInputStream()).parseAndClose(Label.class);
                        break;
                    }

                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                    case HttpURLConnection.HTTP_FORBIDDEN: {
                        throw new GoogleApiAuthorizationException(statusCode);
                    }

                    default: {
                        try {
                            GoogleJsonError tempRet = GsonFactory.getDefaultInstance().createJsonParser(retObject.getInputStream()).parseAndClose(GoogleJsonError.class);
                            LogUtil.e(TAG, "error: " + tempRet);
                        } catch (Exception e) {
                        }
                        break;
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
        }

        return ret;
    }

    /**
     * Fetches one page of message summaries. With a controller, the page is chosen by its index
     * and token, and the response's next token and size estimate are written back into it.
     */
    public List<Message> getMessageList(String accountName, MeesageListController controller) throws GoogleApiAuthorizationException {
        List<Message> ret = null;

        try {
            StringBuilder uri = new StringBuilder(GmailUsersUri + mAccountName.toString() + "/messages");

            if (controller != null) {
                HashMultimap<String, String> requestParams = new HashMultimap<String, String>();

                // Null filters are defaulted to false here, so the unboxing in the following
                // conditions cannot throw.
                if (controller.mOnlyUnread == null) {
                    controller.mOnlyUnread = false;
                }
                // The mCanChange test limits the "is:unread" addition to the first request; later
                // pages reuse the already extended mQ. Example: query "from:a" with onlyUnread
                // becomes "from:a is:unread".
                if (controller.mOnlyUnread && controller.mCanChange) {
                    if (controller.mQ == null) {
                        controller.mQ = "is:unread";
                    } else {
                        controller.mQ += " is:unread";
                    }
                }

                if (controller.mIncludeSpamTrash == null) {
                    controller.mIncludeSpamTrash = false;
                }
                // includeSpamTrash is sent only when true; false is left to the server default.
                if (controller.mIncludeSpamTrash) {
                    requestParams.add("includeSpamTrash", "true");
                }

                if (controller.mLabelIds != null) {
                    // Each label id is added under the same "labelIds" key, so the multimap yields
                    // one repeated parameter per id.
                    for (String labelId : controller.mLabelIds) {
                        requestParams.add("labelIds", labelId);
                    }
                }

                if (controller.mMaxResults != null) {
                    requestParams.add("maxResults", String.valueOf(controller.mMaxResults));
                }

                String pageToken = controller.getPageToken();
                if (pageToken != null) {
                    requestParams.add("pageToken", pageToken);
                } else if (controller.mPageIndex > 0) {
                    // past the last page: an empty last page, not the first one again
                    return null;
                }

                if (controller.mQ != null) {
                    requestParams.add("q", String.valueOf(controller.mQ));
                }

                // Values are percent-encoded before being appended to the URI.
                if (requestParams.size() > 0) {
                    uri.append("?");
                    boolean firstParam = true;
                    List<String> keys = requestParams.keyList();

                    // Keys come from keyList(), and each value of a key becomes its own key=value
                    // pair joined by "&".
                    for (String key : keys) {
                        List<String> values = requestParams.get(key);

                        for (String value : values) {
                            if (firstParam) {
                                firstParam = false;
                            } else {
                                uri.append("&");
                            }

                            uri.append(key).append("=").append(Uri.encode(value));
                        }
                    }
                }
                controller.mCanChange = false;
            }

            // With a null controller no query string is added, so the server's defaults apply.
            HttpConnectionHelper.Params retObject = executeRequest(HttpConnectionHelper.MethodType.GET, uri.toString(), new String[]{getAuthorizationHeader()});

            if (retObject != null) {
                if (retObject.result()) {
                    int statusCode = retObject.getStatusCode();

                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK: {
                            InnerMessages tempRet = GsonFactory.getDefaultInstance().createJsonParser(retObject.getInputStream()).parseAndClose(InnerMessages.class);

                            if (tempRet != null) {
                                if (controller != null) {
                                    // Covers a first call made without next(): the fetched page is
                                    // treated as page 0, so its next token lands at index 1.
                                    if (controller.mPageIndex < 0) {
                                        controller.mPageIndex = 0;
                                    }
                                    // Refetching a known page overwrites the token already stored
                                    // after it, while a new page appends one. Example: tokens
                                    // [null,"t1"] at index 0 refetched → set(1, new token).
                                    int tokenIndex = controller.mPageIndex + 1;
                                    if (tokenIndex < controller.mPageTokens.size()) {
                                        controller.mPageTokens.set(tokenIndex, tempRet.nextPageToken);
                                    } else {
                                        controller.addNextPageToken(tempRet.nextPageToken);
                                    }
                                    controller.mResultSizeEstimate = tempRet.resultSizeEstimate;
                                }
                                // Stays null when the response has no messages member, for example
                                // when nothing matched.
                                ret = tempRet.messages;
                            }
                            break;
                        }

                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_FORBIDDEN: {
                            throw new GoogleApiAuthorizationException(statusCode);
                        }

                        default: {
                            try {
                                GoogleJsonError tempRet = GsonFactory.getDefaultInstance().createJsonParser(retObject.getInputStream()).parseAndClose(GoogleJsonError.class);
                                LogUtil.e(TAG, "error: " + tempRet);
                            } catch (Exception e) {
                            }
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
        }

        return ret;
    }

    /**
     * Returns one flag per list element, in list order, each true when that message was filled in
     * place. A null list gives an empty array, and an authorization exception stops the loop with
     * the earlier messages already filled.
     */
    public boolean[] getMessageDetails(List<Message> messageList, String format, String metadataHeaders) throws GoogleApiAuthorizationException {
        boolean[] ret;

        if (messageList != null) {
            ret = new boolean[messageList.size()];
            ListIterator<Message> iterator = messageList.listIterator();
            int i = 0;
            while (iterator.hasNext()) {
                Message tempMessage = iterator.next();
                ret[i] = getMessageDetail(tempMessage, format, metadataHeaders);
                i++;
            }
        } else {
            ret = new boolean[0];
        }

        return ret;
    }

    /**
     * Fetches one message by its id and merges the response into the given Message. format and
     * metadataHeaders are sent only when non-null, and metadataHeaders carries a single value.
     */
    public boolean getMessageDetail(Message message, String format, String metadataHeaders) throws GoogleApiAuthorizationException {
        boolean ret = false;
        try {
            StringBuilder uri = new StringBuilder(GmailUsersUri + mAccountName.toString() + "/messages/" + message.getId());
            HashMap<String, String> requestParams = new HashMap<String, String>();

            if (format != null) {
                requestParams.put("format", format);
            }
            if (metadataHeaders != null) {
                requestParams.put("metadataHeaders", metadataHeaders);
            }
            if (requestParams.size() > 0) {
                uri.append("?");
                // HashMap iteration order is unspecified, so the two parameters may appear in
                // either order. Only the "&" placement depends on that order.
                Set<Map.Entry<String, String>> entrySet = requestParams.entrySet();
                if (entrySet != null) {
                    Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                    boolean firstParam = true;
                    while (iterator.hasNext()) {
                        if (firstParam) {
                            firstParam = false;
                        } else {
                            uri.append("&");
                        }

                        Map.Entry<String, String> entry = iterator.next();
                        uri.append(entry.getKey()).append("=").append(entry.getValue());
                    }
                }
            }

            HttpConnectionHelper.Params retObject = executeRequest(HttpConnectionHelper.MethodType.GET, uri.toString(), new String[]{getAuthorizationHeader()});

            if (retObject != null) {
                if (retObject.result()) {
                    int statusCode = retObject.getStatusCode();

                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK: {
                            Message tempRet = GsonFactory.getDefaultInstance().createJsonParser(retObject.getInputStream()).parseAndClose(Message.class);

                            if (tempRet != null) {
                                // putAll copies the parsed fields into the caller's object, so the
                                // list built by getMessageList gets updated in place.
                                message.putAll(tempRet);
                                ret = true;
                            }
                            break;
                        }

                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_FORBIDDEN: {
                            throw new GoogleApiAuthorizationException(statusCode);
                        }

                        default: {
                            try {
                                GoogleJsonError tempRet = GsonFactory.getDefaultInstance().createJsonParser(retObject.getInputStream()).parseAndClose(GoogleJsonError.class);
                                LogUtil.e(TAG, "error: " + tempRet);
                            } catch (Exception e) {
                            }
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
        }

        return ret;
    }

    /**
     * Searches depth-first in preorder, starting with the payload itself. When mulitParts is false
     * it returns only the first match; when true it returns every match, including matches below a
     * part that already matched. The result is never null.
     */
    private static List<MessagePart> getMessageParts(Message message, String mimeType, boolean mulitParts, int level) {
        ArrayList<MessagePart> ret = new ArrayList<MessagePart>();

        if (MaxSearchLevel > level && message != null) {
            MessagePart payload = message.getPayload();

            if (payload != null && mimeType != null) {
                // The wanted type is lowercased once and passed down. The part overload lowercases
                // each part's own type before its prefix test, but the payload type here is
                // compared as it stands.
                final String lowerMimeType = mimeType.toLowerCase();

                {
                    String payloadMimeType = payload.getMimeType();

                    if (payloadMimeType != null && payloadMimeType.startsWith(lowerMimeType)) {
                        ret.add(payload);
                    }
                }

                // When the payload itself matched and only one part is wanted, its children are
                // not searched.
                if (ret.size() == 0 || mulitParts) {
                    List<MessagePart> messagePartList = payload.getParts();

                    if (messagePartList != null) {
                        for (MessagePart tempMessagePart : messagePartList) {
                            List<MessagePart> tempRet = getMessageParts(tempMessagePart, lowerMimeType, mulitParts, level + 1);
                            if (tempRet != null && tempRet.size() > 0) {
                                ret.addAll(tempRet);

                                // In single mode, a child that returns a match ends the loop, so
                                // later siblings are skipped.
                                if (!mulitParts) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Same search for a nested part. mimeType must already be lowercase, as the Message overload
     * ensures.
     */
    private static List<MessagePart> getMessageParts(MessagePart messagePart, String mimeType, boolean mulitParts, int level) {
        ArrayList<MessagePart> ret = new ArrayList<MessagePart>();

        if (MaxSearchLevel > level && messagePart != null) {
            String partMimeType = messagePart.getMimeType();

            // Prefix matching lets "text/" select text/plain, text/html and so on. Parameters
            // after ";" do not matter.
            if (partMimeType != null && partMimeType.toLowerCase().startsWith(mimeType)) {
                ret.add(messagePart);
            }

            if (ret.size() == 0 || mulitParts) {
                List<MessagePart> messagePartList = messagePart.getParts();

                if (messagePartList != null) {
                    for (MessagePart partMessagePart : messagePartList) {
                        List<MessagePart> tempRet = getMessageParts(partMessagePart, mimeType, mulitParts, level + 1);
                        if (tempRet != null && tempRet.size() > 0) {
                            ret.addAll(tempRet);

                            if (!mulitParts) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    public static String[] getTextMessages(Message message) {
        String[] ret = null;
        List<MessagePart> messagePartList = getMessageParts(message, "text/", true, 0);

        if (messagePartList != null) {
            int size = messagePartList.size();
            if (size > 0) {
                ret = new String[size];
                for (int i = 0; i < size; i++) {
                    MessagePart messagePart = messagePartList.get(i);
                    MessagePartBody body = messagePart.getBody();
                    if (body != null) {
                        // decodeData decodes the body's URL-safe Base64 data; the bytes become a
                        // String using the platform default charset.
                        ret[i] = new String(body.decodeData());
                    }
                }
            }
        }

        return ret;
    }

    /**
     * First text/plain part in preorder, or null when there is none or it has no body.
     */
    public static String getTextMessage(Message message) {
        String ret = null;

        List<MessagePart> messagePartList = getMessageParts(message, "text/plain", false, 0);

        if (messagePartList != null && messagePartList.size() > 0) {
            MessagePart messagePart = messagePartList.get(0);
            MessagePartBody body = messagePart.getBody();
            if (body != null) {
                ret = new String(body.decodeData());
            }
        }

        return ret;
    }

    /**
     * First text/html part in preorder, found by the same search as getHtmlContentType, so the two
     * refer to the same part.
     */
    public static String getHtmlTextMessage(Message message) {
        String ret = null;

        List<MessagePart> messagePartList = getMessageParts(message, "text/html", false, 0);

        if (messagePartList != null && messagePartList.size() > 0) {
            MessagePart messagePart = messagePartList.get(0);
            MessagePartBody body = messagePart.getBody();
            if (body != null) {
                ret = new String(body.decodeData());
            }
        }

        return ret;
    }

    /**
     * The Content-Type header of the part getHtmlTextMessage reads, for example
     * "text/html; charset=UTF-8".
     */
    public static String getHtmlContentType(Message message) {
        String ret = null;

        List<MessagePart> messagePartList = getMessageParts(message, "text/html", false, 0);

        if (messagePartList != null && messagePartList.size() > 0) {
            ret = getVaue(ContentTypeHeader, messagePartList.get(0).getHeaders());
        }

        return ret;
    }

    /**
     * Header helpers read only the top-level payload headers, never those of nested parts.
     */
    public static String getSubject(Message message) {
        return getVaue(SubjectHeader, message);
    }

    public static String getFrom(Message message) {
        return getVaue(FromHeader, message);
    }

    public static String getContentTransferEncoding(Message message) {
        return getVaue(ContentTransferEncodingHeader, message);
    }

    public static String getContentType(Message message) {
        return getVaue(ContentTypeHeader, message);
    }

    /**
     * internalDate is epoch milliseconds, held as a Long in the message's internalDate field. If
     * it is absent, Long.parseLong throws NumberFormatException, so null is never returned.
     */
    public static Long getReceiveTimeMS(Message message) {
        return Long.parseLong(String.valueOf(message.get(ReceiveTime)));
    }

    /**
     * The Calendar uses the default time zone and locale. A missing internalDate throws from
     * getReceiveTimeMS before the null test is reached.
     */
    public static Calendar getReceiveTime(Message message) {
        Calendar ret = null;
        Long receiveTimeMS = getReceiveTimeMS(message);

        if (receiveTimeMS != null) {
            ret = Calendar.getInstance();
            ret.setTimeInMillis(receiveTimeMS);
        }

        return ret;
    }

    /**
     * Returns null when the message has no payload or the header is absent.
     */
    public static String getVaue(String name, Message message) {
        String ret = null;
        MessagePart payload = message.getPayload();

        if (payload != null) {
            ret = getVaue(name, payload.getHeaders());
        }

        return ret;
    }

    /**
     * Returns the value of the first header whose name matches exactly. The match is
     * case-sensitive, so "subject" would not find "Subject".
     */
    private static String getVaue(String name, List<MessagePartHeader> headerList) {
        String ret = null;

        if (headerList != null) {
            ListIterator<MessagePartHeader> iterator = headerList.listIterator();

            while (iterator.hasNext()) {
                MessagePartHeader header = iterator.next();

                if (name.equals(header.getName())) {
                    ret = header.getValue();
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * execute records its outcome in the same Params object it is given. Callers read result(),
     * the status code and the response stream from the returned object.
     */
    private HttpConnectionHelper.Params executeRequest(HttpConnectionHelper.MethodType methodType, String uri, String[] requestHeaders) {
        HttpConnectionHelper connectionHelper = new HttpConnectionHelper(mContext);
        HttpConnectionHelper.Params connectionParams = new HttpConnectionHelper.Params();
        connectionParams.methodType = methodType;
        connectionParams.uri = Uri.parse(uri).toString();
        // Each entry is a whole "Name: value" request-header line, as getAuthorizationHeader
        // produces.
        connectionParams.params = requestHeaders;

        connectionHelper.execute(connectionParams);

        return connectionParams;
    }

    private String getAuthorizationHeader() {
        // Built from the inherited token type and token at call time, so it reflects the current
        // token when each request is made.
        return "Authorization: " + mAccessTokenType + " " + mAccessToken;
    }
}
