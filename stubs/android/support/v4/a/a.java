// Stand-in for the obfuscated support ContextCompat (android.support.v4.a.a): the permission
// check, handed on to the framework.
package android.support.v4.a;

import android.content.Context;
import android.os.Process;

public class a {
	/** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
	public static int a(Context context, String permission) {
		if (permission == null) throw new IllegalArgumentException("permission is null");
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
