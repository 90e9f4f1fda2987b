package com.htc.tetheringguard.Verizon;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class BackgroundTask {
    public final Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return null;
    }

    protected void onPostExecute(Object result) {
    }

    protected abstract Object doInBackground(Object... params);

    protected void onProgressUpdate(Object... values) {
    }

    // Runs the work synchronously on the calling thread
    public final BackgroundTask execute(Object... params) {
        try {
            // onPostExecute gets the result only if doInBackground returns normally. Any
            // throwable, including one from onPostExecute, is rethrown wrapped in a
            // RuntimeException.
            onPostExecute(doInBackground(params));
            return this;
        } catch (Throwable cause) {
            throw new RuntimeException(
                    "An error occured while executing doInBackground()",
                    cause);
        }
    }

    /**
     * Progress is delivered at once on the caller's thread, before publishProgress returns.
     */
    protected final void publishProgress(Object... values) {
        onProgressUpdate(values);
    }

    public final boolean isSuccess(boolean success) {
        return true;
    }
}
