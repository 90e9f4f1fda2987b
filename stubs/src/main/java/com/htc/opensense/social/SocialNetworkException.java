/* Stand-in for the maker's OpenSense social SDK error (com.htc.opensense.social.SocialNetworkException): an
 * exception with a numeric code. */
package com.htc.opensense.social;

public class SocialNetworkException extends Exception {
    private final int mCode;

    public SocialNetworkException(int code) {
        this(code, null, null);
    }

    public SocialNetworkException(int code, String message) {
        this(code, message, null);
    }

    public SocialNetworkException(int code, Throwable cause) {
        this(code, null, cause);
    }

    public SocialNetworkException(int code, String message, Throwable cause) {
        super(message != null ? message : "code " + code, cause);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
