/* Stand-in for the maker's social-network library sign-in screen (com.htc.socialnetwork.account.BaseLoginActivity).
 * A service's sign-in activity extends it. It runs TaskCallables off the main thread and answers through a
 * TaskResponse; defaultResponse, on a non-empty result, creates the service's Android account with the data given to
 * setData(), turns on sync for getProviderNames(), sets the sync alarm and finishes. Its own layout is a name and
 * password form that runs getLoginTask().login(); a web sign-in overrides initLayout(). */
package com.htc.socialnetwork.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseLoginActivity extends Activity {
    private static final String TAG = "BaseLoginActivity";
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Bundle mData = new Bundle();
    private boolean mStorePassword = true;
    private String mPassword;
    private TaskCallable mCurrentRunnable;
    private ProgressDialog mProgressDialog;

    public abstract String getAccountType();

    public abstract LoginTasks getLoginTask();

    public abstract String getLoginUserName();

    public abstract String getProviderName();

    public abstract String[] getProviderNames();

    public abstract String getServiceName();

    public abstract String getServiceTitle();

    public abstract String getLoginTextHint();

    /** The sync interval in milliseconds. */
    public abstract long getSyncInterval();

    /** The usual answer: progress while the task runs, then the account on success or a message on failure. */
    protected final TaskResponse<String> defaultResponse = new TaskResponse<String>() {
        public void onStart() {
            if (mProgressDialog == null && !isFinishing()) {
                mProgressDialog = ProgressDialog.show(BaseLoginActivity.this, getServiceTitle(), "...", true);
            }
        }

        public void onResult(String result) {
            dismissProgressDialog();
            if (TextUtils.isEmpty(result)) {
                onError(new SocialNetworkException(SocialNetworkException.ERROR_NO_ACCOUNT, "sign-in refused"));
                return;
            }
            addAccount(result);
        }

        public void onError(SocialNetworkException e) {
            dismissProgressDialog();
            Log.e(TAG, "sign-in failed", e);
            Toast.makeText(BaseLoginActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
        }
    };

    /** Work run off the main thread; its String result goes to the response set on it. */
    public abstract class TaskCallable {
        private TaskResponse<String> mResponse = defaultResponse;

        public TaskCallable(Context context) {
        }

        public abstract String doWork() throws SocialNetworkException;

        public TaskCallable setResponse(TaskResponse<String> response) {
            mResponse = response;
            return this;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        if (AccountManager.get(this).getAccountsByType(getAccountType()).length > 0) {
            setLogoutUI();
        }
    }

    /** Called when the service already has its account. */
    public void setLogoutUI() {
    }

    /** A name and password form. */
    protected void initLayout() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getServiceTitle());
        final EditText user = new EditText(this);
        user.setHint(getLoginTextHint());
        final EditText password = new EditText(this);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button signIn = new Button(this);
        signIn.setText(android.R.string.ok);
        signIn.setOnClickListener(v -> {
            final String name = user.getText().toString();
            mPassword = password.getText().toString();
            setCurrentRunnable(new TaskCallable(this) {
                public String doWork() throws SocialNetworkException {
                    return getLoginTask().login(name, mPassword, mData);
                }
            });
            startTask();
        });
        form.addView(title);
        form.addView(user);
        form.addView(password);
        form.addView(signIn);
        setContentView(form);
    }

    public void setCurrentRunnable(TaskCallable task) {
        mCurrentRunnable = task;
    }

    /** Runs the current task off the main thread and answers on the main thread. */
    public void startTask() {
        final TaskCallable task = mCurrentRunnable;
        if (task == null) return;
        final TaskResponse<String> response = task.mResponse;
        response.onStart();
        sWorker.execute(() -> {
            try {
                final String result = task.doWork();
                mHandler.post(() -> response.onResult(result));
            } catch (final SocialNetworkException e) {
                mHandler.post(() -> response.onError(e));
            } catch (final RuntimeException e) {
                mHandler.post(() -> response.onError(new SocialNetworkException(0, e)));
            }
        });
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /** The account's user data, stored when the account is made. */
    public void setData(Bundle data) {
        mData = data != null ? data : new Bundle();
    }

    public void setStorePassword(boolean storePassword) {
        mStorePassword = storePassword;
    }

    /** Creates (or updates) the service's account, turns its syncs on and finishes with RESULT_OK. */
    private void addAccount(String result) {
        String name = result;
        try {
            String active = SocialNetworkFactory.getSNClientByName(getServiceName(), this).getDataHelper().getActiveUserName();
            if (active != null) name = active;
        } catch (SocialNetworkException e) {
            Log.w(TAG, "no client for " + getServiceName(), e);
        }
        AccountManager am = AccountManager.get(this);
        Account account = new Account(name, getAccountType());
        if (!am.addAccountExplicitly(account, mStorePassword ? mPassword : null, mData)) {
            for (String key : mData.keySet()) {
                am.setUserData(account, key, mData.getString(key));
            }
        }
        for (String provider : getProviderNames()) {
            ContentResolver.setIsSyncable(account, provider, 1);
            ContentResolver.setSyncAutomatically(account, provider, true);
        }
        AccountReceiver.reScheduleAlarm(this, getSyncInterval(), false);
        AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            Bundle b = new Bundle();
            b.putString(AccountManager.KEY_ACCOUNT_NAME, name);
            b.putString(AccountManager.KEY_ACCOUNT_TYPE, getAccountType());
            response.onResult(b);
        }
        setResult(RESULT_OK);
        finish();
    }
}
