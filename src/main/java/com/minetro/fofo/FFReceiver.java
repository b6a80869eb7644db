/*
 * Turns an incoming Google Cloud Messaging data message into a local alert under notification id
 * 1. onReceive checks the message type, builds a notification with vibration and a bundled sound,
 * and adds the text from extra "aL", subtext from "bG" and a tap intent opening Main only while
 * Main reports the app as not resumed. In the foreground it instead asks FotoManager to refresh
 * the current screen.
 */
package com.minetro.fofo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class FFReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(gcm.getMessageType(intent))) {
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			// Clearing id 1 first means the notify call below replaces any earlier alert rather
			// than stacking a second one.
			manager.cancel(1);

			String text = extras.getString("aL");
			String type = extras.getString("bG");

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.fofo_noty_s).setVibrate(new long[] { 150, 75, 175, 75}).setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.noty));

			if (Main.isAppResumed()) {
				FotoManager.handleCurrentScreen();
			} else {
				// A "bG" value of "1" gives an empty subtext; any other value is shown as it is.
				builder.setTicker(text).setContentText(text).setContentTitle("fofo").setSmallIcon(R.drawable.fofo_noty_s).setSubText("1".equals(type) ? "" : type).setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.fofo_noty)).setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, Main.class), 0));
			}

			manager.notify(1, builder.build());
		}
	}
}
