/*
 * Runnable that runs the owner's HTTP check on its own thread and stores the result in slot 0 of
 * the caller's shared one-element array.
 */
package com.htc.tetheringguard.TMO;

class HttpCheckTask implements Runnable {
    final TetheringOptionChecker owner;
    final int[] result;
    final String url;
    final long startTime;

    HttpCheckTask(TetheringOptionChecker owner, int[] result, String url, long startTime) {
        super();
        this.owner = owner;
        this.result = result;
        this.url = url;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        result[0] = owner.httpGet(url, startTime);
    }
}
