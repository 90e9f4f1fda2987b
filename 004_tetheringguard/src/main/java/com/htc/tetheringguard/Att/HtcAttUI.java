/*
 * Shows one managed dialog at a time, chosen by the intent's id extra, and reports outcomes back
 * to mService. onCreate and onNewIntent read the id through updateDialogFromIntent, onResume calls
 * showDialog, and onCreateDialog builds the dialog for that id. A new intent swaps the shown
 * dialog, and leaving the progress dialog with the screen on and unlocked sends a cancel result.
 * Nearly all work runs only when rule three or rule UnsupportedB holds.
 */
package com.htc.tetheringguard.Att;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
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

/**
 * Displays the entitlement check dialogs.
 */
public class HtcAttUI extends HtcBaseActivity {
	private final static boolean debug = TetheringDefines.debugEnabled;
	final static String tag = "ThrGudUi";
	/**
	 * Id of the dialog currently in use; 0 means none.
	 */
	int dialogId;
	/**
	 * True between onResume and onPause; decides whether onNewIntent can show the new dialog at
	 * once.
	 */
	private boolean resumed;
	private String[] dialogArgs;
	
	public HtcAttUI() {
		super();
	}
	
	/**
	 * Delivers a result by starting mService with this process id, the dialog id and a one-element
	 * string array. A null value sends a null element, which is what onStop sends for an abandoned
	 * progress dialog.
	 */
	final void sendDialogResult(int id, Boolean value){
		if (TetheringDefines.isRuleUnsupportedB() || TetheringDefines.isRuleThree()) {
			String[] response = new String[1];
			response[0] = (value!=null)? value.toString(): null;

			Intent intent = new Intent();
			Context context = this.getApplicationContext();

			intent.setClass(context, mService.class);
			intent.putExtra("pId", android.os.Process.myPid());
			intent.putExtra("dlgId", id);
			intent.putExtra("response", response);

			// startService returns null when the service cannot be found, so the activity closes
			// instead of waiting for a reply.
			if (context.startService(intent) == null){
				Log.d(tag, "Fail to send dialog " + id + " result back - " + value);
				this.finish();
			}
		}
	}
	
	/**
	 * Returns false and leaves dialogId unchanged for a null intent or one relaunched from
	 * recents. Otherwise it stores the id, -1 if absent, and the string arguments.
	 */
	private boolean updateDialogFromIntent(Intent intent){
		if (TetheringDefines.isRuleUnsupportedB() || TetheringDefines.isRuleThree()) {
			if (intent==null){
				Log.d(tag, "Unable to create/change dialog, org=" + dialogId);
				return false;
			}
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0){
				Log.d(tag, "Launched from history: " + intent.getIntExtra("id", -1));
				return false;
			}
			dialogId = intent.getIntExtra("id", -1);
			dialogArgs = intent.getStringArrayExtra("obj");

			Log.d(tag, "ChangeDialog " + dialogId);
			}
		return true;
		}
	
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent event) {
		if (debug) Log.d(tag, "dispatchTouchEvent " + dialogId + "(" + event + ")");
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (debug) Log.d(tag, "onConfigChange " + dialogId);
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (TetheringDefines.isRuleUnsupportedB() || TetheringDefines.isRuleThree()) {
			if (debug) Log.d(tag, "onCreate, Sense - " + TetheringDefines.getSenseVersionString() + ".");
			
			// A rejected intent or an id of 0 closes the activity; -1 from a missing extra is not
			// 0 and passes.
			dialogId = 0;
			if (updateDialogFromIntent(this.getIntent()) && dialogId != 0) {
				}
			else {
				this.finish();
				}
			}
		}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		if (TetheringDefines.isRuleUnsupportedB() || TetheringDefines.isRuleThree()) {
			Log.d(tag,"CreateDialog " + id + "(" + dialogId + ")");
			boolean positive;
			boolean cancelable = true;
			// Defaults that each case may override; cases 9 and 10 keep entitlement_check_fail
			// when isSubSkuOneTwentyNine is false.
			int msgId = R.string.entitlement_check_fail;
			int titleId = R.string.error;
			int iconId = android.R.drawable.ic_dialog_alert;
			switch (id) {
				case 1: // progress dialog
					dialog = DialogFactory.createProgressDialog(this);
					dialog.setCancelable(cancelable);
					dialog.setOnCancelListener(new CancelFinishListener(this));
					break;
				
				case 2:
				case 4:
					{
				if (id==4) {
					titleId = R.string.entitlement_check_hotspot_conn_fail;
					msgId = R.string.entitlement_check_hotspot_fail;
						}
				else {
					titleId = R.string.entitlement_check_conn_fail;
					}
				// Rule three always replaces the title with the generic error. Example: id 4 under
				// rule three shows the title error with the message
				// entitlement_check_hotspot_fail.
				if (TetheringDefines.isRuleThree()) {
					titleId = R.string.error;
					}
				dialog = DialogFactory.createAlertBuilder(this, iconId)
						.setTitle(titleId)
						.setMessage(msgId)
						.setPositiveButton(android.R.string.ok, new ExitClickListener(this))
						.create();
				dialog.setCancelable(cancelable);
				dialog.setOnCancelListener(new CancelFinishListener(this));
				break;
						}
				
				case 3:
				case 5:
					{
				msgId = R.string.entitlement_check_fail_others;
				titleId = R.string.entitlement_check_conn_fail;
				if (id==5) {
					titleId = R.string.entitlement_check_hotspot_conn_fail;
					msgId = R.string.entitlement_check_hotspot_fail_others;
						}
				if (TetheringDefines.isRuleThree())
					titleId = R.string.error;
				dialog = DialogFactory.createAlertBuilder(this, iconId)
					.setTitle(titleId)
					.setMessage(msgId)
					.setPositiveButton(R.string.dialog_button_settings, 
						new ConfirmClickListener(this))
					.setNegativeButton(android.R.string.cancel, 
						new ExitClickListener(this))
					.create();
				dialog.setCancelable(cancelable);
				}
				// cancelable is never changed from true, so this attaches the finishing cancel
				// listener to ids 3 and 5 as well.
				if (cancelable)
					dialog.setOnCancelListener(new CancelFinishListener(this));
				break;
				
				
				case 6:
					dialog = DialogFactory.createAlertBuilder(this, iconId)
							.setTitle(R.string.error)
							.setMessage(R.string.entitlement_check_fail)
							.setPositiveButton(android.R.string.ok, new ExitClickListener(this))
							.create();
					
					dialog.setCancelable(cancelable);
					if (cancelable)
						dialog.setOnCancelListener(new CancelFinishListener(this));
					break;
					
				case 9:
				case 10: {
					positive = (id==9);
					if (TetheringDefines.isSubSkuOneTwentyNine()) {
						msgId = positive ? R.string. aio_tethering_fail_403 :
										   R.string. aio_tethering_fail_others;
							}

					dialog = DialogFactory.createAlertBuilder(this, iconId)
						.setTitle(R.string.error)
						.setMessage(msgId)
						.setPositiveButton(android.R.string.ok, new FinishOnClickListener(this))
						.create();
					dialog.setCancelable(true);
					dialog.setOnCancelListener(new CancelFinishListener(this));
					break;
				}
				case 7:
				case 8:
					positive = (id==7);
					if (TetheringDefines.isSubSkuOneTwentyNine()) {
						msgId = positive ? R.string. aio_mobile_hotspot_fail_403 :
										   R.string. aio_mobile_hotspot_fail_others;
						}
					else {
						msgId = (positive)? R.string.entitlement_check_hotspot_fail:
											R.string.entitlement_check_hotspot_fail_others;
					}
					OnClickListener listener = positive ? new CloseClickListener(this) :
														  new FinishOnClickListener(this);
					dialog = DialogFactory.createAlertBuilder(this, iconId)
						.setTitle(R.string.error)
						.setMessage(msgId)
						.setPositiveButton(android.R.string.ok, listener)
						.create();
					dialog.setCancelable(true);
					dialog.setOnCancelListener(new CancelFinishListener(this));
					break;
					
				default:
					this.finish();
				}
			// No dialog closes on an outside touch; only back, through the cancel listeners, or a
			// button dismisses it.
			if (dialog != null){
				dialog.setCanceledOnTouchOutside(false);
				}
			}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (debug) Log.d(tag, "onCreateOptionsMenu " + dialogId);
		// Returning false means no options menu is shown.
		return false;
		}
	
	@Override
	public boolean onCreatePanelMenu (int featureId, Menu menu) {
		if (debug) Log.d(tag, "onCreatePanelMenu " + dialogId + "(" + featureId + ")");
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (TetheringDefines.isRuleUnsupportedB() || TetheringDefines.isRuleThree()) {
			if (debug) Log.d(tag, "onDestroy " + dialogId);
			// Any exception from removeDialog is only logged, and dialogId is reset either way.
			if (dialogId != 0) {
				try { removeDialog(dialogId); } 
				catch (Exception e){ Log.d(tag, "Dialog " + dialogId + " already removed : " + e); }
				dialogId = 0; 
				}
			}
		}

	@Override
	protected void onNewIntent(Intent intent) {
		if (TetheringDefines.isRuleUnsupportedB() || TetheringDefines.isRuleThree()) {
			// The old dialog is dismissed before the new one is shown, then removed, so a later
			// showDialog of the old id rebuilds it through onCreateDialog.
			int org = dialogId;
			if (updateDialogFromIntent(intent)){
				if ( debug) Log.d(tag, "onNewIntent " + org + " -> " + dialogId + ", on=" + resumed);
				if (org != 0) {
					try { dismissDialog(org); } 
					catch (Exception e){ Log.d(tag, "Dialog " + org + " has removed : " + e); }
				}
				// While paused, the new dialog waits for onResume; an id of 0 instead closes the
				// activity.
				if (resumed){
					showDialog(dialogId, null);
				}else{
					if  (dialogId == 0)
						this.finish();
				}
				if (org != 0) { 
					try{ removeDialog(org); } 
					catch (Exception e){ Log.d(tag, "Dialog " + org + " has removed : " + e); }
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		if (debug) Log.d(tag, "onPause " + dialogId);
		super.onPause();
		if (TetheringDefines.isRuleUnsupportedB() || TetheringDefines.isRuleThree()) {
			resumed = false;
			}
		}

	@Override
	protected void onResume() {
		if (debug) Log.d(tag, "onResume " + dialogId);
		super.onResume();
		if (TetheringDefines.isRuleUnsupportedB() || TetheringDefines.isRuleThree()) {
			resumed = true;
			// Shows the dialog for the current id each time the activity comes to the front; the
			// managed dialog is created on its first show.
			showDialog(dialogId, null);
			}
		}

	@Override
	protected void onStop() {
		boolean screenOn = false;
		boolean locked = false;
		try {
			// The display state and keyguard check run inside the try; on any exception screenOn
			// stays false, so the progress check is not cancelled.
			int state = this.getWindowManager().getDefaultDisplay().getState();  // Device screen on
			screenOn = (state != Display.STATE_UNKNOWN)&&(state != Display.STATE_OFF);
			locked = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
		}
		catch (Exception e) {
			Log.d(tag, "Get device screen state exception", e);
		}
		if (debug) Log.d(tag, "onStop " + dialogId + "," + cancelled + ", isScreenOn=" + screenOn + ", isLocked=" + locked);
		super.onStop();
		// dialog 1 is the progress dialog
		if ( dialogId == 1 && !cancelled && screenOn && !locked){
			// Screen-off or lock also stop the activity, so those cases keep the check running.
			// Only leaving while dialog 1 shows sends a null result for it and closes the
			// activity.
			Log.d(tag, "User leave when progressing, cancel premission check.");
			cancelled= false;
			sendDialogResult(1,null);
			this.finish();
			}
		}
	
	@Override			
	public void onWindowFocusChanged(boolean hasFocus){
		if (debug) Log.d(tag, "onWindowFocusChanged " + dialogId + "(" + hasFocus +")");
		super.onWindowFocusChanged(hasFocus);
	}

}
