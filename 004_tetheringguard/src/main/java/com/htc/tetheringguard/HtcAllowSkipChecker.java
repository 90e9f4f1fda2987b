/*
 * Decides whether the guard may be skipped by asking a separate disable package, but only when
 * that package shares a signing certificate with the phone package. When the signatures match,
 * that package's code is loaded into this process and its CheckActivity.allowSkip(Context) is
 * called on a new instance through reflection. A missing package, a missing class or any thrown
 * exception yields false.
 */
package com.htc.tetheringguard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.lang.reflect.Method;

public class HtcAllowSkipChecker {
    private static boolean DEBUG = true;

    private Context context;

    public HtcAllowSkipChecker(Context context) {
        this.context = context;
    }

    /**
     * Helper function to show exception message.
     * 
     * @param ex
     */
    private void logException(String msg, Exception ex) {
        Log.d("HtcAllowSkipChecker", msg, ex);
    }

    /**
     * Returns null instead of throwing when the package is not installed.
     */
    private Signature[] getSignatures(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
        }
        return (packageInfo != null) ? packageInfo.signatures : null;
    }

    /**
     * Helper function to show debug message.
     * 
     * @param msg
     */
    private void logDebug(String msg) {
        if (DEBUG) {
            Log.d("HtcAllowSkipChecker", msg);
        }
    }

    /**
     * Checks whether the disable package is signed with the same key as the phone package.
     */
    private boolean isPlatformSignature() {
        Signature[] signatures = getSignatures("com.android.phone");
        Signature[] disableSignature = getSignatures("com.tetheringguard.disable");
        boolean retVal = false;
        // Compares only the phone package's first signature against each of the disable package's
        // signatures; one match is enough.
        if (signatures != null && signatures[0] != null && disableSignature != null) {
            for (Signature sign : disableSignature) {
                if (sign != null && signatures[0].equals(sign)) {
                    retVal = true;
                }
            }
        }
        logDebug("isPlatformSignature: " + retVal);
        return retVal;
    }

    /**
     * Main function for checking allow skip.
     * 
     * @return True for allow skip.
     */
    public boolean isAllowSkip() {
        boolean retVal = false;
        try {
            
                if (isPlatformSignature()) {
                    // CONTEXT_INCLUDE_CODE lets this context's class loader load the other
                    // package's classes; that code then runs in this process, gated by the
                    // signature check above.
                    Context disableContext = context.getApplicationContext()
                            .createPackageContext("com.tetheringguard.disable",
                                    Context.CONTEXT_INCLUDE_CODE
                                            | Context.CONTEXT_IGNORE_SECURITY);
                    ClassLoader loader = disableContext.getClassLoader();
                    Class<?> CheckActivityClass = loader
                            .loadClass("com.tetheringguard.disable.CheckActivity");
                    Method allowSkipMethod = CheckActivityClass.getMethod(
                            "allowSkip", new Class[] {
                                Context.class
                            });

                    // Uses the public no-argument constructor; the returned Boolean is unboxed, so
                    // a null return throws and is caught below as false.
                    retVal = (Boolean)allowSkipMethod.invoke(CheckActivityClass.getConstructor(
                            new Class[] {}).newInstance(new Object[] {}), context);
                }
            
        } catch (Exception ex) {
            logException("isAllowSkip Exception", ex);
            retVal = false;
        }
        logDebug("isAllowSkip: " + retVal);
        return retVal;
    }
}
