/*
 * Runs the tethering permission check for two carrier rules as a chain of handler messages.
 * Message 1 starts it, 2 shows a notice, 405 reads the runtime setup and resolves features by
 * reflection, 406 and 407 check airplane mode and mobile data, 5 requests the APN, and 7 or 8
 * report the outcome. Under isRuleThree, steps 10 to 12 then run an entitlement probe. Success
 * returns results to the request's handler; failure goes through 9, which reports false and picks
 * an error dialog. requested is TRUE while checking, FALSE once a check has ended and null when
 * idle, and each step re-tests it.
 */
package com.htc.tetheringguard.Att;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.htc.tetheringguard.ApnRequester;
import com.htc.tetheringguard.FrameworkDetector;
import com.htc.tetheringguard.HtcAllowSkipChecker;
import com.htc.tetheringguard.SettingsLauncher;
import com.htc.tetheringguard.StateChange;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

import java.lang.reflect.Field;

public class AttHandler extends Handler{
	private final static boolean debugLogging = TetheringDefines.debugEnabled;
	
	//Context
	private Context appContext=null;
	private String logTag=null;
	
	/**
	 * Boxed indices into request.previous and request.changed. Indices 0 and 2 are always
	 * requested together, and index 1 selects which variant of the error dialog is shown.
	 */
	private Integer indexZero = 0;
	private Integer indexOne = 1;
	private Integer indexTwo = 2;
	//Variables for obtain connection
	private Boolean requested;
	//used to pass back result to handler
	private StateChange request;
	
	//get from runtime setup
	private Boolean skipCheck=null;
	/**
	 * Set by readRuntimeSetup from the first setup token; it stays null unless that token is any,
	 * no or fake.
	 */
	private Integer enableType=null;
	private Integer noParam=null;
	/**
	 * Second runtime setup token. It is sent as the status of message 9 for failures that have no
	 * code of their own, so a null here reaches 9 as a null status.
	 */
	private Integer failureCode=null;
	private String stateLabel;
	private String runtimeLabel=null;
	//feature name
	private String featureName=null;
	/**
	 * Broadcast action set in checkFeatures; the receiver is registered for it, and
	 * DataConnectionReceiver reads it to match incoming intents.
	 */
	String errorCodeAction; 
	/**
	 * APN type resolved by checkFeatures. It is passed to ApnRequester and compared with the
	 * apnType extra of error broadcasts.
	 */
	private int mobileType;
	
	private DataConnectionReceiver receiver; 
	/**
	 * Return value of registerReceiver in case 5; DataConnectionReceiver clears it on the first
	 * broadcast that is not the initial sticky one.
	 */
	Intent stickyIntent=null;
	/**
	 * Tag placed in arg1 of messages 7 and 8. Each teardown increments it, so replies from a
	 * requester that has been disposed no longer match.
	 */
	private int connectionGeneration;
	private ApnRequester connection;
	//Check entitlement 
	private EntitlementChecker probeTask;
	/**
	 * Tag placed in arg1 of message 12. It is incremented on cancel and on each accepted reply, so
	 * a late or duplicate entitlement reply is ignored.
	 */
	private int requestCounter;
	

	//Initialize
	public AttHandler(String initTag, Context initContext){
		
		if(!TetheringDefines.isRuleUnsupportedB() &&  !TetheringDefines.isRuleThree()) return;
		
		// When neither rule is active the context stays null; every other method returns early on
		// the same rule test.
		appContext = initContext;
		if(initTag==null)
			logTag="";
		else
			logTag=initTag;
	}

	private void showDialog(int dialogType, String[] param){
		
		if(!TetheringDefines.isRuleUnsupportedB() &&  !TetheringDefines.isRuleThree()) return;
		
		// request must already have been set by message 1. When showUi is false, no dialog is
		// shown at all, id 0 included.
		if(!request.showUi) return;
		
		Intent intent = new Intent();
		intent.setClass(appContext, HtcAttUI.class);
		// The three flag constants are distinct bits, so adding them gives the same value as
		// OR-ing them.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY+Intent.FLAG_ACTIVITY_NEW_TASK+Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		intent.putExtra("id", dialogType);
		intent.putExtra("obj", param);
		try{
			appContext.startActivity(intent);
		}catch(Exception startEx){
			Log.d(logTag+"Att", "Fail to create dialog: "+startEx);
		}
	}
	
	/**
	 * Called by DataConnectionReceiver. A check ends here only when a check is running, the
	 * broadcast's APN type matches mobileType and failCause is nonzero; that cause is then
	 * forwarded to message 9.
	 */
	void handleDataConnectionIntent(Intent i) {		
		
		if(!TetheringDefines.isRuleUnsupportedB() &&  !TetheringDefines.isRuleThree()) return;
		
		//check if we requested
		if(requested==Boolean.TRUE)
		{
			String apnType=i.getStringExtra("apnType");
			if(mobileType==TetheringDefines.apnTypeStringToInt(apnType))
			{
				int state=i.getIntExtra("state", -1);
				int cause =i.getIntExtra("failCause", 0);
				int networkType=i.getIntExtra("networkType", 0);
				
				Log.d(logTag+"Att", "NI "+state+", "+cause+", "+networkType);
				
				if(cause!=0)
				{
					//when cause has values
					requested=false;
					sendMessage(this.obtainMessage(9,Integer.valueOf(cause)));
				}
			}
		}
	}
	
	/**
	 * Reports one allowed value for every requested index to request.handler. Each message carries
	 * request.what, arg1 set to the index, arg2 set to 1 if changed[i] and 0 otherwise, and the
	 * shared request as obj. For example, previous {false,false,true} is widened to
	 * {true,false,true} and yields messages for indices 0 and 2. Afterwards mService is started
	 * with dlgId -1.
	 */
	private void sendResultBack(boolean result){
		if(!TetheringDefines.isRuleUnsupportedB() &&  !TetheringDefines.isRuleThree()) return;
		
		if(request==null) return;
		
		if(debugLogging)
			Log.d(logTag+"Att", "sendResultBack: "+result);
		
		Handler resultHandler = request.handler;
		if(resultHandler!=null){
			//both items are requested together when one of them is requested
			if(request.previous != null)
			{
				if( request.previous.length==FrameworkDetector.tetherTypeAll )
					if( request.previous[indexZero]==true || request.previous[indexTwo]==true )
					{
						request.previous[indexZero]=true;
						request.previous[indexTwo]=true;
					}
			}
			
			request.allowed = result;
			for(int i=0; i<FrameworkDetector.tetherTypeAll; i++){
				if( request.previous[i] ){
					if( request.changed[i] )
						resultHandler.sendMessage(resultHandler.obtainMessage(request.what, i, 1, request));	
					else
						resultHandler.sendMessage(resultHandler.obtainMessage(request.what, i, 0, request));
				}
			}
		}
		
		//Reset dialog id
        Intent intent = new Intent();
		intent.setClass(appContext, mService.class);
		intent.putExtra("dlgId", -1);
		if(appContext.startService(intent)==null){
			Log.d("Att", "Fail to send dialog "+-1);
		}
	}
	
	/**
	 * Like sendResultBack, but each index's message carries a copy of the request whose allowed
	 * is results[i].
	 */
	private void sendResultsBack(boolean[] results){
		
		if(!TetheringDefines.isRuleUnsupportedB() &&  !TetheringDefines.isRuleThree()) return;
		
		if(request==null) return;
		
		if(debugLogging)
			Log.d(logTag+"Att", "sendResultBack: "+results[0]+","+results[1]+","+results[2]);
		
		Handler resultHandler = request.handler;
		if(resultHandler!=null){
			//both items are requested together when one of them is requested
			if(request.previous != null)
			{
				if( request.previous.length==FrameworkDetector.tetherTypeAll )
					if( request.previous[indexZero]==true || request.previous[indexTwo]==true )
					{
						request.previous[indexZero]=true;
						request.previous[indexTwo]=true;
					}
			}
			
			// results is indexed up to tetherTypeAll - 1 and the debug log reads entries 0 to 2,
			// so callers pass at least that many values.
			for(int i=0; i<FrameworkDetector.tetherTypeAll; i++){
				if( request.previous[i] ){
					// Each index's message carries its own copy, read after the loop has ended.
					StateChange slot = new StateChange(null, request.previous, resultHandler, request.what, request.showUi, request.receiver);
					slot.allowed = results[i];
					if( request.changed[i] )
						resultHandler.sendMessage(resultHandler.obtainMessage(request.what, i, 1, slot));	
					else
						resultHandler.sendMessage(resultHandler.obtainMessage(request.what, i, 0, slot));
				}
			}
		}
		
		//Reset dialog id
        Intent intent = new Intent();
		intent.setClass(appContext, mService.class);
		intent.putExtra("dlgId", -1);
		if(appContext.startService(intent)==null){
			Log.d("Att", "Fail to send dialog "+-1);
		}
	}

	/**
	 * Resolves the feature name, APN type and error-code action by reflection. Returns true only
	 * when the type field resolves; a missing action falls back to
	 * TetheringDefines.CONSTANT_DATA_ERROR_INTENT. featureName may still be null.
	 */
	private boolean checkFeatures(){
		//================================
		// This step only for ATT rule
		//================================
		if(!TetheringDefines.isRuleUnsupportedB() &&  !TetheringDefines.isRuleThree()) return false;
		
		featureName=null;
		boolean result=false;
		//=> Check feature support status
		try{
			// Each lookup reads a public static field by name, so a field missing on the running
			// platform is logged as unsupported instead of failing.
			Class<?> PhoneCls =Class.forName("com.android.internal.telephony.PhoneConstants");
			String fieldName;
			if( TetheringDefines.isRuleUnsupportedB() )
				fieldName = "FEATURE_ENABLE_ENTITLE";
			else if( TetheringDefines.isRuleThree() )
				fieldName = "FEATURE_ENABLE_DUN";
			else
				return false;
			
			Field f;
			try{
				f = PhoneCls.getField(fieldName);
			}catch(Exception e){
				if(debugLogging)
					Log.d(logTag+"Att", "Feature for ATT has not been supported : "+e);
				f=null;
			}
			if(f!=null){
				featureName=(String)f.get(null);
				if(debugLogging)
					Log.d(logTag+"Att", fieldName+" : "+featureName);
			}else{
				Log.d(logTag+"Att", "Feature for ATT("+fieldName+") has not been supported");
			}
		}catch(Exception e){
			Log.d(logTag+"Att", "Feature for ATT has not been supported : "+e);
		}
		//=> Get feature index
		try{
			Class<?> ConnectivityCls =Class.forName("android.net.ConnectivityManager");
			String fieldName;
			if( TetheringDefines.isRuleUnsupportedB() )
				fieldName = "TYPE_MOBILE_ENTITLE";
			else if( TetheringDefines.isRuleThree() )
				fieldName = "TYPE_MOBILE_DUN";
			else
				return false;
			
			Field f;
			try{
				f = ConnectivityCls.getField(fieldName);
			}catch(Exception e){
				if(debugLogging)
					Log.d(logTag+"Att", "Type for ATT has not been supported : "+e);
				f=null;
			}
			
			Integer featureType;
			if(f!=null){
				featureType=(Integer)f.get(null);
				
				if(featureType!=null){
					// If the field holds null, mobileType keeps its old value, but the method then
					// returns false.
					mobileType=featureType.intValue();
				}
				
				if(debugLogging)
					Log.d(logTag+"Att", fieldName+" : "+featureType);
			}else{
				Log.d(logTag+"Att", "Type for ATT("+fieldName+") has not been supported");
				featureType=null;
			}
			// A missing type fails the whole check, and featureName is cleared so that no stale
			// name survives.
			if(featureType==null){
				featureName=null;				
				return false;
			}
		}catch(Exception e){
			Log.d(logTag+"Att", "Type for ATT has not been supported : "+e);
			featureName=null;			
			return false;
		}
		try{
			Class<?> TelephonyCls=Class.forName("com.android.internal.telephony.TelephonyIntents");
			Field connectField = TelephonyCls.getField("ACTION_REPORT_DATA_CONNECTION_ERROR_CODE");
			
			if(connectField!=null){
				errorCodeAction=(String)connectField.get(null);	
			
				if(debugLogging)
					Log.d(logTag+"Att", "ACTION_REPORT_DATA_CONNECTION_ERROR_CODE : "+errorCodeAction);
			}
			result = true;
		
		}catch(Exception e)
		{
			Log.d(logTag+"Att", "ACTION_REPORT_DATA_CONNECTION_ERROR_CODE exception", e);
			errorCodeAction = TetheringDefines.CONSTANT_DATA_ERROR_INTENT;
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Parses a comma-separated setup string; only the first three tokens are read, each split on
	 * colons. For example, "no:3,33,x" gives enableType -1, noParam 3, failureCode 33 and
	 * runtimeLabel "x", while "any" gives maxNetworkType + 1. All fields are reset to null first.
	 * When skipping is allowed, the string is not read and only skipCheck is set.
	 */
	private void readRuntimeSetup(){
		if(!TetheringDefines.isRuleUnsupportedB() &&  !TetheringDefines.isRuleThree()) return;
		
		enableType=null;
		noParam=null;
		failureCode=null;
		runtimeLabel=null;
		
		skipCheck=null;
		
		boolean allowSkip = (new HtcAllowSkipChecker(appContext)).isAllowSkip();
		if( allowSkip )
			skipCheck=true;
		else{
			String dunParam = mService.getRuntimeSetup();
			Log.d(logTag+"Att", "Get runtime setup ["+dunParam+"] enable=false");
			if(dunParam!=null){
				String[] st=dunParam.split(",");
				if(st!=null){
					for(int i=0;  i<st.length; i++)
					{
						switch(i){
							case 0:{
								if(st[i]==null) break;
									String par[] = st[i].split(":");
								if(par==null || par[0]==null) break;
								if(par[0].equalsIgnoreCase("mobile")){
									//nothing to change for mobile
								}else if(par[0].equalsIgnoreCase("any")){
									enableType=FrameworkDetector.maxNetworkType+1;
								}else if(par[0].equalsIgnoreCase("no")){
									enableType=-1;
									try{
										// Without a value after the colon, par[1] throws and
										// noParam stays null; a non-numeric value has the same
										// effect.
										noParam = (Integer.valueOf(par[1]));
									}catch(Exception e){
										noParam = null;
									}
								}else if(par[0].equalsIgnoreCase("fake")){
									enableType=8;
								}
								break;
							}
							case 1:{
								if(st[i]==null) break;
									String par[] = st[i].split(":");
								if(par==null || par[0]==null) break;
									try{
										// A non-numeric code leaves failureCode null, so later
										// failures report a null status.
										failureCode = (Integer.valueOf(par[0]));
									}catch(Exception e){
										failureCode = null;
									}
								break;
							}
							case 2:{
								if(st[i]==null) break;
									String par[] = st[i].split(":");
								if(par==null || par[0]==null) break;
									try{
										runtimeLabel = par[0];
									}catch(Exception e){
										runtimeLabel = null;
									}
								break;
							}
							default:{
								break;
							}
						}
					}
				}
			}	
		}
	}


	@Override
	public void handleMessage(Message msg) {

		if(!TetheringDefines.isRuleUnsupportedB() &&  !TetheringDefines.isRuleThree()) return;
		
		// Records the message code offset by 2000; for example, 405 is recorded as 2405.
		mService.recordCode(msg.what+2000);
		
		Log.d(logTag+"Att", "Msg "+msg.what+", req="+requested);
		
		switch(msg.what)
		{
			case 1:{ // service check
				request=(StateChange)(msg.obj);
				// Only a change between the two any-flags triggers action; a repeat of the same
				// state is ignored.
				if(request.anyInFirst==request.anyInSecond){
					if(debugLogging)
						Log.i(logTag+"Att", "Service check not required: "+request.anyInFirst+"->"+request.anyInSecond+", ftr="+featureName);
					break;
				}
				
				Log.d(logTag+"Att", "All check : "+request.anyInSecond);
				if(request.anyInSecond){
					// A second start while a check is already running is ignored, so only one
					// chain runs at a time.
					if(requested!=Boolean.TRUE){
						//Start monitor
						requested=true;
						sendEmptyMessage(2);
					}
				}
				else{
					// Stops from any non-idle state, including FALSE after a finished check, and
					// returns to idle without reporting a result.
					if(requested!=null){
						// Also after a failure whose 9 is still queued: 9 then finds requested null.
						//1. stop monitor
						if(receiver!=null){
							appContext.unregisterReceiver(receiver);
							receiver=null;
							stickyIntent=null;
						}
						
						//2. Stop APN enabling
						if(connection!=null)
						{
							connection.dispose();
							connection=null;
						}
						// Bumping the generation makes late 7 or 8 messages from the disposed
						// connection fail the arg1 test, and the counter a late entitlement reply.
						connectionGeneration++;
						requestCounter++;
						//3. finish
						requested=null;
						showDialog(0,null);
					}
				}
				break;
				
			}
	    	case 2:{ // inform requirement, then start checking
	    			if(requested==Boolean.TRUE)
	    			{
	    				// The notice dialog does not hold up the chain, which continues to 405
	    				// straight away.
	    				showDialog(1,null);
	    				sendEmptyMessage(405);	
	    			}
				break;
			}
			case 3:{ // Cancel button from dialog
				// Cancel acts only during a running check; unlike a stop through message 1, it
				// also reports false to the caller.
				if(requested==Boolean.TRUE)
				{
					if(debugLogging)
						Log.d(logTag+"Att", "User stop");
					
					//1. receiver
					if(receiver!=null){
						appContext.unregisterReceiver(receiver);
						receiver=null;
						stickyIntent=null;
					}
					
					//2. connection
					if(connection!=null)
					{
						connection.dispose();
						connection=null;
					}
					connectionGeneration++;
					requestCounter++;
					//3. finish
					requested=null;
					sendResultBack(false);
					showDialog(0,null);
				}
				break;
			}	
			case 5:{ // register receiver and request the APN
				if(requested==Boolean.TRUE)
				{
					Message connectMsg = this.obtainMessage(7,connectionGeneration,0);
					Message connectTimeoutMsg = this.obtainMessage(8,connectionGeneration,0);
					
					receiver = new DataConnectionReceiver(this);
					// Because this handler is passed as the scheduler, broadcasts are delivered on
					// this handler's thread, in order with these messages.
					stickyIntent = appContext.registerReceiver(receiver, new IntentFilter(errorCodeAction),null,this);
					
					// Replies come back as messages 7 and 8 and are read with
					// ApnRequester.takeResult; both cases treat a non-null result as a failure.
					connection = new ApnRequester((logTag+"Att"),appContext);
					//enable apn
					connection.request(mobileType, featureName, connectMsg, -1, connectTimeoutMsg, 40000, null);
					
				}
				break;
			}
			case 7:{ // connection command result
				if(requested==Boolean.TRUE){
					if( msg.arg1 == connectionGeneration ){
						Integer status=null;
						if(connection!=null)
						{
							status=(Integer)ApnRequester.takeResult(msg);
							Log.i(logTag+"Att", "Connection cmd get "+status);
						}
						// A non-null command result fails the check with the configured
						// failureCode, not with the result itself.
						if(status!=null)
						{
							requested=false;
							sendMessage(this.obtainMessage(9, failureCode));
						}
					}
				}
				break;
			}
			case 8: { // connection result
				if(requested==Boolean.TRUE){
					if( msg.arg1 == connectionGeneration ){
						Integer status=null;

						if(connection!=null)
						{
							status=(Integer)ApnRequester.takeResult(msg);
							Log.i(logTag+"Att", "Connection get "+status);
						}
						
						// Here the result itself becomes the failure status that case 9 uses to
						// choose a dialog.
						if(status!=null)
						{
							requested=false;
							sendMessage(this.obtainMessage(9,status));
						}else{
							// A null result lets the connection step pass: rule B grants at once,
							// while rule three still needs the entitlement probe.
							if(TetheringDefines.isRuleUnsupportedB())
							{
								if(receiver!=null){
									appContext.unregisterReceiver(receiver);
									receiver=null;
									stickyIntent=null;
								}
								if(connection!=null)
								{
									connection.dispose();
									connection=null;
								}
								connectionGeneration++;
								requested=false;
								sendResultBack(true);
								showDialog(0,null);
							}
							else if(TetheringDefines.isRuleThree())							
								sendEmptyMessage(10);
						}
					}
				}
				break;
			}
			
			case 9:{ 
				//Connection tetherable has disconnected
				if(requested==Boolean.FALSE)
				{
					//Stop APN enabling
					if(receiver!=null){
						appContext.unregisterReceiver(receiver);
						receiver=null;
						stickyIntent=null;
					}
					if(connection!=null)
					{
						connection.dispose();
						connection=null;
					}
					connectionGeneration++;
					sendResultBack(false);
					
					boolean wifiOnReq=false;
					// wifiOnReq reads index 1 of previous, guarded against a null or short array.
					if(indexOne!=null && request.previous!=null && indexOne < request.previous.length)
						wifiOnReq=request.previous[indexOne];
					int dialogId=0;
					Integer status=null;
					if(TetheringDefines.isRuleUnsupportedB()){
						
						status=(Integer)msg.obj;
					
						// For example, under rule B, status 33 with index 1 requested shows dialog
						// 4, and without index 1 shows dialog 2. Any other status, null included,
						// shows 5 or 3. Rule three pairs 403 with dialogs 7 or 9, and any other
						// status with 8 or 10.
						if(status!=null && status==33)
						{
							if(wifiOnReq) dialogId=4;
							else dialogId=2;
						}else{
							if(wifiOnReq) dialogId=5;
							else dialogId=3;
						}
					}else if(TetheringDefines.isRuleThree()){
						
						status=(Integer)msg.obj;
						
						if(status!=null && status==403)
						{
							if(wifiOnReq) dialogId=7;
							else dialogId=9;
						}else{
							if(wifiOnReq) dialogId=8;
							else dialogId=10;
						}
					}
					
					if(debugLogging)
						Log.d(logTag+"Att", "EVENT_CONNECTED_NET_BREAK: "+wifiOnReq+","+status+","+dialogId);
					
					// requested stays FALSE until message 1 or a dialog response in case 100
					// returns it to idle.
					requested=false;
					showDialog(dialogId,null);
				}
				
				break;
			}
			
			case 10:{ // before entitlement request
				if(requested==Boolean.TRUE){
					Message arriveMsg = this.obtainMessage(11);
					stateLabel = EntitlementChecker.entitlementHosts[0];
					sendMessage(arriveMsg);
				}
				
				break;
			}
			
			case 11:{ // start entitlement request

				if(requested==Boolean.TRUE)
				{
					probeTask = new EntitlementChecker((logTag+"Att"), appContext);
					
					Object[] params = new Object[1];
					// The checker replies with message 12, carrying the current requestCounter in
					// arg1.
					params[0]=this.obtainMessage(12, requestCounter,0);
					probeTask.postMessage(2, params);
				}
				
				break;	
			}
			
			case 12:{ // entitlement request finished

				// The counter is incremented when a reply is accepted, so a duplicate reply with
				// the same tag fails this test.
				if(requested==Boolean.TRUE && msg.arg1 == requestCounter )
				{
					requestCounter++;
					// Both codes default to -1 unless the reply unwraps to an int array of exactly
					// two entries. Index 2 reuses the index-0 code because indices 0 and 2 move
					// together.
					int result_list[] = {-1,-1};
					boolean[] s_results = {false,false,false};
					Object obj = EntitlementChecker.unwrapMessage(msg);
					
					if(obj != null && (obj instanceof int[]) && ((int[])obj).length==result_list.length)
					{
						System.arraycopy((int[])obj, 0, result_list, 0, result_list.length);
					}
					s_results[0] = result_list[0]==200;
					s_results[1] = result_list[1]==200;
					s_results[2] = result_list[0]==200;
					
					boolean requestZero=false;
					if(indexZero!=null && request.previous!=null && indexZero < request.previous.length)
						requestZero=request.previous[indexZero];
					boolean requestOne=false;
					if(indexOne!=null && request.previous!=null && indexOne < request.previous.length)
						requestOne=request.previous[indexOne];
					boolean requestTwo=false;
					if(indexTwo!=null && request.previous!=null && indexTwo < request.previous.length)
						requestTwo=request.previous[indexTwo];
					
					if(debugLogging)
						Log.d(logTag+"Att", "Request items: "+requestZero+","+requestOne+","+requestTwo);
					
					boolean passed;
					int status;
					// The first requested index, taken in the order 0, 1, 2, decides the outcome.
					// For example, codes {200,500} with previous {true,true,false} pass through
					// index 0, and sendResultsBack then reports true for indices 0 and 2 and false
					// for index 1. With previous {false,true,false} the check fails and message 9
					// receives 500.
					if(requestZero){
						passed=s_results[0];
						status=result_list[0];
					}else if(requestOne){
						passed=s_results[1];
						status=result_list[1];
					}else if(requestTwo){
						passed=s_results[2];
						status=result_list[0];
					}else{
						status=-1;
						passed=false;
					}
					
					if(passed)
					{
						//stop monitor
						if(receiver!=null){
							appContext.unregisterReceiver(receiver);
							receiver=null;
							stickyIntent=null;
						}
						//stop APN enabling
						if(connection!=null)
						{
							connection.dispose();
							connection=null;
						}
						connectionGeneration++;
						requested=false;
						sendResultsBack(s_results);
						//finish
						showDialog(0,null);
						break;
					}
					// With no index requested, status is -1 and the check fails.
					requested=false;
					sendMessage(this.obtainMessage(9,Integer.valueOf(status)));
				}
				break;	
			}
			case 100:
			{
				// Handles a dialog response: arg1 is the dialog id, a nonzero arg2 counts as ack,
				// and the first entry of the String array in obj is parsed as a boolean. A failed
				// cast or index leaves status null.
				String[] result=null;
				Boolean status=null;
				try{
					result = (String[])msg.obj;
					status = (Boolean.valueOf(result[0]));
				}catch(Exception listenerEx){
				}
				boolean ack = (msg.arg2==0?false:true);
				
				Log.d(logTag+"Att", "Display dialog "+msg.arg1+", "+ack+", response="+status+", req="+requested);
	    		
				switch(msg.arg1){
					case 1:
						// For dialog 1, a zero arg2 cancels the running check through message 3;
						// otherwise false is reported directly, without teardown.
						if(!ack)
						{
							sendEmptyMessage(3);
						}
						else{
							sendResultBack(false);
						}
						
						break;
					case 3:
					case 5:
					{
						if(status!=null && status)
						{
							// A true response opens wireless settings and goes idle, unless arg2
							// is zero and no finished check is pending. A zero arg2 after a
							// finished check only goes idle.
							if( (!ack) && requested!=Boolean.FALSE) break;
							requested=null;
							SettingsLauncher.openWirelessSettings(logTag+"Att", appContext);
							break;
						}
						if( (!ack) && requested==Boolean.FALSE){ //Dialog will quit by user
							requested=null;
						}
						break;
					}
					default:
						break;
				}
				
				break;
			}
			case 405:{ // read runtime setup and check features
				if(requested==Boolean.TRUE)
				{
					readRuntimeSetup();
					// readRuntimeSetup runs first so that skipCheck is current; an allowed skip
					// grants at once even when checkFeatures failed.
					boolean featuresOk = checkFeatures();
					if(skipCheck==Boolean.TRUE)
					{
						if(receiver!=null){
							appContext.unregisterReceiver(receiver);
							receiver=null;
							stickyIntent=null;
						}
						if(connection!=null)
						{
							connection.dispose();
							connection=null;
						}
						connectionGeneration++;
						requested=false;
						sendResultBack(true);
						showDialog(0,null);
						break;
					}
					if(!featuresOk)
					{
						requested=false;
						sendMessage(this.obtainMessage(9, failureCode));
						break;
					}
					sendEmptyMessage(406);
				}
				break;
			}
			case 406:{ // check airplane mode
				if(requested==Boolean.TRUE)
				{
					// Any nonzero airplane_mode_on value fails the check with failureCode.
					int airplaneMode = Settings.System.getInt(appContext.getContentResolver(), "airplane_mode_on", 0);
					if(airplaneMode==0)
					{
						sendEmptyMessage(407);
						break;
					}
					Log.d(logTag+"Att", "No radio - "+airplaneMode);
					requested=false;
					sendMessage(this.obtainMessage(9, failureCode));
				}
				break;
			}
			case 407:{ // enable mobile data
				if(requested==Boolean.TRUE)
				{
					// A null or false mobile data setting fails the check; only true goes on to
					// the APN request.
					Boolean mobileEnabled = mService.config.getMobileDataSetting(appContext);
					if(mobileEnabled!=null && mobileEnabled)
					{
						sendEmptyMessage(5);
						break;
					}
					Log.d(logTag+"Att", "Can't enable mobile - "+mobileEnabled);
					requested=false;
					sendMessage(this.obtainMessage(9, failureCode));
				}
				break;
			}
			case 408:{ // check active network
				if(requested==Boolean.TRUE)
				{
					Boolean hasNetwork=null;
					try{
						// An exception leaves hasNetwork null, which counts as having no network.
						hasNetwork = ((ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()!=null;
					}catch(Exception networkEx){
						if(networkEx!=null){
							if(debugLogging)
								networkEx.printStackTrace();
							else
								Log.d(logTag+"Att", "getActiveNetworkInfo ex - "+networkEx);
						}
					}
					if(hasNetwork!=null && hasNetwork)
					{
						sendEmptyMessage(5);
						break;
					}
					requested=false;
					sendMessage(this.obtainMessage(9, failureCode));
				}
				break;
			}
			default:{
				break;
			}
		
		}
	}
}
