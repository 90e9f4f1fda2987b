/*
 * Starts a one-shot background thread that resolves a hostname, tries to bind the process to a
 * given network type, and then answers the caller's reply Message. DnsRouteHandler runs the stages
 * and calls these methods as helpers. The constructor posts the first stage itself, so creating
 * the object starts the work.
 */
package com.htc.tetheringguard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DnsRouter {

	String name;
	Message replyMessage;
	HandlerThread thread; //DnsRouteThread
	Context context;
	static final boolean logEnabled = TetheringDefines.debugEnabled;
	private Handler handler; //DnsRouteHandler
	
	public DnsRouter(String name, Context context, String hostname, int networkType, Message reply) {	
		this.name = (name != null)?name:"";
		this.context = context;
		this.replyMessage = reply;
		
		thread = new HandlerThread(this.name + "Rt");
		thread.start();
		handler = new DnsRouteHandler(this, thread.getLooper());
		// arg1 carries networkType, used later as the network type to route to.
		handler.sendMessage(handler.obtainMessage(1, networkType, 0, hostname));
	}
	final Network findNetworkForType(int type, ConnectivityManager conn) {
		Network network = null;
		try {
			Method m = ConnectivityManager.class.getMethod(
					"getNetworkForType", int.class);
			// getNetworkForType is called by reflection. Any failure, or a null manager, yields
			// null, which the route stage treats as failure.
			if (m != null && conn != null)
				network = (Network) m.invoke(conn, type);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return network;
	}
	
	/**
	 * Expects the reply's obj to hold a MessageResult. It puts that result's msg back into obj and
	 * returns its result as bytes, so a second call on the same reply would read the restored
	 * object instead.
	 */
	public static final byte[] getReplyBytes(Message conn) {
		MessageResult result = (MessageResult) conn.obj;
		conn.obj = result.msg;
		return (byte[]) result.result;
	}
	
	byte[] resolveAddress(String hostname) {
		byte[] result = null;
		try {
			InetAddress add = InetAddress.getByName(hostname);
			result = add.getAddress();
		} catch (UnknownHostException e) {
		} catch (Exception ex) {
		}

		return result;
	}
}
