/*
 * Builds two dialog kinds: an indeterminate progress dialog showing the processing text, and an
 * alert builder whose icon is set only on platforms below Ice Cream Sandwich.
 */
package com.htc.tetheringguard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.htc.lib1.cc.widget.am;

public class DialogFactory
{

	public static Dialog createProgressDialog(Context context) 
	{
		final CharSequence msg = context.getText(R.string.processing);
		Dialog dialog;
		// When the version from getSenseVersion has a major part of 4 or more, the
		// com.htc.lib1.cc.app.m dialog is used. A null or unparsable version falls back to the
		// platform ProgressDialog, which is made indeterminate so it needs no progress updates.
		if (TetheringDefines.isSenseFourOrLater()) 
		{
			dialog = new com.htc.lib1.cc.app.m(context);
			((com.htc.lib1.cc.app.m)dialog).a(msg);
			((com.htc.lib1.cc.app.m)dialog).a(true);
		}
		else 
		{
			dialog = new ProgressDialog(context);
			((ProgressDialog)dialog).setMessage(msg);
			((ProgressDialog)dialog).setIndeterminate(true);
		}
		return dialog;
	}
	
	public static am createAlertBuilder(Context context, int iconId)
	{
		// The constructor fills the static SDK fields compared below; iconId applies only
		// below Ice Cream Sandwich.
		if (mService.config == null)
		{
			mService.config = new FrameworkDetector();
		}
		final boolean belowIceCreamSandwich = ((mService.config != null) ? (FrameworkDetector.sdkInt < FrameworkDetector.iceCreamSandwichCode) : true);
		am widget = new am(context);

		if((widget != null) && belowIceCreamSandwich)
		{
			widget.c(iconId);
		}
		
		return widget;
	}

	
}
