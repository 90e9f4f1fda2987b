package com.htc.tetheringguard;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

// Simple class to hold timers for intent delivery
public class TimerHandler extends Handler {
	private static final boolean debug = TetheringDefines.debugEnabled;
	private String tag;

	// Set timer to trigger responses
	private int nextId;  // Counter for scheduled timers
	/**
	 * Synchronized with cancel so each call gets a distinct id.
	 */
	synchronized public int schedule(int delay, Message msg) {
		// Schedule message delivery to any connected handler
		int what = this.nextId++;  // Hold current id in what parameter for timeout processing
		this.sendMessageDelayed(this.obtainMessage(what, msg), delay);
		if (debug)
			Log.d(tag+"Tmr", "Id"+what+" "+delay+"ms");
		return what;  // Return as timerId
	} // schedule

	// Cancel timer before expiry
	synchronized public void cancel(int what) {
		// Calling remove on the handler causes any matching queued messages to be removed.
		this.removeMessages(what);
		if (debug)
			Log.d(tag+"Tmr", "Id"+what+" stopped");
	} // cancel

	// Return the held message to its target on timeout
	@Override
	public void handleMessage(Message msg) {
		// Forward message with the timer id as result
		MessageResult.wrap((Message) msg.obj, msg.what, null);
		((Message)msg.obj).sendToTarget();
		if (debug) {
			synchronized (this) {
				Log.d(tag+"Tmr", "Id"+msg.what+" timeout");
			}
		}
	} // handleMessage
} // class
