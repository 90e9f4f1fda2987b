/*
 * Stand-in for the phone maker's tab activity (com.htc.widget.TabSwitchActivity), which no
 * registry serves: like android.app.TabActivity, its content view holds a TabHost with the id
 * android:id/tabhost whose tabs run activities, reached through getTabHost().
 */
package com.htc.widget;

import android.app.ActivityGroup;
import android.widget.TabHost;

public class TabSwitchActivity extends ActivityGroup {
    private TabSwitchHost mTabHost;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(getLocalActivityManager());
        mTabHost = new TabSwitchHost(tabHost);
    }

    public TabSwitchHost getTabHost() {
        return mTabHost;
    }
}
