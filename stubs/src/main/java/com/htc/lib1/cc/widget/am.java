package com.htc.lib1.cc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the maker's alert-dialog builder, on Android's AlertDialog.Builder. The callers use
 * it both under its short names (a = title / positive button / create, b = message / negative
 * button, c = icon) and under the Builder's own names, so those return this type too.
 */
public class am extends AlertDialog.Builder {
    private boolean positiveDisabled;

    public am(Context context) {
        super(context);
    }

    /** setTitle */
    public am a(int titleId) {
        return setTitle(titleId);
    }

    /** setTitle */
    public am a(CharSequence title) {
        return setTitle(title);
    }

    /** setMessage */
    public am b(int messageId) {
        return setMessage(messageId);
    }

    /** setMessage */
    public am b(CharSequence message) {
        return setMessage(message);
    }

    /** setPositiveButton */
    public am a(int textId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(textId, listener);
    }

    /** setNegativeButton */
    public am b(int textId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(textId, listener);
    }

    /** setPositiveButton */
    public am a(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        return this;
    }

    /** setNegativeButton */
    public am b(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }

    /** setView */
    public am a(View view) {
        return setView(view);
    }

    /** Keeps the positive button disabled when the dialog shows (until the caller replaces it). */
    public am a(boolean positiveDisabled) {
        this.positiveDisabled = positiveDisabled;
        return this;
    }

    /** setIcon */
    public am c(int iconId) {
        return setIcon(iconId);
    }

    /** create */
    public AlertDialog a() {
        final AlertDialog dialog = create();
        if (positiveDisabled) {
            dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false));
        }
        return dialog;
    }

    @Override
    public am setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    public am setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public am setMessage(int messageId) {
        super.setMessage(messageId);
        return this;
    }

    @Override
    public am setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public am setIcon(int iconId) {
        super.setIcon(iconId);
        return this;
    }

    @Override
    public am setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public am setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }

    @Override
    public am setView(View view) {
        super.setView(view);
        return this;
    }
}
