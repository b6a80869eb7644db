// Stand-in for Play services' availability check (GooglePlayServicesUtil). Here the services are
// always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	/** 0 (success): the services this stand-in gives are always there. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}

	/** Whether the user can resolve the error: missing (1), update required (2), disabled (3), invalid (9). */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
	}

	/** A dialog telling the user of the error. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (" + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
