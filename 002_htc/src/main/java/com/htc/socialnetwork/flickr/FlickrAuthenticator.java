/*
 * Account authenticator whose addAccount does not create an account itself but returns an intent
 * for the web sign-in screen, and whose getAuthToken issues nothing new but hands back the token
 * kept in the account's user data. The remaining operations throw, return null or answer false.
 */
package com.htc.socialnetwork.flickr;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The account authenticator of the account type com.htc.socialnetwork.flickr, bound through
 * FlickrService. Adding an account opens the web sign-in, Flickr_login_webview, which creates the
 * account; the token it stores is the account's "authtoken" user data.
 */
public class FlickrAuthenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public FlickrAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        // The response goes into the intent so that the sign-in screen can later report the new
        // account to the caller that is still waiting.
        Intent intent = new Intent(mContext, Flickr_login_webview.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // No network call is made: the token is whatever string is stored under "authtoken", or
        // null if none was ever set.
        result.putString(AccountManager.KEY_AUTHTOKEN,
                AccountManager.get(mContext).getUserData(account, "authtoken"));
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return mContext.getString(R.string.flickr);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Editing properties is refused outright, while confirmCredentials and updateCredentials
        // just return null.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        Bundle result = new Bundle();
        // Every feature query gets false, whatever features were asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
