/*
 * Runs on the client's worker thread as a message-driven state machine over the shared
 * ProvisioningClient fields. Message 1 sets endpoints and device identifiers; each query then
 * takes three steps: 2, 3, 4 ask the AM service for a feature status, 5, 6, 7 fetch provisioning
 * information from SPG, and 8, 9, 10 post a provisioning request and follow redirects. The first
 * step stores the reply Message and queues the second, the second starts the HTTP request, and
 * ProvisioningCallback delivers the response as the third. Each time a reply is sent, message 11
 * follows and stops the thread, so a client answers one query.
 */
package com.htc.tetheringguard.Verizon;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.htc.tetheringguard.LogMask;
import com.htc.tetheringguard.MessageResult;
import com.htc.tetheringguard.mService;

class ProvisioningHandler extends Handler
{
    final ProvisioningClient manager;
    
    ProvisioningHandler(ProvisioningClient manager, Looper looper)
    {
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg)
    {
        // Records every message code shifted by 2200, so message 4 is recorded as 2204.
        mService.recordCode(msg.what+2200);
        
        switch (msg.what) {
        case 1:
            {
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","Init "+this.manager.index);

                if (manager.index >= 0 && manager.index<ProvisioningClient.endpoints.length) {
                    this.manager.quickAccessUrl = "https://"+ProvisioningClient.endpoints[this.manager.index][0];
                    this.manager.spgUrl = "https://"+ProvisioningClient.endpoints[this.manager.index][1];

                    this.manager.wsdlPath = ProvisioningClient.endpoints[this.manager.index][2];
                    this.manager.provisioningPath = ProvisioningClient.endpoints[this.manager.index][3];
                    this.manager.backendPath = ProvisioningClient.endpoints[this.manager.index][4];
                }
                
                // try to get from hardware
                try {
                    // If getLine1Number returns null, startsWith throws after both fields were
                    // set; the catch keeps the thread running, and messages 3, 6 and 9 later log
                    // the missing number as a device error.
                    TelephonyManager tm = (TelephonyManager)this.manager.context.getSystemService(this.manager.context.TELEPHONY_SERVICE);
                
                    this.manager.mdn = tm.getLine1Number();
                    this.manager.simSerial = tm.getSimSerialNumber();
                
                    // Drops the "+1" country code, so "+1" followed by ten digits leaves the ten
                    // digits.
                    if (this.manager.mdn.startsWith("+1")) {
                        this.manager.mdn = this.manager.mdn.substring(2);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Message 6 reads the MDN from this header slot, not from mdn, so both take the
                // same value here.
                this.manager.requestParams[1] = this.manager.mdn;
                
                // Registers the callback that turns HTTP responses into messages 4, 7 and 10 on
                // this handler.
                VzwRequestManager.configure(null,new ProvisioningCallback(this));
            }
            break;

        case 2:
            {
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","Query current "+this.manager.index+" status");
                this.manager.resetState();
                Object[] params = (Object[])msg.obj;
                // params[0] must be the reply Message; a null or empty array keeps any earlier
                // pendingReply, and with none the query ends without a reply or message 11, so the
                // thread keeps running.
                if (params != null && params.length > 0) this.manager.pendingReply = (Message)params[0];
                // A zero delay still queues message 3 behind anything already waiting instead of
                // running it inline; messages 6 and 9 are queued the same way.
                this.sendEmptyMessageDelayed(3,0);
            }
            break;

        case 3:
            {
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","Query current "+this.manager.index+" status start");
                String simSerial, mdn;
                // Copies the identifiers into the in-use fields so logs show what this query sent.
                simSerial = this.manager.simSerialInUse = this.manager.simSerial;
                mdn = this.manager.mdnInUse = this.manager.mdn;
            
                // Without both an MDN and a SIM serial no request is made; a pending reply gets a
                // null result and the thread is then stopped.
                if (mdn == null || mdn.length() <= 0 || simSerial == null || simSerial.length() <=0) {
                    Log.d(this.manager.tag+"Cm","Device internal error ("+LogMask.maskAllButLast4(this.manager.mdnInUse)+", "+LogMask.maskAllButLast8(this.manager.simSerialInUse)+") for AM");

                    if (this.manager.pendingReply != null) {
                        MessageResult.wrap(this.manager.pendingReply,null,null);
                        this.manager.pendingReply.sendToTarget();
                        this.manager.pendingReply=null;
                        this.sendEmptyMessage(11);
                    }
                    break;
                }

                try {
                    // The response arrives through the callback as message 4. An exception here
                    // replies with a null result and ends the thread.
                    this.manager.httpTask = RequestUtils.createHasFeatureTask(this.manager.quickAccessUrl,
                                                                              this.manager.wsdlPath,
                                                                              mdn,
                                                                              simSerial);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (this.manager.pendingReply != null) {
                        MessageResult.wrap(this.manager.pendingReply,null,null);
                        this.manager.pendingReply.sendToTarget();
                        this.manager.pendingReply=null;
                        this.sendEmptyMessage(11);
                    }
                }

            }
            break;
        
        case 4:
            {
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","Get current "+this.manager.index+" status");

                Object[] params = (Object[])msg.obj;
            
                boolean wrong=false;
                Integer status=null;
                String s;
            
                try {
                    // Reads the Status text along the SOAP envelope path; a parse failure leaves
                    // status null, and that null still goes out in the reply.
                    s=XmlObjectParser.getText(params[1],"Envelope:Body:hasFeatureResponse:return:Status");
                
                    status=RequestUtils.parseIntOrZero(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Null, 1 and -3 are the statuses treated as incorrect; only these get the raw
                // response logged outside debug builds, and only when params holds it.
                wrong = (status == null || status==1 || status==-3) && params != null && params.length > 0;
            
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","AM response for ("+LogMask.maskAllButLast4(this.manager.mdnInUse)+", "+LogMask.maskAllButLast8(this.manager.simSerialInUse)+") start ------------------------");
                else if (wrong) Log.d(this.manager.tag+"Cm","Get incorrect current "+this.manager.index+" for ("+LogMask.maskAllButLast4(this.manager.mdnInUse)+", "+LogMask.maskAllButLast8(this.manager.simSerialInUse)+") status:");
                // params[0] is the raw response text from the callback.
                if ((ProvisioningClient.DEBUG || wrong) && params != null) Log.d(this.manager.tag+"Cm",(String)params[0]);
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","AM response end ------------------------");
            
                // The status, possibly null, goes back to the caller, and the thread is then
                // stopped.
                if (this.manager.pendingReply != null) {
                    MessageResult.wrap(this.manager.pendingReply,status,null);
                    this.manager.pendingReply.sendToTarget();
                    this.manager.pendingReply=null;
                    this.sendEmptyMessage(11);
                }
            }
            break;

        case 5:
            {
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","Query provisioning information");
                this.manager.resetState();
                Object[] params = (Object[])msg.obj;
                if (params != null && params.length > 0) this.manager.pendingReply = (Message)params[0];
                this.sendEmptyMessageDelayed(6,0);
            }
            break;

        case 6:
            {
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","Query provisioning information start");
                // Records the MDN taken from the header array, which message 1 filled from the
                // telephony line number.
                this.manager.mdnInUse = this.manager.requestParams[1];
                
                // An empty MDN means no SPG request is made; a pending reply gets a null result.
                if (this.manager.requestParams[1] == null || this.manager.requestParams[1].length() <= 0) {
                    Log.d(this.manager.tag+"Cm","Device internal error ("+LogMask.maskAllButLast4(this.manager.mdnInUse)+") for SPG");

                    if (this.manager.pendingReply != null) {
                        MessageResult.wrap(this.manager.pendingReply,null,null);
                        this.manager.pendingReply.sendToTarget();
                        this.manager.pendingReply=null;
                        this.sendEmptyMessage(11);
                    }
                    break;
                }

                try {
                    // Sends the header name/value pairs, including the MDN, as a GET to the SPG
                    // provisioning path; the answer arrives as message 7.
                    this.manager.httpTask = VzwRequestManager.startGetRequest(this.manager.spgUrl,
                                                                           this.manager.provisioningPath,
                                                                           this.manager.requestParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (this.manager.pendingReply != null) {
                        MessageResult.wrap(this.manager.pendingReply,null,null);
                        this.manager.pendingReply.sendToTarget();
                        this.manager.pendingReply=null;
                        this.sendEmptyMessage(11);
                    }
                }
            
            }
            break;

        case 7:
            {
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","Get provisioning information");
                Object[] params = (Object[])msg.obj;
                Object[][] results = null;

                ServiceInfo si = null;

                try {
                    // Only a HUXInfo:HUXType element yields a ServiceInfo; without it, or on a
                    // parse error, results stays null and the caller gets null.
                    Object serviceInfo=XmlObjectParser.findByPath(params[1],"HUXInfo:HUXType");
                    if (serviceInfo != null) si = new ServiceInfo(serviceInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Flattens the ServiceInfo into the layout packResults reads: status pair, pricing
                // plan, error count, one slot per error, page count, one slot per page, then the
                // app token slot. With two errors and one page n is 3+2+1+1+1 = 8: errors at 3 and
                // 4, page count at 5, the page at 6 and the token at 7.
                if (si != null) {
                    int i,n,off;
                    n=3;
                    if (si.errorBlock != null) n += si.errorBlock.length;
                    n++; // page count slot
                    if (si.pages != null) n += si.pages.length;
                    n++; // app token slot
                    results=new Object[n][];
                
                    results[0] = new String[2];
                    results[0][0] = si.statusCode;
                    results[0][1] = si.statusDescription;

                    if (si.pricingPlans != null) {
                        // Skips leading null plans; if every plan is null, results[1] stays null.
                        for (i=0; i<si.pricingPlans.length && si.pricingPlans[i] == null; i++);
                        if (i<si.pricingPlans.length) {
                            results[1] = new String[3];
                            results[1][0] = si.pricingPlans[i].pricingPlanName;
                            results[1][1] = si.pricingPlans[i].pricingPlanDescription;
                            results[1][2] = si.pricingPlans[i].pricingPlanPrice;
                        }
                    }

                    if (si.errorBlock != null) {
                        // The count includes null entries, matching the slots reserved for them.
                        results[2] = new Integer[1];
                        results[2][0] = si.errorBlock.length;
                    }
                
                    off = 3;
                    if (si.errorBlock != null) {
                        for (i=0; i<si.errorBlock.length; i++) {
                            // An error with no first entry leaves its slot null, but off still
                            // advances so the page count lands where n reserved it.
                            if (si.errorBlock[i] != null &&
                                si.errorBlock[i].error != null &&
                                si.errorBlock[i].error[0] != null) {

                                results[off] = new String[2];
                                results[off][0] = si.errorBlock[i].error[0].errorCode != null ? si.errorBlock[i].error[0].errorCode : null;
                                results[off][1] = si.errorBlock[i].error[0].errorDescription != null ? si.errorBlock[i].error[0].errorDescription : null;
                            }
                            off ++;
                        }
                    }

                    // The page count slot is reserved even with no pages, so off moves past it
                    // either way.
                    if (si.pages != null) {
                        results[off] = new Integer[1];
                        results[off][0] = si.pages.length;
                    }
                    off ++;
                
                    if (si.pages != null) {
                        for (i=0; i<si.pages.length; i++) {
                            if (si.pages[i] != null) {
                                // A page row holds the first title, the first body text, then
                                // every button, so a page with two buttons gets a row of four.
                                int k, m = (si.pages[i].buttons == null) ? 0 : (si.pages[i].buttons.length);
                                results[off] = new String[m+2];
                            
                                results[off][0] = si.pages[i].title != null ? si.pages[i].title[0] : null;
                                results[off][1] = si.pages[i].bodyText != null ? si.pages[i].bodyText[0] : null;
                            
                                for (k=0; k<m; k++) {
                                    results[off][k+2] = si.pages[i].buttons[k];
                                }
                            
                            
                            }
                            off ++;
                        }
                    }

                    // The last slot pairs the app token with the first non-null PricingPlan object
                    // itself, the type message 9 expects in params[2].
                    results[off] = new Object[2];
                    results[off][0] = si.appToken;
                    
                    if (si.pricingPlans != null) {
                        for (i=0; i<si.pricingPlans.length && si.pricingPlans[i] == null; i++);
                        if (i<si.pricingPlans.length) {
                            results[off][1] = si.pricingPlans[i];
                        }
                    }
                
                    off ++;
                }
            
                // Incorrect means nothing was parsed or the status code is a non-empty string; an
                // empty or missing status code counts as success.
                boolean wrong = (results == null || (results[0] != null && results[0][0] != null && results[0][0] instanceof String && ((String)results[0][0]).length() > 0)) && params != null && params.length > 0;
            
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","SPG response for ("+LogMask.maskAllButLast4(this.manager.mdnInUse)+") start ------------------------");
                else if (wrong) Log.d(this.manager.tag+"Cm","Get incorrect provisioning information for ("+LogMask.maskAllButLast4(this.manager.mdnInUse)+")");
                if ((ProvisioningClient.DEBUG || wrong) && params != null) Log.d(this.manager.tag+"Cm",(String)params[0]);
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","SPG response end ------------------------");
            
                if (this.manager.pendingReply != null) {
                    // results is null when no ServiceInfo could be built.
                    MessageResult.wrap(this.manager.pendingReply,results,null);
                    this.manager.pendingReply.sendToTarget();
                    this.manager.pendingReply=null;
                    this.sendEmptyMessage(11);
                }
            }
            break;
        
        case 8:
            {
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","Perform provisioning request");
                this.manager.resetState();
                Object[] params = (Object[])msg.obj;
                if (params != null && params.length > 0) this.manager.pendingReply = (Message)params[0];
                // The original obj array is forwarded because message 9 reads params[1] as a
                // String and params[2] as a PricingPlan from it.
                this.sendMessageDelayed(this.obtainMessage(9,msg.obj),0);
            }
            break;

        case 9:
            {
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","Perform provisioning request start");
                String mdn;

                // Only the device MDN is needed here; the SIM serial is not checked.
                mdn = this.manager.mdnInUse = this.manager.mdn;
            
                Object[] params = (Object[])msg.obj;
            
                if (mdn == null || mdn.length() <= 0) {
                    Log.d(this.manager.tag+"Cm","Device internal error ("+LogMask.maskAllButLast4(this.manager.mdnInUse)+") for PROV");
                
                    if (this.manager.pendingReply != null) {
                        MessageResult.wrap(this.manager.pendingReply,null,null);
                        this.manager.pendingReply.sendToTarget();
                        this.manager.pendingReply=null;
                        this.sendEmptyMessage(11);
                    }
                    break;
                }

                try {
                    // A missing or mistyped params[1] or params[2] throws inside the try and
                    // produces a null reply. The body is kept in requestBody so redirects in
                    // message 10 can post it again.
                    this.manager.requestBody = RequestUtils.buildSpvRequest(mdn,
                                                                            "300002",
                                                                            (String)(params[1]),
                                                                            (PricingPlan)params[2]);
                    // The first POST goes to the SPG backend path with no extra headers; only
                    // redirects send requestParams.
                    this.manager.httpTask = VzwRequestManager.startRequest("POST",
                                                                        this.manager.spgUrl,
                                                                        this.manager.backendPath,
                                                                        null,
                                                                        this.manager.requestBody);
            
                } catch (Exception e) {
                    e.printStackTrace();
                    if (this.manager.pendingReply != null) {
                        MessageResult.wrap(this.manager.pendingReply,null,null);
                        this.manager.pendingReply.sendToTarget();
                        this.manager.pendingReply=null;
                        this.sendEmptyMessage(11);
                    }
                }
            
            }
            break;

        case 10:
            {
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","Confirmed provisioning request");

                Object[] params = (Object[])msg.obj;

                boolean redirect=false;
                boolean wrong=false;
                
                String[] results = null;

                try {
                    // A "url" element means a redirect, given as "target;cookie" or just a target.
                    // The body is posted again there, and no reply is sent until a non-redirect
                    // response arrives or the post fails.
                    String text = XmlObjectParser.getText(params[1],"url");

                    if (text != null) {
                        redirect=true;
                        String[] url = text.split(";");
                        Log.d(this.manager.tag+"Cm","Confirmed provisioning request rewrite - "+url.length);

                        if (url.length >= 2) {
                            // The copied headers keep their pairs and gain a Cookie pair at the
                            // end; the loop leaves i at the old length, so the name lands there
                            // and the value next to it.
                            String[] nextParams = new String[this.manager.requestParams.length+2];
                            String rewrite = url[0];
                            int i;

                            for (i=0; i<this.manager.requestParams.length; i++) {
                                nextParams[i] = this.manager.requestParams[i];
                            }

                            nextParams[i++] = "Cookie";
                            nextParams[i] = url[1];

                            // Upper-cases the cookie name, turning "sid=abc" into "SID=abc"; text
                            // after a second '=' is dropped, and a value with no '=' is sent as
                            // given.
                            String[] shv = url[1].split("=");
                            if (shv.length >= 2) {
                                nextParams[i] = shv[0].toUpperCase() + "=" + shv[1];                            }

                            // Recording the target lets ProvisioningCallback route its response
                            // back here as message 10.
                            this.manager.expectedRewriteUrl = rewrite;
                            this.manager.httpTask = VzwRequestManager.startRequest("POST",
                                                                                "",
                                                                                rewrite,
                                                                                nextParams,
                                                                                this.manager.requestBody);
                        } else {
                            // Without a cookie part the whole text is the target and the standard
                            // headers are reused.
                            this.manager.expectedRewriteUrl = text;
                            this.manager.httpTask = VzwRequestManager.startRequest("POST",
                                                                                "",
                                                                                text,
                                                                                this.manager.requestParams,
                                                                                this.manager.requestBody);
                        }
                    
                    } else {
                        // A non-redirect answer is read from SPVRespRec; if it is absent, results
                        // stays null.
                        Object resp = XmlObjectParser.findByPath(params[1],"SPVRespRec");

                        if (resp != null) {
                            String s;
                            
                            int rc=0;
                            boolean res=false;
                            String desc=null;
                            
                            s=XmlObjectParser.getText(resp,"resp_code");
                            // A missing resp_code leaves rc at 0, so only an explicit 200 counts
                            // as success.
                            if (s != null) rc=RequestUtils.parseIntOrZero(s);

                            desc=XmlObjectParser.getText(resp,"resp_description");
                            if (desc == null) desc = "";
                            
                            res = rc == 200;

                            Log.d(this.manager.tag+"Cm","Confirmed provisioning request - "+rc);

                            // Reply layout: "true" or "false", the code as text, and the
                            // description, "" when absent.
                            results = new String[3];
                            results[0]=Boolean.toString(res);
                            results[1]=Integer.toString(rc);
                            results[2]=desc;
                        }
                    }
                    
                } catch (Exception e) {
                    // Any exception, including one from starting a redirect, clears redirect so
                    // the caller still gets a reply, possibly null.
                    e.printStackTrace();
                    redirect=false;
                }

                // Incorrect means a final answer whose code is not 200 or that could not be read.
                wrong = !redirect && (results==null || !results[1].equals("200")) && params != null && params.length > 0;

                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","SPG response for ("+LogMask.maskAllButLast4(this.manager.mdnInUse)+") start ------------------------");
                else if (wrong) Log.d(this.manager.tag+"Cm","Confirmed provisioning request ("+LogMask.maskAllButLast4(this.manager.mdnInUse)+") failed");
                if ((ProvisioningClient.DEBUG || wrong) && params != null) Log.d(this.manager.tag+"Cm",(String)params[0]);
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","SPG response end ------------------------");

                // During a redirect nothing is sent and requestBody is kept for the next post; the
                // reply waits for a later message 10.
                if (!redirect) {
                    if (this.manager.pendingReply != null) {
                        MessageResult.wrap(this.manager.pendingReply,results,null);
                        this.manager.pendingReply.sendToTarget();
                        this.manager.pendingReply=null;
                        this.sendEmptyMessage(11);
                    }
                    
                    this.manager.requestBody=null;
                    
                }
            }
            break;

        case 11:
            {
                if (ProvisioningClient.DEBUG) Log.d(this.manager.tag+"Cm","Terminate");
                // quit stops the looper and drops messages still queued; nulling handler makes
                // later postMessage calls do nothing.
                this.manager.worker.quit();
                this.manager.worker = null;
                this.manager.handler = null;
            }
            break;
        }
    }
}
