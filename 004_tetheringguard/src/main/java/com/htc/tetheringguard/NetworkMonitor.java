package com.htc.tetheringguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Watches connectivity and emergency broadcasts and reports network results to a handler as
 * Integers: a type when a network comes up, null when none is reported, and -type-1 when a
 * monitored type goes down.
 */
public class NetworkMonitor {
	private static final boolean debug = TetheringDefines.debugEnabled;
	private String tag;
	private static class NetworkReceiver extends BroadcastReceiver {
		final NetworkMonitor net;
		NetworkReceiver(NetworkMonitor net) { this.net = net; }

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the connectivity and emergency actions are handled; any other action is
			// ignored.
			String action = intent.getAction();
			if (NetworkMonitor.debug) {
				Log.d(net.tag + "Net", "onReceive tag = " + net.tag + ", ctrl = "+net.hashCode());
			}
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				net.onConnectivityIntent(intent);
			}
			else if (TetheringDefines.CONSTANT_EMERGENCY_INTENT.equals(action)) {
				net.onEmergencyIntent(intent);
			}
		}
	};

	// receiver -- listener for broadcasts
	private NetworkReceiver receiver;

	// context -- Context to get data
	private Context context;

	// defaultType -- type reported for a network that is not connected
	private int defaultType;

	// monitoredNets -- array for each network type for monitoring (null for active net only)
	private Boolean[] monitoredNets;

	// activeType --  type of active net for active monitor
	private Integer activeType;

	// emergencyExtra -- optional extra for system emergency mode
	private String emergencyExtra;

	// handler -- message handler for notifying of network state
	private Handler handler;

	// messageWhat -- what value for handler messages
	private int messageWhat;

	String label;

	// Runtime status
	String reason;
	private Boolean emergency;
	private Integer[] lastStates;

	// Determine type of specific network
	private int typeOf(NetworkInfo info) {
		// A missing network and a disconnected one both report defaultType, so callers cannot tell
		// them apart.
		int type = defaultType;
		if ((info != null) && info.isConnected())
			type = info.getType();
		return type;
	}

	// Handle connectivity change intents
	private void onConnectivityIntent(Intent intent) {
		checkNetworks();   // Update network states and send message if changed
	}

	// Send network change notification
	private void sendChange(Integer net) {
		// Without a handler nothing is recorded, so lastStates stays null and the next send counts
		// as initial.
		if (this.handler != null) {
			boolean initial = false;
			// lastStates[0] holds the latest raw result; lastStates[1] holds the last value
			// actually sent, which is null while in emergency mode.
			if (this.lastStates == null) {
				initial = true;
				this.lastStates = new Integer[2];
			}
			this.lastStates[0] = net;
			Integer gen = isEmergency() ? null : this.lastStates[0];
			// A null is sent once, then suppressed until a non-null value has been sent. A
			// non-null value is sent only when it differs. Example: 1 is sent, emergency starts
			// and null is sent, and a second null is dropped.
			if (initial || (gen != null) || (this.lastStates[1] != null)) {
				if ((gen == null) || (this.lastStates[1] == null) || !gen.equals(this.lastStates[1])) {
					this.lastStates[1] = gen;
					Message msg = this.handler.obtainMessage(this.messageWhat);
					if (msg != null) {
						MessageResult.wrap(msg, this.lastStates[1], null);
						msg.sendToTarget();
					}
				}
			}
		}
	}

	// Configure emergency mode state
	private void setEmergency(boolean mode) {
		String reason = null;
		Integer net = null;

		// First check for emergency mode status update
		if (mode != this.isEmergency()) {
			this.emergency = mode;
			reason = "update";
		} else {
			// Check for first reception of system mode notification
			if (this.emergency == null) {
				this.emergency = mode;
				if (mode)
					reason = "status";
			}
		}

		if (reason != null) {
			// Trigger hide or update in new mode
			if (this.lastStates != null)
				net = this.lastStates[0];
			if (debug)
				Log.d(tag + "Net", "Change net "+net+" ("+lastStates+") due to emergency "+this.emergency+" "+reason);
			sendChange(net);
		}
	}

	// Check current state of monitored networks, and send notification if changed
	private void checkNetworks() {
		ConnectivityManager mgr = null;
		NetworkInfo info = null;
		boolean update = false;  // True if local state updated
		try {
			mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		} catch (Exception ex) {
			if (ex != null) {
				if (NetworkMonitor.debug)
					ex.printStackTrace();
				else Log.d(tag+"Net", "Unable to get ConnectivityManager - "+ex);
			}
		}

		if (mgr != null) {
			// A null monitoredNets means only the active network is tracked.
			if (this.monitoredNets == null) {
				// Handle simple monitoring of active network only
				try {
					info = mgr.getActiveNetworkInfo();
					// Set only after a successful query, so a failed query leaves activeType and
					// notifications unchanged.
					update = true;  // Can only confirm states if supported
				} catch (Exception ex) {
					if (ex != null) {
						if (NetworkMonitor.debug)
							ex.printStackTrace();
						else Log.d(tag+"Net", "getActiveNetworkInfo ex - "+ex);
					}
				}

				if (update) {
					int type = typeOf(info);
					if (this.activeType == null || type != this.activeType) {
						this.activeType = type;
						if (debug)
							Log.d(tag+"Net", "Change active net to "+type+", emr="+this.emergency);

						// Notify only for transitions from default net
						if (type == this.defaultType)
							sendChange(null);
						else sendChange(this.activeType);
					}
				}
			} else {
				// Explicit check of all monitored networks
				for (int idx = 0; idx < this.monitoredNets.length; ++idx) {
					// Indexes are network types. A null entry is not monitored, TRUE means last
					// seen connected and FALSE means disconnected.
					if (this.monitoredNets[idx] != null) {
						try {
							info = mgr.getNetworkInfo(idx);
							update = true;
						} catch (Exception ex) {
							if (ex != null) {
								if (NetworkMonitor.debug)
									ex.printStackTrace();
								else Log.d(tag+"Net", "getNetworkInfo "+idx+" ex - "+ex);
							}
						}
						if (update) {
							// Cleared for every entry so a failed query for one type never reuses
							// the info from the previous type.
							update = false;
							int type = this.typeOf(info);
							if (this.monitoredNets[idx]) {
								if (type == defaultType) {
									this.monitoredNets[idx] = Boolean.FALSE;
									if (debug)
										Log.d(tag+"Net", "Change net "+idx+" to off, emr="+this.emergency);
									// Off is reported as -idx-1, so type 0 going down sends -1 and
									// never collides with an on value.
									sendChange(-idx-1);
								}
							} else {
								// Marked on only when the connected network's type equals this
								// index.
								if (type == idx) {
									this.monitoredNets[idx] = Boolean.TRUE;
									if (debug)
										Log.d(tag+"Net", "Change net "+idx+" to on, emr="+this.emergency);
									sendChange(idx);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Without a configured extra name the mode is always treated as off.
	 */
	final void onEmergencyIntent(Intent intent) {
		// Check for emergency mode change flag
		boolean modeFlag = this.emergencyExtra != null
				? intent.getBooleanExtra(this.emergencyExtra, false)
				: false;
		this.setEmergency(modeFlag);
	}; // onEmergencyIntent()

	private boolean isEmergency() {
		return this.emergency != null ? this.emergency : mService.config.isEmergencyModeEnabled();			
	}
	public void stopMonitor() {
		// Unregister broadcast receiver if registered
		if (context != null && receiver != null) {
			context.unregisterReceiver(receiver);
			// Cleared so a second stopMonitor call does not unregister again.
			receiver = null;
			if (debug)
				Log.d(tag + "Net", "Stop monitor, emr=" + emergency);
		}
	} // stopMonitor

}
