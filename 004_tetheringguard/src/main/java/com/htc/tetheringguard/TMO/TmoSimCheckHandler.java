/*
 * Runs a tethering entitlement check as a chain of messages on this Handler, where each step
 * checks requestState and then posts the next step. A StateChange arriving as message 1 starts the
 * chain when its all-check flag turns on and tears any run down when it turns off. The chain loads
 * runtime setup and hidden telephony constants by reflection, waits on SIM state, checks the SIM
 * operator, airplane mode and mobile data, requests the DUN APN through ApnRequester while
 * DataErrorReceiver listens for failures, and ends by asking TetheringOptionChecker. Outcomes go
 * back to the StateChange's handler through sendResult and are shown by starting HtcTmoUI through
 * showDialog. Replies from ApnRequester and TetheringOptionChecker carry generation or sequence in
 * arg1, so stale replies are dropped.
 */
package com.htc.tetheringguard.TMO;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.tetheringguard.ApnRequester;
import com.htc.tetheringguard.HtcAllowSkipChecker;
import com.htc.tetheringguard.FrameworkDetector;
import com.htc.tetheringguard.StateChange;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

import java.lang.reflect.Field;

/**
 * Receivers registered in steps 5 and 406 use this handler as their scheduler, so their callbacks
 * run on the same looper as handleMessage and never interleave with a step.
 */
public class TmoSimCheckHandler extends Handler {
    private final static boolean debugEnabled = TetheringDefines.debugEnabled;
    private Integer codeZero = Integer.valueOf(0);
    private Integer codeOne = Integer.valueOf(1);
    private Integer codeTwo = Integer.valueOf(2);
    
    private Context context;
    private String logTag;
    
    /**
     * null while idle, TRUE while a check runs, FALSE once it has an outcome. Steps 1 and 100 act
     * in any state, step 9 only when FALSE, and every other step only when TRUE. It is compared by
     * identity, which works because only the Boolean.TRUE and Boolean.FALSE constants are ever
     * assigned.
     */
    private Boolean requestState;
    private DataErrorReceiver errorReceiver;
    /**
     * Sticky intent returned when errorReceiver was registered; cleared on every teardown that
     * removes errorReceiver and on the first live error broadcast.
     */
    Intent lastIntent;
    /**
     * Tag placed in arg1 of the step-12 reply; step 12 accepts a reply only when arg1 equals it
     * and then increments it, so a second reply with the same tag is ignored.
     */
    private int sequence;
    /**
     * Bumped each time a run is torn down; ApnRequester replies carry the value in arg1, so
     * replies from an earlier run no longer match and are dropped.
     */
    private int generation;
    
    private ApnRequester connectionMonitor;
    private String apnType;
    private String dunFeature;
    /**
     * Filled by reflection in loadTelephonyConstants; error broadcasts whose apnType maps to a
     * different int are ignored.
     */
    private int dunType;
    /**
     * Action that step 5 registers DataErrorReceiver for and that the receiver matches; falls back
     * to TetheringDefines.CONSTANT_DATA_ERROR_INTENT.
     */
    String dataErrorAction;

    private TetheringOptionChecker optionChecker;
    private Boolean skipTmoCheck;
    /**
     * Values parsed by loadRuntimeSetup, each reset to null at its start; null means the field was
     * absent or could not be parsed.
     */
    private Integer resultCode;
    private Integer noCode;
    private Integer errorCode;
    private String mode;
    private Integer retryLimit;
    private String tag;
    private Integer delay;
    private Integer timeout;
    
    /**
     * Latest StateChange from step 1; showDialog and sendResult read it, so step 1 must have run
     * before any other step.
     */
    private StateChange pendingRequest;
    String simStateAction;
    private BroadcastReceiver simStateReceiver;
    String iccStateKey;
    String iccAbsentValue;
    /**
     * Reset to null by registerSimReceiver; step 407 goes on only when it is TRUE.
     */
    Boolean simPresent;
    
    /**
     * Context and prefix are kept only when isRuleFour holds; every method checks isRuleFour
     * before touching them. A null prefix becomes empty, so log tags read "Carrier".
     */
    public TmoSimCheckHandler(String prefix, Context vc) {
        if (TetheringDefines.isRuleFour()) {
            context = vc;
            logTag = prefix == null ? "" : prefix;
        }
    }

    private void showDialog(int code, String[] text) {
        // pendingRequest is dereferenced here, so step 1 must already have set it; showUi false
        // suppresses every dialog for that request.
        if (!TetheringDefines.isRuleFour() || !pendingRequest.showUi) return;
        
        Intent intent = new Intent();
        intent.setClass(context, HtcTmoUI.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an activity; the other
        // two flags keep the dialog out of the back stack and the recents list. A failed start is
        // only logged and the check carries on.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                |Intent.FLAG_ACTIVITY_NEW_TASK
                |Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("id", code);
        intent.putExtra("obj", text);

        try {
            context.startActivity(intent);
        }
        catch (Exception ex) {
            Log.d(logTag + "Carrier",
                "Fail to create dialog: " + ex);
        }
    }
    
    /**
     * Turns an error broadcast into a failure only while a run is active, only for an apnType that
     * maps to dunType, and only when failCause is non-zero. Setting FALSE before posting step 9
     * stops every other step and lets step 9 act. Example: failCause 33 on the DUN type posts
     * message 9 with 33; failCause 0 or a missing extra leaves the run alone.
     */
    void handleDataErrorIntent(Intent intent) {
        if (!TetheringDefines.isRuleFour() || requestState != Boolean.TRUE) return;

        final String apn = intent.getStringExtra("apnType");
        if (this.dunType != TetheringDefines.apnTypeStringToInt(apn)) {
            return;
        }

        int newState = intent.getIntExtra("state", -1);
        final int newFailCause = intent.getIntExtra("failCause", 0);
        int newNetworkType = intent.getIntExtra("networkType", 0);
        
        Log.d(logTag + "Carrier", "NI "
                + newState + ", " + newFailCause + ", " + newNetworkType);

        if (newFailCause != 0) {
            requestState = Boolean.FALSE;
            sendMessage(obtainMessage(9, Integer.valueOf(newFailCause)));
        }        
    }
    
    /**
     * Sends one message per tether type, all carrying the same request, with arg2 1 for types
     * marked changed and 0 for the rest. allowed is set before the sends so every receiver sees
     * the same outcome. Afterwards mService is told to close dialogs via dlgId -1.
     */
    private void sendResult(boolean result) {
        if (!TetheringDefines.isRuleFour() || pendingRequest == null) return;
    
        if (debugEnabled) Log.d(logTag + "Carrier", "sendResultBack: " + result);
    
        final Handler handler = pendingRequest.handler;
        if (handler != null) {
            pendingRequest.allowed = result;
            for (int idx = 0; idx < FrameworkDetector.tetherTypeAll; idx += 1) {
                if (pendingRequest.changed[idx]) {
                    handler.sendMessage(handler.obtainMessage(
                            pendingRequest.what, idx, 1, pendingRequest));
                } else {
                    handler.sendMessage(handler.obtainMessage(
                            pendingRequest.what, idx, 0, pendingRequest));
                }
            }
        }
    
        // The dialog-close request to mService is sent even when the request has no handler;
        // startService returns null when the service cannot be found, which is only logged.
        Intent intent = new Intent();
        intent.setClass(context, mService.class); 
        intent.putExtra("dlgId", -1);
        if (context.startService(intent) == null) {
            Log.d("Carrier", "Fail to send dialog -1" );
        }
    }
    
    /**
     * Returns true only when the SIM state action, the ICC state key and absent value, and the DUN
     * network type were all found. The ICC pair comes from IccCard and, if that lookup throws,
     * from IccCardConstants; the DUN feature string is optional, and the data error action falls
     * back to a fixed name. A false result makes step 405 fail the run through step 9.
     */
    private boolean loadTelephonyConstants() {
        if (!TetheringDefines.isRuleFour()) return false;
        
        boolean found = false;
        try {
            Class<?> clazz = Class.forName("com.android.internal.telephony.TelephonyIntents");
            Field field = clazz.getField("ACTION_SIM_STATE_CHANGED");
            simStateAction = (String)field.get(null);
            
            if (debugEnabled) Log.d(logTag + "Carrier", "ACTION_SIM_STATE_CHANGED : " + simStateAction);
            // The SIM state action is required because step 406 registers for it, so an empty
            // value fails the whole load.
            if (simStateAction == null || simStateAction.length() == 0) {
                Log.d(logTag + "Carrier", "Incorrect SIM change intent : " + simStateAction);
                return false;
            }
        }
        catch (Exception ex) {
            Log.d(logTag + "Carrier", "No SIM change intent : " + ex);
            return false;
        }
        
        try {
            Class<?> clazz = Class.forName("com.android.internal.telephony.IccCard");
            // To get INTENT_KEY_ICC_STATE in IccCard
            Field field = clazz.getField("INTENT_KEY_ICC_STATE");
            iccStateKey = (String)field.get(null);
            if (debugEnabled) Log.d(logTag + "Carrier", "ACTION_SIM_STATE_CHANGED : " + iccStateKey);
            if (iccStateKey == null || iccStateKey.length() == 0) {
                Log.d(logTag + "Carrier", "Incorrect SIM change info : " + iccStateKey);
                return false;
            }

            // To get INTENT_VALUE_ICC_ABSENT in IccCard
            field = clazz.getField("INTENT_VALUE_ICC_ABSENT");
            iccAbsentValue = (String)field.get(null);
            if (debugEnabled) Log.d(logTag + "Carrier", "INTENT_VALUE_ICC_ABSENT : " + iccAbsentValue);
            if (iccAbsentValue == null || iccAbsentValue.length() == 0) {
                Log.d(logTag + "Carrier", "Incorrect SIM absent support : " + iccAbsentValue);
                return false;
            }

        } catch (Exception ex) {
            Log.d(logTag + "Carrier", "Incorrect SIM change extra : " + ex);
            // Fall back to the same constants in IccCardConstants
            try {
                Class<?> clazz = Class.forName("com.android.internal.telephony.IccCardConstants");
                Field field = clazz.getField("INTENT_KEY_ICC_STATE");
                iccStateKey = (String)field.get(null);
                if (debugEnabled) Log.d(logTag + "Carrier", "ACTION_SIM_STATE_CHANGED : " + iccStateKey);
                if (iccStateKey == null || iccStateKey.length() == 0) {
                    Log.d(logTag + "Carrier", "Incorrect SIM change info : " + iccStateKey);
                    return false;
                }

                field = clazz.getField("INTENT_VALUE_ICC_ABSENT");
                iccAbsentValue = (String)field.get(null);
                if (debugEnabled) Log.d(logTag + "Carrier", "INTENT_VALUE_ICC_ABSENT : " + iccAbsentValue);
                if (iccAbsentValue == null || iccAbsentValue.length() == 0) {
                    Log.d(logTag + "Carrier", "Incorrect SIM absent support : " + iccAbsentValue);
                    return false;
                }
            } catch (Exception ex2) {
                Log.d(logTag + "Carrier", "Incorrect SIM change extra : " + ex);
                return false;
            }
        }

        // The DUN feature is optional: a lookup failure is only logged and leaves dunFeature as it
        // was.
        try {
            Class<?> clazz = Class.forName(
                    "com.android.internal.telephony.PhoneConstants");
            Field field = clazz.getField("FEATURE_ENABLE_DUN");
            if (field != null) {
                dunFeature = (String)field.get(null);
                if (debugEnabled) Log.d(logTag + "Carrier", "FEATURE_ENABLE_DUN : " + dunFeature);
            }
            else {
                Log.d(logTag + "Carrier", "Feature for carrier has not been supported");
            }
        }
        catch (Exception ex) {
            Log.d(logTag + "Carrier", "Feature for carrier has not been supported : " + ex);
        }

        // The DUN network type is required, as step 5 requests it and handleDataErrorIntent
        // compares against it; a failure here also clears dunFeature.
        try {
            Class<?> clazz = Class.forName("android.net.ConnectivityManager");
            Field field = clazz.getField("TYPE_MOBILE_DUN");
            if (field != null) {
                dunType = ((Integer)field.get(null)).intValue();
                if (debugEnabled) Log.d(logTag + "Carrier", "MOBILE_DUN : " + dunType);
            }
            else {
                Log.d(logTag + "Carrier", "Type for carrier has not been supported");
                return false;
            }
        }
        catch (Exception ex) {
            Log.d(logTag + "Carrier", "Type for carrier has not been supported : " + ex);
            dunFeature = null;
            return false;
        }

        try {
            Class<?> clazz = Class.forName("com.android.internal.telephony.TelephonyIntents");
            Field field = clazz.getField("ACTION_REPORT_DATA_CONNECTION_ERROR_CODE");
            if (field != null) {
                dataErrorAction = (String)field.get(null);
                if (debugEnabled) Log.d(logTag + "Carrier", "ACTION_REPORT_DATA_CONNECTION_ERROR_CODE : " + dataErrorAction);
            }
            // Reaching this point means the required constants loaded, so the result is true
            // whether the error action came from the framework or from the fallback.
            found = true;
        }
        catch (Exception ex) {
            // A framework without the hidden action reports data errors under the fallback name.
            Log.d(logTag + "Carrier", "ACTION_REPORT_DATA_CONNECTION_ERROR_CODE exception", ex);
            dataErrorAction = TetheringDefines.CONSTANT_DATA_ERROR_INTENT;
            found = true;
        }

    
        return found;
    }

    /**
     * Registers at most one SIM receiver at a time; simPresent is reset first so step 407 cannot
     * read a value left from an earlier run.
     */
    private void registerSimReceiver() {
        if (!TetheringDefines.isRuleFour() || simStateReceiver != null) return;

        simPresent = null;
        simStateReceiver = new SimStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(simStateAction);
        context.registerReceiver(simStateReceiver, filter, null, this);
    }
    
    /**
     * Resets every runtime field, then either marks the check skippable when HtcAllowSkipChecker
     * allows it, or parses mService.getRuntimeSetup() as comma-separated fields by position,
     * ignoring any beyond the seventh. Example: "no:5,33,x:y,3" gives resultCode -1, noCode 5,
     * errorCode 33, mode "x" and retryLimit 3, and leaves tag, delay and timeout null.
     */
    private void loadRuntimeSetup() {
        if (!TetheringDefines.isRuleFour()) return;

        resultCode = null;
        noCode = null;
        errorCode = null;
        mode = null;
        retryLimit = null;
        tag = null;
        delay = null;
        timeout = null;

        // Reset as well, so only this run's allow-skip answer counts in step 405.
        skipTmoCheck = null;
        HtcAllowSkipChecker reader = new HtcAllowSkipChecker(context);
        if (reader.isAllowSkip()) {
            skipTmoCheck = Boolean.valueOf(true);
        }
        else {
            String value = mService.getRuntimeSetup();
            Log.d(logTag + "Carrier", "Get runtime setup [" + value + "] enable=false");
            if (value != null) {
                // String.split drops trailing empty fields, so "any,," yields one field and
                // errorCode stays null.
                String[] setup = value.split(",");
                if (setup != null) {
                    for (int idx = 0; idx < setup.length; ++idx) {
                        switch (idx) {
                        case 0: // enable
                            if (setup[idx] != null) {
                                String[] split = setup[idx].split(":");
                                // Matching ignores case; "mobile" and any unknown word leave
                                // resultCode null.
                                if (split != null && split[0] != null && !split[0].equalsIgnoreCase("mobile")) {
                                    if (split[0].equalsIgnoreCase("any")) {
                                        resultCode = Integer.valueOf(FrameworkDetector.maxNetworkType +1);                       
                                    }
                                    else if (split[0].equalsIgnoreCase("no")) {
                                        resultCode = Integer.valueOf(-1);
                                        try {
                                            // With no number after the colon, as in plain "no",
                                            // split[1] throws and noCode stays null.
                                            noCode = Integer.valueOf(split[1]);
                                        }
                                        catch (Exception ex) {
                                            noCode = null;
                                        }
                                    }
                                    else if (split[0].equalsIgnoreCase("fake")) {
                                        resultCode = Integer.valueOf(8);
                                    }
                                }
                            }
                            break;
                        case 1: // error code
                            if (setup[idx] != null) {
                                String[] split = setup[idx].split(":");
                                if (split != null && split[0] != null) {
                                    try {
                                        // An empty or non-numeric field throws here and errorCode
                                        // stays null; steps that fail through step 9 carry
                                        // errorCode as the message object.
                                        errorCode = Integer.valueOf(split[0]);
                                    }
                                    catch (Exception ex) {
                                        errorCode = null;
                                    }
                                }
                            }
                            break;
                        case 2: // mode
                            if (setup[idx] != null) {
                                String[] split = setup[idx].split(":");
                                if (split != null && split[0] != null) {
                                    try {
                                        mode = split[0];
                                    }
                                    catch (Exception ex) {
                                        mode = null;
                                    }
                                }
                            }
                            break;
                        case 3: // retry limit
                            if (!TextUtils.isEmpty(setup[idx])) {
                                try {
                                    retryLimit = Integer.valueOf(setup[idx]);
                                }
                                catch (Exception ex) {
                                    retryLimit = null;
                                }
                            }
                            break;
                        case 4: // Tag
                            if (setup[idx] != null) {
                                tag = setup[idx];
                            }
                            break;
                        case 5: // Delay
                            if (!TextUtils.isEmpty(setup[idx])) {
                                try {
                                    delay = Integer.valueOf(setup[idx]);
                                }
                                catch (Exception ex) {
                                    delay = null;
                                }
                            }
                            break;
                        case 6: // Timeout
                            if (!TextUtils.isEmpty(setup[idx])) {
                                try {
                                    timeout = Integer.valueOf(setup[idx]);
                                }
                                catch (Exception ex) {
                                    timeout = null;
                                }
                            }
                            break;
                        default:
                        }
                    }
                }
            }
        }

    }
    
    /**
     * Runs one step per message and records it with mService as 2000 plus what, so step 405
     * records 2405. Because steps chain by posting the next what, step 1, step 4 or a failure can
     * change requestState between two steps, which is why each step checks the state again before
     * acting.
     */
    @Override
    public void handleMessage(Message msg) {
        if (!TetheringDefines.isRuleFour()) return;

        mService.recordCode(msg.what + 2000);

        Log.d(logTag + "Carrier", "Msg " + msg.what + ", req=" + requestState);
        switch (msg.what) {
        case 1:
            // Each StateChange replaces the previous one, so later results answer the newest
            // request.
            pendingRequest = (StateChange)msg.obj;
    
            // Only act when the all-check flag changed
            if (pendingRequest.anyInFirst != pendingRequest.anyInSecond) {
    
                Log.d(logTag + "Carrier", "All check : " + pendingRequest.anyInSecond);
    
                if (pendingRequest.anyInSecond) {
                    // A second turn-on while running is ignored; a turn-on from FALSE or idle
                    // restarts the chain at step 2.
                    if (requestState != Boolean.TRUE) {
                        requestState = Boolean.TRUE;
                        sendEmptyMessage(2);
                    }
                }
                else {
                    // Turning the check off from any non-idle state tears the run down, returns to
                    // idle and shows dialog 0. A failure whose step 9 is still queued finds the
                    // state idle, so its receiver and monitor go here.
                    if (requestState != null) {
                        if (simStateReceiver != null) {
                            context.unregisterReceiver(simStateReceiver);
                            simStateReceiver = null;
                        }
                        if (errorReceiver != null) {
                            context.unregisterReceiver(errorReceiver);
                            errorReceiver = null;
                            lastIntent = null;
                        }
                        if (connectionMonitor != null) {
                            connectionMonitor.dispose();
                            connectionMonitor = null;
                        }
                        // Bumping generation before going idle makes any step 7 or 8 reply still
                        // queued from this run fail its arg1 check.
                        ++generation;
                        requestState = null;
                        showDialog(0, null);
                    }
                }
            }
            else if (debugEnabled) {
                Log.i(logTag + "Carrier",
                    "Service check not required: "
                    + pendingRequest.anyInFirst + "->" + pendingRequest.anyInSecond
                    + ", ftr=" + dunFeature);
            }
            break;
    
        case 2:
            if (requestState == Boolean.TRUE) {
                boolean isTablet = TetheringDefines.isDeviceTypeTwo();
                if (debugEnabled) Log.d(logTag + "Carrier", "isTabletDevice=" + isTablet);
                // Where TetheringDefines.isDeviceTypeTwo holds, the check is skipped and tethering
                // is allowed at once; otherwise step 3 shows dialog 1 and the checks begin.
                if (isTablet) {
                    if (errorReceiver != null) {
                        context.unregisterReceiver(errorReceiver);
                        errorReceiver = null;
                        lastIntent = null;
                    }
                    if (connectionMonitor != null) {
                        connectionMonitor.dispose();
                        connectionMonitor = null;
                    }
        
                    ++generation;
                    requestState = Boolean.FALSE;
                    sendResult(true);
                    showDialog(0, null);
                }
                else {
                    sendEmptyMessage(3);
                }
            }
            break;
    
        case 3:
            if (requestState == Boolean.TRUE) {
                showDialog(1, null);
                sendEmptyMessage(405);
            }
            break;

        // Stop while running, reached from a dialog 1 response with arg2 0 in step 100. Unlike
        // step 9 it also removes the SIM receiver, since a stop can arrive between step 406
        // registering it and step 407 removing it, and it returns to idle instead of FALSE.
        case 4:
            if (requestState == Boolean.TRUE) {
                if (debugEnabled) Log.d(logTag + "Carrier", "User stop");
                if (simStateReceiver != null) {
                    context.unregisterReceiver(simStateReceiver);
                    simStateReceiver = null;
                }
                if (errorReceiver != null) {
                    context.unregisterReceiver(errorReceiver);
                    errorReceiver = null;
                    lastIntent = null;
                }
                if (connectionMonitor != null) {
                    connectionMonitor.dispose();
                    connectionMonitor = null;
                }

                ++generation;
                requestState = null;
                sendResult(false);
                showDialog(0, null);
            }
            break;
            
        // Both reply messages carry the current generation in arg1, so steps 7 and 8 ignore
        // replies from a run that has since been torn down. registerReceiver returns the current
        // sticky broadcast, which is kept in lastIntent and skipped by DataErrorReceiver.
        case 5:
            if (requestState == Boolean.TRUE) {
                Message callback = obtainMessage(7, generation, 0);
                Message tracker = obtainMessage(8, generation, 0);
    
                errorReceiver = new DataErrorReceiver(this);
                lastIntent = context.registerReceiver(errorReceiver,
                        new IntentFilter(dataErrorAction), null, this);
    
                connectionMonitor = new ApnRequester(logTag + "Carrier", context);
                connectionMonitor.request(dunType, dunFeature, callback, -1, tracker, 40000, null);
            }
            break;

        // Any non-null result on the request callback counts as a failure and ends the run through
        // step 9 with errorCode; a null result leaves the run unchanged.
        case 7:
            {
                if (requestState != Boolean.TRUE || msg.arg1 != generation) {
                    break;
                }
                
                Integer result = null;
                if (connectionMonitor != null) {
                    result = (Integer)ApnRequester.takeResult(msg);
                    Log.i(logTag + "Carrier", "Connection cmd get " + result);
                }
                
                if (result != null) {
                    requestState = Boolean.FALSE;
                    sendMessage(obtainMessage(9, errorCode));
                }
            }
            break;

        // A non-null result from the tracker fails the run with that result as the message object;
        // a null one lets the check go on to step 10.
        case 8:
            {
                if (requestState != Boolean.TRUE ||  msg.arg1 != generation) {
                    break;
                }
                
                Integer result = null;
                if (connectionMonitor != null) {
                    result = (Integer)ApnRequester.takeResult(msg);
                    Log.i(logTag + "Carrier", "Connection get " + result);
                }

                if (result != null) {
                    requestState = Boolean.FALSE;
                    sendMessage(obtainMessage(9, result));
                }
                else {
                    sendEmptyMessage(10);
                }
            }
            break;
            
        // Shared failure end. Every failure path sets FALSE before posting this step, so a
        // turn-off or stop that reached idle first makes it do nothing. It removes the error
        // receiver and APN request, bumps generation, answers false and shows dialog 4.
        case 9:
            {
                if (requestState != Boolean.FALSE) {
                    break;
                }
                
                if (errorReceiver != null) {
                    context.unregisterReceiver(errorReceiver);
                    errorReceiver = null;
                    lastIntent = null;
                }
                if (connectionMonitor != null) {
                    connectionMonitor.dispose();
                    connectionMonitor = null;
                }

                ++generation;
                sendResult(false);
                requestState = Boolean.FALSE;
                showDialog(4, null);
            }
            break;
        
        case 10:
            {
                if (requestState == Boolean.TRUE) {
                    Message next = obtainMessage(11);
                    // Records the first of TetheringOptionChecker's URL parts in apnType before
                    // step 11 starts the checker.
                    apnType = TetheringOptionChecker.checkUrlParts[0];
                    sendMessage(next);
                }
            }
            break;
            
        case 11:
            if (requestState == Boolean.TRUE) {
                // A new checker is made for each attempt, and the step-12 reply message it is
                // given is tagged with the current sequence.
                optionChecker = new TetheringOptionChecker(logTag + "Carrier", context);
                Object[] params = { obtainMessage(12, sequence, 0) };
                optionChecker.postMessage(2, params);
            }
            break;
            
        // Only a reply that unwraps to an int[] of length one holding 200 allows tethering;
        // anything else leaves -1 and fails. Example: {200} answers true with dialog 0, while
        // {404}, {200, 0} or null answer false with dialog 3.
        case 12:
            {
                if (requestState != Boolean.TRUE || msg.arg1 != sequence) {
                    break;
                }
                ++sequence;
    
                int values[] = { -1 };
                boolean[] results = { false };
                Object obj = TetheringOptionChecker.unwrapMessage(msg);
                if (obj != null && obj instanceof int[] && ((int[])obj).length == values.length) {
                    System.arraycopy(((int[])obj), 0, values, 0, values.length);
                }
                results[0] = values[0] == 200;
    
                if (results[0]) {
                    if (errorReceiver != null) {
                        context.unregisterReceiver(errorReceiver);
                        errorReceiver = null;
                        lastIntent = null;
                    }
                    if (connectionMonitor != null) {
                        connectionMonitor.dispose();
                        connectionMonitor = null;
                    }
        
                    ++generation;
                    requestState = Boolean.FALSE;
                    sendResult(true);
                    showDialog(0, null);
                }
                else {
                    // This failure is settled here rather than through step 9, so it shows dialog
                    // 3 instead of dialog 4.
                    requestState = Boolean.FALSE;
                    if (errorReceiver != null) {
                        context.unregisterReceiver(errorReceiver);
                        errorReceiver = null;
                        lastIntent = null;
                    }
                    if (connectionMonitor != null) {
                        connectionMonitor.dispose();
                        connectionMonitor = null;
                    }
        
                    ++generation;
                    sendResult(false);
                    showDialog(3, null);
                }
            }
            break;
        
        // Handles a dialog response. The first entry of a String[] obj is parsed only for the log,
        // and a missing or wrong obj is swallowed. For dialog 1, arg2 0 sends a stop through step
        // 4; any other arg2 answers the request with false right away without changing
        // requestState or the chain.
        case 100:
            {
                Boolean reason = null;
                boolean enabled = true;
                try {
                    String[] result = (String[])msg.obj;
                    reason = Boolean.valueOf(result[0]);
                }
                catch (Exception ex) {
                }
                
                if (msg.arg2 == 0) {
                    enabled = false;
                }
                Log.d(logTag + "Carrier", "Display dialog " + msg.arg1 + ", " + enabled
                        + ", response=" + reason + ", req=" + requestState);
                
                switch(msg.arg1) {
                case 1:
                    if (!enabled) {
                        sendEmptyMessage(4);
                    }
                    else {
                        sendResult(false);
                    }
                    break;
                default:
                }
            }
            break;
            
        // Runtime setup is reloaded for every run. An allowed skip ends the run as allowed;
        // otherwise constants that fail to load fail the run through step 9 with errorCode, and
        // loaded ones lead to step 406.
        case 405:
            if (requestState == Boolean.TRUE) {
                loadRuntimeSetup();
                if (skipTmoCheck == Boolean.TRUE) {
                    if (errorReceiver != null) {
                        context.unregisterReceiver(errorReceiver);
                        errorReceiver = null;
                        lastIntent = null;
                    }
                    if (connectionMonitor != null) {
                        connectionMonitor.dispose();
                        connectionMonitor = null;
                    }
        
                    ++generation;
                    requestState = Boolean.FALSE;
                    sendResult(true);
                    showDialog(0, null);
                }
                else {
                    if (loadTelephonyConstants()) {
                        sendEmptyMessage(406);
                    }
                    else {
                        requestState = Boolean.FALSE;
                        sendMessage(obtainMessage(9, errorCode));
                    }
                }
            }
            break;
            
        // Only registers the SIM receiver; step 407 is the step that reads simPresent and
        // unregisters it.
        case 406:
            if (requestState == Boolean.TRUE) {
                registerSimReceiver();
            }
            break;
            
        // A SIM whose simPresent is FALSE or still null fails the check with dialog 2. This path
        // needs none of step 9's teardown, since the error receiver and APN request are only set
        // up later in step 5.
        case 407:
            if (requestState == Boolean.TRUE) {
                if (simStateReceiver != null) {
                    context.unregisterReceiver(simStateReceiver);
                    simStateReceiver = null;
                }
                Log.d(logTag + "Carrier", "SIM status " + simPresent);
                if (simPresent == Boolean.TRUE) {
                    sendEmptyMessage(408);
                }
                else {
                    requestState = Boolean.FALSE;
                    sendResult(false);
                    showDialog(2, null);
                }
            }
            break;
            
        // Only SIM operators matching the pattern go on to the airplane-mode and data checks; any
        // other operator allows tethering at once with dialog 0.
        case 408:
            if (requestState == Boolean.TRUE) {
                boolean res = false;
                
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                String numeric = manager.getSimOperator();
                // matches needs the whole string to fit: "00101" fits the first branch, "310160"
                // fits as 310, 16 and 0, while "310170" fits neither.
                if (numeric.matches("(00101|(310(16|2[0-7]|3[0-1]|49|5[389]|6[46]|80)0))")) {
                    res = true;
                }
                
                if (debugEnabled) Log.d(logTag + "Carrier", "numeric=" + numeric + ", isCarrierSim=" + res);
                if (res) {
                    sendEmptyMessage(409);
                }
                else {
                    if (errorReceiver != null) {
                        context.unregisterReceiver(errorReceiver);
                        errorReceiver = null;
                        lastIntent = null;
                    }
                    if (connectionMonitor != null) {
                        connectionMonitor.dispose();
                        connectionMonitor = null;
                    }
        
                    ++generation;
                    requestState = Boolean.FALSE;
                    sendResult(true);
                    showDialog(0, null);
                }
            }
            break;
            
        // AIRPLANE_MODE_ON reads 0 when unset; any non-zero value fails the run through step 9.
        case 409:
            if (requestState == Boolean.TRUE) {
                Integer mode = Integer.valueOf(
                        Settings.System.getInt(
                                context.getContentResolver(),
                                Settings.System.AIRPLANE_MODE_ON,
                                0));
                
                if (mode != null && mode.intValue() == 0) {
                    sendEmptyMessage(410);
                }
                else {
                    Log.d(logTag + "Carrier", "No radio - " + mode );
                    requestState = Boolean.FALSE;
                    sendMessage(obtainMessage(9, errorCode));
                }
            }
            break;
            
        // The mobile data setting may come back null; null or false fails the run, and only true
        // starts the APN request in step 5.
        case 410:
            if (requestState == Boolean.TRUE) {
                Boolean mode = mService.config.getMobileDataSetting(context);
                if (mode != null && mode.booleanValue()) {
                    sendEmptyMessage(5);
                }
                else {
                    Log.d(logTag + "Carrier", "Can't enable mobile - " + mode);
                    requestState = Boolean.FALSE;
                    sendMessage(obtainMessage(9, errorCode));
                }
            }
            break;
            
        // Goes on to step 5 only when some network is active; a lookup that throws leaves info
        // null and fails the run the same way as no active network.
        case 411:
            if (requestState == Boolean.TRUE) {
                Boolean info = null;
                try {
                    info = Boolean.valueOf(((ConnectivityManager)
                            context.getSystemService(Context.CONNECTIVITY_SERVICE)
                            ).getActiveNetworkInfo()!= null);
                }
                catch (Exception ex) {
                    if (ex != null) {
                        if (debugEnabled) {
                            ex.printStackTrace();
                        }
                        else {
                            Log.d(logTag + "Carrier", "getActiveNetworkInfo ex - " + ex);
                        }
                    }
                }
                
                if (info != null && info.booleanValue()) {
                    sendEmptyMessage(5);
                }
                else {
                    requestState = Boolean.FALSE;
                    sendMessage(obtainMessage(9, errorCode));
                }
            }
            break;
            
        default:
        }
    }
}
