/*
 * Runnable that GETs one URL through its checker and stores the status code in slot 0 of the
 * shared results array.
 */
package com.htc.tetheringguard.Att;

class FirstProbeTask implements Runnable {
	
	final EntitlementChecker owner;
	final int[] results;
	final String url;
	final long startTime;
	
	FirstProbeTask(EntitlementChecker checker, int[] results, String url, long startTime) {
		owner = checker;
		this.results = results;
		this.url = url;
		this.startTime = startTime;
	}
	
	@Override
	public void run() {
		results[0] = owner.httpGet(url, startTime);
	}
}
