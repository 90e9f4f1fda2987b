/*
 * Same as the first probe task, but stores its status code in slot 1, so both can run at once.
 */
package com.htc.tetheringguard.Att;

class SecondProbeTask implements Runnable{
	
	final EntitlementChecker owner;
	final int[] results;
	final String url;
	final long startTime;
	
	SecondProbeTask(EntitlementChecker checker, int[] results, String url, long startTime) {
		owner = checker;
		this.results = results;
		this.url = url;
		this.startTime = startTime;
	}
	
	@Override
	public void run() {
		results[1] = owner.httpGet(url, startTime);
	}
}
