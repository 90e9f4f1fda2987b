/*
 * Builds the dialogs for the Flickr screens from a dialog id. onCreateDialog maps the progress,
 * no-network and connection-error ids to newly built dialogs and returns null for any other id.
 * The Cancel and OK buttons get the context itself as their listener only when it is a
 * FlickrUserActivity.
 */
package com.htc.socialnetwork.flickr;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.htc.widget.HtcAlertDialog;

public class FlickrDialogHelper implements FlickrConstants {
	private static final String LOG_TAG = "FlickrDialogHelper";

	/**
	 * Any other context gets null, so those buttons carry no listener of their own.
	 */
	static DialogInterface.OnClickListener setOnClick(Context context) {
		if (context instanceof FlickrUserActivity) {
			return (DialogInterface.OnClickListener) context;
		}
		return null;
	}

	static Dialog getNetworkSettingDialog(final Context context) {

		return new HtcAlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.connection_not_available)
				.setTitle(R.string.connection_error_title)
				.setPositiveButton(R.string.settings_label,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent i = new Intent(
										android.provider.Settings.ACTION_WIRELESS_SETTINGS);
								// The settings screen opens only from an Activity context, with
								// ACTIVITY_NETWORK_SETTING as the request code so the result
								// returns to that activity; other contexts only dismiss.
								dialog.dismiss();
								if (context instanceof Activity) {
									((Activity) context)
											.startActivityForResult(i,
													ACTIVITY_NETWORK_SETTING);
								}
							}
						})
				.setNegativeButton(R.string.cancel, setOnClick(context))
				.create();
	}

	static Dialog getConnectionErrorDialog(Context context) {

		return new HtcAlertDialog.Builder(context)
				.setTitle(context.getString(R.string.connectionerror))
				.setPositiveButton(R.string.ok, setOnClick(context))
				.setMessage(context.getString(R.string.connection_error_msg))
				.create();
	}
	static Dialog getProgressDialog(Context context) {
		// A fresh indeterminate spinner dialog is made on every call.
		ProgressDialog mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(context
				.getString(R.string.please_wait));
		mProgressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		return mProgressDialog;
	}
	static Dialog onCreateDialog(int id, Context activity) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS:
			dialog = getProgressDialog(activity);
			break;
		case DIALOG_NONETWORK:
			dialog = getNetworkSettingDialog(activity);
			break;
		case DIALOG_CONNECTION_ERROR:
			dialog = getConnectionErrorDialog(activity);
			break;
		}
		return dialog;
	}
}
