/*
 * Queries a fixed HTTP endpoint and reports to a caller-supplied Message whether the reply body
 * was "no". When isRuleFour holds, the constructor starts a named HandlerThread with a
 * CheckHandler on it, and postMessage queues work there. A check request reloads runtime setup,
 * then runs httpGet on a separate thread while the worker waits, and wraps the int[] result into
 * the reply. Afterwards the thread quits and handler is nulled, so each instance serves one check.
 * Without isRuleFour no thread exists and postMessage is ignored.
 */
package com.htc.tetheringguard.TMO;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.htc.tetheringguard.MessageResult;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class TetheringOptionChecker {

    public static final String[] checkUrlParts = new String[] {
        "selfhelp.geo.t-mobile.com", "/myaccountservice/selfhelp/hastetheringoption",
    };
    static final String TAG = "Cm";
    static final boolean debugEnabled = TetheringDefines.debugEnabled;

    /**
     * Reply that CheckHandler wraps and sends once a check finishes; it is taken from a request's
     * Object[] or set beforehand, and cleared after sending.
     */
    Message pendingMessage;
    String logPrefix;
    Handler handler;

    HandlerThread workerThread;
    private Context context;
    private String optionValue;

    public TetheringOptionChecker(String prefix, Context context) {
        if (TetheringDefines.isRuleFour())
        {
            logPrefix = prefix != null ? prefix : "";
            this.context = context;
            workerThread = new HandlerThread(logPrefix + TAG);
            workerThread.start();
            handler = new CheckHandler(this, workerThread.getLooper());
            handler.sendMessage(handler.obtainMessage(1));
        }
    }

    /**
     * Returns -1 only when the whole response body equals "no" ignoring case; any other body, and
     * any exception while connecting or reading, yields 200. The 10000 ms limit covers
     * establishing the connection; ts only feeds the debug cost_time.
     */
    int httpGet(String url, long ts) {

        String entityString = null;
        int resultLevel = 200;
        try {

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            // Set timeout
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
            HttpResponse httpResponse  = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            entityString = EntityUtils.toString(httpEntity);
            if (entityString != null && entityString.equalsIgnoreCase("no"))
                resultLevel = -1;

        } catch (Exception e) {
            Log.d(logPrefix + TAG, "httpGET exception", e);
        }
        if (debugEnabled) Log.d(logPrefix + TAG, "httpGET: " + url + ", response=" + entityString
                + ", result=" + resultLevel + ", cost_time=" + (System.currentTimeMillis() - ts));
        return resultLevel;
    }

    /**
     * Expects msg.obj to hold a MessageResult, else the cast throws; puts that object's msg back
     * into msg.obj and returns its result, so call it once per received message.
     */
    public static final Object unwrapMessage(Message msg) {
        MessageResult mr = (MessageResult)msg.obj;
        msg.obj = mr.msg;
        return mr.result;
    }

    int[] runCheckOnThread(long ts) {

        // param is shared with HttpCheckTask; join blocks the calling worker thread until the
        // request returns. If join is interrupted, whatever param holds then (0 if the task has
        // not finished) is copied out.
        final int[] rv = new int[1], param = new int[1];
        final String url = "http://" + checkUrlParts[0] + checkUrlParts[1];
        Thread th = new Thread(new HttpCheckTask(this, param, url, ts));
        try {
            th.start();
            th.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
        rv[0] = param[0];
        return rv;
    }

    final void loadRuntimeSetup() {
        if (TetheringDefines.isRuleFour())
        {
            String runSetup = mService.getRuntimeSetup();

            Log.d(logPrefix + TAG, "Get runtime setup [" + runSetup + "] enable=" + false);
            if (runSetup == null) {
                return;
            }

            // Only the third comma-separated field is used, cut at its first colon: a setup of
            // "a,b,X:Y" sets optionValue to "X". With fewer than three fields or a null setup,
            // optionValue keeps its previous value.
            String[] runSetupFlags = runSetup.split(",");
            if (runSetupFlags != null) {
                for (int idx=0; idx<runSetupFlags.length; idx++) {
                    switch (idx) {
                        case 2:
                            if (runSetupFlags[idx] != null) {
                                String[] tmpTag = runSetupFlags[idx].split(":");
                                if (tmpTag != null && tmpTag[0] != null) {
                                    try {
                                        optionValue = tmpTag[0];
                                    } catch (Exception e) {
                                        optionValue = null;
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    public void postMessage(int aId, Object aObj) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(aId, aObj));
        }
    }
}
