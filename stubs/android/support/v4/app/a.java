// Stand-in for the obfuscated support ActivityCompat (android.support.v4.app.a): runtime
// permission requests, handed on to the framework Activity.
package android.support.v4.app;

import android.app.Activity;

public class a {
	/** Whether the app should show a rationale before asking for the permission. */
	public static boolean a(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	/** Asks for the permissions; the answer comes to the activity's onRequestPermissionsResult. */
	public static void a(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
