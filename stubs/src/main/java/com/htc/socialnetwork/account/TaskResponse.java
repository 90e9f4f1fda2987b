/* Stand-in for the maker's social-network library callback (com.htc.socialnetwork.account.TaskResponse): the
 * answer of a BaseLoginActivity task, on the main thread. */
package com.htc.socialnetwork.account;

import com.htc.socialnetwork.SocialNetworkException;

public interface TaskResponse<T> {
    void onStart();

    void onResult(T result);

    void onError(SocialNetworkException e);
}
