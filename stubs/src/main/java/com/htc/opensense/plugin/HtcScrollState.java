/* Stand-in for the maker's OpenSense plug-in SDK scroll state (com.htc.opensense.plugin.HtcScrollState): the
 * host's list scroll state (AbsListView.OnScrollListener values), read by plug-ins that defer image loads. */
package com.htc.opensense.plugin;

public class HtcScrollState {
    private volatile int mState;

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }
}
