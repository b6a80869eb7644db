// Stand-in for the obfuscated Play services API client (com.google.android.gms.common.api.f,
// GoogleApiClient), its builder (f.a) and connection callbacks (f.b).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class f {
	/** Connection callbacks. */
	public interface b {
		/** Connected. */
		void a(Bundle connectionHint);
		/** Connection suspended. */
		void a(int cause);
	}

	/** Builder. */
	public static class a {
		private final Context context;
		private final List<b> callbacks = new ArrayList<>();
		private final List<com.google.android.gms.common.api.a> apis = new ArrayList<>();

		public a(Context context) {
			this.context = context;
		}

		/** Adds connection callbacks. */
		public a a(b callback) {
			callbacks.add(callback);
			return this;
		}

		/** Adds an API. */
		public a a(com.google.android.gms.common.api.a api) {
			apis.add(api);
			return this;
		}

		/** Builds the client. */
		public f b() {
			return new f(context, callbacks, apis);
		}
	}

	private final Context context;
	private final List<b> callbacks;
	private final List<com.google.android.gms.common.api.a> apis;
	private boolean connecting;

	f(Context context, List<b> callbacks, List<com.google.android.gms.common.api.a> apis) {
		this.context = context;
		this.callbacks = new ArrayList<>(callbacks);
		this.apis = new ArrayList<>(apis);
	}

	/**
	 * Connects, once until disconnected; like a real connect the callbacks come later, on the main
	 * looper.
	 */
	public void b() {
		if (connecting) return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			for (b callback : callbacks) callback.a((Bundle) null);
		});
	}

	/** Disconnects; the next connect calls back again. */
	public void c() {
		connecting = false;
	}

	/** The context the client was built with. */
	public Context getContext() {
		return context;
	}

	/** Whether the client was built with the api. */
	public boolean hasApi(com.google.android.gms.common.api.a api) {
		return apis.contains(api);
	}
}
