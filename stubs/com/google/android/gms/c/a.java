// Stand-in for the obfuscated push messaging client (com.google.android.gms.c.a,
// GoogleCloudMessaging): registration gives a token made once per install and kept in the app's
// private preferences; the message type of a received push intent.
package com.google.android.gms.c;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class a {
	private final Context context;

	private a(Context context) {
		this.context = context;
	}

	/** An instance for the app (not cached: the token lives in the preferences). */
	public static a a(Context context) {
		Context app = context.getApplicationContext();
		return new a(app != null ? app : context);
	}

	/** Registers with the sender and returns this install's token for it, made once and kept. */
	public String a(String senderId) throws IOException {
		if (senderId == null || senderId.isEmpty()) throw new IOException("INVALID_SENDER");
		SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.c.a", Context.MODE_PRIVATE);
		String key = "token:" + senderId;
		synchronized (a.class) {
			String token = prefs.getString(key, null);
			if (token == null) {
				token = UUID.randomUUID().toString();
				if (!prefs.edit().putString(key, token).commit()) throw new IOException("SERVICE_NOT_AVAILABLE");
			}
			return token;
		}
	}

	/** The message type of a received intent; "gcm" for a plain message. */
	public String a(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : "gcm";
	}
}
