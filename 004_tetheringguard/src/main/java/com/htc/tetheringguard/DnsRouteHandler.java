/*
 * Runs one route request as a chain of messages on a DnsRouter's background looper. Code 1
 * resolves the host, and code 2 binds the process to the network type in arg1. Code 3 answers the
 * owner's replyMessage and quits the thread, and code 4 drops the reply. Each stage posts the
 * next, so the stages run in order on one thread and share the owner's replyMessage, thread and
 * context fields. A failed stage jumps straight to code 3 with no obj.
 */
package com.htc.tetheringguard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class DnsRouteHandler extends Handler {
	final DnsRouter owner;

	DnsRouteHandler(DnsRouter owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		mService.recordCode(200 + msg.what);
		switch (msg.what) {
		case 1:{ // Do query
				if (DnsRouter.logEnabled)
					Log.d(owner.name + "Rt", "Query " + ((String) msg.obj)
							+ "(for net " + msg.arg1 + ")");
				// The lookup blocks, so it runs here on the handler thread rather than on the
				// caller's thread.
				byte[] result = owner.resolveAddress((String) msg.obj);
				if (result != null) {
					// Only the first four bytes are kept, so a sixteen-byte IPv6 answer is cut to
					// its leading four.
					byte[] ipv4result = new byte[4];
					System.arraycopy(result, 0, ipv4result, 0,
							ipv4result.length);
					// An invalid network type skips the route stage and reports the address at
					// once.
					if (!ConnectivityManager.isNetworkTypeValid(msg.arg1)) {
						sendMessage(obtainMessage(3, msg.arg1, 0, ipv4result));
					} else {
						sendMessage(obtainMessage(2, msg.arg1, 0, ipv4result));
					}
				} else {
					if (DnsRouter.logEnabled)
						Log.d(owner.name + "Rt",
								"Query " + ((String) msg.obj) + "(for net "
										+ msg.arg1 + ") " + "fail");
					// Query fail, return none
					sendMessage(obtainMessage(3));
				}
			}break;
		case 2:{ // Do route
				byte[] data = (byte[]) msg.obj;
				int ipCode = ((data[3] & 0xFF) << 24) | ((data[2] & 0xFF) << 16)
						| ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
				if (DnsRouter.logEnabled)
					Log.d(owner.name + "Rt", "Route " + ipCode + "(to net "
							+ msg.arg1 + ")");
				boolean rtResult = false;
				try {
					// This binds the whole process; a null network from a failed lookup fails the
					// route and keeps the binding as it was.
					Network network = owner.findNetworkForType(
									msg.arg1,
									(ConnectivityManager) owner.context
											.getSystemService(Context.CONNECTIVITY_SERVICE));
					rtResult = (network != null) && ConnectivityManager.setProcessDefaultNetwork(network);
				} catch (Exception ex) {
					if (ex != null) {
						if (DnsRouter.logEnabled)
							ex.printStackTrace();
						else
							Log.d(owner.name + "Rt",
									"Route " + ipCode + "(to net " + msg.arg1
											+ ") " + "ex - " + ex);
					}
				}
				if (rtResult) {
					sendMessage(obtainMessage(3, msg.arg1, 0, data));
				} else {
					if (DnsRouter.logEnabled)
						Log.d(owner.name + "Rt",
								"Route " + ipCode + "(to net " + msg.arg1
										+ ") " + "fail");
					// Route fail, return none
					sendMessage(obtainMessage(3));
				}
			}
			break;
		case 3:
			// A code 4 already queued behind this message also cancels the reply, because it would
			// only run after the reply had gone.
			if (owner.replyMessage != null && !hasMessages(4)) {
				if (DnsRouter.logEnabled && msg.obj != null)
					Log.d(owner.name + "Rt",
							"DnsRoute to net " + msg.arg1 + " done.");
				MessageResult.wrap(owner.replyMessage, msg.obj, null);
				owner.replyMessage.sendToTarget();
				owner.replyMessage = null;
			} else if (DnsRouter.logEnabled)
				Log.d(owner.name + "Rt",
						"DnsRoute not response " + owner.replyMessage);
			// Quit
			owner.thread.quit();
			owner.thread = null;
			owner.context = null;
			break;
		case 4:
			Log.d(owner.name + "Rt", "DnsRoute response drop");
			owner.replyMessage = null;
			break;
		}
	}
}
