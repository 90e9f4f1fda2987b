/*
 * Guards the request manager's current request: when run, the thread waits on it with a time limit
 * and cancels it if no result arrives in time. It does nothing if no request is current when it
 * starts.
 */
package com.htc.tetheringguard.Verizon;

import android.util.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/*package*/ final class RequestWatchdog extends Thread
{
    @Override
    public void run()
    {
      if (VzwRequestManager.instance!=null && VzwRequestManager.instance.currentRequest!=null)
      {
        try
        {
          // wait up to 120 seconds for the running request, cancel it on timeout
          VzwRequestManager.instance.currentRequest.get(120L,TimeUnit.SECONDS);
        }
        catch (TimeoutException e)
        {
          Log.d("my","*get TimeoutException!",e);
          // Timeout is the only case that cancels. The request is read again from the manager and
          // cancelled with interruption allowed; other failures are only logged.
          if (VzwRequestManager.instance!=null)
            VzwRequestManager.cancelRequest(VzwRequestManager.instance.currentRequest,true);
        }
        catch (CancellationException e)
        {
          Log.d("my","*get CancellationException!",e);
        }
        catch (InterruptedException e)
        {
          Log.d("my","*get InterruptedException!",e);
        }
        catch (ExecutionException e)
        {
          Log.d("my","*get ExecutionException!",e);
        }
        catch (Exception e)
        {
          Log.d("my","*get Exception!",e);
        }
      }
    }
}
