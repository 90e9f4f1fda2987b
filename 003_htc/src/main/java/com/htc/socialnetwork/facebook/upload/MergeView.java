/*
 * Builds a horizontal drop-down row by inflating merge_item into itself. It implements Checkable
 * by passing isChecked, setChecked and toggle to the inner CheckedTextView, so checking the row
 * checks its radio mark.
 */
package com.htc.socialnetwork.facebook.upload;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.socialnetwork.facebook.R;

public class MergeView extends LinearLayout implements Checkable{
    CheckedTextView mCheck;
    TextView mAlbumName;
    public MergeView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.merge_item, this, true);
        mCheck = (CheckedTextView) findViewById(android.R.id.text2);
        mAlbumName = (TextView) findViewById(R.id.album_name);
        // Gives the check view right padding equal to the album name's left padding.
        mCheck.setPadding(0, 0, mAlbumName.getPaddingLeft(), 0);
    }

    public boolean isChecked() {
        return mCheck.isChecked();
    }

    public void setChecked(boolean checked) {
        mCheck.setChecked(checked);
    }

    public void toggle() {
        mCheck.toggle();
    }
}
