package com.htc.lib1.cc.app;

import android.app.ProgressDialog;
import android.content.Context;

/** Stand-in for the maker's progress dialog, on Android's ProgressDialog. */
public class m extends ProgressDialog {
    public m(Context context) {
        super(context);
    }

    /** setMessage */
    public void a(CharSequence message) {
        setMessage(message);
    }

    /** setIndeterminate */
    public void a(boolean indeterminate) {
        setIndeterminate(indeterminate);
    }
}
