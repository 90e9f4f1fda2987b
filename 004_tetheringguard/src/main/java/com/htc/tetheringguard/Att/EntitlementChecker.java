/*
 * Checks tethering entitlement by sending HTTP GETs to two paths on one host and returning both
 * status codes. Under rule three the constructor starts a HandlerThread driven by CheckHandler. A
 * check is requested with postMessage(2, new Object[]{reply}), and the handler then runs
 * loadRuntimeSetup, followed by probeHosts, which runs httpGet on two threads. After one check the
 * handler quits its thread and clears handler, so each instance serves a single check.
 */
package com.htc.tetheringguard.Att;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.htc.tetheringguard.MessageResult;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 *
 * To check client's entitlement 
 *
 */
public class EntitlementChecker {
	final static boolean debug = TetheringDefines.debugEnabled;
	// host name and path
	public final static String[] entitlementHosts = {"entitlement.mobile.carrier.example", "/teth", "/mhs1"};
	/**
	 * Reply target for the running check; CheckHandler sets and clears it, always on the worker
	 * thread.
	 */
	Message pendingMessage=null;
	private String primaryHost;
	private String secondaryHost;
	HandlerThread workerThread;
	Handler handler;
	private Context context;
	String tag;
	
	public EntitlementChecker (String alias, Context ctx){
		if (TetheringDefines.isRuleThree ()) {
			if (alias==null)
				alias = "";
			tag = alias;
			context = ctx;
			workerThread = new HandlerThread(tag + "Cm");
			workerThread.start();
			handler = new CheckHandler(this, workerThread.getLooper());
			handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Returns the HTTP status code, or -1 when building or executing the request throws; ct is
	 * used only to log the elapsed time.
	 */
	int httpGet(String hosturl, long ct){
		HttpGet get;
		HttpResponse response;
		int ret = -1;
		try { // request may fail, e.g. for an unknown host
			get = new HttpGet(hosturl);
			HttpClient client = new DefaultHttpClient();
			response = client.execute(get);
			ret = response.getStatusLine().getStatusCode();
		}catch (Exception ex){
			ex.printStackTrace();
		}
		if (debug) {
			long now=System.currentTimeMillis();
			Log.d( tag + "Cm", "httpGET: " + hosturl + ", status_code=" + ret + ", cost_time=" + (now - ct));
			}
		return ret;
		}
	
	public	final static Object unwrapMessage(Message msg)
		{
		// msg.obj must hold a MessageResult, or the cast throws; obj is replaced by that
		// MessageResult's msg field before its result is returned.
		MessageResult mr = (MessageResult)msg.obj;
		msg.obj = mr.msg;
		return mr.result;
		}
	
	// probes both entitlement paths in parallel and returns their HTTP status codes
	int[] probeHosts(long ct) {
		int [] result = new int[2];
		int[] array = new int[2];
	
		String urlOne = "http://" + entitlementHosts[0] + entitlementHosts[1];
		String urlTwo = "http://" + entitlementHosts[0] + entitlementHosts[2];
		// Each task writes only its own slot of array, so the threads never share an element, and
		// join makes both writes visible here.
		Thread threadOne = new Thread(new FirstProbeTask(this, array, urlOne, ct));
		Thread threadTwo = new Thread(new SecondProbeTask(this, array, urlTwo, ct));
		try {
			threadOne.start();
			threadTwo.start();
			threadOne.join();
			threadTwo.join();
			}
		catch (Exception e) {
			e.printStackTrace();
			}
		result[0] = array[0];
		result[1] = array[1];
		return result;
		}
	
	// reads the host fields (3 and 4) from the runtime setup string
	final void	loadRuntimeSetup() {
		if (TetheringDefines.isRuleUnsupportedB() || TetheringDefines.isRuleThree()) {
			// Both hosts are reset first, so a setup with too few comma fields leaves them null.
			// Example: "a,b,c,h1:80,h2:81" gives primaryHost h1 and secondaryHost h2, the text
			// before the first colon.
			primaryHost = null;
			secondaryHost = null;
			String runtime = mService.getRuntimeSetup();
			Log.d(tag + "Cm", "Get runtime setup [" + runtime + "] enable=false" );
			if (runtime != null){
				String [] ss = runtime.split(",");
				if (ss != null)
					for (int i=0; i < ss.length; i++){
						switch (i){
						case 3:
							if (ss[i] != null){
								String [] text = ss[i].split(":");
								if (text != null && text[0] != null){
									try{ primaryHost = text[0]; }
									catch (Exception ignore){ primaryHost = null;	}
								}
							}
							break;
						
						case 4:
							if (ss[i] != null){
								String [] text = ss[i].split(":");
								if (text != null && text[0] != null)
									try{ secondaryHost = text[0]; }
									catch (Exception ignore){ secondaryHost = null; }
									}
							break;
					
						default:
							// nothing special
						}
					}
				}
		}
	}
	
	public void postMessage(int what, Object obj) {
		// Dropped silently once the check has finished and the handler was cleared.
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(what, obj));
	}

}
