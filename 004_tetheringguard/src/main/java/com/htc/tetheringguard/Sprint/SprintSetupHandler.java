/*
 * Decides, through a chain of messages on one handler, whether a tethering state change is
 * allowed, and does so only when one of the two rules in TetheringDefines holds.
 * MSG_SPC_INITIALIZE must run first to read the framework constants by reflection. A StateChange
 * whose anyInSecond becomes true starts the chain, which reads the runtime setup and tests phone
 * type, airplane mode and mobile data. It then requests the DUN connection through ApnRequester
 * while a receiver watches for data error broadcasts. requestState gates every step (TRUE running,
 * FALSE failed, null idle), and sessionId drops replies from a request already torn down. Each
 * outcome goes back through sendResultBack to the StateChange's handler and, through showDialog,
 * to the dialog activity.
 */
package com.htc.tetheringguard.Sprint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.htc.tetheringguard.ApnRequester;
import com.htc.tetheringguard.FrameworkDetector;
import com.htc.tetheringguard.HtcAllowSkipChecker;
import com.htc.tetheringguard.StateChange;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SprintSetupHandler extends Handler
{
	/**
	 * Log tag suffix.
	 */
	static final String TAG_SPC = "Spc";

	/**
	 * Handler messages.
	 */
	static final int MSG_SPC_INITIALIZE = 0;
	static final int MSG_SPC_STATE_CHANGED = 1;
	static final int MSG_SPC_ENTER_CHECKS = 2;
	static final int MSG_SPC_CHECK_RADIO = 3;
	static final int MSG_SPC_READY_TO_STOP = 4;
	static final int MSG_SPC_CHECK_SIM = 5;
	static final int MSG_SPC_DID_CHECK_SIM = 6;
	/**
	 * Messages 8 to 11 follow the DUN connection request: result and error replies carry the
	 * sessionId in arg1, and CONNECTION_FAILED carries the failure reason in obj.
	 */
	static final int MSG_SPC_ENABLE_CONNECTION = 8;
	static final int MSG_SPC_CONNECTION_RESULT = 9;
	static final int MSG_SPC_CONNECTION_ERROR = 10;
	static final int MSG_SPC_CONNECTION_FAILED = 11;
	/**
	 * Carries a dialog response: arg1 is the dialog id, arg2 nonzero means yes, and obj may hold a
	 * String array whose first element parses as a Boolean.
	 */
	static final int MSG_SPC_DIALOG_RESPONSE = 100;
	static final int MSG_SPC_RESPONSE_GSM = 301;
	static final int MSG_SPC_RESPONSE_OTHER = 302;
	static final int MSG_SPC_CHECK_RADIO_SDK = 701;
	static final int MSG_SPC_ENABLE_RADIO = 702;

	/**
	 * Dialog identifiers reported back in the dialog response.
	 */
	static final int DIALOG_QUESTION = 1;
	/**
	 * Ids 3 to 10 chosen in MSG_SPC_CONNECTION_FAILED are only shown; responses are acted on for
	 * these two ids alone.
	 */
	static final int DIALOG_CHECK = 2;

	/**
	 * Change/enable debug trace.
	 */
	private final static boolean debug = TetheringDefines.debugEnabled;

	/**
	 * Context.
	 */
	private Context context;

	/**
	 * Message Tag.
	 */
	String logTag;

	/**
	 * SIM state change receiver.
	 */
	private BroadcastReceiver simStateReceiver;

	/**
	 * SIM state change intent action name.
	 */
	String simStateAction;

	/**
	 * SIM state change intent key name.
	 */
	String iccStateKey;

	/**
	 * SIM state change intent absent value name.
	 */
	String iccAbsentValue;

	/**
	 * SIM state change intent loaded value name.
	 */
	String iccLoadedValue;

	/**
	 * The SIM is being waited for.
	 */
	boolean simStatePending;

	/**
	 * The last SIM state value.
	 */
	Boolean simStateValue;

	/**
	 * First slot index.
	 */
	private Integer firstSlot = 0;

	/**
	 * Second slot index.
	 */
	private Integer secondSlot = 1;

	/**
	 * Third slot index.
	 */
	private Integer thirdSlot = 2;

	/**
	 * Current check request.
	 */
	private StateChange checkState;

	/**
	 * Connection requester.
	 */
	private ApnRequester connectionHelper;

	/**
	 * Data error broadcast receiver.
	 */
	private DataErrorReceiver dataErrorReceiver;

	/**
	 * Data error intent action name from the framework.
	 */
	String dataErrorAction;

	/**
	 * The last sticky intent returned on receiver registration is stored here.
	 * The receiver sets this field to null.
	 */
	Intent stickyIntent;

	/**
	 * DUN feature name from the framework.
	 */
	private String featureDun;

	/**
	 * DUN network type from the framework.
	 */
	private int mobileDunType;

	/**
	 * System's phone manager.
	 */
	private TelephonyManager phoneManager;

	/**
	 * Method to get the current phone type, if present.
	 */
	private Method getPhoneTypeMethod;

	/**
	 * Current request state, NULL is idle, TRUE means running and FALSE means stop.
	 */
	private Boolean requestState;

	/**
	 * Current session ID used to check any old messages.
	 */
	private int sessionId;

	/**
	 * Generic setup name from the runtime setup.
	 */
	private String setupName;

	/**
	 * If set then skip the setup.
	 */
	private boolean skipSetup;

	/**
	 * First value of the second setup parameter.
	 */
	private Integer firstValue;

	/**
	 * Second value of the second setup parameter.
	 */
	private Integer secondValue;

	/**
	 * Network type override from the setup.
	 */
	private Integer setupType;

	/**
	 * Parameter of the "no" network option.
	 */
	private Integer noParam;

	/**
	 * Fail code reported when the connection fails.
	 */
	private Integer failCode;

	/**
	 * Skip was allowed for this device.
	 */
	private Boolean alreadyEnabled;

	/**
	 * The user stopped the check.
	 */
	private boolean stopRequested = false;

	/**
	 * Constructor saves current context.
	 */
	public SprintSetupHandler(String logTag, Context context)
	{
		// Context and tag are stored only when one of the two rules holds, and every other method
		// tests the same condition first, so otherwise the handler does nothing. A null tag
		// becomes empty so log tags never contain "null".
		if (TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
		{
			this.context = context;
			this.logTag = logTag != null ? logTag : "";
		}
	}

	/**
	 * Used to show a dialog activity.
	 */
	private void showDialog(int id, String[] errorTexts)
	{
		// checkState must already be set by MSG_SPC_STATE_CHANGED, or this throws. When
		// checkState.showUi is false, no dialog is shown.
		if ((TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo()) && checkState.showUi)
		{
			// The activity gets the dialog id as "id" and the text array as "obj"; every call in
			// this class passes null texts.
			Intent intent = new Intent();
			intent.setClass(context, HtcSprintUI.class);
			// NEW_TASK lets a non-activity context start it, and NO_HISTORY with
			// EXCLUDE_FROM_RECENTS keeps the dialog out of the back stack and the recents list.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra("id", id);
			intent.putExtra("obj", errorTexts);
			try
			{
				context.startActivity(intent);
			}
			catch (Exception x)
			{
				Log.d(logTag + TAG_SPC, "Fail to create dialog: " + x);
			}
		}
	}

	/**
	 * Common handler for both Rule types checks error code from the intents and notifies about problem.
	 */
	void handleDataError(Intent intent)
	{
		// Acts only while a check is running. A broadcast for another APN type, or one whose
		// failCause is 0 or absent, is ignored.
		if ((TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo()) && requestState == Boolean.TRUE)
		{
			String type = intent.getStringExtra("apnType");
			int t = TetheringDefines.apnTypeStringToInt(type);
			if (mobileDunType == t)
			{
				int s = intent.getIntExtra("state", -1);
				int f = intent.getIntExtra("failCause", 0);
				int n = intent.getIntExtra("networkType", 0);
	
				Log.d(logTag + TAG_SPC, "NI " + s + ", " + f + ", " + n);
				if (f != 0)
				{
					// Setting FALSE first makes queued connection replies and later error
					// broadcasts skip, and lets MSG_SPC_CONNECTION_FAILED, which requires FALSE,
					// run with the cause as its reason.
					requestState = Boolean.FALSE;
					sendMessage(obtainMessage(MSG_SPC_CONNECTION_FAILED, Integer.valueOf(f)));
				}
			}
		}
	}

	/**
	 * Used to register receiver for the SIM state change intent.
	 */
	private void registerSimReceiver(Handler h)
	{
		// Registers only once: while a receiver exists the call does nothing and the last value is
		// kept. Clearing simStateValue first means only a broadcast received after this
		// registration can set it.
		if ((TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo()) && simStateReceiver == null)
		{
			simStateValue = null;
			simStateReceiver = new SimStateReceiver(this);

			IntentFilter filter = new IntentFilter();
			filter.addAction(simStateAction);
			// Passing h makes onReceive run on that handler's thread, so the receiver cannot run
			// while handleMessage is touching the SIM fields.
			context.registerReceiver(simStateReceiver, filter, null, h);
		}
	}

	/**
	 * Used to send back the check result.
	 */
	private void sendResultBack(boolean result)
	{
		// Needs checkState, so before the first MSG_SPC_STATE_CHANGED nothing is sent.
		if ((TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo()) && checkState != null)
		{
			Log.d(logTag + TAG_SPC, "sendResultBack:" + result);
			Handler h = checkState.handler;
			if (h != null)
			{
				// allowed is set on the shared StateChange before any message goes out, because
				// each message carries that same object.
				checkState.allowed = result;
				// One message per tether type index: arg1 is the index and arg2 is 1 when that
				// type changed, else 0. For example, with three types and only index 1 changed,
				// arg2 runs 0, 1, 0.
				for (int ii = 0; ii < FrameworkDetector.tetherTypeAll; ii++)
				{
					if (checkState.changed[ii])
						h.sendMessage(h.obtainMessage(checkState.what, ii, 1, checkState));
					else
						h.sendMessage(h.obtainMessage(checkState.what, ii, 0, checkState));
				}
			}
			// The service is started with dlgId -1 even when the StateChange has no handler; a
			// null return is only logged.
			Intent intent = new Intent();
			intent.setClass(context, mService.class);
			intent.putExtra("dlgId", -1);

			if (context.startService(intent) == null)
				Log.d("Spc", "Fail to send dialog -1");
		}
	}

	/**
	 * Get required constants text. 
	 * 
	 * @return The operation result.
	 */
	private boolean initReflectedConstants()
	{
		// Reads hidden framework constants by reflection. Returns true only if every required
		// lookup succeeds: SIM action, ICC key, absent value, loaded value and DUN type. A missing
		// data error action falls back to TetheringDefines.CONSTANT_DATA_ERROR_INTENT.
		boolean result = false;

		if (TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
		{
			try
			{
				Class<?> phoneIntentsClass = Class.forName("com.android.internal.telephony.TelephonyIntents");
				Field field = phoneIntentsClass.getField("ACTION_SIM_STATE_CHANGED");
				simStateAction = (String)field.get(null);
				if (debug)
					Log.d(logTag + TAG_SPC, "ACTION_SIM_STATE_CHANGED : " + simStateAction);
				if (simStateAction == null || simStateAction.length() == 0)
				{
					Log.d(logTag + TAG_SPC, "Incorrect SIM change intent : " + simStateAction);
					return false;
				}
			}
			catch (Exception x)
			{
				Log.d(logTag + TAG_SPC, "No SIM change intent : " + x);
				return false;
			}
	
			// Any exception here, such as a missing class or field, retries all three lookups on
			// the second class below; a field that exists but is null or empty returns false
			// without a retry.
			try
			{
				Class<?> phoneIccClass = Class.forName("com.android.internal.telephony.IccCard");
				Field field = phoneIccClass.getField("INTENT_KEY_ICC_STATE");
				iccStateKey = (String)field.get(null);
				if (debug)
					Log.d(logTag + TAG_SPC, "ACTION_SIM_STATE_CHANGED : " + iccStateKey);
				if (iccStateKey == null || iccStateKey.length() == 0)
				{
					Log.d(logTag + TAG_SPC, "Incorrect SIM change info : " + iccStateKey);
					return false;
				}
	
				field = phoneIccClass.getField("INTENT_VALUE_ICC_ABSENT");
				iccAbsentValue = (String)field.get(null);
				if (debug)
					Log.d(logTag + TAG_SPC, "INTENT_VALUE_ICC_ABSENT : " + iccAbsentValue);
				if (iccAbsentValue == null || iccAbsentValue.length() == 0)
				{
					Log.d(logTag + TAG_SPC, "Incorrect SIM absent support : " + iccAbsentValue);
					return false;
				}
	
				field = phoneIccClass.getField("INTENT_VALUE_ICC_LOADED");
				iccLoadedValue = (String)field.get(null);
				if (debug)
					Log.d(logTag + TAG_SPC, "INTENT_VALUE_ICC_LOADED : " + iccLoadedValue);
				if (iccLoadedValue == null || iccLoadedValue.length() == 0)
				{
					Log.d(logTag + TAG_SPC, "Incorrect SIM absent support : " + iccLoadedValue);
					return false;
				}
			}
			catch (Exception x)
			{
				Log.d(logTag + TAG_SPC, "No SIM change info : " + x);

				try
				{
					Class<?> phoneIccClass = Class.forName("com.android.internal.telephony.IccCardConstants");
					Field field = phoneIccClass.getField("INTENT_KEY_ICC_STATE");
					iccStateKey = (String)field.get(null);
					if (debug)
						Log.d(logTag + TAG_SPC, "ACTION_SIM_STATE_CHANGED : " + iccStateKey);
					if (iccStateKey == null || iccStateKey.length() == 0)
					{
						Log.d(logTag + TAG_SPC, "Incorrect SIM change info : " + iccStateKey);
						return false;
					}
		
					field = phoneIccClass.getField("INTENT_VALUE_ICC_ABSENT");
					iccAbsentValue = (String)field.get(null);
					if (debug)
						Log.d(logTag + TAG_SPC, "INTENT_VALUE_ICC_ABSENT : " + iccAbsentValue);
					if (iccAbsentValue == null || iccAbsentValue.length() == 0)
					{
						Log.d(logTag + TAG_SPC, "Incorrect SIM absent support : " + iccAbsentValue);
						return false;
					}
		
					field = phoneIccClass.getField("INTENT_VALUE_ICC_LOADED");
					iccLoadedValue = (String)field.get(null);
					if (debug)
						Log.d(logTag + TAG_SPC, "INTENT_VALUE_ICC_LOADED : " + iccLoadedValue);
					if (iccLoadedValue == null || iccLoadedValue.length() == 0)
					{
						Log.d(logTag + TAG_SPC, "Incorrect SIM absent support : " + iccLoadedValue);
						return false;
					}
				}
				catch (Exception xx)
				{
					Log.d(logTag + TAG_SPC, "No SIM change info : " + x);
					return false;
				}
			}

			// The hidden phone type getter is optional: if it is absent, MSG_SPC_CHECK_RADIO falls
			// back to getPhoneType.
			try
			{
				Class<?> tm = Class.forName("android.telephony.TelephonyManager");
				getPhoneTypeMethod = tm.getMethod("getCurrentPhoneType");
			}
			catch (Exception x)
			{
				Log.d(logTag + TAG_SPC, "No actual phone type : " + x);
			}
	
			// A missing DUN feature name is not fatal; featureDun stays null and is passed as null
			// to the connection request.
			try
			{
				Class<?> c = Class.forName("com.android.internal.telephony.PhoneConstants");
				Field f = c.getField("FEATURE_ENABLE_DUN");
				if (f != null)
				{
					featureDun = (String)f.get(null);
					if (debug)
						Log.d(logTag + TAG_SPC, "FEATURE_ENABLE_DUN : " + featureDun);
				}
				else
					Log.d(logTag + TAG_SPC, "Feature for Sprint has not been supported");
			}
			catch (Exception x)
			{
				Log.d(logTag + TAG_SPC, "Feature for Sprint has not been supported : " + x);
			}
	
			try
			{
				Class<?> c = Class.forName("android.net.ConnectivityManager");
				Field f = c.getField("TYPE_MOBILE_DUN");
				if (f != null)
				{
					// The boxed static int is unboxed here; any failure also clears featureDun and
					// fails the whole read.
					mobileDunType = (Integer)f.get(null);
					if (debug)
						Log.d(logTag + TAG_SPC, "MOBILE_DUN : " + mobileDunType);
				}
				else
				{
					Log.d(logTag + TAG_SPC, "Type for Sprint has not been supported");
					return false;
				}
			}
			catch (Exception x)
			{
				Log.d(logTag + TAG_SPC, "Type for Sprint has not been supported : " + x);
				featureDun = null;
				return false;
			}
	
			/* Data Error intent name. */
			try
			{
				Class<?> c = Class.forName("com.android.internal.telephony.TelephonyIntents");
				Field f = c.getField("ACTION_REPORT_DATA_CONNECTION_ERROR_CODE");
				if (f != null)
				{
					dataErrorAction = (String)f.get(null);
					if (debug)
						Log.d(logTag + TAG_SPC, "ACTION_REPORT_DATA_CONNECTION_ERROR_CODE : " + dataErrorAction);
				}
				// Both branches return true. A field whose value is null leaves dataErrorAction
				// null, which later fails MSG_SPC_ENABLE_RADIO.
				result = true;
			}
			catch (Exception x)
			{
				Log.d(logTag + TAG_SPC, "ACTION_REPORT_DATA_CONNECTION_ERROR_CODE exception", x);
				dataErrorAction = TetheringDefines.CONSTANT_DATA_ERROR_INTENT;
				result = true;
			}
		}
		return result;
	}

	/**
	 * Parses the comma-separated runtime setup unless the skip checker allows skipping, in which
	 * case only alreadyEnabled is set. Field 0 is a name or "skip", field 1 is "first:second",
	 * field 2 is a network type word and field 3 is a fail code; later fields are ignored. For
	 * example "skip,3:4,no:7,33" gives skipSetup true, firstValue 3, secondValue 4, setupType -1,
	 * noParam 7 and failCode 33.
	 */
	private void readRuntimeSetup()
	{
		if (TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
		{
			/* Our local runtime settings. */
			setupName = null;
			// Every field is reset first, so values from an earlier check never carry into this
			// one.
			skipSetup = false;
			firstValue = null;
			secondValue = null;
			setupType = null;
			noParam = null;
			failCode = null;
			alreadyEnabled = null;
	
			HtcAllowSkipChecker checker = new HtcAllowSkipChecker(context);
	
			if (checker.isAllowSkip())
				alreadyEnabled = Boolean.TRUE;
			else
			{
				// With no setup string every field stays null; a null failCode later counts as a
				// reason other than 0x21 when MSG_SPC_CONNECTION_FAILED picks its dialog.
				String setup = mService.getRuntimeSetup();
	
				Log.d(logTag + TAG_SPC, "Get runtime setup [" + setup + "] enable=false");
	
				if (setup != null)
				{
					String[] parts = setup.split(",");
					if (parts != null)
					{
						for (int ii = 0; ii < parts.length; ii++)
						{
							switch (ii)
							{
								case 0:
									if (parts[ii] != null)
									{
										// A case-insensitive "skip" sets the flag, other text of
										// at least five characters becomes the name, and shorter
										// text such as "abc" is dropped.
										if (parts[ii].equalsIgnoreCase("skip"))
											skipSetup = true;
										else if (parts[ii].length() >= 5)
											setupName = parts[ii];
									}
									break ;
								case 1:
									if (parts[ii] != null)
									{
										String[] elems = parts[ii].split(":");
										if (elems != null && elems[0] != null)
										{
											try { firstValue = Integer.valueOf(elems[0]); } catch (java.lang.Exception x) { firstValue = null; }
											// A field without a colon has no elems[1], so the
											// index exception is caught and secondValue stays
											// null; for example "5" gives 5 and null.
											try { secondValue = Integer.valueOf(elems[1]); } catch (java.lang.Exception x) { secondValue = null; }
										}
									}
									break ;
								case 2:
									if (parts[ii] != null)
									{
										String[] elems = parts[ii].split(":");
										// "mobile", or any word other than any, no and fake,
										// leaves setupType null.
										if (elems != null && elems[0] != null && !elems[0].equalsIgnoreCase("mobile"))
										{
											// "any" gives one past maxNetworkType, "no" gives -1
											// plus an optional noParam, and "fake" gives 8.
											if (elems[0].equalsIgnoreCase("any"))
												setupType = FrameworkDetector.maxNetworkType + 1;
											else if (elems[0].equalsIgnoreCase("no"))
											{
												setupType = -1;
												try { noParam = Integer.valueOf(elems[1]); } catch (java.lang.Exception x) { noParam = null; }
											}
											else if (elems[0].equalsIgnoreCase("fake"))
												setupType = 8;
										}
									}
									break ;
								case 3:
									if (parts[ii] != null)
									{
										String[] elems = parts[ii].split(":");
										// Only the part before a colon counts: "33:x" gives
										// failCode 33, while "abc" gives null.
										if (elems != null && elems[0] != null)
											try { failCode = Integer.valueOf(elems[0]); } catch (java.lang.Exception x) { failCode = null; }
									}
									break ;
								default :
									break ;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Message handler switch.
	 */
	@Override
	public void handleMessage(Message msg)
	{
		if (TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
		{
			// Each message is recorded as its code plus 2000, for example
			// MSG_SPC_CONNECTION_FAILED (11) as 2011, including codes the switch ignores.
			mService.recordCode(msg.what + 2000);
	
			Log.d(logTag + TAG_SPC, "Msg " + msg.what + ", req=" + requestState);
	
			switch (msg.what)
			{
				case MSG_SPC_INITIALIZE :
					stopRequested = false;

					// The false result is delivered only if checkState was already set. A failure
					// leaves dataErrorAction null, which fails MSG_SPC_ENABLE_RADIO of every check.
					if (!initReflectedConstants())
						sendResultBack(false);
					break;

				case MSG_SPC_STATE_CHANGED :
					// The newest StateChange replaces the old one even when no transition follows,
					// so later results go to it.
					checkState = (StateChange)msg.obj;
					if (checkState.anyInFirst != checkState.anyInSecond)
					{
						Log.d(logTag + TAG_SPC, "All check : " + checkState.anyInSecond);
	
						if (checkState.anyInSecond)
						{
							// FALSE after a failure counts as not running, so a new start restarts
							// the chain from MSG_SPC_ENTER_CHECKS.
							if (requestState != Boolean.TRUE)	/* Start only if not already done. */
							{
								requestState = Boolean.TRUE;
								sendEmptyMessage(MSG_SPC_ENTER_CHECKS);
							}
						}
						else
						{
							// Teardown runs only if a check is running or has finished. An idle
							// handler ignores the stop. A failure whose CONNECTION_FAILED is still
							// queued finds the state idle, so its receiver and connection go here.
							if (requestState != null)
							{
								if (simStateReceiver != null)
								{
									context.unregisterReceiver(simStateReceiver);
									simStateReceiver = null;
								}

								if (dataErrorReceiver != null)
								{
									context.unregisterReceiver(dataErrorReceiver);
									dataErrorReceiver = null;
									stickyIntent = null;
								}
	
								if (connectionHelper != null)
								{
									connectionHelper.dispose();
									connectionHelper = null;
								}

								// Bumping sessionId makes replies from the disposed request fail
								// the arg1 test in MSG_SPC_CONNECTION_RESULT and
								// MSG_SPC_CONNECTION_ERROR.
								sessionId++;

								requestState = null;
	
								showDialog(0, null);	/* Just clear anything. */
							}
						}
					}
					else
					{
						if (debug)
							Log.i(logTag + TAG_SPC, "Service check not required: " + checkState.anyInFirst + "->" + checkState.anyInSecond);
					}
					break;

				case MSG_SPC_ENTER_CHECKS :
					if (requestState == Boolean.TRUE)
					{
						// A no answer to this dialog later queues MSG_SPC_READY_TO_STOP.
						showDialog(DIALOG_CHECK, null);
						sendEmptyMessage(MSG_SPC_CHECK_RADIO);
					}
					break ;

				case MSG_SPC_CHECK_RADIO :
					if (requestState == Boolean.TRUE)
					{
						readRuntimeSetup();

						// When skipping is allowed, the check succeeds at once and returns to idle
						// without any phone test.
						if (alreadyEnabled == Boolean.TRUE)
						{
							/* Do not allow other dialogs since the setup was enabled already. */
							requestState = null;
							sendResultBack(true);
							showDialog(0, null);
						}
						else
						{
							phoneManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

							Integer phoneType = null;
	
							/* First get phone type using the hidden method. */
							if (phoneType == null && getPhoneTypeMethod != null)
							{
								try
								{
									phoneType = (Integer)getPhoneTypeMethod.invoke(phoneManager);
								}
								catch (java.lang.Exception x)
								{
									/* Fall back to system method on any exception. */
									phoneType = null;
								}
							}
	
							/* If failed get phone type using OS method */
							if (phoneType == null)
							{
								try
								{
									phoneType = phoneManager.getPhoneType();
								}
								catch (java.lang.Exception x)
								{
									Log.d(logTag + TAG_SPC, "Get phoneType ex:" + x);
									phoneType = null;
								}
							}
	
							// A GSM phone passes with no further tests; any other or unknown type
							// goes through airplane mode, mobile data and the DUN request.
							if (phoneType != null && phoneType.intValue() == TelephonyManager.PHONE_TYPE_GSM)
								sendEmptyMessage(MSG_SPC_RESPONSE_GSM);
							else
							{
								showDialog(DIALOG_CHECK, null);
								sendEmptyMessage(MSG_SPC_RESPONSE_OTHER);
							}
						}
					}
					break ;

				case MSG_SPC_READY_TO_STOP :
					// Acts only while running, so a stop queued after the chain finished or failed
					// does nothing.
					if (requestState == Boolean.TRUE)
					{
						if (debug)
							Log.d(logTag + TAG_SPC, "User stop");
	
						// Releases both receivers and the connection, and returns to idle so
						// queued steps and later data errors are dropped.
						stopRequested = true;
						if (simStateReceiver != null)
						{
							context.unregisterReceiver(simStateReceiver);
							simStateReceiver = null;
						}
	
						if (dataErrorReceiver != null)
						{
							context.unregisterReceiver(dataErrorReceiver);
							dataErrorReceiver = null;
							stickyIntent = null;
						}
	
						if (connectionHelper != null)
						{
							connectionHelper.dispose();
							connectionHelper = null;
						}
	
						sessionId++;
						requestState = null;
	
						showDialog(0, null);	/* Just clear anything. */
					}
					break ;

				case MSG_SPC_CHECK_SIM :
					if (requestState == Boolean.TRUE)
					{
						// The receiver runs on this handler, so it cannot deliver while this
						// message is handled. A value is present here only if a receiver was
						// already registered; otherwise SimStateReceiver resumes the chain once
						// the state is known.
						registerSimReceiver(this);
						simStatePending = false;
						if (simStateValue != null)
							sendEmptyMessage(MSG_SPC_DID_CHECK_SIM);
						else
							simStatePending = true;		/* Otherwise we will get the state in background. */
					}
					break ;

				case MSG_SPC_DID_CHECK_SIM :
					if (requestState == Boolean.TRUE)
					{
						// The receiver is dropped before the operator is read, so later SIM
						// broadcasts cannot queue another result.
						if (simStateReceiver != null)
						{
							context.unregisterReceiver(simStateReceiver);
							simStateReceiver = null;
						}
	
						Log.d(logTag + TAG_SPC, "SIM status " + simStateValue + " (" + simStatePending + ")");
	
						String simType = null;
	
						try
						{
							phoneManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
							// Any non-null operator string fails the check and shows the question
							// dialog, while null or an exception lets it pass.
							simType = phoneManager.getSimOperator();
						}
						catch (java.lang.Exception x)
						{
							Log.d(logTag + TAG_SPC, "Get simType ex:" + x);
							simType = null;
						}
	
						if (simType != null)
						{
							// FALSE here lets a no answer to the question dialog return the state
							// to idle in MSG_SPC_DIALOG_RESPONSE.
							requestState = Boolean.FALSE;
	
							sendResultBack(false);
							showDialog(DIALOG_QUESTION, null);
						}
						else
						{
							requestState = null;
							sendResultBack(true);
							showDialog(0, null);	/* Just clear anything. */
						}
					}
					break ;

				case MSG_SPC_ENABLE_CONNECTION :
					if (requestState == Boolean.TRUE)
					{
						// Both reply messages carry the current sessionId in arg1, so a reply that
						// arrives after a teardown is ignored.
						Message onResult = obtainMessage(MSG_SPC_CONNECTION_RESULT, sessionId, 0);
						Message onError = obtainMessage(MSG_SPC_CONNECTION_ERROR, sessionId, 0);
	
						dataErrorReceiver = new DataErrorReceiver(this);
						// The receiver runs on this handler's thread. The returned sticky intent
						// is kept until the receiver's first non-sticky delivery or the next
						// teardown.
						stickyIntent = context.registerReceiver(dataErrorReceiver, new IntentFilter(dataErrorAction), null, this);
						connectionHelper = new ApnRequester(logTag + TAG_SPC, context);
						connectionHelper.request(mobileDunType, featureDun, onResult, -1, onError, 40000, null);
					}
					break ;

				case MSG_SPC_CONNECTION_RESULT :
					// Both the running state and the session must match, which drops stale replies
					// and replies that arrive after a failure.
					if (requestState == Boolean.TRUE && msg.arg1 == sessionId)
					{
						Integer res = null;
						if (connectionHelper != null)
						{
							res = (Integer)ApnRequester.takeResult(msg);
							Log.i(logTag + TAG_SPC, "Connection cmd get " + res);
						}
	
						// A non-null result fails the check with the setup's failCode; a null
						// result leaves the state running.
						if (res != null)
						{
							requestState = Boolean.FALSE;
							sendMessage(obtainMessage(MSG_SPC_CONNECTION_FAILED, failCode));
						}
					}
					break ;

				case MSG_SPC_CONNECTION_ERROR :
					if (requestState == Boolean.TRUE && msg.arg1 == sessionId)
					{
						Integer res = null;
						if (connectionHelper != null)
						{
							res = (Integer)ApnRequester.takeResult(msg);
							Log.i(logTag + TAG_SPC, "Connection get " + res);
						}

						// A non-null result becomes the failure reason. A null result releases the
						// request and reports success but leaves the state at FALSE, so no later
						// step of this chain runs.
						if (res != null)
						{
							requestState = Boolean.FALSE;
							sendMessage(obtainMessage(MSG_SPC_CONNECTION_FAILED, res));
						}
						else
						{
							if (dataErrorReceiver != null)
							{
								context.unregisterReceiver(dataErrorReceiver);
								dataErrorReceiver = null;
								stickyIntent = null;
							}
		
							if (connectionHelper != null)
							{
								connectionHelper.dispose();
								connectionHelper = null;
							}
	
							sessionId++;
	
							requestState = Boolean.FALSE;
	
							sendResultBack(true);
							showDialog(0, null);	
						}
					}
					break ;

				case MSG_SPC_CONNECTION_FAILED :
					// Entered only after a failing step set FALSE; the sessionId bump below drops
					// any late connection replies.
					if (requestState == Boolean.FALSE)
					{
						if (dataErrorReceiver != null)
						{
							context.unregisterReceiver(dataErrorReceiver);
							dataErrorReceiver = null;
							stickyIntent = null;
						}
	
						if (connectionHelper != null)
						{
							connectionHelper.dispose();
							connectionHelper = null;
						}

						sessionId++;
						sendResultBack(false);
	
						Integer dialogId;
						// Each flag reads one index of checkState.previous and is false when the
						// slot is null, the array is null or the index is past its end; for
						// example, an array of length 2 makes thirdSet false.
						boolean firstSet	= firstSlot != null && checkState.previous != null && firstSlot.intValue() < checkState.previous.length && checkState.previous[firstSlot.intValue()];
						boolean secondSet	= secondSlot != null && checkState.previous != null && secondSlot.intValue() < checkState.previous.length && checkState.previous[secondSlot.intValue()];
						boolean thirdSet	= thirdSlot != null && checkState.previous != null && thirdSlot.intValue() < checkState.previous.length && checkState.previous[thirdSlot.intValue()];

						Integer reason = (Integer)msg.obj;

						// Rule A picks by reason and the first set slot: with reason 0x21 and
						// previous {false, true, false} the dialog is 5, and with any other reason
						// it is 6. Rule two ignores the reason: slot 0 or 2 gives 9, and slot 1
						// alone gives 10. No set slot gives 0.
						if (TetheringDefines.isRuleUnsupportedA())
						{
							if (reason != null && reason.intValue() == 0x21)
							{
								if (firstSet)
									dialogId = 3;
								else if (secondSet)
									dialogId = 5;
								else if (thirdSet)
									dialogId = 7;
								else
									dialogId = 0;
							}
							else
							{
								if (firstSet)
									dialogId = 4;
								else if (secondSet)
									dialogId = 6;
								else if (thirdSet)
									dialogId = 8;
								else
									dialogId = 0;
							}
						}
						else if (TetheringDefines.isRuleTwo())
						{
							if (firstSet || thirdSet)
								dialogId = 9;
							else if (secondSet)
								dialogId = 10;
							else
								dialogId = 0;
						}
						else
							dialogId = 0;

						requestState = Boolean.FALSE;
						showDialog(dialogId.intValue(), null);
					}
					break ;

				case MSG_SPC_DIALOG_RESPONSE :
					Boolean clicked = null;

					try
					{
						// A missing or non-array obj leaves clicked null; clicked is only logged.
						String retRes[] = (String[])msg.obj;
						clicked = Boolean.valueOf(retRes[0]);
					}
					catch (Exception x)
					{
					}

					Boolean yes = Boolean.valueOf(msg.arg2 != 0);

					Log.d(logTag + TAG_SPC, "Display dialog " + msg.arg1 + ", " + yes + ", response=" + clicked + ", req=" + requestState);

					switch (msg.arg1)
					{
						case DIALOG_QUESTION :
							// A no to the question dialog clears a failed state to idle; a running
							// or idle state is left alone.
							if (!yes)
							{
								/* User did not want to proceed with the check. */
								if (requestState == Boolean.FALSE)
									requestState = null;
							}
							break ;

						case DIALOG_CHECK :
							if (!yes)
							{
								sendEmptyMessage(MSG_SPC_READY_TO_STOP);
								sendResultBack(false);
							}
							else
							{
								sendResultBack(false);
							}
							break ;

						default :
							break ;
					}
					break ;

				case MSG_SPC_RESPONSE_GSM :
					if (requestState == Boolean.TRUE)
					{
						requestState = null;
	
						sendResultBack(true);
						showDialog(0, null);	/* Just clear anything. */
					}
					break ;

				case MSG_SPC_RESPONSE_OTHER :
					if (requestState == Boolean.TRUE)
						sendEmptyMessage(MSG_SPC_CHECK_RADIO_SDK);
					break ;

				case MSG_SPC_CHECK_RADIO_SDK :
					if (requestState == Boolean.TRUE)
					{
						// Airplane mode is read with a default of 0; any nonzero value, such as 1,
						// fails the check with failCode.
						Integer value = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
						if (value != null && value.intValue() == 0)
							sendEmptyMessage(MSG_SPC_ENABLE_RADIO);
						else
						{
							Log.d(logTag + TAG_SPC, "No radio - " + value);
	
							requestState = Boolean.FALSE;
							sendMessage(obtainMessage(MSG_SPC_CONNECTION_FAILED, failCode));
						}
					}
					break ;

				case MSG_SPC_ENABLE_RADIO :
					if (requestState == Boolean.TRUE)
					{
						Boolean value = mService.config.getMobileDataSetting(context);
						// A null or false mobile data setting fails the check with failCode, and so do
						// DUN constants that MSG_SPC_INITIALIZE could not read.
						if (value != null && value.booleanValue() && dataErrorAction != null)
							sendEmptyMessage(MSG_SPC_ENABLE_CONNECTION);
						else
						{
							Log.d(logTag + TAG_SPC, "Can't enable mobile - " + value);
	
							requestState = Boolean.FALSE;
							sendMessage(obtainMessage(MSG_SPC_CONNECTION_FAILED, failCode));
						}
					}
					break ;

				default :
					break ;
			}
		}
	}
}
