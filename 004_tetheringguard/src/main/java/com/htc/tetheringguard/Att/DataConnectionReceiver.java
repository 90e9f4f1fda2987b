/*
 * Broadcast receiver that AttHandler registers for its error-code action; it forwards matching,
 * non-initial broadcasts to handleDataConnectionIntent.
 */
package com.htc.tetheringguard.Att;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.tetheringguard.TetheringDefines;

class DataConnectionReceiver extends BroadcastReceiver{
	
	final AttHandler owner; 

	DataConnectionReceiver(AttHandler i_owner){
		owner=i_owner;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The sticky replay delivered at registration is skipped, so only broadcasts sent after
		// registration reach the handler.
		if(isInitialStickyBroadcast()){
			return;
		}
		
		if(!TetheringDefines.isRuleUnsupportedB() &&  !TetheringDefines.isRuleThree()) return;
		
		// Any live broadcast clears the owner's stored sticky intent.
		if(owner.stickyIntent!=null){
			owner.stickyIntent=null;
		}
		
		if(intent==null)
		{
			return;
		}
		
		String action=intent.getAction();
		if(action!=null && action.equals(owner.errorCodeAction)){
			owner.handleDataConnectionIntent(intent);
		}
	}

}
