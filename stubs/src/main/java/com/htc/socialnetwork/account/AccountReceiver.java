/* Stand-in for the maker's social-network library account receiver (com.htc.socialnetwork.account.AccountReceiver):
 * the base of each service's receiver. It hands the removal of the service's account to onAccountLogout, starts
 * the sign-in on REQUEST_LOGIN, and keeps the periodic sync alarm (a SYNC_STREAM broadcast to the part). */
package com.htc.socialnetwork.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class AccountReceiver extends BroadcastReceiver {
    private static final String TAG = "AccountReceiver";
    public static final String ACTION_REQUEST_LOGIN = "com.htc.socialnetwork.account.REQUEST_LOGIN";
    public static final String ACTION_SYNC_STREAM = "com.htc.friendstream.intent.action.SYNC_STREAM";

    public abstract String getAccountType();

    public abstract String[] getSyncableProviders();

    /** The service's sync interval in milliseconds. */
    public abstract long getSyncInterval(Context context);

    /** Stores the service's sync interval in seconds. */
    public abstract void setSyncInterval(Context context, int interval);

    /** The service's account is gone: clear its local data. */
    public void onAccountLogout(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AccountManager.ACTION_ACCOUNT_REMOVED.equals(action)
                || AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)) {
            String type = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
            if ((type == null || type.equals(getAccountType()))
                    && getSingleLoginAccountForType(context, getAccountType()) == null) {
                onAccountLogout(context);
            }
        } else if (ACTION_REQUEST_LOGIN.equals(action)) {
            Account requested = intent.getParcelableExtra(getAccountType());
            if (requested != null && getSingleLoginAccountForType(context, getAccountType()) == null) {
                final Context app = context.getApplicationContext();
                AccountManager.get(context).addAccount(getAccountType(), null, null, null, null, future -> {
                    try {
                        Intent login = future.getResult().getParcelable(AccountManager.KEY_INTENT);
                        if (login != null) app.startActivity(login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        Log.e(TAG, "sign-in request failed", e);
                    }
                }, null);
            }
        }
    }

    /** The service's account, or null when none is signed in (one account per service). */
    public Account getSingleLoginAccountForType(Context context, String accountType) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(accountType);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Sets the repeating sync alarm of the calling part to intervalMs (none when it is 0 or less); the first one
     * goes off at once when now is true, else after one interval.
     */
    public static void reScheduleAlarm(Context context, long intervalMs, boolean now) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_SYNC_STREAM).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        if (intervalMs > 0) {
            am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + (now ? 0 : intervalMs), intervalMs, pi);
        }
    }
}
