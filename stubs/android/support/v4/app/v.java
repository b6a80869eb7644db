// Stand-in for the obfuscated support NotificationCompat (android.support.v4.app.v): its builder
// (v.c) and big text style (v.b), handed on to the framework's Notification.Builder and
// Notification.BigTextStyle.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class v {
	/** Big text style. */
	public static class b {
		final Notification.BigTextStyle style = new Notification.BigTextStyle();

		/** The long text shown when expanded. */
		public b a(CharSequence text) {
			style.bigText(text);
			return this;
		}
	}

	/** Notification builder. */
	public static class c {
		private final Notification.Builder builder;

		@SuppressWarnings("deprecation")
		public c(Context context) {
			builder = new Notification.Builder(context);
		}

		/** Small icon resource. */
		public c a(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** Vibration pattern. */
		@SuppressWarnings("deprecation")
		public c a(long[] pattern) {
			builder.setVibrate(pattern);
			return this;
		}

		/** Sound. */
		@SuppressWarnings("deprecation")
		public c a(Uri sound) {
			builder.setSound(sound);
			return this;
		}

		/** Ticker text. */
		public c d(CharSequence text) {
			builder.setTicker(text);
			return this;
		}

		/** Content text. */
		public c b(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** Content title. */
		public c a(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** Sub text. */
		public c c(CharSequence text) {
			builder.setSubText(text);
			return this;
		}

		/** Style. */
		public c a(b style) {
			builder.setStyle(style.style);
			return this;
		}

		/** Large icon. */
		public c a(Bitmap icon) {
			builder.setLargeIcon(icon);
			return this;
		}

		/** Intent sent when the notification is tapped. */
		public c a(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		/** Builds the notification. */
		public Notification b() {
			return builder.build();
		}
	}
}
