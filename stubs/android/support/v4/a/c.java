// Stand-in for the obfuscated support WakefulBroadcastReceiver (android.support.v4.a.c): a plain
// BroadcastReceiver base, as the app uses none of its wake lock helpers.
package android.support.v4.a;

import android.content.BroadcastReceiver;

public abstract class c extends BroadcastReceiver {
}
