/*
 * Runs a tethering permission check as a message-driven state machine on an Android Handler.
 * MSG_ALL starts or cancels a check when StateChange.anyInSecond flips, and the check then steps
 * through a consent dialog, the saved runtime setup, airplane-mode and mobile-data tests, and an
 * APN connection request made through ApnRequester. The field active is null when idle, TRUE while
 * a check runs and FALSE after it ends, and most steps do nothing unless active is TRUE. Outcomes
 * go back through sendResultBack to the StateChange's handler and to mService, and dialogs are
 * shown by starting HtcKddiUI. MSG_INIT must run first so that loadTelephonyConstants fills the
 * action, feature and network type used later.
 */
package com.htc.tetheringguard.Kddi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.htc.tetheringguard.ApnRequester;
import com.htc.tetheringguard.HtcAllowSkipChecker;
import com.htc.tetheringguard.StateChange;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 *  KDDI向けテザリング接続確認ハンドラ
 *  接続実行
 *  結果通知
 */
public class KddiConnectionHandler extends Handler{

    // デバッグログ出力
    static private final boolean debug =  TetheringDefines.debugEnabled;

    /**
     * Fields stay unset unless isRuleSix() holds. A null log argument becomes an empty prefix in
     * front of the "Kddi" log tag.
     */
    public KddiConnectionHandler (String log, Context context) {
        super();
        if (TetheringDefines.isRuleSix()) {
            this.context = context;
            logPrefix = log == null ? "" : log;
        }
    }

    /**
     * The StateChange from the last MSG_ALL; its handler, what, changed flags and showUi decide
     * where results go and whether dialogs appear.
     */
    private StateChange serviceState = null;
    /**
     * Compared by identity against Boolean.TRUE and Boolean.FALSE, so only those constants or null
     * may be assigned here.
     */
    private Boolean active = null;
    private Context context = null;
    /**
     * Prefix added to most log tags in this class, taken from the constructor's log argument.
     */
    String logPrefix = null;

    // 起動

    private BroadcastReceiver simReceiver = null;
    private Method phoneTypeMethod = null;

    /**
     * SIM-state key, action and values copied from framework constants by loadTelephonyConstants;
     * an empty or unreadable value makes that method return false.
     */
    private String simStateKey = null;
    private String simStateAction = null;
    private String simAbsentValue = null;
    private String simLoadedValue = null;

    /**
     * Feature string and network type id chosen by loadTelephonyConstants: the SUPL constants
     * while roaming, the DUN constants otherwise. netTypeId is passed to ApnRequester.request and
     * matched against the apnType of data-error broadcasts.
     */
    private String netFeature = null;
    private int netTypeId = 0;

    /**
     * Action the DataErrorReceiver is registered for and compares against. It falls back to
     * TetheringDefines.CONSTANT_DATA_ERROR_INTENT when the framework field can't be read.
     */
    String dataErrorAction = null;

    /**
     * Registered in MSG_RX_ALL. Each cleanup path unregisters it and clears stickyIntent along
     * with it.
     */
    private DataErrorReceiver receiver = null;
    /**
     * Return value of registerReceiver for the data-error action, kept until DataErrorReceiver
     * gets its first non-sticky broadcast or a cleanup clears it.
     */
    Intent stickyIntent = null;

    private Integer stateOff = 0;
    private Integer stateStarting = 1;
    private Integer stateReady = 2;

    // ランタイム設定
    private boolean skip = false;
    /**
     * Filled from the comma-separated runtime setup by readRuntimeSetup, which resets all of these
     * but retryDelay to null before each parse. A field stays null when its part is missing or is
     * not a number.
     */
    private String apnName = null;
    private Integer rangeStart = null;
    private Integer rangeEnd = null;
    private Integer targetType = null;
    private Integer noValue = null;
    private Integer failCause = null;
    private Integer retryDelay = null;
    /**
     * TRUE when HtcAllowSkipChecker allows skipping, which makes MSG_SKIP_ENABLE_CHECK report
     * success at once without testing radio or data.
     */
    private Boolean alreadyEnabled = null;

    /**
     * Reports a dialog answer to mService as a one-element string array ("true", "false", or null
     * for no answer), together with this process id and the dialog id. MSG_SERVICE_START calls it
     * when UI is off, so consent for dialog 1 is sent as accepted.
     */
    private void sendDialogResult (int id, Boolean response) {
        if (TetheringDefines.isRuleSix()) {
            String [] obj = new String [1];
            obj [0] = response == null ? null : response.toString ();
            Intent tgsvc = new Intent ();
            tgsvc.setClass (context, mService.class);
            tgsvc.putExtra ("pId", Process.myPid ());
            tgsvc.putExtra ("dlgId", id);
            tgsvc.putExtra ("response", obj);
            // startService returns null when the service can't be found; that case is only logged.
            if (context.startService (tgsvc) == null)
                Log.d ("Kddi", "Fail to send dialog " + id + " result back - " + response);
        }
    }

    /**
     * Start the dialog activity.
     */
    private void showDialog (int id, String [] obj) {
        // Dialogs appear only when serviceState.showUi is set. NEW_TASK is required because the
        // context may not be an Activity. Launch errors are logged, not thrown.
        if (TetheringDefines.isRuleSix() && serviceState.showUi) {
            Intent kddi = new Intent ();
            kddi.setClass (context, HtcKddiUI.class);
            kddi.setFlags (Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            kddi.putExtra ("id", id);
            kddi.putExtra ("obj", obj);
            try {
                context.startActivity (kddi);
            } catch (Exception e) {
                Log.d (logPrefix + "Kddi", "Fail to create dialog: " + e);
            }
        }
    }

    /**
     * Called by DataErrorReceiver. It acts only while a check is active and the broadcast's
     * apnType maps to netTypeId. A nonzero failCause ends the check, while a failCause of 0 or a
     * missing extra is ignored. Example: networkType 13 with failCause 31 reaches MSG_FAIL and
     * selects dialog 4.
     */
    void handleDataErrorIntent (Intent intent) {
        if (TetheringDefines.isRuleSix()) {
            if (active == Boolean.TRUE) {
                String apnType = intent.getStringExtra ("apnType");
                if (netTypeId == TetheringDefines.apnTypeStringToInt (apnType)) {
                    int state = intent.getIntExtra ("state", -1);
                    int failCause = intent.getIntExtra ("failCause", 0);
                    int networkType = intent.getIntExtra ("networkType", 0);
                    Log.d (logPrefix + "Kddi", "NI " + state + ", " + failCause + ", " + networkType);
                    if (failCause != 0) {
                        // Setting FALSE before posting makes the later APN responses, which need
                        // TRUE, do nothing, and lets MSG_FAIL, which needs FALSE, run.
                        active = Boolean.FALSE;
                        sendMessage (obtainMessage (MSG_FAIL, new Object [] {networkType, failCause}));
                    }
                }
            }
        }
    }


    /**
     * Sets allowed and then posts one message per tether type. arg2 is 1 where changed[type] is
     * set and 0 otherwise, and every message carries the same serviceState.
     */
    private void sendResultBack (boolean success) {
        if (TetheringDefines.isRuleSix()) {
            if (serviceState != null) {
                Handler service = serviceState.handler;
                if (service != null) {
                    Log.d (logPrefix + "Kddi", "sendResultBack:" + success);
                    serviceState.allowed = success;
                    // Example: with tetherTypeAll 3 and changed {true, false, true}, three
                    // messages go out with arg1 0, 1, 2 and arg2 1, 0, 1.
                    for (int type = 0; type < mService.config.tetherTypeAll; type++) {
                        if (serviceState.changed [type])
                            service.sendMessage (service.obtainMessage (
                                    serviceState.what, type, 1, serviceState));
                        else service.sendMessage (service.obtainMessage (
                                serviceState.what, type, 0, serviceState));
                    }
                }
                {
                    // Runs whenever serviceState is set, even when it carries no handler, and
                    // notifies mService with dialog id -1 and no response.
                    Intent tgsvc = new Intent ();
                    tgsvc.setClass (context, mService.class);
                    tgsvc.putExtra ("dlgId", -1);
                    if (context.startService (tgsvc) == null)
                        Log.d ("Kddi", "Fail to send dialog -1");
                }
            }
        }
    }

    /**
     * Reads hidden framework constants by reflection. Returns true only when the SIM action, SIM
     * key and values, and network type id were all found; a missing data-error action falls back to
     * TetheringDefines.CONSTANT_DATA_ERROR_INTENT.
     * A false result makes MSG_INIT report failure.
     */
    private boolean loadTelephonyConstants() {
        boolean success = false;

        if (TetheringDefines.isRuleSix()) {

            // イベントターゲット取得
            try {
                // Each failed lookup returns false at once, so the fields after it are not read on
                // that call.
                Class<?> intentClass = Class.forName("com.android.internal.telephony.TelephonyIntents");
                Field stateIntent = intentClass.getField("ACTION_SIM_STATE_CHANGED");
                this.simStateAction = (String) stateIntent.get(null);
                if (debug)
                    Log.d(logPrefix + "Kddi", "ACTION_SIM_STATE_CHANGED : " + this.simStateAction);
                if (this.simStateAction == null || this.simStateAction.length() == 0) {
                    Log.d(logPrefix + "Kddi", "Incorrect SIM change intent : " + this.simStateAction);
                    return success;
                }
            } catch (Exception e) {
                Log.d(logPrefix + "Kddi", "No SIM change intent : " + e);
                return success;
            }

            // イベント値を取得
            Class<?> iccClass = null;
            // The SIM key and values are read from IccCard first. If any of those reads throws,
            // all three are read again from IccCardConstants.
            try {
                iccClass = Class.forName("com.android.internal.telephony.IccCard");
                Field keyStatus = iccClass.getField("INTENT_KEY_ICC_STATE");
                this.simStateKey = (String) keyStatus.get(null);
                if (debug)
                Log.d(logPrefix + "Kddi", "ACTION_SIM_STATE_CHANGED : " + this.simStateKey);
                if (this.simStateKey == null || this.simStateKey.length() == 0) {
                    Log.d(logPrefix + "Kddi", "Incorrect SIM change info : " + this.simStateKey);
                    return success;
                }
                Field absentStatus = iccClass.getField("INTENT_VALUE_ICC_ABSENT");
                this.simAbsentValue = (String) absentStatus.get(null);
                if (debug)
                Log.d(logPrefix + "Kddi", "INTENT_VALUE_ICC_ABSENT : " + this.simAbsentValue);
                if (this.simAbsentValue == null || this.simAbsentValue.length() == 0) {
                    Log.d(logPrefix + "Kddi", "Incorrect SIM absent support : " + this.simAbsentValue);
                    return success;
                }
                Field readyStatus = iccClass.getField("INTENT_VALUE_ICC_LOADED");
                this.simLoadedValue = (String) readyStatus.get(null);
                if (debug)
                Log.d(logPrefix + "Kddi", "INTENT_VALUE_ICC_LOADED : " + this.simLoadedValue);
                if (this.simLoadedValue == null || this.simLoadedValue.length() == 0) {
                    Log.d(logPrefix + "Kddi", "Incorrect SIM absent support : " + this.simLoadedValue);
                    return success;
                }

            } catch (Exception e) {
                Log.d(logPrefix + "Kddi", "No SIM change info : " + e);
                try {
                    iccClass = Class.forName("com.android.internal.telephony.IccCardConstants");
                    Field keyStatus = iccClass.getField("INTENT_KEY_ICC_STATE");
                    this.simStateKey = (String) keyStatus.get(null);
                    if (debug)
                    Log.d(logPrefix + "Kddi", "ACTION_SIM_STATE_CHANGED : " + this.simStateKey);
                    if (this.simStateKey == null || this.simStateKey.length() == 0) {
                        Log.d(logPrefix + "Kddi", "Incorrect SIM change info : " + this.simStateKey);
                        return success;
                    }
                    Field absentStatus = iccClass.getField("INTENT_VALUE_ICC_ABSENT");
                    this.simAbsentValue = (String) absentStatus.get(null);
                    if (debug)
                    Log.d(logPrefix + "Kddi", "INTENT_VALUE_ICC_ABSENT : " + this.simAbsentValue);
                    if (this.simAbsentValue == null || this.simAbsentValue.length() == 0) {
                        Log.d(logPrefix + "Kddi", "Incorrect SIM absent support : " + this.simAbsentValue);
                        return success;
                    }
                    Field readyStatus = iccClass.getField("INTENT_VALUE_ICC_LOADED");
                    this.simLoadedValue = (String) readyStatus.get(null);
                    if (debug)
                    Log.d(logPrefix + "Kddi", "INTENT_VALUE_ICC_LOADED : " + this.simLoadedValue);
                    if (this.simLoadedValue == null || this.simLoadedValue.length() == 0) {
                        Log.d(logPrefix + "Kddi", "Incorrect SIM absent support : " + this.simLoadedValue);
                        return success;
                    }

                } catch (Exception ex) {
                    Log.d(logPrefix + "Kddi", "No SIM change info : " + e);
                    return success;
                }
            }

            // フォン
            try {
                // A missing getCurrentPhoneType method is only logged and does not fail the load.
                Class<?> telephonyManagerClass = Class
                        .forName("android.telephony.TelephonyManager");
                this.phoneTypeMethod = telephonyManagerClass.getMethod("getCurrentPhoneType");
            } catch (Exception e) {
                Log.d(logPrefix + "Kddi", "No actual phone type : " + e);
            }
            TelephonyManager manager = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            // Roaming selects SUPL instead of DUN for both the feature string and the network type
            // below. A null TelephonyManager counts as not roaming.
            boolean isRoaming = manager != null ? manager.isNetworkRoaming(): false;

            // 接続要求相当
            try {
                // Failing to read the feature string is only logged and leaves netFeature as it
                // was. Failing to read the type id below clears netFeature and fails the load.
                Class<?> connectivityClass = Class.forName("com.android.internal.telephony.PhoneConstants");
                Field netIf = null;
                if (isRoaming) {
                    netIf = connectivityClass.getField("FEATURE_ENABLE_SUPL");
                } else {
                    netIf = connectivityClass.getField("FEATURE_ENABLE_DUN");
                }
                if (netIf != null) {
                    this.netFeature = (String) netIf.get(null);
                    if (debug)
                        Log.d(logPrefix + "Kddi", "NET_IF : " + this.netFeature);
                } else {
                    Log.d(logPrefix + "Kddi", "Feature for Kddi has not been supported");
                }
            } catch (Exception e) {
                Log.d(logPrefix + "Kddi", "Feature for Kddi has not been supported : " + e);
            }
            try {
                Class<?> connectionClass = Class.forName("android.net.ConnectivityManager");
                Field netIfId = null;
                if (isRoaming) {
                    netIfId = connectionClass.getField("TYPE_MOBILE_SUPL");
                } else {
                    netIfId = connectionClass.getField("TYPE_MOBILE_DUN");
                }
                if (netIfId != null) {
                    // Field.get boxes the static int constant, so the Integer cast holds.
                    this.netTypeId = (Integer) netIfId.get(null);
                    if (debug)
                        Log.d(logPrefix + "Kddi", "NET_IF_ID : " + this.netTypeId);
                } else {
                    Log.d (logPrefix + "Kddi", "Type for Kddi has not been supported");
                    return success;
                }
            } catch (Exception e) {
                Log.d(logPrefix + "Kddi", "Type for Kddi has not been supported : " + e);
                netFeature = null;
                return success;
            }

            // データ接続状態
            try {
                Class<?> intentClass = Class.forName("com.android.internal.telephony.TelephonyIntents");
                Field connErrorAction = intentClass.getField("ACTION_REPORT_DATA_CONNECTION_ERROR_CODE");
                if (connErrorAction != null) {
                    this.dataErrorAction = (String) connErrorAction.get(null);
                    if (debug)
                        Log.d(logPrefix + "Kddi", "ACTION_REPORT_DATA_CONNECTION_ERROR_CODE : " + this.dataErrorAction);
                }
                // Reached only when every required lookup above succeeded.
                success = true;

            } catch (Exception e) {
                // Without the framework action, the fixed fallback is used and the load still
                // counts as successful.
                dataErrorAction = TetheringDefines.CONSTANT_DATA_ERROR_INTENT;
                success = true;
                Log.d(logPrefix + "Kddi", "ACTION_REPORT_DATA_CONNECTION_ERROR_CODE exception", e);
            }
        }
        return success;
    }

    /**
     * ApnRequester of the current check: created in MSG_RX_ALL, then disposed and cleared on each
     * cleanup path.
     */
    private ApnRequester dataConnection = null;
    /**
     * Incremented on each cleanup. The cmd and res messages carry it in arg1, so responses
     * belonging to a disposed request no longer match and are ignored.
     */
    private int sessionId = 0;

    /**
     * When skipping is allowed, only alreadyEnabled is set. Otherwise the runtime setup string is
     * split on commas into up to five parts: skip-or-name, start:end range, target action, fail
     * cause and retry delay; any later parts are ignored. Example: "skip,2:9,no:4,7,30" gives skip
     * true, range 2 to 9, targetType -1 with noValue 4, failCause 7 and retryDelay 30.
     */
    private void readRuntimeSetup () {
        if (TetheringDefines.isRuleSix()) {
            apnName = null;
            skip = false;
            rangeStart = null;
            rangeEnd = null;
            targetType = null;
            noValue = null;
            failCause = null;
            alreadyEnabled = null;
            HtcAllowSkipChecker checker = new HtcAllowSkipChecker(context);
            if (checker.isAllowSkip()) {
                alreadyEnabled = Boolean.TRUE;
            } else {
                String tag = mService.getRuntimeSetup();
                Log.d(logPrefix + "Kddi", "Get runtime setup [" + tag + "] enable=false");
                if (tag != null) {
                    String tags[] = tag.split(",");
                    if (tags != null) {
                        for (int i = 0; i < tags.length; i++) {
                            switch (i) {
                                case 0: {
                                    if (tags[i] != null) {
                                        // Part 0 matches "skip" in any case. A name shorter than
                                        // five characters is dropped and leaves apnName null.
                                        if (tags[i].equalsIgnoreCase("skip")) {
                                            skip = true;
                                        } else if (tags[i].length() >= 5) {
                                            apnName = tags[i];
                                        }
                                    }
                                    break;
                                }
                                case 1:{
                                    if (tags[i] != null) {
                                        String range[] = tags[i].split(":");
                                        if (range != null && range[0] != null) {
                                            rangeStart = null;
                                            try {
                                                // A non-numeric value is swallowed and leaves the
                                                // field null. A range with no colon leaves rangeEnd
                                                // null, because reading range[1] goes out of bounds
                                                // and the exception is caught.
                                                rangeStart = Integer.valueOf(range[0]);
                                            } catch (Exception e) {
                                            }
                                            rangeEnd = null;
                                            try {
                                                rangeEnd = Integer.valueOf(range[1]);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 2:{
                                    if (tags[i] != null) {
                                        String action[] = tags[i].split(":");
                                        if (action != null && action[0] != null) {
                                            // "mobile" and any unrecognised word leave targetType
                                            // null. "any" sets it one past config.maxNetworkType,
                                            // so with a maximum of 20 it becomes 21.
                                            if (action[0].equalsIgnoreCase("mobile")) {
                                                // default dun
                                            } else if (action[0].equalsIgnoreCase("any")) {
                                                targetType = mService.config.maxNetworkType + 1;
                                            } else if (action[0].equalsIgnoreCase("no")) {
                                                targetType = -1;
                                                noValue = null;
                                                try {
                                                    // "no" without a number after the colon leaves
                                                    // noValue null while targetType is still -1.
                                                    noValue = Integer.valueOf(action[1]);
                                                } catch (Exception e) {
                                                }
                                            } else if (action[0].equalsIgnoreCase("fake")) {
                                                targetType = 8;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 3:{
                                    if (tags[i] != null) {
                                        String fail[] = tags[i].split(":");
                                        if (fail != null && fail[0] != null) {
                                            failCause = null;
                                            try {
                                                failCause = Integer.valueOf(fail[0]);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 4:{
                                    if (tags[i] != null) {
                                        String delay[] = tags[i].split(":");
                                        if (delay != null && delay[0] != null) {
                                            retryDelay = null;
                                            try {
                                                retryDelay = Integer.valueOf(delay[0]);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }



    // ----
    // メッセージ処理
    // ----

    // 自ハンドラへ遷移
    private static final int MSG_INIT                   = 0;
    private static final int MSG_ALL                    = 1;

    static final int MSG_SERVICE_START      = 2;
    private static final int MSG_PROV                   = 3;
    private static final int MSG_USER_STOP              = 4;
    private static final int MSG_FAIL                     = 9;
    static final int MSG_RX_ALL                         = 6;

    private static final int MSG_SKIP_ENABLE_CHECK = 501;
    private static final int MSG_RADIO_ENABLE_CHECK = 502;
    /**
     * MSG_FORCE_PERMIT carries a dialog answer: arg1 is the dialog id, a nonzero arg2 means retry,
     * and obj is a String array whose first entry is parsed as the response.
     */
    private static final int MSG_FORCE_PERMIT = 100;


    /**
     * What codes of the command and result messages handed to ApnRequester; arg1 holds the
     * sessionId current when the request was made.
     */
    private static final int APN_CONNECTION_CMD = 7;
    private static final int APN_CONNECTION_RES = 8;

    @Override
    public void handleMessage(Message message) {

        if (TetheringDefines.isRuleSix()) {
            // Records each message code offset by 2000; for example, MSG_FAIL is recorded as 2009.
            mService.recordCode(message.what + 2000);
            Log.d(logPrefix + "Kddi", "Msg " + message.what + ", req=" + active);

            switch (message.what) {
                case MSG_INIT: {
                    // On success nothing else happens here, and the next step comes from MSG_ALL.
                    if (!loadTelephonyConstants()) {
                        sendResultBack(false);
                    }
                    break;
                }

                case MSG_ALL: {
                    serviceState = (StateChange) message.obj;
                    // A check starts only when anyInSecond turns true from false, and is cancelled
                    // when it turns false; if the value did not change, only a debug line is
                    // logged.
                    if (serviceState.anyInFirst != serviceState.anyInSecond) {
                        Log.d(logPrefix + "Kddi", "All check" + " : " + serviceState.anyInSecond);
                        if (serviceState.anyInSecond) {
                            // A repeated start while active is TRUE is ignored. From null or
                            // FALSE, a new check begins.
                            if (active != Boolean.TRUE) {
                                // 確認開始
                                active = Boolean.TRUE;
                                sendEmptyMessage(MSG_SERVICE_START);
                            }
                        } else if (active != null) {
                            // キャンセル
                            if (simReceiver != null) {
                                context.unregisterReceiver(simReceiver);
                                simReceiver = null;
                            }
                            // Also after a failure whose MSG_FAIL is still queued, which then
                            // finds active null.
                            if (receiver != null) {
                                context.unregisterReceiver(receiver);
                                receiver = null;
                                stickyIntent = null;
                            }
                            if (dataConnection != null) {
                                dataConnection.dispose();
                                dataConnection = null;
                            }
                            // Bumping sessionId invalidates any APN responses still queued for the
                            // cancelled request. Dialog 0 is then shown without any result being
                            // reported.
                            sessionId++;
                            active = null;
                            showDialog(0, null);
                        }
                    } else if (debug) Log.i(logPrefix + "Kddi",
                            "Service check not required: " + serviceState.anyInFirst + "->" + serviceState.anyInSecond);
                    break;
                }

                case MSG_SERVICE_START: {
                    if (active == Boolean.TRUE) {
                        // A saved "don't show again" skips the consent dialog. Without UI,
                        // consent is reported as granted directly.
                        if (HtcKddiUI.getDontShowAgain(context))
                            sendEmptyMessage(MSG_PROV);
                        else if (serviceState.showUi)
                            showDialog(1, null);
                        else sendDialogResult (1, Boolean.TRUE);
                    }
                    break;
                }

                case MSG_PROV: {
                    // 進捗ダイアログを表示して設定確認へ
                    if (active == Boolean.TRUE) {
                        // If dialog 2 is answered through MSG_FORCE_PERMIT without retry, the
                        // check stops via MSG_USER_STOP.
                        showDialog(2, null);
                        sendEmptyMessage(MSG_SKIP_ENABLE_CHECK);
                    }
                    break;
                }

                case MSG_USER_STOP: {
                    // Cleans up like a cancel, but also reports failure through sendResultBack
                    // before showing dialog 0.
                    if (active == Boolean.TRUE) {
                        if (debug)
                            Log.d(logPrefix + "Kddi", "User stop");
                        if (simReceiver != null) {
                            context.unregisterReceiver(simReceiver);
                            simReceiver = null;
                        }
                        if (receiver != null) {
                            context.unregisterReceiver(receiver);
                            receiver = null;
                            stickyIntent = null;
                        }
                        if (dataConnection != null) {
                            dataConnection.dispose();
                            dataConnection = null;
                        }
                        sessionId++;
                        active = null;
                        sendResultBack(false);
                        showDialog(0, null);
                    }
                    break;
                }

                // ランタイム設定を読み込み、機内モードを確認
                case MSG_SKIP_ENABLE_CHECK: {
                    if (active == Boolean.TRUE) {
                        readRuntimeSetup();
                        // Skip permission ends the check as a success, with active returned to
                        // null.
                        if (alreadyEnabled == Boolean.TRUE) {
                            active = null;
                            sendResultBack(true);
                            showDialog(0, null);
                        } else {
                            // getInt with default 0 always yields a value, so only a nonzero
                            // airplane setting fails the check. The failure carries retryDelay and
                            // failCause from the runtime setup.
                            Integer enabled = Settings.System.getInt (context.getContentResolver (),
                                    Settings.System.AIRPLANE_MODE_ON, 0);
                            if (enabled != null  && enabled == 0)
                                sendEmptyMessage(MSG_RADIO_ENABLE_CHECK);
                            else {
                                Log.d(logPrefix + "Kddi", "No radio - " + enabled);
                                active = Boolean.FALSE;
                                sendMessage(obtainMessage(MSG_FAIL,
                                        new Object[] {retryDelay, failCause}));
                            }
                        }
                    }
                    break;
                }

                case MSG_RADIO_ENABLE_CHECK: {
                    if (active == Boolean.TRUE) {
                        // A null or false mobile data setting fails the check in the same way as
                        // airplane mode.
                        Boolean enabled = mService.config.getMobileDataSetting (context);
                        if (enabled != null && enabled)
                            sendEmptyMessage(MSG_RX_ALL);
                        else {
                            Log.d(logPrefix + "Kddi", "Can't enable mobile - " + enabled);
                            active = Boolean.FALSE;
                            sendMessage(obtainMessage(MSG_FAIL,
                                    new Object[] {retryDelay, failCause}));
                        }
                    }
                    break;
                }

                case MSG_RX_ALL: {
                    if (active == Boolean.TRUE) {
                        // Both messages are stamped with the current sessionId before the request
                        // is made, and their results are read back with ApnRequester.takeResult.
                        Message cmd = obtainMessage (APN_CONNECTION_CMD, sessionId, 0);
                        Message res = obtainMessage (APN_CONNECTION_RES, sessionId, 0);
                        receiver = new DataErrorReceiver(this);
                        // Passing this handler as scheduler delivers data-error broadcasts on this
                        // handler's thread, in order with the state machine's own messages.
                        stickyIntent = context.registerReceiver (receiver,
                                new IntentFilter(dataErrorAction), null, this);
                        dataConnection = new ApnRequester(logPrefix + "Kddi", context);
                        dataConnection.request (netTypeId, netFeature, cmd, -1,
                                res, 40000, null);
                    }
                    break;
                }

                case APN_CONNECTION_CMD: {
                    // 接続開始・接続中の応答
                    if (active == Boolean.TRUE && message.arg1 == sessionId) {
                        Integer cmd = null;
                        if (dataConnection != null) {
                            cmd = (Integer) ApnRequester.takeResult(message);
                            Log.i(logPrefix + "Kddi", "Connection cmd get " + cmd);
                        }
                        if (cmd != null) {
                            active = Boolean.FALSE;
                            sendMessage(obtainMessage(MSG_FAIL,
                                    new Object[] {retryDelay, failCause}));
                        }
                    }
                    break;
                }

                case APN_CONNECTION_RES: {
                    // 接続開始・接続中の応答
                    if (active == Boolean.TRUE && message.arg1 == sessionId) {
                        Integer result = null;
                        if (dataConnection != null) {
                            result = (Integer) ApnRequester.takeResult(message);
                            Log.i(logPrefix + "Kddi", "Connection get " + result);
                        }
                        if (result != null) {
                            active = Boolean.FALSE;
                            sendMessage(obtainMessage(MSG_FAIL,
                                    new Object [] {retryDelay, result}));
                        } else {
                            if (receiver != null) {
                                context.unregisterReceiver(receiver);
                                receiver = null;
                                stickyIntent = null;
                            }
                            if (dataConnection != null) {
                                dataConnection.isTetheringHoldDUN();
                                dataConnection.dispose();
                                dataConnection = null;
                            }
                            sessionId++;
                            active = Boolean.FALSE;
                            sendResultBack(true);
                            showDialog(0, null);
                        }
                    }
                    break;
                }

                case MSG_FAIL: {
                    // If a cancel has already set active to null before this message is handled,
                    // it does nothing.
                    if (active == Boolean.FALSE) {
                        if (receiver != null) {
                            context.unregisterReceiver(receiver);
                            receiver = null;
                            stickyIntent = null;
                        }
                        if (dataConnection != null) {
                            dataConnection.dispose();
                            dataConnection = null;
                        }
                        sessionId++;
                        sendResultBack(false);
                        // Slot 0 is tested as a network type and slot 1 as a fail cause. Missing
                        // or null slots count as 0, which selects dialog 3. Example: {13, 31}
                        // selects dialog 4 and {14, 11} selects dialog 5.
                        Object [] obj = (Object []) message.obj;
                        int networkType = 0;
                        int failCause = 0;
                        if (obj != null && obj.length == 2) {
                            if (obj [0] != null) networkType = (Integer) obj [0];
                            if (obj [1] != null) failCause = (Integer) obj [1];
                        }
                        int id = 3;
                        if (networkType == 13 && failCause == 31)
                            id = 4;
                        else if (networkType == 14 && failCause == 11)
                            id = 5;
                        active = Boolean.FALSE;
                        showDialog (id, null);
                    }
                    break;
                }

                case MSG_FORCE_PERMIT: {
                    // ダイアログ応答の処理
                    Boolean access = null;
                    try {
                        // Boolean.valueOf gives true only for "true" in any case. A null obj or an
                        // empty array throws, and the catch leaves access null.
                        access = Boolean.valueOf (((String []) message.obj) [0]);
                    } catch (Exception e) {
                    }
                    boolean retry = message.arg2 != 0;
                    Log.d(logPrefix + "Kddi", "Display dialog " + message.arg1 + ", " + retry + ", response=" + access + ", req=" + active);
                    switch (message.arg1) {
                    // Dialog 1 refused or left unanswered ends the check with failure. Accepted
                    // without retry, the check continues to MSG_PROV. Dialog ids other than 1 and
                    // 2 are ignored.
                    case 1:
                        if (access == null || access == false) {
                            active = Boolean.FALSE;
                            sendResultBack(false);
                        } else if (!retry)
                            sendEmptyMessage(MSG_PROV);
                        else sendResultBack(false);
                        break;
                    case 2:
                        if (!retry)
                            sendEmptyMessage(MSG_USER_STOP);
                        else sendResultBack(false);
                        break;
                    }
                    break;
                }

            }
        }
    }

}
