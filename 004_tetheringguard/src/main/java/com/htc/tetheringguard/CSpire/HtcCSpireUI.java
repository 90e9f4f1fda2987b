/*
 * Shows one of six numbered dialogs, chosen by the "id" extra of its launching intent, and reports
 * a response to mService through startService. All of this happens only when
 * TetheringDefines.isRuleEightOrAcgCarrier() returns true; otherwise the activity shows and sends
 * nothing. dialogId is the shared state: readIntent sets it, onResume and onNewIntent show it, and
 * onDestroy removes it and resets it to 0. The resumed flag is set in onResume and cleared in
 * onPause, and decides whether a new intent shows its dialog at once or waits for the next resume.
 */
package com.htc.tetheringguard.CSpire;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;

import com.htc.tetheringguard.DialogFactory;
import com.htc.tetheringguard.Generic.HtcBaseActivity;
import com.htc.tetheringguard.R;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

public class HtcCSpireUI  extends HtcBaseActivity {

	/**
	 * Id of the requested dialog, where 0 means none.
	 */
	int dialogId;
	private String [] dialogArgs;
    /**
     * Cleared each time dialog 1 is built; onDestroy sends a null response for dialog 1 only while
     * this is still false.
     */
    boolean dialogResultSent = false;
    private boolean resumed;
    private static final boolean debugLog = TetheringDefines.debugEnabled;
    
    /**
     * Packs the response into a one-element String array with the process id and dialog id, so
     * Boolean.TRUE sends {"true"} and null sends {null}.
     */
    final void sendDialogResult(int id, Boolean response) {
    		if(!TetheringDefines.isRuleEightOrAcgCarrier()){
    			return;
    		}else{
		    	String r = response != null ? response.toString() : null;
		    	String[] resArr = new String[1];
		    	resArr[0] = r;
		    	Context ctx = getApplicationContext();
		    	Intent statusIntent = new Intent();
		    	statusIntent.setClass(ctx, mService.class);
		    	statusIntent.putExtra("pId", android.os.Process.myPid());
		    	statusIntent.putExtra("dlgId", id);
		    	statusIntent.putExtra("response", resArr);
		    	// startService returns null when no matching service is found, so the result
		    	// cannot be delivered and the activity finishes.
		    	if (ctx.startService(statusIntent) == null) {

		    		Log.d("ThrGudUi", "Fail to send dialog " + id + " result back - " + r);
					finish();
				}
    		}
	}
        
    /**
     * Returns false for a null intent or a relaunch from history, which leave dialogId as it is.
     * Other carriers always get true without reading the intent.
     */
    private boolean readIntent(Intent intent)
	{
        if(TetheringDefines.isRuleEightOrAcgCarrier()){
			if(intent == null)
			{
				Log.d("ThrGudUi", "Unable to create/change dialog, org=" + dialogId);
				return false;
			}
	        
			int intentFlag = intent.getFlags();
			if ((intentFlag & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
			{
				// If the activity is launched from history, stop...
				Log.d("ThrGudUi", "Launched from history: " + intent.getIntExtra("id", -1));
				return false;
			}
			
			// A missing "id" gives -1, not 0, so onCreate keeps the activity and the default case
			// of onCreateDialog finishes it once onResume asks for that dialog.
			dialogId = intent.getIntExtra("id", -1);
			dialogArgs = intent.getStringArrayExtra("obj");
			
			Log.d("ThrGudUi", "ChangeDialog " + dialogId);
		}		
		
		return true;
		
	}
	
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if( debugLog )
			Log.d("ThrGudUi", "dispatchTouchEvent " + dialogId + "(" + ev + ")");
		
		// Consumes every touch sent to the activity window without passing it on, so the
		// activity's own views receive none.
		return true;
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		if( debugLog )
			Log.d("ThrGudUi", "onConfigChange " + dialogId);
			
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		if(TetheringDefines.isRuleEightOrAcgCarrier()){
			if(debugLog)
				Log.d("ThrGudUi", "onCreate, Sense - " + TetheringDefines.getSenseVersionString() + ".");

			// Reset before reading so that a null intent or a history relaunch, both of which
			// leave the id untouched, fails the 0 test below and finishes the activity.
			dialogId = 0;
			// Exception check...
			if( !readIntent(getIntent()) || dialogId == 0 )
			{
				finish();
			}
		}
	}
	
		@Override
		protected Dialog onCreateDialog(int id, Bundle args) {
			if(!TetheringDefines.isRuleEightOrAcgCarrier()){
				return null;
			}else{
			Log.d("ThrGudUi", "CreateDialog " + id + "(" + dialogId + ")");
		
			Dialog dialog = null;
			
			if(TetheringDefines.isRuleEightOrAcgCarrier())
			{
				// Each known id builds a dialog that the back key can cancel into CancelListener,
				// while touches outside it are ignored; ids 3 to 6 show a failure message closed
				// by CloseClickListener.
				switch (id) {
				case 1:
					// Reset here so a rebuilt confirmation dialog counts as unanswered for
					// onDestroy.
					dialogResultSent = false;
					dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
									.setTitle(R.string.kddi_tethering_title)
									.setMessage(R.string.cspire_tethering_confirm_msg)                  
									.setPositiveButton(android.R.string.ok, new AcceptClickListener(this))
									.setNegativeButton(android.R.string.cancel, new DenyClickListener(this))
									.create();
		            dialog.setCancelable(true);
		            dialog.setOnCancelListener(new CancelListener(this));
					break;
				case 2:
					// Progress dialog
					dialog = DialogFactory.createProgressDialog(this);
					dialog.setCancelable(true);
					dialog.setOnCancelListener(new CancelListener(this));
					break;
				case 3:
					dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
									.setTitle(R.string.kddi_tethering_title)
									.setMessage(R.string.generic_tethering_fail)
									.setPositiveButton(android.R.string.ok, new CloseClickListener(this))
									.create();
					dialog.setCancelable(true);
					dialog.setOnCancelListener(new CancelListener(this));
					break;
				case 4:
					dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
									.setTitle(R.string.kddi_tethering_title)
									.setMessage(R.string.kddi_tethering_fail)
									.setPositiveButton(android.R.string.ok, new CloseClickListener(this))
									.create();
					dialog.setCancelable(true);
					dialog.setOnCancelListener(new CancelListener(this));
					break;
				case 5:
					dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
									.setTitle(R.string.kddi_tethering_title)
									.setMessage(R.string.kddi_tethering_fail)
									.setPositiveButton(android.R.string.ok, new CloseClickListener(this))
									.create();
					dialog.setCancelable(true);
					dialog.setOnCancelListener(new CancelListener(this));
					break;
				case 6:
					// Authentication FAIL
					dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
									.setTitle(R.string.kddi_tethering_title)
									.setMessage(R.string.acg_auth_fail_msg)
									.setPositiveButton(android.R.string.ok, new CloseClickListener(this))
									.create();
					dialog.setCancelable(true);
					dialog.setOnCancelListener(new CancelListener(this));
					break;
				default:
					// An unknown id, such as -1 from an intent without "id", finishes the activity
					// and returns null.
					finish();
					break;
				}
			}
			if (dialog != null)
				dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
		}
	
		@Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
			if( debugLog )
				Log.d("ThrGudUi", "onCreateOptionsMenu " + dialogId);
	
			// Returning false keeps any options menu from being shown.
			return false;
		}
		
		@Override
		public boolean onCreatePanelMenu(int featureId, Menu menu)
		{
			if( debugLog )
				Log.d("ThrGudUi", "onCreatePanelMenu " + dialogId + "(" + featureId + ")");
	    		
			return false;
		}
		
	
		@Override
		protected void onDestroy() {
			super.onDestroy();
			
			if(TetheringDefines.isRuleEightOrAcgCarrier()){
				if(debugLog)
					Log.d("ThrGudUi", "onDestroy " + dialogId);
				
				if( dialogId != 0 )
				{
					try{
						// Only the confirmation dialog gets a null response here, and only if none
						// was sent yet; failures from sending or removing are logged and otherwise
						// ignored.
						if( !dialogResultSent && dialogId == 1 )
						{
							sendDialogResult(dialogId, null);
						}
						
						removeDialog(dialogId);
					}catch(Exception e){
						Log.d("ThrGudUi", "Dialog " + dialogId + " already removed : " + e);
					}
		    		dialogId = 0;
				}
			}
		}
	
	    
		@Override
		protected void onNewIntent(Intent intent) {
			if(TetheringDefines.isRuleEightOrAcgCarrier()){
				// Kept so the old dialog can be cleared after readIntent replaces dialogId.
				int prevDialogId = dialogId;
				if( readIntent(intent) ){
		    		if( debugLog )
		    			Log.d("ThrGudUi", "onNewIntent " + prevDialogId + " -> " + dialogId + ", on=" + resumed);			
					if( prevDialogId != 0 )
					{
						try{
							// Dismissed before the new dialog is shown so the two never appear
							// together.
							dismissDialog(prevDialogId);
						}catch(Exception e){
							Log.d("ThrGudUi", "Dialog " + prevDialogId + " has removed : " + e);
						}
					}
					
					// While paused, the new dialog waits for onResume; an id of 0 then leaves
					// nothing to show, so the activity finishes.
					if( resumed )
					{
						showDialog(dialogId, null);
					}else
					{
						if( dialogId == 0 ) finish();
					}
					
					if( prevDialogId != 0 )
					{
						try{
							// Removed after the new dialog is shown, which drops the cached
							// instance so a later showDialog with that id builds it afresh.
							removeDialog(prevDialogId);
						}catch(Exception e){
							Log.d("ThrGudUi", "Dialog " + prevDialogId + " has removed : " + e);
						}
					}
				}	
			}
		}
	    
		@Override
		protected void onPause() {
			if(debugLog)
				Log.d("ThrGudUi", "onPause " + dialogId);
	    	super.onPause();
	    
	    	if(TetheringDefines.isRuleEightOrAcgCarrier()){
				// Cleared so onNewIntent defers showing until the next onResume.
				resumed = false;
			}
	    }
	    
		@Override
		protected void onResume() {
			if(debugLog)
				Log.d("ThrGudUi", "onResume " + dialogId);
			super.onResume();
			
			if(TetheringDefines.isRuleEightOrAcgCarrier()){
				resumed = true;
		    	// Shows the current dialog on every resume; an unknown id makes onCreateDialog
		    	// finish the activity.
		    	showDialog(dialogId, null);
			}
		}
		
		@Override
		protected void onStop() {
			
			  boolean isScreenOn = false;
			  boolean isLocked = false;
			  
			  try{
			    // STATE_OFF and STATE_UNKNOWN count as screen off; if reading the display or
			    // keyguard throws, both flags stay false, so the check below does nothing.
			    int state = getWindowManager().getDefaultDisplay().getState();
			        
			    if (state == Display.STATE_OFF || state == Display.STATE_UNKNOWN) {
			                    isScreenOn = false;
			                } else {
			                    isScreenOn = true;
			   }
			    
			      
			      KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
			      isLocked = km.inKeyguardRestrictedInputMode();
			 }catch(Exception e){
				 Log.d("ThrGudUi", "Get device screen state exception", e);
			 }//end try
			      
			 if( debugLog )
				Log.d("ThrGudUi", "onStop " + dialogId + "," + cancelled + ", isScreenOn=" + isScreenOn + ", isLocked=" + isLocked);
			super.onStop();
			
			// Only the progress dialog (2) is ended here, and only when it was not cancelled and
			// the screen is on and unlocked, which treats the stop as the user leaving; for
			// example, the screen turning off during progress gives isScreenOn false and keeps the
			// activity. The stop then sends a null result and finishes.
			if( (dialogId == 2) && !cancelled && isScreenOn && !isLocked)
			{
				Log.d("ThrGudUi", "User leave when progressing, cancel premission check.");
				cancelled = false;
				sendDialogResult(dialogId, null);
				finish();
			}
			
		}
		
		@Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
			if( debugLog )
				Log.d("ThrGudUi", "onWindowFocusChanged " + dialogId + "(" + hasFocus + ")");
	
			super.onWindowFocusChanged(hasFocus);
		}


}
