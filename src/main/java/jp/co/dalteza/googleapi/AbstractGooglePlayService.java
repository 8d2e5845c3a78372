/*
 * Keeps one GoogleAccountCredential per Google account, built with scopes from the subclass,
 * exponential backoff and the account name. It also reports whether Google Play services is
 * usable. The map is keyed by Account, whose equality uses name and type, and every access
 * synchronizes on the map itself.
 */
package jp.co.dalteza.googleapi;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;

public abstract class AbstractGooglePlayService {
    protected final static String GoogleAccountType = "com.google";

    /**
     * Keeps the scopes the credential was built with, next to the credential.
     */
    private static class CredentialData {
        String[] mScopes;
        GoogleAccountCredential mCredential;
    }

    protected Context mContext;
    protected HashMap<Account, CredentialData> mCredentilMap = new HashMap<Account, CredentialData>();

    public AbstractGooglePlayService(Context context) {
        mContext = context;
    }

    protected abstract String[] getScopes(String accountName);

    /**
     * The first call for a name builds and caches a credential; later calls return the cached one
     * without asking getScopes again.
     */
    public GoogleAccountCredential registerAccount(String accountName) {
        Account account = getAccount(accountName);
        GoogleAccountCredential ret;

        synchronized (mCredentilMap) {
            CredentialData credentialData = mCredentilMap.get(account);
            if (credentialData == null) {
                credentialData = new CredentialData();
                // Must not return null, since Arrays.asList on a null array throws
                // NullPointerException.
                credentialData.mScopes = getScopes(account.name);

                // The application context is used, so the cached credential holds that context
                // rather than the one passed in.
                ret = GoogleAccountCredential.usingOAuth2(mContext.getApplicationContext(), Arrays.asList(credentialData.mScopes)).setBackOff(new ExponentialBackOff()).setSelectedAccountName(account.name);
                credentialData.mCredential = ret;
                mCredentilMap.put(account, credentialData);
            } else {
                ret = credentialData.mCredential;
            }
        }

        return ret;
    }

    public void unregisterAccount(String accountName) {
        // Builds an Account equal to the key that registerAccount stored, so remove matches it.
        Account account = new Account(accountName, GoogleAccountType);

        synchronized (mCredentilMap) {
            mCredentilMap.remove(account);
        }
    }

    public void clearAccounts() {
        // After clearing, every account gets a new credential on its next registerAccount call.
        synchronized (mCredentilMap) {
            mCredentilMap.clear();
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; the raw status code goes into index 0 of the
     * optional buffer.
     */
    protected boolean isGooglePlayServicesAvailable(IntBuffer connectionStatusCodeBuffer) {
        boolean ret = false;
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);

        if (connectionStatusCodeBuffer != null) {
            // Absolute put at index 0, so the buffer position does not move. Errors are written
            // too, so the caller can tell them apart.
            connectionStatusCodeBuffer.put(0, connectionStatusCode);
        }

        // Recoverable and other errors both return false.
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
        } else if (connectionStatusCode != ConnectionResult.SUCCESS) {
        } else {
            ret = true;
        }

        return ret;
    }

    private Account getAccount(String accountName) {
        return new Account(accountName, GoogleAccountType);
    }
}
