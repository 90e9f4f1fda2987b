/*
 * Shows a cancelable progress dialog while a background service performs a tethering permission
 * check, then finishes with OK or CANCELED. onCreate reads the requested tether type from the
 * launching intent, builds a status array for it and starts the service with that array and a
 * ResultReceiver. ResultCallback later sets the result and finishes this activity. Backing out of
 * the dialog, or leaving the activity while the screen is on and unlocked, cancels the check from
 * this side.
 */
package com.htc.tetheringguard;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;

import com.htc.tetheringguard.Generic.HtcBaseActivity;

public class HtcTetherActivity extends HtcBaseActivity {

    private static final boolean		DEBUG							= TetheringDefines.debugEnabled;
    private static final String        TAG                             = "HtcTetherActivity";
    
    /**
     * Id of the shown dialog: 8 while the progress dialog is up, 0 once it is removed in
     * onDestroy.
     */
    private int mDialogId;
    /**
     * Slots in the status array for each tether type; request type 1 marks the Wi-Fi slot, 0 the
     * USB slot and 2 the Bluetooth slot.
     */
    private Integer mWifiIndex = 0;
    private Integer mUsbIndex = 1;
    private Integer mBtIndex = 2;
    private int status[];
    /**
     * Created in startTetherService and read by ResultCallback to decode the service's result
     * code.
     */
    FrameworkDetector constants;

    boolean checkCancelled = false;
    
    /**
     * Sends a ResultCallback through a Parcel, so the receiver given to the service is the
     * parceled form, which forwards results back to the callback in this process.
     */
    private ResultReceiver createResultReceiver(int id, ResultReceiver r) {
        ResultReceiver original = new ResultCallback(this, null);
        Parcel p = Parcel.obtain();
        original.writeToParcel(p, 0);
        p.setDataPosition(0);
        ResultReceiver resultReceiver =  ResultReceiver.CREATOR.createFromParcel(p);
        p.recycle();
        return resultReceiver;
    }

    /**
     * Every slot starts as not requested and only the requested type's slot is marked progressing;
     * for example, type 0 sets index 1 (USB). Any other type leaves all slots not requested.
     * constants must be set first, since the length comes from its tether-type count.
     */
    private void setupStatusArray(int type) {
        status = new int[constants.tetherTypeAll];
        for (int i = 0; i < constants.tetherTypeAll; i++) {
            status[i] = constants.permittedTetherNotRequested;
        }
        
        if (type == 1) {
            status[mWifiIndex] = constants.permittedTetherProgressing;
        } else if (type == 0) {
            status[mUsbIndex] = constants.permittedTetherProgressing;
        } else if (type == 2) {
            status[mBtIndex] = constants.permittedTetherProgressing;
        }
    }
    public void startTetherService(Intent intent) {
        Intent newintent = new Intent();
        constants = new FrameworkDetector();
        // -1 means the extra is absent; the activity then cancels at once without starting the
        // service.
        int type = intent.getIntExtra("TETHER_TYPE", -1);
        Log.d(TAG,"requestType="+type);
        if (type == -1) {
            setResult (RESULT_CANCELED, null);            
            finish();
            return;
        } else {
            setupStatusArray(type);
        }
        ResultReceiver callback;
        callback = createResultReceiver(0, null);
        newintent.putExtra("tether_result_callback", callback);
        newintent.putExtra("status", status);
        newintent.putExtra("runonui", true);
        // The service is addressed by explicit component name; the broadcast receiver starts the
        // same service with runonui false, here it is true.
        newintent.setClassName("com.htc.tetheringguard", "com.htc.tetheringguard.mService");
        int rc ;
        Log.d(TAG,"try to startService ");
        // startService returns null when no such service exists; the failure is only logged, so
        // the progress dialog stays until the user cancels it.
        if ( startService(newintent) == null) {
            rc = -1;
            Log.d(TAG, "Fail to startService  " + rc);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (DEBUG) Log.d(TAG, "dispatchTouchEvent "+mDialogId+"("+ev+")");
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (DEBUG) Log.d(TAG, "onConfigChange "+mDialogId);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (DEBUG) Log.d(TAG, "onCreate, Sense - "+TetheringDefines.getSenseVersionString()+".");
        // id of the permission check progress dialog
        mDialogId = 8;
        Intent intent = getIntent();
        // Without TETHER_TYPE the activity cancels immediately.
        if ((intent != null) && (intent.hasExtra("TETHER_TYPE"))) {
            Log.d(TAG," runService(intent)");
            showDialog(mDialogId, null);
            startTetherService(intent);
        } else {
            Log.d(TAG,"Fail to runService(intent)"
                +"hasintent:"+ (intent != null)
                +"intent.hasExtra:"+intent.hasExtra("TETHER_TYPE"));
               setResult (RESULT_CANCELED, null);
               finish();
               return;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Log.d(TAG, "CreateDialog " + id);
        Dialog dialog = null;
        
        switch (id) {
        // Canceling the progress dialog, for example with Back, ends the activity as CANCELED;
        // touching outside is disabled below.
        case 8:
            dialog = DialogFactory.createProgressDialog(this);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setResult (RESULT_CANCELED, null);
                    finish();
                }
            });
            break;
            
        // Unknown ids close the activity and return no dialog.
        default:
            finish();
            break;
        }
        
        if (dialog != null) dialog.setCanceledOnTouchOutside(false);
        
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (DEBUG) Log.d(TAG, "onCreateOptionsMenu "+mDialogId);
        return false;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (DEBUG) Log.d(TAG, "onCreatePanelMenu "+mDialogId+"("+featureId+")");
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (DEBUG) Log.d(TAG, "onDestroy "+mDialogId);
        
        // removeDialog may throw if the dialog is already gone; mDialogId is reset so this runs
        // once.
        if (mDialogId != 0) {
            try {
                removeDialog(mDialogId);
            } catch (Exception e) {
                Log.d(TAG,"Dialog "+mDialogId+" already removed : "+e);
            }
            mDialogId = 0;
        }
    }

    @Override
    protected void onPause() {
        if (DEBUG) Log.d(TAG, "onPause "+mDialogId);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Screen and lock state are read before super.onStop; if reading throws, both stay false
        // and the check is not canceled.
        boolean isScreenOn = false;
        boolean isLocked = false;
        try {
            int state = getWindowManager().getDefaultDisplay().getState();
            if ((state == Display.STATE_UNKNOWN) || (state == Display.STATE_OFF))
                isScreenOn = false;
            else
                isScreenOn = true;
            
            isLocked = ((KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        } catch (Exception e) {
            Log.d(TAG, "Get device screen state exception", e);
        }
        
        if (DEBUG) Log.d(TAG, "onStop "+mDialogId+","+checkCancelled+", isScreenOn="+isScreenOn+", isLocked="+isLocked);
        
        super.onStop();
        
        // Example: the user presses Home while the progress dialog shows on a lit, unlocked
        // screen, so the activity finishes as CANCELED. If the screen went off or the keyguard is
        // showing, it stays open to wait for the service's result.
        if ((mDialogId == 8) && !checkCancelled) {
            if (isScreenOn && !isLocked) {
                Log.d(TAG, "User leave when progressing, cancel premission check.");
                checkCancelled = false;
                setResult (RESULT_CANCELED, null);
                finish();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (DEBUG) Log.d(TAG, "onWindowFocusChanged "+mDialogId+"("+hasFocus+")");
        super.onWindowFocusChanged(hasFocus);
    }
}
