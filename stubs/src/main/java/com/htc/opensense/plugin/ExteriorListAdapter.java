/* Stand-in for the maker's OpenSense plug-in SDK list adapter (com.htc.opensense.plugin.ExteriorListAdapter): a
 * BaseAdapter that a host (stream app, widget, People) creates with its own and the plug-in's context, feeds with a
 * data bundle and intents, and binds through the ItemViewProxy cards that the plug-in describes. */
package com.htc.opensense.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.htc.widget.HtcAdapterView;

import java.util.List;

public abstract class ExteriorListAdapter extends BaseAdapter {
    private final Context mHostContext;
    private final Context mPluginContext;
    private HtcScrollState mScrollState;

    public ExteriorListAdapter(Context hostContext, Context pluginContext) {
        mHostContext = hostContext;
        mPluginContext = pluginContext;
    }

    public Context getHostContext() {
        return mHostContext;
    }

    public Context getPluginContext() {
        return mPluginContext;
    }

    /** 0 means no limit; no host here sets one. */
    public int getItemsCountLimit() {
        return 0;
    }

    public HtcScrollState getScrollState() {
        return mScrollState;
    }

    public void setScrollState(HtcScrollState scrollState) {
        mScrollState = scrollState;
    }

    public void setDataBundle(Bundle dataBundle) {
    }

    public void loadData() {
    }

    public void unloadData() {
    }

    public void onReceiveIntent(Intent intent) {
    }

    public Comparable getItemOrderKey(int position) {
        return null;
    }

    public Object getItemSeparationKey(int position) {
        return null;
    }

    public CharSequence getItemSeparationText(int position) {
        return null;
    }

    public boolean isSorted() {
        return false;
    }

    public abstract ItemViewProxy getItemViewProxy(int position);

    public List<ExteriorContextMenuItem> getExteriorContextMenuItems(int position) {
        return null;
    }

    public boolean onContextItemSelected(int contextMenuItemId, HtcAdapterView.AdapterContextMenuInfo info) {
        return false;
    }

    public void onItemClick(int position) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewProxy proxy = getItemViewProxy(position);
        return proxy == null ? new View(mHostContext) : proxy.apply(mPluginContext, convertView, parent);
    }

    /** A context-menu entry that the host shows for a card; its id comes back in onContextItemSelected. */
    public static class ExteriorContextMenuItem {
        public final String title;
        public final int id;

        public ExteriorContextMenuItem(String title, int id) {
            this.title = title;
            this.id = id;
        }
    }
}
