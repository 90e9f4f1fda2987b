/* Stand-in for the maker's social-network library error (com.htc.socialnetwork.AuthenticationException): the
 * session is missing or refused; callers catch it apart from SocialNetworkException. */
package com.htc.socialnetwork;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
