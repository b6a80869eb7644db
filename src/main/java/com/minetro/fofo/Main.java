/*
 * Hosts the app's single activity. setup checks Google Play services, registers for GCM in the
 * background, installs a full-screen white RelativeLayout and then creates a LaunchScreen
 * controller. Lifecycle callbacks pass back presses, activity results, pause and resume on to
 * Screen, FotoManager and CameraHelper, and connect the location client between onStart and
 * onStop. Static fields hold the current activity, the last known location, a resumed flag read by
 * FFReceiver, and one runtime permission request at a time, so requestPermission and
 * onRequestPermissionsResult work as a pair.
 */
package com.minetro.fofo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;

public class Main extends Activity implements GoogleApiClient.ConnectionCallbacks {
	/**
	 * Assigned in setup; the static helpers below dereference it, so they need setup to have run.
	 */
	static Main activity;
	/**
	 * Non-null while a requestPermission call is waiting for the system result.
	 */
	static String permissionName;
	static String permissionPref;
	/**
	 * Callback run by onRequestPermissionsResult once the permission is granted.
	 */
	static Runnable pendingAction;

	/**
	 * True between onResume and onPause; FFReceiver reads it to choose between refreshing the
	 * screen and posting a text alert.
	 */
	static boolean resumed;
	/**
	 * Stops checkPlayServices from opening a second error dialog while one is on screen.
	 */
	boolean dialogShowing;

	ViewGroup contentView;
	GoogleCloudMessaging gmsInstance;
	String gcmToken;

	GoogleApiClient apiClient;
	static Location lastLocation;
	LaunchScreen controller;

	@Override public void onBackPressed() {
		if (!Screen.handleBack()) {
			super.onBackPressed();
		}
	}

	@Override
	@SuppressLint("MissingPermission")
	public void onConnected(Bundle connectionHint) {
		// Can return null when no fix is known yet, so callers of getLastLocation must handle
		// null.
		lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
	}

	@Override public void onConnectionSuspended(int cause) {}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// FotoManager gets the result first; only results it does not claim reach the default
		// handling.
		if (!FotoManager.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		AppUtils.log("onCreate");
		super.onCreate(savedInstanceState);
		// The client must exist before onStart, which connects it.
		buildApiClient();
		setup();
	}

	@Override protected void onDestroy() {
		AppUtils.log("onDestroy");
		FotoManager.disposeBilling();
		super.onDestroy();
	}

	@Override protected void onPause() {
		AppUtils.log("onPause");
		resumed = false;
		Screen.pauseTop();
		CameraHelper.release();
		super.onPause();
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
	}

	/**
	 * A grant clears the request and runs the pending callback. A denial with no rationale to show
	 * is taken as permanent and stores 1 in the pref, so later requests go to the settings popup.
	 * A plain denial leaves permissionName set.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Screen.topScreen();
		if (permissionName != null) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionName = null;
				pendingAction.run();
			} else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName)) {
				permissionName = null;
				AppUtils.setIntPref(permissionPref, 1);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override protected void onResume() {
		AppUtils.log("onResume");
		resumed = true;
		super.onResume();
		checkPlayServices();
		hideSystemUi();
		Screen.resumeTop();
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
	}

	@Override protected void onStart() {
		AppUtils.log("onStart");
		super.onStart();
		apiClient.connect();
	}

	@Override protected void onStop() {
		AppUtils.log("onStop");
		apiClient.disconnect();
		super.onStop();
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideSystemUi();
		}
	}

	static boolean isAppResumed() {
		return resumed;
	}

	static Location getLastLocation() {
		if (lastLocation == null) {
			// Retries the query by calling the connection callback directly; the result may still
			// be null.
			activity.onConnected(null);
		}
		return lastLocation;
	}

	static String localize(String s) {
		return FotoManager.localize(s);
	}

	static void openAppSettings() {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(intent);
	}

	// a pref value other than 0 marks a permission the user has refused for good
	static void requestPermission(int request, String rationale, Runnable callback) {
		// Codes 10, 20 and 30 map to camera, coarse location and storage; any other code returns
		// without running the callback.
		switch (request) {
			case 10: permissionName = android.Manifest.permission.CAMERA; permissionPref = "ff_p10"; break;
			case 20: permissionName = android.Manifest.permission.ACCESS_COARSE_LOCATION; permissionPref = "ff_p20"; break;
			case 30: permissionName = android.Manifest.permission.WRITE_EXTERNAL_STORAGE; permissionPref = "ff_p30"; break;
			default: return;
		}

		if (ContextCompat.checkSelfPermission(activity, permissionName) != PackageManager.PERMISSION_GRANTED) {
			// Example: on the first request the pref is 0, so the system dialog appears; after a
			// permanent refusal the rationale flag is false and the pref is 1, so popup 9000
			// offers Settings instead.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName) || AppUtils.getIntPref(permissionPref) == 0) {
				pendingAction = callback;
				ActivityCompat.requestPermissions(activity, new String[]{ permissionName }, request);
			} else {
				Screen.topScreen().showPopup(9000, rationale, localize("Settings"), localize("Cancel"));
			}
		} else {
			callback.run();
		}
	}

	private boolean checkPlayServices() {
		// Returns false without checking again while a dialog is showing, because onResume calls
		// this each time the activity comes back.
		if (dialogShowing) {
			return false;
		}

		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Main.this);

		// Zero means the services are available; only this case returns true.
		if (result == 0) {
			return true;

		} else if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, Main.this, 9000);
			dialog.setOnDismissListener(i -> onDialogDismissed(i));

			dialogShowing = true;
			dialog.show();

		} else {
			finish();
		}

		return false;
	}

	private void onDialogDismissed(DialogInterface dialog) {
		dialogShowing = false;
		// Dismissing the error dialog always closes the activity, whether or not the user fixed
		// the problem.
		finish();
	}

	private void registerGcm() {
		// register blocks on the network, so it runs off the main thread; on IOException the
		// stored token and version are left unchanged.
		new AsyncTask<Void, Integer, Void>() {
			@Override protected Void doInBackground(Void... voids) {
				try {
					if (gmsInstance == null) {
						gmsInstance = GoogleCloudMessaging.getInstance(Main.this);
					}
					gcmToken = gmsInstance.register("YOUR_GCM_SENDER_ID");
					AppUtils.log("gcm registered");
					AppUtils.setStringPref("ff_gcm", gcmToken);
					// The app version code is stored with the token.
					AppUtils.setIntPref("ff_gcmv", AppUtils.getVersionCode());
				} catch (IOException ex) {
					// ignore
				}
				return null;
			}
		}.execute(null, null, null);
	}

	private void startController() {  // after screen layout complete
		controller = new LaunchScreen();
		controller.createLayout();
	}

	void stopController() {
		// Must follow startController, otherwise controller is null here.
		controller.removeLayout();
		controller = null;
	}

	void hideSystemUi() {
		// Reapplied on resume and whenever focus returns, since the system can clear these flags.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	void setup() {
		activity = this;

		// Without Play services the layout is never built and the controller is never created.
		if (!checkPlayServices()) {
			return;
		}

		gmsInstance = GoogleCloudMessaging.getInstance(this);
		registerGcm();
		hideSystemUi();

		// Clears the old view tree if setup runs again on this activity.
		if (contentView != null) {
			contentView.removeAllViews();
		}

		contentView = new RelativeLayout(this);
		contentView.setBackgroundColor(Color.WHITE);
		contentView.setFocusableInTouchMode(true);
		FotoManager.initBilling();
		setContentView(contentView);
		contentView.post(() -> startController());
	}

	protected synchronized void buildApiClient() {
		// Registering this activity as callback makes onConnected fill lastLocation once connect
		// succeeds.
		apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addApi(LocationServices.API).build();
	}
}
