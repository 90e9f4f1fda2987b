/*
 * An activity that shows one tethering dialog at a time and reports the user's answer to the
 * mService service. The dialog is chosen by the integer "id" extra of the launching intent.
 * onCreate reads that intent and finishes when it is rejected or the id is 0. onResume shows the
 * dialog for the current id, onNewIntent swaps one dialog for another, and onStop aborts a pending
 * confirmation or progress dialog by sending a null result. Almost all of this runs only when
 * TetheringDefines.isRuleSix() is true; the static helpers keep a "don't show again" flag in the
 * default shared preferences.
 */
package com.htc.tetheringguard.Kddi;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.am;
import com.htc.tetheringguard.DialogFactory;
import com.htc.tetheringguard.Generic.HtcBaseActivity;
import com.htc.tetheringguard.R;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

public class HtcKddiUI extends HtcBaseActivity {

	/**
	 * Copied once when the class loads; the verbose lifecycle logging depends on it.
	 */
	private static final boolean debugLog = TetheringDefines.debugEnabled;
	/**
	 * True from onResume until onPause; onNewIntent uses it to decide whether to show the new
	 * dialog now or leave that to onResume.
	 */
	private boolean resumed;
	/**
	 * 0 means no dialog; 1 is the confirmation, 2 the progress dialog, 3 to 5 failure notices, and
	 * any other value makes onCreateDialog finish.
	 */
	int dialogId;
	/**
	 * Holds the "obj" string array of the latest accepted intent.
	 */
	private String[] dialogObjects;
	/**
	 * Reset to false whenever dialog 1 is built; onStop treats dialog 1 as still pending only
	 * while this is false.
	 */
	boolean dialogConfirmed = false;
	/**
	 * Display state at creation; if the screen was off then, onStop aborts a pending dialog
	 * whatever the cancel or keyguard state.
	 */
	private boolean screenOn = true;

	/**
	 * Wraps the response in a one-element array holding "true", "false" or null, where null marks
	 * an abort; the pid lets the service tell which process answered. startService returns null
	 * when no such service exists, and then the activity finishes instead of waiting.
	 */
	void sendDialogResult(int dlgId, Boolean response) {
		if (TetheringDefines.isRuleSix()) {
			String[] btResult = {(response != null) ? response.toString() : null};
			Context con = getApplicationContext();
			Intent nIntent = new Intent();
			nIntent.setClass(con, mService.class);
			nIntent.putExtra("pId", android.os.Process.myPid());
			nIntent.putExtra("dlgId", dlgId);
			nIntent.putExtra("response", btResult);
			if (con.startService(nIntent) == null) {
				Log.d("ThrGudUi", "Fail to send dialog " + dlgId + " result back - " + response);
				finish();
			}
		}
	}

	public static void setDontShowAgain(Context context, boolean check) {
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = share.edit();
		editor.putBoolean("kddi_dont_show_again", check);
		// apply writes to disk in the background but updates the in-memory preferences at once, so
		// a following getDontShowAgain sees the new value.
		editor.apply();
		Log.d("ThrGudUi", "setDontShowAgainStatus:" + check);
	}

	public static boolean getDontShowAgain(Context context) {
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context);
		// False when the flag was never stored.
		boolean check = share.getBoolean("kddi_dont_show_again", false);
		Log.d("ThrGudUi", "getDontShowAgainStatus:" + check);
		return check;
	}

	/**
	 * Rejects a null intent and one relaunched from recents, so an old dialog id is not replayed;
	 * otherwise it copies "id" and "obj". With the rule off it returns true without reading
	 * anything.
	 */
	private boolean handleDialogIntent(Intent intent) {
		if (TetheringDefines.isRuleSix()) {
			if (intent == null) {
				Log.d("ThrGudUi", "Unable to create/change dialog, org=" + dialogId);
				return false;
			}
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
				Log.d("ThrGudUi", "Launched from history: " + intent.getIntExtra("id", -1));
				return false;
			} else {
				// A missing "id" gives -1, which passes the non-zero check in onCreate but then
				// reaches the default branch of onCreateDialog, which finishes.
				dialogId = intent.getIntExtra("id", -1);
				dialogObjects = intent.getStringArrayExtra("obj");
				Log.d("ThrGudUi", "ChangeDialog " + dialogId);
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (debugLog) {
			Log.d("ThrGudUi", "dispatchTouchEvent " + dialogId + "(" + event + ")");
		}
		// Returns true without calling super, so touches on the activity's own window are
		// swallowed.
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (debugLog) {
			Log.d("ThrGudUi", "onConfigChange " + dialogId);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (TetheringDefines.isRuleSix()) {
			if (debugLog) {
				Log.d("ThrGudUi", "onCreate, Sense - " + TetheringDefines.getSenseVersionString() + ".");
			}
			int status = getWindowManager().getDefaultDisplay().getState();
			// UNKNOWN and OFF count as off; every other state, such as ON or DOZE, counts as on.
			screenOn = (status == Display.STATE_UNKNOWN || status == Display.STATE_OFF) ? false : true;
			dialogId = 0; // no dialog at create

			if (!handleDialogIntent(getIntent()) || dialogId == 0) {
				finish();
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;

		if (TetheringDefines.isRuleSix()) {
			Log.d("ThrGudUi", "CreateDialog " + id + "(" + dialogId + ")");
			if (TetheringDefines.isRuleSix()) {
				switch (id) {
					case 1: // confirmation with "don't show again"
						dialogConfirmed = false;
						View dialogview = getLayoutInflater().inflate(R.layout.specific_kddi_tethering_confirm, null);
						TextView msg = (TextView) dialogview.findViewById(R.id.message);
						if (msg != null) {
							// Makes links in the message text clickable.
							msg.setMovementMethod(LinkMovementMethod.getInstance());
						}

						// Handed to the OK listener along with the activity.
						HtcCheckBox dontshow = (HtcCheckBox) dialogview.findViewById(R.id.dont_show_again);

						am builder = DialogFactory
								.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
								.a(R.string.kddi_tethering_title)
								.a(android.R.string.ok, new RememberChoiceClickListener(this, dontshow))
								.b(android.R.string.cancel, new DeclineClickListener(this));
						builder.a(dialogview);
						dialog = builder.a();

						dialog.setCancelable(true);
						dialog.setOnCancelListener(new DialogCancelListener(this));
						break;
					case 2: // progress
						dialog = DialogFactory.createProgressDialog(this);
						dialog.setCancelable(true);
						dialog.setOnCancelListener(new DialogCancelListener(this));
						break;
					case 3:
						dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
								.a(R.string.kddi_tethering_title).b(R.string.generic_tethering_fail)
								.a(android.R.string.ok, new OkClickListener(this)).a();
						dialog.setCancelable(true);
						dialog.setOnCancelListener(new DialogCancelListener(this));
						break;
					case 4:
						dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
								.a(R.string.kddi_tethering_title).b(R.string.kddi_tethering_fail)
								.a(android.R.string.ok, new OkClickListener(this)).a();
						dialog.setCancelable(true);
						dialog.setOnCancelListener(new DialogCancelListener(this));
						break;
					case 5:
						dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
								.a(R.string.kddi_tethering_title).b(R.string.kddi_tethering_fail)
								.a(android.R.string.ok, new OkClickListener(this)).a();
						dialog.setCancelable(true);
						dialog.setOnCancelListener(new DialogCancelListener(this));
						break;
					default:
						// An unknown id ends the activity and returns a null dialog.
						finish();
						break;
				}

				if (dialog != null) {
					dialog.setCanceledOnTouchOutside(false);
				}

			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (debugLog) {
			Log.d("ThrGudUi", "onCreateOptionsMenu " + dialogId);
		}
		// Returning false keeps the options menu from appearing.
		return false;
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		if (debugLog) {
			Log.d("ThrGudUi", "onCreatePanelMenu " + dialogId + "(" + featureId + ")");
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (TetheringDefines.isRuleSix()) {
			if (debugLog) {
				Log.d("ThrGudUi", "onDestroy " + dialogId);
			}
			if (dialogId != 0) {
				try {
					// Drops the cached dialog; any failure is only logged.
					removeDialog(dialogId);
				} catch (Exception e) {
					Log.d("ThrGudUi", "Dialog " + dialogId + " already removed : " + e);
				}
				dialogId = 0;
			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (TetheringDefines.isRuleSix()) {
			int oldDialogId = dialogId;
			if (handleDialogIntent(intent)) {
				if (debugLog) {
					Log.d("ThrGudUi", "onNewIntent " + oldDialogId + " -> " + dialogId + ", on=" + resumed);
				}
				if (oldDialogId != 0) {
					try {
						dismissDialog(oldDialogId);
					} catch (Exception e) {
						Log.d("ThrGudUi", "Dialog " + oldDialogId + " has removed : " + e);
					}
				}
				// While paused, onResume shows the new dialog later.
				if (resumed) {
					showDialog(dialogId, null);
				} else if (dialogId == 0) {
					finish();
				}

				if (oldDialogId != 0) {
					try {
						removeDialog(oldDialogId);
					} catch (Exception e) {
						Log.d("ThrGudUi", "Dialog " + oldDialogId + " has removed : " + e);
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		if (debugLog) {
			Log.d("ThrGudUi", "onPause " + dialogId);
		}
		super.onPause();
		if (TetheringDefines.isRuleSix()) {
			resumed = false;
		}
	}

	@Override
	protected void onResume() {
		if (debugLog) {
			Log.d("ThrGudUi", "onResume " + dialogId);
		}
		super.onResume();

		if (TetheringDefines.isRuleSix()) {
			resumed = true;
			// Reuses the cached dialog for this id unless it was removed.
			showDialog(dialogId, null);
		}
	}

	@Override
	protected void onStop() {
		// Both stay false if the display or keyguard query throws.
		boolean screenOnNow = false;
		boolean keyLocked = false;
		try {
			int status = getWindowManager().getDefaultDisplay().getState();
			screenOnNow = (status == Display.STATE_UNKNOWN || status == Display.STATE_OFF) ? false : true;
			KeyguardManager myKM = (KeyguardManager) getSystemService(android.content.Context.KEYGUARD_SERVICE);
			// True while the lock screen restricts input.
			keyLocked = myKM.inKeyguardRestrictedInputMode();
		} catch (Exception e) {
			Log.d("ThrGudUi", "Get device screen state exception", e);
		}

		if (debugLog) {
			Log.d("ThrGudUi", "onStop " + dialogId + ", " + cancelled + ", " + screenOnNow + ", " + keyLocked + ", " + dialogConfirmed);
		}

		super.onStop();

		// Abort a pending confirmation/progress dialog when the activity leaves the foreground
		if (((cancelled == false) && ((screenOnNow == true) && keyLocked == false) || (screenOn == false))
				&& ((dialogId == 2) || (dialogId == 1 && dialogConfirmed == false))) {
			// && binds tighter than ||, so this runs when not cancelled with the screen on and
			// unlocked, or when the screen was off at creation. For example, an unlocked, lit
			// screen with progress dialog 2 sends a null result and finishes, while locking the
			// screen leaves the dialog in place for the user's return.
			cancelled = false;
			sendDialogResult(dialogId, null);
			try {
				removeDialog(dialogId);
			} catch (Exception e) {
				Log.d("ThrGudUi", "Dialog " + dialogId + " already removed : " + e);
			}
			// Zero so that onDestroy does not try to remove the dialog a second time.
			dialogId = 0;
			finish();
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Logging only; focus handling is left to super.
		if (debugLog) {
			Log.d("ThrGudUi", "onWindowFocusChanged " + dialogId + "(" + hasFocus + ")");
		}
		super.onWindowFocusChanged(hasFocus);
	}

}
