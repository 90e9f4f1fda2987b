/*
 * Runs a step-by-step entitlement check before tethering is allowed, as a Handler that moves
 * through numbered messages it posts to itself. Message 0 loads hidden telephony constants by
 * reflection. Message 1 carries a StateChange and starts or stops a run. A run checks a skip flag
 * and the runtime setup, then SIM presence and type, emergency mode, airplane mode and the
 * mobile-data setting. It then requests a connection, routes DNS to a provisioning host, queries a
 * provisioning client and may go on to a sign-in step. Most steps are gated on requestState;
 * sessionId and sequenceId tag callbacks so that late ones are dropped, and each outcome goes back
 * through notifyServiceEnabled plus a dialog id sent to an activity.
 */
package com.htc.tetheringguard.Verizon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.htc.tetheringguard.HtcAllowSkipChecker;
import com.htc.tetheringguard.ApnRequester;
import com.htc.tetheringguard.DnsRouter;
import com.htc.tetheringguard.FrameworkDetector;
import com.htc.tetheringguard.R;
import com.htc.tetheringguard.SettingsLauncher;
import com.htc.tetheringguard.StateChange;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

import java.lang.reflect.Field;

/**
 * All fields are read and written from handleMessage and its helpers; both receivers are
 * registered with this handler as their scheduler, so their callbacks also run on this handler's
 * thread.
 */
public class VzwDialogHandler extends Handler
{
	/**
	 * Gates the extra logging of loaded constants and stack traces; the plain Log.d lines are
	 * written either way.
	 */
	private static final boolean debug = TetheringDefines.debugEnabled;
	
	/**
	 * 0 for "prod", 1 for "test"; used as the row index into ProvisioningClient.endpoints, so a
	 * setup starting with "test" makes cases 16 and 21 read endpoints[1][0] and endpoints[1][1].
	 */
	private int runtimeMode;
	private String runtimeSetup;
	private String previousSetup;
	private boolean setupChecked;
	
	/**
	 * Feature string passed to every ApnRequester.request; falls back to "enableDUN" when the
	 * platform constant can't be read.
	 */
	private String dunFeature = null;
	
	// SIM
	String actionSimStateChanged;
	/**
	 * Both SIM actions go into the filter in registerSimReceiver; a null or empty value for either
	 * makes loadTelephonyConstants return false.
	 */
	String actionExtraSimStateChanged;
	/**
	 * Non-null exactly while registered: registerSimReceiver creates it only when null, and every
	 * unregister below nulls it, so the receiver is never unregistered twice.
	 */
	private BroadcastReceiver simReceiver;
	/**
	 * Holds the return value of registering the data-error receiver, and is cleared whenever that
	 * receiver is unregistered.
	 */
	Intent registeredIntent;
	
	/**
	 * Set to TRUE only when the skip checker allows it, which makes case 205 jump straight to the
	 * allowed finish in case 20.
	 */
	private Boolean preCheckPassed;	
	private Integer cachedIntA;
	private Integer cachedIntB;
	
	// Data connection setup
	private ConnectivityManager connectivityManager;
	/**
	 * Created per connection request and disposed and nulled on teardown; the result callbacks
	 * read a result only while it is still non-null.
	 */
	private ApnRequester connectionHelper;
	private DnsRouter dnsRouter;
	String dataErrorCodeAction;
	/**
	 * Registered in case 11 for dataErrorCodeAction and dropped, together with registeredIntent,
	 * by every teardown block.
	 */
	private ActionReceiver dataErrorReceiver;
	
	/**
	 * Copied into arg1 of the connection callbacks (13, 14, 15, 30, 31, 32, 1405, 3005) and bumped
	 * on teardown; for example a request sent with sessionId 3 is followed by a cancel that moves
	 * it to 4, so a queued message 15 with arg1 3 fails the check and is ignored.
	 */
	private int sessionId;
	/**
	 * Same scheme for provisioning replies 19, 23 and 35; each handler bumps it as soon as a reply
	 * matches, so a second reply with the same tag is dropped.
	 */
	private int sequenceId;
	
	private String quickAccessHost;
	private String spgHost;
	private StateChange serviceCheck;
	private Boolean requestState;	// null when idle, TRUE while the check runs, FALSE while it finishes
	/**
	 * Tri-state: null means no report yet; registerSimReceiver resets both to null when it creates
	 * a new receiver.
	 */
	Boolean simPresent;
	Boolean simTypeOk;
	/**
	 * Set by case 4 when neither SIM value lets it decide yet, so the run stays TRUE with no
	 * message posted.
	 */
	boolean waitingForSimStatus;
	
	/**
	 * Loaded by loadTelephonyConstants; when the platform lacks the constant, hiddenField supplies
	 * UICC_TYPE_4G below.
	 */
	int uicc4gType;
	private ProvisioningClient amClient;
	
	/**
	 * Built by ProvisioningClient.packResults: [0][0] is a status row whose [0] is compared to
	 * "200" and whose [1] is message text, while rows [1] and [2] supply the dialogs shown by case
	 * 25.
	 */
	private String[][][] subscriptionInfo;
	/**
	 * Last row of the raw provisioning results; case 34 appends it after the reply message of the
	 * sign-in request and then clears it.
	 */
	private Object[] subscriptionExtras;
	
	String logPrefix;
	private Context context;	
	
	/**
	 * Both values must be non-empty or loadTelephonyConstants fails; they are filled from IccCard
	 * or, on the retry, IccCardConstants.
	 */
	private String iccStateKey;
	private String iccAbsentValue;
	String iccTypeKey;
	
	// The maker's own telephony constants, which stock Android lacks: hiddenField falls back to
	// these, so the checks still run, and only a device (or a test standing in for it) that sends
	// these names can pass them.
	static final String ACTION_EXTRA_SIM_STATE_CHANGED = "com.htc.tetheringguard.action.EXTRA_SIM_STATE_CHANGED";
	static final String ACTION_REPORT_DATA_CONNECTION_ERROR_CODE = TetheringDefines.CONSTANT_DATA_ERROR_INTENT;
	static final String INTENT_KEY_ICC_TYPE = "iccType";
	static final int UICC_TYPE_4G = 2;	// not 0, which a missing ICC type extra reads as

	/**
	 * Returns the public field from cls when it exists, otherwise this class's own declared field
	 * of the same name, and throws NoSuchFieldException when neither exists. Because the fallback
	 * is static, field.get(null) then reads this class's constant; for example, a missing
	 * INTENT_KEY_ICC_TYPE on IccCardConstants yields "iccType".
	 */
	private static Field hiddenField(Class<?> cls, String name) throws NoSuchFieldException
	{
		try { return cls.getField(name); }
		catch(NoSuchFieldException e) { return VzwDialogHandler.class.getDeclaredField(name); }
	}
	

	public VzwDialogHandler(String logPrefix, Context context)
	{
		// When isRuleOne is false the fields stay null and every other method also skips its body,
		// so the handler does nothing.
		if(TetheringDefines.isRuleOne())
		{
			this.context = context;
			// A null prefix becomes "" so the concatenated log tags never start with "null".
			this.logPrefix = (logPrefix == null ? "" : logPrefix);
		}
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////////
	private void showDialog(int dialogId, String[] dlgInfo)
	{
		if(TetheringDefines.isRuleOne())
		{
			// Needs serviceCheck to be set by message 1 first; when showUi is false the dialog id
			// is dropped and the run goes on without any UI.
			if(serviceCheck.showUi)
			{
				final Intent intentToSend = new Intent();
				intentToSend.setClass(context, HtcVerizonUI.class);
				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
				// Context that need not be an Activity; the other two flags keep it out of history
				// and recents.
				intentToSend.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intentToSend.putExtra("id", dialogId);
				intentToSend.putExtra("obj", dlgInfo);
				// A failed launch is only logged; the state machine goes on as if the dialog had
				// been shown.
				try
				{
					context.startActivity(intentToSend);
				}
				catch(Exception e)
				{
					Log.d(logPrefix+"Vzw", "Fail to create dialog: "+e);
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	void handleNetworkIntent(Intent in)
	{
		if(TetheringDefines.isRuleOne())
		{
			// Network broadcasts matter only while a check is running; idle or finishing states
			// ignore them.
			if(requestState == Boolean.TRUE)
			{
				// Only broadcasts whose apnType maps to 4, the same number that cases 11 and 29
				// pass to ApnRequester.request, are examined.
				if(4==TetheringDefines.apnTypeStringToInt(in.getStringExtra("apnType")))
				{
					int state = in.getIntExtra("state", -1);
					int failCause = in.getIntExtra("failCause", 0);
					int netType = in.getIntExtra("networkType", 0);
					Log.d(logPrefix+"Vzw", "NI "+state+", "+failCause+", "+netType);
					// A non-zero failCause posts 15 with the current sessionId, so it passes case
					// 15's id check and tears the request down with dialog 5.
					if(failCause != 0)
						sendMessage(obtainMessage(15, sessionId, 0, failCause));	// Connect failed immediately
				}
			}
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	private void notifyServiceEnabled(boolean enable)
	{
		if(TetheringDefines.isRuleOne())
		{
			// Does nothing until message 1 has stored a StateChange to report into.
			if(serviceCheck != null)
			{
				final Handler h = serviceCheck.handler;
				if(h != null)
				{
					// allowed is written onto the shared StateChange before the messages go out,
					// so the receiving handler reads the new value together with the per-type
					// flags.
					serviceCheck.allowed = enable;
					// One message per tether type index from 0 to tetherTypeAll - 1: arg1 is the
					// index, arg2 is 1 when changed[i] is set and 0 otherwise, and obj is the
					// StateChange itself.
					for(int i = 0; i < FrameworkDetector.tetherTypeAll; i++)
					{
						if(serviceCheck.changed[i])
							h.sendMessage(h.obtainMessage(serviceCheck.what, i, 1, serviceCheck));
						else
							h.sendMessage(h.obtainMessage(serviceCheck.what, i, 0, serviceCheck));
					}
				}
				// Also sends dialog id -1 to mService, whether or not a handler was present.
				Intent i = new Intent();
				i.setClass(context, com.htc.tetheringguard.mService.class);
				i.putExtra("dlgId", -1);
				// startService returns null when no matching service is found; that case is only
				// logged.
				if(context.startService(i) == null)
					Log.d("Vzw", "Fail to send dialog -1");
			}
		}
	}

	// This also provides feature checking
	///////////////////////////////////////////////////////////////////////////////////////////////	
    private boolean loadTelephonyConstants()
    {
    	// Returns true only when every section resolves; the sections run in order (DUN feature,
    	// SIM actions, data-error action, ICC keys), and the first failing one returns false,
    	// leaving later fields unset.
    	if(TetheringDefines.isRuleOne())
    	{
    		try
    		{
    			final Class<?> tpcmClass = Class.forName("com.android.internal.telephony.PhoneConstants");
    			final Field field = tpcmClass.getField("FEATURE_ENABLE_DUN");
    			// A static field is read with get(null); any failure here only switches to the
    			// fallback string and never fails the load.
    			dunFeature = (String)field.get(null);
    			if(debug) Log.d(logPrefix+"Vzw", "FEATURE_ENABLE_DUN : "+dunFeature);
    		}
    		catch(Exception e)
    		{
    			Log.d(logPrefix+"Vzw", "Feature for Verizon has not been supported");
    			dunFeature = "enableDUN";
    		}
    		
    		try
    		{
    			Field field;
    			final Class<?> itmClass = Class.forName("com.android.internal.telephony.TelephonyIntents");
    			field = itmClass.getField("ACTION_SIM_STATE_CHANGED");
    			actionSimStateChanged = (String)field.get(null);
    			if(debug) Log.d(logPrefix+"Vzw", "ACTION_SIM_STATE_CHANGED : "+actionSimStateChanged);
    			// An empty action would leave registerSimReceiver filtering on nothing useful, so
    			// the load fails at once.
    			if((actionSimStateChanged == null) || (actionSimStateChanged.length() == 0))
    			{
    				Log.d(logPrefix+"Vzw", "Incorrect SIM change intent : "+actionSimStateChanged);
    				return false;
    			}
    			
    			field = hiddenField(itmClass, "ACTION_EXTRA_SIM_STATE_CHANGED");
    			// A framework without this hidden action falls back to this class's own name.
    			if(field != null)
    				actionExtraSimStateChanged = (String)field.get(null);
    			if(debug) Log.d(logPrefix+"Vzw", "ACTION_EXTRA_SIM_STATE_CHANGED : "+actionExtraSimStateChanged);
    			if((actionExtraSimStateChanged == null) || (actionExtraSimStateChanged.length() == 0))
    			{
    				Log.d(logPrefix+"Vzw", "Incorrect SIM change extra : "+actionExtraSimStateChanged);
    				return false;
    			}
    		}
    		catch(Exception e)
    		{
    			Log.d(logPrefix+"Vzw", "No SIM change intent : "+e);
    			return false;
    		}

    		// A framework without the data error-code action falls back to
    		// TetheringDefines.CONSTANT_DATA_ERROR_INTENT; only another exception fails the whole load.
    		try
    		{
    			final Class<?> itmClass = Class.forName("com.android.internal.telephony.TelephonyIntents");
    			final Field field = hiddenField(itmClass, "ACTION_REPORT_DATA_CONNECTION_ERROR_CODE");
    			if(field != null)
    			{
    				dataErrorCodeAction = (String)field.get(null);
    				if(debug) Log.d(logPrefix+"Vzw", "ACTION_REPORT_DATA_CONNECTION_ERROR_CODE : "+dataErrorCodeAction);
    			}
    		}
    		catch(Exception e)
    		{
    			Log.d(logPrefix+"Vzw", "ACTION_REPORT_DATA_CONNECTION_ERROR_CODE exception", e);
    			dataErrorCodeAction = null;
    			return false;
    		}
    		
    		// Read from IccCard first. Any exception, including a failed Integer cast of
    		// UICC_TYPE_4G, retries the same four reads on IccCardConstants, where the ICC type key
    		// and UICC_TYPE_4G fall back to this class's own. A null or empty value returns false
    		// directly and skips that retry.
    		try
    		{
    			Field field;
       			final Class<?> iccClass = Class.forName("com.android.internal.telephony.IccCard");
       			field = iccClass.getField("INTENT_KEY_ICC_STATE");
       			iccStateKey = (String)field.get(null);
       			if(debug) Log.d(logPrefix+"Vzw", "ACTION_SIM_STATE_CHANGED : "+iccStateKey);
       			if((iccStateKey == null) || (iccStateKey.length() == 0))
       			{
       				Log.d(logPrefix+"Vzw", "Incorrect SIM change info : "+iccStateKey);
       				return false;
       			}
    			
       			field = iccClass.getField("INTENT_VALUE_ICC_ABSENT");
       			iccAbsentValue = (String)field.get(null);
       			if(debug) Log.d(logPrefix+"Vzw", "INTENT_VALUE_ICC_ABSENT : "+iccAbsentValue);
       			if((iccAbsentValue == null) || (iccAbsentValue.length() == 0))
       			{
       				Log.d(logPrefix+"Vzw", "Incorrect SIM absent support : "+iccAbsentValue);
       				return false;
       			}

       			field = iccClass.getField("INTENT_KEY_ICC_TYPE");
       			if(field != null)
       			{
       				iccTypeKey = (String)field.get(null);
       				if(debug) Log.d(logPrefix+"Vzw", "INTENT_KEY_ICC_TYPE : "+iccTypeKey);
       			}
       			if((iccTypeKey == null) || (iccTypeKey.length() == 0))
       			{
       				Log.d(logPrefix+"Vzw", "Incorrect SIM change type : "+iccTypeKey);
       				return false;
       			}

       			field = iccClass.getField("UICC_TYPE_4G");
       			if(field == null)
       			{
       				Log.d(logPrefix+"Vzw", "Incorrect SIM type define");
       				return false;
       			}
       			// Unboxes the Integer constant into the primitive used in the type comparison.
       			uicc4gType = ((Integer)field.get(null)).intValue();
       			if(debug) Log.d(logPrefix+"Vzw", "UICC_TYPE_4G : "+uicc4gType);
    		}
    		catch(Exception e)
    		{
    			Log.d(logPrefix+"Vzw", "Incorrect SIM change extra : "+e);
    			// Same four reads as above, but against IccCardConstants, with hiddenField
    			// supplying the fallbacks for the last two.
    			try
    			{
        			Field field;
           			final Class<?> iccClass = Class.forName("com.android.internal.telephony.IccCardConstants");
           			field = iccClass.getField("INTENT_KEY_ICC_STATE");
           			iccStateKey = (String)field.get(null);
           			if(debug) Log.d(logPrefix+"Vzw", "ACTION_SIM_STATE_CHANGED : "+iccStateKey);
           			if((iccStateKey == null) || (iccStateKey.length() == 0))
           			{
           				Log.d(logPrefix+"Vzw", "Incorrect SIM change info : "+iccStateKey);
           				return false;
           			}
        			
           			field = iccClass.getField("INTENT_VALUE_ICC_ABSENT");
           			iccAbsentValue = (String)field.get(null);
           			if(debug) Log.d(logPrefix+"Vzw", "INTENT_VALUE_ICC_ABSENT : "+iccAbsentValue);
           			if((iccAbsentValue == null) || (iccAbsentValue.length() == 0))
           			{
           				Log.d(logPrefix+"Vzw", "Incorrect SIM absent support : "+iccAbsentValue);
           				return false;
           			}

           			field = hiddenField(iccClass, "INTENT_KEY_ICC_TYPE");
           			if(field != null)
           			{
           				iccTypeKey = (String)field.get(null);
           				if(debug) Log.d(logPrefix+"Vzw", "INTENT_KEY_ICC_TYPE : "+iccTypeKey);
           			}
           			if((iccTypeKey == null) || (iccTypeKey.length() == 0))
           			{
           				Log.d(logPrefix+"Vzw", "Incorrect SIM change type : "+iccTypeKey);
           				return false;
           			}

           			field = hiddenField(iccClass, "UICC_TYPE_4G");
           			if(field == null)
           			{
           				Log.d(logPrefix+"Vzw", "Incorrect SIM type define");
           				return false;
           			}
           			uicc4gType = ((Integer)field.get(null)).intValue();
           			if(debug) Log.d(logPrefix+"Vzw", "UICC_TYPE_4G : "+uicc4gType);
    			}
    			catch(Exception ee)
    			{
    				Log.d(logPrefix+"Vzw", "Incorrect SIM change extra : "+e);
    				return false;
    			}
    		}
    		// Reached only when all sections succeeded, on either the IccCard or the
    		// IccCardConstants path.
    		return true;
    	}
		// With isRuleOne false this reports failure, so case 0 calls notifyServiceEnabled(false).
		return false;    		
    }
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	private void registerSimReceiver()
	{
		if(TetheringDefines.isRuleOne())
		{
			// An already registered receiver is kept as it is, together with any SIM values it has
			// already reported.
			if(simReceiver == null)
			{
				simPresent = null;
				simTypeOk = null;
				simReceiver = new SimStateReceiver(this);
				IntentFilter itf = new IntentFilter();
				itf.addAction(actionSimStateChanged);
				itf.addAction(actionExtraSimStateChanged);
				// Passing this handler as scheduler makes onReceive run on the handler's thread,
				// in order with the state messages.
				context.registerReceiver(simReceiver, itf, null, this);
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	private void readRuntimeSetup()
	{
		if(TetheringDefines.isRuleOne())
		{
			// Clears the cached setup fields at the start of each run, before deciding between the
			// skip path and the parsed setup.
			previousSetup = null;
			runtimeSetup = null;
			setupChecked = false;
			cachedIntA = null;
			cachedIntB = null;
			preCheckPassed = null;

			HtcAllowSkipChecker hasc = new HtcAllowSkipChecker(context);
			// When skipping is allowed the setup string is never read, so runtimeMode keeps the
			// value from case 0 or from an earlier run.
			if(hasc.isAllowSkip())
			{
				preCheckPassed = true;
			}
			else
			{
				String setup = mService.getRuntimeSetup();
				Log.d(logPrefix+"Vzw", "Get runtime setup ["+setup+"] enable=false");
		
				// A null setup leaves runtimeMode unchanged; otherwise only the first
				// comma-separated token is used.
				if(setup != null)
				{
					String[] paras = setup.split(",");
					if(paras != null)
					{
						for(int i = 0; i < paras.length; i++)
						{
							switch(i)
							{
							case 0:
								// Reset to production first, so any first token other than "prod"
								// or "test" (compared ignoring case) ends as 0; for example
								// "TEST,x" gives 1 and "beta" gives 0.
								runtimeMode = 0;
								if(paras[i] != null)
								{
									if(paras[i].equalsIgnoreCase("prod"))
									{
										runtimeMode = 0;
									}
									else if(paras[i].equalsIgnoreCase("test"))
									{
										runtimeMode = 1;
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
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void handleMessage(Message in)
	{
		if(TetheringDefines.isRuleOne())
		{
			// Every message is recorded as 2000 plus its code; for example what 205 records 2205.
			mService.recordCode(2000+in.what);
			Log.d(logPrefix+"Vzw", "Msg "+in.what+", req="+requestState);
			switch(in.what)
			{
			case 0: // Init
				{
					runtimeMode = 0;	// Default to Production mode
					
					if(!loadTelephonyConstants())
						notifyServiceEnabled(false);
				}
				break;
				
			case 1: // All check
				// Stored on every message 1, even when no change is needed, so later dialogs and
				// reports use the newest StateChange.
				serviceCheck = (StateChange)in.obj;
				// Acts only on a transition: a run starts when anyInSecond becomes true and stops
				// when it becomes false.
				if(serviceCheck.anyInFirst != serviceCheck.anyInSecond)
				{
					Log.d(logPrefix+"Vzw", "All check : "+serviceCheck.anyInSecond);
					if(serviceCheck.anyInSecond)
					{
						// A start that arrives while a check is already running is ignored rather
						// than restarting it.
						if(requestState != Boolean.TRUE)
						{
							requestState = Boolean.TRUE;
							sendEmptyMessage(2);
						}
					}
					else 
					{
						// A stop tears down any request in either TRUE or FALSE state, bumps both
						// ids so pending callbacks are dropped, and shows dialog 0 without a new
						// report.
						if(requestState != null)
						{
							{
								if(dataErrorReceiver != null)
								{
									context.unregisterReceiver(dataErrorReceiver);
									dataErrorReceiver = null;
									registeredIntent = null;
								}
								if(connectionHelper != null)
								{
									connectionHelper.dispose();
									connectionHelper = null;
								}
								sessionId++;
								dnsRouter = null;
								sequenceId++;
								subscriptionInfo = null;
								subscriptionExtras = null;
							}
							if(simReceiver != null)
							{
								context.unregisterReceiver(simReceiver);
								simReceiver = null;
							}
							requestState = null;
							showDialog(0, null);
						}
					}
				}
				else
				{
					if(debug)
						Log.i(logPrefix+"Vzw", "Service check not required: "+serviceCheck.anyInFirst+"->"+serviceCheck.anyInSecond );
				}
				break;

			case 2: // First check
			    // Shows dialog 1, then moves to the setup read in 205.
			    if(requestState == Boolean.TRUE)
			    {
			    	showDialog(1, null);
			    	sendEmptyMessage(205);	
			    }
				break;
				
			case 3: // Cancel
				{
					// Cancel runs only for an active run and tears down everything, including the
					// SIM receiver.
					if(requestState != null)
					{
						Log.d(logPrefix+"Vzw", "User stop");
						if(dataErrorReceiver != null)
						{
							context.unregisterReceiver(dataErrorReceiver);
							dataErrorReceiver = null;
							registeredIntent = null;
						}
						if(connectionHelper != null)
						{
							connectionHelper.dispose();
							connectionHelper = null;
						}
						sessionId++;
						dnsRouter = null;
						sequenceId++;
						subscriptionInfo = null;
						subscriptionExtras = null;

						if(simReceiver != null)
						{
							context.unregisterReceiver(simReceiver);
							simReceiver = null;
						}
						// Only a run that is still checking reports disallowed here; a run already
						// in FALSE gets no report from this branch.
						if(requestState == Boolean.TRUE)
						{
							requestState = null;
							notifyServiceEnabled(false);
						}
						else
							requestState = null;
						showDialog(0, null);
					}
				}
				break;

			case 4: // Start SIM check
			    if(requestState == Boolean.TRUE)
			    {
			    	registerSimReceiver();
			    	waitingForSimStatus = false;
			    	// A known absent SIM, or a present SIM with a known type, is judged at once.
			    	// Otherwise the result is left pending with waitingForSimStatus set.
			    	if(simPresent == Boolean.FALSE)
					{
						sendEmptyMessage(5);
					}
					else
					{
				    	if((simPresent == Boolean.TRUE) && (simTypeOk != null))
							sendEmptyMessage(5);
				    	else
				    		waitingForSimStatus = true;
					}
			    }
				break;
				
			case 5: // SIM check result
			    // The receiver is unregistered before judging, so a late SIM broadcast can't
			    // change the values used below.
			    if(requestState == Boolean.TRUE)
			    {
					if(simReceiver != null)
					{
						context.unregisterReceiver(simReceiver);
						simReceiver = null;
					}

					Log.d(logPrefix+"Vzw", "SIM status "+simPresent+", "+simTypeOk+" ("+waitingForSimStatus+")");

					// Present with type TRUE goes on to 505; present with type FALSE or still null
					// shows dialog 4; absent or unknown shows dialog 3, both reporting disallowed.
					if(simPresent == Boolean.TRUE)
					{
			    		if(simTypeOk == Boolean.TRUE)
			    			sendEmptyMessage(505);
						else
						{
							requestState = Boolean.FALSE;
							notifyServiceEnabled(false);
							showDialog(4, null);
						}
					}
					else
					{
						requestState = Boolean.FALSE;
						notifyServiceEnabled(false);
						showDialog(3, null);
					}
			    }
				break;

			case 6: // Enable mobile
			    if(requestState == Boolean.TRUE)
			    {
			    	Boolean fcResult = mService.config.getMobileDataSetting(context);
			    	// A null setting counts the same as false and ends at message 8, which shows
			    	// dialog 2.
			    	if(fcResult != null && fcResult)
			    	{
			    		sendEmptyMessage(11);
			    	}
			    	else
					{
						Log.d(logPrefix+"Vzw", "Can't enable mobile - "+fcResult);
						requestState = Boolean.FALSE;
						sendEmptyMessage(8);
					}
			    }
				break;

				
			case 7: // Enabling check
			    if(requestState == Boolean.TRUE)
			    {
			    	Boolean fcResult = null;
			        try
					{
			            connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
			    		// Any active network counts as enabled; an exception leaves fcResult null,
			    		// which takes the failing branch.
			    		fcResult = (connectivityManager.getActiveNetworkInfo() != null);
					}
			    	catch(Exception e)
			    	{
			    		if(debug)
			    			e.printStackTrace();
			    		else
			    			Log.d(logPrefix+"Vzw", "getActiveNetworkInfo ex - "+e);
			    	}
			    	
			    	if(fcResult != null && fcResult)
			    	{
			    		sendEmptyMessage(11);
			    	}
			    	else
					{
						requestState = Boolean.FALSE;
						sendEmptyMessage(8);
					}
			    }
				break;

			case 8: // Insufficient for enable
			    // Entered only after the poster set FALSE, so a cancel that nulled requestState
			    // meanwhile suppresses the report and dialog.
			    if(requestState == Boolean.FALSE)
			    {
					notifyServiceEnabled(false);
					showDialog(2, null);
			    }
				break;

			case 9:	// Data check
				{
			    	// obj is the checkbox value boxed by case 100; settings open either when the
			    	// run is finishing or when the box was checked, and the run then goes idle.
			    	Boolean result = (Boolean)in.obj;
					if(requestState == Boolean.FALSE || (result != null && result))
					{
						SettingsLauncher.openWirelessSettings(logPrefix+"Vzw", context);
						requestState = null;
					}
				}
				break;

			case 10: // Insufficient for data
			    if(requestState == Boolean.FALSE)
			    {
			    	requestState = null;
				}
				break;

			case 11: // Data connection setup
			    if(requestState == Boolean.TRUE)
			    {
					// All three callbacks carry the current sessionId so teardown can invalidate
					// them.
					Message cb = obtainMessage(13, sessionId, 0);
					Message err = obtainMessage(14, sessionId, 0);
					Message expire = obtainMessage(15, sessionId, 0);
			    	dataErrorReceiver = new ActionReceiver(this);
			    	// The data-error receiver is registered on this handler before the request is
			    	// made, and is kept until a teardown block drops it.
			    	registeredIntent = context.registerReceiver(dataErrorReceiver, new IntentFilter(dataErrorCodeAction), null, this);
			    	connectionHelper = new ApnRequester(logPrefix+"Vzw", context);
					connectionHelper.request(4, dunFeature, cb, -1, err, 40000, expire);
			    }
				break;

			case 13: // Data connection setup started
			    if(requestState == Boolean.TRUE)
			    {
			    	// A non-null result moves to FALSE and posts 1405, ending with dialog 5; a
			    	// null result leaves the run waiting for message 14 or 15.
			    	if(in.arg1 == sessionId)
			    	{
			    		Integer result = null;
				    	if(connectionHelper != null)
				    	{
				    		result = (Integer)ApnRequester.takeResult(in);
				    		Log.i(logPrefix+"Vzw", "Connection cmd get "+result);
				    	}
				    	if(result != null)
				    	{
				    		requestState = Boolean.FALSE;
							sendMessage(obtainMessage(1405, sessionId, 0));
				    	}
			    	}
			    }
				break;

			case 14: // Data connection setup got error
			    if(requestState == Boolean.TRUE)
			    {
			    	if(in.arg1 == sessionId)
			    	{
			    		Integer error = null;
				    	if(connectionHelper != null)
				    	{
				    		error = (Integer)ApnRequester.takeResult(in);
				    		Log.i(logPrefix+"Vzw", "Connection get "+error);
				    	}
				    	// A non-null error ends through 1405 with dialog 5; a null error counts as
				    	// success and continues at 16.
				    	if(error != null)
				    	{
				    		requestState = Boolean.FALSE;
							sendMessage(obtainMessage(1405, sessionId, 0));
				    	}
				    	else
				    	{
				    		sendEmptyMessage(16);
				    	}
			    	}
			    }
				break;

			case 15: // Data connection setup expires
			    if(requestState == Boolean.TRUE)
			    {
			    	if(in.arg1 == sessionId)
			    	{
						// Full teardown on expiry, but subscription data is left as it is; the run
						// finishes with dialog 5.
						if(dataErrorReceiver != null)
						{
							context.unregisterReceiver(dataErrorReceiver);
							dataErrorReceiver = null;
							registeredIntent = null;
						}
						if(connectionHelper != null)
						{
							connectionHelper.dispose();
							connectionHelper = null;
						}
						sessionId++;
						dnsRouter = null;
						sequenceId++;
						
						requestState = Boolean.FALSE;
						notifyServiceEnabled(false);
						showDialog(5, null);
			    	}
			    }
				break;

			case 16: // Start get AM info...
			    if(requestState == Boolean.TRUE)
			    {
				    Message next = obtainMessage(17);
			    	// Only stores the host for this mode; the request itself is made in 17.
			    	quickAccessHost = ProvisioningClient.endpoints[runtimeMode][0];
			    	sendMessage(next);
			    }
				break;
				
			case 17: // Get AM info
			    if(requestState == Boolean.TRUE)
			    {
					amClient = new ProvisioningClient(logPrefix+"Vzw", runtimeMode, context);
					// The reply comes back as message 19 tagged with the current sequenceId.
					Object[] extra = {obtainMessage(19, sequenceId, 0)};
					amClient.postMessage(2, extra);
			    }
				break;

			case 19: // Get AM info completed
			    if(requestState == Boolean.TRUE)
			    {
			    	if(in.arg1 == sequenceId)
			    	{
				    	sequenceId++;
			    		Object obj = ProvisioningClient.unwrapResult(in);
			    		Log.d(logPrefix+"Vzw", "AM server response "+obj);
			    		// Maps the reply: TRUE or Integer 1 gives 2 and goes to 20 (allowed);
			    		// FALSE or Integer -3 gives 1 and goes to 1905 (dialog 13); null, -4, -2,
			    		// -1, 0, any other integer or any other type gives 0 or -1 and goes to
			    		// 2005 (dialog 5).
			    		int result = -1;
			    		if(obj != null)
			    		{
			    			result = 1;
				    		if(obj instanceof Boolean)
				    		{
				    			if((Boolean)obj)
				    				result = 2;
				    		}
				    		else if(obj instanceof Integer)
				    		{
				    			switch((Integer)obj)
				    			{
				    			case -4:
				    			case -2:
				    			case -1:
				    			case 0:
				    				result = 0;
				    				break;
				    				
				    			case -3:
				    				break;
				    				
				    			case 1:
				    				result = 2;
				    				break;
				    				
				    			default:
				    				result = -1;
				    				break;
				    			}
				    		}
				    		else
				    		{
				    			result = -1;
				    		}
				    	}
			     		if(result > 0)
			     		{
			     			if(result == 2)
			     			{
			     				requestState = Boolean.FALSE;
					    		sendEmptyMessage(20);
			     			}
			     			else
			     			{
			     				requestState = Boolean.FALSE;
					    		sendEmptyMessage(1905);
			     			}
			     		}
			     		else
			     		{
			     			requestState = Boolean.FALSE;
				    		sendEmptyMessage(2005);
			     		}
			    	}
			    }
				break;
				
			case 20: // Finish at Lv2 
			    if(requestState == Boolean.FALSE)
			    {
					// Releases the connection, but sequenceId is not bumped here; this is also the
					// finish of the skip path from 205.
					if(dataErrorReceiver != null)
					{
						context.unregisterReceiver(dataErrorReceiver);
						dataErrorReceiver = null;
						registeredIntent = null;
					}
					if(connectionHelper != null)
					{
						connectionHelper.dispose();
						connectionHelper = null;
					}
					sessionId++;
					dnsRouter = null;

				    requestState = null;
				    notifyServiceEnabled(true);
					showDialog(0, null);
			    }
				break;
				
			case 21: // Start DNS
			    if(requestState == Boolean.TRUE)
			    {
			    	Message next = obtainMessage(22);
			    	// Second column of the endpoint row for this mode; DnsRouter is told to post
			    	// 22 when it is done.
			    	spgHost = ProvisioningClient.endpoints[runtimeMode][1];
		            dnsRouter = new DnsRouter(logPrefix+"Vzw", context, this.spgHost
		            		, 4
		            		, next);
			    }
				break;

			case 22: // DNS routing started
			    if(requestState == Boolean.TRUE)
			    {
			    	// Success is only that reply bytes exist; their content is not inspected here.
			    	boolean success = ((DnsRouter.getReplyBytes(in) != null));
			    	if(success)
			    	{
			    		amClient = new ProvisioningClient(logPrefix+"Vzw", runtimeMode, context);
			    		Object[] extra = {obtainMessage(23, sequenceId, 0)};
			    		amClient.postMessage(5, extra);
			    	}
			    	else
		     		{
		     			requestState = Boolean.FALSE;
				    	sendEmptyMessage(2205);
		     		}
			    }
				break;
				
			case 23: // Get AM info completed
			    if(requestState == Boolean.TRUE)
			    {
			    	if(in.arg1 == sequenceId)
			    	{
				    	sequenceId++;
						// The connection is released as soon as a matching reply arrives, whatever
						// its content.
						if(dataErrorReceiver != null)
						{
							context.unregisterReceiver(dataErrorReceiver);
							dataErrorReceiver = null;
							registeredIntent = null;
						}
						if(connectionHelper != null)
						{
							connectionHelper.dispose();
							connectionHelper = null;
						}
						sessionId++;
						dnsRouter = null;
			    		Object[][] combinedResults = (Object[][])ProvisioningClient.unwrapResult(in);
			    		if(combinedResults != null)
			    		{
			    			sendMessage(obtainMessage(24, combinedResults));
			    		}
			    		else
			     		{
			     			requestState = Boolean.FALSE;
					    	sendEmptyMessage(2305);
			     		}
			    	}
			    }
				break;

			case 24: // Process subscription data
			    if(requestState == Boolean.TRUE)
			    {
			    	int dlgId = 0;
			    	subscriptionInfo = null;
			    	subscriptionExtras = null;
			    	Object[][] combinedResults = (Object[][])in.obj;
			    	// Empty or null results leave subscriptionInfo null and end through 2305 with
			    	// dialog 5.
			    	if(combinedResults != null && combinedResults.length > 0)
			    	{
				    	subscriptionInfo = ProvisioningClient.packResults(combinedResults);
				    	subscriptionExtras = combinedResults[combinedResults.length-1];
				    	if((subscriptionInfo != null))
				    	{
				    		// Status "200" with a [1] row gives dialog choice 0 (subscribe
				    		// prompt); otherwise any status message in [0][0][1] gives choice 2;
				    		// anything else discards the data and fails.
				    		if(subscriptionInfo[1] != null && (subscriptionInfo[0][0] != null) && (subscriptionInfo[0][0][0] != null)
				    				&& subscriptionInfo[0][0][0].equals("200"))
				    		{
				    			dlgId = 0;
				    		}
				    		else if((subscriptionInfo[0][0] != null) && (subscriptionInfo[0][0][1] != null))
				    		{
				    			dlgId = 2;
				    		}
				    		else
				    		{
				    			subscriptionInfo = null;
				    			subscriptionExtras = null;
				    			dlgId = 0;
				    		}
				    	}
			    	}
			    	else
			    	{
			    		dlgId = 0;
			    	}
			    	
			    	if(subscriptionInfo != null)
					{
			    		sendMessage(obtainMessage(25, dlgId, 0));
					}
			    	else
			    	{
			    		subscriptionExtras = null;
						requestState = Boolean.FALSE;
						sendEmptyMessage(2305);
			    	}

			    }
				break;
				
			case 25: // Show subscription dialog
				// Not gated on requestState, since cases 36 and 100 post it while still checking;
				// it only needs subscriptionInfo.
				if(subscriptionInfo != null)
				{
					Log.d(logPrefix+"Vzw", "Display subscription dialog "+in.arg1);
					switch(in.arg1)
					{
					case 0:	// 200-chk -- Ask user to subscribe hotspot
						{
							String[] param = new String[5];
							// Only slot 2 is filled, with the checkbox text formatted using
							// subscriptionInfo[0][1][2]; the other four slots stay null.
							param[2] = String.format(context.getString(R.string.vzw_subscription_checkbox), subscriptionInfo[0][1][2]);
							showDialog(6, param);
						}
						break;
						
					case 1:	// Non-200 -- Dialog
						// Reached when the subscribe prompt is accepted without the checkbox;
						// needs at least two rows in [1] and shows row 1 as dialog 8, otherwise it
						// fails through 2305.
						if(subscriptionInfo[1] != null && subscriptionInfo[1].length > 1)
							showDialog(8, subscriptionInfo[1][1]);
						else
						{
							subscriptionInfo = null;
							subscriptionExtras = null;
			    			requestState = Boolean.FALSE;
					    	sendEmptyMessage(2305);
						}
						break;

					case 2:
						{
							requestState = Boolean.FALSE;
							notifyServiceEnabled(false);
					    	String[] param = new String[subscriptionInfo[0][0].length];
					    	System.arraycopy(subscriptionInfo[0][0], 0, param, 0, param.length);
					    	// Both "{0}" and "<br>" become line breaks in the message slot; for
					    	// example "Call{0}now" becomes "Call\nnow".
					    	param[1] = param [1].replace("{0}", "\n");
					    	param[1] = param [1].replace("<br>", "\n");
							showDialog(11, param);
					    	subscriptionInfo = null;
					    	subscriptionExtras = null;
						}
						break;
						
					case 3:	// Non-200 -- Directly warn
						requestState = Boolean.FALSE;
						if(subscriptionInfo[2] != null && subscriptionInfo[2].length > 1)
							showDialog(10, subscriptionInfo[2][1]);
				    	subscriptionInfo = null;
						break;

					case 4:
						{
							// Reached from case 36 after it has already reported disallowed, so no
							// second report is sent here.
							requestState = Boolean.FALSE;
					    	String[] param = new String[subscriptionInfo[2][0].length];
					    	System.arraycopy(subscriptionInfo[2][0], 0, param, 0, param.length);
					    	param[1] = param [1].replace("{0}", "\n");
					    	param[1] = param [1].replace("<br>", "\n");
							showDialog(11, param);
					    	subscriptionInfo = null;
						}
						break;
					}
				}
				break;

			case 26: // User cancelled wifi request
			    // The user declined dialog 6 or 8; subscription data is dropped, disallowed is
			    // reported and the run goes idle.
			    if(requestState == Boolean.FALSE)
			    {
			    	subscriptionInfo = null;
			    	subscriptionExtras = null;
					notifyServiceEnabled(false);
					requestState = null;
					showDialog(0, null);
			    }
				break;

			case 27: // Show wifi dialog
			    if(requestState == Boolean.TRUE)
			    {
					// The dialog is shown and the connection request of 29 starts right away,
					// without waiting for an answer.
					showDialog(9, null);
	    			sendEmptyMessage(29);
			    }
				break;

			case 28: // Wifi state changed
			    {
			    	Boolean result = (Boolean)in.obj;
					// Posted from case 100 with the checkbox value; it acts while checking or when
					// the box was checked, tears everything down and shows dialog 12.
					if((requestState == Boolean.TRUE) || (result != null && result))
					{
						if(dataErrorReceiver != null)
						{
							context.unregisterReceiver(dataErrorReceiver);
							dataErrorReceiver = null;
							registeredIntent = null;
						}
						if(connectionHelper != null)
						{
							connectionHelper.dispose();
							connectionHelper = null;
						}
						sessionId++;
						dnsRouter = null;
						sequenceId++;
						subscriptionInfo = null;
						subscriptionExtras = null;

						requestState = Boolean.FALSE;
						notifyServiceEnabled(false);
						showDialog(12, null);
					}
			    }
				break;

			case 29: // Start Wifi connection request
			    if(requestState == Boolean.TRUE)
			    {
					Message cb = obtainMessage(30, sessionId, 0);
					Message err = obtainMessage(31, sessionId, 0);
					Message expire = obtainMessage(32, sessionId, 0);
			    	// Unlike case 11, no data-error receiver is registered for this request; the
			    	// callbacks are 30 to 32.
			    	connectionHelper = new ApnRequester(logPrefix+"Vzw", context);
					connectionHelper.request(4, dunFeature, cb, -1, err, 40000, expire);
			    }
				break;

			case 30: // Wifi connection setup started
			    if(requestState == Boolean.TRUE)
			    {
			    	if(in.arg1 == sessionId)
			    	{
			    		Integer result = null;
				    	if(connectionHelper != null)
				    	{
				    		result = (Integer)ApnRequester.takeResult(in);
				    		Log.i(logPrefix+"Vzw", "Connection2 cmd get "+result);
				    	}
				    	// As in case 13, any non-null result leads to the failure path, here 3005
				    	// with dialog 12.
				    	if(result != null)
				    	{
				    		requestState = Boolean.FALSE;
							sendMessage(obtainMessage(3005, sessionId, 0));
				    	}
			    	}
			    }
				break;
				
			case 31: // Wifi connection setup got error
			    if(requestState == Boolean.TRUE)
			    {
			    	if(in.arg1 == sessionId)
			    	{
			    		Integer error = null;
				    	if(connectionHelper != null)
				    	{
				    		error = (Integer)ApnRequester.takeResult(in);
				    		Log.i(logPrefix+"Vzw", "Connection get "+error);
				    	}
				    	// A null error means success and moves on to DNS at 33; a non-null error
				    	// fails through 3005.
				    	if(error != null)
				    	{
				    		requestState = Boolean.FALSE;
							sendMessage(obtainMessage(3005, sessionId, 0));
				    	}
				    	else
				    	{
				    		sendEmptyMessage(33);
				    	}
			    	}
			    }
				break;

			case 32: // Wifi connection setup expires
			    if(requestState == Boolean.TRUE)
			    {
			    	// Expiry tears everything down, including subscription data, and shows dialog
			    	// 12.
			    	if(in.arg1 == sessionId)
			    	{
						if(dataErrorReceiver != null)
						{
							context.unregisterReceiver(dataErrorReceiver);
							dataErrorReceiver = null;
							registeredIntent = null;
						}
						if(connectionHelper != null)
						{
							connectionHelper.dispose();
							connectionHelper = null;
						}
						sessionId++;
						dnsRouter = null;
						sequenceId++;
						subscriptionInfo = null;
						subscriptionExtras = null;
						
						requestState = Boolean.FALSE;
						notifyServiceEnabled(false);
						showDialog(12, null);
			    	}
			    }
				break;

			case 33: // Start DNS
			    if(requestState == Boolean.TRUE)
			    {
			    	Message next = obtainMessage(34);
			    	// The same host lookup as case 21; DnsRouter reports back through 34.
			    	spgHost = ProvisioningClient.endpoints[runtimeMode][1];
		            dnsRouter = new DnsRouter(logPrefix+"Vzw", context, this.spgHost
		            		, 4
		            		, next);
			    }
				break;

			case 34: // DNS routing started
			    if(requestState == Boolean.TRUE)
			    {
			    	boolean success = ((DnsRouter.getReplyBytes(in) != null));
			    	if(success)
			    	{
			    		amClient = new ProvisioningClient(logPrefix+"Vzw", runtimeMode, context);
			    		// The reply message goes first, followed by the saved extras; for example
			    		// three extras make an array of length 4.
			    		Object[] extra = new Object[(subscriptionExtras == null ? 0 : subscriptionExtras.length) + 1];
			    		extra[0] = obtainMessage(35, sequenceId, 0);
			    		if(subscriptionExtras != null)
			    			System.arraycopy(subscriptionExtras, 0, extra, 1, subscriptionExtras.length);
			    		amClient.postMessage(8, extra);
			    		// The extras are consumed once sent, so a repeat can't send them again.
			    		subscriptionExtras = null;
			    	}
			    	else
		     		{
		     			requestState = Boolean.FALSE;
						sendMessage(obtainMessage(3005, sessionId, 0));
		     		}
			    }
				break;
				
			case 35: // Get AM info completed
			    if(requestState == Boolean.TRUE)
			    {
			    	// As in case 23, a matching reply releases the connection before its content
			    	// is checked.
			    	if(in.arg1 == sequenceId)
			    	{
				    	sequenceId++;
						if(dataErrorReceiver != null)
						{
							context.unregisterReceiver(dataErrorReceiver);
							dataErrorReceiver = null;
							registeredIntent = null;
						}
						if(connectionHelper != null)
						{
							connectionHelper.dispose();
							connectionHelper = null;
						}
						sessionId++;
						dnsRouter = null;
			    		String[] resultSignin = (String[])ProvisioningClient.unwrapResult(in);
			    		if(resultSignin != null)
			    		{
			    			sendMessage(obtainMessage(36, resultSignin));
			    		}
			    		else
			     		{
			     			requestState = Boolean.FALSE;
							sendMessage(obtainMessage(3005, sessionId, 0));
			     		}
			    	}
			    }
				break;
				
			case 36: // Process signin data
			    if(requestState == Boolean.TRUE)
			    {
			    	String[] resultSignin = (String[])in.obj;
			    	boolean result = false;
			    	try
			    	{
			    		// Boolean.valueOf is true only for "true" in any case; a null or empty
			    		// array throws, and the empty catch leaves false.
			    		result = Boolean.valueOf(resultSignin[0]);
			    	} catch(Exception ee) {}
			    	if(result)
			    	{
			    		sendEmptyMessage(37);
			    	}
			    	else
			     	{
			    		if(result && (resultSignin != null) && resultSignin.length > 2 && resultSignin[2] != null)
			    		{
			    		}
			    		// With at least two rows in [2] the failure is shown through case 25
			    		// branch 4, which sets FALSE itself; otherwise it ends here with dialog
			    		// 12.
			    		if((subscriptionInfo != null) && (subscriptionInfo[2] != null) && subscriptionInfo[2].length > 1)
			    		{
			    			notifyServiceEnabled(false);
			    			sendMessage(obtainMessage(25, 4, 0));
			    		}
			    		else
			    		{
			    			requestState = Boolean.FALSE;
				    		subscriptionInfo = null;
				    		notifyServiceEnabled(false);
							showDialog(12, null);
			    		}
			    	}
			    }
				break;
				
			case 37: // Sign-in succeeded
			    if(requestState == Boolean.TRUE)
			    {
			    	// Success reports allowed, drops the subscription data and goes idle.
			    	notifyServiceEnabled(true);
			    	subscriptionInfo = null;
			    	requestState = null;
					showDialog(0, null);
			    }
				break;
				
			case 100:	// Dialog returned
				{
			    	// The result stays null only when obj isn't a non-empty String[]; arg1 is the
			    	// dialog id and arg2 the checkbox state.
			    	Boolean result = null;
			    	try
			    	{
			    		result = Boolean.valueOf(((String[])in.obj)[0]);
			    	} catch(Exception ee) {}

			    	boolean checked = (in.arg2 != 0);
			    	Log.d(logPrefix+"Vzw", "Display dialog "+in.arg1+", "+checked+", response="+result+", req="+requestState);
					switch(in.arg1)
					{
					case 1:
						// Checked reports disallowed and leaves the run in place; unchecked
						// cancels it through message 3.
						if(checked)
						{
							notifyServiceEnabled(false);
						}
						else
						{
							sendEmptyMessage(3);
						}
						break;
						
					case 2: // Insufficient for data dialog
						// A positive answer opens settings through 9; a negative one goes idle
						// through 10 only when unchecked, and a checked negative answer does
						// nothing.
						if(result != null && result)
						{
							sendMessage(obtainMessage(9, checked));
						}
						else
						{
							if(!checked)
							{
								sendEmptyMessage(10);
							}
						}
						break;
						
					case 6:	// Ask user to subscribe hotspot
						if(result != null && result)
						{
							// Accepting without the checkbox moves on to dialog 8 through 25
							// branch 1; accepting with it only reports disallowed.
							if(!checked)
								sendMessage(obtainMessage(25, 1, 0));
							else
				    		{
								notifyServiceEnabled(false);
				    		}
						}
						else
						{
							requestState = Boolean.FALSE;
							sendEmptyMessage(26);
						}
						break;
						
					case 8:
						if(result != null && result)
						{
							// Accepting dialog 8 without the checkbox starts the connection flow
							// at 27.
							if(!checked)
								sendEmptyMessage(27);
							else
			    			{
								notifyServiceEnabled(false);
			    			}
						}
						else
						{
							requestState = Boolean.FALSE;
							sendEmptyMessage(26);
						}
						break;
						
					case 9:
						// The answer to dialog 9 is ignored; only the checkbox value goes on to
						// 28.
						sendMessage(obtainMessage(28, checked));
						break;

					default:
						break;
					}
				}					
				break;
				
			case 205: // Time to read runtime setup
			    if(requestState == Boolean.TRUE)
			    {
			    	readRuntimeSetup();
			    	// The skip path sets FALSE first, because case 20 only acts in that state.
			    	if(preCheckPassed == Boolean.TRUE)
			    	{
			    		requestState = Boolean.FALSE;
			    		sendEmptyMessage(20);
			    	}
			    	else
			    	{
			    		sendEmptyMessage(4);
			    	}
			    }
				break;

			case 505:	// Test if emergency mode is on
			    if(requestState == Boolean.TRUE)
			    {
			    	// Emergency mode on ends at 8 with dialog 2; off moves on to the airplane
			    	// check.
			    	if(!mService.config.isEmergencyModeEnabled())
			    		sendEmptyMessage(507);
			    	else
					{
						requestState = Boolean.FALSE;
						sendEmptyMessage(8);
					}
			    }
				break;

			case 507:	// Test if airplane mode is off
			    if(requestState == Boolean.TRUE)
			    {
			    	// Reads the setting with a default of 0, so a missing value counts as off; any
			    	// other stored value, such as 1, ends at 8.
			    	Object fc = Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0);
			    	if(fc != null && (Integer)fc == 0)
			    		sendEmptyMessage(6);
					else
					{
						Log.d(logPrefix+"Vzw", "No radio - "+fc);
						requestState = Boolean.FALSE;
						sendEmptyMessage(8);
					}
			    }
				break;
		
			case 1405: // Data connection setup failed
				{
			    	// Like all the failure codes above 1000, this runs only in FALSE, which the
			    	// poster set just before; the session check drops posts from a torn-down
			    	// request.
			    	if(requestState == Boolean.FALSE)
			    	{
				    	if(in.arg1 == sessionId)
				    	{
							if(dataErrorReceiver != null)
							{
								context.unregisterReceiver(dataErrorReceiver);
								dataErrorReceiver = null;
								registeredIntent = null;
							}
							if(connectionHelper != null)
							{
								connectionHelper.dispose();
								connectionHelper = null;
							}
							sessionId++;
							dnsRouter = null;
							requestState = Boolean.FALSE;
							
							notifyServiceEnabled(false);
							showDialog(5, null);
				    	}
			    	}
				}
				break;
		
			case 1905: // Insufficient for Lv2
			    // Reached from case 19 when the reply was FALSE or -3; it shows dialog 13 instead
			    // of 5.
			    if(requestState == Boolean.FALSE)
			    {
					if(dataErrorReceiver != null)
					{
						context.unregisterReceiver(dataErrorReceiver);
						dataErrorReceiver = null;
						registeredIntent = null;
					}
					if(connectionHelper != null)
					{
						connectionHelper.dispose();
						connectionHelper = null;
					}
					sessionId++;
					dnsRouter = null;
					requestState = Boolean.FALSE;
					
					notifyServiceEnabled(false);
					showDialog(13, null);
			    }
				break;
				
			case 2005: // Error at Get AM info
			    if(requestState == Boolean.FALSE)
			    {
					if(dataErrorReceiver != null)
					{
						context.unregisterReceiver(dataErrorReceiver);
						dataErrorReceiver = null;
						registeredIntent = null;
					}
					if(connectionHelper != null)
					{
						connectionHelper.dispose();
						connectionHelper = null;
					}
					sessionId++;
					dnsRouter = null;
					requestState = Boolean.FALSE;
					
					notifyServiceEnabled(false);
					showDialog(5, null);
			    }
				break;

			case 2205: // Error at DNS
			    if(requestState == Boolean.FALSE)
			    {
					if(dataErrorReceiver != null)
					{
						context.unregisterReceiver(dataErrorReceiver);
						dataErrorReceiver = null;
						registeredIntent = null;
					}
					if(connectionHelper != null)
					{
						connectionHelper.dispose();
						connectionHelper = null;
					}
					sessionId++;
					dnsRouter = null;
					requestState = Boolean.FALSE;
					
					notifyServiceEnabled(false);
					showDialog(5, null);
			    }
				break;

			case 2305: // Error at get AM info
			    // The connection was already released in case 23 before 24 or 25 could post this,
			    // so only the report and dialog 5 remain.
			    if(requestState == Boolean.FALSE)
			    {
					notifyServiceEnabled(false);
					showDialog(5, null);
			    }
				break;

			case 3005: // Error at wifi step
			    if(requestState == Boolean.FALSE)
			    {
			    	// Ends every failure in the second connection flow with dialog 12 after a full
			    	// cleanup that also drops the subscription data.
			    	if(in.arg1 == sessionId)
			    	{
						if(dataErrorReceiver != null)
						{
							context.unregisterReceiver(dataErrorReceiver);
							dataErrorReceiver = null;
							registeredIntent = null;
						}
						if(connectionHelper != null)
						{
							connectionHelper.dispose();
							connectionHelper = null;
						}
						sessionId++;
						dnsRouter = null;
						
						subscriptionInfo = null;
						subscriptionExtras = null;
						requestState = Boolean.FALSE;
						
						notifyServiceEnabled(false);
						showDialog(12, null);
			    	}
			    }
				break;
		
			default:
				break;
			}
		}
	}
}
