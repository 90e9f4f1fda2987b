/*
 * Runs a tethering permission check as a chain of messages on this Handler's thread. A msgCheck
 * whose anyInSecond turns on starts a request. On a PDP-limited radio this leads to a prompt.
 * Otherwise runtime setup and reflected platform constants are read, airplane mode and the mobile
 * data setting are checked, and a DUN APN connection is requested through ApnRequester while
 * ErrorReceiver listens for error broadcasts. Outcomes go through sendResultBack to the handler
 * stored in the StateChange. requestState gates each step, and connectionGeneration discards
 * replies from abandoned connections.
 */
package com.htc.tetheringguard.H3G;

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
import com.htc.tetheringguard.SystemProps;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

import java.lang.reflect.Field;

public class TetherH3gHandler extends Handler
{
   private static final boolean debugEnabled = TetheringDefines.debugEnabled;
   private String logPrefix;
   private Context context;
   /**
    * Latest StateChange delivered with msgCheck, stored even when no transition happens; its
    * showUi, handler, what, changed and allowed fields drive prompting and result reporting.
    */
   private StateChange checkState;
   /**
    * Broadcast action that the ErrorReceiver filter is registered for and that ErrorReceiver
    * compares each intent against; only loadSystemConstants sets it.
    */
   String errorCodeAction;
   /**
    * Sticky intent returned by registerReceiver; cleared on every teardown and by ErrorReceiver at
    * its first non-sticky broadcast.
    */
   Intent stickyIntent;
   private ErrorReceiver errorReceiver;
   private ApnRequester connection;
   // Bumped whenever a request is abandoned so late replies for it are ignored
   private int connectionGeneration;
   /**
    * TRUE while a request runs, FALSE after it finished or while a failure is being posted, null
    * when idle or cancelled; most message cases act only in one of these states.
    */
   private Boolean requestState;
   private String dunFeature;
   /**
    * Stays 0 until loadSystemConstants reads the platform value; handleConnectionError only reacts
    * to errors whose apnType maps to this number.
    */
   private int dunType;
   private Integer hotspotType;
   private Integer runtimeType;
   private Integer setupValue;
   /**
    * Parsed by readRuntimeSetup and sent as the obj of msgFailConnection for failures that carry
    * no cause of their own; it may be null.
    */
   private Integer errorCode;
   /**
    * Set TRUE by readRuntimeSetup when HtcAllowSkipChecker allows skipping, which makes
    * msgSystemHealingStart go to msgConnectionGet without loading constants or opening a
    * connection.
    */
   private Boolean runtimeEnabled;
   
   public TetherH3gHandler(String prefix, Context context)
   {
      // When the rule is off, context and logPrefix stay unset; every path that uses them is
      // reached only under the same check.
      if (TetheringDefines.isRuleSeven())
      {
         this.context = context;
         logPrefix = (prefix == null ? "" : prefix);
      }
   }
   
   private void sendDialogResult(int dialogId, Boolean response)
   {
      if (TetheringDefines.isRuleSeven())
      {
         // The response travels as a one-element String array holding "true", "false", or a null
         // element when response is null.
         String[] array = {response != null ? response.toString() : null};
         Intent intent = new Intent();
         intent.setClass(context, mService.class );
         intent.putExtra("pId", android.os.Process.myPid());
         intent.putExtra("dlgId", dialogId);
         intent.putExtra("response", array);
         // startService returns null when the mService component cannot be found, so only that
         // outcome is logged.
         if (context.startService(intent) == null)
         {
            Log.d("H3G", "Fail to send dialog " + dialogId + " result back - " + response);
         }
      }
   }
   
   /**
    * Dereferences checkState, so it must only run after a msgCheck has stored one. Dialogs appear
    * only for checks with UI.
    */
   private void showDialog(int type, String[] msgParams)
   {
      if (TetheringDefines.isRuleSeven() && checkState.showUi)
      {
         Intent intent = new Intent();
         intent.setClass(context, HtcH3GUI.class );
         // NEW_TASK lets the start succeed from a Context that is not an Activity; NO_HISTORY and
         // EXCLUDE_FROM_RECENTS keep the dialog out of the back stack and the recents list.
         intent.setFlags(
           Intent.FLAG_ACTIVITY_NEW_TASK
          |Intent.FLAG_ACTIVITY_NO_HISTORY
          |Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
         intent.putExtra("id", type);
         intent.putExtra("obj", msgParams);
         try
         {
            context.startActivity(intent);
         }
         catch (Exception ex)
         {
            Log.d(logPrefix + "H3G", "Fail to create dialog: " + ex);
         }
      }
   }
   
   /**
    * Runs on this Handler's thread, because the receiver is registered with this Handler as
    * scheduler. It acts only while a request is running, and only for errors whose APN type
    * matches dunType.
    */
   void handleConnectionError(Intent intent)
   {
      if (TetheringDefines.isRuleSeven() && requestState == Boolean.TRUE)
      {
         String typeName = intent.getStringExtra("apnType");
         int apnType = TetheringDefines.apnTypeStringToInt(typeName);
         if (dunType == apnType)
         {
            // Missing extras default to -1 or 0, so a failCause that is absent or reported as zero
            // counts as no error and is ignored.
            int state = intent.getIntExtra("state", -1);
            int code = intent.getIntExtra("failCause", 0);
            int network = intent.getIntExtra("networkType", 0);
            Log.d(logPrefix + "H3G", "NI " + state + ", " + code + ", " + network);
            if (code != 0)
            {
               // Set to FALSE before posting so the failure handler's FALSE guard passes and later
               // replies are ignored.
               requestState = Boolean.FALSE;
               sendMessage(obtainMessage(msgFailConnection, Integer.valueOf(code)));
            }
         }
      }
   }
   
   /**
    * Stores allowed in checkState and posts checkState.what once per provider index from 0 to
    * tetherTypeAll-1, with arg1 the index, arg2 1 if that provider changed and 0 otherwise, and
    * checkState as obj. For example, with tetherTypeAll 3 and only index 1 changed, the arg2
    * values are 0, 1, 0. It then starts mService with dlgId -1 whether or not a handler was set.
    */
   private void sendResultBack(boolean allowed)
   {
      if (TetheringDefines.isRuleSeven() && checkState != null)
      {
         Log.d(logPrefix + "H3G", "sendResultBack:" + allowed);
         Handler handler = checkState.handler;
         if (handler != null)
         {
            checkState.allowed = allowed;
            for (int provider = 0; provider < mService.config.tetherTypeAll; provider++)
            {
               if (checkState.changed[provider])
                  handler.sendMessage(handler.obtainMessage(checkState.what, provider, 1, checkState));
               else
                  handler.sendMessage(handler.obtainMessage(checkState.what, provider, 0, checkState));
            }
         }
         
         Intent intent = new Intent();
         intent.setClass(context, mService.class );
         intent.putExtra("dlgId", -1);
         if (context.startService(intent) == null)
         {
            Log.d(logPrefix + "H3G", "Fail to send dialog -1");
         }
      }
   }
   
   /**
    * Returns true only if the DUN type resolves; a missing error action falls back to
    * TetheringDefines.CONSTANT_DATA_ERROR_INTENT. A missing DUN type
    * returns false at once and clears dunFeature. A missing feature name or hotspot type is only
    * logged.
    */
   private boolean loadSystemConstants()
   {
      boolean ready = false;
      if (TetheringDefines.isRuleSeven())
      {
         try
         {
            Field fieldFeature = Class.forName("com.android.internal.telephony.PhoneConstants").getField("FEATURE_ENABLE_DUN");
            if (fieldFeature != null)
            {
               dunFeature = (String)(fieldFeature.get(null));
               if (debugEnabled)
                  Log.d(logPrefix + "H3G", "FEATURE_ENABLE_DUN : " + dunFeature);
            }
            else
            {
               Log.d(logPrefix + "H3G", "Feature for H3G has not been supported");
            }
         }
         catch (Exception ex)
         {
            Log.d(logPrefix + "H3G", "Feature for H3G has not been supported : " + ex);
         }
         
         try
         {
            Field fieldType = Class.forName("android.net.ConnectivityManager").getField("TYPE_MOBILE_DUN");
            if (fieldType != null)
            {
               // A null or non-Integer value throws inside this try; the catch below then clears
               // dunFeature and the method returns false.
               dunType = (Integer)(fieldType.get(null));
               if (debugEnabled)
                  Log.d(logPrefix + "H3G", "TYPE_MOBILE_DUN : " + dunType);
            }
            else
            {
               Log.d(logPrefix + "H3G", "Type for H3G has not been supported");
               return false;
            }
         }
         catch (Exception ex)
         {
            Log.d(logPrefix + "H3G", "Type for H3G has not been supported : " + ex);
            dunFeature = null;
            return false;
         }
         
         try
         {
            Field fieldHotspot = Class.forName("android.net.ConnectivityManager").getField("HTC_TETHER_HOTSPOT");
            if (fieldHotspot != null)
            {
               hotspotType = (Integer)(fieldHotspot.get(null));
               if (debugEnabled)
                  Log.d(logPrefix + "H3G", "HTC_TETHER_HOTSPOT : " + hotspotType);
            }
            else
            {
               Log.d(logPrefix + "H3G", "Type for request has not been supported");
            }
         }
         catch (Exception ex)
         {
            Log.d(logPrefix + "H3G", "Type for request has not been supported : " + ex);
            hotspotType = null;
         }
         
         try
         {
            Field fieldAction = Class.forName("com.android.internal.telephony.TelephonyIntents").getField("ACTION_REPORT_DATA_CONNECTION_ERROR_CODE");
            if (fieldAction != null)
            {
               errorCodeAction = (String)(fieldAction.get(null));
               if (debugEnabled)
                  Log.d(logPrefix + "H3G", "ACTION_REPORT_DATA_CONNECTION_ERROR_CODE : " + errorCodeAction);
            }
            // ready can only become true after the DUN type resolved, since a failed type lookup
            // has already returned.
            ready = true;
         }
         catch (Exception ex)
         {
            Log.d(logPrefix + "H3G", "ACTION_REPORT_DATA_CONNECTION_ERROR_CODE exception", ex);
            errorCodeAction = TetheringDefines.CONSTANT_DATA_ERROR_INTENT;
            ready = true;
         }
      }
      return ready;
   }
   
   /**
    * Resets runtimeType, setupValue, errorCode and runtimeEnabled on each call, so values from a
    * previous request never carry over. When skipping is not allowed, it splits
    * mService.getRuntimeSetup() on commas, splits each field on ':' and reads only the first two
    * fields. For example, "no:3,25" gives runtimeType -1, setupValue 3 and errorCode 25; "any,x"
    * gives runtimeType maxNetworkType+1 and errorCode null because "x" is not a number.
    */
   private void readRuntimeSetup()
   {
      if (TetheringDefines.isRuleSeven())
      {
         runtimeType = null;
         setupValue = null;
         errorCode = null;
         runtimeEnabled = null;
         HtcAllowSkipChecker checker = new HtcAllowSkipChecker(context);
         if (checker.isAllowSkip())
         {
            runtimeEnabled = Boolean.TRUE;
         }
         else
         {
            String tag = mService.getRuntimeSetup();
            // The logged enable flag is always false on this branch.
            Log.d(logPrefix + "H3G", "Get runtime setup [" + tag + "] enable=" + false);
            if (tag != null)
            {
               String[] args = tag.split(",");
               if (args != null)
               {
                  for (int count = 0; count < args.length; count++)
                  {
                     switch (count)
                     {
                        case 0:
                           if (args[count] != null)
                           {
                              String[] tmp = args[count].split(":");
                              // Field 0 names the network kind, compared ignoring case; "mobile"
                              // or any unknown word leaves runtimeType null.
                              if (tmp != null && tmp[0] != null && !tmp[0].equalsIgnoreCase("mobile"))
                              {
                                 if (tmp[0].equalsIgnoreCase("any"))
                                 {
                                    runtimeType = mService.config.maxNetworkType + 1;
                                 }
                                 else if (tmp[0].equalsIgnoreCase("no"))
                                 {
                                    runtimeType = -1;
                                    try
                                    {
                                       // A missing part after ':' throws
                                       // ArrayIndexOutOfBoundsException and a non-number throws
                                       // NumberFormatException; both leave setupValue null.
                                       setupValue = Integer.valueOf(tmp[1]);
                                    }
                                    catch (Exception ex)
                                    {
                                       setupValue = null;
                                    }
                                 }
                                 else if (tmp[0].equalsIgnoreCase("fake"))
                                 {
                                    runtimeType = 8;
                                 }
                              }
                           }
                           break;
                        case 1:
                           if (args[count] != null)
                           {
                              String[] tmp = args[count].split(":");
                              if (tmp != null && tmp[0] != null)
                              {
                                 try
                                 {
                                    // Only the text before ':' in field 1 is used; a non-numeric
                                    // value leaves errorCode null, so later failures post a null
                                    // cause.
                                    errorCode = Integer.valueOf(tmp[0]);
                                 }
                                 catch (Exception ex)
                                 {
                                    errorCode = null;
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
   
   /**
    * True only when the ril.gsm.pdplimit property is exactly "1"; a missing property counts as not
    * limited.
    */
   private boolean isPdpLimited()
   {
      String attr = SystemProps.getSystemProperty("ril.gsm.pdplimit");
      boolean limit = attr != null && attr.equals("1");
      if (debugEnabled)
         Log.d(logPrefix + "H3G", "pdplimit:" + attr);
      return limit;
   }
   
   /**
    * Reports the roaming flag of the mobile network. Any exception, including one from a null
    * NetworkInfo, is logged and yields false.
    */
   private boolean isUnderRoaming()
   {
      boolean status = false;
      try
      {
         ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo activeInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
         status = activeInfo.isRoaming();
      }
      catch (Exception ex)
      {
         Log.e(logPrefix + "H3G", "isUnderRoaming exception", ex);
      }
      if (debugEnabled)
         Log.d(logPrefix + "H3G", "isUnderRoaming:" + status);
      return status;
   }
   
   @Override
   public void handleMessage(Message msg)
   {
      if (TetheringDefines.isRuleSeven())
      {
         // Every message is recorded as its code plus 2000, e.g. msgCheck 1 becomes 2001 and
         // msgSystemHealingStart 405 becomes 2405.
         mService.recordCode(msg.what + 2000);
         Log.d(logPrefix + "H3G", "Msg " + msg.what + ", req=" + requestState);
         switch (msg.what)
         {
            case msgCheck:
               // Stored before the transition test, so later steps always see the newest
               // StateChange even when this message changes nothing else.
               checkState = (StateChange)msg.obj;
               // Only a change between anyInFirst and anyInSecond matters; equal values just log
               // when debugging is on.
               if (checkState.anyInFirst != checkState.anyInSecond)
               {
                  Log.d(logPrefix + "H3G", "All check : " + checkState.anyInSecond);
                  if (checkState.anyInSecond)
                  {
                     // A second turn-on while a request already runs is ignored; a FALSE or null
                     // state starts a fresh request.
                     if (requestState != Boolean.TRUE)
                     {
                        requestState = Boolean.TRUE;
                        sendEmptyMessage(msgCheckMobile);
                     }
                  }
                  else
                  {
                     if (requestState != null)
                     {
                        // Going off mid-request, or after a failure whose msgFailConnection is
                        // still queued, drops the receiver and the connection and bumps the
                        // generation so their pending replies are discarded.
                        if (errorReceiver != null)
                        {
                           context.unregisterReceiver(errorReceiver);
                           errorReceiver = null;
                           stickyIntent = null;
                        }
                        if (connection != null)
                        {
                           connection.dispose();
                           connection = null;
                        }
                        connectionGeneration++;
                        requestState = null;
                        // Dialog type 0 is also shown after a successful connection check; like
                        // every dialog here, it appears only when checkState.showUi is set.
                        showDialog(0, null);
                     }
                  }
               }
               else
               {
                  if (debugEnabled)
                  {
                     Log.i(logPrefix + "H3G", "Service check not required: " + checkState.anyInFirst + "->" + checkState.anyInSecond + ", ftr=" + dunFeature);
                  }
               }
               break;
            
            case msgCheckMobile:
               // Each later step rechecks requestState TRUE, so a cancel through msgCheck stops
               // the chain at the next queued message.
               if (requestState == Boolean.TRUE)
               {
                  // A PDP-limited radio goes to msgPrompt instead of testing a connection;
                  // otherwise the self-healing path tries a DUN connection.
                  if (isPdpLimited())
                  {
                     sendEmptyMessage(msgPrompt);
                  }
                  else
                  {
                     sendEmptyMessage(msgSystemHealingStart);
                  }
               }
               break;
            
            case msgPrompt:
               if (requestState == Boolean.TRUE)
               {
                  // Dialog 2 is used when roaming and 1 otherwise. Without UI, the same id is
                  // answered TRUE at once by sending it to mService through sendDialogResult.
                  if (checkState.showUi)
                  {
                     if (isUnderRoaming())
                     {
                        showDialog(2, null);
                     }
                     else
                     {
                        showDialog(1, null);
                     }
                  }
                  else
                  {
                     if (isUnderRoaming())
                     {
                        sendDialogResult(2, Boolean.TRUE);
                     }
                     else
                     {
                        sendDialogResult(1, Boolean.TRUE);
                     }
                  }
               }
               break;
            
            case msgNewConnection:
               if (requestState == Boolean.TRUE)
               {
                  // Both reply messages carry the current generation in arg1, so
                  // msgConnectionCommand and msgConnectionGet can drop replies whose arg1 no
                  // longer matches.
                  Message success = obtainMessage(msgConnectionCommand, connectionGeneration, 0);
                  Message fail = obtainMessage(msgConnectionGet, connectionGeneration, 0);
                  errorReceiver = new ErrorReceiver(this);
                  // Passing this Handler as scheduler makes ErrorReceiver.onReceive run on the
                  // same thread as handleMessage, where it reads requestState.
                  stickyIntent = context.registerReceiver(errorReceiver, new IntentFilter(errorCodeAction), null, this);
                  connection = new ApnRequester(logPrefix + "H3G", context);
                  // msgConnectionCommand and msgConnectionGet are handed to ApnRequester as the
                  // two reply messages for this request.
                  connection.request(dunType, dunFeature, success, -1, fail, 40000, null);
               }
               break;
            
            case msgConnectionCommand:
               if (requestState == Boolean.TRUE && msg.arg1 == connectionGeneration)
               {
                  Integer result = null;
                  if (connection != null)
                  {
                     // takeResult is read only while a connection is held; with none, result stays
                     // null.
                     result = (Integer)ApnRequester.takeResult(msg);
                     Log.i(logPrefix + "H3G", "Connection cmd get " + result);
                  }
                  // A non-null result on this message is treated as a failure, with the
                  // runtime-configured errorCode as cause.
                  if (result != null)
                  {
                     requestState = Boolean.FALSE;
                     sendMessage(obtainMessage(msgFailConnection, errorCode));
                  }
               }
               break;
            
            case msgConnectionGet:
               if (requestState == Boolean.TRUE && msg.arg1 == connectionGeneration)
               {
                  Integer result = null;
                  if (connection != null)
                  {
                     result = (Integer)ApnRequester.takeResult(msg);
                     Log.i(logPrefix + "H3G", "Connection get " + result);
                  }
                  // A non-null result fails with that result as cause. A null result, which
                  // includes the case with no connection held, means success: everything is torn
                  // down, the generation bumped and allowed=true reported.
                  if (result != null)
                  {
                     requestState = Boolean.FALSE;
                     sendMessage(obtainMessage(msgFailConnection, result));
                  }
                  else
                  {
                     if (errorReceiver != null)
                     {
                        context.unregisterReceiver(errorReceiver);
                        errorReceiver = null;
                        stickyIntent = null;
                     }
                     if (connection != null)
                     {
                        connection.dispose();
                        connection = null;
                     }
                     connectionGeneration++;
                     // FALSE marks the request finished; a later msgCheck turning on starts over,
                     // because only TRUE blocks a restart.
                     requestState = Boolean.FALSE;
                     sendResultBack(true);
                     showDialog(0, null);
                  }
               }
               break;
            
            case msgFailConnection:
               // Acts only after the sender set FALSE; if a cancel set null in between, this
               // queued failure is dropped.
               if (requestState == Boolean.FALSE)
               {
                  if (errorReceiver != null)
                  {
                     context.unregisterReceiver(errorReceiver);
                     errorReceiver = null;
                     stickyIntent = null;
                  }
                  if (connection != null)
                  {
                     connection.dispose();
                     connection = null;
                  }
                  connectionGeneration++;
                  // On a PDP-limited radio, a failure turns back into a prompt with requestState
                  // TRUE again; otherwise the check is reported as allowed.
                  if (isPdpLimited())
                  {
                     requestState = Boolean.TRUE;
                     sendEmptyMessage(msgPrompt);
                  }
                  else
                  {
                     sendResultBack(true);
                  }
               }
               break;
            
            case msgDialogResponse:
            {
               Boolean response = null;
               try
               {
                  // Boolean.valueOf gives true only for "true" ignoring case. A null, empty or
                  // non-array obj throws and leaves response null, which counts as a refusal.
                  response = Boolean.valueOf(((String[])msg.obj)[0]);
               }
               catch (Exception ex)
               {
               }
               boolean flagged = (msg.arg2 != 0);
               Log.d(logPrefix + "H3G", "Display dialog " + msg.arg1 + ", " + flagged + ", response=" + response + ", req=" + requestState);
               // Only dialogs 1 and 2 change state. Accepted and not flagged reports allowed and
               // ends the request. Accepted and flagged reports not allowed and leaves
               // requestState as it was. A refusal or unreadable response reports not allowed and
               // ends the request.
               switch (msg.arg1)
               {
                  case 1:
                  case 2:
                     if (response != null && response.booleanValue())
                     {
                        if (!flagged)
                        {
                           requestState = Boolean.FALSE;
                           sendResultBack(true);
                        }
                        else
                        {
                           sendResultBack(false);
                        }
                     }
                     else
                     {
                        requestState = Boolean.FALSE;
                        sendResultBack(false);
                     }
                     break;
                  default:
                     break;
               }
               break;
            }
            
            case msgCheckAirplane:
               if (requestState == Boolean.TRUE)
               {
                  // getInt returns the default 0 when the setting is unset, so airplane is never
                  // null; any non-zero value fails the request with errorCode.
                  Integer airplane = Integer.valueOf(Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
                  if (airplane == null || airplane.intValue() != 0)
                  {
                     Log.d(logPrefix + "H3G", "No radio - " + airplane);
                     requestState = Boolean.FALSE;
                     sendMessage(obtainMessage(msgFailConnection, errorCode));
                  }
                  else
                  {
                     sendEmptyMessage(msgCheckData);
                  }
               }
               break;
            
            case msgCheckData:
               if (requestState == Boolean.TRUE)
               {
                  // A null mobile data setting is treated like disabled data and fails the
                  // request.
                  Boolean dataEnabled = mService.config.getMobileDataSetting(context);
                  if (dataEnabled == null || !dataEnabled.booleanValue())
                  {
                     Log.d(logPrefix + "H3G", "Can't enable mobile - " + dataEnabled);
                     requestState = Boolean.FALSE;
                     sendMessage(obtainMessage(msgFailConnection, errorCode));
                  }
                  else
                  {
                     sendEmptyMessage(msgNewConnection);
                  }
               }
               break;
            
            case msgCheckActive:
               if (requestState == Boolean.TRUE)
               {
                  // result stays null if getActiveNetworkInfo throws; both that case and having no
                  // active network fail the request with errorCode.
                  Boolean result = null;
                  try
                  {
                     NetworkInfo info = null;
                     ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                     info = connectivityManager.getActiveNetworkInfo();
                     result = (info != null);
                  }
                  catch (Exception ex)
                  {
                     if (ex != null)
                     {
                        if (debugEnabled)
                        {
                           ex.printStackTrace();
                        }
                        else
                        {
                           Log.d(logPrefix + "H3G", "getActiveNetworkInfo ex - " + ex);
                        }
                     }
                  }
                  if (result == null || !result.booleanValue())
                  {
                     requestState = Boolean.FALSE;
                     sendMessage(obtainMessage(msgFailConnection, errorCode));
                  }
                  else
                  {
                     sendEmptyMessage(msgNewConnection);
                  }
               }
               break;
            
            case msgSystemHealingStart:
               if (requestState == Boolean.TRUE)
               {
                  // readRuntimeSetup runs first, so errorCode and runtimeEnabled belong to this
                  // request before any failure is posted.
                  readRuntimeSetup();
                  if (runtimeEnabled == Boolean.TRUE)
                  {
                     // The skip path posts msgConnectionGet with the current generation; when no
                     // connection is held, that reply finds no result and reports allowed=true.
                     sendMessage(obtainMessage(msgConnectionGet, connectionGeneration, 0));
                  }
                  else if (!loadSystemConstants())
                  {
                     requestState = Boolean.FALSE;
                     // Without a resolved DUN type no connection can be requested, so the request
                     // fails with errorCode.
                     sendMessage(obtainMessage(msgFailConnection, errorCode));
                  }
                  else
                  {
                     sendEmptyMessage(msgCheckAirplane);
                  }
               }
               break;

            default:
               break;
         }
      }
   }
   
   /**
    * Codes of the messages handleMessage dispatches; the order of steps comes from which case
    * sends which code, not from these numeric values.
    */
   private final static int msgCheck = 1;
   private final static int msgCheckMobile = 2;
   private final static int msgPrompt = 3;
   private final static int msgCheckAirplane = 406;
   private final static int msgCheckActive = 408;
   private final static int msgNewConnection = 5;
   private final static int msgCheckData = 407;
   private final static int msgConnectionCommand = 7;
   private final static int msgFailConnection = 9;
   private final static int msgDialogResponse = 100;
   private final static int msgSystemHealingStart = 405;
   private final static int msgConnectionGet = 8;
}
