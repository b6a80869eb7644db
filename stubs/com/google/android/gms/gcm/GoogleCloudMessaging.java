// Stand-in for Play services' push messaging client (GoogleCloudMessaging): registration gives a
// token made once per install and kept in the app's private preferences; the message type of a
// received push intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	/** The message type of a plain message. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	/** An instance for the app (not cached: the token lives in the preferences). */
	public static GoogleCloudMessaging getInstance(Context context) {
		Context app = context.getApplicationContext();
		return new GoogleCloudMessaging(app != null ? app : context);
	}

	/** Registers with the sender and returns this install's token for it, made once and kept. */
	public String register(String senderId) throws IOException {
		if (senderId == null || senderId.isEmpty()) throw new IOException("INVALID_SENDER");
		SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
		String key = "token:" + senderId;
		synchronized (GoogleCloudMessaging.class) {
			String token = prefs.getString(key, null);
			if (token == null) {
				token = UUID.randomUUID().toString();
				if (!prefs.edit().putString(key, token).commit()) throw new IOException("SERVICE_NOT_AVAILABLE");
			}
			return token;
		}
	}

	/** The message type of a received intent; MESSAGE_TYPE_MESSAGE for a plain message. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
