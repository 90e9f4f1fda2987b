/*
 * A started service that hands its setup and start requests to a handler, keeps a bounded record
 * of recent integer codes and watches SIM state broadcasts through a receiver set up by
 * reflection. onCreate builds the handler and posts message 0, and onStartCommand then posts
 * message 1 carrying the intent, so the handler must exist before any start request arrives. The
 * static config is shared with other classes in the package, which read the SDK level and
 * emergency mode from it. switchGenericUi keeps the last UI type in default shared preferences so
 * that a later call can decide whether to relaunch the HtcGenericUI activity.
 */
package com.htc.tetheringguard;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.htc.tetheringguard.Generic.HtcGenericUI;

import java.lang.reflect.Field;
import java.util.LinkedList;

public class mService extends Service {
	public static int skuId;
	public static boolean runOnUi;
	static final boolean debug = TetheringDefines.debugEnabled;
	public static FrameworkDetector config;
	private BroadcastReceiver simReceiver;
	private static Object lock = new Object();
	/**
	 * Shared by recordCode and dumpCodes. Every access is made while holding lock, and the list
	 * keeps at most the 100 newest codes.
	 */
	private static LinkedList recentCodes = new LinkedList();
	/** The runtime-setup string: the system property htc.tetheringguard.runtime_setup, none by default. */
	public static String getRuntimeSetup() { return System.getProperty("htc.tetheringguard.runtime_setup"); }

	/**
	 * Appends a code and drops the oldest one once the size passes 100, so the 101st call discards
	 * the first code recorded.
	 */
	public static void recordCode(int code) {
		synchronized (lock) {
			mService.recentCodes.offer(code);
			if (mService.recentCodes.size() > 100)
				mService.recentCodes.poll();
		}
	}

	// Hold information about states and recent transitions
	boolean[] states;
	boolean[] prevStates;
	private Integer lastUiType;

	Handler uiHandler;

	Handler handler;
	ResultReceiver resultReceiver;

	/**
	 * The message is obtained only to bundle id, batch and obj into arg1, arg2 and obj, and it is
	 * never sent. response is the first string of obj parsed as a boolean. It stays null when obj
	 * is not a non-empty String[].
	 */
	final void showDialog(int id, int batch, Object obj) {
		Message msg = handler.obtainMessage(0, id, batch, obj);
		Boolean response = null;
		try {
			String[] info = (String[])msg.obj;
			response = Boolean.valueOf(info[0]);
		} catch (Exception ex) {}
		boolean batchFlag = msg.arg2 != 0;
		Log.d("SrvGen","Display dialog "+msg.arg1+", "+batchFlag+", response="+response);
		// Only id 1 has an effect: it sets the deny permission for every tether type from 0 up to
		// tetherTypeAll.
		switch (msg.arg1) {
		case 1:
			// Deny every tether type
			for (int netType = 0; netType < FrameworkDetector.tetherTypeAll; ++netType) {
				config.setupPermittedTether(getApplicationContext(), netType, FrameworkDetector.permittedTetherDeny);
			}
			break;
		}
	}

	void dumpCodes(String prefix) {
		// Check log buffer
		Object[] list = null;
		// The list is copied while holding lock, so the logging below runs without the lock held.
		synchronized (lock) {
			try {
				list = recentCodes.toArray();
			} catch (Exception ex) {}
		}

		// Log codes as hex, up to 30 per line
		if (list != null) {
			String msg = null;
			int count = 0;
			for (Object code : list) {
				if (code != null) {
					String text = null;
					try {
						text = Integer.toHexString((Integer) code);
					} catch (Exception ex) {}
					if ((text != null) && (text.length() > 0)) {
						if (count <= 0) {
							msg = prefix;
							count = 0;
						}
						++count;

						// Add padding
						int left = text.length();
						while (left < 3) {
							msg = msg.concat("0");
							++left;
						}
						msg = msg.concat(text);

						// After every 30 codes one line is logged, and the next code starts a new
						// line with the prefix. Any remainder is logged after the loop.
						if (count >= 30) {
							Log.d("TetherGuard", msg);
							msg = null;
							count = 0;
						}
					}
				}
			}
			if (count > 0)
				Log.d("TetherGuard", msg);
		}
	}

	// Display generic UI dialog related to state
	boolean switchGenericUi(Integer check) {
		// Returns whether a launch of HtcGenericUI was attempted; a startActivity failure is only
		// logged and still returns true.
		boolean needStart = true;
		boolean saveValue = false;
		Context context = getApplicationContext();

		int newUiType = 0;
		// newUiType becomes 1 only when check equals permittedTetherPreparing. Null or any other
		// value gives 0.
		if ((check != null) && (check != FrameworkDetector.permittedTetherNotRequested) && (check == FrameworkDetector.permittedTetherPreparing))
			newUiType = 1;

		// Dismiss current dialog or check for creating new dialog
		SharedPreferences sharedPrefs = null;
		final String logTag = "SrvGen";
		if (lastUiType != null) {
			if (lastUiType != newUiType) {
				// Switching between dialogs, get storage
				sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				saveValue = (sharedPrefs != null);
				needStart = true;
				Log.d(logTag, "Change generic UI "+lastUiType+" -> "+newUiType+", store="+saveValue);
			} else {
				Log.d(logTag, "Stay generic UI "+newUiType);
				needStart = false;
			}
		} else {
			// First time called, get current status from cache
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (sharedPrefs != null) {
				if (newUiType == 0) {
					// Re-display UI only if a non-default value is stored
					int value = sharedPrefs.getInt("HtcGenericUI", -1);
					// A stored type above zero with a new type of 0 triggers a relaunch: a stored
					// 1 launches id 0. A missing key (-1) or a stored 0 does not.
					needStart = (value >= 0) && (value != 0);
					Log.d(logTag, "Change prev-generic UI "+value+" -> "+newUiType+", trigger="+needStart);
				} else Log.d(logTag, "Change prev-generic UI -> "+newUiType);
			} else Log.w(logTag, "Unable to get status from storage for UI "+newUiType);
		}
		SharedPreferences.Editor editor = null;
		if (needStart && (sharedPrefs != null))
			editor = sharedPrefs.edit();

		// Store a non-default UI type before starting the UI
		if ((editor != null) && (newUiType != 0)) {
			editor.putInt("HtcGenericUI", newUiType);
			editor.apply();
		}

		if (needStart) {
			Intent intent = new Intent();
			intent.setClass(context, HtcGenericUI.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("id", newUiType);
			String[] values = null;
			intent.putExtra("obj", values);
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				Log.d(logTag, "Fail to create dialog: " + e);
			}
		}

		// Store the default UI type after starting the UI
		if ((editor != null) && (newUiType == 0)) {
			editor.putInt("HtcGenericUI", newUiType);
			editor.apply();
		}

		return needStart;
	}

	private void initHandler() {
		// InitHandler receives message 0 at once. Because onCreate calls this, start requests
		// always find a handler.
		this.handler = new InitHandler(this);
		this.handler.sendEmptyMessage(0);
	}

	@Override
	public void onCreate() {
		Log.i("TetherGuard", "onCreate State");
		super.onCreate();
		initHandler();
	}

	@Override
	public void onDestroy() {
		Log.i("TetherGuard", "onDestroy State");
		unregisterSimReceiver();
		super.onDestroy();
	}

	String simActionName;
	String simExtraName;

	/**
	 * Does nothing if a receiver is already registered. Both names are read from static fields of
	 * an internal telephony class, and any exception there returns before anything is registered.
	 */
	final void registerSimReceiver() {
		if (this.simReceiver != null) {
			Log.d("SrvGenTetherGuard", " An existing receiver is registered.");
		} else {
			// Look up the hidden SIM state intent names
			try {
				Class<?> intentCls = Class.forName("com.android.internal.telephony.TelephonyIntents");
				this.simActionName = (String) intentCls.getField("ACTION_SIM_STATE_CHANGED").get(null);
				if (debug) Log.d("SrvGenTetherGuard", "ACTION_SIM_STATE_CHANGED : " + this.simActionName);
				if ((this.simActionName == null) || (this.simActionName.length() == 0)) {
					Log.d("SrvGenTetherGuard", "Incorrect SIM change intent : " + this.simActionName);
				}
				Field field = intentCls.getField("ACTION_EXTRA_SIM_STATE_CHANGED");
				if (field != null)
					this.simExtraName = (String) field.get(null);
				if (debug) Log.d("SrvGenTetherGuard", "ACTION_EXTRA_SIM_STATE_CHANGED : " + this.simExtraName);
				if ((this.simExtraName == null) || (this.simExtraName.length() == 0)) {
					Log.d("SrvGenTetherGuard", "Incorrect SIM change extra : " + this.simExtraName);
				}
			} catch(Exception ex) {
				Log.d("SrvGenTetherGuard", "No SIM change intent : " + ex);
				return;
			}

			// Configure receiver to handle SIM changes
			boolean useAction = (this.simActionName != null) && (this.simActionName.length() > 0);
			boolean useExtra = (this.simExtraName != null) && (this.simExtraName.length() > 0);
			// Both the action name and the extra name are added as filter actions. The receiver is
			// registered on the application context, the same context unregisterSimReceiver uses,
			// and only when at least one name is non-empty.
			if (useAction || useExtra) {
				IntentFilter filter = new IntentFilter();
				if (useAction)
					filter.addAction(this.simActionName);
				if (useExtra)
					filter.addAction(this.simExtraName);
				this.simReceiver = new SimStateReceiver(this);
				getApplicationContext().registerReceiver(this.simReceiver, filter);
			}
		}
	} // registerSimReceiver

	private void unregisterSimReceiver() {
		// Unregister receiver
		if (this.simReceiver != null) {
			Log.d("SrvGenTetherGuard", " An existing receiver is un-registered.");
			if(this.simReceiver != null) {
				getApplicationContext().unregisterReceiver(this.simReceiver);
				this.simReceiver = null;
			}
		}
	} // unregisterSimReceiver

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("TetherGuard", "onStartCommand State");
		// Start requests are queued as message 1, with flags in arg1, startId in arg2 and the
		// intent in obj. They are therefore handled after the setup message posted in onCreate.
		this.handler.sendMessage(this.handler.obtainMessage(1, flags, startId, intent));
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * emulatorChecked is always false, so the operator code always comes from TelephonyManager.
	 * Patterns are tried in order and the first match decides the type; a code that matches none
	 * gives SIM_NONE.
	 */
	SimType getSimType() {
		SimType simType = SimType.SIM_NONE;
		String simPlmn = null;
		String regexPlmn;
		boolean emulatorChecked = false;

		// This section for real (non-emulation case)
		if (!emulatorChecked) {
			TelephonyManager teleMgr = (TelephonyManager) getApplicationContext().getSystemService(Service.TELEPHONY_SERVICE);
			simPlmn = teleMgr.getSimOperator();
		}

		regexPlmn = "(311180|(310(41|15|17|38|56|68|07|09)0))";
		// matches() requires the whole string to fit, so "310410" matches through 310(41)0 but
		// "3104100" does not.
		if (simPlmn.matches(regexPlmn))
			simType = SimType.SIM_ATT;
		else {
			// 31128\d accepts any final digit, so "311285" falls in this second group.
			regexPlmn = "(001010|310(028|012)|31128\\d|31148\\d)";
			if (simPlmn.matches(regexPlmn))
				simType = SimType.SIM_VZW;
			else {
				regexPlmn = "(00101|310(160|200|300|310|490|530|580|590|640|660|800)|3102(1|2|3|4|5|6|7)0)";
				if (simPlmn.matches(regexPlmn))
					simType = SimType.SIM_TMO;
			}
		}
		if (debug) Log.d("SrvGenTetherGuard", "numeric=" + simPlmn + ", SimType=" + simType);

		return simType;
	} // getSimType
}
