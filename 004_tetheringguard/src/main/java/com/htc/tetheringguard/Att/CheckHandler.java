/*
 * Runs one entitlement check on the checker's worker thread, then shuts that thread down. Message
 * 2 probes both paths and sends the status pair back in the caller's reply Message. Message 3,
 * queued right after, quits the looper and clears the checker's thread and handler.
 */
package com.htc.tetheringguard.Att;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.htc.tetheringguard.MessageResult;

class CheckHandler extends Handler {
	
	final EntitlementChecker outer;
	
	CheckHandler(EntitlementChecker checker, Looper looper) {
		super(looper);
		outer = checker;
	}
		
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what){
			case 2: // run the entitlement check
				outer.loadRuntimeSetup();
				int[] result = outer.probeHosts(System.currentTimeMillis());
				Object[] obj = (Object[]) msg.obj;
				// A null or empty obj keeps any earlier pendingMessage as the reply target.
				if (obj != null && obj.length > 0)
					outer.pendingMessage = (Message)obj[0];
				if (outer.pendingMessage != null){
					MessageResult.wrap(outer.pendingMessage, result, null);
					outer.pendingMessage.sendToTarget();
					outer.pendingMessage = null;
					}
				sendEmptyMessage(3);
				break;
			
			case 3: // terminate the worker thread
				if (EntitlementChecker.debug) Log.d( outer.tag + "Cm", "Terminate");
				outer.workerThread.quit();
				outer.workerThread = null;
				outer.handler = null;
				break;
			default:
			}
		}
	}
