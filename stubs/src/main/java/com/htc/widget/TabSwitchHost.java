/*
 * Stand-in for the phone maker's tab host (com.htc.widget.TabSwitchHost), which no registry
 * serves: it adds tabs to the android.widget.TabHost of a TabSwitchActivity, each tab with a label
 * and an icon for its normal, selected and pressed states.
 */
package com.htc.widget;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TabHost;

public class TabSwitchHost {
    private final TabHost mTabHost;

    public TabSwitchHost(TabHost tabHost) {
        mTabHost = tabHost;
    }

    public TabSpec newTabSpec(String tag) {
        return new TabSpec(mTabHost.newTabSpec(tag));
    }

    public void addTab(TabSpec tabSpec) {
        mTabHost.addTab(tabSpec.mSpec);
    }

    public static class TabSpec {
        final TabHost.TabSpec mSpec;

        TabSpec(TabHost.TabSpec spec) {
            mSpec = spec;
        }

        public TabSpec setIndicator(CharSequence label, Drawable icon, Drawable selectedIcon,
                Drawable pressedIcon) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, pressedIcon);
            states.addState(new int[] {android.R.attr.state_selected}, selectedIcon);
            states.addState(new int[0], icon);
            mSpec.setIndicator(label, states);
            return this;
        }

        public TabSpec setContent(Intent intent) {
            mSpec.setContent(intent);
            return this;
        }
    }
}
