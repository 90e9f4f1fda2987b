/*
 * Delivers the service's permission-check outcome to the waiting HtcTetherActivity: the allow code
 * from the activity's FrameworkDetector finishes it with RESULT_OK, and any other code finishes it
 * with RESULT_CANCELED.
 */
package com.htc.tetheringguard;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

class ResultCallback extends ResultReceiver  {
    final HtcTetherActivity activity;
    ResultCallback(HtcTetherActivity a, Handler handler) {
        super(handler);
        activity = a;
    }
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Relies on startTetherService having set activity.constants before the service can
        // answer.
        FrameworkDetector constants = activity.constants;
        if (resultCode == constants.permittedTetherAllow){
            Log.d("HtcTetherActivity","ResultReceiver RESULT_OK");
            activity.setResult (Activity.RESULT_OK, null);
            activity.finish();                          
        } else {
            Log.d("HtcTetherActivity","ResultReceiver RESULT_OK");
            activity.setResult (Activity.RESULT_CANCELED, null);
            activity.finish();                              
        }
    }
}
