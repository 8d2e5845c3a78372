/*
 * Sets up the base OAuth2 helper for Google. The param class fills in Google's auth and token
 * endpoints, and either constructor runs the param through readEndpointSetting before passing it
 * to the base constructor. readEndpointSetting lets two stored settings replace those endpoints.
 * setAdditionalParametersForRequestToken adds login_hint and include_granted_scopes to the
 * authorization request map.
 */
package jp.co.dalteza.googleapi;

import android.content.Context;

import java.util.HashMap;

import jp.co.dalteza.oauth.AbstractOAuth2Helper;
import jp.co.dalteza.util.PreferenceUtil;

public class GoogleOAuth2Helper extends AbstractOAuth2Helper {
    private static final String RequestParamLoginHint = "login_hint";
    private static final String RequestParamIncludeGrantedScopes = "include_granted_scopes";

    public static class GoogleOAuth2Param extends OAuth2Param {
        public String loginHint;
        /**
         * Defaults to "false", so include_granted_scopes is sent on every request unless a caller
         * sets this to null.
         */
        public String includeGrantedScopes = "false";

        public GoogleOAuth2Param() {
            // Defaults only; readEndpointSetting may overwrite them when the helper is built.
            requestUri = "https://accounts.google.com/o/oauth2/auth";
            authTokenUri = "https://accounts.google.com/o/oauth2/token";
            refreshTokenUri = "https://accounts.google.com/o/oauth2/token";
        }
    }

    public GoogleOAuth2Helper(Context context, GoogleOAuth2Param param, String storeKeyPrefix, OAuthCallback callback) {
        // readEndpointSetting is static because it runs inside the super call, before the instance
        // exists; it changes the caller's param object in place and returns it.
        super(context, readEndpointSetting(context, param), storeKeyPrefix, callback);
    }

    public GoogleOAuth2Helper(Context context, GoogleOAuth2Param param, String storeKeyPrefix, OAuthCallback callback, boolean isUseWeb) {
        super(context, readEndpointSetting(context, param), storeKeyPrefix, callback, isUseWeb);
    }

    /**
     * "pref.google_oauth_auth_uri" and "pref.google_oauth_token_uri" in "droid_setting" point the
     * endpoints at another server; unset, the param's own URIs stay.
     */
    private static GoogleOAuth2Param readEndpointSetting(Context context, GoogleOAuth2Param param) {
        String authUri = PreferenceUtil.readPrefString(context, "droid_setting", "pref.google_oauth_auth_uri");
        String tokenUri = PreferenceUtil.readPrefString(context, "droid_setting", "pref.google_oauth_token_uri");

        // A null param is returned unchanged, and unset settings leave the existing URIs alone.
        if (param != null && authUri != null) {
            param.requestUri = authUri;
        }
        if (param != null && tokenUri != null) {
            // One token setting replaces both the token and refresh URIs, which share one default
            // endpoint.
            param.authTokenUri = tokenUri;
            param.refreshTokenUri = tokenUri;
        }

        return param;
    }

    @Override
    protected void setAdditionalParametersForRequestToken(HashMap<String, String> requestParamMap) {
        // Both constructors accept only a GoogleOAuth2Param, which is the type this cast expects
        // mOAuth2Param to hold.
        GoogleOAuth2Param additionalParam = (GoogleOAuth2Param) mOAuth2Param;
        if (additionalParam.loginHint != null) {
            requestParamMap.put(RequestParamLoginHint, additionalParam.loginHint);
        }

        if (additionalParam.includeGrantedScopes != null) {
            requestParamMap.put(RequestParamIncludeGrantedScopes, additionalParam.includeGrantedScopes);
        }
    }
}
