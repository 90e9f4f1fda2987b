/* Stand-in for the maker's framework adapter view (com.htc.widget.HtcAdapterView): the listener and menu-info
 * types of android.widget.AdapterView, for views such as HtcListView. */
package com.htc.widget;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public interface HtcAdapterView<T extends Adapter> {
    T getAdapter();

    Object getItemAtPosition(int position);

    interface OnItemClickListener {
        void onItemClick(HtcAdapterView<?> parent, View view, int position, long id);
    }

    interface OnItemLongClickListener {
        boolean onItemLongClick(HtcAdapterView<?> parent, View view, int position, long id);
    }

    class AdapterContextMenuInfo extends AdapterView.AdapterContextMenuInfo {
        public AdapterContextMenuInfo(View targetView, int position, long id) {
            super(targetView, position, id);
        }
    }
}
