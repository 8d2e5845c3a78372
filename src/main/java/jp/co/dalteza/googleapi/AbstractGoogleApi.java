/*
 * Builds an HTTP request for a numbered command from four subclass hooks (method, URL, entity,
 * headers), sends it through an NWDataGetter and returns the response body as a stream. connect
 * adds the auth token as an extra header entry and stores the request parameter and response in
 * fields. getContentType and disconnect therefore act on the most recent connect. The class
 * registers itself as the getter's callback, but both of its callback methods do nothing.
 */
package jp.co.dalteza.googleapi;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import jp.co.dalteza.util.DataCreator;
import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.NWDataGetter;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public abstract class AbstractGoogleApi implements DataCreator.DataCreatorIf {
    protected static final int ModeUserGoogleLibrary = 0;
    private static final String TAG = "AbstractGoogleApi";
    protected Context mContext;
    private String mApiKey = null;
    private NWDataGetter mConnection;
    private NWDataGetter.RequestParam mParam;
    /**
     * Set only when create succeeds, even for a non-200 status, so it keeps the last such response
     * while later failed calls leave it unchanged.
     */
    private HttpResponse mResponse = null;
    private String mAuthToken;

    public AbstractGoogleApi(Context context, String apiKey) {
        if (apiKey == null || context == null) {
            throw new NullPointerException(apiKey == null ? "apiKey is null" : "context is null");
        }
        mContext = context;
        mApiKey = apiKey;
        // Passes this instance as the getter's DataCreatorIf callback.
        mConnection = new NWDataGetter(context, this);
    }

    protected String getApiKey() {
        // Hands out a copy, so callers never hold the stored key object.
        return new String(mApiKey);
    }

    /**
     * Returns null before any successful connect, or when the response has no entity or no
     * Content-Type header.
     */
    protected String getContentType() {
        String ret = null;

        if (mResponse != null) {
            HttpEntity entity = mResponse.getEntity();
            if (entity != null && entity.getContentType() != null) {
                ret = entity.getContentType().getValue();
            }
        }

        return ret;
    }

    protected abstract String getMethod(int command);

    protected abstract String getRequestUrl(int command);

    protected abstract HttpEntity getRequestEntity(int command);

    protected abstract List<String> getRequestHeaders(int command);

    public void setAuthToken(String token) {
        mAuthToken = token;
    }

    /**
     * Returns null when beforeDataCreation refuses, create fails, the status is not 200, or a
     * caught exception occurs; otherwise returns the raw body or a gzip-decoding wrapper around
     * it.
     */
    protected InputStream connect(int command) {
        InputStream ret = null;

        NWDataGetter.RequestParam param = new NWDataGetter.RequestParam();
        boolean result = false;
        // Stored before sending so disconnect can pass this same parameter to abortRequest.
        mParam = param;

        List<String> headers = null;
        try {
            param.methodName = getMethod(command);
            param.uri = getRequestUrl(command);
            param.entity = getRequestEntity(command);
            headers = getRequestHeaders(command);

            if (mAuthToken != null) {
                if (headers == null) {
                    headers = new ArrayList<String>();
                }

                headers.add(mAuthToken);
            }

            // Converted to an array before the finally block strips the token, so the sent request
            // still carries it.
            param.params = headers != null ? headers.toArray(new String[0]) : null;

            if (mConnection.beforeDataCreation(param)) {
                result = mConnection.create(param);
            }
        } finally {
            // The list may belong to the subclass; removing the token again, even after an
            // exception, keeps repeated calls from piling up token entries.
            if (headers != null) {
                headers.remove(mAuthToken);
            }
        }

        if (result) {
            try {
                mResponse = (HttpResponse) param.returnObject;

                if (mResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = mResponse.getEntity();
                    Header header = entity.getContentEncoding();

                    // The comparison ignores case, so "GZIP" also gets the decompressing stream.
                    if (header != null && header.getValue().equalsIgnoreCase("gzip")) {
                        ret = new GZIPInputStream(entity.getContent());
                    } else {
                        ret = entity.getContent();
                    }
                }
            } catch (ClassCastException exception) {
                LogUtil.e(TAG, exception.getLocalizedMessage());
            } catch (IllegalStateException exception) {
                LogUtil.e(TAG, exception.getLocalizedMessage());
            } catch (IOException exception) {
                LogUtil.e(TAG, exception.getLocalizedMessage());
            }
        }

        return ret;
    }

    protected void disconnect() {
        mConnection.abortRequest(mParam);
    }

    @Override
    public void startDataCreation(int requestCode) {
    }

    @Override
    public void endDataCreation(int requestCode, DataCreator.RequestParam requestParam) {
    }
}
