package com.minetro.fofo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

public class FFReceiver extends android.support.v4.a.c {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		com.google.android.gms.c.a gcm = com.google.android.gms.c.a.a(context);

		if (!extras.isEmpty() && "gcm".equals(gcm.a(intent))) {
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			manager.cancel(1);

			String text = extras.getString("aL");
			String type = extras.getString("bG");

			android.support.v4.app.v.c builder = new android.support.v4.app.v.c(context).a(R.drawable.fofo_noty_s).a(new long[] { 150, 75, 175, 75}).a(Uri.parse("android.resource://" + context.getPackageName() + "/2131230720"));

			if (Main.isAppResumed()) {
				FotoManager.handleCurrentScreen();
			} else {
				builder.d(text).b(text).a((CharSequence) "fofo").a(R.drawable.fofo_noty_s).c("1".equals(type) ? "" : type).a(new android.support.v4.app.v.b().a(text)).a(BitmapFactory.decodeResource(context.getResources(), R.drawable.fofo_noty)).a(PendingIntent.getActivity(context, 0, new Intent(context, Main.class), 0));
			}

			manager.notify(1, builder.b());
		}
	}
}
