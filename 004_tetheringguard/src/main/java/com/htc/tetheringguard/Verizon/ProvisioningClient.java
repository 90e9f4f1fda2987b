/*
 * Holds the state of one provisioning client and owns the worker thread on which
 * ProvisioningHandler processes it. The constructor picks an endpoint row by index and queues
 * initialisation. A query is posted through postMessage as message 2, 5 or 8 with an Object[]
 * whose first element is the reply Message. The outcome comes back through that reply, which
 * unwrapResult opens and packResults regroups when it is the flat array from message 7.
 */
package com.htc.tetheringguard.Verizon;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.htc.tetheringguard.MessageResult;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

public class ProvisioningClient
{
    static final boolean DEBUG = TetheringDefines.debugEnabled;

    private static final String[] qaEndpoints = new String[] {
        "qa-access.carrier.example",
        "qa-provisioning.carrier.example",
        "/ws/device/service?WSDL",
        "/newSelfProvisioningsit02/SelfProvisioningContent",
        "/SelfProvBackEndsit02/SelfProvInterface"
    };

    private static final String[] prodEndpoints = new String[] {
        "access.carrier.example",
        "provisioning.carrier.example",
        "/ws/device/service?WSDL",
        "/selfProvisioning/SelfProvisioningContent",
        "/SelfProvBackEnd/SelfProvInterface"
    };
    
    /**
     * Row chosen by index, 0 production and 1 QA; the columns are the AM host, SPG host, WSDL
     * path, provisioning content path and backend path, read by message 1.
     */
    public static final String[][] endpoints = new String[][] {
        prodEndpoints,
        qaEndpoints
    };

    Handler handler;
    HandlerThread worker;
    
    String tag;
    
    String quickAccessUrl;
    String spgUrl;
    
    String wsdlPath;
    String provisioningPath;
    String backendPath;
    
    private String sessionId;
    private String sessionToken;
    
    private Integer lastStatus;
    private Integer[] featureCodes;
    private Integer[] featureNames;
    private Integer[] featureValues;
    
    Context context;
    
    int index;
    /**
     * Reply Message taken from the query's obj array; it is sent once with the result and then
     * cleared.
     */
    Message pendingReply;
    
    // header name/value pairs sent with provisioning requests; index 1 receives the MDN
    String[] requestParams = {"VZW_MDN", "NONE", "VZW_SERVICE", "MHS", "DEVICE_MODEL", "ANDROID", "APP_TOKEN", "YOUR_APP_TOKEN"};

    String simSerial;
    String mdn;

    /**
     * Copies of the identifiers a running query used, kept for masked log output.
     */
    String simSerialInUse;
    String mdnInUse;

    String requestBody;
    String expectedRewriteUrl="<none>";

    HttpTask httpTask;
    
    /**
     * Only when TetheringDefines.isRuleOne() holds does construction start the worker thread and
     * queue message 1; otherwise handler stays null and every postMessage is ignored.
     */
    public ProvisioningClient(String tag, int index, Context context)
    {
        if (TetheringDefines.isRuleOne()) {
            this.tag = tag != null ? tag : "";
            this.context = context;
            this.index = index;
        
            this.worker = new HandlerThread(this.tag+"Cm");
            this.worker.start();
            this.handler = new ProvisioningHandler(this,worker.getLooper());
            this.handler.sendEmptyMessage(1);
        }
    }

    /**
     * Changes msg in place: its obj is a MessageResult before the call and that wrapper's msg
     * value after it.
     */
    public final static Object unwrapResult(Message msg)
    {
        MessageResult rcls = (MessageResult)msg.obj;
        msg.obj = rcls.msg;
        return rcls.result;
    }
    
    // Regroups a flattened provisioning query result into status, page and error sets
    public final static String[][][] packResults(Object[][] rawResult)
    {
        // With two errors and one page, rawResult is {status, plan, {2}, err0, err1, {1}, page0,
        // token}: errors 3 and 4 go to result[2], nxtIdx becomes 5, the page count there moves it
        // to 6, page0 goes to result[1], and the token slot is not copied.
        int nxtIdx=3;
        String[][][] result = new String[3][][];
        result[0] = new String[2][];
        
        if (rawResult[0] != null) result[0][0] = (String[])rawResult[0];
        if (rawResult[1] != null) result[0][1] = (String[])rawResult[1];

        if (rawResult.length > 2) {
            if (rawResult[2] != null) {
                int i, n = ((Integer[])rawResult[2])[0];
                if (n > 0) {
                    result[2] = new String[n][];
                    for (i=0; i<n; i++) result[2][i] = (String[])rawResult[i+nxtIdx];
                    nxtIdx += n;
                }
            }
            // With no errors counted, nxtIdx is still 3, which is where message 7 puts the page
            // count when it has no error entries.
            if (rawResult.length > nxtIdx && rawResult[nxtIdx] != null) {
                int i, n = ((Integer[])rawResult[nxtIdx])[0];
                nxtIdx ++;
                if (n > 0) {
                    result[1] = new String[n][];
                    for (i=0; i<n ; i++) result[1][i] = (String[])rawResult[nxtIdx+i];
                    nxtIdx += n;
                }

            }
        }
        
        return result;
    }

    /**
     * Called at the start of each query; pendingReply, mdn and the URLs from message 1 are not
     * cleared, so only a runtime setup string changes the URLs.
     */
    final void resetState()
    {
        this.sessionId = null;
        this.sessionToken = null;
        
        this.lastStatus = null;
        this.featureCodes = null;
        this.featureNames = null;
        this.featureValues = null;
        
        String setup = mService.getRuntimeSetup();
        String[] setupParts = null;

        if (setup != null) {
            setupParts = setup.split(",");
        }

        // Fields 1 and 2, when given, replace the AM and SPG base URLs (scheme and host) that
        // message 1 took from the endpoint row, e.g. "prod,http://127.0.0.1:8080".
        if (setupParts != null) {
            // Field 0 and fields past 2 are ignored, and an empty field keeps the current URL.
            for (int i=0; i<setupParts.length; i++) {
                switch (i) {
                    case 1: if (setupParts[i].length() > 0) this.quickAccessUrl = setupParts[i]; break;
                    case 2: if (setupParts[i].length() > 0) this.spgUrl = setupParts[i]; break;
                }
            }
        }
    
    }

    /**
     * Does nothing once message 11 has nulled the handler or when the constructor skipped setup.
     */
    public void postMessage(int what, Object obj)
    {
        if (this.handler != null)
        this.handler.sendMessage(this.handler.obtainMessage(what,obj));
    }
}
