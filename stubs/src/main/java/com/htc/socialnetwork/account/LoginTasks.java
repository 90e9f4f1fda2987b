/* Stand-in for the maker's social-network library sign-in task (com.htc.socialnetwork.account.LoginTasks): what
 * a BaseLoginActivity's name-and-password form runs. */
package com.htc.socialnetwork.account;

import android.content.Context;
import android.os.Bundle;

import com.htc.socialnetwork.SocialNetworkException;

public abstract class LoginTasks {
    protected final Context mContext;
    protected final String mServiceName;

    public LoginTasks(Context context, String serviceName) {
        mContext = context;
        mServiceName = serviceName;
    }

    /** Signs in; returns the account name, or null when refused. */
    public abstract String login(String userName, String password, Bundle data) throws SocialNetworkException;

    public abstract boolean logout(String userName);
}
