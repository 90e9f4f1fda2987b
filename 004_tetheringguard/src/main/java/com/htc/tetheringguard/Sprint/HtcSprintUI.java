/*
 * Hosts the Sprint tethering prompts as managed dialogs and sends the user's answers to mService.
 * The caller starts the activity with an intent carrying a dialog id ("id") and optional strings
 * ("obj"); onCreate and onNewIntent store them through updateDialogFromIntent, and onResume or
 * onNewIntent then call showDialog, which onCreateDialog turns into an alert or progress dialog.
 * The fields dialogId and resumed decide whether a new dialog appears at once or on the next
 * resume. Leaving the progress dialog (id 2) while the screen is on and unlocked sends a null
 * answer for id 2 and ends the activity.
 */
package com.htc.tetheringguard.Sprint;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;

import com.htc.lib1.cc.widget.am;
import com.htc.tetheringguard.DialogFactory;
import com.htc.tetheringguard.Generic.HtcBaseActivity;
import com.htc.tetheringguard.R;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

public class HtcSprintUI extends HtcBaseActivity
{
	/**
	 * Copied once from TetheringDefines at class load, so it gates the verbose lifecycle logging
	 * for the whole process.
	 */
	private static final boolean	debugEnabled	= TetheringDefines.debugEnabled;

	/**
	 * Holds the "obj" string array from the last accepted intent, or null when the intent has no
	 * such extra.
	 */
	private String[]			dialogObjects;

	/**
	 * True between onResume and onPause; onNewIntent uses it to choose between showing the new
	 * dialog now and leaving it for onResume.
	 */
	private boolean				resumed;

	/** Current displaying dialog id */
	int							dialogId;

	/**
	 * Each call builds a fresh SprintDismissFinishListener bound to this activity; dialogs 9 and
	 * 10 use it for the cancel button, or for the only button when com.sprint.dsa is absent.
	 */
	private DialogInterface.OnClickListener createNegativeListener() {
        return new SprintDismissFinishListener(this);
    }
	
	/**
	 * Body runs at most once, because every path ends in break, and only when one of the two
	 * TetheringDefines checks holds. For example, responses = Boolean.TRUE sends response
	 * {"true"}, while null sends a one-element array holding null.
	 */
	final void sendDialogResult(int respId, Boolean responses)
	{
		while (TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
		{
			String[] res = new String[1];
			res[0] = (null != responses) ? responses.toString() : null;
			Context cxt = getApplicationContext();
			Intent it;
			it = new Intent();
			// Explicit component target, so the result reaches mService in this package and no
			// other receiver.
			it.setClass (cxt, mService.class);
			// Send pId & dialog result to the service.
			it.putExtra ("pId", Process.myPid());
			it.putExtra ("dlgId", respId);
			it.putExtra ("response", res);
			//Start the mService to the background of tethering service
			if (null != cxt.startService(it))
			{
				break;
			}
			Log.d("ThrGudUi", "Fail to send dialog " + respId + " result back - " + responses);
			this.finish();
			break;
		}
	}

	/**
	 * Gives dialogs 9 and 10 a DssOkClickListener for the OK button, used only when com.sprint.dsa
	 * is installed.
	 */
	private DialogInterface.OnClickListener createPositiveListener() {
        return new DssOkClickListener(this);
    }
	
	/** Update dialog object on the intent */
	private boolean updateDialogFromIntent(Intent intent)
	{
		// Stays true only when a live intent was accepted; a false result makes onCreate finish
		// and makes onNewIntent ignore the intent.
		boolean ret = true;
		while (TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
		{
			if (null == intent)
			{
				Log.d("ThrGudUi", "Unable to create/change dialog, org=" + dialogId);
				ret = false;
				break;
			}
			// An intent replayed from history is refused and leaves dialogId and dialogObjects as
			// they are.
			if (0 != (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
			{
				Log.d("ThrGudUi", "Launched from history: " + intent.getIntExtra("id", -1));
				ret = false;
				break;
			}
			// A missing "id" extra yields -1, not 0, so onCreate keeps the activity; onResume then
			// asks for dialog -1, which reaches the default branch of onCreateDialog and finishes.
			dialogId = intent.getIntExtra("id", -1);
			dialogObjects = intent.getStringArrayExtra("obj");
			Log.d("ThrGudUi", "ChangeDialog " + dialogId);
			break;
		}
		return ret;
	}
	
    /**
     * getPackageInfo throws when the package is absent; the exception is logged and swallowed, so
     * any failure simply counts as not installed.
     */
    private boolean isDsaInstalled()  {
    	PackageManager pm = this.getPackageManager();
    	String DSA_APK_NAME = "com.sprint.dsa";
    	PackageInfo info = null;
    	try {
    	    info = pm.getPackageInfo(DSA_APK_NAME, 0);
    	} catch (Throwable t) {
    	    Log.e("ThrGudUi", "", t);
    	}
    	return (null != info);
        }
	
	/**
	 * Returns true without calling super, so touches on the activity's own window are consumed and
	 * reach none of its views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (debugEnabled) Log.d("ThrGudUi", "dispatchTouchEvent " + dialogId + "(" + ev + ")");
		return true;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (debugEnabled) Log.d("ThrGudUi", "onConfigChange " + dialogId);
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		while (TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
		{
			if (debugEnabled) Log.d("ThrGudUi", "onCreate, Sense - " + TetheringDefines.getSenseVersionString() + ".");
			// Zero means no dialog; it is reset before reading the intent so a refused intent
			// cannot leave an old id behind.
			dialogId = 0;
			// Check if this dialog if opened by caller
			if (!updateDialogFromIntent(this.getIntent()))
			{
				finish();
				break;
			}
			// An explicit id of 0 asks for no dialog, so the activity closes at once.
			if (0 == dialogId)
			{
				finish();
			}
			break;
		}
	}
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		// Stays null for any unknown id, and the default branch also finishes the activity.
		Dialog ret = null;
		while (TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
		{
			Log.d("ThrGudUi", "CreateDialog " + id + "(" + dialogId + ")");
			// Checked once per dialog creation; only cases 9 and 10 use it, but the lookup runs
			// for every id.
			boolean bDSAinstalled = isDsaInstalled();
			while (TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
			{
				switch (id)
				{
					// Cases 1 and 3 to 8 differ only in their string resources and the OK listener
					// class; every case is cancelable and routes back-key cancel to
					// CancelDialogListener.
					case 1:
						ret = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert).a(R.string.spc_tethering_title).b(R.string.spc_tethering_not_allow).a(android.R.string.ok, new SprintOkFinishListener(this)).a();
						ret.setCancelable(true);
						ret.setOnCancelListener(new CancelDialogListener(this));
						break;
					// Id 2 is the progress dialog that onStop watches to detect the user leaving.
					case 2:
						ret = DialogFactory.createProgressDialog(this);
						ret.setCancelable(true);
						ret.setOnCancelListener(new CancelDialogListener(this));
						break;
					case 3:
						ret = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert).a(R.string.spc_dun_check_usb_fail_title).b(R.string.spc_dun_check_usb_fail).a(android.R.string.ok, new ExitDialogListener(this)).a();
						ret.setCancelable(true);
						ret.setOnCancelListener(new CancelDialogListener(this));
						break;
					case 4:
						ret = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert).a(R.string.spc_dun_check_usb_fail_title).b(R.string.spc_dun_check_fail_others).a(android.R.string.ok, new ExitDialogListener(this)).a();
						ret.setCancelable(true);
						ret.setOnCancelListener(new CancelDialogListener(this));
						break;
					case 5:
						ret = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert).a(R.string.spc_dun_check_hotspot_fail_title).b(R.string.spc_dun_check_hotspot_fail).a(android.R.string.ok, new ExitDialogListener(this)).a();
						ret.setCancelable(true);
						ret.setOnCancelListener(new CancelDialogListener(this));
						break;
					case 6:
						ret = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert).a(R.string.spc_dun_check_hotspot_fail_title).b(R.string.spc_dun_check_fail_others).a(android.R.string.ok, new ErrorOkFinishListener(this)).a();
						ret.setCancelable(true);
						ret.setOnCancelListener(new CancelDialogListener(this));
						break;
					case 7:
						ret = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert).a(R.string.spc_dun_check_bt_fail_title).b(R.string.spc_dun_check_bt_fail).a(android.R.string.ok, new CancelFinishListener(this)).a();
						ret.setCancelable(true);
						ret.setOnCancelListener(new CancelDialogListener(this));
						break;
					case 8:
						ret = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert).a(R.string.spc_dun_check_bt_fail_title).b(R.string.spc_dun_check_fail_others).a(android.R.string.ok, new SprintFinishListener(this)).a();
						ret.setCancelable(true);
						ret.setOnCancelListener(new CancelDialogListener(this));
						break;
					// With com.sprint.dsa installed the dialog gets OK and Cancel buttons and the
					// normal text; without it there is one OK button wired to the
					// dismiss-and-finish listener and the no_dss text. The LTE check picks the LTE
					// or 3G wording in both cases.
					case 9:
						am builder = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
		                        .a(R.string.spc_v2_dun_check_usb_bt_fail_title);
						if (bDSAinstalled)
						{
							builder.a(android.R.string.ok, createPositiveListener())
								.b(android.R.string.cancel, createNegativeListener());
							if (TetheringDefines.isLteBoundAny())
							{
								builder.b(R.string.spc_v2_dun_check_usb_bt_fail_lte);
							}
							else
							{
								builder.b(R.string.spc_v2_dun_check_usb_bt_fail_3g);
							}
						}
						else
						{
							builder.a(android.R.string.ok, createNegativeListener());
							if (TetheringDefines.isLteBoundAny())
							{
								builder.b(R.string.spc_v2_dun_check_usb_bt_fail_lte_no_dss);
							}
							else
							{
								builder.b(R.string.spc_v2_dun_check_usb_bt_fail_3g_no_dss);
							}
						}
						ret = builder.a();
						ret.setCancelable(true);
						ret.setOnCancelListener(new CancelDialogListener(this));
						break;
					// Same layout and button rules as case 9, using the hotspot strings instead of
					// the USB/Bluetooth ones.
					case 10:
						am builder2 = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
		                        .a(R.string.spc_v2_dun_check_hotspot_fail_title);
						if (bDSAinstalled)
						{
							builder2.a(android.R.string.ok, createPositiveListener())
								.b(android.R.string.cancel, createNegativeListener());
							if (TetheringDefines.isLteBoundAny())
							{
								builder2.b(R.string.spc_v2_dun_check_hotspot_fail_lte);
							}
							else
							{
								builder2.b(R.string.spc_v2_dun_check_hotspot_fail_3g);
							}
						}
						else
						{
							builder2.a(android.R.string.ok, createNegativeListener());
							if (TetheringDefines.isLteBoundAny())
							{
								builder2.b(R.string.spc_v2_dun_check_hotspot_fail_lte_no_dss);
							}
							else
							{
								builder2.b(R.string.spc_v2_dun_check_hotspot_fail_3g_no_dss);
							}
						}
						ret = builder2.a();
						ret.setCancelable(true);
						ret.setOnCancelListener(new CancelDialogListener(this));
						break;
					default:
						finish();
						break;
				}
				break;
			}
			if (null != ret)
			{
				// Touches outside the dialog never cancel it; only the back key does, since each
				// dialog is set cancelable.
				ret.setCanceledOnTouchOutside(false);
			}
			break;
		}
		return ret;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (debugEnabled) Log.d("ThrGudUi", "onCreateOptionsMenu " + dialogId);
		// Returning false means no options menu is shown.
		return false;
	}
	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu)
	{
		if (debugEnabled) Log.d("ThrGudUi", "onCreatePanelMenu " + dialogId + "(" + featureId + ")");
		// Returning false means no panel menu is created for any feature id.
		return false;
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		while (TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
		{
			if (debugEnabled) Log.d("ThrGudUi", "onDestroy " + dialogId);
			// removeDialog drops the cached managed dialog; a failure is only logged, since the
			// dialog may already be gone.
			if (0 != dialogId)
			{
				try {
					this.removeDialog(dialogId);
				} catch (Exception ex) {
					Log.d("ThrGudUi", "Dialog " + dialogId + " already removed : " + ex);
				}
				dialogId = 0;
			}
			break;
		}
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		while (TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
		{
			// Check if this dialog which had been opened by caller
			int org_dlg = dialogId;
			// A refused intent (null or replayed from history) leaves the current dialog on
			// screen.
			if (updateDialogFromIntent(intent))
			{
				if (debugEnabled) Log.d("ThrGudUi", "onNewIntent " + org_dlg + " -> " + dialogId + ", on=" + resumed);
				if (0 != org_dlg)
				{
					try {
						// Hides the previous dialog before the new one is shown so the two never
						// appear together.
						this.dismissDialog(org_dlg);
					} catch (Exception ex) {
						Log.d("ThrGudUi", "Dialog " + org_dlg + " has removed : " + ex);
					}
				}
				if (resumed)
				{
					// When dialogId is 0, this reaches the default branch of onCreateDialog, which
					// finishes the activity.
					showDialog(dialogId, null);
				}
				else if (0 == dialogId)
				{
					finish();
				}
				//removeDialog is only for showDialog 
				if (0 != org_dlg)
				{
					try {
						// Removing the old id makes a later showDialog of that id rebuild it
						// through onCreateDialog instead of reusing the cached instance.
						this.removeDialog(org_dlg);
					} catch (Exception ex) {
						Log.d("ThrGudUi", "Dialog " + org_dlg + " has removed : " + ex);
					}
				}
			}
			break;
		}
	}
	@Override
	protected void onPause()
	{
		if (debugEnabled) Log.d("ThrGudUi", "onPause " + dialogId);
		super.onPause();
		while (TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
		{
			// From here until onResume, onNewIntent stores new dialog ids without showing them.
			resumed = false;
			break;
		}
	}
	@Override
	protected void onResume()
	{
		if (debugEnabled) Log.d("ThrGudUi", "onResume " + dialogId);
		super.onResume();
		while (TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
		{
			resumed = true;
			// Runs on every resume; after the first call for an id the managed dialog is reused
			// instead of rebuilt.
			showDialog(dialogId, null);
			break;
		}
	}
	@Override
	protected void onStop()
	{
		// Treated as screen off if the display state cannot be read
		boolean isScreenOn = false;
		// Stays false if the keyguard query fails, so an error is read as screen off and unlocked.
		boolean isLocked = false;
		try
		{
			int ss = this.getWindowManager().getDefaultDisplay().getState();
			// Only STATE_UNKNOWN and STATE_OFF count as off; any other display state, such as
			// dozing, counts as on.
			isScreenOn = (Display.STATE_UNKNOWN == ss || Display.STATE_OFF == ss) ? false : true;
			KeyguardManager kmgr = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
			isLocked = kmgr.inKeyguardRestrictedInputMode();
		} catch (Exception ex)
		{
			Log.d("ThrGudUi", "Get device screen state exception", ex);
		}
		if (debugEnabled) Log.d("ThrGudUi", "onStop " + dialogId + "," + cancelled + ", isScreenOn=" + isScreenOn + ", isLocked=" + isLocked);
		super.onStop();
		// check if user leave this dialog.
		if ((2 == dialogId) && !cancelled && isScreenOn && !isLocked)
		{
			Log.d("ThrGudUi", "User leave when progressing, cancel premission check.");
			// Cleared before the result is sent so the flag starts false for the next dialog.
			cancelled = false;
			sendDialogResult (2, null);
			finish();
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (debugEnabled) Log.d("ThrGudUi", "onWindowFocusChanged " + dialogId + "(" + hasFocus + ")");
		super.onWindowFocusChanged(hasFocus);
	}
}
