package com.htc.tetheringguard.Sprint;

import android.content.DialogInterface;

/**
 * Dialog click listener that finishes the activity.
 */
class ExitDialogListener2 implements android.content.DialogInterface.OnClickListener
{
	// Current activity.
	final HtcSprintUI activity;

	ExitDialogListener2(HtcSprintUI owner)
	{
		activity = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Any button closes the whole activity; the button index is ignored.
		activity.finish();
	}
}
