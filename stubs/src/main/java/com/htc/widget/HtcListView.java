/* Stand-in for the maker's framework list (com.htc.widget.HtcListView): an android.widget.ListView that takes
 * HtcAdapterView listeners. */
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class HtcListView extends ListView implements HtcAdapterView<ListAdapter> {
    public HtcListView(Context context) {
        super(context);
    }

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtcListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemClickListener(final HtcAdapterView.OnItemClickListener l) {
        super.setOnItemClickListener(l == null ? null : (parent, view, position, id) -> l.onItemClick(this, view, position, id));
    }

    public void setOnItemLongClickListener(final HtcAdapterView.OnItemLongClickListener l) {
        super.setOnItemLongClickListener(l == null ? null : (parent, view, position, id) -> l.onItemLongClick(this, view, position, id));
    }

    /** The border above the first row: top padding. */
    public void setTopBorderHeight(int height) {
        setPadding(getPaddingLeft(), height, getPaddingRight(), getPaddingBottom());
    }

    /** Whether the divider is drawn below the given row; subclasses decide. */
    protected boolean shouldDrawSeperatorDivider(int position) {
        return true;
    }
}
