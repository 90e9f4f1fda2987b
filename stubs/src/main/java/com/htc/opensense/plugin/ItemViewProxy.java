/* Stand-in for the maker's OpenSense plug-in SDK card description (com.htc.opensense.plugin.ItemViewProxy): like
 * RemoteViews, a plug-in names its layout and the calls to make on its views; the host applies them. */
package com.htc.opensense.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ItemViewProxy {
    private int mLayoutId;
    private final List<Object[]> mActions = new ArrayList<Object[]>();

    public static ItemViewProxy obtain() {
        return new ItemViewProxy();
    }

    public void setItemLayout(int layoutId) {
        mLayoutId = layoutId;
    }

    public void setTextViewText(int viewId, CharSequence text) {
        mActions.add(new Object[] {viewId, "setText", text, CharSequence.class});
    }

    public void setViewVisibility(int viewId, int visibility) {
        mActions.add(new Object[] {viewId, "setVisibility", visibility, int.class});
    }

    public void setInt(int viewId, String method, int value) {
        mActions.add(new Object[] {viewId, method, value, int.class});
    }

    public void setObject(int viewId, String method, Object value) {
        mActions.add(new Object[] {viewId, method, value, null});
    }

    /** Inflates the layout from the plug-in's context (or reuses a view of the same layout) and makes the calls. */
    public View apply(Context pluginContext, View convertView, ViewGroup parent) {
        View root = convertView;
        if (root == null || !Integer.valueOf(mLayoutId).equals(root.getTag())) {
            root = LayoutInflater.from(pluginContext).inflate(mLayoutId, parent, false);
            root.setTag(mLayoutId);
        }
        for (Object[] a : mActions) {
            View v = root.findViewById((Integer) a[0]);
            if (v == null) continue;
            try {
                find(v.getClass(), (String) a[1], (Class<?>) a[3], a[2]).invoke(v, a[2]);
            } catch (Exception e) {
                throw new IllegalStateException("ItemViewProxy: " + a[1] + " on " + v, e);
            }
        }
        return root;
    }

    private static Method find(Class<?> c, String name, Class<?> type, Object arg) throws NoSuchMethodException {
        if (type != null) return c.getMethod(name, type);
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == 1
                    && (arg == null || m.getParameterTypes()[0].isInstance(arg))) return m;
        }
        throw new NoSuchMethodException(name);
    }
}
