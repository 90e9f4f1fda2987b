/* Stand-in for the maker's social-network library error (com.htc.socialnetwork.SocialNetworkException): a
 * RemoteException (the library's calls crossed a process) with an error code. */
package com.htc.socialnetwork;

import android.os.RemoteException;

public class SocialNetworkException extends RemoteException {
    /** No client is known for the service name. */
    public static final int ERROR_UNKNOWN_SERVICE = 2001;
    /** The service has no signed-in account. */
    public static final int ERROR_NO_ACCOUNT = 2002;
    /** The client does not offer the call. */
    public static final int ERROR_NOT_SUPPORTED = 2003;
    /** The network could not be reached; callers fall back to stored data. */
    public static final int ERROR_NETWORK = 2010;

    private final int mErrorCode;

    public SocialNetworkException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public SocialNetworkException(int errorCode, Throwable cause) {
        super(cause != null ? String.valueOf(cause.getMessage()) : "error " + errorCode);
        mErrorCode = errorCode;
        if (cause != null) initCause(cause);
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
