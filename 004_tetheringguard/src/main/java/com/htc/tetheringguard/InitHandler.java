/*
 * Runs the tethering check as a message state machine on the mService instance. Message 0 creates
 * the shared config and two per-type boolean arrays. Message 1 reads the request intent and merges
 * the requested statuses into service.states. Message 2 copies them into prevStates and hands a
 * StateChange to a rule-specific UI handler, or allows at once. Message 3 forwards a user dialog
 * response, message 4 reports the outcome and message 5 stops the service. The state lives in
 * fields on mService, so message 0 must run before the others. Answers go out through the
 * ResultReceiver or through a broadcast carrying EntitlementResult.
 */
package com.htc.tetheringguard;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;

import com.htc.tetheringguard.Att.AttHandler;
import com.htc.tetheringguard.CSpire.CSpireHandler;
import com.htc.tetheringguard.H3G.TetherH3gHandler;
import com.htc.tetheringguard.Kddi.KddiConnectionHandler;
import com.htc.tetheringguard.Sprint.SprintSetupHandler;
import com.htc.tetheringguard.TMO.TmoSimCheckHandler;
import com.htc.tetheringguard.Verizon.VzwDialogHandler;

/**
 * Holds the owning mService; the cases read and write its instance and static fields instead of
 * keeping state here.
 */
class InitHandler extends Handler
{
    final mService service;

    InitHandler(mService srv)
    {
        service = srv;
    }

    @Override
    public void handleMessage(Message msg)
    {
        // Every incoming code is recorded before dispatch, including unknown codes that fall
        // through to default.
        mService.recordCode(msg.what + 0);
        if(mService.debug)
            Log.d("TetherGuard", "Service get Message " + msg.what);
        switch(msg.what)
        {
        default:
            break;

        case 0:
            mService.skuId = TetheringDefines.getSkuId();
            mService.config = new FrameworkDetector();
            // Both arrays have one slot per tether type, sized by tetherTypeAll. Case 1 accepts
            // only status arrays of exactly that length, so the index loops below stay in range.
            service.prevStates = new boolean[FrameworkDetector.tetherTypeAll];
            service.states = new boolean[FrameworkDetector.tetherTypeAll];
            break;

        case 1:
            service.dumpCodes((new StringBuilder()).append("Start - ").append(mService.skuId).append(". ").toString());
            TetheringDefines.resetAccInt();
            // Under isRuleNine the rule comes from the SIM: SIM_ATT gives 3, SIM_VZW 1 and SIM_TMO
            // 4, and any other type leaves only the reset. The receiver is registered first so
            // that later SIM changes redo the same mapping.
            if(TetheringDefines.isRuleNine())
            {
                service.registerSimReceiver();
                SimType simType = service.getSimType();
                if(simType == SimType.SIM_ATT)
                    TetheringDefines.setAccInt("TetheringGuard_Rule", 3);
                else if(simType == SimType.SIM_VZW)
                    TetheringDefines.setAccInt("TetheringGuard_Rule", 1);
                else
                if(simType == SimType.SIM_TMO)
                    TetheringDefines.setAccInt("TetheringGuard_Rule", 4);
            }
            android.content.Intent inte = (android.content.Intent)msg.obj;
            // A null intent is treated as a restart. The status is refreshed through
            // getTetherStatus and the message ends without stopping the service.
            if(inte == null)
            {
                Log.i("TetherGuard", "Service been killed and restarted");
                mService.config.getTetherStatus(service.getApplicationContext());
                break;
            }
            int states[] = null;
            try
            {
                states = inte.getIntArrayExtra("status");
            }
            catch(Exception e)
            {
                states = null;
            }
            // An intent without a status array of the right length is taken as a dialog response.
            // A dlgId of 0 or more goes to case 3 with pId as arg2 and the response strings as
            // obj. Otherwise, including when reading the extras throws, case 5 stops the service.
            if(states == null || states.length != FrameworkDetector.tetherTypeAll)
            {
                int dlgId = -1;
                int pId = -1;
                String str[] = null;
                try
                {
                    pId = inte.getIntExtra("pId", -1);
                    dlgId = inte.getIntExtra("dlgId", -1);
                    str = inte.getStringArrayExtra("response");
                }
                catch(Exception e)
                {
                    dlgId = -1;
                    pId = -1;
                    str = null;
                }
                if(dlgId < 0)
                    sendMessage(obtainMessage(5));
                else
                    sendMessage(obtainMessage(3, dlgId, pId, str));
                break;
            }
            // runonui defaults to true when it is absent. The static runOnUi later decides, in
            // cases 2 and 4, whether the answer goes through the receiver or the broadcast.
            mService.runOnUi = inte.getBooleanExtra("runonui", true);
            service.resultReceiver = (ResultReceiver)inte.getParcelableExtra("tether_result_callback");
            // Takes a '0'/'1' snapshot of service.states before the loop below overwrites them; it
            // is used for the log and the stop test.
            char prevValue[] = new char[service.states.length];
            for(int i = 0; i < prevValue.length; i++)
                prevValue[i] = service.states[i] ? '1' : '0';

            Integer hasProg = null;
            boolean diff = false;
            // A progressing entry marks its type true and always sets hasProg to
            // permittedTetherNotRequested. A preparing entry leaves its type false and sets
            // permittedTetherPreparing only while hasProg is still null. For example, statuses
            // {preparing, progressing} give states {false, true} with hasProg NotRequested.
            for(int i = 0; i < states.length; i++)
            {
                boolean bstate = false;
                if(states[i] == FrameworkDetector.permittedTetherProgressing)
                {
                    bstate = true;
                    hasProg = Integer.valueOf(FrameworkDetector.permittedTetherNotRequested);
                } else
                if(states[i] == FrameworkDetector.permittedTetherPreparing)
                {
                    if(hasProg == null)
                    {
                        bstate = false;
                        hasProg = Integer.valueOf(FrameworkDetector.permittedTetherPreparing);
                    }
                } else
                if(states[i] == FrameworkDetector.permittedTetherNotRequested);
                // diff becomes true if any type flips, and service.states is updated in place.
                if(service.states[i] != bstate)
                {
                    diff = true;
                    service.states[i] = bstate;
                }
            }

            // With no progressing or preparing entry, hasProg defaults to
            // permittedTetherNotRequested.
            if(hasProg == null)
                hasProg = Integer.valueOf(FrameworkDetector.permittedTetherNotRequested);
            // Builds a comma-separated digit string for the log by adding 48 ('0') to each status.
            // For example, {2,0,1} becomes "2,0,1" of length 3*2-1 = 5. Only statuses from 0 to 9
            // show as one digit.
            char newValue[] = new char[states.length * 2 - 1];
            newValue[0] = (char)(states[0] + 48);
            for(int i = 1; i < states.length; i++)
            {
                newValue[i * 2 - 1] = ',';
                newValue[i * 2] = (char)(states[i] + 48);
            }

            char curValue[] = new char[service.states.length];
            for(int i = 0; i < curValue.length; i++)
                curValue[i] = service.states[i] ? '1' : '0';

            boolean isChange = false;
            Log.d("TetherGuard", (new StringBuilder()).append("Service ").append(diff).append(" ").append(new String(newValue)).append(" due to ").append(new String(prevValue)).append("->").append(new String(curValue)).append("/").append(hasProg).toString());
            // Any flip queues case 2, which runs after this message returns and so sees the
            // updated states.
            if(diff)
                sendEmptyMessage(2);
            // switchGenericUi runs whether or not anything flipped. Its return value also blocks
            // the stop below.
            isChange = service.switchGenericUi(hasProg);
            // The service stops only if nothing flipped, switchGenericUi reported no change, and
            // every type was false both before and after.
            if(!diff && !isChange)
            {
                boolean prevAllReject = true;
                boolean currentAllReject = true;
                for(int i = 0; i < prevValue.length; i++)
                    if(prevValue[i] != '0')
                        prevAllReject = false;

                for(int i = 0; i < curValue.length; i++)
                    if(curValue[i] != '0')
                        currentAllReject = false;

                if(prevAllReject && currentAllReject)
                {
                    Log.d("TetherGuard", "Service stop");
                    service.stopSelf();
                }
            }
            break;

        case 2:
            // The StateChange carries the service handler and reply code 4, matching case 4, which
            // casts msg.obj back to StateChange. prevStates is then overwritten with the current
            // states, so the next change is measured from here.
            StateChange stateChange = new StateChange(service.prevStates, service.states, service.handler, 4, mService.runOnUi, service.resultReceiver);
            System.arraycopy(service.states, 0, service.prevStates, 0, service.prevStates.length);
            Message uiCommand;
            // The first matching rule picks the UI handler class. That handler is created only
            // when uiHandler is null and gets message 0 first; an existing uiHandler is reused as
            // is. The StateChange then goes to it as message 1.
            if(TetheringDefines.isRuleOne())
            {
                if(service.uiHandler == null)
                {
                    service.uiHandler = new VzwDialogHandler("Srv", service.getApplicationContext());
                    service.uiHandler.sendEmptyMessage(0);
                }
                uiCommand = service.uiHandler.obtainMessage(1, stateChange);
            } else
            if(TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
            {
                if(service.uiHandler == null)
                {
                    service.uiHandler = new SprintSetupHandler("Srv", service.getApplicationContext());
                    service.uiHandler.sendEmptyMessage(0);
                }
                uiCommand = service.uiHandler.obtainMessage(1, stateChange);
            } else
            if(TetheringDefines.isRuleUnsupportedB() || TetheringDefines.isRuleThree())
            {
                if(service.uiHandler == null)
                {
                    service.uiHandler = new AttHandler("Srv", service.getApplicationContext());
                    service.uiHandler.sendEmptyMessage(0);
                }
                uiCommand = service.uiHandler.obtainMessage(1, stateChange);
            } else
            if(TetheringDefines.isRuleSix())
            {
                if(service.uiHandler == null)
                {
                    service.uiHandler = new KddiConnectionHandler("Srv", service.getApplicationContext());
                    service.uiHandler.sendEmptyMessage(0);
                }
                uiCommand = service.uiHandler.obtainMessage(1, stateChange);
            } else
            if(TetheringDefines.isRuleSeven())
            {
                if(service.uiHandler == null)
                {
                    service.uiHandler = new TetherH3gHandler("Srv", service.getApplicationContext());
                    service.uiHandler.sendEmptyMessage(0);
                }
                uiCommand = service.uiHandler.obtainMessage(1, stateChange);
            } else if(TetheringDefines.isRuleEightOrAcgCarrier())
            {
                if(service.uiHandler == null)
                {
                    service.uiHandler = new CSpireHandler("Srv", service.getApplicationContext());
                    service.uiHandler.sendEmptyMessage(0);
                }
                uiCommand = service.uiHandler.obtainMessage(1, stateChange);
            } else if(TetheringDefines.isRuleFour())
            {
                if(service.uiHandler == null)
                {
                    service.uiHandler = new TmoSimCheckHandler("Srv", service.getApplicationContext());
                    service.uiHandler.sendEmptyMessage(0);
                }
                uiCommand = service.uiHandler.obtainMessage(1, stateChange);
            } else
            {
            	uiCommand = null;
            }
            if(uiCommand != null)
            {
                // For every rule except UnsupportedB and Three, each tether type is set to
                // permittedTetherProgressing before the UI handler gets the command.
                if(!TetheringDefines.isRuleUnsupportedB() && !TetheringDefines.isRuleThree())
                {
                    for(int i = 0; i < service.prevStates.length; i++)
                        mService.config.setupPermittedTether(service.getApplicationContext(), i, FrameworkDetector.permittedTetherProgressing);

                }
                service.uiHandler.sendMessage(uiCommand);
            } else
            {
                // When no rule matches, every type is allowed. With runOnUi the receiver gets the
                // allow code if it is non-null; without runOnUi the provisioning broadcast carries
                // EntitlementResult -1. Then case 5 stops the service.
                for(int i = 0; i < service.prevStates.length; i++)
                    mService.config.setupPermittedTether(service.getApplicationContext(), i, FrameworkDetector.permittedTetherAllow);

                Log.d("TetherGuard", "not the known type,return mHTC_PERMITTED_TETHER_ALLOW");
                if(mService.runOnUi && service.resultReceiver != null)
                    service.resultReceiver.send(FrameworkDetector.permittedTetherAllow, null);
                else
                if(!mService.runOnUi)
                {
                    Intent intent = null;
                    // The action is the platform string resource
                    // config_mobile_hotspot_provision_response when its id is nonzero. Otherwise
                    // the literal name is used as the action.
                    int resId = android.content.res.Resources.getSystem().getIdentifier("config_mobile_hotspot_provision_response", "string", "android");
                    String action = (resId != 0) ? service.getResources().getString(resId) : null;
                    Log.d("TetherGuard", (new StringBuilder()).append("provisionResponse = ").append(action).toString());
                    if(action != null)
                        intent = new Intent(action);
                    else
                        intent = new Intent("config_mobile_hotspot_provision_response");
                    intent.putExtra("EntitlementResult", -1);
                    service.sendBroadcast(intent);
                }
                sendMessage(obtainMessage(5));
            }
            break;

        case 3:
            boolean isPack = false;
            // isPack is true when the response came from another process (pId differs from this
            // pid) or no UI handler exists yet. It is passed on as arg2 = 1.
            if(msg.arg2 != android.os.Process.myPid() || service.uiHandler == null)
                isPack = true;
            service.dumpCodes((new StringBuilder()).append("User - ").append(msg.arg1).append(", ").append(msg.arg2).append(", ").append(android.os.Process.myPid()).append(", ").append(Boolean.toString(isPack)).append(". ").toString());
            // Uses the same rule chain as case 2, but sends message 100 with the dialog id, the
            // isPack flag and the response strings. When no rule matches, the service shows the
            // dialog itself.
            if(TetheringDefines.isRuleOne())
            {
                if(service.uiHandler == null)
                {
                    service.uiHandler = new VzwDialogHandler("Srv", service.getApplicationContext());
                    service.uiHandler.sendEmptyMessage(0);
                }
                service.uiHandler.sendMessage(service.uiHandler.obtainMessage(100, msg.arg1, isPack ? 1 : 0, msg.obj));
            } else
            if(TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
            {
                if(service.uiHandler == null)
                {
                    service.uiHandler = new SprintSetupHandler("Srv", service.getApplicationContext());
                    service.uiHandler.sendEmptyMessage(0);
                }
                service.uiHandler.sendMessage(service.uiHandler.obtainMessage(100, msg.arg1, isPack ? 1 : 0, msg.obj));
            } else
            if(TetheringDefines.isRuleUnsupportedB() || TetheringDefines.isRuleThree())
            {
                if(service.uiHandler == null)
                {
                    service.uiHandler = new AttHandler("Srv", service.getApplicationContext());
                    service.uiHandler.sendEmptyMessage(0);
                }
                service.uiHandler.sendMessage(service.uiHandler.obtainMessage(100, msg.arg1, isPack ? 1 : 0, msg.obj));
            } else
            if(TetheringDefines.isRuleSix())
            {
                if(service.uiHandler == null)
                {
                    service.uiHandler = new KddiConnectionHandler("Srv", service.getApplicationContext());
                    service.uiHandler.sendEmptyMessage(0);
                }
                service.uiHandler.sendMessage(service.uiHandler.obtainMessage(100, msg.arg1, isPack ? 1 : 0, msg.obj));
            } else
            if(TetheringDefines.isRuleSeven())
            {
                if(service.uiHandler == null)
                {
                    service.uiHandler = new TetherH3gHandler("Srv", service.getApplicationContext());
                    service.uiHandler.sendEmptyMessage(0);
                }
                service.uiHandler.sendMessage(service.uiHandler.obtainMessage(100, msg.arg1, isPack ? 1 : 0, msg.obj));
            } else if(TetheringDefines.isRuleEightOrAcgCarrier())
            {
                if(service.uiHandler == null)
                {
                    service.uiHandler = new CSpireHandler("Srv", service.getApplicationContext());
                    service.uiHandler.sendEmptyMessage(0);
                }
                service.uiHandler.sendMessage(service.uiHandler.obtainMessage(100, msg.arg1, isPack ? 1 : 0, msg.obj));
            } else if(TetheringDefines.isRuleFour())
            {
                if(service.uiHandler == null)
                {
                    service.uiHandler = new TmoSimCheckHandler("Srv", service.getApplicationContext());
                    service.uiHandler.sendEmptyMessage(0);
                }
                service.uiHandler.sendMessage(service.uiHandler.obtainMessage(100, msg.arg1, isPack ? 1 : 0, msg.obj));
            } else
            {
                service.showDialog(msg.arg1, isPack ? 1 : 0, msg.obj);
            }
            // Case 5 is queued behind the forwarded response, so the service asks to stop after
            // every user response.
            sendMessage(obtainMessage(5));
            break;

        case 4:
            service.dumpCodes("End - ");
            Log.d("TetherGuard", (new StringBuilder()).append("Get type ").append(msg.arg1).append(" result ").append(msg.obj).toString());
            // A type that was true in both arrays is cleared in both, so a finished request no
            // longer counts as active. arg1 must be a valid type index.
            if(service.prevStates[msg.arg1] && service.prevStates[msg.arg1] == service.states[msg.arg1])
                service.prevStates[msg.arg1] = service.states[msg.arg1] = false;
            StateChange result = null;
            // msg.obj must be the StateChange built in case 2; any other object makes the cast
            // throw.
            result = (StateChange)msg.obj;
            boolean has_Ui = result.showUi;
            ResultReceiver receiver = result.receiver;
            boolean allowTether = result.allowed;
            // arg2 == 1 means the caller expects an answer. With UI, the answer goes through
            // the receiver, and if the receiver is null no answer is sent. Without UI, a
            // broadcast carries -1 for allow and 0 for deny.
            if(msg.arg2 == 1)
            {
                Log.d("TetherGuard", (new StringBuilder()).append("has_Ui  :").append(has_Ui).append("  allowTether :").append(allowTether).toString());
                if(has_Ui && receiver != null)
                {
                    receiver.send(allowTether ? FrameworkDetector.permittedTetherAllow : FrameworkDetector.permittedTetherDeny, null);
                } else
                if(!has_Ui)
                {
                    int resId = android.content.res.Resources.getSystem().getIdentifier("config_mobile_hotspot_provision_response", "string", "android");
                    String action = (resId != 0) ? service.getResources().getString(resId) : null;
                    Log.d("TetherGuard", (new StringBuilder()).append("provisionResponse = ").append(action).toString());
                    Intent intent = null;
                    if(action != null)
                        intent = new Intent(action);
                    else
                        intent = new Intent("config_mobile_hotspot_provision_response");
                    intent.putExtra("EntitlementResult", allowTether ? -1 : 0);
                    service.sendBroadcast(intent);
                }
            }
            // The permitted-tether setting for this type is written whether or not an answer was
            // sent above.
            mService.config.setupPermittedTether(service.getApplicationContext(), msg.arg1, allowTether ? FrameworkDetector.permittedTetherAllow : FrameworkDetector.permittedTetherDeny);
            break;

        case 5:
            // Reached from case 1 on missing dialog data, from case 2 when no rule matches, and
            // after every case 3 response.
            service.stopSelf();
            break;
        }
    }
}
