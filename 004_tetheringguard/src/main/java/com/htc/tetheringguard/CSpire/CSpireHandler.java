/*
 * Runs a message-driven state machine that decides whether tethering may go ahead by bringing up
 * the DUN mobile connection. Message 0 loads telephony constants by reflection, and message 1
 * carries a StateChange that starts or tears down a request. A request moves through messages 2
 * and 3 (dialogs), 500 (runtime setup and availability) and 502 (mobile data) to message 6, which
 * registers an ApnStateReceiver and asks ApnRequester for the connection. Replies 7 and 8,
 * data-error broadcasts and refusals lead to 9 or 10, and sendResultBack reports the allowed flag
 * to the StateChange's handler. The requested and generation fields keep these steps from acting
 * twice or on a stale request.
 */
package com.htc.tetheringguard.CSpire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.htc.tetheringguard.ApnRequester;
import com.htc.tetheringguard.HtcAllowSkipChecker;
import com.htc.tetheringguard.StateChange;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CSpireHandler extends Handler {
    /**
     * Copied once from TetheringDefines.debugEnabled; it gates only the verbose logs.
     */
    private final static boolean debug = TetheringDefines.debugEnabled;
    /**
     * Log tag prefix, also read by ApnStateReceiver; a null tag becomes "", and the field stays
     * null when the carrier rule is off at construction.
     */
    String tagPrefix;
    private ApnStateReceiver connectionReceiver;
    private ApnRequester connector;
    /**
     * Request phase: TRUE while a request is worked through, FALSE once an outcome is decided
     * (messages 9 and 10 require it), and null when idle or torn down. The == tests against
     * Boolean.TRUE and Boolean.FALSE hold because every assignment uses those constants or null.
     */
    private Boolean requested;
    /**
     * Bumped on every teardown. Messages 7 and 8 carry the value from when the request was made in
     * arg1 and are ignored once it differs, so replies for a disposed connector cannot act.
     */
    private int generation;
    /**
     * loadRuntimeSetup sets this to TRUE only when the allow-skip check passes and otherwise
     * leaves it null, so messages 500 and 501 go on to their radio checks.
     */
    private Boolean enabled;
    /**
     * Each loadRuntimeSetup call resets the fields from here to noNetworkValue, then refills them
     * from the runtime setup text.
     */
    private String apnName;
    private boolean skipRequested;
    private Integer rangeStart = null;
    private Integer rangeEnd = null;
    /**
     * loadRuntimeSetup does not reset this field, so it keeps its last parsed value when the setup
     * text has no fifth field. It is part of the payload of messages 9 and 10.
     */
    private Integer primaryLimit;
    private Integer secondaryLimit;
    private Integer anyNetworkType;
    private Integer noNetworkValue = null;

    private Integer stateOff = 0;
    private Integer stateOn = 1;
    private Integer statePending = 2;

    private BroadcastReceiver dataReceiver;
    /**
     * Feature name from PhoneConstants.FEATURE_ENABLE_DUN, passed to ApnRequester.request; it is
     * cleared again when the TYPE_MOBILE_DUN lookup throws.
     */
    private String dunFeatureName;
    /**
     * Connection type from ConnectivityManager.TYPE_MOBILE_DUN; it is used to request the
     * connection, to check availability and to match the apnType of data-error broadcasts.
     */
    private int dunNetworkType;
    /**
     * SIM-state extra key and its absent and loaded values, read from IccCard or, failing that,
     * from IccCardConstants.
     */
    private String iccStateKey, iccAbsentValue, iccLoadedValue;
    private String simStateAction;
    /**
     * Action that the receiver is registered for and compares against; package-private because
     * ApnStateReceiver reads it.
     */
    String dataErrorAction;
    /**
     * Sticky broadcast returned when the receiver is registered; it is cleared on teardown and by
     * the first live broadcast the receiver gets.
     */
    Intent stickyIntent;
    private Method phoneTypeMethod;
    /**
     * Set only when the carrier rule holds at construction; every method here checks the rule
     * again before using it.
     */
    private Context context;
    /**
     * StateChange from the latest message 1. showDialog reads its showUi without a null check, so
     * a message 1 must come before any path that shows a dialog.
     */
    private StateChange checkState;

    public CSpireHandler(final String tag, final Context context) {
        if (TetheringDefines.isRuleEightOrAcgCarrier()) {
            this.context = context;
            tagPrefix = tag == null? "" : tag;
        }
    }

    /**
     * Starts mService with this process id, the dialog id and the result as a one-element String
     * array, which holds null when the result is null. Only message 2 calls it, to answer dialog 1
     * with TRUE when no UI is shown; a null return from startService is only logged.
     */
    private void sendDialogResult(final int dialogId, final Boolean result) {
        if (TetheringDefines.isRuleEightOrAcgCarrier()) {
            final String[] response = new String[] {result != null? result.toString() : null};
            final Intent intent = new Intent();
            intent.setClass(context, mService.class);
            intent.putExtra("pId", android.os.Process.myPid());
            intent.putExtra("dlgId", dialogId);
            intent.putExtra("response", response);
            if (context.startService(intent) == null)
                Log.d("CSpire", "Fail to send dialog " + dialogId + " result back - " + result);
        }
    }

    /**
     * Launches HtcCSpireUI in a new task kept out of history and recents, with the dialog id in
     * "id" and the array in "obj". Nothing is shown when the StateChange asks for no UI, and a
     * failed launch is only logged.
     */
    private void showDialog(final int dialogType, final String[] message) {
        if (TetheringDefines.isRuleEightOrAcgCarrier() && checkState.showUi) {
            final Intent intent = new Intent();
            intent.setClass(context, HtcCSpireUI.class);
            intent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
            intent.putExtra("id", dialogType);
            intent.putExtra("obj", message);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Log.d(tagPrefix + "CSpire", "Fail to create dialog: " + e);
            }
        }
    }

    /**
     * Runs on this handler's thread, because message 6 registers the receiver with this handler.
     * Only broadcasts for the DUN type matter, and only while a request is TRUE.
     */
    void handleDataIntent(final Intent intent) {
        if (TetheringDefines.isRuleEightOrAcgCarrier() && requested == Boolean.TRUE) {
            final String type = intent.getStringExtra("apnType");
            if (dunNetworkType == TetheringDefines.apnTypeStringToInt(type)) {
                final int state = intent.getIntExtra("state", -1);
                final int failCause = intent.getIntExtra("failCause", 0);
                final int networkType = intent.getIntExtra("networkType", 0);
                // Only a non-zero failCause ends the request: failCause 0 is just logged and
                // leaves requested TRUE, while failCause 5 posts message 9 with {networkType, 5}.
                final boolean reportState = failCause != 0;
                Log.d(tagPrefix + "CSpire", "NI " + state + ", " + failCause + ", " + networkType);
                if (reportState) {
                    // Setting FALSE before posting makes later 7 and 8 replies, which need TRUE,
                    // do nothing, so only one outcome is reported.
                    requested = Boolean.FALSE;
                    sendMessage(obtainMessage(9, new Object[] {networkType, failCause}));
                }
            }
        }
    }

    /**
     * Sets allowed on the shared StateChange and posts one message per tether type to its handler,
     * with the StateChange's what, the type index in arg1, and in arg2 1 if that type changed or 0
     * if not. Example: with tetherTypeAll 3 and changed {true, false, true}, it posts arg2 values
     * 1, 0, 1. Nothing happens while checkState is null.
     */
    private void sendResultBack(final boolean result) {
        if (TetheringDefines.isRuleEightOrAcgCarrier() && checkState != null) {
            final Handler handler = checkState.handler;
            if (handler != null) {
                Log.d(tagPrefix + "CSpire", "sendResultBack:" + result);
                checkState.allowed = result;
            	for (int ii = 0; ii < mService.config.tetherTypeAll; ii++) {
            		if (checkState.changed[ii]) handler.sendMessage(handler.obtainMessage(checkState.what, ii, 1, checkState));
            		else handler.sendMessage(handler.obtainMessage(checkState.what, ii, 0, checkState));	// No change
            	}
            }

			// Sent whenever checkState is set, even when no handler was notified; it carries
			// dialog id -1 and no response.
			final Intent intent = new Intent();
			intent.setClass(context, mService.class);
			intent.putExtra("dlgId", -1);
			if (context.startService(intent) == null)
				Log.d("CSpire", "Fail to send dialog -1");
        }
    }

    /**
     * Reads, in order, the SIM-state action, the ICC key and values, the optional phone-type
     * method and DUN feature name, the required DUN type, and the data-error action. It returns
     * true only after that last step. Any required step that throws or yields null or an empty
     * string returns false at once and leaves the fields already loaded as they are.
     */
    private boolean loadTelephonyConstants() {
        boolean constantsLoaded = false;
        if (TetheringDefines.isRuleEightOrAcgCarrier()) {
            try {
                final String action = (String) Class.forName("com.android.internal.telephony.TelephonyIntents").getField("ACTION_SIM_STATE_CHANGED").get(null);
                if (debug) Log.d(tagPrefix + "CSpire", "ACTION_SIM_STATE_CHANGED : " + action);
                if (action != null && action.length() != 0) {
                    simStateAction = action;
                } else {
                    Log.d(tagPrefix + "CSpire", "Incorrect SIM change intent : " + action);
                    return false;
                }
            } catch (final Exception e) {
                Log.d(tagPrefix + "CSpire", "No SIM change intent : " + e);
                return false;
            }
            try {
                final Class<?> cardClass = Class.forName("com.android.internal.telephony.IccCard");
                final String key = (String) cardClass.getField("INTENT_KEY_ICC_STATE").get(null);
                if (debug) Log.d(tagPrefix + "CSpire", "ACTION_SIM_STATE_CHANGED : " + key);
                if (key != null && key.length() != 0) {
                    iccStateKey = key;
                } else {
                    Log.d(tagPrefix + "CSpire", "Incorrect SIM change info : " + key);
                    return false;
                }
                final String noSim = (String) cardClass.getField("INTENT_VALUE_ICC_ABSENT").get(null);
                if (debug) Log.d(tagPrefix + "CSpire", "INTENT_VALUE_ICC_ABSENT : " + noSim);
                if (noSim != null && noSim.length() != 0) {
                    iccAbsentValue = noSim;
                } else {
                    Log.d(tagPrefix + "CSpire", "Incorrect SIM absent support : " + noSim);
                    return false;
                }
                final String simReady = (String) cardClass.getField("INTENT_VALUE_ICC_LOADED").get(null);
                if (debug) Log.d(tagPrefix + "CSpire", "INTENT_VALUE_ICC_LOADED : " + simReady);
                if (simReady != null && simReady.length() != 0) {
                    iccLoadedValue = simReady;
                } else {
                    Log.d(tagPrefix + "CSpire", "Incorrect SIM absent support : " + simReady);
                    return false;
                }
            } catch (final Exception e) {
                Log.d(tagPrefix + "CSpire", "No SIM change info : " + e);
                // Second source for the same three ICC values; it overwrites any that IccCard
                // supplied before the failure.
                try {
                    final Class<?> cardClass = Class.forName("com.android.internal.telephony.IccCardConstants");
                    final String key = (String) cardClass.getField("INTENT_KEY_ICC_STATE").get(null);
                    if (debug) Log.d(tagPrefix + "CSpire", "ACTION_SIM_STATE_CHANGED : " + key);
                    if (key != null && key.length() != 0) {
                        iccStateKey = key;
                    } else {
                        Log.d(tagPrefix + "CSpire", "Incorrect SIM change info : " + key);
                        return false;
                    }
                    final String noSim = (String) cardClass.getField("INTENT_VALUE_ICC_ABSENT").get(null);
                    if (debug) Log.d(tagPrefix + "CSpire", "INTENT_VALUE_ICC_ABSENT : " + noSim);
                    if (noSim != null && noSim.length() != 0) {
                        iccAbsentValue = noSim;
                    } else {
                        Log.d(tagPrefix + "CSpire", "Incorrect SIM absent support : " + noSim);
                        return false;
                    }
                    final String simReady = (String) cardClass.getField("INTENT_VALUE_ICC_LOADED").get(null);
                    if (debug) Log.d(tagPrefix + "CSpire", "INTENT_VALUE_ICC_LOADED : " + simReady);
                    if (simReady != null && simReady.length() != 0) {
                        iccLoadedValue = simReady;
                    } else {
                        Log.d(tagPrefix + "CSpire", "Incorrect SIM absent support : " + simReady);
                        return false;
                    }
                } catch (final Exception e2) {
                    Log.d(tagPrefix + "CSpire", "No SIM change info : " + e);
                    return false;
                }
            }
            try {
                // Optional: a missing method is logged and loading goes on.
                final Class<?> telephonyClass = Class.forName("android.telephony.TelephonyManager");
                phoneTypeMethod = telephonyClass.getMethod("getCurrentPhoneType");
            } catch (final Exception e) {
                Log.d(tagPrefix + "CSpire", "No actual phone type : " + e);
            }
            try {
                final Class<?> constClass = Class.forName("com.android.internal.telephony.PhoneConstants");
                final Field field = constClass.getField("FEATURE_ENABLE_DUN");
                if (field != null) {
                    final String feature = (String) field.get(null);
                    dunFeatureName = feature;
                    if (debug) Log.d(tagPrefix + "CSpire", "FEATURE_ENABLE_DUN : " + feature);
                } else Log.d(tagPrefix + "CSpire", "Feature for CSpire has not been supported");
            } catch (final Exception e) {
                Log.d(tagPrefix + "CSpire", "Feature for CSpire has not been supported : " + e);
            }

            try {
                // Required: without the DUN type the load fails, and a thrown lookup also clears
                // the feature name.
                final Class<?> managerClass = Class.forName("android.net.ConnectivityManager");
                final Field field = managerClass.getField("TYPE_MOBILE_DUN");
                if (field != null) {
                    final int type = (Integer) field.get(null);
                    dunNetworkType = type;
                    if (debug) Log.d(tagPrefix + "CSpire", "MOBILE_DUN : " + type);
                } else {
                    Log.d(tagPrefix + "CSpire", "Type for CSpire has not been supported");
                    return false;
                }
            } catch (final Exception e) {
                Log.d(tagPrefix + "CSpire", "Type for CSpire has not been supported : " + e);
                dunFeatureName = null;
                return false;
            }
            try {
                final Class<?> telephonyClass = Class.forName("com.android.internal.telephony.TelephonyIntents");
                final Field field = telephonyClass.getField("ACTION_REPORT_DATA_CONNECTION_ERROR_CODE");
                if (field != null) {
                    final String action = (String) field.get(null);
                    dataErrorAction = action;
                    if (debug) Log.d(tagPrefix + "CSpire", "ACTION_REPORT_DATA_CONNECTION_ERROR_CODE : " + action);
                }
                // Reached even when the error-action field is null; a missing field falls back to
                // TetheringDefines.CONSTANT_DATA_ERROR_INTENT.
                constantsLoaded = true;
            } catch (final Exception e) {
                Log.d(tagPrefix + "CSpire", "ACTION_REPORT_DATA_CONNECTION_ERROR_CODE exception", e);
                dataErrorAction = TetheringDefines.CONSTANT_DATA_ERROR_INTENT;
                constantsLoaded = true;
            }
        }
        return constantsLoaded;
    }

    /**
     * Runs each time message 500 or 501 handles a request. When HtcAllowSkipChecker allows
     * skipping, enabled becomes TRUE and no setup text is read. Otherwise the comma-separated text
     * from mService is parsed by position and enabled stays null.
     */
    private void loadRuntimeSetup() {
        if (TetheringDefines.isRuleEightOrAcgCarrier()) {
            apnName = null;
            skipRequested = false;
            rangeStart = null;
            rangeEnd = null;
            anyNetworkType = null;
            noNetworkValue = null;
            secondaryLimit = null;
            enabled = null;
            HtcAllowSkipChecker htcAllowSkip = new HtcAllowSkipChecker(context);
            if (htcAllowSkip.isAllowSkip()) {
                enabled = Boolean.TRUE;
            } else {
                final String setupText = mService.getRuntimeSetup();
                Log.d(tagPrefix + "CSpire", "Get runtime setup [" + setupText + "] enable=false");
                if (setupText != null) {
                    // Example: "myapn1,10:20,no:5,3" gives apnName myapn1, range 10 to 20,
                    // anyNetworkType -1 with noNetworkValue 5, and secondaryLimit 3, and leaves
                    // primaryLimit as before. Fields past the fifth are ignored.
                    final String[] setup = setupText.split(",");
                    if (setup != null)
                        for (int ii = 0; ii < setup.length; ii++) {
                            switch (ii) {
                            case 0: // APN name or "skip"
                                if (setup[ii] != null) {
                                    if (setup[ii].equalsIgnoreCase("skip")) skipRequested = true;
                                    else if (setup[ii].length() >= 5) apnName = setup[ii];
                                }
                                break;

                            case 1: // range as start:end
                                if (setup[ii] != null) {
                                    final String[] range = setup[ii].split(":");
                                    if (range != null && range[0] != null) {
                                        try { rangeStart = Integer.valueOf(range[0]); } catch (final Exception e) { rangeStart = null; }
                                        // A range without an end, such as "10", throws on
                                        // range[1]; the catch leaves rangeEnd null while
                                        // rangeStart is 10.
                                        try { rangeEnd = Integer.valueOf(range[1]); } catch (final Exception e) { rangeEnd = null; }
                                    }
                                }
                                break;

                            case 2: // network type
                                if (setup[ii] != null) {
                                    final String[] anyType = setup[ii].split(":");
                                    // "any" stores one past the configured maximum network type;
                                    // any other word leaves anyNetworkType null.
                                    if (anyType != null && anyType[0] != null) {
                                        if (anyType[0].equalsIgnoreCase("mobile"));	// "mobile" keeps the default
                                        else if (anyType[0].equalsIgnoreCase("any")) anyNetworkType = mService.config.maxNetworkType + 1;
                                        else if (anyType[0].equalsIgnoreCase("no")) {
                                            anyNetworkType = -1;
                                            // "no" without a number after the colon leaves
                                            // noNetworkValue null.
                                            try { noNetworkValue = Integer.valueOf(anyType[1]); } catch (final Exception e) { noNetworkValue = null; }
                                        } else if (anyType[0].equalsIgnoreCase("fake")) anyNetworkType = 8;
                                    }
                                }
                                break;
                            case 3: // secondary limit
                                if (setup[ii] != null) {
                                    final String[] limit = setup[ii].split(":");
                                    if (limit != null && limit[0] != null) {
                                        try { secondaryLimit = Integer.valueOf(limit[0]); } catch (final Exception e) { secondaryLimit = null; }
                                    }
                                }
                                break;
                            case 4: // primary limit
                                if (setup[ii] != null) {
                                    final String[] limit = setup[ii].split(":");
                                    if (limit != null && limit[0] != null) {
                                        try { primaryLimit = Integer.valueOf(limit[0]); } catch (final Exception e) { primaryLimit = null; }
                                    }
                                }
                                break;
                            default:
                                break;
                            }
                        }
                }
            }
        }
    }

    @Override
    public void handleMessage(final Message msg) {
        if (TetheringDefines.isRuleEightOrAcgCarrier()) {
            // Records every message offset by 2000, so message 500 is recorded as 2500.
            mService.recordCode(msg.what + 2000);
            Log.d(tagPrefix + "CSpire", "Msg " + msg.what + ", req=" + requested);
            switch (msg.what) {
            case 0:
                // A failed load is reported as not allowed; before any message 1, sendResultBack
                // does nothing.
                if (!loadTelephonyConstants()) {
                    sendResultBack(false);
                }
                break;
            case 1:
				checkState = (StateChange)msg.obj;
				// Only a change between the StateChange's first and second flags matters. A rising
				// change starts a request unless one is already TRUE, so a finished (FALSE)
				// request starts again; a falling change tears down.
				if (checkState.anyInFirst != checkState.anyInSecond) {
	                Log.d(tagPrefix + "CSpire", "All check : " + checkState.anyInSecond);
					if (checkState.anyInSecond) {
						if (requested != Boolean.TRUE) {
							requested = Boolean.TRUE;
							sendEmptyMessage(2);
						}
					} else {
		                // Teardown runs only if a request exists, and requested returns to null. The
		                // receivers and connector are released also after a failure whose 9 or 10 is
		                // still queued, which then finds requested null.
		                if (requested != null) {
		                	if (dataReceiver != null) {
		                		context.unregisterReceiver(dataReceiver);
		                		dataReceiver = null;
		                	}
		                	if (connectionReceiver != null) {
		                		context.unregisterReceiver(connectionReceiver);
		                		connectionReceiver = null;
		                		stickyIntent = null;
		        			}
		            		if (connector != null) {
		            			connector.dispose();
		            			connector = null;
		            		}
		                	++generation;
		                	requested = null;
			                showDialog(0, null);
		                }
					}
				} else if (debug) Log.i(tagPrefix + "CSpire", "Service check not required: " + checkState.anyInFirst + "->" + checkState.anyInSecond);
				break;
			// With UI, dialog 1 is shown. Otherwise the code behaves as if the user accepted
			// dialog 1.
			case 2:
				if (requested == Boolean.TRUE) {
					if (checkState.showUi) {
						showDialog(1, null);
					} else {
						sendDialogResult(1, Boolean.TRUE);
					}
				}
				break;
            case 3:
                // Reached after dialog 1 is accepted. Dialog 2 is launched, and the setup checks
                // start at once through message 500 without waiting for any answer to dialog 2.
                if (requested == Boolean.TRUE) {
                    showDialog(2, null);
                    sendEmptyMessage(500);
                }
                break;

            case 4:	// user stop action
            	// Reached when dialog 2 is answered without a quit request. Same teardown as
            	// message 1, but this one also reports not allowed.
            	if (requested == Boolean.TRUE) {
            		if (debug) Log.d(tagPrefix + "CSpire", "User stop");
            		if (dataReceiver != null) {
            			context.unregisterReceiver(dataReceiver);
            			dataReceiver = null;
            		}
            		if (connectionReceiver != null) {
                		context.unregisterReceiver(connectionReceiver);
                		connectionReceiver = null;
                		stickyIntent = null;
        			}
            		if (connector != null) {
            			connector.dispose();
            			connector = null;
            		}
            		++generation;
            		requested = null;
            		sendResultBack(false);
            		showDialog(0, null);
            	}
            	break;
            case 6:	// request the DUN connection
                // Both reply messages capture the current generation. Because the receiver is
                // registered with this handler as scheduler, its broadcasts arrive on this thread
                // and never run alongside handleMessage.
                if (requested == Boolean.TRUE) {
                    final Message command = obtainMessage(7, generation, 0);
                    final Message callback = obtainMessage(8, generation, 0);
                    connectionReceiver = new ApnStateReceiver(this);
                    stickyIntent = context.registerReceiver(connectionReceiver, new IntentFilter(dataErrorAction), null, this);
                    connector = new ApnRequester(tagPrefix + "CSpire", context);
                    connector.request(dunNetworkType, dunFeatureName, command, -1, callback, 40000, null);
                }
                break;
            case 7:
            	// Reply to the command message. A non-null result ends the request with message 10
            	// and the two limits. A null result, or a missing connector, leaves the request
            	// waiting for message 8 or a broadcast.
            	if (requested == Boolean.TRUE && msg.arg1 == generation) {
                	final Integer result;
                	if (connector != null) {
                		result = (Integer) ApnRequester.takeResult(msg);
                		Log.i(tagPrefix + "CSpire", "Connection cmd get " + result);
                	} else result = null;
                	if (result != null) {
                		requested = Boolean.FALSE;
                		sendMessage(obtainMessage(10, new Object[] {primaryLimit, secondaryLimit}));
                	}
                }
                break;
            case 8:
                // Reply to the callback message. A non-null result ends the request with message
                // 9. A null result tears down, sets FALSE and reports allowed; apart from the
                // allow-skip shortcut in 500 and 501, this is the only place that reports true.
                if (requested == Boolean.TRUE && msg.arg1 == generation) {
                	final Integer result;
                	if (connector != null) {
                		result = (Integer) ApnRequester.takeResult(msg);
                		Log.i(tagPrefix + "CSpire", "Connection get " + result);
                	} else result = null;
                	if (result != null) {
                		requested = Boolean.FALSE;
                		sendMessage(obtainMessage(9, new Object[] {primaryLimit, result}));
                    } else {
                		if (connectionReceiver != null) {
                    		context.unregisterReceiver(connectionReceiver);
                    		connectionReceiver = null;
                    		stickyIntent = null;
            			}
                		if (connector != null) {
                			connector.dispose();
                			connector = null;
                		}
                		++generation;
                		requested = Boolean.FALSE;
                		sendResultBack(true);
                		showDialog(0, null);
                	}
				}
                break;
            case 9: // Got network failure
                // Posted by handleDataIntent or message 8 with different arrays in obj, which are
                // not read here. The teardown matches message 10 and differs only in the dialog
                // shown.
                if (requested == Boolean.FALSE) {
                    if (connectionReceiver != null) {
                        context.unregisterReceiver(connectionReceiver);
                        connectionReceiver = null;
                        stickyIntent = null;
                    }
                    if (connector != null) {
                        connector.dispose();
                        connector = null;
                    }
                    ++generation;
                    sendResultBack(false);
                    requested = Boolean.FALSE;
                    showDialog(6, null);
                }
                break;
            case 10:
                // Posted by messages 7, 500, 501 and 502, each of which sets requested FALSE
                // first; the limits in obj are not read here.
                if (requested == Boolean.FALSE) {
                    if (connectionReceiver != null) {
                        context.unregisterReceiver(connectionReceiver);
                        connectionReceiver = null;
                        stickyIntent = null;
                    }
                    if (connector != null) {
                        connector.dispose();
                        connector = null;
                    }
                    ++generation;
                    sendResultBack(false);
                    requested = Boolean.FALSE;
                    showDialog(3, null);
                }
                break;
            case 100: { // dialog response
				// arg1 is the dialog id, a non-zero arg2 asks to quit, and obj is the response
				// array. A bad cast or an empty array leaves result null. Boolean.valueOf turns
				// any text other than a case-insensitive "true", including a null entry, into
				// FALSE. This case does not check requested.
				Boolean result = null;
				try {
					final String response[] = (String[]) msg.obj;
					result = Boolean.valueOf(response[0]);
				} catch (final Exception e) {}
				final boolean quitRq = msg.arg2 != 0;
				Log.d(tagPrefix + "CSpire", "Display dialog " + msg.arg1 + ", " + quitRq + ", response=" + result + ", req=" + requested);
				switch (msg.arg1) {
				case 1:
					// Dialog 1: only TRUE without a quit request goes on to message 3, and
					// anything else ends the request as FALSE and reports not allowed. Example:
					// response {"True"} with arg2 0 posts message 3.
					if (result == null || !result) {
						requested = Boolean.FALSE;
						sendResultBack(false);
					} else if (!quitRq)	sendEmptyMessage(3);
					else {
						requested = Boolean.FALSE;
						sendResultBack(false);
					}
					break;
                case 2:
                    // Dialog 2: with no quit request, message 4 runs the user stop. A quit request
                    // only reports not allowed and leaves requested and the connection as they
                    // are.
                    if (!quitRq) sendEmptyMessage(4);
                    else sendResultBack(false);
				    break;
				default:
				    break;
				}
				break;
            }
            case 500:
                if (requested == Boolean.TRUE) {
                    // With allow-skip, the request goes idle and reports allowed without any
                    // connection. Otherwise the DUN type must be available. If no
                    // ConnectivityManager is returned, requested stays TRUE and nothing more is
                    // posted.
                    loadRuntimeSetup();
                    if (enabled == Boolean.TRUE) {
                        requested = null; sendResultBack(true); showDialog(0, null);
                    } else {
                        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (manager != null) {
                            final NetworkInfo info = manager.getNetworkInfo(dunNetworkType);
	                        final boolean available = info != null? info.isAvailable() : false;
	                        Log.d(tagPrefix + "CSpire", "isAvailable:" + available + ", " + dunNetworkType);
                        	if (available) sendEmptyMessage(502);
                        	else { requested = Boolean.FALSE; sendMessage(obtainMessage(10, new Object[] {primaryLimit, secondaryLimit})); }
                        }
                    }
                }
                break;
            case 501: // Check airplane mode
                // Same allow-skip shortcut as message 500, but this one checks airplane mode: a
                // setting of 0 goes on to message 502, and any other value refuses with message
                // 10.
                if (requested == Boolean.TRUE) {
                    loadRuntimeSetup();
                    if (enabled == Boolean.TRUE) {
                        requested = null; sendResultBack(true); showDialog(0, null);
                    } else {
                        final Integer airMode = Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0);	// Settings.System.AIRPLANE_MODE_ON
                        if (airMode != null && airMode.intValue() == 0) {
                            sendEmptyMessage(502);
                        } else {
                            Log.d(tagPrefix + "CSpire", "No radio - " + airMode);
                            requested = Boolean.FALSE;
                            sendMessage(obtainMessage(10, new Object[] {primaryLimit, secondaryLimit}));
                        }
                    }
                    break;

                }
                break;
            case 502: {
                if (requested == Boolean.TRUE) {
                    // Mobile data must be TRUE to request the connection; a null or false setting
                    // refuses with message 10.
                    Boolean mobileEnabled = mService.config.getMobileDataSetting(context);
                    if (mobileEnabled != null && mobileEnabled.booleanValue()) sendEmptyMessage(6);
                    else {
                        Log.d(tagPrefix + "CSpire", "Can't enable mobile - " + mobileEnabled);
                        requested = Boolean.FALSE;
                        sendMessage(obtainMessage(10, new Object[] {primaryLimit, secondaryLimit}));
                    }
                }
                break;
            }
            default:
                break;
            } // End of msg.what switch
        } // CSpire
    }
}
