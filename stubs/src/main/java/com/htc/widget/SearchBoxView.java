/* Stand-in for the maker's framework search box (com.htc.widget.SearchBoxView): a LinearLayout whose text field
 * is its first EditText child (one is made when the layout gives none). */
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchBoxView extends LinearLayout {
    private TextView mTextField;

    public SearchBoxView(Context context) {
        this(context, null);
    }

    public SearchBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getTextField() {
        if (mTextField == null) {
            for (int i = 0; i < getChildCount() && mTextField == null; i++) {
                if (getChildAt(i) instanceof EditText) mTextField = (TextView) getChildAt(i);
            }
            if (mTextField == null) {
                mTextField = new EditText(getContext());
                mTextField.setSingleLine(true);
                addView(mTextField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
        return mTextField;
    }
}
