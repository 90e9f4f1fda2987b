/*
 * Forwards data-connection error broadcasts to a TetherH3gHandler. The sticky broadcast replayed
 * at registration is skipped, and the handler's saved sticky intent is dropped on the first live
 * one. Only intents whose action equals the handler's errorCodeAction reach handleConnectionError.
 */
package com.htc.tetheringguard.H3G;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.tetheringguard.TetheringDefines;

class ErrorReceiver extends BroadcastReceiver
{
   final TetherH3gHandler owner;
   
   ErrorReceiver(TetherH3gHandler handler)
   {
      super();
      owner = handler;
   }
   
   @Override
   public void onReceive(Context context, Intent intent)
   {
      if (!isInitialStickyBroadcast() && TetheringDefines.isRuleSeven())
      {
         if (owner.stickyIntent != null)
            owner.stickyIntent = null;
         if (intent != null)
         {
            String action = intent.getAction();
            if (action != null && action.equals(owner.errorCodeAction))
               owner.handleConnectionError(intent);
         }
      }
   }
}
