/*
 * Requests a cellular network of a given legacy type (dial-up or SUPL) on the handler's thread and
 * binds the whole process to it. A call to request stores the caller's reply messages and starts a
 * chain of handler messages: initialize, then fetch the connectivity service, then check whether
 * that type is already connected. If it is, the process is bound at once and both reply messages
 * are sent; otherwise a NetworkRequest is registered with a NetworkCallbackListener, which binds
 * and sends the result message when the network comes up. Replies are wrapped with MessageResult
 * so takeResult can unwrap them, and dispose stops later steps and unregisters the callback.
 */
package com.htc.tetheringguard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Method;

public class ApnRequester extends Handler {
    private static final boolean		DEBUG						= TetheringDefines.debugEnabled;
    /**
     * Shared by every instance: each constructor call overwrites it with that instance's comment,
     * and NetworkCallbackListener also prefixes its log lines with it.
     */
    static String logTag;

    private NetworkMonitor		holder;
    
    /**
     * Set together in the STOP_MONITOR step: request describes the cellular network asked for and
     * callback receives its events; dispose unregisters callback.
     */
    private NetworkCallbackListener callback = null;
    private NetworkRequest request = null;

    private boolean				mIsDisposed					= false;
    /**
     * Token returned by controller.schedule for the notifier timer; null when no timer is pending,
     * and reset by updateToken(null).
     */
    private Integer				mToken_Incall_Timeout;
    private String				mComment;
    /**
     * Reply to the caller of request telling whether the request was started; sent at most once by
     * notifyPending, then nulled.
     */
    private Message				mConnRequestMsg;
    private int					mFeature;
    /**
     * Reply sent once a network is usable, either at once when already connected or later from
     * onAvailable; sent at most once, then nulled.
     */
    private Message				mConnResultMsg;
    private int					mNotifierId;
    private Message				mCancelMsg;
    ConnectivityManager cm;
    /**
     * Set by the first accepted request call; while true, further request calls are refused with a
     * FALSE reply.
     */
    private boolean				mIsRequesting				= false;
    private Context context = null;
    /**
     * Network handed over by the listener's onAvailable; the process stays bound to it until
     * unbindNetwork clears it.
     */
    Network mNetwork = null;
	/**
	 * Legacy ConnectivityManager type passed to request, such as TYPE_MOBILE_DUN; the listener
	 * reads it for logging.
	 */
	int mNetworkType;
	

    /**
     * Calls getNetworkForType through reflection; returns null when the method is missing, the
     * call throws, or cm has not been fetched yet.
     */
    private Network getNetworkForType(int networkType){
	Network t = null; 
	try{ 
            Method m = ConnectivityManager.class.getMethod("getNetworkForType", int.class); 
            if (m != null && cm != null) { 
               t = (Network)m.invoke(cm, networkType); 
            }
	}catch(Exception e){ 
		e.printStackTrace(); 
	}
	return t; 
    }
	
	/**
	 * Creates a new listener on each call, so the callback field only ever holds the latest one;
	 * request must already be built.
	 */
	private void requestNetwork() {
    		callback = new NetworkCallbackListener(this);
    		if(cm!=null){ 
    			cm.requestNetwork(request, callback); 
    		} 
    }

    private void unregisterCallback(ConnectivityManager.NetworkCallback callback){
        if (cm!= null && callback != null) 
                  cm.unregisterNetworkCallback(callback);
     }

	// /////////////////////////////////////
	// Constructor function
	// /////////////////////////////////////
	public ApnRequester(String comment, Context context) {
	    super();
	    initialize(comment, context, null);
	}

    	// /////////////////////////////////////
    	// Handler Strategy
    	// /////////////////////////////////////
	private static final int		MSG_APN_INITIALIZE			= 1;
	private static final int		MSG_APN_REQUEST				= 2;
	private static final int		MSG_APN_STOP_MONITOR		= 7;

    	// /////////////////////////////////////
    	// Dispose function
    	// /////////////////////////////////////
    synchronized public void dispose() {
		// Set first so handler messages already queued see it and stop without sending any reply.
		mIsDisposed = true;
		if (context != null) {
		    if (DEBUG) Log.d(logTag+"Apn", "[" + mComment + "] stop - " + mNetworkType + ", " + mFeature + ", " + mNotifierId);
		    // Runs before cm is nulled below, because unregisterCallback does nothing once cm is
		    // null.
		    unregisterCallback(callback);
		    if (holder != null) {
		        holder.stopMonitor();
		        holder = null;
		    }

	        // With the reply messages dropped, later notifyPending and notifyPendingResult calls
	        // do nothing, so a disposed requester never answers.
	        mConnRequestMsg = null;
	        mConnResultMsg = null;
	        mCancelMsg = null;

		    if (controller != null) {
		        releaseToken();
		        updateToken(null);
		        controller = null;
		    }
		    cm = null;
		    context = null;
		}
	}

    /**
     * Asks the framework, through the reflected tetheringHoldDUNConnection method, whether
     * tethering holds the dial-up connection for mNetworkType; false when the method is absent,
     * throws, or cm is null.
     */
    public boolean isTetheringHoldDUN() {
        boolean retVal = false;
        try {
            Method method = ConnectivityManager.class.getMethod("tetheringHoldDUNConnection",
                    int.class);
            if (method != null && cm != null) {
                retVal = (Boolean)method.invoke(cm, mNetworkType);
            }
        } catch (Exception e) {
            Log.d(logTag+"Apn", "tetheringHoldDUNConnection() exception", e);
        }

        if (DEBUG)
            Log.d(logTag+"Apn", "tetheringHoldDUNConnection: NetworkType=" + mNetworkType
                    + ", result=" + retVal);
        return retVal;
    }

    @Override
    public void handleMessage(Message msg) {
        mService.recordCode(msg.what + 100);
        Log.d(logTag+"Apn", "Msg " + msg.what + ", mIsDisposed=" + mIsDisposed);

        switch (msg.what) {

        // Only forwards to the request step; a dispose between the two messages ends the chain.
        case MSG_APN_INITIALIZE: {
            if (!mIsDisposed) {
                sendEmptyMessage(MSG_APN_REQUEST);
            }

            break;
        }

        // Request APN
        case MSG_APN_REQUEST: {
            if (!mIsDisposed) {
                
                // Fetches the connectivity service lazily on the handler thread; a null context,
                // as after dispose, leaves cm null.
                if (cm == null) {
			if (context == null) {
                        if (DEBUG) {
                            Log.d(logTag+"Apn", "[" + mComment + "] request parameter incorrect");
                        }
			}
                    else {
                        cm = (ConnectivityManager)context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (cm == null) {
                            Log.d(logTag+"Apn", "[" + mComment + "] service not avaliable");
                        }
                    }
                }

                // Without the service the request message is answered with -1 as the failure
                // result.
                if (cm != null) {
                    sendEmptyMessage(MSG_APN_STOP_MONITOR);
                } else {
                    notifyPending(-1);
                }
            }
            break;
        }

        case MSG_APN_STOP_MONITOR: {
            if (!mIsDisposed) {
                if (cm != null) {
                    // Already connected: binds to the existing network and answers both the
                    // request and the result message at once.
                    // No NetworkInfo while no network of the type is up: not connected.
                    NetworkInfo info = cm.getNetworkInfo(mNetworkType);
                    boolean isConnected = info != null && info.isConnected();
				if (isConnected) {
					Network network = getNetworkForType(mNetworkType);
					// getNetworkForType may return null, and binding to null clears any earlier
					// process binding.
					cm.bindProcessToNetwork(network);
					notifyPending(null);
					notifyPendingResult(null);
				} else {
						// Only the DUN and SUPL types map to a capability; any other type keeps -1
						// and is answered with -1.
						int type = -1;
						switch ( mNetworkType) {
							case ConnectivityManager.TYPE_MOBILE_DUN:
								type = NetworkCapabilities.NET_CAPABILITY_DUN;
								break;
							case ConnectivityManager.TYPE_MOBILE_SUPL:
									type = NetworkCapabilities.NET_CAPABILITY_SUPL;
								break;
						}
						// Example: TYPE_MOBILE_DUN with no NetworkInfo maps to NET_CAPABILITY_DUN,
						// a cellular request is registered and the request message gets null,
						// while the result message waits for onAvailable. A BLOCKED state or an
						// unmapped type answers -1 instead.
						if (type!=-1 && (info == null || info.getDetailedState()!=NetworkInfo.DetailedState.BLOCKED)) {
                            		request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addCapability(type).build();
							requestNetwork();
							notifyPending(null);
                    } else {
							notifyPending(-1);
                    }
                }
                    Log.d(logTag+"Apn", "NetworkType=" + mNetworkType + ", isConnected="
                            + isConnected + ", status=" + (info != null ? info.getDetailedState() : null));
                } else {
                    Log.d(logTag+"Apn", "[" + mComment + "] service not avaliable");
                    notifyPending(-1);
                }
            }
            break;
        }
        default: {

            break;
        }
        }
    }

    /**
     * Returns false and replies FALSE at once when there is no context (none given, or disposed)
     * or a request is already running; the FALSE goes to msg, or to resultMsg only when msg is
     * null. Otherwise it stores the arguments and starts the handler chain, and the outcome
     * arrives later through msg and resultMsg.
     */
    public synchronized boolean request(int type, String comment, Message msg, int feature,
            Message resultMsg, int notifierId, Message cancelMsg) {
		boolean result = true;

        if (DEBUG)
			Log.d(logTag+"Apn", "[" + comment + "] request - " + type + ", " + feature + ", "
                    + notifierId);

        if (context == null || mIsRequesting) {
            if (DEBUG)
			Log.d(logTag+"Apn", "[" + comment + "] initialize fail - " + mIsRequesting);
            if (msg != null) {
                MessageResult.wrap(msg, Boolean.FALSE, null);// initialize callback
                msg.sendToTarget();
                } else {
                if (resultMsg != null) {
                    MessageResult.wrap(resultMsg, Boolean.FALSE, null);// result callback
                    resultMsg.sendToTarget();
                }
            }

            result = false;
        } else {
            // Set under the lock before anything else is stored, so a concurrent call sees it and
            // is refused.
            mIsRequesting = true;

            mNetworkType = type;
            mComment = comment;
            mConnRequestMsg = msg;

            mFeature = feature;
            mConnResultMsg = resultMsg;

            mNotifierId = notifierId;
            mCancelMsg = cancelMsg;
            sendEmptyMessage(MSG_APN_INITIALIZE);
        }

        return result;
    }

    private TimerHandler controller;

    /**
     * With a message, schedules a timer for mNotifierId and keeps its token, only for a positive
     * id and an existing controller; with null, cancels any pending timer and clears the token.
     */
    private void updateToken(Message msg) {
    if (msg != null) {
        if (mNotifierId > 0 && controller != null) {
        mToken_Incall_Timeout = controller.schedule(mNotifierId, msg);
        }
    }
    else {
        if (mToken_Incall_Timeout != null) {
        if (controller != null) {
            controller.cancel(mToken_Incall_Timeout.intValue());
        }

        mToken_Incall_Timeout = null;
        }
    }
    }
    private Integer	mToken_Release_Timeout;

    /**
     * Wraps the given value, null meaning success, and forgets the message so a second network
     * event sends nothing.
     */
    void notifyPendingResult(Object noti) {
        if (mConnResultMsg != null) {
            MessageResult.wrap(mConnResultMsg, noti, null);
            mConnResultMsg.sendToTarget();
            mConnResultMsg = null;
        }
    }

    /**
     * Sends the request reply once: null means the request was started or already satisfied, -1
     * means it failed.
     */
    private void notifyPending(Object result) {
        if (mConnRequestMsg != null) {
            MessageResult.wrap(mConnRequestMsg, result, null);
            mConnRequestMsg.sendToTarget();
            mConnRequestMsg = null;
        }
    }

    /**
     * A null tag is replaced by an empty one so the log prefix never reads "null"; also clears
     * mIsDisposed.
     */
    private void initialize(String tag, Context context, TimerHandler controller) {
		if (tag == null) {
		    tag = "";
		}

	this.context = context;

	mIsDisposed = false;

	logTag = tag;
    }

    /**
     * Reverses MessageResult.wrap on a reply: restores the caller's original obj and returns the
     * wrapped result, such as null for success or the Integer -1 for failure. The message must
     * hold a MessageResult, or the cast throws.
     */
    public static final Object takeResult(Message msg) {
        MessageResult mr = (MessageResult)msg.obj;
        msg.obj = mr.msg;
        return mr.result;
    }

    private void releaseToken() {
		if (mToken_Release_Timeout != null) {
		    if (controller != null) {
		        controller.cancel(mToken_Release_Timeout.intValue());
		    }
		    mToken_Release_Timeout = null;
		}
	}

   /**
    * Forgets the available network and unbinds the process from it.
    */
   final void unbindNetwork(){
      // The null check makes a second call a no-op; passing the now-null field to
      // bindProcessToNetwork removes the process binding.
      if (mNetwork != null) {
          mNetwork = null;
          if (cm != null)
             cm.bindProcessToNetwork(mNetwork);
      }
     
   }

}
