/*
 * Fetches a Drive file's JSON metadata and then its content from the download URL found in that
 * metadata. getMetaData and getFile each store their target in a field and call connect with a
 * request id. getRequestUrl, getMethod, getRequestHeaders and getRequestEntity answer per request
 * id, and getRequestUrl reads those fields to build the address. getFile(String) chains the two
 * steps, so a null at any step yields a null stream.
 */
package jp.co.dalteza.googleapi;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.PreferenceUtil;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDrive extends AbstractGoogleApi {
    private static final String TAG = "GoogleDrive";

    /**
     * Request ids passed to connect and switched on by the overridden hooks: 0 asks for metadata,
     * 1 for the file body.
     */
    private static final int RequestMetaData = 0;
    private static final int RequestFile = 1;

    private static final String MetaDataType = "application/json";
    private static final String MetaDataCharsetAttr = "charset=";
    private static final String DefaultMetaDataCharset = "UTF-8";

    private static final String TAG_DOWNLOAD_URL = "downloadUrl";

    /**
     * Last requested id and download URL, held between the public call and getRequestUrl, which
     * reads them while building the address.
     */
    private String mFileId = null;
    private String mFileUrl = null;

    public GoogleDrive(Context context, String accessToken){
        super(context, accessToken);
    }

    public JSONObject getMetaData(String fileId){
        JSONObject ret = null;
        // Must be set before connect, since the metadata URL is built from it.
        mFileId = fileId;
        InputStream inputStream = connect(RequestMetaData);

        if(inputStream != null){
            String contentType = getContentType();

            // Only a body whose type begins with application/json is read; any other stream is
            // closed here and null is returned.
            if(contentType != null && contentType.startsWith(MetaDataType)){
                String charset = DefaultMetaDataCharset;
                String[] typeItems = contentType.split(";");
                StringBuilder fileData = new StringBuilder();
                BufferedReader reader = null;
                int readSize = -1;
                char readData[] = new char[1024];

                // Takes the first ";"-separated part that starts exactly with "charset=", so
                // "application/json;charset=ISO-8859-1" gives "ISO-8859-1"; with no such part
                // UTF-8 stays.
                for(String item : typeItems){
                    if(item.startsWith(MetaDataCharsetAttr)){
                        charset = item.substring(MetaDataCharsetAttr.length());
                        break;
                    }
                }

                try {
                    reader = new BufferedReader(new InputStreamReader(inputStream, charset));
                    // read returns -1 at end of stream, and only the filled part of the 1024-char
                    // buffer is appended.
                    while((readSize = reader.read(readData)) > 0){
                        fileData.append(readData, 0, readSize);
                    }
                } catch (UnsupportedEncodingException e) {
                    // An unknown charset means no reader is built, so fileData stays empty and the
                    // method returns null.
                    LogUtil.e(TAG, e.getLocalizedMessage());
                } catch (IOException e) {
                    LogUtil.e(TAG, e.getLocalizedMessage());
                } finally{
                    if(reader != null){
                        try {
                            reader.close();
                        } catch (IOException e) {
                            LogUtil.e(TAG, e.getLocalizedMessage());
                        }
                    }
                }

                // An empty body returns null without parsing; a body that fails to parse is logged
                // and also returns null.
                if(fileData.length() > 0){
                    try {
                        ret = new JSONObject(fileData.toString());
                    } catch (JSONException e) {
                        LogUtil.e(TAG, e.getLocalizedMessage());
                    }
                }
            } else {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, e.getLocalizedMessage());
                }
            }
        }

        return ret;
    }

    public InputStream getFile(JSONObject metaData){
        InputStream ret = null;

        // isNull is true for a missing key and for a JSON null alike, so either returns null
        // without any request.
        if((metaData != null) && (!metaData.isNull(TAG_DOWNLOAD_URL))){
            mFileUrl = metaData.optString(TAG_DOWNLOAD_URL);
            // The stream comes back unread and open; the caller reads and closes it.
            ret = connect(RequestFile);
        }

        return ret;
    }

    public InputStream getFile(String fileId){
        InputStream ret = null;
        // A null metadata result passes on, and getFile(JSONObject) then returns null without
        // connecting.
        JSONObject metaData = getMetaData(fileId);

        ret = getFile(metaData);

        return ret;
    }

    @Override
    protected String getRequestUrl(int requestId) {
        StringBuilder ret = new StringBuilder();

        switch(requestId){
        case RequestMetaData:
            // https://www.googleapis.com/drive/v2/files/fileId
            // "pref.google_drive_files_uri" in "droid_setting" points the call at another server (same form)
            String filesUri = PreferenceUtil.readPrefString(mContext, "droid_setting", "pref.google_drive_files_uri");
            ret.append((filesUri != null) ? filesUri : "https://www.googleapis.com/drive/v2/files/").append(mFileId);
            break;

        case RequestFile:
            // Uses the downloadUrl stored by the last getFile(JSONObject) call.
            ret.append(mFileUrl);
            break;
        }

        // An unknown request id gives an empty string.
        return ret.toString();
    }

    @Override
    protected String getMethod(int requestId) {
        // Both requests are plain GETs; headers and entity below are null for every id.
        return "GET";
    }

    @Override
    protected List<String> getRequestHeaders(int requestId) {
        return null;
    }

    @Override
    protected HttpEntity getRequestEntity(int requestId) {
        return null;
    }
}
