/*
 * Builds the plug-in's alert and progress dialogs for a given context. These are a no-network
 * dialog whose settings button opens wireless settings, with or without a result, a
 * connection-error dialog, and a wait spinner. onCreateDialog picks one by dialog id. The cancel
 * or OK buttons are routed back to the context when it is one of three known activity classes.
 */
package com.htc.socialnetwork.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.htc.widget.HtcAlertDialog;

public class FacebookDialogHelper implements Constants {
	static String serviceName = "facebook.com";
	private static String TAG = "FacebookDialogHelper";;
	
	/**
	 * Returns the context itself as the button listener only for FacebookProfileActivity,
	 * FacebookUserActivity or FacebookProfileTab, which must implement
	 * DialogInterface.OnClickListener for the cast to succeed. For any other context the button
	 * gets a null listener.
	 */
	static DialogInterface.OnClickListener setOnClick(final Context context) {
		return (context instanceof FacebookProfileActivity)? (DialogInterface.OnClickListener)context : 
				(context instanceof FacebookUserActivity)?  (DialogInterface.OnClickListener)context : 
					(context instanceof FacebookProfileTab)? (DialogInterface.OnClickListener)context: null;
	}

	static Dialog getNetworkSettingDialog(final Context context) {
		return new HtcAlertDialog.Builder(context)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setMessage(R.string.connection_not_available)
	    .setTitle(R.string.connection_error_title)
	    .setPositiveButton(R.string.dl_settings, new DialogInterface.OnClickListener() {
	     @Override
	    public void onClick(DialogInterface dialog, int whichButton) {
	            final Intent i = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
	            dialog.dismiss();
	            if (context instanceof Activity) {
	                final Activity activity = (Activity) context;
	                // The request code lets the activity recognise the return from wireless
	                // settings. A non-Activity context only dismisses the dialog.
	                activity.startActivityForResult(i, ACTIVITY_NETWORK_SETTING);
	            }
	     }
	    })
	    .setNegativeButton(R.string.alert_dialog_cancel, setOnClick(context))
	    .create();
	}

	/**
	 * Same dialog as getNetworkSettingDialog, but settings open with startActivity, so no result
	 * comes back to the caller.
	 */
	static Dialog getNetworkSettingDialogNoResult(final Context context) {
		return new HtcAlertDialog.Builder(context)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setMessage(R.string.connection_not_available)
	    .setTitle(R.string.connection_error_title)
	    .setPositiveButton(R.string.dl_settings, new DialogInterface.OnClickListener() {
	     @Override
	    public void onClick(DialogInterface dialog, int whichButton) {
	            final Intent i = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
	            dialog.dismiss();
	            if (context instanceof Activity) {
	                final Activity activity = (Activity) context;
	                activity.startActivity(i);
	            }
	     }
	    })
	    .setNegativeButton(R.string.alert_dialog_cancel, setOnClick(context))
	    .create();
	}

	/**
	 * Title and message are resolved to strings from the context here rather than passed as
	 * resource ids.
	 */
	static Dialog getConnectionErrorDialog(final Context context) {
		return  new HtcAlertDialog.Builder(context)
	    .setTitle(context.getString(R.string.connectionerror))
	    .setPositiveButton(R.string.alert_dialog_ok, setOnClick(context))
	    .setMessage(context.getString(R.string.connection_error_msg))
	    .create();
	}

	/**
	 * Returns a ProgressDialog with a spinner and a please-wait message; it is not shown here.
	 */
	static Dialog getProgressDialog(final Context context) {
		ProgressDialog mSpinner = new ProgressDialog(context);
		mSpinner.setMessage(context.getString(R.string.please_wait));
		mSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		return  mSpinner;
	}

	/**
	 * Only DIALOG_NONETWORK, 5 and DIALOG_CONNECTION_ERROR are built here. Any other id returns null.
	 */
	static Dialog onCreateDialog(int id, final Context context) {
		// Of the two no-network dialogs, only the one that reports a result is reachable through
		// this switch; getNetworkSettingDialogNoResult must be called directly.
		switch (id) {
	    case DIALOG_NONETWORK: // network settings
	            return getNetworkSettingDialog(context);
	    case 5: // progress spinner
	            return getProgressDialog(context);
	    case DIALOG_CONNECTION_ERROR: // connection error
	            return getConnectionErrorDialog(context);
		}
		return null;
	}

}
