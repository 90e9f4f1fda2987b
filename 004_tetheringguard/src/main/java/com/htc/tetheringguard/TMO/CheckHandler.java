/*
 * Runs one check on the checker's worker looper and then shuts that looper down. Message 2
 * performs the check and answers a reply Message, then always queues message 3. Message 3 quits
 * the thread and clears the owner's handler, so later postMessage calls do nothing.
 */
package com.htc.tetheringguard.TMO;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.htc.tetheringguard.MessageResult;

class CheckHandler extends Handler {
    final TetheringOptionChecker owner;

    CheckHandler(TetheringOptionChecker owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message aMsg) {
        switch (aMsg.what) {
        case 2:
            {
                owner.loadRuntimeSetup();
                int[] rcOpt = owner.runCheckOnThread(System.currentTimeMillis());

                // msg.obj must be an Object[] or null; a Message in its first slot replaces any
                // pendingMessage already stored.
                final Object[] opts = (Object[])aMsg.obj;
                if (opts != null && opts.length > 0) {
                    owner.pendingMessage = (Message)opts[0];
                }
                if (owner.pendingMessage != null) {
                    MessageResult.wrap(owner.pendingMessage, rcOpt, null);
                    owner.pendingMessage.sendToTarget();
                    // Cleared after sending so the same reply is never sent twice.
                    owner.pendingMessage = null;
                }

                sendMessage(obtainMessage(3));
            }
            break;
        case 3:
            if (TetheringOptionChecker.debugEnabled) Log.d(owner.logPrefix + TetheringOptionChecker.TAG, "Terminate");
            owner.workerThread.quit();
            owner.workerThread = null;
            owner.handler = null;
            break;
        }
    }
}
