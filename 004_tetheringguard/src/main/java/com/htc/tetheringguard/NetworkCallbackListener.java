/*
 * Receives network events for one ApnRequester's request. When the requested network becomes
 * available it records it on the owner, binds the process to it and sends the owner's pending
 * result; when that same network is lost it asks the owner to unbind.
 */
package com.htc.tetheringguard;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

/**
 * request network class
 */

class NetworkCallbackListener extends ConnectivityManager.NetworkCallback{
	final ApnRequester owner;
	NetworkCallbackListener(ApnRequester owner) {
		super();
		this.owner = owner;
	}

    @Override
        public void onAvailable(Network network) {
        super.onAvailable(network);
            Log.d(ApnRequester.logTag+"Apn", "NetworkCallbackListener.onAvailable#1: try network=" + network
                    + ", mNetworkType:" + owner.mNetworkType);
            owner.mNetwork = network;
            if (owner.cm!=null){ 
                owner.cm.bindProcessToNetwork(owner.mNetwork); 
        }
            owner.notifyPendingResult(null);
         }

         @Override
         public void onLost(Network network) {
        super.onLost(network);
             // Only the network recorded by onAvailable is unbound; the loss of any other network
             // is just logged.
             if (network.equals(owner.mNetwork)) {
                 owner.unbindNetwork();
         }
         Log.d(ApnRequester.logTag+"Apn", "NetworkCallbackListener.onLost#1: network=" + network);
             
         }
}
