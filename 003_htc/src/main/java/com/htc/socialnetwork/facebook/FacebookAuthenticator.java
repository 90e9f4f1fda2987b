/*
 * Lets Android's account manager add and use com.htc.socialnetwork.facebook accounts. Adding an
 * account, updating its credentials or asking for a token that was never stored all answer with an
 * intent for Facebook_login. That intent carries the caller's response object, so the login screen
 * can reply when sign-in ends. A stored token is handed back as is, with the account's name and
 * type, and features are always reported absent.
 */
package com.htc.socialnetwork.facebook;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Account authenticator of the type com.htc.socialnetwork.facebook, bound by FacebookSyncService:
 * adding an account opens Facebook_login; the token is the session the login stored.
 */
public class FacebookAuthenticator extends AbstractAccountAuthenticator {
    private final Context mContext;

    public FacebookAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(mContext, Facebook_login.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        Bundle result = new Bundle();
        // peekAuthToken only reads the cached token and never contacts Facebook; null means no
        // session has been stored for this token type.
        String token = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        if (token == null) {
            // The caller then gets the login intent instead of a token.
            return addAccount(response, account.type, authTokenType, null, options);
        }
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Editing properties is not offered, so the account manager gets this exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return mContext.getString(R.string.facebook);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return addAccount(response, account.type, authTokenType, null, options);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // No feature is ever claimed, whatever is asked.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
