package com.htc.socialnetwork.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.htc.plugin.facebook.Facebook;

public class Utils {
    public static final String FACEBOOK_MIMETYPE = "com.htc.socialnetwork.facebook/login";
    public static final String AUTHORITIES = "com.htc.socialnetwork.facebook";
    public static final String LOG_TAG = "Utilis";

    /**
     * Returns the first Facebook account registered in AccountManager, or null if none has been added.
     */
    public static Account getAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // Accounts are matched by the AUTHORITIES string as the account type; when several exist,
        // only the first one returned is used.
        Account[] accounts = accountManager.getAccountsByType(AUTHORITIES);
        if (accounts.length > 0) {
            return accounts[0];
        } else {
            return null;
        }
    }

    /**
     * Deletes all stored Facebook messages.
     */
    public static void deleteAllData(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // With a null selection and no arguments every row under this URI is removed, whichever
        // account it came from.
        resolver.delete(Facebook.Message.CONTENT_URI, null, null);
    }

    /**
     * Requests a sync of every provider for the given account.
     */
    public static void requestSyncAllProvider(Account account) {
        for (String provider : Facebook_login.SYNC_PROVIDERS) {
            // An empty SYNC_PROVIDERS list requests no sync at all.
            ContentResolver.requestSync(account, provider, new Bundle());
        }
    }
}
